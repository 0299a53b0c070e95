/*
 * Renders the recipient picker: a horizontal row of discovered devices, a numeric code field with
 * its error text, a send button and, when discovery failed, a retry action. The composable holds
 * no state of its own; it reads the devices, the code and both errors from its parameters and
 * reports every tap or edit back through the callbacks, so the screen changes only when the caller
 * passes new values. Each device card shows either a status label with a forget button or a plain
 * send hint, chosen by isKnown and isTrusted.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selvenia.swiftdrop.discovery.SwiftDropDevice

/**
 * isKnown defaults to isTrusted, so a caller that passes only isTrusted shows the status row just
 * for trusted devices and the unverified label can never appear; a separate isKnown lets known but
 * unverified devices show it.
 */
@Composable
fun RecipientChoices(
    devices: List<SwiftDropDevice>,
    onSelect: (SwiftDropDevice) -> Unit,
    isTrusted: (SwiftDropDevice) -> Boolean,
    onForget: (SwiftDropDevice) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    codeError: String?,
    onJoinWithCode: (String) -> Unit,
    discoveryError: String?,
    onRetryDiscovery: () -> Unit,
    isKnown: (SwiftDropDevice) -> Boolean = isTrusted
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.send_to_heading),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        // With an empty list the whole row is skipped, leaving joining by code as the only path.
        if (devices.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // serviceName is the item key, so it must be unique within the list, since LazyRow
                // rejects duplicate keys; the key keeps each card tied to its device as the list
                // changes.
                items(devices, key = { it.serviceName }) { device ->
                    Card(
                        modifier = Modifier.width(180.dp).focusOutline(),
                        onClick = {
                            onSelect(device)
                        },
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                device.name,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            // Known devices get a status label and a forget button, while all
                            // others get a send hint under the name.
                            if (isKnown(device)) {
                                Row(verticalAlignment = Alignment.Top) {
                                    // The weight gives the label all width the button leaves,
                                    // keeping the button at the end, and the top padding moves the
                                    // text down because the row aligns its children to the top.
                                    Text(
                                        stringResource(
                                            if (isTrusted(device)) {
                                                R.string.trusted_device
                                            } else {
                                                R.string.known_device_unverified
                                            }
                                        ),
                                        modifier = Modifier.weight(1f).padding(top = 12.dp),
                                        color = MaterialTheme.colorScheme.tertiary,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    // Forgetting only reports the device to the caller; the card
                                    // changes only once the caller's isKnown or device list
                                    // changes.
                                    TextButton(
                                        modifier = Modifier.focusOutline(),
                                        contentPadding = PaddingValues(0.dp),
                                        onClick = { onForget(device) },
                                        content = ComposableSingletonsRecipientChoicesKt.forgetDeviceText
                                    )
                                }
                            } else {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    stringResource(R.string.send),
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                    }
                }
            }
        }
        // onCodeChange receives the raw text, and the number keyboard only selects the input
        // layout, so any filtering of non-digits happens in the caller.
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            label = ComposableSingletonsRecipientChoicesKt.recipientCodeLabel,
            isError = codeError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Shown under the field under the same condition that sets isError, so the red outline and
        // the message always appear together.
        if (codeError != null) {
            Text(
                codeError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Enabled only at exactly six characters: "12345" stays disabled, "123456" enables it, and
        // because length counts characters, six non-digits would enable it too.
        Button(
            onClick = { onJoinWithCode(code) },
            enabled = code.length == 6,
            modifier = actionButtonModifier()
                .align(Alignment.CenterHorizontally)
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
            content = ComposableSingletonsRecipientChoicesKt.sendText
        )
        // Only the retry button is shown; the discoveryError text itself is never displayed here.
        if (discoveryError != null) {
            TextButton(
                onClick = onRetryDiscovery,
                modifier = Modifier.focusOutline(),
                content = ComposableSingletonsRecipientChoicesKt.findDevicesPermissionText
            )
        }
    }
}

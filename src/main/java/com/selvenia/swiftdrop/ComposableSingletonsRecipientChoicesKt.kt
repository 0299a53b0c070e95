/*
 * Holds single shared composable lambdas for labels and button text, and each one looks up its
 * string resource only when it is composed. Because of that, the same lambda object can be reused
 * in every call instead of being built again.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsRecipientChoicesKt {
  /**
   * The RowScope receiver lets this be passed as the content of a Button or other Row-based slot.
   */
  internal val findDevicesPermissionText: @Composable RowScope.() -> Unit = {
          Text(stringResource(R.string.find_devices_permission))
        }

  internal val recipientCodeLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.recipient_code_label))
    }

  internal val sendText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.send),
            fontWeight = FontWeight.Bold,
        )
      }

  /**
   * The small label style is read from the current MaterialTheme typography during composition.
   */
  internal val forgetDeviceText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.forget_device),
            style = MaterialTheme.typography.labelSmall,
        )
      }
}

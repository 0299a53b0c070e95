/*
 * Holds Compose UI fragments as values rather than functions, so each lambda is built once when
 * the object is first used and every caller passes the same instance into a content slot. The
 * header is typed for a lazy list item. The label lambdas take a RowScope receiver, which fits the
 * row-based content slots of Material controls such as buttons. Most labels read string resources
 * and so follow the device locale, but two texts are fixed literals.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Static composable lambdas shared by the peer hopper screen: the header item and button labels.
 */
object ComposableSingletonsPeerHopperScreenKt {
    /**
     * Logo and title sit side by side across the full item width, centred vertically against each
     * other.
     */
    val headerItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description gives the logo no spoken label, so accessibility services
            // treat it as decorative.
            Image(
                painter = painterResource(R.drawable.swiftdrop_logo),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            Spacer(Modifier.width(14.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )
                // The tagline is a literal rather than a resource, so it reads the same in every
                // locale while the app name above is localised.
                Text(
                    text = "Från din enhet. Till deras.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    /**
     * Like the tagline, this label is a fixed literal. Bold titleMedium styling sets it apart from
     * the plain resource-backed labels below.
     */
    val chooseFilesText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Välj filer och skicka",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Each remaining label renders one resource string with no explicit style, so colour and
     * typography come from whatever slot hosts it.
     */
    val changeFileText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.change_file))
    }

    val tryAgainText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.try_again))
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val doneText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.done_action))
    }

    val chooseRecipientAgainText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.choose_recipient_again))
    }

    val chooseAnotherFileText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.choose_another_file))
    }
}

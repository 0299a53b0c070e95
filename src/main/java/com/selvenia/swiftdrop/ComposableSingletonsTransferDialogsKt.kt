/*
 * Keeps reusable composable lambdas for a transfer dialog's title and action buttons, each reading
 * its localized text from resources during composition.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletonsTransferDialogsKt {
  /**
   * This lambda has no receiver, so it fits a plain title slot such as an AlertDialog's.
   */
  internal val incomingTransferTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.incoming_transfer))
      }

  internal val doneText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.done_action))
      }

  internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
      }

  internal val openFileText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_file))
      }
}

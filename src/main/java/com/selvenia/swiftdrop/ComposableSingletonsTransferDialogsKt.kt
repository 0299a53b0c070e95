package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * There is one shared lambda per label. stringResource looks up the text during composition, so
 * labels follow the current locale.
 */
object `ComposableSingletons$TransferDialogsKt` {
  internal val `lambda$_993121767`: @Composable () -> Unit = {
        Text(stringResource(R.string.incoming_transfer))
      }

  internal val `lambda$1723789441`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.done_action))
      }

  internal val `lambda$1598560698`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
      }

  internal val `lambda$1291080796`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.open_file))
      }
}

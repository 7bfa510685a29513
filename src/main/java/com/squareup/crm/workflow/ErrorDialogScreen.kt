package com.squareup.crm.workflow

import com.squareup.ui.resources.TextModel
import com.squareup.workflow.legacy.V2Screen

/** An error: its title and message, Retry when [showRetry], and Cancel. */
data class ErrorDialogScreen(
  val title: TextModel<CharSequence>,
  val message: TextModel<CharSequence>,
  val showRetry: Boolean,
  val onRetry: () -> Unit,
  val onCancel: () -> Unit
) : V2Screen

/*
 * Keypad state holding the workflow action that yields the next keypad state or output.
 */
package com.squareup.securetouchkeypad

import com.squareup.workflow.WorkflowAction

data class DisablingKeypad(
  val onSecureTouchDisabled: WorkflowAction<SecureTouchKeypadState, SecureTouchKeypadOutput>
) : SecureTouchKeypadState()

package com.squareup.securetouchkeypad

import com.squareup.workflow.Workflow
import com.squareup.workflow.legacy.V2Screen

/**
 * Workflow that drives the secure touch keypad, rendering it as a [V2Screen].
 */
interface SecureTouchKeypadWorkflow :
    Workflow<SecureTouchKeypadProps, SecureTouchKeypadOutput, V2Screen>

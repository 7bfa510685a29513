package com.squareup.securetouchkeypad

/** Where the keypad is: enabling, awaiting its layout, in use, or disabling. */
sealed class SecureTouchKeypadState

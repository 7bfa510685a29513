package com.squareup.securetouchkeypad

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Divider shown between keypad keys. [Keypad] leaves these views out when mapping its keys.
 */
class SecureTouchDividerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs)

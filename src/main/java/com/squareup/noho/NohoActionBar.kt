/*
 * A horizontal bar that is driven wholly by an immutable Config. Assigning config rewrites the
 * title text, the up button's icon, its visibility and its click handler. To change one piece, a
 * caller takes the current config, calls buildUpon, adjusts the Builder and assigns the built
 * Config back.
 */
package com.squareup.noho

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.sdk.reader.api.R
import com.squareup.ui.resources.TextModel

/** What the up button shows. */
enum class UpIcon(val text: String) {
  BACK_ARROW("←"),
  X("✕")
}

/** The bar at the top of a card: an up button and a title, as its [config] says. */
class NohoActionBar(
  context: Context,
  attrs: AttributeSet?
) : LinearLayout(context, attrs) {
  class Config(
    val title: TextModel<CharSequence>? = null,
    val upIcon: UpIcon? = null,
    val onUp: (() -> Unit)? = null
  ) {
    fun buildUpon() = Builder(title, upIcon, onUp)
  }

  class Builder(
    private var title: TextModel<CharSequence>?,
    private var upIcon: UpIcon?,
    private var onUp: (() -> Unit)?
  ) {
    fun setTitle(title: TextModel<CharSequence>) = apply { this.title = title }

    fun setUpButton(icon: UpIcon, onUp: () -> Unit) = apply {
      upIcon = icon
      this.onUp = onUp
    }

    fun build() = Config(title, upIcon, onUp)
  }

  /**
   * The views are added in this order, so the up button sits before the title in the row.
   */
  private val upButton = Button(context).also(::addView)
  private val title = TextView(context).also(::addView)

  var config = Config()
    set(value) {
      field = value
      title.text = value.title?.evaluate(context)
      upButton.text = value.upIcon?.text
      // The button shows only when there is an onUp action. An icon with no action stays hidden.
      upButton.visibility = if (value.onUp == null) View.GONE else View.VISIBLE
      upButton.setOnClickListener { value.onUp?.invoke() }
    }

  init {
    gravity = Gravity.CENTER_VERTICAL
    title.textSize = 20f
    // A property's initializer does not run its setter, so this assignment is what first applies
    // the empty Config and hides the up button.
    config = Config()
  }

  companion object {
    fun findIn(view: View): NohoActionBar = view.findViewById(R.id.noho_action_bar)
  }
}

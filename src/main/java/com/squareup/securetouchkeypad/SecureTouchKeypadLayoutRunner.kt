/*
 * Binds a keypad screen to an Android view. It inflates the keypad layout into a container, using
 * a night-mode theme when high contrast is requested, binds the child views, and on each rendering
 * updates the title, stars and touch reporting with the buyer locale's resources. Layout passes of
 * the keypad keys and of the surrounding root layout feed two relays. Their latest values are
 * combined into one map of every key's rectangle plus the view size, which goes to the rendering
 * while it waits for keypad layout. Subscriptions live in one CompositeDisposable, cleared on each
 * rendering and on detach.
 */
package com.squareup.securetouchkeypad

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.buyer.language.BuyerLocaleOverride
import com.squareup.locale.LocaleOverrideFactory
import com.squareup.noho.nohoNightMode
import com.squareup.sdk.reader.api.R
import com.squareup.securetouch.MotionTouchEventDevOnly
import com.squareup.securetouch.PinFirstTry
import com.squareup.securetouch.PinLastTry
import com.squareup.securetouch.PinRetry
import com.squareup.securetouch.SecureKey
import com.squareup.securetouch.SecureTouchPoint
import com.squareup.securetouch.SecureTouchRect
import com.squareup.securetouch.SecureTouchRegularKeypadActive
import com.squareup.ui.StarGroup
import com.squareup.util.Res
import com.squareup.util.findById
import com.squareup.util.getLocationOfViewOnScreen
import com.squareup.util.inflate
import com.squareup.util.onDetach
import com.squareup.util.setVisibleOrGone
import com.squareup.util.setVisibleOrInvisible
import com.squareup.util.rx2.Observables
import com.squareup.util.rx2.disposeOnDetach
import com.squareup.util.rx2.plusAssign

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import com.squareup.workflow.ui.ContainerHints
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewBinding

/**
 * Caps the stars shown: with 15 digits entered the star group still shows 12.
 */
private const val MAX_DISPLAYABLE_STARS: Int = 12

class SecureTouchKeypadLayoutRunner(
  private val view: View,
  private val buyerLocaleOverride: BuyerLocaleOverride
) : LayoutRunner<SecureTouchKeypadScreen> {

  /**
   * Cleared at the start of every showRendering so callbacks capturing an older rendering stop
   * firing.
   */
  private val compositeDisposable = CompositeDisposable()
  /**
   * Null until the first rendering, so the first showRendering always reinflates, even when high
   * contrast is off.
   */
  private var previousHighContrastMode: Boolean? = null

  /**
   * Bound in bindChildViews and rebound after every reinflation, because the previous views are
   * removed from the container.
   */
  private lateinit var rootLayout: ConstraintLayout
  private lateinit var cancelButton: View
  private lateinit var accessibilityButton: ImageView
  private lateinit var keypadTitle: TextView
  private lateinit var starGroup: StarGroup
  private lateinit var keypadKeys: Keypad
  private lateinit var doneButton: View
  private var deleteButton: View? = null

  /**
   * These relays outlive reinflation, so listeners on freshly inflated views feed the same
   * streams; being PublishRelays, they replay nothing to later subscribers.
   */
  private val onKeypadKeysLayoutChanged = PublishRelay.create<Map<SecureKey, SecureTouchRect>>()
  private val onRootLayoutChanged = PublishRelay.create<ButtonRects>()

  /**
   * Inflates with normal contrast so the lateinit views exist before any rendering arrives.
   */
  init {
    reinflateContainerChild(view, false)
    onDetach(view) {
      compositeDisposable.clear()
    }
  }

  override fun showRendering(
    rendering: SecureTouchKeypadScreen,
    containerHints: ContainerHints
  ) {
    compositeDisposable.clear()

    compositeDisposable += buyerLocaleOverride.localeOverrideFactory()
        .subscribe { factory: LocaleOverrideFactory ->
          updateView(rendering, factory.res)
        }

    // If the screen's high contrast parameter has changed, reinflate the native keypad with it.
    if (rendering.screenData.useHighContrastMode != previousHighContrastMode) {
      previousHighContrastMode = rendering.screenData.useHighContrastMode
      reinflateContainerChild(view, rendering.screenData.useHighContrastMode)
    }

    // combineLatest emits only after both relays fire following this subscription; the filter
    // reads this rendering's flag, captured in the lambda.
    compositeDisposable += onKeypadActivated()
        // Only report the keypad as active while the screen is still waiting for its layout.
        .filter { rendering.screenData.waitingForKeypadLayout }
        .subscribe { activeKeypad -> rendering.onKeypadActive(activeKeypad) }
  }

  /**
   * Replaces the container's single child, then rebinds fields and reattaches listeners; skipping
   * either leaves fields and listeners pointing at detached views.
   */
  private fun reinflateContainerChild(
    view: View,
    useHighContrastMode: Boolean = false
  ) {
    val localeContext = buyerLocaleOverride.localeContext
    val context = if (useHighContrastMode) localeContext.nohoNightMode() else localeContext
    val container = findById<FrameLayout>(view, R.id.keypad_view_container)
    container.removeAllViews()
    container.addView(inflate(context, R.layout.keypad_view))
    bindChildViews(view)
    attachRootLayoutListener()
    attachKeypadKeysLayoutListener()
  }

  /**
   * Each root layout pass publishes the rectangles of the buttons around the keys, with a null
   * delete rectangle when the layout has none.
   */
  private fun attachRootLayoutListener() {
    rootLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      onRootLayoutChanged.accept(
          ButtonRects(
              getLocationOnScreen(cancelButton),
              getLocationOnScreen(accessibilityButton),
              getLocationOnScreen(doneButton),
              deleteButton?.run(this::getLocationOnScreen)))
    }
  }

  private fun attachKeypadKeysLayoutListener() {
    // Tied to keypadKeys' detach rather than compositeDisposable, so clearing in showRendering
    // does not drop it, while reinflation ends it with the old view.
    keypadKeys.disposeOnDetach {
      keypadKeys.onLayoutChanged()
          .subscribe(onKeypadKeysLayoutChanged::accept)
    }
  }

  private fun onKeypadActivated(): Observable<SecureTouchRegularKeypadActive> {
    // Root layout passes whose ButtonRects equal the previous one are dropped; every key layout
    // change still produces a new emission.
    return Observables.combineLatest(
        onKeypadKeysLayoutChanged,
        onRootLayoutChanged.distinctUntilChanged()
    )
        .map { (keyLayout, rects) ->
          allButtonsOnThisScreen(keyLayout, rects.cancelButtonRect, rects.accessibilityButtonRect,
              rects.doneButtonRect, rects.deleteButtonRect)
        }
  }

  private fun updateView(
    screen: SecureTouchKeypadScreen,
    buyerRes: Res
  ) {
    setTitle(screen.screenData, buyerRes)
    setVisibleOrGone(accessibilityButton, screen.screenData.showAccessibilityButton)

    // Report touches on the views around the keypad keys too, so that dev keypad testing
    // can inspect every press and not just those on the regular keys.
    reportTouchEventsDevOnly(cancelButton, screen)
    reportTouchEventsDevOnly(accessibilityButton, screen)
    reportTouchEventsDevOnly(doneButton, screen)
    deleteButton?.run { reportTouchEventsDevOnly(this, screen) }
    reportTouchEventsDevOnly(rootLayout, screen)
  }

  private fun bindChildViews(view: View) {
    rootLayout = view.findViewById(R.id.keypad_screen_view)
    cancelButton = findById(view, R.id.cancel_button)
    accessibilityButton = findById(view, R.id.accessibility_button)
    keypadTitle = findById(view, R.id.keypad_title)
    starGroup = findById(view, R.id.star_group)
    keypadKeys = findById(view, R.id.keypad_keys)
    doneButton = findById(view, R.id.done_button)
    // The delete button is not part of every keypad layout.
    this.deleteButton = view.findViewById<View?>(R.id.delete_button)
    this.deleteButton?.tag = SecureKey.Delete
  }

  private fun setTitle(
    data: SecureTouchKeypadScreen.SecureTouchKeypadScreenData,
    res: Res
  ) {
    // Stars replace the title once a digit is entered: 3 digits shows 3 stars and hides the title,
    // 0 digits shows the PIN state text and hides the stars.
    if (data.digitsEntered > 0) {
      val digitsEntered = data.digitsEntered.coerceAtMost(MAX_DISPLAYABLE_STARS)
      starGroup.expectedStarCount = digitsEntered
      starGroup.starCount = digitsEntered
    } else {
      // The when has no else branch, so these three states are the only ones it accepts.
      keypadTitle.text = when (data.pinEntryState) {
        PinFirstTry -> res.getString(R.string.keypad_enter_your_pin)
        PinRetry -> res.getString(R.string.keypad_incorrect_pin)
        PinLastTry -> res.getString(R.string.keypad_last_retry)
      }
    }
    // Invisible rather than gone, so the hidden view keeps its space.
    setVisibleOrInvisible(keypadTitle, data.digitsEntered == 0)
    setVisibleOrInvisible(starGroup, data.digitsEntered > 0)
  }

  /**
   * Reports every touch-up on [touchedView] to the screen's unexpected key press handler,
   * relative to the root view.
   */
  private fun reportTouchEventsDevOnly(
    touchedView: View,
    screen: SecureTouchKeypadScreen
  ) {
    // Returning true consumes each event, so the touched view's own touch handling never receives
    // it.
    touchedView.setOnTouchListener { _: View?, event: MotionEvent ->
      if (event.action == MotionEvent.ACTION_UP) {
        // Converts raw screen coordinates to ones relative to the root view: a touch-up at raw
        // (300, 900) with the root's top-left at (0, 200) reports (300, 700).
        val rootLocationOnScreenTop: Int = getLocationOfViewOnScreen(view).top
        val rootLocationOnScreenLeft: Int = getLocationOfViewOnScreen(view).left
        val motionEvent = MotionTouchEventDevOnly(
            SecureTouchPoint(
                event.rawX.toInt() - rootLocationOnScreenLeft,
                event.rawY.toInt() - rootLocationOnScreenTop),
            view.height,
            view.width)
        screen.onUnexpectedKeyPress(motionEvent)
      }
      true
    }
  }

  /**
   * Uses x and y, which are positions inside the parent including translation: x=10, y=20, width
   * 100, height 50 gives 10, 20, 110, 70.
   */
  private fun getLocationOnScreen(button: View): SecureTouchRect {
    return SecureTouchRect(
        button.x.toInt(),
        button.y.toInt(),
        button.x.toInt() + button.width,
        button.y.toInt() + button.height
    )
  }

  private fun allButtonsOnThisScreen(
    keymap: Map<SecureKey, SecureTouchRect>,
    cancelButtonRect: SecureTouchRect,
    accessibilityButtonRect: SecureTouchRect,
    doneButtonRect: SecureTouchRect,
    deleteButtonRect: SecureTouchRect?
  ): SecureTouchRegularKeypadActive {
    // Empty-space keys are dropped; the three fixed buttons below overwrite any entry for the same
    // key coming from the keymap.
    val buttons: MutableMap<SecureKey?, SecureTouchRect> = keymap.filterKeys { it != SecureKey.EmptySpace }.toMutableMap()
    buttons[SecureKey.Cancel] = cancelButtonRect
    buttons[SecureKey.Accessibility] = accessibilityButtonRect
    buttons[SecureKey.Done] = doneButtonRect

    // Only add the delete button when this layout has one.
    if (deleteButtonRect != null) {
      buttons[SecureKey.Delete] = deleteButtonRect
    }

    return SecureTouchRegularKeypadActive(
        buttons,
        view.height,
        view.width
    )
  }

  /**
   * Ties SecureTouchKeypadScreen to the keypad_view_container layout and makes one runner for each
   * inflated view.
   */
  class Factory @Inject constructor(
    private val buyerLocaleOverride: BuyerLocaleOverride
  ) {
    val binding: ViewBinding<SecureTouchKeypadScreen> =
      LayoutRunner.Binding(SecureTouchKeypadScreen::class, R.layout.keypad_view_container, ::create)

    fun create(view: View): SecureTouchKeypadLayoutRunner {
      return SecureTouchKeypadLayoutRunner(view, buyerLocaleOverride)
    }
  }
}

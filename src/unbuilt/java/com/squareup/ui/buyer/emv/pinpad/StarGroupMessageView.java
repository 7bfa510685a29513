/*
 * Shows a PIN entry's star row and, in the same spot, a message, swapping which one is visible.
 * The injected presenter is attached once the child views are found and dropped when the view
 * leaves the window. showMessage either swaps at once or swaps with a fade after a one-second
 * delay. showStarGroup and every showMessage first cancel any pending delayed swap and running
 * fades.
 */
package com.squareup.ui.buyer.emv.pinpad;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.dagger.Components;
import com.squareup.sdk.reader.api.R;
import com.squareup.ui.StarGroup;
import com.squareup.util.Views;

import javax.inject.Inject;

public class StarGroupMessageView extends FrameLayout {
  private static final int ANIMATION_DELAY_MS = 1000;

  public interface Component {
    void inject(StarGroupMessageView view);
  }

  @Inject StarGroupMessagePresenter presenter;

  private StarGroup starGroup;
  private TextView messageView;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  /**
   * Kept as one instance so removeCallbacks can find and drop the exact runnable that postDelayed
   * queued.
   */
  private final Runnable delayAnimationRunnable = this::animateShowMessage;

  public StarGroupMessageView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    // Injection happens in the constructor so the presenter exists before onFinishInflate hands
    // this view to it.
    Components.component(context, Component.class).inject(this);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    starGroup = Views.findById(this, R.id.star_group);
    messageView = Views.findById(this, R.id.pin_message);

    presenter.takeView(this);
  }

  @Override protected void onDetachedFromWindow() {
    presenter.dropView(this);
    super.onDetachedFromWindow();
  }

  public void setStarCount(int starCount) {
    this.starGroup.setStarCount(starCount);
  }

  public void setStarGroupCorrect(boolean correct) {
    starGroup.setCorrect(correct);
  }

  public void showStarGroup() {
    cancelShowMessage();
    starGroup.setVisibility(VISIBLE);
    messageView.setVisibility(INVISIBLE);
  }

  /**
   * @param immediate If the message field should show the pin message text
   * immediately. Otherwise, it should be displayed after a short delay,
   * while a fade effect is running on the stars.
   * @see #ANIMATION_DELAY_MS
   */
  public void showMessage(boolean immediate) {
    cancelShowMessage();

    // Checked after the cancel above; stars that are INVISIBLE mean the message has already taken
    // their place.
    if (starGroup.getVisibility() == INVISIBLE) {
      // Ignore redundant show call.
      return;
    }

    if (immediate) {
      starGroup.setVisibility(INVISIBLE);
      messageView.setVisibility(VISIBLE);
    } else {
      getHandler().postDelayed(delayAnimationRunnable, ANIMATION_DELAY_MS);
    }
  }

  private void animateShowMessage() {
    starGroup.setVisibility(INVISIBLE);
    messageView.setVisibility(VISIBLE);

    Context context = getContext();
    // Stored in fields so cancelShowMessage can stop these fades if the stars are shown again
    // mid-animation.
    fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_short);
    fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_short);
    starGroup.startAnimation(fadeOutAnimation);
    messageView.startAnimation(fadeInAnimation);
  }

  private void cancelShowMessage() {
    // getHandler() returns null while the view is not attached to a window, and the null check
    // avoids a crash in that case.
    Handler handler = getHandler();
    if (handler != null) {
      handler.removeCallbacks(delayAnimationRunnable);
    }
    if (fadeInAnimation != null) {
      fadeInAnimation.cancel();
    }
    if (fadeOutAnimation != null) {
      fadeOutAnimation.cancel();
    }
  }
}

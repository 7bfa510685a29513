/*
 * Drives the edit-customer screen. attach binds the action bar, contact editor and progress bar,
 * wires view events to the UpdateCustomerScopeRunner, and feeds runner streams back into the
 * views. Save and close taps pass through two relays, so their handlers are subscriptions like
 * every other event source. Every subscription is registered with Rx2Views.disposeOnDetach, so
 * detach does no cleanup of its own. Each screen-data emission goes to update, which toggles
 * buttons, progress, editor visibility and the single error-bar entry.
 */
package com.squareup.ui.crm.v2;

import android.view.View;

import com.jakewharton.rxrelay2.PublishRelay;
import com.squareup.glyph.GlyphTypeface;
import com.squareup.marin.widgets.ActionBarView;
import com.squareup.marin.widgets.MarinActionBar;
import com.squareup.sdk.reader.api.R;
import com.squareup.ui.ErrorsBarPresenter;
import com.squareup.ui.crm.v2.flow.UpdateCustomerScopeRunner;
import com.squareup.ui.crm.v2.profile.ContactEditView;
import com.squareup.util.Res;
import com.squareup.util.Strings;
import com.squareup.util.Views;
import com.squareup.util.rx2.Rx2Views;
import com.squareup.x2.MaybeX2SellerScreenRunner;
import com.squareup.x2.customers.CustomerInfoWithState;

import javax.inject.Inject;

import kotlin.Unit;

import shadow.com.squareup.coordinators.Coordinator;
import shadow.com.squareup.workflow.ui.HandlesBack;

public class UpdateCustomerCoordinator extends Coordinator  {
  /**
   * These relays turn action-bar callbacks into streams, so the save and close handlers are
   * subscribed in attach and disposed on detach with the rest.
   */
  private final PublishRelay<Unit> onSaveClicked = PublishRelay.create();
  private final PublishRelay<Unit> onCloseClicked = PublishRelay.create();
  private final UpdateCustomerScopeRunner runner;
  private final ErrorsBarPresenter errorBarPresenter;
  private final Res res;
  private final MaybeX2SellerScreenRunner x2ScreenRunner;
  /**
   * Read once from the platform's short animation duration and reused for every fade in
   * showProgress and showContactEdit.
   */
  private final int shortAnimTimeMs;

  private ContactEditView contactEdit;
  private MarinActionBar actionBar;
  private View progressBar;

  @Inject
  public UpdateCustomerCoordinator(
      UpdateCustomerScopeRunner runner, Res res,
      ErrorsBarPresenter errorBarPresenter, MaybeX2SellerScreenRunner x2ScreenRunner) {
    this.runner = runner;
    this.errorBarPresenter = errorBarPresenter;
    this.res = res;
    this.x2ScreenRunner = x2ScreenRunner;
    shortAnimTimeMs = res.getInteger(android.R.integer.config_shortAnimTime);
  }

  @Override public void attach(View view) {
    super.attach(view);
    // Must run first, because the action bar, editor and progress bar fields are null until bound
    // and everything below uses them.
    bindViews(view);

    MarinActionBar.Config.Builder config = new MarinActionBar.Config.Builder()
        .setPrimaryButtonText(res.getString(R.string.save))
        .showPrimaryButton(() -> onSaveClicked.accept(Unit.INSTANCE))
        .showUpButton(() -> onCloseClicked.accept(Unit.INSTANCE));

    // The display-to-customer button is added only when the runner reports the secondary display
    // ready. It starts disabled until update enables it from x2DisplayToCustomerEnabled.
    if (x2ScreenRunner.isBranReady()) {
      config.showSecondaryButton(
          () -> runner.X2displayCustomerDetailsOnBran(CustomerInfoWithState.State.EDITING))
          .setSecondaryButtonEnabled(false)
          .setSecondaryButtonTextNoGlyph(res.getString(R.string.crm_display_to_customer))
          .setSecondaryButtonTextColors(
              R.color.marin_text_selector_blue_disabled_light_gray);
    }

    actionBar.setConfig(config.build());
    actionBar.setUpButtonGlyphAndText(GlyphTypeface.Glyph.X, runner.getTitle());

    // The editor is seeded from the runner before any subscription exists, so it shows the current
    // contact right away.
    contactEdit.setContact(runner.getContact());
    contactEdit.setAnalyticsPathType(runner.analyticsPathName(), runner.getType());

    Rx2Views.disposeOnDetach(view, () -> runner.getScreenData().subscribe(this::update));
    // When a dialog screen changes the contact, the editor is reloaded from the runner rather than
    // keeping its own state.
    Rx2Views.disposeOnDetach(view,
        () -> runner.contactChangedByDialogScreen()
            .subscribe(o -> contactEdit.setContact(runner.getContact())));
    // Edits flow the other way here: each contact the editor emits is pushed to the runner.
    Rx2Views.disposeOnDetach(view, () -> contactEdit.contact().subscribe(runner::onContactUpdated));
    // The keyboard is hidden before saving, and likewise before each navigation below, so it is
    // dismissed before the runner moves on.
    Rx2Views.disposeOnDetach(view, () -> onSaveClicked.subscribe(o -> {
      Views.hideSoftKeyboard(view);
      runner.saveContact();
    }));

    // The address-book button and its click listener exist only when the runner allows it.
    // Otherwise no listener is registered.
    if (runner.shouldShowAddressBookButton()) {
      contactEdit.showAddFromAddressBookButton();
      Rx2Views.disposeOnDetach(view, () -> contactEdit.onAddFromAddressBookClicked()
          .subscribe(e -> runner.addressBookClicked()));
    }

    Rx2Views.disposeOnDetach(view, () -> contactEdit.onGroupsClicked().subscribe(o -> {
      Views.hideSoftKeyboard(view);
      runner.showChooseGroupsScreen();
    }));
    Rx2Views.disposeOnDetach(view, () -> contactEdit.onEnumAttributeClicked()
        .subscribe((enumAttribute -> {
          Views.hideSoftKeyboard(view);
          runner.showChooseEnumAttributeScreen(enumAttribute);
        })));
    Rx2Views.disposeOnDetach(view, () -> contactEdit.onDateAttributeClicked()
        .subscribe((customAttribute) -> {
          Views.hideSoftKeyboard(view);
          runner.showChooseCustomDateAttributeScreen(customAttribute);
        }));
    Rx2Views.disposeOnDetach(view, () -> onCloseClicked.subscribe((o) -> {
      Views.hideSoftKeyboard(view);
      runner.closeUpdateCustomerScreen();
    }));

    // Both system back and the up button end in closeUpdateCustomerScreen, but back does not hide
    // the keyboard first.
    HandlesBack.Helper.setBackHandler(view, runner::closeUpdateCustomerScreen);
  }

  @Override public void detach(View view) {
    super.detach(view);
  }

  private void bindViews(View view) {
    this.actionBar = ActionBarView.findIn(view);
    this.progressBar = Views.findById(view, R.id.crm_progress_bar);
    this.contactEdit = Views.findById(view, R.id.crm_contact_edit);
  }

  /**
   * Runs on every screen-data emission. While loading, the up button is disabled and the progress
   * bar fades in. When showContactEdit is false, the editor is both hidden and disabled, so it
   * takes no input.
   */
  private void update(UpdateCustomerScreenV2.ScreenData screenData) {
    actionBar.setUpButtonEnabled(!screenData.loading);
    actionBar.setPrimaryButtonEnabled(screenData.saveButtonEnabled);
    actionBar.setSecondaryButtonEnabled(screenData.x2DisplayToCustomerEnabled);
    showProgress(screenData.loading);
    showContactEdit(screenData.showContactEdit);
    contactEdit.setEnabled(screenData.showContactEdit);
    // An empty message removes the error, so a later emission without an error clears one shown
    // earlier.
    if (Strings.isEmpty(screenData.errorMessage)) {
      // Always use the default key. We only ever show one error.
      errorBarPresenter.removeError("");
    } else {
      // Always use the default key. We only ever show one error.
      errorBarPresenter.addError("", screenData.errorMessage);
    }
  }

  private void showProgress(boolean show) {
    if (show) {
      Views.fadeIn(progressBar, shortAnimTimeMs);
    } else {
      // fadeOutToGone leaves the bar GONE, so it takes no layout space once loading ends.
      Views.fadeOutToGone(progressBar, shortAnimTimeMs);
    }
  }

  private void showContactEdit(boolean show) {
    if (show) {
      Views.fadeIn(contactEdit, shortAnimTimeMs);
    } else {
      // Hiding happens at once, unlike the fade used to show the editor.
      contactEdit.setVisibility(View.GONE);
    }
  }
}

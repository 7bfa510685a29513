/*
 * Runs a loyalty check-in at the start of a sale as a state machine. If a contact is already on
 * the sale, it checks that contact's loyalty status; otherwise it asks for a phone number, looks
 * up the account behind it, and then shows a welcome, new-account, error or reward-carousel
 * screen. render picks the screen data for each state and starts what that state needs: one-shot
 * lookup workers whose result is the next WorkflowAction, button events from the shared event
 * stream, and auto-close timers. Outputs tell the parent that a contact checked in, that a coupon
 * was removed, or that the flow should exit. No state is saved in snapshots.
 */
package com.squareup.loyaltycheckin

import com.squareup.analytics.Analytics
import com.squareup.loyalty.LoyaltyServiceHelper
import com.squareup.loyalty.LoyaltySettings
import com.squareup.loyalty.LoyaltyStatusResponse.ErrorRetrievingLoyalty
import com.squareup.loyalty.LoyaltyStatusResponse.GotStatus.HasLoyalty
import com.squareup.loyalty.LoyaltyStatusResponse.GotStatus.NoLoyalty
import com.squareup.loyalty.PointsTermsFormatter
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.CancelPhoneEntry
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.ErrorEnteringPhone
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.ViewNewAccount
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.ViewRewardCarousel
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.Done
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.SubmitPhoneNumber
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInInput as Input
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput as Output
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.ContactCheckedIn
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.Exit
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.RemoveCoupon
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData as ScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.EnterPhoneScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.ErrorScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.LoadingScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.NewLoyaltyAccountScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.WelcomeScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState as State
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.CheckingExistingContactAddedToSale
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.EnteringPhone
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.ErrorCheckingExistingContactAddedToSale
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.ErrorLookingUpPhone
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.LookingUpPhone
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.NewLoyaltyAccount
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.RewardCarousel
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInState.WelcomeScreen
import com.squareup.protos.client.loyalty.GetLoyaltyAccountFromMappingResponse
import com.squareup.protos.client.rolodex.Contact
import com.squareup.receiving.SuccessOrFailure.HandleSuccess
import com.squareup.sdk.reader.api.R
import com.squareup.util.Res
import io.reactivex.BackpressureStrategy
import io.reactivex.Single
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.rx2.await
import javax.inject.Inject
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.Worker
import com.squareup.workflow1.WorkflowAction
import com.squareup.workflow1.action
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker

/**
 * Reward redemption is handed off to rewardCarouselWorkflow. This workflow keeps the checked-in
 * data and forwards every output the child produces.
 */
class FrontOfTransactionCheckInWorkflow @Inject internal constructor(
  private val rewardCarouselWorkflow: RewardCarouselWorkflow,
  private val loyaltyServiceHelper: LoyaltyServiceHelper,
  private val loyaltyFrontOfTransactionEvents: LoyaltyFrontOfTransactionEvents,
  private val loyaltySettings: LoyaltySettings,
  private val res: Res,
  private val analytics: Analytics,
  private val pointsTermsFormatter: PointsTermsFormatter
) : StatefulWorkflow<
    Input,
    State,
    Output,
    ScreenData
  >() {

  override fun initialState(
    props: Input,
    snapshot: Snapshot?
  ): State {
    // A contact already attached to the sale skips phone entry and goes straight to a status
    // check.
    return if (props.contactAddedToSale != null) {
      CheckingExistingContactAddedToSale(props.contactAddedToSale)
    } else {
      // Null means no number was typed before, so the phone field starts empty.
      EnteringPhone(null)
    }
  }

  override fun render(
    props: Input,
    state: State,
    context: RenderContext
  ): ScreenData {
    // Every render throws IllegalStateException while the loyalty program is inactive, so the
    // parent has to check the setting before starting this workflow.
    check(loyaltySettings.isLoyaltyProgramActive) {
      "FrontOfTransactionCheckInWorkflow should never be started if loyalty program isn't active"
    }

    return when (state) {
      is CheckingExistingContactAddedToSale -> {
        // The worker already produces the next action, so the handler passes it through unchanged.
        context.runningWorker(checkExistingContactAddedToSale(state)) { it }
        LoadingScreenData
      }
      is ErrorCheckingExistingContactAddedToSale -> {
        // Both a Done press and the error timeout end the flow without showing phone entry again.
        context.onReceivedEvent<Done> { exitAction }
        context.onTimer(state, ERROR_AUTOCLOSE_MS) { exitAction }
        ErrorScreenData(res.getString(R.string.loyalty_check_in_error_check_in))
      }
      is EnteringPhone -> {
        // Inactivity and Done both go through cancelPhoneEntryAction, so each of them logs
        // CancelPhoneEntry before exiting.
        context.onTimer(state, PHONE_INACTIVITY_AUTOCLOSE_MS) { cancelPhoneEntryAction }
        context.onReceivedEvent<Done> { cancelPhoneEntryAction }
        context.onReceivedEvent<SubmitPhoneNumber> { submitPhone ->
          action { this.state = LookingUpPhone(submitPhone.phoneNumber) }
        }
        EnterPhoneScreenData(state.previouslyEnteredPhoneNumber, "")
      }
      is LookingUpPhone -> {
        context.runningWorker(lookupPhone(state)) { it }
        LoadingScreenData
      }
      is WelcomeScreen -> {
        // rewardTiers() is force-unwrapped, so settings without reward tiers throw here. Any
        // positive count of available rewards counts as having rewards.
        val rewardsAvailable =
          LoyaltyServiceHelper.getAvailableRewards(
              state.data.points,
              loyaltySettings.rewardTiers()!!
          ) > 0
        // The same WELCOME_AUTOCLOSE_MS is also passed to the screen data below. When the timer
        // fires, the flow moves on to the carousel only if rewards are available, and otherwise
        // exits.
        context.onTimer(state, WELCOME_AUTOCLOSE_MS) {
          if (rewardsAvailable) {
            showRewardCarouselScreenAction(state)
          } else {
            exitAction
          }
        }
        WelcomeScreenData(
            if (rewardsAvailable) {
              res.getString(R.string.loyalty_check_in_welcome_back_rewards_subtitle)
            } else {
              pointsTermsFormatter.points(
                  state.data.points,
                  R.string.loyalty_check_in_balance_text
              )
            }, WELCOME_AUTOCLOSE_MS
        )
      }
      is NewLoyaltyAccount -> {
        context.onTimer(state, CHECKED_IN_INACTIVITY_AUTOCLOSE_MS) { exitAction }
        context.onReceivedEvent<Done> { exitAction }
        NewLoyaltyAccountScreenData
      }

      is ErrorLookingUpPhone -> {
        // A failed phone lookup returns to phone entry with the number filled back in, so it can
        // be corrected and sent again.
        context.onReceivedEvent<Done> { showEnteringPhone(state.phoneNumber) }
        context.onTimer(state, ERROR_AUTOCLOSE_MS) { showEnteringPhone(state.phoneNumber) }
        ErrorScreenData(res.getString(R.string.loyalty_check_in_error_check_in))
      }
      is RewardCarousel -> {
        // The carousel is given the phone token, the points and the contact from the stored data,
        // plus the cart state from props, which can change on each render.
        context.renderChild(
            rewardCarouselWorkflow,
            RewardCarouselProps(
                state.data.phoneToken, state.data.points, state.data.contact, props.cartRewardState
            )
        ) {
          action {
            // RemoveCoupon carries the new balance, and storing it keeps later carousel props
            // current. For example, a stored 100 points followed by RemoveCoupon(newBalance = 150)
            // re-renders the child with 150.
            if (it is RemoveCoupon) {
              this.state = state.copy(data = state.data.copy(points = it.newBalance))
            }
            setOutput(it)
          }
        }
      }
    }
  }

  // Returning null saves nothing, so a restored workflow starts again from initialState with
  // whatever props it is given.
  override fun snapshotState(state: State): Snapshot? {
    return null
  }

  private fun checkExistingContactAddedToSale(
    state: CheckingExistingContactAddedToSale
  ): Worker<WorkflowAction<Input, State, Output>> {
    // Worker.from runs the block once. It awaits the status Single and turns the response into a
    // single action.
    return Worker.from {
      loyaltyServiceHelper.getLoyaltyStatusForContact(state.contact)
          .map { statusResponse ->
            when (statusResponse) {
              is HasLoyalty -> showRewardCarouselScreenAction(
                  state,
                  checkedInDataOf(statusResponse, state.contact)
              )
              is NoLoyalty -> showEnteringPhone()
              // This error logs the same ErrorEnteringPhone event that the phone-lookup error
              // logs.
              ErrorRetrievingLoyalty -> action {
                analytics.logEvent(ErrorEnteringPhone)
                this.state = ErrorCheckingExistingContactAddedToSale
              }
            }
          }
          .await()
    }
  }

  // The lookup has two steps: it maps the phone number to a loyalty account, then fetches the
  // loyalty status for that account's contact.
  private fun lookupPhone(state: LookingUpPhone): Worker<WorkflowAction<Input, State, Output>> =
    Worker.from {
      loyaltyServiceHelper.getLoyaltyAccountFromMapping(state.phoneNumber)
          .flatMap { phoneLookupResponse ->

            if (phoneLookupResponse is HandleSuccess<GetLoyaltyAccountFromMappingResponse>) {
              val contact = phoneLookupResponse.response.loyalty_account?.contact
              // A mapping with no contact, or a contact with no token, is treated as a new account
              // and no status request is made.
              if (contact != null && contact.contact_token != null) {
                loyaltyServiceHelper.getLoyaltyStatusForContact(contact)
                    .map { loyaltyStatusResponse ->
                      when (loyaltyStatusResponse) {
                        is HasLoyalty -> showWelcomeScreenAction(
                            checkedInDataOf(loyaltyStatusResponse, contact)
                        )
                        is NoLoyalty -> showNewLoyaltyAccount
                        // A status error after a successful mapping shows the same screen as a
                        // failed mapping and keeps the typed number.
                        ErrorRetrievingLoyalty -> showErrorLookingUpPhone(state)
                      }
                    }
              } else {
                Single.just(showNewLoyaltyAccount)
              }
            } else {
              // Any response that is not HandleSuccess counts as a lookup error.
              Single.just(showErrorLookingUpPhone(state))
            }
          }.await()
    }

  // Only the phone token and current points are taken from the status response, and the contact is
  // passed in separately.
  private fun checkedInDataOf(
    hasLoyalty: HasLoyalty,
    contact: Contact
  ): CheckedInData = CheckedInData(hasLoyalty.phoneToken, hasLoyalty.currentPoints, contact)

  // The default of null leaves the phone field empty, as when a contact on the sale turns out to
  // have no loyalty.
  private fun showEnteringPhone(phoneNumber: String? = null) = action {
    state = EnteringPhone(phoneNumber)
  }

  private fun showWelcomeScreenAction(data: CheckedInData) = action {
    state = WelcomeScreen(data)
    // The parent hears about the check-in as soon as the welcome screen appears, not when it
    // closes.
    setOutput(ContactCheckedIn(data.contact))
  }

  private fun showErrorLookingUpPhone(phone: LookingUpPhone) = action {
    analytics.logEvent(ErrorEnteringPhone)
    state = ErrorLookingUpPhone(phone.phoneNumber)
  }

  private fun showRewardCarouselScreenAction(
    sale: CheckingExistingContactAddedToSale,
    data: CheckedInData
  ) = action {
    analytics.logEvent(ViewRewardCarousel)
    state = RewardCarousel(data)
    setOutput(ContactCheckedIn(data.contact))
  }

  // Reached only from the welcome timer. ContactCheckedIn was already emitted when the welcome
  // screen opened, so this variant emits no output.
  private fun showRewardCarouselScreenAction(screen: WelcomeScreen) = action {
    analytics.logEvent(ViewRewardCarousel)
    state = RewardCarousel(screen.data)
  }

  private inline fun <reified Event : FrontOfTransactionCheckInEvent> RenderContext.onReceivedEvent(
    noinline handler: (Event) -> WorkflowAction<Input, State, Output>
  ) {
    // Events are filtered to the requested subtype and buffered, so events are not dropped while
    // they wait to be collected as a worker.
    val worker =
      loyaltyFrontOfTransactionEvents.events()
          .ofType(Event::class.java)
          .toFlowable(BackpressureStrategy.BUFFER)
          .asFlow()
          .asWorker()
    runningWorker(worker, handler = handler)
  }

  // The timer is keyed by the state, so each state gets its own timer.
  private fun RenderContext.onTimer(
    state: State,
    durationMs: Long,
    handler: (Unit) -> WorkflowAction<Input, State, Output>
  ) {
    // Because the worker key is the state's string form, re-rendering with a state whose string is
    // unchanged keeps the running timer instead of restarting it.
    runningWorker(Worker.timer(durationMs), state.toString(), handler)
  }

  private val cancelPhoneEntryAction = action {
    // This is the only exit path that logs an analytics event.
    analytics.logEvent(CancelPhoneEntry)
    setOutput(Exit)
  }

  private val showNewLoyaltyAccount = action {
    analytics.logEvent(ViewNewAccount)
    // No output is sent here, so a phone number with no loyalty account never emits
    // ContactCheckedIn.
    state = NewLoyaltyAccount
  }

  private val exitAction = action {
    // A plain exit, used for the error, new-account and welcome timeouts and for Done on those
    // screens.
    setOutput(Exit)
  }
}

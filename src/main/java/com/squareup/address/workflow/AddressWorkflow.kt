package com.squareup.address.workflow

import com.squareup.CountryCode
import com.squareup.address.Address
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.action
import com.squareup.workflow.legacy.V2Screen
import javax.inject.Inject

data class AddressProps(
  val address: Address,
  val countryCode: CountryCode
)

/** The address fields; in the US the state is chosen from a list. */
data class AddressEditor(
  val address: Address,
  val choosesState: Boolean,
  val onChange: (Address) -> Unit,
  val onChooseState: () -> Unit
)

/** The address editor, and the state chooser while it is open. */
class AddressScreen(
  val body: AddressEditor,
  val dialog: V2Screen?
)

data class ChooseStateDialogScreen(
  val states: List<String>,
  val onStateChosen: (String) -> Unit,
  val onCancel: () -> Unit
) : V2Screen

/**
 * Edits an address in the country given; each change goes out as the new address. The state is
 * whether the state chooser is open.
 */
class AddressWorkflow @Inject constructor() : StatefulWorkflow<AddressProps, Boolean, Address, AddressScreen>() {
  override fun initialState(props: AddressProps, snapshot: Snapshot?) = false

  override fun render(
    props: AddressProps,
    state: Boolean,
    context: RenderContext<Boolean, Address>
  ): AddressScreen {
    val address = props.address.copy(country = props.countryCode)
    val choosesState = props.countryCode == CountryCode.US
    return AddressScreen(
        body = AddressEditor(
            address = address,
            choosesState = choosesState,
            onChange = { context.actionSink.send(action { setOutput(it) }) },
            onChooseState = { context.actionSink.send(action { nextState = true }) }
        ),
        dialog = if (state && choosesState) {
          ChooseStateDialogScreen(
              states = US_STATES,
              onStateChosen = {
                context.actionSink.send(action {
                  nextState = false
                  setOutput(address.copy(state = it))
                })
              },
              onCancel = { context.actionSink.send(action { nextState = false }) }
          )
        } else {
          null
        }
    )
  }

  override fun snapshotState(state: Boolean): Snapshot = Snapshot.EMPTY

  private companion object {
    val US_STATES = ("AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE " +
        "NV NH NJ NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY").split(" ")
  }
}

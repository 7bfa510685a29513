package com.squareup.ui.crm.edit.phone

import com.squareup.CountryCode
import com.squareup.country.SupportedCountriesProvider
import com.squareup.crm.model.PhoneNumber
import com.squareup.listpicker.ListItem
import com.squareup.listpicker.ListPickerOutput
import com.squareup.listpicker.ListPickerProps
import com.squareup.listpicker.ListPickerWorkflow
import com.squareup.text.PhoneNumberScrubberFactory
import com.squareup.util.Res
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import javax.inject.Inject

/** The phone editor: the country, with its chooser, and the number. */
data class PhoneEditor(
  val countryCode: CountryCode,
  val number: String,
  val onNumberChanged: (String) -> Unit,
  val onCountryClick: () -> Unit
)

/** The phone row's editor, and the country list while it is open. */
class EditCustomerPhoneRendering(
  val body: PhoneEditor,
  val dialog: Screen<*, *>?
)

/**
 * Edits a phone number: the number typed, written as its country writes numbers, and the country,
 * picked from the supported countries. Each change goes out as the new number. The state is
 * whether the country list is open.
 */
class EditCustomerPhoneWorkflow @Inject constructor(
  private val phoneNumberScrubberFactory: PhoneNumberScrubberFactory,
  private val listPickerWorkflow: ListPickerWorkflow,
  res: Res,
  private val countryProvider: SupportedCountriesProvider
) : StatefulWorkflow<PhoneNumber, Boolean, PhoneNumber, EditCustomerPhoneRendering>() {
  override fun initialState(props: PhoneNumber, snapshot: Snapshot?) = false

  override fun render(
    props: PhoneNumber,
    state: Boolean,
    context: RenderContext<Boolean, PhoneNumber>
  ): EditCustomerPhoneRendering {
    val dialog = if (state) {
      context.renderChild(
          listPickerWorkflow,
          ListPickerProps(countryProvider.supportedCountries.map { ListItem(it, it.name) }, setOf(props.countryCode), false)
      ) {
        action {
          nextState = false
          if (it is ListPickerOutput.ListItemSelected) {
            val country = it.item.listItem as CountryCode
            setOutput(PhoneNumber(country, phoneNumberScrubberFactory.create(country).scrub(props.number)))
          }
        }
      }
    } else {
      null
    }
    return EditCustomerPhoneRendering(
        body = PhoneEditor(
            countryCode = props.countryCode,
            number = props.number,
            onNumberChanged = { text ->
              context.actionSink.send(action {
                setOutput(PhoneNumber(props.countryCode, phoneNumberScrubberFactory.create(props.countryCode).scrub(text)))
              })
            },
            onCountryClick = { context.actionSink.send(action { nextState = true }) }
        ),
        dialog = dialog
    )
  }

  override fun snapshotState(state: Boolean): Snapshot = Snapshot.EMPTY
}

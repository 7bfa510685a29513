/*
 * Runs the customer create and edit screen as a state machine. The state holds the contact, a
 * LinkedHashMap of editable attributes keyed by attribute key, the attribute schema, and a phase.
 * On each render, every attribute becomes a row. The phase then decides which workers run (loading
 * the schema, saving, loading groups) and which child workflows are layered over or in place of
 * the editor. Every field edit goes through updateAttributeAction, which updates both the contact
 * and the attribute map and returns to ShowingList. The workflow ends only by emitting a saved or
 * canceled output.
 */
package com.squareup.ui.crm.edit

import android.os.Parcel
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.CountryCode
import com.squareup.address.Address
import com.squareup.address.workflow.AddressProps
import com.squareup.address.workflow.AddressWorkflow
import com.squareup.address.workflow.ChooseStateDialogScreen
import com.squareup.analytics.Analytics
import com.squareup.analytics.RegisterActionName.APPOINTMENT_CREATE_CUSTOMER
import com.squareup.analytics.RegisterActionName.CRM_CREATE_CONTACT
import com.squareup.analytics.RegisterActionName.CRM_EDIT_CONTACT_SAVED
import com.squareup.analytics.RegisterActionName.INVOICE_CREATE_CUSTOMER
import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.CARD_OVER_SHEET
import com.squareup.container.PosLayering.DIALOG
import com.squareup.container.toPosLayer
import com.squareup.container.toSnapshot
import com.squareup.crm.RolodexGroupLoader
import com.squareup.crm.RolodexMerchantLoader
import com.squareup.crm.events.CrmEvent
import com.squareup.crm.groups.choose.ChooseGroupsOutput
import com.squareup.crm.groups.choose.ChooseGroupsProps
import com.squareup.crm.groups.choose.ChooseGroupsWorkflow
import com.squareup.crm.model.ContactAttribute
import com.squareup.crm.model.ContactAttribute.AddressAttribute
import com.squareup.crm.model.ContactAttribute.BirthdayAttribute
import com.squareup.crm.model.ContactAttribute.CompanyAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomAddressAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomBooleanAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomDateAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomEmailAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomEnumAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomNumberAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomPhoneAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomTextAttribute
import com.squareup.crm.model.ContactAttribute.EmailAttribute
import com.squareup.crm.model.ContactAttribute.GroupsAttribute
import com.squareup.crm.model.ContactAttribute.NameAttribute
import com.squareup.crm.model.ContactAttribute.PhoneAttribute
import com.squareup.crm.model.ContactAttribute.ReferenceAttribute
import com.squareup.crm.model.PhoneNumber
import com.squareup.crm.services.RolodexServiceHelper
import com.squareup.crm.util.DirectoryPermissionChecker
import com.squareup.crm.util.RolodexProtoHelper
import com.squareup.crm.util.getAnalyticsName
import com.squareup.crm.util.getFullName
import com.squareup.crm.util.getOrderedAttributes
import com.squareup.crm.util.withContactAttribute
import com.squareup.crm.util.withEmail
import com.squareup.crm.util.withName
import com.squareup.crm.util.withPhone
import com.squareup.crm.util.withSchemaVersion
import com.squareup.crm.workflow.ErrorDialogScreen
import com.squareup.listpicker.ListItem
import com.squareup.listpicker.ListPickerOutput
import com.squareup.listpicker.ListPickerProps
import com.squareup.listpicker.ListPickerWorkflow
import com.squareup.permissions.Permission
import com.squareup.permissions.Permission.CUSTOMER_CONTACT_INFO_READ
import com.squareup.permissions.Permission.CUSTOMER_GROUP_READ
import com.squareup.permissionworkflow.PermissionRequestInput
import com.squareup.permissionworkflow.PermissionRequestOutput
import com.squareup.permissionworkflow.PermissionWorkflow
import com.squareup.protos.client.rolodex.AttributeSchema
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.GroupType
import com.squareup.receiving.SuccessOrFailure.HandleSuccess
import com.squareup.receiving.SuccessOrFailure.ShowFailure
import com.squareup.register.widgets.NohoDatePickerDialogOutput.DateCanceled
import com.squareup.register.widgets.NohoDatePickerDialogOutput.DateChanged
import com.squareup.register.widgets.NohoDatePickerDialogOutput.DateRemoved
import com.squareup.register.widgets.NohoDatePickerDialogProps
import com.squareup.register.widgets.NohoDatePickerDialogWorkflow
import com.squareup.sdk.reader.api.R
import com.squareup.settings.server.Features
import com.squareup.settings.server.Features.Feature.CRM_GRANULAR_PERMISSIONS_V1
import com.squareup.text.Emails
import com.squareup.text.LongForm
import com.squareup.text.LongFormNoYear
import com.squareup.text.PhoneNumberHelper
import com.squareup.ui.crm.MaybeContactAddressBookEnabled
import com.squareup.ui.crm.edit.EditCustomerRow.AddressRow
import com.squareup.ui.crm.edit.EditCustomerRow.BooleanRow
import com.squareup.ui.crm.edit.EditCustomerRow.ContactBookRow
import com.squareup.ui.crm.edit.EditCustomerRow.DateRow
import com.squareup.ui.crm.edit.EditCustomerRow.EmailRow
import com.squareup.ui.crm.edit.EditCustomerRow.EnumRow
import com.squareup.ui.crm.edit.EditCustomerRow.GroupsRow
import com.squareup.ui.crm.edit.EditCustomerRow.NameRow
import com.squareup.ui.crm.edit.EditCustomerRow.NumberRow
import com.squareup.ui.crm.edit.EditCustomerRow.PhoneRow
import com.squareup.ui.crm.edit.EditCustomerRow.TextRow
import com.squareup.ui.crm.edit.EditCustomerState.Phase.CheckingPermission
import com.squareup.ui.crm.edit.EditCustomerState.Phase.EditingBirthday
import com.squareup.ui.crm.edit.EditCustomerState.Phase.EditingDate
import com.squareup.ui.crm.edit.EditCustomerState.Phase.EditingEnum
import com.squareup.ui.crm.edit.EditCustomerState.Phase.EditingGroups
import com.squareup.ui.crm.edit.EditCustomerState.Phase.LoadingGroups
import com.squareup.ui.crm.edit.EditCustomerState.Phase.LoadingSchema
import com.squareup.ui.crm.edit.EditCustomerState.Phase.Saving
import com.squareup.ui.crm.edit.EditCustomerState.Phase.ShowingContactBook
import com.squareup.ui.crm.edit.EditCustomerState.Phase.ShowingList
import com.squareup.ui.crm.edit.EditCustomerState.Phase.ShowingNetworkError
import com.squareup.ui.crm.edit.contactbook.ContactBookOutput
import com.squareup.ui.crm.edit.contactbook.ContactBookWorkflow
import com.squareup.ui.crm.edit.contactbook.ContactData
import com.squareup.ui.crm.edit.phone.EditCustomerPhoneWorkflow
import com.squareup.ui.crm.flow.CrmScopeType
import com.squareup.ui.resources.FixedText
import com.squareup.ui.resources.ResourceString
import com.squareup.ui.resources.TextModel
import com.squareup.updatecustomerapi.UpdateCustomerAnalytics
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_AT_LEAST_ONE_FIELD
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_FIRST_LAST_AND_EMAIL_OR_PHONE
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_FIRST_LAST_EMAIL
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type
import com.squareup.user.MerchantCountryCodeProvider
import com.squareup.util.Res
import com.squareup.util.Times
import io.reactivex.BackpressureStrategy
import java.text.DateFormat
import javax.inject.Inject
import kotlinx.coroutines.reactive.asFlow
import org.threeten.bp.LocalDate
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.Worker
import com.squareup.workflow.WorkflowAction
import com.squareup.workflow.action
import com.squareup.workflow.asWorker
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.asLegacyScreen
import com.squareup.workflow.runningWorker
import com.squareup.workflow.rx2.asWorker
import com.squareup.workflow.text.WorkflowEditableText
import com.squareup.workflow.text.renderEditText

/**
 * Renders a map from layer to screen, so a phase can place dialogs or pickers over the editor
 * card. nowDate is a single injected LocalDate that serves as "today" for the birthday and custom
 * date pickers.
 */
class RealEditCustomerWorkflow @Inject constructor(
  private val listPickerWorkflow: ListPickerWorkflow,
  private val chooseGroupsWorkflow: ChooseGroupsWorkflow,
  private val addressWorkflow: AddressWorkflow,
  private val datePickerWorkflow: NohoDatePickerDialogWorkflow,
  private val phoneWorkflow: EditCustomerPhoneWorkflow,
  private val contactBookWorkflow: ContactBookWorkflow,
  private val permissionWorkflow: PermissionWorkflow,
  private val groupLoader: RolodexGroupLoader,
  private val merchantLoader: RolodexMerchantLoader,
  private val rolodex: RolodexServiceHelper,
  private val analytics: Analytics,
  private val res: Res,
  private val merchantCountryCodeProvider: MerchantCountryCodeProvider,
  private val nowDate: LocalDate,
  @LongFormNoYear private val longFormNoYear: DateFormat,
  @LongForm private val longForm: DateFormat,
  private val phoneNumberHelper: PhoneNumberHelper,
  private val contactBookEnabled: MaybeContactAddressBookEnabled,
  private val permissionChecker: DirectoryPermissionChecker,
  private val features: Features
) :
  StatefulWorkflow<EditCustomerProps, EditCustomerState, EditCustomerOutput, Map<PosLayering, Screen<*, *>>>(),
  EditCustomerWorkflow {

  /**
   * Read from the provider on every access rather than cached, so name order, address and phone
   * defaults follow the provider's current country.
   */
  private val merchantCountryCode: CountryCode get() = merchantCountryCodeProvider.countryCode

  /**
   * Actions push editor event names into this relay, and the "analytics" worker started in render
   * consumes them. A PublishRelay delivers only to current subscribers, so an event pushed while
   * no worker is subscribed is not logged.
   */
  private val analyticsRelay = PublishRelay.create<String>()

  /**
   * Returning to LoadingSchema with refreshMerchant set makes the next render refresh the
   * merchant. It also turns off the schema version comparison, so a second mismatch applies the
   * loaded schema instead of refreshing again in a loop.
   */
  private val refreshSchemaAction = action {
    nextState = nextState.copy(phase = LoadingSchema(refreshMerchant = true))
  }

  /**
   * Used by the contact book cancel and by a groups PermissionDenied output to return to the plain
   * editor without changing data.
   */
  private val showListAction = action {
    nextState = nextState.copy(phase = ShowingList)
  }

  private val showContactBookAction = action {
    nextState = nextState.copy(phase = ShowingContactBook)
  }

  /**
   * Entering Saving makes render start the upsert worker. The editor shows a loading indicator
   * until that worker answers.
   */
  private val saveAction = action {
    nextState = nextState.copy(phase = Saving)
  }

  /**
   * Sent when the permission child reports Success. A Cancelled result closes the editor instead.
   */
  private val permissionGrantedAction = action(update = RealEditCustomerWorkflowPermissionGrantedAction)

  override fun initialState(
    props: EditCustomerProps,
    snapshot: Snapshot?
  ): EditCustomerState {
    // A missing or zero-length snapshot falls through to computeInitialState, so a fresh editor
    // starts from props.
    val restoredState = snapshot?.bytes
        ?.takeIf { it.size > 0 }
        ?.let { bytes ->
          val parcel = Parcel.obtain()
          // The bytes are unmarshalled into a pooled Parcel. unmarshall leaves the read position
          // at the end, so it must be reset to 0 before readParcelable, or nothing would be read.
          val byteArray = bytes.toByteArray()
          parcel.unmarshall(byteArray, 0, byteArray.size)
          parcel.setDataPosition(0)
          // The !! throws if the parcel holds a null parcelable; a non-empty snapshot is expected
          // to hold a state.
          val parcelable =
            parcel.readParcelable<EditCustomerState>(Snapshot::class.java.classLoader)!!
          // The parcelable is already built, so the Parcel can go back to the pool before the
          // value is returned.
          parcel.recycle()
          parcelable
        }
    return restoredState ?: computeInitialState(props)
  }

  /**
   * The counterpart of the parcel read in initialState: the state is written through its snapshot
   * extension and read back there.
   */
  override fun snapshotState(state: EditCustomerState): Snapshot = state.toSnapshot()

  override fun render(
    props: EditCustomerProps,
    state: EditCustomerState,
    context: RenderContext<EditCustomerState, in EditCustomerOutput>
  ): Map<PosLayering, Screen<*, *>> {
    // Logs editor events, skipping consecutive duplicates.
    context.runningWorker(
        analyticsRelay.distinctUntilChanged()
            .toFlowable(BackpressureStrategy.BUFFER)
            .asFlow()
            .asWorker(),
        "analytics"
    ) { editString ->
      logContactEvent(analytics, props, editString)
      // The fixed key "analytics" keeps one worker running across renders. Because of
      // distinctUntilChanged, typing several characters into the first name logs "First Name"
      // once, until some other event comes in between.
      WorkflowAction.noAction()
    }

    // Offer to fill in a new customer from the address book.
    val showContactBookLink =
      props.type == Type.CREATE && contactBookEnabled.isEnabled &&
        permissionChecker.isExperimentalPermissionGranted(CUSTOMER_CONTACT_INFO_READ)
    // The address book link appears only for CREATE, when the feature is enabled and contact info
    // read permission is granted. Otherwise the row is null and is dropped below.
    val contactBookRow = if (showContactBookLink) {
      ContactBookRow(
          key = "fake:contact-book",
          titleText = res.getString(R.string.crm_add_from_address_book)
      ) { context.actionSink.send(showContactBookAction) }
    } else {
      null
    }

    // Putting the link first places it above all attribute rows. Its null overlay means it never
    // adds a screen on top.
    val startRows: List<Pair<EditCustomerRow?, Screen<*, *>?>> = listOf(
        contactBookRow to null
    )
    // Attribute rows follow the insertion order of state.data, which the actions rebuild as
    // LinkedHashMaps in schema order.
    val rows = startRows + state.data.values.map { contactAttribute ->
      toEditRow(contactAttribute, context)
    }

    // The base editor has no save settings. Only the final else branch turns saving on, so
    // loading, saving and error phases show a body without a working save.
    val body: EditCustomerScreen =
      EditCustomerScreen(
          title = getTitle(props),
          rows = rows.mapNotNull { it.first }
      ) { context.actionSink.send(closeAction(props)) }

    // Each phase yields the complete layer map returned from render. Phases missing from a map
    // show nothing on that layer.
    val overlayContent: Map<PosLayering, Screen<*, *>> = when (state.phase) {
      // Check that the employee has the permission needed for this editor.
      is CheckingPermission -> {
        // The permission child is rendered for its side effects and its rendering is discarded.
        // The editor shows an empty map while the check runs.
        checkForNeededPermission(
            state.phase.permissionToCheck,
            props,
            context
        )
      }
      // While we wait for the schema to come over the wire, add a loading indicator.
      is LoadingSchema -> {
        // The refresh side effect runs only when this phase was entered with refreshMerchant true,
        // as after a version mismatch or a retry.
        if (state.phase.refreshMerchant) {
          context.runningWorker(
              Worker.createSideEffect {
                merchantLoader.refresh()
              }
          )
        }
        // Listens to the merchant stream. Example: the contact carries schema version "3", the
        // loaded merchant has "2", and refreshMerchant is false, so refreshSchemaAction forces a
        // refresh. After that, refreshMerchant is true and the next success applies whatever
        // version arrives. A blank contact version skips the check.
        context.runningWorker(
            merchantLoader.merchant()
                .toFlowable(BackpressureStrategy.BUFFER)
                .asFlow()
                .asWorker()
        ) { merchant ->
          when (merchant) {
            is HandleSuccess -> {
              // Refresh the merchant if the contact's schema version differs from the loaded one.
              if (!state.contact.schema_version.isNullOrBlank() &&
                !state.phase.refreshMerchant &&
                merchant.response.attribute_schema.version != state.contact.schema_version
              ) {
                refreshSchemaAction
              } else {
                updateSchemaAction(merchant.response.attribute_schema)
              }
            }
            is ShowFailure -> {
              // A retryable failure offers a retry that reloads with a refresh. A non-retryable
              // one passes a null retry state. With no cancel state, cancel closes the editor.
              showNetworkErrorAction(
                  errorMessage = ResourceString(R.string.crm_generic_error),
                  retryState = if (merchant.retryable) {
                    state.copy(phase = LoadingSchema(refreshMerchant = true))
                  } else {
                    null
                  }
              )
            }
          }
        }

        // The whole body shows a loading indicator over all rows while the schema is still
        // missing.
        body.copy(loadingRowsAllGroups = true).asLegacyScreen()
            .toPosLayer(CARD_OVER_SHEET)
      }
      // While we wait for the save data to be sent over the wire, add a loading indicator.
      is Saving -> {
        // Upserts the edited contact with the request UUID from props. A retry restores this same
        // Saving state, so the upsert runs again with the same UUID.
        context.runningWorker(
            rolodex.upsertContact(state.contact, props.requestUuid).asWorker()
        ) { response ->
          when (response) {
            is HandleSuccess -> {
              // The saved contact returned by the server, not the local copy, is emitted as
              // output.
              saveSuccessfulAction(props, response.response.contact)
            }
            is ShowFailure -> {
              // Cancelling a failed save returns to the editor with the edits kept. A retry
              // restarts the save only if the failure is retryable.
              showNetworkErrorAction(
                  errorMessage = ResourceString(R.string.crm_contact_saving_error),
                  retryState = if (response.retryable) {
                    state
                  } else {
                    null
                  },
                  cancelState = state.copy(phase = ShowingList)
              )
            }
          }
        }

        body.copy(loadingRowsAllGroups = true).asLegacyScreen()
            .toPosLayer(CARD_OVER_SHEET)
      }
      is ShowingNetworkError -> {
        // The third argument is true only when a retry state was captured, linking the dialog's
        // retry choice to the presence of retryState.
        val errorDialog = ErrorDialogScreen(
            ResourceString(R.string.error_default),
            state.phase.errorMessage,
            state.phase.retryState != null,
            // Retry
            {
              // Retry replaces the whole state with the captured copy, including its contact and
              // phase, rather than changing only the phase.
              state.phase.retryState?.let { retryState ->
                context.actionSink.send(action { nextState = retryState })
              }
            },
            // Cancel: back to the state before the error, or out of the editor if there is none.
            {
              val cancelState = state.phase.cancelState
              context.actionSink.send(
                  if (cancelState != null) action { nextState = cancelState } else closeAction(props)
              )
            }
        )
        // The error dialog sits on the DIALOG layer over an editor body without save enabled.
        mapOf(
            CARD_OVER_SHEET to body.asLegacyScreen(),
            DIALOG to errorDialog.asLegacyScreen()
        )
      }
      else -> {
        // Only this branch computes save enablement from the validation rules and wires the save
        // button to saveAction.
        val editorLayer = body.copy(
            loadingRowsAllGroups = state.phase is LoadingGroups,
            isSaveEnabled = isSaveEnabled(props, state),
            onSaveAction = {
              context.actionSink.send(saveAction)
            }
        ).asLegacyScreen().toPosLayer(CARD_OVER_SHEET)

        // Only the first row overlay is shown, and in practice only address and phone rows supply
        // one. A state chooser dialog goes on the DIALOG layer; any other overlay replaces the
        // card.
        val editStateOverlay = rows.mapNotNull {
          it.second
        }.firstOrNull()
          ?.let {
            when (it.data) {
              is ChooseStateDialogScreen -> it.toPosLayer(DIALOG)
              else -> it.toPosLayer(CARD_OVER_SHEET)
            }
          }
          ?: emptyMap()

        when (state.phase) {
          // Show the list picker in place of the editor while editing an enum field.
          is EditingEnum -> {
            // The list picker's layer is returned without editorLayer, so it replaces the editor.
            // Preselection comes from the enum's current values. allow_multiple chooses between
            // single and multiple selection.
            context.renderChild(
                listPickerWorkflow,
                state.phase.selectedEnum.original.let { enum ->
                  ListPickerProps(enum.enum_values.map { ListItem(it, it) }, (state.phase.selectedEnum.value ?: emptyList()).toSet(), enum.allow_multiple)
                }
            ) {
              // Cancel keeps the old value, which may be null. A single pick becomes a one-item
              // list. A multiple pick keeps the order in which the picker returns its items.
              when (it) {
                is ListPickerOutput.Cancel -> state.phase.selectedEnum.value
                is ListPickerOutput.ListItemSelected -> listOf(it.item.listItem as String)
                is ListPickerOutput.MultipleListItemsSelected -> it.item.map { item -> item.listItem as String }
              }.let {
                // showListPhase is true so that even an unchanged value leaves EditingEnum and
                // returns to the list.
                updateAttributeAction(
                    state.phase.selectedEnum.copy(value = it),
                    true
                )
              }
            }.toPosLayer(CARD_OVER_SHEET)
          }
          is LoadingGroups -> {
            // Sent once when LoadingGroups was entered with refreshGroups, as on a retry after a
            // failure.
            if (state.phase.refreshGroups) {
              context.runningWorker(
                  Worker.createSideEffect {
                    groupLoader.refresh()
                  }
              )
            }
            // The first successful group list moves the phase to EditingGroups with the attribute
            // that was tapped.
            context.runningWorker(
                groupLoader.success()
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .asFlow()
                    .asWorker()
            ) { allGroups ->
              showGroupsEditorAction(state.phase.attribute, allGroups)
            }

            // Only true failure signals reach the handler. A false signal on the failure stream is
            // filtered out.
            context.runningWorker(
                groupLoader.failure()
                    .filter { isFailure ->
                      isFailure
                    }
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .asFlow()
                    .asWorker()
            ) {
              // Retry re-enters LoadingGroups with refreshGroups true so the loader refreshes.
              // Cancel returns to the list.
              showNetworkErrorAction(
                  errorMessage = ResourceString(R.string.crm_generic_error),
                  retryState = state.copy(phase = state.phase.copy(refreshGroups = true)),
                  cancelState = state.copy(phase = ShowingList)
              )
            }

            // While groups load, the editor stays visible with its rows marked as loading.
            editorLayer + editStateOverlay
          }
          is EditingGroups -> {
            // The groups chooser replaces the editor. Preselected groups are the attribute's group
            // tokens, or an empty set when it has none.
            context.renderChild(
                chooseGroupsWorkflow,
                ChooseGroupsProps(
                    state.phase.allGroups,
                    state.phase.attribute.groups?.map { group -> group.group_token }?.toSet() ?: setOf()
                )
            ) {
              // A selection updates the attribute and returns to the list. PermissionDenied
              // returns to the list without changes.
              when (it) {
                is ChooseGroupsOutput.GroupsSelected -> {
                  updateAttributeAction(
                      state.phase.attribute.copy(it.selectedGroups),
                      true
                  )
                }
                is ChooseGroupsOutput.PermissionDenied -> {
                  showListAction
                }
              }
            }
          }
          is EditingBirthday -> {
            // When no birthday is set, the picker starts DEFAULT_AGE years before nowDate. If
            // nowDate is in year Y, it opens on the same month and day in Y-20.
            val defaultBirthdayCalDate = nowDate.minusYears(DEFAULT_AGE)
            val birthday = state.phase.attribute.date
            val currentDate = when {
              birthday == null -> defaultBirthdayCalDate
              // A stored birthday without a year is shown in the default year, so only its month
              // and day come from the stored date.
              state.phase.attribute.includeYear -> birthday
              else -> birthday.withYear(defaultBirthdayCalDate.year)
            }

            // maxDate is MIN_AGE years before nowDate. No birthday later than that can be picked.
            val minAgeDate: LocalDate = nowDate.minusYears(MIN_AGE)

            val datePickerRendering =
              context.renderChild(
                  datePickerWorkflow,
                  NohoDatePickerDialogProps(
                      currentDate = currentDate,
                      maxDate = minAgeDate,
                      datePickerRemovable = birthday != null,
                      showNoYearEnabledOption = true,
                      yearEnabled = state.phase.attribute.includeYear
                  )
              ) {
                // Cancel passes the unchanged attribute, Remove clears the date, and Change stores
                // both the new date and the year flag. Each goes through updateAttributeAction
                // with showListPhase true, so every result closes the picker.
                when (it) {
                  DateCanceled -> state.phase.attribute
                  DateRemoved -> state.phase.attribute.copy(date = null)
                  is DateChanged -> state.phase.attribute.copy(
                      date = it.newDate,
                      includeYear = it.yearEnabled
                  )
                }.let {
                  updateAttributeAction(it, true)
                }
              }
            // The date picker layers are added first, and editorLayer goes under them; for keys
            // present in both maps, the editor's screens take precedence.
            datePickerRendering + editorLayer
          }
          is EditingDate -> {
            // A custom date defaults to nowDate, has no maximum and always includes a year, unlike
            // the birthday picker.
            val currentDate: LocalDate = state.phase.attribute.value ?: nowDate

            val datePickerRendering =
              context.renderChild(
                  datePickerWorkflow,
                  NohoDatePickerDialogProps(
                      currentDate = currentDate,
                      datePickerRemovable = state.phase.attribute.value != null,
                      showNoYearEnabledOption = false,
                      yearEnabled = true
                  )
              ) {
                when (it) {
                  DateCanceled -> state.phase.attribute
                  DateRemoved -> state.phase.attribute.copy(value = null)
                  is DateChanged -> state.phase.attribute.copy(value = it.newDate)
                }.let {
                  updateAttributeAction(it, true)
                }
              }
            datePickerRendering + editorLayer
          }
          is ShowingContactBook -> {
            // The contact book replaces the editor. Selection merges the chosen data into the
            // contact; cancel returns to the list.
            context.renderChild(
                contactBookWorkflow,
                Unit
            ) { output ->
              when (output) {
                is ContactBookOutput.ContactBookSelected -> updateContactDataAction(output.contactData)
                ContactBookOutput.ContactBookCanceled -> showListAction
              }
            }
          }
          else -> editorLayer + editStateOverlay
        }
      }
    }

    return overlayContent
  }

  /**
   * With granular permissions enabled, the editor first checks the permission required by
   * props.type. Otherwise it starts in EditCustomerState's default phase for the given contact.
   */
  private fun computeInitialState(props: EditCustomerProps): EditCustomerState {
    return if (features.isEnabled(CRM_GRANULAR_PERMISSIONS_V1)) {
      EditCustomerState(
          props.contact,
          phase = CheckingPermission(props.type.requiredPermission)
      )
    } else {
      EditCustomerState(props.contact)
    }
  }

  /**
   * Renders the permission check for the editor. A granted permission continues to load the
   * editor, a cancelled request closes it.
   */
  private fun checkForNeededPermission(
    permission: Permission,
    props: EditCustomerProps,
    context: RenderContext<EditCustomerState, in EditCustomerOutput>
  ): Map<PosLayering, Screen<*, *>> {
    // The constant key keeps the same permission child alive across renders while this phase
    // lasts.
    context.renderChild(
        permissionWorkflow,
        PermissionRequestInput.ImplicitAccess(permission),
        key = CHECKING_PERMISSION_WORKFLOW_KEY
    ) {
      when (it) {
        is PermissionRequestOutput.Success -> permissionGrantedAction
        // Cancelling the permission request closes the editor without logging a "Close" contact
        // event.
        PermissionRequestOutput.Cancelled -> closeAction(props, false)
      }
    }
    return mapOf()
  }

  /**
   * Title bar title for the editor screen.
   */
  private fun getTitle(props: EditCustomerProps) = when (props.type) {
    Type.CREATE -> {
      ResourceString(R.string.crm_create_new_customer_title)
    }
    Type.EDIT -> {
      // Editing shows the contact's full name as fixed text; creating uses a resource string.
      FixedText(props.contact.getFullName(res))
    }
  }

  /**
   * Enables the save button at the bottom of the editor if the contact meets the validation
   * rules of the flow.
   */
  private fun isSaveEnabled(props: EditCustomerProps, state: EditCustomerState): Boolean {
    // A contact with no profile can never be saved. Names made of only whitespace count as
    // missing.
    val profile = state.contact.profile ?: return false
    val hasFirstName = profile.given_name?.isNotBlank() ?: false
    val hasLastName = profile.surname?.isNotBlank() ?: false
    val hasValidEmail = Emails.isValid(profile.email_address)
    val hasValidPhone = phoneNumberHelper.isValid(profile.phone_number)
    // Example: under REQUIRE_FIRST_LAST_AND_EMAIL_OR_PHONE, a first and last name with an invalid
    // email but a valid phone enables save. The same contact without a last name does not. Under
    // REQUIRE_AT_LEAST_ONE_FIELD, any one of the four checks is enough.
    return when (props.contactValidationType) {
      REQUIRE_FIRST_LAST_EMAIL -> {
        hasFirstName && hasLastName && hasValidEmail
      }
      REQUIRE_FIRST_LAST_AND_EMAIL_OR_PHONE -> {
        hasFirstName && hasLastName && (hasValidEmail || hasValidPhone)
      }
      REQUIRE_AT_LEAST_ONE_FIELD -> {
        hasFirstName || hasLastName || hasValidEmail || hasValidPhone
      }
    }
  }

  /**
   * Builds the editor row for an attribute, together with any screen it shows over the editor.
   */
  private fun toEditRow(
    attr: ContactAttribute,
    context: RenderContext<EditCustomerState, in EditCustomerOutput>
  ): Pair<EditCustomerRow?, Screen<*, *>?> {
    // Returns a row and an optional overlay screen. A null row hides the field, and only address
    // and phone rows can supply an overlay. Attribute kinds not listed give neither.
    return when (attr) {
      is CustomBooleanAttribute -> {
        // A null value shows as unchecked. A toggle updates the attribute without forcing the list
        // phase.
        BooleanRow(
            key = attr.key,
            titleText = attr.name,
            isChecked = attr.value ?: false,
            onCheckedChanged = { context.actionSink.send(updateAttributeAction(attr.copy(value = it))) }
        ) to null
      }
      is EmailAttribute -> {
        (if (permissionChecker.isExperimentalPermissionGranted(CUSTOMER_CONTACT_INFO_READ)) {
          // Without contact info read permission, the email field is hidden. The attribute stays
          // in state and is still saved unchanged.
          EmailRow(
              key = attr.key,
              titleText = res.getString(R.string.crm_edit_customer_email_address),
              editTextRendering = context.renderEditText(
                  initialValue = attr.email ?: "",
                  key = "email:${attr.key}"
              ) {
                // Blank text is stored as null, so clearing the field removes the email instead of
                // saving an empty string.
                updateAttributeAction(attr.copy(email = it.takeUnless { it.isBlank() }))
              }
          )
        } else {
          null
        }) to null
      }
      is CustomEmailAttribute -> {
        EmailRow(
            key = attr.key,
            titleText = attr.name,
            editTextRendering = context.renderEditText(
                initialValue = attr.value ?: "",
                key = "custom_email:${attr.key}"
            ) {
              updateAttributeAction(attr.copy(value = it.takeUnless { it.isBlank() }))
            }
        ) to null
      }
      is CompanyAttribute -> {
        // Company and reference rows take their maximum lengths from integer resources and are
        // marked as help text with a hint. Custom text rows are not.
        TextRow(
            key = attr.key,
            titleText = res.getString(R.string.crm_edit_customer_company),
            isHelpText = true,
            maxLength = res.getInteger(R.integer.crm_company_max_length),
            hint = true,
            editTextRendering = context.renderEditText(
                initialValue = attr.companyName ?: "",
                key = "company:${attr.key}"
            ) {
              updateAttributeAction(attr.copy(companyName = it.takeUnless { it.isBlank() }))
            }
        ) to null
      }
      is ReferenceAttribute -> {
        TextRow(
            key = attr.key,
            titleText = res.getString(R.string.crm_edit_customer_reference_id),
            isHelpText = true,
            maxLength = res.getInteger(R.integer.crm_reference_id_max_length),
            hint = true,
            editTextRendering = context.renderEditText(
                initialValue = attr.referenceId ?: "",
                key = "reference:${attr.key}"
            ) {
              updateAttributeAction(attr.copy(referenceId = it.takeUnless { it.isBlank() }))
            }
        ) to null
      }
      is CustomTextAttribute -> {
        TextRow(
            key = attr.key,
            titleText = attr.name,
            isHelpText = false,
            maxLength = res.getInteger(R.integer.crm_custom_text_max_length),
            hint = false,
            editTextRendering = context.renderEditText(
                initialValue = attr.value ?: "",
                key = "custom_text:${attr.key}"
            ) {
              updateAttributeAction(attr.copy(value = it.takeUnless { it.isBlank() }))
            }
        ) to null
      }
      is CustomNumberAttribute -> {
        // The number is kept as the raw entered string. Nothing here parses or checks it as a
        // number.
        NumberRow(
            key = attr.key,
            titleText = attr.name,
            editTextRendering = context.renderEditText(
                initialValue = attr.value ?: "",
                key = "custom_number:${attr.key}"
            ) {
              updateAttributeAction(attr.copy(value = it.takeUnless { it.isBlank() }))
            }
        ) to null
      }

      is CustomEnumAttribute -> {
        // Tapping opens the enum picker by moving the phase to EditingEnum with this attribute.
        EnumRow(
            key = attr.key,
            titleText = attr.name,
            chosenValue = attr.value ?: listOf(),
            onEnumClick = { context.actionSink.send(showEnumEditorAction(attr)) }
        ) to null
      }
      is NameAttribute -> {
        val firstNameTitle = res.getString(R.string.first_name)
        val lastNameTitle = res.getString(R.string.last_name)
        // Each edit text is keyed by field prefix plus attribute key, so the two name fields keep
        // separate text state. Name handlers log their own events because logAttributeChanged
        // skips NameAttribute.
        val renderFirst: WorkflowEditableText =
            context.renderEditText(initialValue = attr.firstName ?: "", key = "first_name:${attr.key}") {
              logEditorEvent("First Name")
              updateAttributeAction(attr.copy(firstName = it.takeUnless { it.isBlank() }))
            }

        val renderLast: WorkflowEditableText =
            context.renderEditText(initialValue = attr.lastName ?: "", key = "last_name:${attr.key}") {
              logEditorEvent("Last Name")
              updateAttributeAction(attr.copy(lastName = it.takeUnless { it.isBlank() }))
            }

        // Japanese names put the last name first.
        (when (merchantCountryCode) {
          // For a JP merchant, the last name field comes before the first name field; other
          // countries get first name first.
          CountryCode.JP -> NameRow(
              key = attr.key,
              beforeTitle = lastNameTitle,
              editTextBeforeRendering = renderLast,
              afterTitle = firstNameTitle,
              editTextAfterRendering = renderFirst
          )
          else -> NameRow(
              key = attr.key,
              beforeTitle = firstNameTitle,
              editTextBeforeRendering = renderFirst,
              afterTitle = lastNameTitle,
              editTextAfterRendering = renderLast
          )
        }) to null
      }
      is GroupsAttribute -> {
        (if (permissionChecker.isExperimentalPermissionGranted(CUSTOMER_GROUP_READ)) {
          // Only manual groups are listed, sorted by display name. Groups of other types stay in
          // the attribute but are not shown in the row.
          GroupsRow(
              key = attr.key,
              titleText = res.getString(R.string.crm_edit_customer_groups),
              chosenGroups = attr.groups?.filter {
                it.group_type == GroupType.MANUAL_GROUP
              }?.map { it.display_name }?.sorted() ?: listOf(),
              onGroupsClick = { context.actionSink.send(loadGroupsAction(attr)) }
          )
        } else {
          null
        }) to null
      }
      is AddressAttribute -> {
        // Without permission, the address row is hidden. Otherwise a missing address is edited as
        // an Address with all six parts null, in the merchant's country.
        if (permissionChecker.isExperimentalPermissionGranted(CUSTOMER_CONTACT_INFO_READ)) {
          val renderAddress = context.renderChild(
              addressWorkflow,
              props = AddressProps(
                  address = attr.address ?: Address(null, null, null, null, null, null),
                  countryCode = merchantCountryCode
              ),
              key = "address:${attr.key}"
          ) {
            // The address child's output replaces the whole address. Its dialog, if any, becomes
            // this row's overlay.
            updateAttributeAction(attr.copy(address = it))
          }
          AddressRow(
              key = attr.key,
              titleText = res.getString(R.string.crm_edit_customer_address),
              editTextRendering = renderAddress.body
          ) to
              renderAddress.dialog?.asLegacyScreen()
        } else {
          null to null
        }
      }
      is CustomAddressAttribute -> {
        // The stored custom address is converted to an Address for editing. On output, it is
        // converted back with the address's own country, or the merchant's country when none is
        // set.
        val address = context.renderChild(
            addressWorkflow,
            props = AddressProps(
                address = attr.value?.let { RolodexProtoHelper.toAddress(it) }
                    ?: Address(null, null, null, null, null, null),
                countryCode = merchantCountryCode
            ),
            key = "custom_address:${attr.key}"
        ) {
          updateAttributeAction(
              attr.copy(value = it.toGlobalAddress(it.country ?: merchantCountryCode))
          )
        }

        AddressRow(
            key = attr.key,
            titleText = attr.name,
            editTextRendering = address.body
        ) to
            address.dialog?.asLegacyScreen()
      }
      is BirthdayAttribute -> {
        // A missing birthday, or one that fails to format, shows as an empty string. Tapping opens
        // the birthday picker.
        DateRow(
            key = attr.key,
            titleText = res.getString(R.string.crm_edit_customer_birthday),
            chosenValue = formatDate(attr.date, attr.includeYear) ?: "",
            onDateClick = { context.actionSink.send(showBirthdayEditorAction(attr)) }
        ) to null
      }
      is CustomDateAttribute -> {
        DateRow(
            key = attr.key,
            titleText = attr.name,
            chosenValue = formatDate(attr.value) ?: "",
            onDateClick = { context.actionSink.send(showDateEditorAction(attr)) }
        ) to null
      }
      is PhoneAttribute -> {
        // Without permission, the phone row is hidden. A missing number is edited as an empty
        // number in the merchant's country.
        if (permissionChecker.isExperimentalPermissionGranted(CUSTOMER_CONTACT_INFO_READ)) {
          val renderPhone = context.renderChild(
              phoneWorkflow,
              attr.phone ?: PhoneNumber(merchantCountryCode, ""),
              "phone:${attr.key}"
          ) {
            updateAttributeAction(attr.copy(phone = it))
          }

          PhoneRow(
              key = attr.key,
              titleText = res.getString(R.string.crm_edit_customer_phone),
              editTextRendering = renderPhone.body
          ) to
              renderPhone.dialog
        } else {
          null to null
        }
      }
      is CustomPhoneAttribute -> {
        val renderPhone = context.renderChild(
            phoneWorkflow,
            attr.value ?: PhoneNumber(merchantCountryCode, ""),
            "custom_phone:${attr.key}"
        ) {
          updateAttributeAction(attr.copy(value = it))
        }

        PhoneRow(
            key = attr.key,
            titleText = attr.name,
            editTextRendering = renderPhone.body
        ) to
            renderPhone.dialog
      }
      else -> null to null
    }
  }

  /**
   * Converts LocalDate's 1–12 month to the 0–11 month that Times.asDate is given. Without a year,
   * the date is placed in 2000, a leap year, so a February 29 birthday still forms a valid date.
   * An IllegalArgumentException from building or formatting yields null.
   */
  private fun formatDate(date: LocalDate?, includeYear: Boolean = true): String? {
    return date?.let {
      try {
        if (includeYear) {
          longForm.format(Times.asDate(it.year, it.monthValue - 1, it.dayOfMonth))
        } else {
          longFormNoYear.format(Times.asDate(2000, it.monthValue - 1, it.dayOfMonth))
        }
      } catch (e: IllegalArgumentException) {
        null
      }
    }
  }

  private fun logAttributeChanged(attribute: ContactAttribute) {
    // Custom fields log as "Custom Field:<type analytics name>-<field name>". NameAttribute
    // returns without logging because the name edit handlers log "First Name" and "Last Name"
    // themselves.
    val name = when (attribute) {
      is CustomAttribute -> {
        "Custom Field:${getAnalyticsName(attribute.original.type)}-${attribute.name}"
      }
      is AddressAttribute -> "Address"
      is BirthdayAttribute -> "Birthday"
      is CompanyAttribute -> "Company"
      is EmailAttribute -> "Email"
      is NameAttribute -> return
      is PhoneAttribute -> "Phone"
      is GroupsAttribute -> "Group"
      is ReferenceAttribute -> "Reference Id"
    }
    logEditorEvent(name)
  }

  private fun logEditorEvent(event: String) {
    // Only queues the name in the relay. The render worker turns it into a contact event, dropping
    // immediate repeats.
    analyticsRelay.accept(event)
  }

  private fun logContactEvent(
    analytics: Analytics,
    props: EditCustomerProps,
    event: String
  ) {
    // Builds the event from the scope type and flow type in props, so the same event name is
    // reported differently per entry point.
    analytics.logEvent(
        UpdateCustomerAnalytics.createEditContactEvent(
            props.maybeCrmScopeType,
            props.type,
            event
        )
    )
  }

  /**
   * Stamps the loaded schema version on the contact. It then rebuilds the attribute map in the
   * order given by getOrderedAttributes, keyed by attribute key, and shows the list. This is what
   * first fills the rows after LoadingSchema.
   */
  private fun updateSchemaAction(newSchema: AttributeSchema) = action {
    // update schema and transform state into edit attributes map
    nextState = nextState.copy(
        schema = newSchema,
        contact = nextState.contact.withSchemaVersion(newSchema.version),
        data = nextState.contact
            .getOrderedAttributes(
                newSchema,
                merchantCountryCode
            )
            .associateByTo(LinkedHashMap<String, ContactAttribute>()) { contactAttribute -> contactAttribute.key },
        phase = ShowingList
    )
  }

  private fun updateContactDataAction(contactData: ContactData) = action {
    // Only non-blank fields from the address book are applied. Example: an empty name with a phone
    // and an email keeps the existing name and replaces phone and email.
    val newContact = nextState.contact.run {
      if (!contactData.name.isBlank()) {
        withName(contactData.name)
      } else {
        this
      }
    }.run {
      if (!contactData.phone.isBlank()) {
        withPhone(contactData.phone)
      } else {
        this
      }
    }.run {
      if (!contactData.email.isBlank()) {
        withEmail(contactData.email)
      } else {
        this
      }
    }

    // The map is rebuilt from the merged contact with the schema already in state, so address book
    // values show in their rows.
    nextState = nextState.copy(
        data = newContact
            .getOrderedAttributes(
                nextState.schema,
                merchantCountryCode
            )
            .associateByTo(LinkedHashMap<String, ContactAttribute>()) { it.key },
        contact = newContact,
        phase = ShowingList
    )
  }

  private fun updateAttributeAction(
    newAttribute: ContactAttribute,
    showListPhase: Boolean = false
  ) = action {
    // Data classes compare by value, so an unchanged attribute skips logging and leaves the
    // contact untouched. This stops edit text callbacks that bring no new value from logging or
    // rewriting state.
    if (nextState.data[newAttribute.key] != newAttribute) {
      logAttributeChanged(newAttribute)
      // A changed attribute is written into the contact and replaced in a new LinkedHashMap in its
      // original position, keeping row order. A change always sets ShowingList, whatever
      // showListPhase says.
      nextState = nextState.copy(
          contact = nextState.contact.withContactAttribute(newAttribute),
          data = nextState.data.mapValuesTo(LinkedHashMap<String, ContactAttribute>()) { (key, attr) ->
            if (key == newAttribute.key) {
              newAttribute
            } else {
              attr
            }
          },
          phase = ShowingList
      )
    } else if (showListPhase) {
      // For pickers, an unchanged result still has to close the picker, so only the phase moves
      // back to the list.
      nextState = nextState.copy(
          phase = ShowingList
      )
    }
  }

  private fun showEnumEditorAction(enumAttribute: CustomEnumAttribute) = action {
    nextState = nextState.copy(
        phase = EditingEnum(enumAttribute)
    )
  }

  /**
   * Tapping groups first loads them. showGroupsEditorAction moves on to EditingGroups once the
   * loader reports success.
   */
  private fun loadGroupsAction(groupsAttribute: GroupsAttribute) = action {
    nextState = nextState.copy(
        phase = LoadingGroups(groupsAttribute)
    )
  }

  private fun showGroupsEditorAction(
    groupsAttribute: GroupsAttribute,
    allGroups: List<Group>
  ) = action {
    nextState = nextState.copy(
        phase = EditingGroups(
            groupsAttribute,
            allGroups
        )
    )
  }

  /**
   * Birthday and custom date taps each open their own picker phase, carrying the attribute as it
   * was when tapped.
   */
  private fun showBirthdayEditorAction(birthdayAttribute: BirthdayAttribute) = action {
    nextState = nextState.copy(
        phase = EditingBirthday(birthdayAttribute)
    )
  }

  private fun showDateEditorAction(dateAttribute: CustomDateAttribute) = action {
    nextState = nextState.copy(
        phase = EditingDate(dateAttribute)
    )
  }

  /**
   * If a contact is successfully saved we should log an analytics event and emit that contact as
   * output
   */
  private fun saveSuccessfulAction(
    props: EditCustomerProps,
    savedContact: Contact
  ) = action {
    // Only CREATE logs a creation action, chosen by scope: appointment, invoice (both invoice
    // scopes), or the general contact creation action with its CrmEvent.
    if (props.type == Type.CREATE) {
      when (props.maybeCrmScopeType) {
        CrmScopeType.ADD_CUSTOMER_TO_APPOINTMENT -> {
          analytics.logAction(APPOINTMENT_CREATE_CUSTOMER)
        }
        CrmScopeType.ADD_CUSTOMER_TO_INVOICE, CrmScopeType.CREATE_CUSTOMER_FOR_INVOICE -> {
          analytics.logAction(INVOICE_CREATE_CUSTOMER)
        }
        else -> {
          analytics.logAction(CRM_CREATE_CONTACT)
          analytics.logEvent(CrmEvent(CRM_CREATE_CONTACT))
        }
      }
    } else {
      // Edits log the saved action, the matching CrmEvent and a "Save" contact event, which
      // creation does not.
      analytics.logAction(CRM_EDIT_CONTACT_SAVED)
      analytics.logEvent(CrmEvent(CRM_EDIT_CONTACT_SAVED))
      logContactEvent(analytics, props, "Save")
    }
    // Emitting the saved contact ends this editor's run for the parent.
    setOutput(EditCustomerOutput.EditCustomerSaved(savedContact))
  }

  private fun showNetworkErrorAction(
    errorMessage: TextModel<CharSequence>,
    retryState: EditCustomerState? = null,
    cancelState: EditCustomerState? = null
  ) = action {
    // Both states default to null. A null retry state disables retry, and a null cancel state
    // makes cancel close the editor.
    nextState = nextState.copy(
        phase = ShowingNetworkError(
            errorMessage = errorMessage,
            cancelState = cancelState,
            retryState = retryState
        )
    )
  }

  private fun closeAction(
    props: EditCustomerProps,
    logCloseEvent: Boolean = true
  ) = action {
    // Logs a "Close" contact event unless told not to, as after a cancelled permission request,
    // then emits the canceled output.
    if (logCloseEvent) logContactEvent(analytics, props, "Close")
    setOutput(EditCustomerOutput.EditCustomerCanceled)
  }

  companion object {
    /**
     * Key of the child permission workflow rendered while checking permissions.
     */
    const val CHECKING_PERMISSION_WORKFLOW_KEY = "checking-permission"

    /**
     * Age used for the birthday picker's default date when no birthday is set.
     */
    const val DEFAULT_AGE = 20L

    /**
     * Minimum age that a birthday can be set to.
     */
    const val MIN_AGE = 13L
  }
}

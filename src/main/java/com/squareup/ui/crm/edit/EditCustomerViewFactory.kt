/*
 * Turns the customer editor's screens into Android views. The factory binds each screen type to a
 * layout and a LayoutRunner. A runner's showRendering is called again for every new rendering, so
 * it reuses the views it made and only rebinds text and callbacks. EditCustomerLayoutRunner makes
 * one view per row and keeps it by the row's key across renderings. The EditText.bind helper keeps
 * what the user typed in a field while passing each edit to the latest rendering's callback. The
 * list-picker, state and contact-book screens share ListLayoutRunner, each turning its screen into
 * rows of text, checked flag and tap action.
 */
package com.squareup.ui.crm.edit

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.address.workflow.AddressEditor
import com.squareup.address.workflow.ChooseStateDialogScreen
import com.squareup.crm.groups.choose.ChooseGroupsLayoutRunner
import com.squareup.crm.groups.edit.EditGroupLayoutRunner
import com.squareup.crm.workflow.ErrorDialogScreen
import com.squareup.listpicker.ListPickerScreen
import com.squareup.noho.NohoActionBar
import com.squareup.noho.UpIcon
import com.squareup.register.widgets.NohoDatePickerDialogScreen
import com.squareup.sdk.reader.api.R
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
import com.squareup.ui.crm.edit.contactbook.ContactBookScreen
import com.squareup.ui.resources.FixedText
import com.squareup.util.Times
import com.squareup.util.Views
import com.squareup.workflow.AbstractWorkflowViewFactory
import com.squareup.workflow.AbstractWorkflowViewFactory.Companion.bindLayout
import com.squareup.workflow.text.WorkflowEditableText
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewEnvironment
import javax.inject.Inject
import org.threeten.bp.LocalDate

/** Builds the views of the customer editor's screens, and of the group screens it opens. */
class EditCustomerViewFactory @Inject constructor(
  chooseGroupsFactory: ChooseGroupsLayoutRunner.Factory
) : AbstractWorkflowViewFactory(
    ChooseGroupsLayoutRunner.Binding(chooseGroupsFactory),
    EditGroupLayoutRunner.Binding,
    bindLayout(EditCustomerScreen::class, R.layout.crm_edit_customer_view, factory = ::EditCustomerLayoutRunner),
    bindLayout(ErrorDialogScreen::class, R.layout.crm_error_dialog_view, factory = ::ErrorDialogLayoutRunner),
    bindLayout(NohoDatePickerDialogScreen::class, R.layout.crm_date_picker_view, factory = ::DatePickerLayoutRunner),
    bindLayout(ListPickerScreen::class, R.layout.crm_list_view) { ListLayoutRunner<ListPickerScreen>(it) { screen ->
      show(screen.onCancel, if (screen.allowMultiple) screen.onDone else null, screen.rows.map { Triple(it.text, it.checked, it.onClick) })
    } },
    bindLayout(ChooseStateDialogScreen::class, R.layout.crm_list_view) { ListLayoutRunner<ChooseStateDialogScreen>(it) { screen ->
      show(screen.onCancel, null, screen.states.map { Triple(it, false) { screen.onStateChosen(it) } })
    } },
    bindLayout(ContactBookScreen::class, R.layout.crm_list_view) { ListLayoutRunner<ContactBookScreen>(it) { screen ->
      show(screen.onCancel, null, screen.contacts?.map { Triple(it.name, false) { screen.onContactSelected(it) } }
          ?: listOf(Triple(context.getString(R.string.crm_contact_book_loading), false) {}))
    } }
)

/** Hands a field's edits on to the latest rendering's callback. */
private class BoundText : TextWatcher {
  // Replaced on every bind, so edits reach the callback of the rendering shown last rather than
  // one captured when the listener was added.
  var onChanged: (String) -> Unit = {}

  // Only the text after a change is needed, so the other two TextWatcher hooks do nothing.
  override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
  override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
  override fun afterTextChanged(s: Editable) = onChanged(s.toString())
}

/** Shows [text] in this field unless it shows it already, and calls [onChanged] with the user's edits. */
internal fun EditText.bind(text: String, onChanged: (String) -> Unit) {
  // The watcher is kept in the view's tag, so rebinding the same EditText reuses one listener
  // instead of adding another on each rendering. The first bind creates the watcher and registers
  // it.
  val binding = tag as? BoundText ?: BoundText().also {
    tag = it
    addTextChangedListener(it)
  }
  // The callback is silenced while the text is set from the rendering, so the program's own
  // setText is not reported back as a user edit.
  binding.onChanged = {}
  // Text is set only when it differs, which keeps the cursor and any edit in progress. When the
  // rendering merely echoes what the user typed, the field is left alone.
  if (this.text.toString() != text) setText(text)
  binding.onChanged = onChanged
}

/**
 * Binds the field to the rendering's text and its change callback.
 */
private fun EditText.bind(rendering: WorkflowEditableText) = bind(rendering.text, rendering.onTextChanged)

/** The editor card: the action bar, the rows, each kept by its key while it shows, and Save. */
class EditCustomerLayoutRunner(view: View) : LayoutRunner<EditCustomerScreen> {
  // Holds a row's view, the row it was made for (whose class decides whether the view can be
  // reused), and the function that copies a new row of that class into the view.
  private class RowView(val row: EditCustomerRow, val view: View, val update: (EditCustomerRow) -> Unit)

  private val context = view.context
  private val actionBar = NohoActionBar.findIn(view)
  private val loading: View = view.findViewById(R.id.crm_edit_customer_loading)
  private val rowsView: LinearLayout = view.findViewById(R.id.crm_edit_customer_rows)
  private val save: View = view.findViewById(R.id.crm_edit_customer_save)
  // Maps row keys to the views of the last rendering. The whole map is replaced in each
  // showRendering, so views of rows that are gone are dropped.
  private var rowViews = mapOf<String, RowView>()

  override fun showRendering(rendering: EditCustomerScreen, viewEnvironment: ViewEnvironment) {
    // Builds on the current config, changing the title and setting the up button to an X that
    // calls onClose.
    actionBar.config = actionBar.config.buildUpon()
        .setTitle(rendering.title)
        .setUpButton(UpIcon.X, rendering.onClose)
        .build()
    Views.setVisibleOrGone(loading, rendering.loadingRowsAllGroups)
    save.isEnabled = rendering.isSaveEnabled
    // Rebound on each rendering so Save calls the current rendering's action.
    save.setOnClickListener { rendering.onSaveAction() }

    // A row keeps its old view only when a view exists under its key and was made for the same row
    // class. A key whose row changed type, for example from a text row to an enum row, gets a new
    // view, because each update function expects its own class.
    val views = rendering.rows.map { row ->
      rowViews[row.key]?.takeIf { it.row.javaClass == row.javaClass } ?: createRow(row)
    }
    // Every row, whether its view is reused or new, is refreshed from this rendering.
    rendering.rows.zip(views).forEach { (row, rowView) -> rowView.update(row) }
    // The children are rebuilt only when the views differ in identity or order from those
    // attached. For example, keys [a, b] becoming [b, a] or [a, b, c] causes a rebuild. The same
    // keys in the same order leave the layout untouched.
    if ((0 until rowsView.childCount).map(rowsView::getChildAt) != views.map { it.view }) {
      rowsView.removeAllViews()
      views.forEach { rowsView.addView(it.view) }
    }
    // Saved after the views are attached, so the next rendering can find them by key.
    rowViews = rendering.rows.map { it.key }.zip(views).toMap()
  }

  // The cast holds because showRendering passes a row only to the RowView whose stored row has the
  // same class.
  @Suppress("UNCHECKED_CAST")
  private fun <R : EditCustomerRow> rowView(row: R, view: View, update: (R) -> Unit) =
    RowView(row, view) { update(it as R) }

  // Picks the view for each kind of row. Every branch returns a RowView whose update function
  // rebinds text and callbacks from the newest row.
  private fun createRow(row: EditCustomerRow): RowView = when (row) {
    is ContactBookRow -> Button(context).let { button ->
      rowView(row, button) { button.text = it.titleText; button.setOnClickListener { _ -> it.onClick() } }
    }
    is BooleanRow -> CheckBox(context).let { box ->
      rowView(row, box) {
        // The listener is removed before isChecked is set, so setting the state from the rendering
        // does not call the earlier rendering's onCheckedChanged. It is added again afterwards for
        // the user's taps.
        box.setOnCheckedChangeListener(null)
        box.text = it.titleText
        box.isChecked = it.isChecked
        box.setOnCheckedChangeListener { _, checked -> it.onCheckedChanged(checked) }
      }
    }
    is EmailRow -> field(row, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) { title, edit, it ->
      title.text = it.titleText
      edit.bind(it.editTextRendering)
    }
    is NumberRow -> field(row, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL) { title, edit, it ->
      title.text = it.titleText
      edit.bind(it.editTextRendering)
    }
    is TextRow -> field(row, InputType.TYPE_CLASS_TEXT) { title, edit, it ->
      title.text = it.titleText
      // Limits what the user can type to maxLength characters.
      edit.filters = arrayOf(InputFilter.LengthFilter(it.maxLength))
      // When hint is set, the title also shows as the field's hint. Otherwise the hint is cleared.
      edit.hint = if (it.hint) it.titleText else null
      edit.bind(it.editTextRendering)
    }
    is NameRow -> column().let { column ->
      val before = column.titled(EditText(context))
      val after = column.titled(EditText(context))
      rowView(row, column) {
        (column.getChildAt(0) as TextView).text = it.beforeTitle
        before.bind(it.editTextBeforeRendering)
        (column.getChildAt(2) as TextView).text = it.afterTitle
        after.bind(it.editTextAfterRendering)
      }
    }
    is EnumRow -> choice(row) { it.titleText to it.chosenValue.joinToString(", ") to it.onEnumClick }
    is GroupsRow -> choice(row) { it.titleText to it.chosenGroups.joinToString(", ") to it.onGroupsClick }
    is DateRow -> choice(row) { it.titleText to it.chosenValue to it.onDateClick }
    is AddressRow -> addressRow(row)
    is PhoneRow -> column().let { column ->
      val country = column.titled(Button(context))
      // Added without a title, so the column holds the title at 0, the country button at 1 and the
      // number at 2.
      val number = EditText(context).apply { inputType = InputType.TYPE_CLASS_PHONE }.also(column::addView)
      rowView(row, column) {
        (column.getChildAt(0) as TextView).text = it.titleText
        country.text = it.editTextRendering.countryCode.name
        country.setOnClickListener { _ -> it.editTextRendering.onCountryClick() }
        // The number binds to the phone editor's own text and callback rather than to a
        // WorkflowEditableText.
        number.bind(it.editTextRendering.number, it.editTextRendering.onNumberChanged)
      }
    }
  }

  private fun addressRow(row: AddressRow): RowView {
    val column = column()
    val titles = listOf(R.string.crm_address_street, R.string.crm_address_apartment, R.string.crm_address_city,
        R.string.crm_address_state, R.string.crm_address_postal_code)
    // Field indexes follow the titles: 0 street, 1 apartment, 2 city, 3 state, 4 postal code. Each
    // field is hinted with its title.
    val fields = titles.map { EditText(context).apply { hint = context.getString(it) }.also(column::addView) }
    val state = Button(context).also(column::addView)
    return rowView(row, column) {
      (column.getChildAt(0) as TextView).text = it.titleText
      val editor: AddressEditor = it.editTextRendering
      val address = editor.address
      // Each field sends the address of this rendering with only its own part replaced. Typing in
      // the city field, for instance, sends a copy of the shown address whose city is the new
      // text.
      fields[0].bind(address.street.orEmpty()) { text -> editor.onChange(address.copy(street = text)) }
      fields[1].bind(address.apartment.orEmpty()) { text -> editor.onChange(address.copy(apartment = text)) }
      fields[2].bind(address.city.orEmpty()) { text -> editor.onChange(address.copy(city = text)) }
      fields[3].bind(address.state.orEmpty()) { text -> editor.onChange(address.copy(state = text)) }
      fields[4].bind(address.postalCode.orEmpty()) { text -> editor.onChange(address.copy(postalCode = text)) }
      // When the editor chooses the state from a list, the state field is hidden and the button is
      // shown instead; otherwise the reverse.
      Views.setVisibleOrGone(fields[3], !editor.choosesState)
      Views.setVisibleOrGone(state, editor.choosesState)
      // With no state set yet, the button shows the state title.
      state.text = address.state ?: context.getString(R.string.crm_address_state)
      state.setOnClickListener { editor.onChooseState() }
    }
  }

  // Makes a titled column holding one EditText of the given input type. Update gets the title
  // view, the field and the typed row.
  private fun <R : EditCustomerRow> field(row: R, inputType: Int, update: (TextView, EditText, R) -> Unit): RowView {
    val column = column()
    val edit = column.titled(EditText(context).also { it.inputType = inputType })
    return rowView(row, column) { update(column.getChildAt(0) as TextView, edit, it) }
  }

  // Makes one tappable text of two lines, title then value. The content function returns them as
  // ((title, value), onClick), because chained `to` calls group from the left.
  private fun <R : EditCustomerRow> choice(row: R, content: (R) -> Pair<Pair<String, String>, () -> Unit>): RowView {
    val text = TextView(context).apply { setPadding(0, 16, 0, 16) }
    return rowView(row, text) {
      val (texts, onClick) = content(it)
      text.text = "${texts.first}\n${texts.second}"
      text.setOnClickListener { onClick() }
    }
  }

  // Makes a vertical layout whose first child is the title view that update functions read at
  // index 0.
  private fun column() = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    addView(TextView(context))
  }

  // Adds a view under a title. The first titled view uses the column's existing title, and each
  // later one gets a new TextView before it, so titles and views alternate.
  private fun <V : View> LinearLayout.titled(view: V): V {
    if (childCount > 1) addView(TextView(context))
    addView(view)
    return view
  }
}

/**
 * Shows an error dialog whose title and message are resolved against the view's context. Retry is
 * shown only when showRetry is true.
 */
class ErrorDialogLayoutRunner(view: View) : LayoutRunner<ErrorDialogScreen> {
  private val title: TextView = view.findViewById(R.id.crm_error_title)
  private val message: TextView = view.findViewById(R.id.crm_error_message)
  private val retry: View = view.findViewById(R.id.crm_error_retry)
  private val cancel: View = view.findViewById(R.id.crm_error_cancel)

  override fun showRendering(rendering: ErrorDialogScreen, viewEnvironment: ViewEnvironment) {
    title.text = rendering.title.evaluate(title.context)
    message.text = rendering.message.evaluate(message.context)
    Views.setVisibleOrGone(retry, rendering.showRetry)
    // Both buttons are rebound on each rendering, so they call the current rendering's callbacks.
    retry.setOnClickListener { rendering.onRetry() }
    cancel.setOnClickListener { rendering.onCancel() }
  }
}

/**
 * Shows a date dialog that fills its picker from the screen's props. On OK it reports the picked
 * date and whether the year is included.
 */
class DatePickerLayoutRunner(view: View) : LayoutRunner<NohoDatePickerDialogScreen> {
  private val picker: DatePicker = view.findViewById(R.id.crm_date_picker)
  private val includeYear: CheckBox = view.findViewById(R.id.crm_date_include_year)
  private val remove: View = view.findViewById(R.id.crm_date_remove)
  private val cancel: View = view.findViewById(R.id.crm_date_cancel)
  private val ok: View = view.findViewById(R.id.crm_date_ok)
  /**
   * Holds the last rendering shown, used to tell new props from a repeat of the same ones.
   */
  private var shown: NohoDatePickerDialogScreen? = null

  override fun showRendering(rendering: NohoDatePickerDialogScreen, viewEnvironment: ViewEnvironment) {
    val props = rendering.props
    // The picker and checkbox are reset only when the props change, so re-rendering with equal
    // props keeps what the user has picked so far.
    if (shown?.props != props) {
      // LocalDate months run from 1 to 12 and DatePicker months from 0 to 11, so March (monthValue
      // 3) goes in as 2.
      picker.updateDate(props.currentDate.year, props.currentDate.monthValue - 1, props.currentDate.dayOfMonth)
      // DatePicker's maxDate takes epoch milliseconds, hence the Date's time.
      props.maxDate?.let { picker.maxDate = Times.asDate(it.year, it.monthValue - 1, it.dayOfMonth).time }
      includeYear.isChecked = props.yearEnabled
    }
    shown = rendering
    Views.setVisibleOrGone(includeYear, props.showNoYearEnabledOption)
    Views.setVisibleOrGone(remove, props.datePickerRemovable)
    remove.setOnClickListener { rendering.onRemove() }
    cancel.setOnClickListener { rendering.onCancel() }
    ok.setOnClickListener {
      // Reads the picker when OK is tapped and converts back, so picker month 2 becomes month 3.
      rendering.onDateChanged(LocalDate.of(picker.year, picker.month + 1, picker.dayOfMonth), includeYear.isChecked)
    }
  }
}

/** A list of rows to tap, with the up button and, when there is an [onDone], Done. */
class ListLayoutRunner<S : Any>(
  view: View,
  private val showScreen: ListLayoutRunner<S>.(S) -> Unit
) : LayoutRunner<S> {
  /**
   * Public so the showScreen lambdas in the factory can read strings through it.
   */
  val context: Context = view.context
  private val actionBar = NohoActionBar.findIn(view)
  private val list: LinearLayout = view.findViewById(R.id.crm_list)
  private val done: View = view.findViewById(R.id.crm_list_done)

  override fun showRendering(rendering: S, viewEnvironment: ViewEnvironment) = showScreen(rendering)

  /**
   * Rebuilds the whole list on every call. Each row gives its text, checked flag and tap action,
   * in that order.
   */
  fun show(onUp: () -> Unit, onDone: (() -> Unit)?, rows: List<Triple<String, Boolean, () -> Unit>>) {
    // The title is always empty, and the back arrow calls onUp.
    actionBar.config = NohoActionBar.Config(FixedText(""), UpIcon.BACK_ARROW, onUp)
    // Done shows only when there is an onDone. For the list picker, that means multiple choice is
    // allowed.
    Views.setVisibleOrGone(done, onDone != null)
    done.setOnClickListener { onDone?.invoke() }
    list.removeAllViews()
    for ((text, checked, onClick) in rows) {
      list.addView(CheckedTextView(context).apply {
        this.text = text
        isChecked = checked
        textSize = 18f
        // Padding is in pixels; the text size above is in scaled pixels.
        setPadding(32, 24, 32, 24)
        setOnClickListener { onClick() }
      })
    }
  }
}

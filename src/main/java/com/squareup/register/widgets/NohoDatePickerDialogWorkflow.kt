/*
 * A stateless workflow that turns its props into a date picker dialog placed on the DIALOG layer.
 * Each of the screen's three callbacks sends an action that emits one output to the parent:
 * DateChanged, DateRemoved or DateCanceled. No state is kept, so rendering again with new props
 * only replaces the screen.
 */
package com.squareup.register.widgets

import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.DIALOG
import com.squareup.container.toPosLayer
import com.squareup.workflow.RenderContext
import com.squareup.workflow.StatelessWorkflow
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.V2Screen
import com.squareup.workflow.legacy.asLegacyScreen
import javax.inject.Inject
import org.threeten.bp.LocalDate

/**
 * These props are handed to the screen unchanged.
 */
data class NohoDatePickerDialogProps(
  val currentDate: LocalDate,
  val maxDate: LocalDate? = null,
  val datePickerRemovable: Boolean,
  val showNoYearEnabledOption: Boolean,
  val yearEnabled: Boolean
)

sealed class NohoDatePickerDialogOutput {
  object DateCanceled : NohoDatePickerDialogOutput()
  object DateRemoved : NohoDatePickerDialogOutput()
  data class DateChanged(val newDate: LocalDate, val yearEnabled: Boolean) : NohoDatePickerDialogOutput()
}

/** The date picker dialog: OK with the date picked and whether it has a year, Remove, Cancel. */
data class NohoDatePickerDialogScreen(
  val props: NohoDatePickerDialogProps,
  val onDateChanged: (LocalDate, Boolean) -> Unit,
  val onRemove: () -> Unit,
  val onCancel: () -> Unit
) : V2Screen

/** Picks a date in a dialog. */
class NohoDatePickerDialogWorkflow @Inject constructor() :
  StatelessWorkflow<NohoDatePickerDialogProps, NohoDatePickerDialogOutput, Map<PosLayering, Screen<*, *>>>() {
  /**
   * The callbacks run on user input after render has returned, so they go through actionSink. The
   * sink queues the action for the workflow runtime, which then emits the output. The screen is
   * wrapped as a legacy screen before it is layered.
   */
  override fun render(
    props: NohoDatePickerDialogProps,
    context: RenderContext<Nothing, NohoDatePickerDialogOutput>
  ): Map<PosLayering, Screen<*, *>> = NohoDatePickerDialogScreen(
      props = props,
      onDateChanged = { date, yearEnabled ->
        context.actionSink.send(action { setOutput(NohoDatePickerDialogOutput.DateChanged(date, yearEnabled)) })
      },
      onRemove = { context.actionSink.send(action { setOutput(NohoDatePickerDialogOutput.DateRemoved) }) },
      onCancel = { context.actionSink.send(action { setOutput(NohoDatePickerDialogOutput.DateCanceled) }) }
  ).asLegacyScreen().toPosLayer(DIALOG)
}

/*
 * Wires the customer-editing feature by hand from the app-wide and activity graphs, calling
 * generated factories' newInstance directly. Helpers created when this graph is built are shared
 * by everything it makes. updateCustomerFlow is built on first use. Each call to
 * chooseGroupsWorkflow or editCustomerWorkflowRunner builds a new tree of workflows around those
 * shared helpers.
 */
package com.squareup.crm

import com.squareup.address.workflow.AddressWorkflow
import com.squareup.country.SupportedCountriesProvider
import com.squareup.crm.groups.choose.ChooseGroupsLayoutRunner
import com.squareup.crm.groups.choose.ChooseGroupsWorkflow
import com.squareup.crm.groups.choose.RealChooseGroupsWorkflow_Factory
import com.squareup.crm.groups.edit.RealEditGroupWorkflow_Factory
import com.squareup.crm.services.RolodexServiceHelper
import com.squareup.crm.util.DirectoryPermissionChecker
import com.squareup.listpicker.ListPickerWorkflow
import com.squareup.permissionworkflow.PermissionWorkflow
import com.squareup.recycler.RecyclerFactory
import com.squareup.register.widgets.NohoDatePickerDialogWorkflow
import com.squareup.text.PhoneNumberHelper
import com.squareup.text.PhoneNumberScrubberFactory
import com.squareup.ui.crm.MaybeContactAddressBookEnabled
import com.squareup.ui.crm.edit.EditCustomerViewFactory
import com.squareup.ui.crm.edit.EditCustomerWorkflowRunner
import com.squareup.ui.crm.edit.RealEditCustomerFlow_Factory
import com.squareup.ui.crm.edit.RealEditCustomerWorkflowRunner_Factory
import com.squareup.ui.crm.edit.RealEditCustomerWorkflow_Factory
import com.squareup.ui.crm.edit.contactbook.ContactBookWorkflow
import com.squareup.ui.crm.edit.phone.EditCustomerPhoneWorkflow_Factory
import com.squareup.ui.main.PaymentUiGraph
import com.squareup.ui.main.PosGraph
import com.squareup.updatecustomerapi.UpdateCustomerFlow
import com.squareup.util.Res
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import org.threeten.bp.LocalDate

/**
 * The customers part of the payment UI's graph, wired by hand through the checked-in factories:
 * each editor runner gets new workflows, the rest is shared in the activity.
 */
class CrmGraph(
  private val app: PaymentUiGraph,
  private val pos: PosGraph
) {
  /**
   * Strings come from the activity's resources.
   */
  private val res = Res(pos.activity.resources)
  /**
   * One PermissionWorkflow instance goes to group editing, group choosing and customer editing
   * alike.
   */
  private val permissionWorkflow = PermissionWorkflow(app.employee)
  private val rolodex = RolodexServiceHelper(app.customerDirectory)
  /**
   * The group and merchant loaders and the rolodex helper all read app.customerDirectory.
   * groupLoader is handed both to the editor workflow and to its runner, so both hold the same
   * instance.
   */
  private val groupLoader = RolodexGroupLoader(app.customerDirectory)
  private val merchantLoader = RolodexMerchantLoader(app.customerDirectory)
  private val permissionChecker = DirectoryPermissionChecker(app.features, app.employee)
  /**
   * One view factory is shared by every editor runner; its recycler factory is given the Main and
   * Default dispatchers.
   */
  private val viewFactory = EditCustomerViewFactory(
      ChooseGroupsLayoutRunner.Factory(RecyclerFactory(Dispatchers.Main, Dispatchers.Default))
  )

  /**
   * Built on first access and reused afterwards. The flow is passed as a function, so pos.flow is
   * not read here.
   */
  val updateCustomerFlow: UpdateCustomerFlow by lazy {
    RealEditCustomerFlow_Factory.newInstance({ pos.flow }, permissionChecker, app.analytics)
  }

  /**
   * Returns a new workflow, with a new group editor, on every call; editCustomerWorkflowRunner
   * calls it once per runner.
   */
  fun chooseGroupsWorkflow(): ChooseGroupsWorkflow = RealChooseGroupsWorkflow_Factory.newInstance(
      RealEditGroupWorkflow_Factory.newInstance(permissionWorkflow, app.features, rolodex, res),
      permissionWorkflow,
      app.features
  )

  /**
   * Each call builds a new editor workflow, with its own list pickers (one for the editor, one for
   * phone entry), address, date-picker, phone and contact-book workflows. Today's date and the
   * date formats are taken when the runner is built, in the default locale at that moment, so they
   * don't change while the runner lives.
   */
  fun editCustomerWorkflowRunner(): EditCustomerWorkflowRunner = RealEditCustomerWorkflowRunner_Factory.newInstance(
      viewFactory,
      RealEditCustomerWorkflow_Factory.newInstance(
          ListPickerWorkflow(),
          chooseGroupsWorkflow(),
          AddressWorkflow(),
          NohoDatePickerDialogWorkflow(),
          EditCustomerPhoneWorkflow_Factory.newInstance(
              PhoneNumberScrubberFactory(), ListPickerWorkflow(), res, SupportedCountriesProvider()
          ),
          ContactBookWorkflow(pos.activity.contentResolver),
          permissionWorkflow,
          groupLoader,
          merchantLoader,
          rolodex,
          app.analytics,
          res,
          app.account,
          LocalDate.now(),
          SimpleDateFormat("MMMM d", Locale.getDefault()),
          DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()),
          PhoneNumberHelper(),
          MaybeContactAddressBookEnabled(pos.activity),
          permissionChecker,
          app.features
      ),
      pos.container,
      app.employee,
      groupLoader
  )
}

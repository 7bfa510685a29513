/*
 * Builds RealEditCustomerWorkflow instances for Dagger from twenty providers. They cover child
 * workflows (list picker, groups, address, date picker, phone, contact book, permission),
 * customer-directory loaders and service, and formatting and settings inputs. Each get() reads
 * every provider once, in the order the fields are declared, and passes the values to newInstance,
 * which forwards them unchanged to the workflow's constructor. The factory holds no state besides
 * the providers and caches nothing, so each get() builds a new workflow object.
 */
package com.squareup.ui.crm.edit;

import com.squareup.address.workflow.AddressWorkflow;
import com.squareup.analytics.Analytics;
import com.squareup.crm.RolodexGroupLoader;
import com.squareup.crm.RolodexMerchantLoader;
import com.squareup.crm.groups.choose.ChooseGroupsWorkflow;
import com.squareup.crm.services.RolodexServiceHelper;
import com.squareup.crm.util.DirectoryPermissionChecker;
import com.squareup.listpicker.ListPickerWorkflow;
import com.squareup.permissionworkflow.PermissionWorkflow;
import com.squareup.register.widgets.NohoDatePickerDialogWorkflow;
import com.squareup.settings.server.Features;
import com.squareup.text.PhoneNumberHelper;
import com.squareup.ui.crm.MaybeContactAddressBookEnabled;
import com.squareup.ui.crm.edit.contactbook.ContactBookWorkflow;
import com.squareup.ui.crm.edit.phone.EditCustomerPhoneWorkflow;
import com.squareup.user.MerchantCountryCodeProvider;
import com.squareup.util.Res;

import dagger.internal.Factory;

import java.text.DateFormat;

import javax.inject.Provider;

import org.threeten.bp.LocalDate;

public final class RealEditCustomerWorkflow_Factory
    implements Factory<RealEditCustomerWorkflow> {
  /**
   * Field order matches the parameter order of the constructor, create, get and newInstance, so
   * adding a dependency means changing all four in step.
   */
  private final Provider<ListPickerWorkflow> listPickerWorkflowProvider;

  private final Provider<ChooseGroupsWorkflow> chooseGroupsWorkflowProvider;

  private final Provider<AddressWorkflow> addressWorkflowProvider;

  private final Provider<NohoDatePickerDialogWorkflow> datePickerWorkflowProvider;

  private final Provider<EditCustomerPhoneWorkflow> phoneWorkflowProvider;

  private final Provider<ContactBookWorkflow> contactBookWorkflowProvider;

  private final Provider<PermissionWorkflow> permissionWorkflowProvider;

  /**
   * The runner factory also takes a RolodexGroupLoader provider; whether both receive the same
   * instance depends on that provider's scope, not on this factory.
   */
  private final Provider<RolodexGroupLoader> groupLoaderProvider;

  private final Provider<RolodexMerchantLoader> merchantLoaderProvider;

  private final Provider<RolodexServiceHelper> rolodexProvider;

  private final Provider<Analytics> analyticsProvider;

  private final Provider<Res> resProvider;

  /**
   * Despite the field name, this holds a provider of MerchantCountryCodeProvider; get() unwraps
   * one level, and the workflow receives the MerchantCountryCodeProvider itself.
   */
  private final Provider<MerchantCountryCodeProvider> merchantCountryCodeProvider;

  /**
   * Read only at construction time, so the date a workflow sees is fixed when get() runs. A
   * LocalDate is immutable, so later calls to the provider do not change it.
   */
  private final Provider<LocalDate> nowDateProvider;

  /**
   * This field and longFormProvider share the type Provider<DateFormat>, so the compiler cannot
   * catch them being swapped. The no-year format must stay in the slot before the full one in
   * every parameter list.
   */
  private final Provider<DateFormat> longFormNoYearProvider;

  private final Provider<DateFormat> longFormProvider;

  private final Provider<PhoneNumberHelper> phoneNumberHelperProvider;

  private final Provider<MaybeContactAddressBookEnabled> contactBookEnabledProvider;

  /**
   * Same type as the permission checker injected into RealEditCustomerFlow; this factory reads it
   * once per get().
   */
  private final Provider<DirectoryPermissionChecker> permissionCheckerProvider;

  /**
   * No flag is checked here; the whole Features object goes to the workflow.
   */
  private final Provider<Features> featuresProvider;

  public RealEditCustomerWorkflow_Factory(
      Provider<ListPickerWorkflow> listPickerWorkflowProvider,
      Provider<ChooseGroupsWorkflow> chooseGroupsWorkflowProvider,
      Provider<AddressWorkflow> addressWorkflowProvider,
      Provider<NohoDatePickerDialogWorkflow> datePickerWorkflowProvider,
      Provider<EditCustomerPhoneWorkflow> phoneWorkflowProvider,
      Provider<ContactBookWorkflow> contactBookWorkflowProvider,
      Provider<PermissionWorkflow> permissionWorkflowProvider,
      Provider<RolodexGroupLoader> groupLoaderProvider,
      Provider<RolodexMerchantLoader> merchantLoaderProvider,
      Provider<RolodexServiceHelper> rolodexProvider,
      Provider<Analytics> analyticsProvider,
      Provider<Res> resProvider,
      Provider<MerchantCountryCodeProvider> merchantCountryCodeProvider,
      Provider<LocalDate> nowDateProvider,
      Provider<DateFormat> longFormNoYearProvider,
      Provider<DateFormat> longFormProvider,
      Provider<PhoneNumberHelper> phoneNumberHelperProvider,
      Provider<MaybeContactAddressBookEnabled> contactBookEnabledProvider,
      Provider<DirectoryPermissionChecker> permissionCheckerProvider,
      Provider<Features> featuresProvider) {
    // Only stores references; no provider is called until get().
    this.listPickerWorkflowProvider = listPickerWorkflowProvider;
    this.chooseGroupsWorkflowProvider = chooseGroupsWorkflowProvider;
    this.addressWorkflowProvider = addressWorkflowProvider;
    this.datePickerWorkflowProvider = datePickerWorkflowProvider;
    this.phoneWorkflowProvider = phoneWorkflowProvider;
    this.contactBookWorkflowProvider = contactBookWorkflowProvider;
    this.permissionWorkflowProvider = permissionWorkflowProvider;
    this.groupLoaderProvider = groupLoaderProvider;
    this.merchantLoaderProvider = merchantLoaderProvider;
    this.rolodexProvider = rolodexProvider;
    this.analyticsProvider = analyticsProvider;
    this.resProvider = resProvider;
    this.merchantCountryCodeProvider = merchantCountryCodeProvider;
    this.nowDateProvider = nowDateProvider;
    this.longFormNoYearProvider = longFormNoYearProvider;
    this.longFormProvider = longFormProvider;
    this.phoneNumberHelperProvider = phoneNumberHelperProvider;
    this.contactBookEnabledProvider = contactBookEnabledProvider;
    this.permissionCheckerProvider = permissionCheckerProvider;
    this.featuresProvider = featuresProvider;
  }

  @Override
  public RealEditCustomerWorkflow get() {
    // Every call builds a new workflow. If one provider throws, no workflow is built and the
    // exception propagates, after the providers before it in this list have already been called.
    return newInstance(
        listPickerWorkflowProvider.get(),
        chooseGroupsWorkflowProvider.get(),
        addressWorkflowProvider.get(),
        datePickerWorkflowProvider.get(),
        phoneWorkflowProvider.get(),
        contactBookWorkflowProvider.get(),
        permissionWorkflowProvider.get(),
        groupLoaderProvider.get(),
        merchantLoaderProvider.get(),
        rolodexProvider.get(),
        analyticsProvider.get(),
        resProvider.get(),
        merchantCountryCodeProvider.get(),
        nowDateProvider.get(),
        longFormNoYearProvider.get(),
        longFormProvider.get(),
        phoneNumberHelperProvider.get(),
        contactBookEnabledProvider.get(),
        permissionCheckerProvider.get(),
        featuresProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, taking the same twenty providers in the same
   * order.
   */
  public static RealEditCustomerWorkflow_Factory create(
      Provider<ListPickerWorkflow> listPickerWorkflowProvider,
      Provider<ChooseGroupsWorkflow> chooseGroupsWorkflowProvider,
      Provider<AddressWorkflow> addressWorkflowProvider,
      Provider<NohoDatePickerDialogWorkflow> datePickerWorkflowProvider,
      Provider<EditCustomerPhoneWorkflow> phoneWorkflowProvider,
      Provider<ContactBookWorkflow> contactBookWorkflowProvider,
      Provider<PermissionWorkflow> permissionWorkflowProvider,
      Provider<RolodexGroupLoader> groupLoaderProvider,
      Provider<RolodexMerchantLoader> merchantLoaderProvider,
      Provider<RolodexServiceHelper> rolodexProvider,
      Provider<Analytics> analyticsProvider,
      Provider<Res> resProvider,
      Provider<MerchantCountryCodeProvider> merchantCountryCodeProvider,
      Provider<LocalDate> nowDateProvider,
      Provider<DateFormat> longFormNoYearProvider,
      Provider<DateFormat> longFormProvider,
      Provider<PhoneNumberHelper> phoneNumberHelperProvider,
      Provider<MaybeContactAddressBookEnabled> contactBookEnabledProvider,
      Provider<DirectoryPermissionChecker> permissionCheckerProvider,
      Provider<Features> featuresProvider) {
    // Stores the providers without resolving any of them.
    return new RealEditCustomerWorkflow_Factory(
        listPickerWorkflowProvider,
        chooseGroupsWorkflowProvider,
        addressWorkflowProvider,
        datePickerWorkflowProvider,
        phoneWorkflowProvider,
        contactBookWorkflowProvider,
        permissionWorkflowProvider,
        groupLoaderProvider,
        merchantLoaderProvider,
        rolodexProvider,
        analyticsProvider,
        resProvider,
        merchantCountryCodeProvider,
        nowDateProvider,
        longFormNoYearProvider,
        longFormProvider,
        phoneNumberHelperProvider,
        contactBookEnabledProvider,
        permissionCheckerProvider,
        featuresProvider);
  }

  /**
   * For callers that already hold every dependency; it performs no checks of its own and passes
   * each argument straight to the constructor.
   */
  public static RealEditCustomerWorkflow newInstance(
      ListPickerWorkflow listPickerWorkflow,
      ChooseGroupsWorkflow chooseGroupsWorkflow,
      AddressWorkflow addressWorkflow,
      NohoDatePickerDialogWorkflow datePickerWorkflow,
      EditCustomerPhoneWorkflow phoneWorkflow,
      ContactBookWorkflow contactBookWorkflow,
      PermissionWorkflow permissionWorkflow,
      RolodexGroupLoader groupLoader,
      RolodexMerchantLoader merchantLoader,
      RolodexServiceHelper rolodex,
      Analytics analytics,
      Res res,
      MerchantCountryCodeProvider merchantCountryCodeProvider,
      LocalDate nowDate,
      DateFormat longFormNoYear,
      DateFormat longForm,
      PhoneNumberHelper phoneNumberHelper,
      MaybeContactAddressBookEnabled contactBookEnabled,
      DirectoryPermissionChecker permissionChecker,
      Features features) {
    // Argument order mirrors the workflow constructor's parameter list. The two DateFormat
    // arguments, or any others of the same type, would still compile if reordered, so keep them in
    // step.
    return new RealEditCustomerWorkflow(
        listPickerWorkflow,
        chooseGroupsWorkflow,
        addressWorkflow,
        datePickerWorkflow,
        phoneWorkflow,
        contactBookWorkflow,
        permissionWorkflow,
        groupLoader,
        merchantLoader,
        rolodex,
        analytics,
        res,
        merchantCountryCodeProvider,
        nowDate,
        longFormNoYear,
        longForm,
        phoneNumberHelper,
        contactBookEnabled,
        permissionChecker,
        features);
  }
}

/*
 * Dagger factory that builds an EditCustomerPhoneWorkflow from four injected dependencies. The
 * constructor only stores the providers, and nothing is resolved until get(). get() then pulls one
 * value from each provider and passes them, in constructor order, to newInstance. create and
 * newInstance are static alternatives: one wraps the providers in a factory, the other takes
 * values that are already resolved.
 */
package com.squareup.ui.crm.edit.phone;

import com.squareup.country.SupportedCountriesProvider;
import com.squareup.listpicker.ListPickerWorkflow;
import com.squareup.text.PhoneNumberScrubberFactory;
import com.squareup.util.Res;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditCustomerPhoneWorkflow_Factory
    implements Factory<EditCustomerPhoneWorkflow> {
  /**
   * Each dependency is held as an unresolved provider, so it is looked up only when a workflow is
   * requested.
   */
  private final Provider<PhoneNumberScrubberFactory> phoneNumberScrubberFactoryProvider;

  private final Provider<ListPickerWorkflow> listPickerWorkflowProvider;

  private final Provider<Res> resProvider;

  private final Provider<SupportedCountriesProvider> countryProvider;

  public EditCustomerPhoneWorkflow_Factory(
      Provider<PhoneNumberScrubberFactory> phoneNumberScrubberFactoryProvider,
      Provider<ListPickerWorkflow> listPickerWorkflowProvider, Provider<Res> resProvider,
      Provider<SupportedCountriesProvider> countryProvider) {
    this.phoneNumberScrubberFactoryProvider = phoneNumberScrubberFactoryProvider;
    this.listPickerWorkflowProvider = listPickerWorkflowProvider;
    this.resProvider = resProvider;
    this.countryProvider = countryProvider;
  }

  /**
   * Each call constructs a new workflow. Whether the four dependencies are shared across calls
   * depends on how each provider is scoped.
   */
  @Override public EditCustomerPhoneWorkflow get() {
    return newInstance(phoneNumberScrubberFactoryProvider.get(), listPickerWorkflowProvider.get(), resProvider.get(), countryProvider.get());
  }

  public static EditCustomerPhoneWorkflow_Factory create(
      Provider<PhoneNumberScrubberFactory> phoneNumberScrubberFactoryProvider,
      Provider<ListPickerWorkflow> listPickerWorkflowProvider, Provider<Res> resProvider,
      Provider<SupportedCountriesProvider> countryProvider) {
    return new EditCustomerPhoneWorkflow_Factory(phoneNumberScrubberFactoryProvider, listPickerWorkflowProvider, resProvider, countryProvider);
  }

  /**
   * Builds straight from resolved values and skips the providers. get() delegates here, so both
   * paths use the same constructor call.
   */
  public static EditCustomerPhoneWorkflow newInstance(
      PhoneNumberScrubberFactory phoneNumberScrubberFactory, ListPickerWorkflow listPickerWorkflow,
      Res res, SupportedCountriesProvider countryProvider) {
    return new EditCustomerPhoneWorkflow(phoneNumberScrubberFactory, listPickerWorkflow, res, countryProvider);
  }
}

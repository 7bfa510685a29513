/*
 * Builds RealEditCustomerWorkflowRunner instances for Dagger. The five providers given to the
 * constructor or to create are stored. Each get() asks each provider once, in constructor order,
 * and hands the results to newInstance, which calls the runner's constructor. Nothing is cached
 * here, so what each get() receives depends on how each provider is scoped.
 */
package com.squareup.ui.crm.edit;

import com.squareup.crm.RolodexGroupLoader;
import com.squareup.permissions.PasscodeEmployeeManagement;
import com.squareup.ui.main.PosContainer;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds no state besides the five providers, which are final and set once.
 */
public final class RealEditCustomerWorkflowRunner_Factory
    implements Factory<RealEditCustomerWorkflowRunner> {
  private final Provider<EditCustomerViewFactory> viewFactoryProvider;

  private final Provider<EditCustomerWorkflow> workflowProvider;

  private final Provider<PosContainer> containerProvider;

  private final Provider<PasscodeEmployeeManagement> passcodeEmployeeManagementProvider;

  private final Provider<RolodexGroupLoader> groupLoaderProvider;

  public RealEditCustomerWorkflowRunner_Factory(
      Provider<EditCustomerViewFactory> viewFactoryProvider,
      Provider<EditCustomerWorkflow> workflowProvider,
      Provider<PosContainer> containerProvider,
      Provider<PasscodeEmployeeManagement> passcodeEmployeeManagementProvider,
      Provider<RolodexGroupLoader> groupLoaderProvider) {
    this.viewFactoryProvider = viewFactoryProvider;
    this.workflowProvider = workflowProvider;
    this.containerProvider = containerProvider;
    this.passcodeEmployeeManagementProvider = passcodeEmployeeManagementProvider;
    this.groupLoaderProvider = groupLoaderProvider;
  }

  @Override
  public RealEditCustomerWorkflowRunner get() {
    // Providers are read eagerly, so a dependency that fails to resolve makes this call fail
    // before the runner is constructed.
    return newInstance(
        viewFactoryProvider.get(),
        workflowProvider.get(),
        containerProvider.get(),
        passcodeEmployeeManagementProvider.get(),
        groupLoaderProvider.get());
  }

  public static RealEditCustomerWorkflowRunner_Factory create(
      Provider<EditCustomerViewFactory> viewFactoryProvider,
      Provider<EditCustomerWorkflow> workflowProvider,
      Provider<PosContainer> containerProvider,
      Provider<PasscodeEmployeeManagement> passcodeEmployeeManagementProvider,
      Provider<RolodexGroupLoader> groupLoaderProvider) {
    return new RealEditCustomerWorkflowRunner_Factory(
        viewFactoryProvider,
        workflowProvider,
        containerProvider,
        passcodeEmployeeManagementProvider,
        groupLoaderProvider);
  }

  /**
   * Lets callers that already hold every dependency build a runner without providers; the argument
   * order must match the runner's constructor.
   */
  public static RealEditCustomerWorkflowRunner newInstance(
      EditCustomerViewFactory viewFactory,
      EditCustomerWorkflow workflow,
      PosContainer container,
      PasscodeEmployeeManagement passcodeEmployeeManagement,
      RolodexGroupLoader groupLoader) {
    return new RealEditCustomerWorkflowRunner(
        viewFactory, workflow, container, passcodeEmployeeManagement, groupLoader);
  }
}

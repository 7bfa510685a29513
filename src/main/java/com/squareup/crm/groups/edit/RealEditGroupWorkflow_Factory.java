/*
 * Builds RealEditGroupWorkflow objects for Dagger from four providers, one per constructor
 * argument. create stores the providers without resolving them. get() reads all four at call time
 * and passes them to newInstance, which calls the constructor in the order permission workflow,
 * features, rolodex helper, resources.
 */
package com.squareup.crm.groups.edit;

import com.squareup.crm.services.RolodexServiceHelper;
import com.squareup.permissionworkflow.PermissionWorkflow;
import com.squareup.settings.server.Features;
import com.squareup.util.Res;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RealEditGroupWorkflow_Factory implements Factory<RealEditGroupWorkflow> {
  private final Provider<PermissionWorkflow> permissionWorkflowProvider;

  private final Provider<Features> featuresProvider;

  private final Provider<RolodexServiceHelper> rolodexProvider;

  private final Provider<Res> resProvider;

  public RealEditGroupWorkflow_Factory(
      Provider<PermissionWorkflow> permissionWorkflowProvider,
      Provider<Features> featuresProvider,
      Provider<RolodexServiceHelper> rolodexProvider,
      Provider<Res> resProvider) {
    this.permissionWorkflowProvider = permissionWorkflowProvider;
    this.featuresProvider = featuresProvider;
    this.rolodexProvider = rolodexProvider;
    this.resProvider = resProvider;
  }

  @Override
  public RealEditGroupWorkflow get() {
    // Providers are read left to right on each call and the factory keeps no built instance, so
    // sharing between workflows depends only on each provider's scoping.
    return newInstance(permissionWorkflowProvider.get(), featuresProvider.get(), rolodexProvider.get(), resProvider.get());
  }

  public static RealEditGroupWorkflow_Factory create(
      Provider<PermissionWorkflow> permissionWorkflowProvider,
      Provider<Features> featuresProvider,
      Provider<RolodexServiceHelper> rolodexProvider,
      Provider<Res> resProvider) {
    return new RealEditGroupWorkflow_Factory(permissionWorkflowProvider, featuresProvider, rolodexProvider, resProvider);
  }

  /**
   * Callers that already hold the four values can build a workflow here directly, without going
   * through providers.
   */
  public static RealEditGroupWorkflow newInstance(
      PermissionWorkflow permissionWorkflow,
      Features features,
      RolodexServiceHelper rolodex,
      Res res) {
    return new RealEditGroupWorkflow(permissionWorkflow, features, rolodex, res);
  }
}

/*
 * Builds RealChooseGroupsWorkflow objects for Dagger from three providers, one per constructor
 * argument, held as fields. create only wraps the providers, so nothing is resolved until get()
 * runs. get() then reads each provider and hands the values to newInstance, which calls the
 * constructor with the edit-group workflow, permission workflow and features in that order.
 */
package com.squareup.crm.groups.choose;

import com.squareup.crm.groups.edit.EditGroupWorkflow;
import com.squareup.permissionworkflow.PermissionWorkflow;
import com.squareup.settings.server.Features;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RealChooseGroupsWorkflow_Factory
    implements Factory<RealChooseGroupsWorkflow> {
  private final Provider<EditGroupWorkflow> editGroupWorkflowProvider;

  private final Provider<PermissionWorkflow> permissionWorkflowProvider;

  private final Provider<Features> featuresProvider;

  public RealChooseGroupsWorkflow_Factory(
      Provider<EditGroupWorkflow> editGroupWorkflowProvider,
      Provider<PermissionWorkflow> permissionWorkflowProvider,
      Provider<Features> featuresProvider) {
    this.editGroupWorkflowProvider = editGroupWorkflowProvider;
    this.permissionWorkflowProvider = permissionWorkflowProvider;
    this.featuresProvider = featuresProvider;
  }

  @Override
  public RealChooseGroupsWorkflow get() {
    // Every call pulls fresh values from all three providers, so whether two workflows share a
    // dependency is decided by how those providers are scoped, not by this factory.
    return newInstance(editGroupWorkflowProvider.get(), permissionWorkflowProvider.get(), featuresProvider.get());
  }

  public static RealChooseGroupsWorkflow_Factory create(
      Provider<EditGroupWorkflow> editGroupWorkflowProvider,
      Provider<PermissionWorkflow> permissionWorkflowProvider,
      Provider<Features> featuresProvider) {
    return new RealChooseGroupsWorkflow_Factory(editGroupWorkflowProvider, permissionWorkflowProvider, featuresProvider);
  }

  public static RealChooseGroupsWorkflow newInstance(
      EditGroupWorkflow editGroupWorkflow,
      PermissionWorkflow permissionWorkflow,
      Features features) {
    return new RealChooseGroupsWorkflow(editGroupWorkflow, permissionWorkflow, features);
  }
}

/*
 * Builds RealEditCustomerFlow instances for Dagger from three providers. get() passes the Flow
 * provider through DoubleCheck.lazy, so the Flow is not resolved until the flow object first asks
 * for it, and is then reused. The permission checker and Analytics are fetched as soon as the
 * object is built.
 */
package com.squareup.ui.crm.edit;

import com.squareup.analytics.Analytics;
import com.squareup.crm.util.DirectoryPermissionChecker;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import flow.Flow;

public final class RealEditCustomerFlow_Factory implements Factory<RealEditCustomerFlow> {
  private final Provider<Flow> flowProvider;

  private final Provider<DirectoryPermissionChecker> permissionCheckerProvider;

  private final Provider<Analytics> analyticsProvider;

  public RealEditCustomerFlow_Factory(
      Provider<Flow> flowProvider,
      Provider<DirectoryPermissionChecker> permissionCheckerProvider,
      Provider<Analytics> analyticsProvider) {
    this.flowProvider = flowProvider;
    this.permissionCheckerProvider = permissionCheckerProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public RealEditCustomerFlow get() {
    // Each call wraps flowProvider in a fresh Lazy, so every RealEditCustomerFlow resolves its own
    // Flow at most once, on first use.
    return newInstance(
        DoubleCheck.lazy(flowProvider), permissionCheckerProvider.get(), analyticsProvider.get());
  }

  public static RealEditCustomerFlow_Factory create(
      Provider<Flow> flowProvider,
      Provider<DirectoryPermissionChecker> permissionCheckerProvider,
      Provider<Analytics> analyticsProvider) {
    return new RealEditCustomerFlow_Factory(
        flowProvider, permissionCheckerProvider, analyticsProvider);
  }

  public static RealEditCustomerFlow newInstance(
      Lazy<Flow> flow,
      DirectoryPermissionChecker permissionChecker,
      Analytics analytics) {
    return new RealEditCustomerFlow(flow, permissionChecker, analytics);
  }
}

/*
 * Builds SingleImagePicassoFactory objects for Dagger from eight providers, one per constructor
 * argument: the application, a memory cache, a cache directory, shared preferences, a Gson
 * instance, a connectivity monitor, a request transformer and a downloader factory. create only
 * wraps the providers, and get() resolves all eight at call time. get() then passes them to
 * newInstance, which calls the constructor in the same order. The eight parameter types all
 * differ, so if the constructor, create and newInstance lists fall out of order, compilation fails
 * rather than a value landing in the wrong slot.
 */
package com.squareup.merchantimages;

import android.app.Application;

import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.squareup.connectivity.ConnectivityMonitor;

import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

import shadow.com.google.gson.Gson;
import shadow.com.squareup.picasso.Cache;
import shadow.com.squareup.picasso.pollexor.EnsureThumborRequestTransformer;

public final class SingleImagePicassoFactory_Factory
    implements Factory<SingleImagePicassoFactory> {
  private final Provider<Application> contextProvider;

  private final Provider<Cache> memoryCacheProvider;

  private final Provider<File> cacheDirProvider;

  private final Provider<RxSharedPreferences> preferencesProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<ConnectivityMonitor> connectivityMonitorProvider;

  private final Provider<EnsureThumborRequestTransformer> requestTransformerProvider;

  /**
   * The downloader factory is a type nested inside SingleImagePicassoFactory, yet it is still
   * supplied through its own provider like the other dependencies.
   */
  private final Provider<SingleImagePicassoFactory.DownloaderFactory> downloaderFactoryProvider;

  public SingleImagePicassoFactory_Factory(
      Provider<Application> contextProvider,
      Provider<Cache> memoryCacheProvider,
      Provider<File> cacheDirProvider,
      Provider<RxSharedPreferences> preferencesProvider,
      Provider<Gson> gsonProvider,
      Provider<ConnectivityMonitor> connectivityMonitorProvider,
      Provider<EnsureThumborRequestTransformer> requestTransformerProvider,
      Provider<SingleImagePicassoFactory.DownloaderFactory> downloaderFactoryProvider) {
    this.contextProvider = contextProvider;
    this.memoryCacheProvider = memoryCacheProvider;
    this.cacheDirProvider = cacheDirProvider;
    this.preferencesProvider = preferencesProvider;
    this.gsonProvider = gsonProvider;
    this.connectivityMonitorProvider = connectivityMonitorProvider;
    this.requestTransformerProvider = requestTransformerProvider;
    this.downloaderFactoryProvider = downloaderFactoryProvider;
  }

  @Override
  public SingleImagePicassoFactory get() {
    // Each call resolves every provider again, in the order shown, so the memory cache and cache
    // directory are shared between built objects only if their providers are scoped to return the
    // same instance.
    return newInstance(contextProvider.get(), memoryCacheProvider.get(), cacheDirProvider.get(), preferencesProvider.get(), gsonProvider.get(), connectivityMonitorProvider.get(), requestTransformerProvider.get(), downloaderFactoryProvider.get());
  }

  public static SingleImagePicassoFactory_Factory create(
      Provider<Application> contextProvider,
      Provider<Cache> memoryCacheProvider,
      Provider<File> cacheDirProvider,
      Provider<RxSharedPreferences> preferencesProvider,
      Provider<Gson> gsonProvider,
      Provider<ConnectivityMonitor> connectivityMonitorProvider,
      Provider<EnsureThumborRequestTransformer> requestTransformerProvider,
      Provider<SingleImagePicassoFactory.DownloaderFactory> downloaderFactoryProvider) {
    return new SingleImagePicassoFactory_Factory(contextProvider, memoryCacheProvider, cacheDirProvider, preferencesProvider, gsonProvider, connectivityMonitorProvider, requestTransformerProvider, downloaderFactoryProvider);
  }

  /**
   * Lets code that already holds all eight values construct the target directly, bypassing the
   * providers.
   */
  public static SingleImagePicassoFactory newInstance(
      Application context,
      Cache memoryCache,
      File cacheDir,
      RxSharedPreferences preferences,
      Gson gson,
      ConnectivityMonitor connectivityMonitor,
      EnsureThumborRequestTransformer requestTransformer,
      SingleImagePicassoFactory.DownloaderFactory downloaderFactory) {
    return new SingleImagePicassoFactory(context, memoryCache, cacheDir, preferences, gson, connectivityMonitor, requestTransformer, downloaderFactory);
  }
}

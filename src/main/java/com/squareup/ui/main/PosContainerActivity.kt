/*
 * Sets up the payment UI for one activity. Flow is installed on the base context with the
 * container as dispatcher and HomeScreen as the default key. onCreate then builds the activity's
 * graph and a root mortar scope that serves it, and attaches the container to a FrameLayout of
 * layers. onDestroy destroys the root scope, and with it the scopes below it.
 */
package com.squareup.ui.main

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.squareup.dagger.Components
import flow.Flow
import mortar.MortarScope

/**
 * The payment UI's container activity: makes the object graph and the container, whose history
 * starts at [HomeScreen], and shows the container's layers.
 */
class PosContainerActivity : Activity() {
  private val container = RealPosContainer(this)
  private lateinit var rootScope: MortarScope
  lateinit var graph: PosGraph
    private set

  /**
   * Flow is installed here, before onCreate, so the context the activity uses carries it.
   */
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(
        Flow.configure(newBase, this).dispatcher(container).defaultKey(HomeScreen).install()
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    graph = PosGraph(this, container, PaymentUiGraph.get(this))
    rootScope = MortarScope.buildRootScope()
        .withService(Components.SERVICE_NAME, graph)
        .build(javaClass.name)
    val layers = FrameLayout(this)
    setContentView(layers)
    // Attached after the graph and scope exist, because the container builds its scopes under
    // rootScope.
    container.attach(rootScope, layers)
  }

  override fun onDestroy() {
    rootScope.destroy()
    super.onDestroy()
  }
}

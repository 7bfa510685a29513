/*
 * Hosts a Blueprint layout inside a ConstraintLayout for the mosaic view system. createView builds
 * the layout along with the update context and blueprint that wrap it, and doBind pushes each
 * model into the blueprint. Saving and restoring state both go through the blueprint's update
 * context, and children come from that context's view list.
 */
package com.squareup.ui.blueprint.core.mosaic

import android.content.Context
import android.os.Parcelable

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.ui.mosaic.core.StandardViewRef
import com.squareup.ui.mosaic.core.ViewRef

/**
 * Implementation of [ViewRef] for Blueprint. The binding, and state
 * save and restore are delegated to the Blueprint's update context lifecycle
 * management.
 */
class BlueprintViewRef(
  context: Context
) : StandardViewRef<BlueprintUiModel<*>, ConstraintLayout>(context) {
  /**
   * Both fields are lateinit and are set only in createView, so calling doBind, save, restore or
   * getChildren before createView throws UninitializedPropertyAccessException.
   */
  private lateinit var blueprint: MosaicBlueprint
  private lateinit var updateContext: MosaicUpdateContext

  override fun createView(
    context: Context,
    model: BlueprintUiModel<*>
  ): ConstraintLayout {
    return ConstraintLayout(context).apply {
      updateContext = MosaicUpdateContext(this)
      blueprint = MosaicBlueprint(updateContext)
    }
  }

  override fun doBind(
    oldModel: BlueprintUiModel<*>?,
    newModel: BlueprintUiModel<*>
  ) {
    super.doBind(oldModel, newModel)
    // blueprintModel is forced non-null here, so binding a model whose blueprintModel is null
    // throws.
    blueprint.update(
        newModel.blueprintModel!!,
        newModel.extendHorizontally,
        newModel.extendVertically
    )
  }

  override fun saveInstanceState(): Parcelable = blueprint.updateContext.saveInstanceState()

  override fun restoreInstanceState(parcelable: Parcelable) {
    blueprint.updateContext.restoreInstanceState(parcelable)
  }

  override fun getChildren(): Sequence<ViewRef<*, *>> = updateContext.viewList.subViews.asSequence()
}

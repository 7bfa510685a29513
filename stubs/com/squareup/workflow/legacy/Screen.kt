// Stand-in for the legacy screen types of the workflow library, which no registry serves: a
// rendering of the workflow 0.x generation, wrapped for the layered POS container.
package com.squareup.workflow.legacy

/** A rendering, [data], as the container shows it on one of its layers. */
data class Screen<D : Any, E : Any>(val data: D)

/** A rendering that the container shows through a legacy [Screen]. */
interface V2Screen

fun V2Screen.asLegacyScreen(): Screen<*, *> = Screen<V2Screen, Unit>(this)

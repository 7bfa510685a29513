// Stand-in for the cycler library, which no registry serves: a RecyclerView whose rows are made
// and bound by row specs, over a list of items.
package com.squareup.cycler

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineDispatcher

/** The items of a list. */
fun <I> List<I>.toDataSource(): List<I> = this

/** Makes the rows of items that [typeMatch] takes, with [creator], and binds them. */
class BinderRowSpec<I : Any, S : I, V : View>(
  val typeMatch: (I) -> Boolean,
  val creator: (CreatorContext) -> V
) {
  class CreatorContext(val context: Context)

  internal var binder: (Int, S, V) -> Unit = { _, _, _ -> }

  fun bind(binder: (index: Int, item: S, view: V) -> Unit) {
    this.binder = binder
  }
}

/** A RecyclerView showing [data] with the rows of its config. */
class Recycler<I : Any> private constructor(
  view: RecyclerView,
  private val rows: List<BinderRowSpec<I, *, *>>
) {
  var data: List<I> = emptyList()
    set(value) {
      field = value
      adapter.notifyDataSetChanged()
    }

  private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = data.size

    override fun getItemViewType(position: Int) = rows.indexOfFirst { it.typeMatch(data[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val row = rows[viewType].creator(BinderRowSpec.CreatorContext(parent.context))
      row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      return object : RecyclerView.ViewHolder(row) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      (rows[holder.itemViewType] as BinderRowSpec<I, I, View>).binder(position, data[position], holder.itemView)
    }
  }

  init {
    view.adapter = adapter
  }

  class Config<I : Any> {
    var mainDispatcher: CoroutineDispatcher? = null
    var backgroundDispatcher: CoroutineDispatcher? = null
    private val rows = mutableListOf<BinderRowSpec<I, *, *>>()

    fun row(spec: BinderRowSpec<I, *, *>) {
      rows += spec
    }

    fun setUp(view: RecyclerView): Recycler<I> = Recycler(view, rows.toList())
  }
}

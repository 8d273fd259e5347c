/*
 * Shows the walls from WallsViewModel in a RecyclerView, with a spinner while the model reports
 * LOADING, and routes taps to browsing, editing, creating or deleting a wall. The fragment
 * observes the model's state: each change toggles the spinner and the list, and a LOADED state
 * makes the adapter rebind from the model's current wallSummaries. Each row's ViewHolder remembers
 * the summary bound to it and forwards clicks, menu choices and confirmed deletes to fragment
 * methods. Creating and editing run in WallWizardActivity, and a successful result triggers a full
 * reload, while onResume only asks for the first load.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * These request codes tell the two wizard launches apart, though in onActivityResult both lead to
 * the same reload.
 */
private const val REQUEST_CREATE_WALL = 1
private const val REQUEST_EDIT_WALL = 2

/**
 * Item ids given to each row's popup menu and matched in onMenuItemClicked.
 */
private const val MENU_EDIT = 1
private const val MENU_DELETE = 2

class WallsFragment : Fragment() {
  /**
   * Created on first use, which is in onCreateView; the provider scopes the model to this
   * fragment, so loaded data outlives a recreated view.
   */
  private val viewModel: WallsViewModel by lazy {
    val factory = WallsViewModel.Factory()
    ViewModelProvider(this, factory).get(WallsViewModel::class.java)
  }

  /**
   * Read only in onCreateView, so a host must set it before the view is created for it to take
   * effect.
   */
  var showToolbar = true

  /**
   * One adapter serves the fragment's lifetime; it reads the model's list on every bind rather
   * than keeping its own copy.
   */
  private val adapter: Adapter = Adapter()
  /**
   * Null until onCreateView runs; updateSpinner uses safe calls, so it leaves views that do not
   * exist yet alone.
   */
  private var recyclerView: RecyclerView? = null
  private var spinner: ProgressBar? = null

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    Log.d("<AuroraBoard>", "<WallsFragment><onCreateView> BEGIN")

    // Observing with the view's lifecycle stops updates once the view is destroyed, and the
    // current state is delivered again when a new view starts.
    viewModel.state.observe(viewLifecycleOwner) { onStateChanged(it) }

    val view = inflater.inflate(R.layout.fragment_walls, container, false)

    // Hosts with a toolbar of their own hide this one.
    if (showToolbar) {
      (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))
    } else {
      view.findViewById<View>(R.id.toolbar).visibility = View.GONE
    }

    recyclerView =
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
          layoutManager = LinearLayoutManager(this@WallsFragment.context)
          adapter = this@WallsFragment.adapter
        }

    view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { onCreateClicked() }

    spinner = view.findViewById(R.id.spinner)
    // Sets visibility at once from the current state, before the observer's first delivery; for
    // example, a model still LOADING from an earlier view shows the spinner immediately.
    updateSpinner()
    Log.d("<AuroraBoard>", "<WallsFragment><onCreateView> END")
    return view
  }

  private fun updateSpinner() {
    Log.d("<AuroraBoard>", "<WallsFragment><updateSpinner> BEGIN")
    // INITIAL and LOADED both show the list, so a model that has not loaded yet shows an empty
    // list rather than the spinner.
    if (viewModel.state.value == WallsViewModel.State.LOADING) {
      Log.d("<AuroraBoard>", "<WallsFragment><updateSpinner> Show spinner.")
      recyclerView?.visibility = View.GONE
      spinner?.visibility = View.VISIBLE
    } else {
      Log.d("<AuroraBoard>", "<WallsFragment><updateSpinner> Hide spinner")
      spinner?.visibility = View.GONE
      recyclerView?.visibility = View.VISIBLE
    }
    Log.d("<AuroraBoard>", "<WallsFragment><updateSpinner> END")
  }

  private fun onStateChanged(state: WallsViewModel.State) {
    Log.d("<AuroraBoard>", "<WallsFragment><onStateChanged> BEGIN")
    updateSpinner()
    // Only LOADED rebinds rows, because the model's list changes only when a load or a delete
    // posts LOADED.
    if (state == WallsViewModel.State.LOADED) {
      adapter.notifyDataSetChanged()
    }
    Log.d("<AuroraBoard>", "<WallsFragment><onStateChanged> END")
  }

  private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Null until setWall and again after clearWall; while it is null, the click handlers do
     * nothing.
     */
    private var wallSummary: WallSummary? = null
    private val more: View

    init {
      itemView.setOnClickListener { onClicked() }
      more = itemView.findViewById(R.id.menu)
      more.setOnClickListener { onMoreClicked() }
    }

    fun setWall(wallSummary: WallSummary) {
      this.wallSummary = wallSummary
      itemView.findViewById<TextView>(R.id.title).text = wallSummary.name
      // A wall whose layout name is null gets an empty subtitle, so a recycled row does not keep
      // an old one.
      if (wallSummary.layoutName != null) {
        itemView.findViewById<TextView>(R.id.subtitle).text =
            "Layout: ${wallSummary.layoutName}"
      } else {
        itemView.findViewById<TextView>(R.id.subtitle).text = ""
      }
      itemView.findViewById<TextView>(R.id.count).text = wallSummary.count.toString()
    }

    /**
     * Used when a bind position falls outside the model's current list.
     */
    fun clearWall() {
      wallSummary = null
      itemView.findViewById<TextView>(R.id.title).text = ""
      itemView.findViewById<TextView>(R.id.subtitle).text = ""
    }

    fun onClicked() {
      wallSummary?.let { wallSummary -> this@WallsFragment.onWallSummaryClicked(wallSummary) }
    }

    fun onMoreClicked() {
      // A new popup is built on each tap, anchored to the row's menu button.
      val popupMenu = PopupMenu(more.context, more)
      val menu = popupMenu.menu
      menu.add(0, MENU_EDIT, 0, R.string.Edit)
      menu.add(0, MENU_DELETE, 0, R.string.Delete)
      popupMenu.setOnMenuItemClickListener { onMenuItemClicked(it) }
      popupMenu.show()
    }

    /**
     * Returning true marks the item as handled; an unknown id returns false and leaves it to the
     * popup's default handling.
     */
    fun onMenuItemClicked(menuItem: MenuItem): Boolean {
      return when (menuItem.itemId) {
        MENU_EDIT -> {
          onEditClicked()
          true
        }
        MENU_DELETE -> {
          onConfirmDeleteClicked()
          true
        }
        else -> false
      }
    }

    private fun onEditClicked() {
      wallSummary?.let { wallSummary -> this@WallsFragment.onEditClicked(wallSummary) }
    }

    private fun onConfirmDeleteClicked() {
      // Without an attached context, no dialog is shown and nothing is deleted.
      val context = this@WallsFragment.context ?: return
      val alertDialog = AlertDialog.Builder(context).create()
      alertDialog.setTitle(context.getString(R.string.confirm))
      alertDialog.setMessage(context.getString(R.string.confirm_delete_board_message))
      // Cancel only closes the dialog; deletion happens only through the positive button.
      alertDialog.setButton(
          AlertDialog.BUTTON_NEGATIVE,
          context.getString(R.string.Cancel),
          { dialog, which -> })
      alertDialog.setButton(
          AlertDialog.BUTTON_POSITIVE,
          context.getString(R.string.Delete),
          { dialog, which -> onDeleteClicked() })
      alertDialog.show()
    }

    fun onDeleteClicked() {
      // Reads the bound summary at the moment Delete is pressed, not when the dialog opened.
      wallSummary?.let { wallSummary -> this@WallsFragment.onDeleteClicked(wallSummary) }
    }
  }

  private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val inflater = LayoutInflater.from(parent.context)
      val view = inflater.inflate(R.layout.list_item_wall_summary, parent, false)
      return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val wallSummaries = viewModel.wallSummaries
      // Positions past the end of the list, which can occur if the model replaced the list before
      // RecyclerView caught up, get a blanked row.
      if (position < wallSummaries.size && position >= 0) {
        val wallSummary = wallSummaries[position]
        holder.setWall(wallSummary)
      } else {
        holder.clearWall()
      }
    }

    override fun getItemCount(): Int {
      // Read live from the model, so the count follows the list as soon as a background job
      // replaces it.
      return viewModel.wallSummaries.size
    }
  }

  override fun onResume() {
    Log.d("<AuroraBoard>", "<WallsFragment><onResume> BEGIN")
    super.onResume()
    Log.d("<AuroraBoard>", "<WallsFragment><onResume> Will call for model to load.")
    // load acts only in the INITIAL state, so later resumes do not fetch again; later refreshes
    // come from reload in onActivityResult.
    viewModel.load()
    ViewModelCache.clearCaches()
    Log.d("<AuroraBoard>", "<WallsFragment><onResume> END")
  }

  private fun onWallSummaryClicked(wallSummary: WallSummary) {
    // The wall is recorded as recently used before navigating.
    val wall = wallSummary.wall
    AllServices.cacheRecentlyUsedWall(wall)
    val wallClimbsViewModel = WallClimbsViewModel(wall)
    // The climbs view model is handed over through the cache, and only its key travels in the
    // navigation arguments.
    val key = ViewModelCache.cacheViewModel(wallClimbsViewModel)
    findNavController()
        .navigate(R.id.wall_climbs_action, WallClimbsMasterFragmentArgs(key).toBundle())
  }

  private fun onCreateClicked() {
    // A null id opens the wizard for a new wall; onEditClicked passes the existing wall's uuid
    // instead.
    val intent = WallWizardActivity.startIntent(null)
    startActivityForResult(intent, REQUEST_CREATE_WALL)
  }

  private fun onEditClicked(wallSummary: WallSummary) {
    val intent = WallWizardActivity.startIntent(wallSummary.uuid)
    startActivityForResult(intent, REQUEST_EDIT_WALL)
  }

  private fun onDeleteClicked(wallSummary: WallSummary) {
    // The model removes the wall in the background and then posts LOADED, which rebinds the list
    // through onStateChanged.
    viewModel.delete(wallSummary)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Cancelled wizard runs and results without data leave the list as it is.
    if (resultCode != Activity.RESULT_OK) {
      return
    }

    if (data == null) {
      return
    }

    // A reload rebuilds every summary, not only the one created or edited.
    if (requestCode == REQUEST_CREATE_WALL || requestCode == REQUEST_EDIT_WALL) {
      Log.d("<AuroraBoard>", "<WallsFragment><onActivityResult> Will reload data.")
      viewModel.reload()
    }

    super.onActivityResult(requestCode, resultCode, data)
  }
}

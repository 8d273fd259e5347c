/*
 * Shows the leaderboards held by LeaderboardsViewModel as a list, with a spinner while loading and
 * an alert when loading fails. onCreate observes the model's state and starts the load. Each state
 * change and each resume runs update, which sets the spinner, refreshes the adapter and may open
 * the failure dialog. The adapter reads the model's list directly, so rows always match the list
 * the model last published. Tapping a row or the info menu item navigates, passing arguments taken
 * from the row or from string resources.
 */
package com.galvira.auroraboard.controller

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Leaderboard
import com.galvira.auroraboard.view.applyStatusBarInset

/**
 * The single view type returned for every row; onCreateViewHolder rejects any other value.
 */
private const val HOLDER_LEADERBOARD = 0

/**
 * Item id given to the info menu entry and matched in onOptionsItemSelected.
 */
private const val MENU_INFO = 1

/**
 * Builds the info page address from the deep-link host string resource plus a fixed path, and
 * opens the webpage destination with the Leaderboards title; the fragment must be attached to a
 * navigation graph.
 */
fun segueToLeaderboardsInfo(fragment: Fragment) {
  val url = "https://" + fragment.getString(R.string.deep_link_host) + "/leaderboards-info"
  val title = fragment.getString(R.string.Leaderboards)
  val args = WebpageFragmentArgs(url, title)
  fragment.findNavController().navigate(R.id.webpage_action, args.toBundle())
}

class LeaderboardsFragment : Fragment() {

  /**
   * Created lazily with a factory that calls the no-argument constructor; the provider keys it to
   * this fragment, so later accesses return the same instance.
   */
  private val viewModel: LeaderboardsViewModel by lazy {
    val factory = LeaderboardsViewModel.Factory()
    ViewModelProvider(this, factory).get(LeaderboardsViewModel::class.java)
  }

  private lateinit var  recyclerView: RecyclerView
  private lateinit var  layoutManager: LinearLayoutManager
  /**
   * One adapter per fragment instance, reattached to each new RecyclerView built in onCreateView.
   */
  private val adaptor = LeaderboardsAdaptor()

  /**
   * Null until onCreateView runs; update uses safe calls because the state observer added in
   * onCreate can fire before any view exists.
   */
  private var spinner: View? = null

  /**
   * Keeps the last failure dialog so update can check whether one is still showing before it opens
   * another.
   */
  private var failureDialog: AlertDialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onCreate> BEGIN")
    super.onCreate(savedInstanceState)
    // Without this, onCreateOptionsMenu is not called and the info icon never appears.
    setHasOptionsMenu(true)
    viewModel.state.observe(this) { update() }
    // load does nothing unless the state is INITIAL, so a fragment recreated with the same model
    // does not fetch a second time.
    viewModel.load()
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onCreate> END")
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    // Group 0 and order 0; only the id matters when the item is selected.
    val infoMenuItem = menu.add(0, MENU_INFO, 0, R.string.Info)
    infoMenuItem.setIcon(R.drawable.ic_info_outline_white)
    infoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return if (item.itemId == MENU_INFO) {
      onInfoClicked()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  fun onInfoClicked() {
    segueToLeaderboardsInfo(this)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onCreateView> BEGIN")

    val view = inflater.inflate(R.layout.fragment_leaderboards, container, false)

    val toolbar: Toolbar = view.findViewById(R.id.toolbar)
    toolbar.applyStatusBarInset()
    (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
    (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

    recyclerView = view.findViewById(R.id.recycler_view)
    // Row heights vary because comma-separated names are split over several lines.
    recyclerView.setHasFixedSize(false)
    layoutManager = LinearLayoutManager(requireContext())
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = adaptor

    spinner = view.findViewById(R.id.spinner)

    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onCreateView> END")

    return view
  }

  override fun onResume() {
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onResume> BEGIN")
    super.onResume()
    // Redraws from the current state so a newly created view picks up LOADED or FAILED without
    // waiting for another change.
    update()
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onResume> END")
  }

  private fun update() {
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><update> BEGIN")

    val state = viewModel.state.value

    // Only LOADING shows the spinner; INITIAL, LOADED and FAILED all hide it.
    if (state == LeaderboardsViewModel.State.LOADING)
      spinner?.visibility = View.VISIBLE
    else
      spinner?.visibility = View.GONE

    // A full refresh is used because the model replaces its list as a whole rather than editing
    // single rows.
    adaptor.notifyDataSetChanged()

    // The check `isShowing != true` passes when no dialog has been created yet (null) or the
    // earlier one was dismissed, so repeated updates while still FAILED, for example on resume, do
    // not stack dialogs.
    if (state == LeaderboardsViewModel.State.FAILED && failureDialog?.isShowing != true) {
      val builder = AlertDialog.Builder(requireContext())
      val dialog = builder.create()
      failureDialog = dialog
      dialog.setTitle("Alert")
      dialog.setMessage("Could not load leaderboards.")
      // OK moves the state to LOADED, which hides the failure path on the next update; the list
      // stays empty because the failure callback cleared it.
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialogInterface, which ->
        viewModel.clearFailure()
      }
      dialog.show()
    }

    Log.d("<AuroraBoard>", "<LeaderboardsFragment><update> END")
  }

  private fun onLeaderboardClicked(leaderboard: Leaderboard) {
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onLeaderboardClicked> BEGIN")
    // Passes the row's id and name as the arguments of the scores destination.
    val args = LeaderboardScoresFragmentArgs(leaderboard.id, leaderboard.name)
    findNavController().navigate(R.id.leaderboard_scores_action, args.toBundle())
    Log.d("<AuroraBoard>", "<LeaderboardsFragment><onLeaderboardClicked> END")
  }

  /**
   * The holder remembers the bound leaderboard so a click on a recycled row acts on that row's
   * current data.
   */
  inner class LeaderboardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val name = itemView.findViewById<TextView>(R.id.label)
    private var leaderboard: Leaderboard? = null

    init {
      itemView.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View?) {
          onClicked()
        }
      })
    }

    fun bindLeaderboard(leaderboard: Leaderboard) {
      this.leaderboard = leaderboard
      // A name such as "North, Cave" is shown as "North" on one line and "Cave" on the next.
      name.text = leaderboard.name.replace(", ", "\n")
    }

    fun onClicked() {
      // If the row has not been bound yet, the click is ignored.
      leaderboard?.let { onLeaderboardClicked(it) }
    }
  }

  private inner class LeaderboardsAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Zero before the load finishes and after a failure, because the model's list is empty in both
     * cases.
     */
    override fun getItemCount(): Int = viewModel.leaderboards.size

    override fun getItemViewType(position: Int): Int = HOLDER_LEADERBOARD

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      if (viewType != HOLDER_LEADERBOARD) {
        throw RuntimeException("<AuroraBoard><LeaderboardsAdaptor><onCreateViewHolder>" +
            " There is no type that matches the type $viewType.")
      }
      val inflater = LayoutInflater.from(viewGroup.context)
      val itemView = inflater.inflate(R.layout.list_item, viewGroup, false)
      return LeaderboardHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      // Every holder comes from onCreateViewHolder, so this only fails if another view type is
      // ever added.
      if (holder !is LeaderboardHolder) {
        throw RuntimeException("<AuroraBoard><LeaderboardsAdaptor><onBindViewHolder>" +
            " Holder of unknown type or holder logbook entry type mismatch.")
      }
      val leaderboard = viewModel.leaderboards[position]
      holder.bindLeaderboard(leaderboard)
    }
  }
}

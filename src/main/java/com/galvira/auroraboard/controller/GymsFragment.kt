/*
 * Lists gym profiles from GymsViewModel in a RecyclerView, with a loading spinner and an error
 * dialog. onCreate observes the ViewModel's State and calls its load with the context. Each State
 * change runs update, which shows the spinner only while LOADING and rebinds rows when LOADED. On
 * FAILED it shows a dialog whose OK calls clearError. The adapter reads viewModel.profiles by
 * position, and each row's holder keeps its bound Profile so a click can pass it to onGymClicked.
 */
package com.galvira.auroraboard.controller

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Profile

private const val HOLDER_GYM = 0



class GymsFragment : Fragment() {
    /**
     * Created on first use in onCreate. The provider returns the same instance to a recreated
     * fragment, so the no-argument Factory runs only once.
     */
    private val viewModel: GymsViewModel by lazy {
        val factory = GymsViewModel.Factory()
        return@lazy ViewModelProvider(this, factory).get(GymsViewModel::class.java)
    }

    private var spinner: ProgressBar? = null
    private val adapter: GymsAdapter = GymsAdapter()



    private inner class GymViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var profile: Profile? = null



        init {
            // The holder is its own click listener, set once at creation.
            itemView.setOnClickListener(this)
        }



        fun bind(profile: Profile) {
            this.profile = profile
        }

        override fun onClick(view: View) {
            val profile = this.profile
            // A click before the first bind finds no profile and does nothing.
            if (profile != null) { this@GymsFragment.onGymClicked(profile) }
        }
    }



    private inner class GymsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int { return viewModel.profiles.size }

        /**
         * Every position uses HOLDER_GYM, so the else branches below are reached only if another
         * view type is returned.
         */
        override fun getItemViewType(position: Int): Int { return HOLDER_GYM }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                HOLDER_GYM -> {
                    val layoutInflater = LayoutInflater.from(viewGroup.context)
                    val view = layoutInflater.inflate(R.layout.list_item_gym, viewGroup, false)
                    GymViewHolder(view)
                }
                else -> {
                    val TAG = "<AuroraBoard><GymsFragment><GymsAdapter><onCreateViewHolder>"
                    val message = "$TAG There is no type that matches the type $viewType."
                    // An unknown view type fails at once, with the type in the message, instead of
                    // returning a holder the adapter can't bind.
                    throw RuntimeException(message)
                }
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val profile = viewModel.profiles[position]
            when (viewHolder) {
                is GymViewHolder -> { viewHolder.bind(profile) }
                else -> {
                    val TAG = "<AuroraBoard><GymsFragment><GymsAdapter><onBindViewHolder>"
                    val message = "$TAG Holder of unknown type for position $position."
                    // A holder that isn't a GymViewHolder also fails at once, naming the position.
                    throw RuntimeException(message)
                }
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.state.observe(this) { this.update() }
        // Called on each fragment creation; the ViewModel's load returns early unless its State is
        // still INITIAL.
        this.viewModel.load(this.requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_gyms, container, false)

        val activity = this.activity
        // The toolbar becomes the action bar only when the host is an AppCompatActivity.
        if (activity is AppCompatActivity) { activity.setSupportActionBar(rootView.findViewById(R.id.toolbar)) }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this.requireContext())
        recyclerView.adapter = this.adapter

        this.spinner = rootView.findViewById(R.id.spinner)

        // The spinner is a new view after onCreateView, so update sets its visibility from the
        // current State at once instead of waiting for the next change.
        this.update()
        return rootView
    }

    private fun update() {
        val state = this.viewModel.state.value

        if (state == GymsViewModel.State.LOADING) {
            this.spinner?.visibility = View.VISIBLE
        } else {
            this.spinner?.visibility = View.GONE
        }

        if (state == GymsViewModel.State.LOADED) {
            // Rows are rebound only on LOADED, which is also the State clearError sets after the
            // dialog's OK.
            this.adapter.notifyDataSetChanged()
        }

        if (state == GymsViewModel.State.FAILED) {
            val builder = AlertDialog.Builder(this.requireContext())

            val alertDialog = builder.create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not load gyms.")
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK"
            ) { dialogInterface: DialogInterface, i: Int -> this.viewModel.clearError() }
            alertDialog.show()
        }
    }

    private fun onGymClicked(profile: Profile) {
    }
}

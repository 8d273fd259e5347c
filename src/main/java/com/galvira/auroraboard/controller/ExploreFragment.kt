/*
 * Runs the explore screen, where a search field and type tabs feed the query and type into
 * ExploreViewModel and a list shows its results. The view model's state LiveData calls update(),
 * which redraws the list and shows either the spinner or the failure text. ExploreAdapter reads
 * viewModel.results directly and picks one of three row holders by the class of each result.
 * Tapping a row hides the keyboard and navigates by action id with an arguments bundle. The first
 * data load happens in onResume, once per view model instance.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.ExploreCircuitResult
import com.galvira.auroraboard.model.ExploreClimbResult
import com.galvira.auroraboard.model.ExploreResult
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import android.content.res.ColorStateList
import android.graphics.Color

class ExploreFragment: Fragment() {

    /**
     * Pairs a tab title with the type string passed to exploreType; the "All" segment carries
     * null.
     */
    private class Segment(val displayName: String, val type: String?)
    /**
     * The tabs are added in this order, so a tab's position is its index in this list.
     */
    private val segments = listOf(
        Segment("All", null),
        Segment("Climbers", "user"),
        Segment("Climbs", "climb"),
        Segment("Circuits", "circuit")
    )

    /**
     * Created on first access and scoped to this fragment, so the query and type outlive a
     * recreated view.
     */
    private val viewModel: ExploreViewModel by lazy {
        Log.d("<AuroraBoard>", "<ExploreFragment> lazy viewModel BEGIN")
        val factory: ExploreViewModel.Factory = ExploreViewModel.Factory()
        ViewModelProvider(this, factory).get(ExploreViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<ExploreFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)
        // The owner is the fragment, not its view, and LiveData delivers only while the owner is
        // at least started. That comes after onCreateView has set the lateinit views that update()
        // uses.
        this.viewModel.state.observe(this, Observer {
            this.update()
        })
        Log.d("<AuroraBoard>", "<ExploreMasterFragment><onCreate> END")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("<AuroraBoard>", "<ExploreFragment><onCreateView> BEGIN")

        val view = inflater.inflate(R.layout.fragment_explore, container, false)

        val activity = this.activity as? AppCompatActivity
        activity?.setSupportActionBar(view.findViewById(R.id.toolbar))

        val searchInput: EditText = view.findViewById(R.id.search_input)
        // The saved query is restored before the watcher is attached, so restoring it does not
        // send a new query.
        searchInput.setText(this.viewModel.query)
        searchInput.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit sends the trimmed text, so typing "  crimp " queries "crimp".
                val query = searchInput.text.toString().trim()
                viewModel.exploreQuery(query)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        searchInput.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The Done key hides the keyboard and consumes the event; any other action returns
                // false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clearFocusedTextEdit()
                    return true
                }
                return false
            }
        })

        val tabs: TabLayout = view.findViewById(R.id.tabs)
        for (segment in this.segments) {
            val tab = tabs.newTab()
            tab.text = segment.displayName
            // Selects the tab whose type equals the view model's current type, for example "climb"
            // selects Climbs. The listener is added only after this loop, so these selections
            // never reach exploreType.
            tabs.addTab(tab, segment.type == this.viewModel.type)
        }
        tabs.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    clearFocusedTextEdit()
                    // The position indexes segments because the tabs were added in list order.
                    val segment: Segment = segments[tab.position]
                    viewModel.exploreType(segment.type)
                }
            }
        })

        this.spinner = view.findViewById(R.id.spinner)

        this.failure = view.findViewById(R.id.failure)

        this.recyclerView = view.findViewById(R.id.recycler_view)
        this.recyclerView.setHasFixedSize(false)
        this.layoutManager = LinearLayoutManager(requireContext())
        this.recyclerView.layoutManager = this.layoutManager
        this.recyclerView.adapter = this.adapter
        // Touching the list dismisses the keyboard; returning false leaves scrolling and row
        // clicks to work as usual.
        this.recyclerView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                clearFocusedTextEdit()
                return false
            }
        })

        Log.d("<AuroraBoard>", "<ExploreFragment><onCreateView> END")
        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<ExploreFragment><onResume> BEGIN")
        super.onResume()
        this.update()
        // The flag is cleared before loading, so later resumes only redraw the results already
        // held instead of loading again.
        if (this.viewModel.requiresDataLoad) {
            this.viewModel.requiresDataLoad = false
            this.viewModel.load()
        }
        Log.d("<AuroraBoard>", "<ExploreFragment><onResume> END")
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<ExploreFragment><update> BEGIN State is " + this.viewModel.state.value)
        // The whole list is redrawn because a state change does not say which rows changed.
        this.adapter.notifyDataSetChanged()
        // The spinner shows only in LOADING and the failure text only in FAILED; any other state
        // hides both.
        this.spinner.visibility = if (this.viewModel.state.value == ExploreViewModel.State.LOADING) View.VISIBLE else View.GONE
        this.failure.visibility = if (this.viewModel.state.value == ExploreViewModel.State.FAILED) View.VISIBLE else View.GONE
        Log.d("<AuroraBoard>", "<ExploreFragment><update> END")
    }

    private fun clearFocusedTextEdit() {
        val view = this.recyclerView
        // Hides the soft keyboard using the list's window token, then asks the list for focus to
        // pull it away from the search field.
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        view.requestFocus()
    }

    /**
     * Navigates by action id, and the profile goes inside the arguments bundle.
     */
    private fun onUserClicked(user: Profile) {
        this.clearFocusedTextEdit()
        val args = ProfileFragmentArgs(user)
        findNavController().navigate(R.id.explore_user_action, args.toBundle())
    }

    private fun onClimbClicked(climb: ExploreClimbResult) {
        this.clearFocusedTextEdit()
        val args = SimpleClimbFragmentArgs(climb.uuid)
        findNavController().navigate(R.id.explore_climb_action, args.toBundle())
    }

    private fun onCircuitClicked(circuit: ExploreCircuitResult) {
        this.clearFocusedTextEdit()
        val args = CircuitFragmentArgs(circuit.uuid)
        findNavController().navigate(R.id.explore_circuit_action, args.toBundle())
    }

    private lateinit var spinner: ProgressBar
    private lateinit var failure: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Built once per fragment rather than per view; a recreated view reattaches the same adapter,
     * which still reads the live results.
     */
    private val adapter = ExploreAdapter()

    private inner class UserViewHolder(
        itemView: View,
        private val onTap: (user: Profile) -> Unit
    ): RecyclerView.ViewHolder(itemView), View.OnClickListener {

        constructor(parent: ViewGroup, onTap: (user: Profile) -> Unit) : this(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.explore_user_result, parent, false), onTap);

        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val verified: ImageView = itemView.findViewById(R.id.verified)
        private val description: TextView = itemView.findViewById(R.id.description)

        // Holds the bound profile for onClick; before the first bind it is null and a tap does
        // nothing.
        private var user: Profile? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(user: Profile) {
            this.user = user
            // Cleared first so a recycled row does not keep the previous climber's avatar while
            // the new one loads.
            this.avatar.clear()
            this.avatar.load(user.avatar)
            this.name.text = user.username
            // isVerified may be null; only an explicit true shows the badge.
            this.verified.visibility = if (user.isVerified == true) View.VISIBLE else View.GONE
            // Only a non-blank name is collected, so a name of "  " or null hides the description
            // line.
            val descriptionParts = ArrayList<String>(listOf())
            user.name?.let {
                if (!it.isBlank()) {
                    descriptionParts.add(it)
                }
            }
            if (descriptionParts.count() > 0) {
                this.description.text = descriptionParts.joinToString(separator = " ")
                this.description.visibility = View.VISIBLE
            } else {
                // The text is reset as well as hidden so a recycled row carries nothing over.
                this.description.text = ""
                this.description.visibility = View.GONE
            }
        }

        override fun onClick(view: View?) {
            this.user?.let { onTap(it) }
        }

    }

    private inner class ClimbViewHolder(
        itemView: View,
        val onTap: (user: ExploreClimbResult) -> Unit
    ): RecyclerView.ViewHolder(itemView), View.OnClickListener {

        constructor(parent: ViewGroup, onTap: (climb: ExploreClimbResult) -> Unit) : this(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.explore_climb_result, parent, false), onTap);

        private val name: TextView = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)

        private var climb: ExploreClimbResult? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(climb: ExploreClimbResult) {
            this.climb = climb
            this.name.text = climb.name

            // Starts as Boulder and switches to Route only when the stored climb type is Route. A
            // setter then appends " • username", which gives for example "Route • name".
            var description: String = this@ExploreFragment.getString(R.string.Boulder)
            val climbType = AllServices.readClimbType(climb.uuid)
            if (climbType == ClimbType.Route) {
                description = this@ExploreFragment.getString(R.string.Route)
            }
            climb.user?.let {
                description += " • ${it.username}"
            }
            this.description.text = description
        }

        override fun onClick(view: View?) {
            this.climb?.let { onTap(it) }
        }

    }

    private inner class CircuitViewHolder(
        itemView: View,
        private val onTap: (circuit: ExploreCircuitResult) -> Unit
    ): RecyclerView.ViewHolder(itemView), View.OnClickListener {

        constructor(parent: ViewGroup, onTap: (circuit: ExploreCircuitResult) -> Unit) : this(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.explore_circuit_result, parent, false), onTap);

        private val name: Chip = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)

        private var circuit: ExploreCircuitResult? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(circuit: ExploreCircuitResult) {
            this.circuit = circuit
            name.text = circuit.name
            // Colors depend on whether the signed-in user owns the circuit; the row background is
            // passed in for the chip to use when they do not.
            setCircuitChipColors(
                mapCircuitColorToDisplayColor(circuit.color),
                circuit.user.id,
                this.name,
                ContextCompat.getColor(requireContext(), R.color.listItemBackground)
            )
            description.text = "Circuit \u2022 ${circuit.user.username}"
        }

        override fun onClick(view: View?) {
            this.circuit?.let { onTap(it) }
        }

    }

    private inner class ExploreAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return viewModel.results.count()
        }

        /**
         * The row kind follows the result's class; an ExploreResult of any other class throws.
         */
        override fun getItemViewType(position: Int): Int {
            val result: ExploreResult = viewModel.results[position]
            if (result is Profile) return HOLDER_USER
            if (result is ExploreClimbResult) return HOLDER_CLIMB
            if (result is ExploreCircuitResult) return HOLDER_CIRCUIT
            throw RuntimeException(
                "ExploreAdapter: getItemViewType: Could not determine view type for position $position."
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == HOLDER_USER) return UserViewHolder(
                parent
            ) { user -> onUserClicked(user) }
            if (viewType == HOLDER_CLIMB) return ClimbViewHolder(
                parent
            ) { climb -> onClimbClicked(climb) }
            if (viewType == HOLDER_CIRCUIT) return CircuitViewHolder(
                parent
            ) { circuit -> onCircuitClicked(circuit) }
            throw RuntimeException(
                "ExploreAdapter: onCreateViewHolder: There is no type that matches the type $viewType."
            )
        }

        /**
         * The holder and the result must be of matching kinds; any other pairing throws instead of
         * binding.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            var result = viewModel.results[position]
            if (holder is UserViewHolder && result is Profile) return holder.bind(result)
            if (holder is ClimbViewHolder && result is ExploreClimbResult) return holder.bind(result)
            if (holder is CircuitViewHolder && result is ExploreCircuitResult) return holder.bind(result)
            throw RuntimeException(
                "ExploreAdapter: onBindViewHolder: Holder of unknown type or holder result type mismatch."
            )
        }

    }

}

/**
 * Color based on circuit and user.
 */
fun setCircuitChipColors(circuitColor: String, circuitUserID: Int, chip: Chip, otherBackgroundColor: Int) {
    // This background is kept unless the signed-in user owns the circuit.
    var backgroundColor = otherBackgroundColor

    // The color arrives without a leading "#", so "3366CC" becomes "#3366CC"; text that is not a
    // valid color makes parseColor throw.
    val color = Color.parseColor("#$circuitColor")
    val textColor: Int
    val session = AllServices.readSession()
    // The owner gets a chip filled with the circuit color and white text. Everyone else, including
    // when there is no session, gets colored text on the passed background. The outline is the
    // circuit color in both cases.
    if (session != null && session.userId == circuitUserID) {
        backgroundColor = color
        textColor = Color.WHITE
    } else {
        textColor = color
    }
    chip.setTextColor(textColor)
    chip.setChipBackgroundColor(ColorStateList.valueOf(backgroundColor))
    chip.setChipStrokeColor(ColorStateList.valueOf(color))
}

/**
 * Holders
 */
private const val HOLDER_USER = 0
/**
 * These view-type ids are returned by getItemViewType and matched in onCreateViewHolder, so they
 * must stay distinct.
 */
private const val HOLDER_CLIMB = 1
private const val HOLDER_CIRCUIT = 2

package com.galvira.auroraboard.controller

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ExploreClimbResult
import com.galvira.auroraboard.model.FeedAscent
import com.galvira.auroraboard.model.FeedLike
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Holders
 */
private const val HOLDER_FOOTER = 0
/**
 * View-type ids for feed list rows. The values must stay distinct.
 */
private const val HOLDER_PROFILE = 1
private const val HOLDER_CLIMB = 2
private const val HOLDER_ASCENT = 3
private const val HOLDER_LIKE = 4

private fun notificationParser(): SimpleDateFormat {
    val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    parser.timeZone = TimeZone.getTimeZone("UTC")
    return parser
}

/**
 * The UI fragment for the feed screen.
 */
class FeedFragment : Fragment() {

    /**
     * The view model to use for this fragment.
     */
    private val viewModel: FeedViewModel by lazy {
        // The provider is scoped to this fragment, so the same view model and its loaded events
        // are reused for as long as the fragment lives.
        val factory = FeedViewModel.Factory()
        ViewModelProvider(this, factory).get(FeedViewModel::class.java)
    }

    /**
     * Button to include climbs.
     */
    private lateinit var climbButton: ImageButton

    /**
     * Button to include climb ascents.
     */
    private lateinit var ascentButton: ImageButton

    /**
     * Button to include climb likes.
     */
    private lateinit var likeButton: ImageButton

    /**
     * Button to include profiles.
     */
    private lateinit var userButton: ImageButton

    /**
     * The adapter that presents the obtained events.
     */
    private val adapter = FeedAdapter()

    /**
     * The [TextView] that displays empty text.
     */
    private lateinit var empty: TextView

    /**
     * The refresh view.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Called when the android constructor is finished.
     * @param savedInstanceState The possibly persisted state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs once per fragment instance, unlike onCreateView, so returning to this screen
        // from the back stack does not load the first page again or add a second observer.
        super.onCreate(savedInstanceState)

        // Observe view model.
        viewModel.state.observe(this, Observer { update() })

        // Obtain first page.
        viewModel.load()
    }

    /**
     * Called when the UI is ready to be created.
     * @param inflater The android inflater.
     * @param container Optional ViewGroup.
     * @param savedInstanceState The possibly persisted state.
     * @return The fragment view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Create view.
        val view = inflater.inflate(R.layout.fragment_feed, container, false)

        // Set toolbar.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)

        // Obtain buttons.
        climbButton = view.findViewById(R.id.climb_button)
        // These type strings must match the ones that update() checks when it picks each button's
        // enabled or disabled icon.
        climbButton.setOnClickListener { viewModel.toggleType("climb") }
        ascentButton = view.findViewById(R.id.ascent_button)
        ascentButton.setOnClickListener { viewModel.toggleType("ascent") }
        likeButton = view.findViewById(R.id.like_button)
        likeButton.setOnClickListener { viewModel.toggleType("like") }
        userButton = view.findViewById(R.id.user_button)
        userButton.setOnClickListener { viewModel.toggleType("user") }

        // Show empty text.
        empty = view.findViewById(R.id.empty)

        // Set refresh list.
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        // The layout sets its own spinner before calling this listener, so onRefresh() has to
        // clear it when no refresh is started.
        swipeRefresh.setOnRefreshListener { this.onRefresh() }

        // Set recycler view.
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // A direction of 1 means downward, so this fires when the list is at its bottom.
                // Waiting for the idle state requests the next page once per stop instead of on
                // every scroll event during a fling.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.load()
                }
            }
        })

        // This brings the toggle icons, footer and empty text in line with the current state
        // whenever the view is recreated. The observer only delivers values once the fragment is
        // started, which is after this method has set the views.
        update()
        return view
    }

    /**
     * Updates the UI according to the view model.
     */
    private fun update() {

        // Store state.
        val state = viewModel.state.value

        // Set buttons.
        climbButton.setImageResource(
            if (viewModel.parameters.types.contains("climb")) R.drawable.ic_what_climb
            else R.drawable.ic_what_climb_disabled
        )
        ascentButton.setImageResource(
            if (viewModel.parameters.types.contains("ascent")) R.drawable.ic_what_checkmark
            else R.drawable.ic_what_checkmark_disabled
        )
        likeButton.setImageResource(
            if (viewModel.parameters.types.contains("like")) R.drawable.ic_what_like
            else R.drawable.ic_what_like_disabled
        )
        userButton.setImageResource(
            if (viewModel.parameters.types.contains("user")) R.drawable.ic_what_user
            else R.drawable.ic_what_user_disabled
        )

        // Update refreshing view.
        if (state != FeedViewModel.State.REFRESHING) {
            // The swipe indicator is cleared in every state except REFRESHING, so a refresh that
            // ends as LOADED, FAILED or anything else stops the spinner.
            swipeRefresh.isRefreshing = false
        }

        // Update recycler view.
        if (state == FeedViewModel.State.LOADED)
            // The footer is always the last item, so in states other than LOADED only it is
            // redrawn to show or hide its loading spinner.
            adapter.notifyDataSetChanged()
        else
            adapter.notifyItemChanged(adapter.itemCount - 1)

        // Handle empty text.
        if (state == FeedViewModel.State.INITIAL || state == FeedViewModel.State.LOADING) {
            // The empty text stays hidden before and during the first load, so it does not flash
            // up before any events have arrived.
            empty.visibility = View.GONE
        } else {
            if (viewModel.events.size < 1)
                empty.visibility = View.VISIBLE
            else
                empty.visibility = View.GONE
        }

        // Handle error state.
        if (state == FeedViewModel.State.FAILED) {
            // This dialog is raised every time update() sees FAILED. clearError() is called right
            // after it is shown.
            val alert = AlertDialog.Builder(requireContext()).create()
            alert.setTitle("Alert")
            alert.setMessage("Could not load notifications.")

            alert.setButton(
                DialogInterface.BUTTON_POSITIVE, "OK", DialogInterface.OnClickListener { dialog, which ->
                    // Do nothing
                })

            alert.show()

            viewModel.clearError()
        }
    }

    /**
     * Called when the UI should be refreshed.
     */
    private fun onRefresh() {
        // A refresh is refused while a load or refresh is already running, so two requests never
        // overlap.
        if (viewModel.state.value != FeedViewModel.State.LOADING && viewModel.state.value != FeedViewModel.State.REFRESHING) {
            viewModel.refresh()
        } else {
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Called when a profile was clicked.
     * @param profile The selected profile.
     */
    private fun onProfileClicked(profile: Profile) {
        val arguments = ProfileFragmentArgs(profile).toBundle()
        findNavController().navigate(R.id.feed_user_action, arguments)
    }

    /**
     * Called when a climb was clicked.
     * @param climb The selected climb.
     */
    private fun onClimbClicked(climb: ExploreClimbResult) {
        val arguments = SimpleClimbFragmentArgs(climb.uuid).toBundle()
        findNavController().navigate(R.id.feed_climb_action, arguments)
    }

    /**
     * The [RecyclerView] ViewHolder base that renders notifications.
     */
    abstract inner class NotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * The date parser.
         */
        private val parser: SimpleDateFormat by lazy { notificationParser() }

        /**
         * The avatar view.
         */
        private val avatar = itemView.findViewById<AvatarView>(R.id.avatar)

        /**
         * The icon view.
         */
        private val whatView = itemView.findViewById<ImageView>(R.id.what)

        /**
         * The description of the notification.
         */
        protected val description = itemView.findViewById<TextView>(R.id.description)

        /**
         * The time of the notification.
         */
        private val time = itemView.findViewById<TextView>(R.id.time)

        /**
         * Called to get what icon should be presented with the notification description.
         */
        abstract fun getWhat(): Int?

        /**
         * Updates the view with the given profile and date text.
         * @param profile The profile that created the event.
         * @param createdAt The date of the event.
         */
        fun bind(profile: Profile?, createdAt: String?) {

            // Handle avatar.
            avatar.clear()
            // The avatar is cleared before loading because a recycled holder would otherwise keep
            // showing the previous profile's image until the new one arrives.
            avatar.load(profile?.avatar)

            // Handle icon.
            val what = getWhat()
            // Holders are recycled, so the icon is always overwritten. A null icon is replaced
            // with a transparent image rather than being left as it was.
            if (what != null)
                whatView.setImageResource(what)
            else
                whatView.setImageResource(android.R.color.transparent)

            // Handle time.
            var relativeTime = createdAt ?: ""
            // A null or blank createdAt leaves the time label empty.
            if (!relativeTime.isBlank()) {
                val date = parser.parse(relativeTime, ParsePosition(0))
                if (date != null) {
                    // The text is relative to now, at a resolution of seconds. For example, an
                    // event from 90 seconds ago reads as "1 minute ago".
                    relativeTime = DateUtils.getRelativeTimeSpanString(
                        date.time,
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS
                    ).toString()
                }
            }
            time.text = relativeTime
        }
    }

    /**
     * The [RecyclerView] ViewHolder that renders profiles.
     */
    private inner class ProfileViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {

        /**
         * The icon for this holder.
         */
        private val what = R.drawable.ic_what_user

        /**
         * The profile of this holder.
         */
        private var profile: Profile? = null

        /**
         * Constructor for this view holder.
         * @param itemView The base view.
         */
        init {
            // Clicks that arrive before the first bind find profile still null and do nothing.
            itemView.setOnClickListener(this)
        }

        /**
         * Called to get what icon should be presented with the notification description.
         */
        override fun getWhat(): Int? {
            return what
        }

        /**
         * Updates the view with the given profile.
         * @param profile The profile to use.
         */
        fun bind(profile: Profile) {
            super.bind(profile, profile.createdAt)

            // Store profile.
            this.profile = profile

            // Set description.
            val username = profile.username
            // The username sits at the start of the text, so bolding 0 until username.length
            // covers exactly the name.
            val spannable = SpannableStringBuilder("${username} joined")
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), 0, username.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            description.text = spannable
        }

        /**
         * Called if the view is clicked.
         * @param v The clicked view.
         */
        override fun onClick(v: View) {
            if (profile != null)
                onProfileClicked(profile!!)
        }
    }

    /**
     * The [RecyclerView] ViewHolder that renders climbs.
     */
    private inner class ClimbViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {

        /**
         * The icon for this holder.
         */
        private val what = R.drawable.ic_what_climb

        /**
         * The climb of this holder.
         */
        private var climb: ExploreClimbResult? = null

        /**
         * Constructor for this view holder.
         * @param itemView The base view.
         */
        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Called to get what icon should be presented with the notification description.
         */
        override fun getWhat(): Int? {
            return what
        }

        /**
         * Updates the view with the given climb.
         * @param climb The climb to use.
         */
        fun bind(climb: ExploreClimbResult) {
            super.bind(climb.user, climb.createdAt)

            // Store climb.
            this.climb = climb

            // Set description.
            val username = climb.user?.username ?: ""
            val name = climb.name
            // The climb name is bolded from builder.length to the end, so builder must hold
            // everything that comes before it. For "ana" and "X" this gives "ana set boulder X",
            // with spans 0–3 and 16–17. An empty username gives a zero-length first span.
            var builder = "$username set "
            // This local value shadows the climb property. The property keeps the feed result used
            // for navigation, while this value only decides the route or boulder wording. If the
            // climb is not found, that word is left out.
            val climb = AllServices.readClimb(climb.uuid)
            if (climb != null)
                builder += "${if (climb.isRoute()) "route" else "boulder"} "
            val spannable = SpannableStringBuilder(builder + name)
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), 0, username.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), builder.length, spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            description.text = spannable
        }

        /**
         * Called if the view is clicked.
         * @param v The clicked view.
         */
        override fun onClick(v: View) {
            if (climb != null)
                onClimbClicked(climb!!)
        }
    }

    /**
     * The [RecyclerView] ViewHolder that renders ascents.
     */
    inner class AscentViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {

        /**
         * The icon for this holder.
         */
        private var what: Int? = R.drawable.ic_what_checkmark

        /**
         * The climb ascent of this holder.
         */
        private var ascent: FeedAscent? = null

        /**
         * The color to set for the stars.
         */
        private val starColor by lazy {
            // This is lazy so the context is only read on the first bind, after the holder has
            // been attached to this fragment.
            val resourceColor = ContextCompat.getColor(this@FeedFragment.requireContext(), R.color.colorClimbScreen)
            // 80% opacity: 255 × 0.8 = 204.
            val alphaValue = (255 * 0.8).roundToInt()
            return@lazy Color.argb(alphaValue,
                Color.red(resourceColor),
                Color.green(resourceColor),
                Color.blue(resourceColor))
        }

        /**
         * The label that shows the difficulty grade.
         */
        private val difficulty = itemView.findViewById<TextView>(R.id.difficulty)

        /**
         * The view of the first star.
         */
        private val firstStar = itemView.findViewById<ImageView>(R.id.first_star)

        /**
         * The view of the second star.
         */
        private val secondStar = itemView.findViewById<ImageView>(R.id.second_star)

        /**
         * The view of the third star.
         */
        private val thirdStar = itemView.findViewById<ImageView>(R.id.third_star)

        /**
         * The label that shows extra information.
         */
        private val extraInfo = itemView.findViewById<TextView>(R.id.extra_info)

        /**
         * Constructor for this view holder.
         * @param itemView The base view.
         */
        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Called to get what icon should be presented with the notification description.
         */
        override fun getWhat(): Int? {
            return what
        }

        /**
         * Updates the view with the given climb ascent.
         * @param ascent The climb ascent to use.
         */
        fun bind(ascent: FeedAscent) {
            // The icon must be chosen before super.bind(), because that call reads getWhat(). It
            // is a var because a mirrored ascent swaps the checkmark icon.
            what = if (ascent.isMirror)
                R.drawable.ic_what_checkmark_mirror
            else
                R.drawable.ic_what_checkmark
            super.bind(ascent.user, ascent.createdAt)
            
            // Store climb.
            this.ascent = ascent

            // Set description.
            val username = ascent.user.username ?: ""
            val name = ascent.climb.name
            var builder = "$username ticked "
            val session = AllServices.readSession()
            val profileID = session?.userId
            val climb = AllServices.readClimb(ascent.climb.uuid)
            // "your " is added only when a session exists and the locally known climb was set by
            // the signed-in user. Without a session or a local climb, the sentence stays neutral.
            if (profileID != null && climb != null && climb.setterId == profileID)
                builder += "your "
            if (climb != null)
                builder += "${if (climb.isRoute()) "route" else "boulder"} "
            val spannable = SpannableStringBuilder(builder + name)
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), 0, username.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), builder.length, spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            description.text = spannable

            // Set difficulty.
            val grade = AllServices.readDifficultyGrade(ascent.difficulty)
            // A route uses the route grade name. An unknown climb falls back to the boulder name,
            // and an unknown grade shows "?".
            val difficultyText = grade?.let { difficultyGrade ->
                if (climb != null && climb.isRoute())
                    difficultyGrade.routeName
                else
                    difficultyGrade.boulderName
            } ?: "?"
            difficulty.text = "${difficultyText} "

            // Set stars.
            val quality = ascent.quality
            // The stars fill cumulatively: quality 2 fills the first two. A quality of 0 or below
            // leaves all three empty, and anything above 3 fills all three.
            firstStar.setImageResource(if (quality >= 1) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            secondStar.setImageResource(if (quality >= 2) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            thirdStar.setImageResource(if (quality >= 3) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            // The filter is reapplied on every bind so each star is tinted with the same
            // semi-transparent screen colour.
            firstStar.setColorFilter(starColor)
            secondStar.setColorFilter(starColor)
            thirdStar.setColorFilter(starColor)

            // Set angle and attempt count.
            var extraText = " @ ${ascent.angle}°"
            val attempt = AllServices.readAttempt(ascent.attemptID)
            if (attempt != null) {
                // An attempt whose id is 1 is shown as "Flash⚡" in place of its name. An attempt
                // that cannot be found adds nothing after the angle.
                if (attempt.id == 1)
                    extraText += " Flash⚡"
                else
                    extraText += " ${attempt.name}"
            }
            extraInfo.text = extraText
        }

        /**
         * Called if the view is clicked.
         * @param v The clicked view.
         */
        override fun onClick(v: View) {
            if (ascent != null)
                onClimbClicked(ascent!!.climb)
        }
    }

    /**
     * The [RecyclerView] ViewHolder that renders like.
     */
    private inner class LikeViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {

        /**
         * The icon for this holder.
         */
        private val what = R.drawable.ic_what_like

        /**
         * The climb like of this holder.
         */
        private var like: FeedLike? = null

        /**
         * Constructor for this view holder.
         * @param itemView The base view.
         */
        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Called to get what icon should be presented with the notification description.
         */
        override fun getWhat(): Int? {
            return what
        }

        /**
         * Updates the view with the given climb like.
         * @param like The climb like to use.
         */
        fun bind(like: FeedLike) {
            super.bind(like.user, like.createdAt)

            // Store climb.
            this.like = like

            // Set description.
            val username = like.user.username ?: ""
            val name = like.climb.name
            var builder = "$username liked "
            val session = AllServices.readSession()
            val profileID = session?.userId
            val climb = AllServices.readClimb(like.climb.uuid)
            // The same "your" and route or boulder wording rules apply here as for ascents.
            if (profileID != null && climb != null && climb.setterId == profileID)
                builder += "your "
            if (climb != null)
                builder += "${if (climb.isRoute()) "route" else "boulder"} "
            val spannable = SpannableStringBuilder(builder + name)
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), 0, username.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.BOLD), builder.length, spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            description.text = spannable
        }

        /**
         * Called if the view is clicked.
         * @param v The clicked view.
         */
        override fun onClick(v: View) {
            if (like != null)
                onClimbClicked(like!!.climb)
        }
    }

    /**
     * The [RecyclerView] ViewHolder that renders the current state.
     */
    private inner class FooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * The loading spinner.
         */
        val spinner = itemView.findViewById<ProgressBar>(R.id.loading)!!

        /**
         * Updates this view.
         */
        fun bind() {
            // The spinner appears only during LOADING. During REFRESHING the swipe indicator shows
            // progress instead.
            if (viewModel.state.value == FeedViewModel.State.LOADING)
                spinner.visibility = View.VISIBLE
            else
                spinner.visibility = View.GONE
        }
    }

    /**
     * The feed view item adapter.
     */
    private inner class FeedAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Gets the number of events.
         * @return The number of events.
         */
        override fun getItemCount(): Int {
            // The extra item is the footer, so even an empty feed has one item.
            return viewModel.events.size + 1
        }

        /**
         * Called to get what type the given item should be rendered as.
         * @param position The position of the requested item.
         * @return The item view type.
         */
        override fun getItemViewType(position: Int): Int {
            // The position equal to events.size is the footer slot added in getItemCount().
            if (position == viewModel.events.size)
                return HOLDER_FOOTER
            val event = viewModel.events[position]
            if (event is Profile)
                return HOLDER_PROFILE
            else if (event is ExploreClimbResult)
                return HOLDER_CLIMB
            else if (event is FeedAscent)
                return HOLDER_ASCENT
            else if (event is FeedLike)
                return HOLDER_LIKE
            // Any event that is not one of the four feed types is rejected here, before a holder
            // is created for it.
            throw RuntimeException("<AuroraBoard><FeedFragment><FeedAdapter><getItemViewType> Could not determine view type for position ${position}.")
        }

        /**
         * Called to create a new ViewHolder for this RecyclerView type.
         * @param parent The base ViewGroup.
         * @param viewType The view type of the new View.
         * @return The new ViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == HOLDER_FOOTER) {
                // Profile, climb and like entries share one layout. Only ascents need the layout
                // that has the difficulty, star and extra-info views.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_climbs_footer, parent, false)
                return FooterViewHolder(view)
            } else if (viewType == HOLDER_PROFILE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
                return ProfileViewHolder(view)
            } else if (viewType == HOLDER_CLIMB) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
                return ClimbViewHolder(view)
            } else if (viewType == HOLDER_ASCENT) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification_ascent, parent, false)
                return AscentViewHolder(view)
            } else if (viewType == HOLDER_LIKE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
                return LikeViewHolder(view)
            }
            throw RuntimeException("<AuroraBoard><FeedFragment><FeedAdapter><onCreateViewHolder> There is no type that matches the type ${viewType}.")
        }

        /**
         * Called by RecyclerView to display the data at the specified position.
         * @param holder The ViewHolder which should be updated to represent the contents of the item.
         * @param position The position of the item within the adapter's data set.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The footer is checked first because its position equals events.size, and indexing
            // events there would be out of range.
            if (holder is FooterViewHolder) {
                holder.bind()
            } else {
                val event = viewModel.events[position]
                if (holder is ProfileViewHolder) {
                    if (event is Profile)
                        holder.bind(event)
                } else if (holder is ClimbViewHolder) {
                    if (event is ExploreClimbResult)
                        holder.bind(event)
                } else if (holder is AscentViewHolder) {
                    if (event is FeedAscent)
                        holder.bind(event)
                } else if (holder is LikeViewHolder) {
                    if (event is FeedLike)
                        holder.bind(event)
                } else throw RuntimeException("<AuroraBoard><FeedFragment><FeedAdapter><onBindViewHolder> Holder of unknown type or holder event type mismatch for position ${position}.")
            }
        }
    }
}

/*
 * Shows one user's profile as a single scrolling list whose rows come from the view model's items:
 * a header, a logbook row, circuit rows and wall rows, each drawn by a holder type chosen from the
 * item's class. The view model is built lazily from a "profile" argument or, without one, from the
 * signed-in user found through the stored session. Every change to its state LiveData runs
 * update(), which refreshes the toolbar, rebinds all rows and shows a one-time alert for a failed
 * load or follow save. onResume decides whether to load again. Taps in the rows lead to navigation
 * destinations, other activities or external map, dialer, email and browser intents.
 */
package com.galvira.auroraboard.controller

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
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
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileCircuit
import com.galvira.auroraboard.model.ProfileLogbook
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.AvatarView
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.chip.Chip
import java.net.MalformedURLException
import java.net.URL

/**
 * A fragment for viewing and editing a user profile.
 */
class ProfileFragment : Fragment() {
	/**
	 * Holds no copy of the data: every call reads viewModel.items, so only the
	 * notifyDataSetChanged in update() makes it show new items.
	 */
	private val adapter = ProfileAdapter()
	/**
	 * Lazy because fragment arguments are only attached after construction, so they can be read
	 * only on first use, which is the observe call in onCreate. Throws when there is neither a
	 * "profile" argument nor a session and stored user, so such a fragment fails in onCreate.
	 */
	internal val viewModel by lazy {
		val arguments = arguments
		val profile = if (arguments != null && arguments.containsKey("profile")) {
			arguments.getSerializable("profile") as Profile
		} else {
			val session = AllServices.readSession()
				?: throw Exception("<ProfileFragment><viewModel> Could not find session.")
			val user =
				AllServices.readUser(session.userId)
					?: throw Exception("<ProfileFragment><viewModel> Could not find user.")
			Profile(user.id, user.username)
		}

		// ViewModelProvider keyed to this fragment returns the same ProfileViewModel across
		// configuration changes and calls the factory only when none exists yet, so the profile
		// chosen above matters only the first time.
		val viewModelFactory = ProfileViewModel.Factory(profile)
		ViewModelProvider(this, viewModelFactory).get(ProfileViewModel::class.java)
	}

	/**
	 * Set in onCreateView. update() uses safe calls, so a state change that arrives before the
	 * view exists just skips them.
	 */
	private var usernameView: TextView? = null
	private var verifiedView: ImageView? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setHasOptionsMenu(true)

		// Observed with the fragment, not its view, as lifecycle owner, so it is registered once
		// per fragment instance and can call update() before onCreateView has run.
		viewModel.state.observe(this, Observer { update() })
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.fragment_profile, container, false)
		val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
		usernameView = toolbar.findViewById(R.id.username)
		verifiedView = toolbar.findViewById(R.id.verified)
		(activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
		val args = arguments
		if (args != null && args.containsKey("profile")) {
			(activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		}

		val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
		// The number of rows changes as data loads, so the list is not declared fixed in size.
		recyclerView.setHasFixedSize(false)

		val layoutManager = LinearLayoutManager(requireContext())
		recyclerView.layoutManager = layoutManager

		recyclerView.adapter = adapter

		return view
	}

	override fun onResume() {
		Log.d("<AuroraBoard>", "<ProfileFragment><onResume> BEGIN")

		super.onResume()

		// Draws the current state first, so the screen is filled from any data already held before
		// a load is started.
		update()

		val session = AllServices.readSession()
		// Without a session nothing loads. The signed-in user's own profile reloads on every
		// resume, so changes made in the activities started from this screen can show on return.
		// Another user's profile loads only while requiresDataLoad is set. The flag is cleared
		// before load() is called.
		if (session != null && (viewModel.requiresDataLoad || session.userId == viewModel.profile.id)) {
			viewModel.requiresDataLoad = false

			viewModel.load()
		}

		Log.d("<AuroraBoard>", "<ProfileFragment><onResume> END")
	}

	private fun update() {
		val state = viewModel.state.value

		usernameView?.text = viewModel.profile.username
		verifiedView?.visibility =
			if (viewModel.profile.isVerified == true) View.VISIBLE else View.GONE

		// Rebinds every row. The header reads the state itself to choose between spinners and
		// buttons.
		adapter.notifyDataSetChanged()

		// Each failure state shows its alert and then clears the error. Without clearError the
		// state would stay the same, and the next update() call, for example from onResume, would
		// show the same alert again.
		if (viewModel.state.value == ProfileViewModel.State.LOAD_FAILED) {
			val dialog = AlertDialog.Builder(requireContext()).create()
			dialog.setTitle("Alert")
			dialog.setMessage("Could not load data.")
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
			dialog.show()

			viewModel.clearError()
		}

		if (viewModel.state.value == ProfileViewModel.State.SAVE_FOLLOW_FAILED) {
			val dialog = AlertDialog.Builder(requireContext()).create()
			dialog.setTitle("Alert")
			dialog.setMessage("Could not save data.")
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
			dialog.show()

			viewModel.clearError()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)

		inflater.inflate(R.menu.fragment_profile, menu)

		// Only profile owner can create circuit or access settings
		val session = AllServices.readSession()
		// Without a session, or on someone else's profile, the two owner-only items are removed
		// after inflating.
		if (session == null || session.userId != viewModel.profile.id) {
			menu.removeItem(R.id.create_circuit)
			menu.removeItem(R.id.settings)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.create_circuit -> {
				onCreateCircuitClicked()
				true
			}

			R.id.settings -> {
				onSettingsClicked()
				true
			}

			else -> {
				super.onOptionsItemSelected(item)
			}
		}
	}

	internal fun onEditClicked() {
		// Passes the profile as currently held, which may still be the minimal one built from id
		// and username if no load has finished.
		val intent = EditProfileActivity.startIntent(viewModel.profile)
		startActivity(intent)
	}

	private fun onCreateCircuitClicked() {
		// A new, empty CircuitDetails, opened with the create title.
		val circuit = CircuitDetails()
		val intent = EditCircuitActivity.startIntent(R.string.Create_Circuit, circuit)
		startActivity(intent)
	}

	private fun onSettingsClicked() {
		val intent = SettingsActivity.startIntent()
		startActivity(intent)
	}

	internal fun onLocationClicked() {
		Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> BEGIN")

		// Returns without doing anything when there is no gym or the gym has no location text,
		// matching the header, which hides the location row in those cases.
		val gym = viewModel.profile.gym
		if (gym == null) {
			Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END Gym is null. Bailing out.")
			return
		}

		val gymLocation = gym.getLocation()
		if (gymLocation == null) {
			Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END Gym location is null. Bailing out.")
			return
		}

		// Coordinates are only used when both are present
		val gymLat = if (gym.longitude != null) gym.latitude ?: 0.0 else 0.0
		// For example, latitude 47.5 with a null longitude gives gymLat 0.0 and gymLon 0.0, so the
		// URI becomes geo:0.0,0.0 and only the q query describes the place.
		val gymLon = if (gym.latitude != null) gym.longitude ?: 0.0 else 0.0
		val name = viewModel.profile.name
		// With name "North Wall" and location "Main St 5", this gives "North Wall, Main St 5". It
		// is encoded so spaces and commas stay inside the q parameter.
		val location = if (name.isNullOrBlank()) gymLocation else name + ", " + gymLocation
		val uri = Uri.parse("geo:${gymLat},${gymLon}?q=${Uri.encode(location)}")
		val intent = Intent(Intent.ACTION_VIEW, uri)
		// Limits the intent to the one package named. If that app is missing, startActivity throws
		// ActivityNotFoundException, and the catch below turns it into a toast.
		intent.setPackage("com.google.android.apps.maps")
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(activity, R.string.Could_not_open_map, Toast.LENGTH_LONG).show()
		}

		Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END")
	}

	internal fun onPhoneNumberClicked() {
		Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> BEGIN")

		val gym = viewModel.profile.gym
		if (gym == null) {
			Log.d(
				"<AuroraBoard>",
				"<ProfileFragment><onPhoneNumberClicked> END Gym is null. Bailing out."
			)
			return
		}

		val gymPhoneNumber = gym.phoneNumber
		if (gymPhoneNumber == null) {
			Log.d(
				"<AuroraBoard>",
				"<ProfileFragment><onPhoneNumberClicked> END Gym phone number is null. Bailing out."
			)
			return
		}

		// ACTION_DIAL only opens the dialer with the number filled in. It places no call.
		val uri = Uri.parse("tel:$gymPhoneNumber")
		val intent = Intent(Intent.ACTION_DIAL, uri)
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(activity, R.string.Could_not_dial_phone, Toast.LENGTH_LONG).show()
		}

		Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> END")
	}

	internal fun onEmailAddressClicked() {
		Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> BEGIN")

		val gym = viewModel.profile.gym
		if (gym == null) {
			Log.d(
				"<AuroraBoard>",
				"<ProfileFragment><onEmailAddressClicked> END Gym is null. Bailing out."
			)
			return
		}

		val gymEmailAddress = gym.emailAddress
		if (gymEmailAddress == null) {
			Log.d(
				"<AuroraBoard>",
				"<ProfileFragment><onEmailAddressClicked> END Gym email address is null. Bailing out."
			)
			return
		}

		// A mailto URI with ACTION_SENDTO reaches only apps that handle that scheme. The subject
		// is the encoded app name, and the address is inserted as stored.
		val uri = Uri.parse("mailto:$gymEmailAddress?subject=" + Uri.encode(getString(R.string.app_name)))
		val intent = Intent(Intent.ACTION_SENDTO, uri)
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(activity, R.string.Could_not_compose_email, Toast.LENGTH_LONG).show()
		}

		Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> END")
	}

	internal fun onHomepageURLClicked() {
		Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> BEGIN")

		val gym = viewModel.profile.gym
		if (gym == null) {
			Log.d(
				"<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END Gym is null. Bailing out."
			)
			return
		}

		val gymHomepageURL = gym.homepageURL
		if (gymHomepageURL == null) {
			Log.d(
				"<AuroraBoard>",
				"<ProfileFragment><onHomepageURLClicked> END Gym homepage URL is null. Bailing out."
			)
			return
		}

		// Opens the full stored address. The header shows only its host.
		val uri = Uri.parse(gymHomepageURL)
		val intent = Intent(Intent.ACTION_VIEW, uri)
		try {
			startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(activity, R.string.Could_not_open_web_page, Toast.LENGTH_LONG).show()
		}

		Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END")
	}

	internal fun onFollowersClicked() {
		// Followers and followees open the same destination and differ only in the FollowsType. A
		// null isVerified is passed as false.
		val args =
			FollowsFragmentArgs(
				FollowsType.FOLLOWERS,
				viewModel.profile.id,
				viewModel.profile.username,
				viewModel.profile.isVerified ?: false
			)

		findNavController().navigate(R.id.follows_action, args.toBundle())
	}

	internal fun onFolloweesClicked() {
		val args =
			FollowsFragmentArgs(
				FollowsType.FOLLOWEES,
				viewModel.profile.id,
				viewModel.profile.username,
				viewModel.profile.isVerified ?: false
			)

		findNavController().navigate(R.id.follows_action, args.toBundle())
	}

	private fun onLogbookClicked() {
		val logbookArgs =
			LogbookMasterFragmentArgs(
				viewModel.profile.id,
				viewModel.profile.username,
				viewModel.profile.isVerified ?: false
			)
		findNavController().navigate(R.id.logbook_action, logbookArgs.toBundle())
	}

	private fun onCircuitClicked(circuit: ProfileCircuit) {
		val circuitArgs = CircuitFragmentArgs(circuit.uuid)
		findNavController().navigate(R.id.circuit_action, circuitArgs.toBundle())
	}

	private fun onWallClicked(wall: Wall) {
		// Records the wall as recently used before leaving this screen.
		AllServices.cacheRecentlyUsedWall(wall)

		val viewModel = WallClimbsViewModel(wall)
		// The destination receives only this ID, so it must fetch the view model from the same
		// ViewModelCache.
		val viewModelID = ViewModelCache.cacheViewModel(viewModel)
		val args = WallClimbsMasterFragmentArgs(viewModelID)

		findNavController().navigate(R.id.wall_climbs_action, args.toBundle())
	}

	/**
	 * Binds the Profile item. As an inner class, it reads the fragment's viewModel directly for
	 * loading, saving and visibility decisions.
	 */
	internal inner class HeaderViewHolder(itemView: View) :
		RecyclerView.ViewHolder(itemView) {
		private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
		private val name: TextView = itemView.findViewById(R.id.name)
		private val privacy: TextView = itemView.findViewById(R.id.privacy)
		private val follow: Button = itemView.findViewById(R.id.follow)
		private val followSpinner: ProgressBar = itemView.findViewById(R.id.follow_spinner)
		private val social: View = itemView.findViewById(R.id.social)
		private val followers: TextView = itemView.findViewById(R.id.followers)
		private val followees: TextView = itemView.findViewById(R.id.followees)
		private val editProfile: Button = itemView.findViewById(R.id.edit_profile)
		private val gym: View = itemView.findViewById(R.id.gym)
		private val gymLocation: TextView = itemView.findViewById(R.id.gym_location)
		private val gymPhoneNumber: TextView = itemView.findViewById(R.id.gym_phone_number)
		private val gymEmailAddress: TextView = itemView.findViewById(R.id.gym_email_address)
		private val gymHomepageURL: TextView = itemView.findViewById(R.id.gym_homepage_url)
		private val spinner: ProgressBar = itemView.findViewById(R.id.spinner)

		/**
		 * The follow request the button will send. bind() prepares it, and if any of the three is
		 * null, a tap does nothing.
		 */
		var followeeID: Int? = null
		var followerID: Int? = null
		var followState: Follow.State? = null

		init {
			// Reads the fields at tap time, so it sends whatever the most recent bind() prepared.
			follow.setOnClickListener {
				val followee = followeeID
				val follower = followerID
				val state = followState
				if (followee != null && follower != null && state != null) {
					viewModel.saveFollow(followee, follower, state)
				}
			}

			followers.setOnClickListener {
				Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder> Followers clicked.")
				onFollowersClicked()
			}

			followees.setOnClickListener {
				Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder> Followees clicked.")
				onFolloweesClicked()
			}

			editProfile.setOnClickListener { onEditClicked() }

			gymLocation.setOnClickListener {
				Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder> Gym location clicked.")
				onLocationClicked()
			}

			gymPhoneNumber.setOnClickListener { onPhoneNumberClicked() }

			gymEmailAddress.setOnClickListener { onEmailAddressClicked() }

			gymHomepageURL.setOnClickListener { onHomepageURLClicked() }
		}

		fun bind(profile: Profile) {
			if (viewModel.showAvatar) {
				avatar.load(profile.avatar)
			} else {
				avatar.clear()
			}

			// Holds at most one entry here. An empty list hides the name view.
			val names: MutableList<String> = ArrayList()

			val otherName = profile.name
			if (otherName != null && !otherName.isBlank()) {
				names.add(otherName)
			}

			if (names.size > 0) {
				name.text = names.joinToString(" ")
				name.visibility = View.VISIBLE
			} else {
				name.text = ""
				name.visibility = View.GONE
			}

			// Shown only when isPublic is explicitly false. A null value hides the label.
			if (profile.isPublic == false) {
				privacy.visibility = View.VISIBLE
			} else {
				privacy.visibility = View.GONE
			}

			// While a follow save is in flight, the spinner takes the button's place, which also
			// stops repeat taps.
			if (viewModel.state.value == ProfileViewModel.State.SAVING_FOLLOW) {
				followSpinner.visibility = View.VISIBLE
				follow.visibility = View.GONE
			} else {
				followSpinner.visibility = View.GONE

				val session = AllServices.readSession()
				val userId = session?.userId
				var followTextId: Int?
				val followVisibility: Int

				// Reset before deciding, so a rebound holder never keeps a request prepared for an
				// earlier state.
				followTextId = null
				followeeID = null
				followerID = null
				followState = null

				// The button is hidden before data has loaded, without a session, on the user's
				// own profile, and for any followeeState other than the four listed. For example,
				// with followeeState NONE and followerState ACCEPTED, the label is Follow_Back and
				// a tap sends saveFollow(profile.id, userId, PENDING). With followeeState PENDING,
				// the label is Requested and a tap sends UNFOLLOWED.
				if (!viewModel.hasLoaded || userId == null) {
					followVisibility = View.GONE
				} else if (userId != profile.id) {
					when (profile.followeeState) {
						Follow.State.NONE, Follow.State.UNFOLLOWED -> {
							followTextId = if (profile.followerState == Follow.State.ACCEPTED) {
								R.string.Follow_Back
							} else {
								R.string.Follow
							}

							followeeID = profile.id
							followerID = userId
							followState = Follow.State.PENDING
							followVisibility = View.VISIBLE
						}
						Follow.State.PENDING, Follow.State.ACCEPTED -> {
							followTextId = if (profile.followeeState == Follow.State.PENDING) {
								R.string.Requested
							} else {
								R.string.Following
							}

							followeeID = profile.id
							followerID = userId
							followState = Follow.State.UNFOLLOWED
							followVisibility = View.VISIBLE
						}
						else -> {
							followVisibility = View.GONE
						}
					}
				} else {
					followVisibility = View.GONE
				}

				// An empty label appears only in the cases where the button is hidden anyway.
				follow.text = if (followTextId != null) getString(followTextId) else ""
				follow.visibility = followVisibility
			}

			val session = AllServices.readSession()
			// The edit button shows only after a load has finished and only on the signed-in
			// user's own profile. With no session it stays hidden.
			editProfile.visibility = session?.userId
				?.let {
					if (viewModel.hasLoaded && it == profile.id) View.VISIBLE else View.GONE
				}
				?: View.GONE

			// Only the visibility of the social block is decided here.
			social.visibility = if (profile.social == null) View.GONE else View.VISIBLE

			val gymInfo = profile.gym
			// The whole gym block hides without gym data. Otherwise each of its four rows shows
			// only when its own value is non-null, and the click handlers above check the same
			// values.
			if (gymInfo == null) {
				gym.visibility = View.GONE
			} else {
				gym.visibility = View.VISIBLE

				if (gymInfo.getLocation() != null) {
					gymLocation.text = gymInfo.getLocation()
					gymLocation.visibility = View.VISIBLE
				} else {
					gymLocation.visibility = View.GONE
				}

				if (gymInfo.phoneNumber != null) {
					gymPhoneNumber.text = gymInfo.phoneNumber
					gymPhoneNumber.visibility = View.VISIBLE
				} else {
					gymPhoneNumber.visibility = View.GONE
				}

				if (gymInfo.emailAddress != null) {
					gymEmailAddress.text = gymInfo.emailAddress
					gymEmailAddress.visibility = View.VISIBLE
				} else {
					gymEmailAddress.visibility = View.GONE
				}

				if (gymInfo.homepageURL != null) {
					// Only the host is displayed, so any path or query in the homepage address is
					// dropped; an address that can't be parsed is displayed as given. The click
					// still opens the full address.
					gymHomepageURL.text = try {
						URL(gymInfo.homepageURL).host
					} catch (e: MalformedURLException) {
						gymInfo.homepageURL
					}
					gymHomepageURL.visibility = View.VISIBLE
				} else {
					gymHomepageURL.visibility = View.GONE
				}
			}

			// Shown only in LOADING. A follow save uses the separate followSpinner.
			spinner.visibility = if (viewModel.state.value == ProfileViewModel.State.LOADING) {
				View.VISIBLE
			} else {
				View.GONE
			}
		}
	}

	/**
	 * The whole row opens the logbook of the profile being viewed. The bound item supplies only
	 * the count.
	 */
	private inner class LogbookViewHolder(itemView: View) :
		RecyclerView.ViewHolder(itemView),
		View.OnClickListener {
		private val count: TextView = itemView.findViewById(R.id.count)

		init {
			itemView.setOnClickListener(this)
		}

		fun bind(logbook: ProfileLogbook) {
			count.text = logbook.count.toString()
		}

		override fun onClick(view: View) = onLogbookClicked()
	}

	private inner class CircuitViewHolder(itemView: View) :
		RecyclerView.ViewHolder(itemView),
		View.OnClickListener {
		private val name: Chip = itemView.findViewById(R.id.name)
		private val description: TextView = itemView.findViewById(R.id.description)
		private val count: TextView = itemView.findViewById(R.id.count)

		/**
		 * Kept so a tap knows which circuit to open. Before the first bind() it is null, and a tap
		 * is ignored.
		 */
		private var circuit: ProfileCircuit? = null

		init {
			itemView.setOnClickListener(this)
		}

		fun bind(circuit: ProfileCircuit) {
			this.circuit = circuit

			name.text = circuit.name
			// setCircuitChipColors receives the mapped display color, the circuit's owner ID, the
			// chip, and the resolved color from R.color.otherUserCircuitChipBackground.
			setCircuitChipColors(
				mapCircuitColorToDisplayColor(circuit.color),
				circuit.userID,
				name,
				ContextCompat.getColor(
					requireContext(),
					R.color.otherUserCircuitChipBackground
				)
			)

			// Public circuits hide the description. Private ones show the Private label there.
			if (circuit.isPublic) {
				description.text = ""
				description.visibility = View.GONE
			} else {
				description.text = getString(R.string.Private)
				description.visibility = View.VISIBLE
			}

			count.text = circuit.count.toString()
		}

		override fun onClick(view: View) {
			circuit?.let { onCircuitClicked(it) }
		}
	}

	private inner class WallViewHolder(itemView: View) :
		RecyclerView.ViewHolder(itemView),
		View.OnClickListener {
		private val name: TextView = itemView.findViewById(R.id.name)

		/**
		 * The wall last bound, used by onClick. A tap before any bind() does nothing.
		 */
		private var wall: Wall? = null

		init {
			itemView.setOnClickListener(this)
		}

		fun bind(wall: Wall) {
			this.wall = wall

			name.text = wall.name

			// Logs the serial number on every bind, so scrolling writes one line per row shown.
			Log.d(
				"<AuroraBoard>",
				"<ProfileFragment><WallViewHolder><bind> serial number: ${wall.serialNumber}"
			)
		}

		override fun onClick(view: View) {
			wall?.let { onWallClicked(it) }
		}
	}

	/**
	 * Maps each item's class to a view type, builds the matching holder, and binds it. items may
	 * contain only Profile, ProfileLogbook, ProfileCircuit and Wall.
	 */
	private inner class ProfileAdapter :
		RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		override fun getItemCount(): Int = viewModel.items.size

		/**
		 * Any other item class throws here, which fails the whole list layout rather than skipping
		 * the row.
		 */
		override fun getItemViewType(position: Int): Int =
			with(viewModel.items[position]) {
				when (this) {
					is Profile -> HOLDER_HEADER
					is ProfileLogbook -> HOLDER_LOGBOOK
					is ProfileCircuit -> HOLDER_CIRCUIT
					is Wall -> HOLDER_WALL
					else -> {
						throw RuntimeException(
							"ProfileAdapter: getItemViewType: Could not determine " +
									"view type for position ${position}."
						)
					}
				}
			}

		override fun onCreateViewHolder(
			viewGroup: ViewGroup,
			viewType: Int
		): RecyclerView.ViewHolder {
			// These checks are separate ifs, but since the four constants differ, at most one of
			// them matches. An unknown type leaves holder null and throws below.
			var holder: RecyclerView.ViewHolder? = null

			if (viewType == HOLDER_HEADER) {
				val view =
					LayoutInflater
						.from(viewGroup.context)
						.inflate(R.layout.profile_header, viewGroup, false)
				holder = HeaderViewHolder(view)
			}

			if (viewType == HOLDER_LOGBOOK) {
				val view =
					LayoutInflater
						.from(viewGroup.context)
						.inflate(R.layout.profile_logbook, viewGroup, false)
				holder = LogbookViewHolder(view)
			}

			if (viewType == HOLDER_CIRCUIT) {
				val view =
					LayoutInflater
						.from(viewGroup.context)
						.inflate(R.layout.profile_circuit, viewGroup, false)
				holder = CircuitViewHolder(view)
			}

			if (viewType == HOLDER_WALL) {
				val view =
					LayoutInflater
						.from(viewGroup.context)
						.inflate(R.layout.profile_wall, viewGroup, false)
				holder = WallViewHolder(view)
			}

			if (holder != null) {
				return holder
			} else {
				throw RuntimeException(
					"ProfileAdapter: onCreateViewHolder: There is no type that " +
							"matches the type ${viewType}."
				)
			}
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			val item = viewModel.items[position]

			// Checks holder and item together, so an item whose class no longer matches the holder
			// made for its position throws instead of binding the wrong data.
			if (holder is HeaderViewHolder && item is Profile) {
				holder.bind(item)
			} else if (holder is LogbookViewHolder && item is ProfileLogbook) {
				holder.bind(item)
			} else if (holder is CircuitViewHolder && item is ProfileCircuit) {
				holder.bind(item)
			} else if (holder is WallViewHolder && item is Wall) {
				holder.bind(item)
			} else {
				throw RuntimeException(
					"ProfileAdapter: onBindViewHolder: Holder of unknown type " +
							"or holder result type mismatch."
				)
			}
		}
	}
}

/**
 * View type codes returned by getItemViewType and tested in onCreateViewHolder. Any values work as
 * long as the four stay different.
 */
private const val HOLDER_HEADER = 0
private const val HOLDER_LOGBOOK = 1
private const val HOLDER_CIRCUIT = 2
private const val HOLDER_WALL = 3

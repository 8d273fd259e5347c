/*
 * Tests the social screens under Robolectric on a fixed 360 by 640 dp screen. They cover Explore
 * search across its segments, the notifications feed with paging, refresh and type filters, the
 * user's own and other users' profiles, following and accepting follows, and profile editing.
 * Screens are reached through the bottom tabs with SocialScreens.home and polled with wait.
 * Assertions cover both what is shown and the rows the server holds, read through ApiServer.rows.
 * Failures are produced with endSessions, after which each screen's error text or dialog is
 * checked, and small helpers here seed follows and profile changes through AllServices, throwing
 * from any error callback.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.AppFlow.CRIMP_STREET
import com.galvira.auroraboard.AppFlow.WARM_WELCOME
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.popupPick
import com.galvira.auroraboard.Screens.screen
import com.galvira.auroraboard.Screens.texts
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.ProfileValidationErrors
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.remote.SaveProfileCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.stubs.ApiServer
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

/**
 * A fixed screen size keeps list layouts, and so which rows are laid out when scrolling, the same
 * from run to run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class SocialTest : SocialScreens() {
    /**
     * Resets the server before every test so that accounts, follows and sessions never leak
     * between tests.
     */
    @Before fun setUp() { AppFlow.server() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the username shown by the current fragment from screen; screen must be non-null, so
     * call this only after a wait has confirmed the fragment.
     */
    private fun Home2Activity.toolbarTitle() = screen!!.requireView().findViewById<TextView>(R.id.username).text.toString()

    /** Opens [username]'s profile as a user does: the Explore tab, the Climbers segment, the search. */
    private fun profileFromExplore(username: String): Home2Activity {
        val home = home(R.id.explore_navigation)
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        home.findViewById<EditText>(R.id.search_input).setText(username)
        // Before the search applies, the Climbers segment already lists the "sam.setter" row, so
        // the wait also needs that row gone (unless it is the target); otherwise the click could
        // land on a stale list.
        wait(home) { home.row(username) != null && home.row("sam.setter").let { it == null || username == "sam.setter" } }
        home.row(username)!!.performClick()
        // Waiting for hasLoaded makes sure the profile data is in the views the caller reads next.
        wait(home) { (home.screen as? ProfileFragment)?.viewModel?.hasLoaded == true }
        return home
    }

    /**
     * Argument order is followee then follower, so saveFollow(a, b) records b following a as
     * PENDING. Failure throws, so a seeding problem fails the test at once.
     */
    private fun saveFollow(followee: Int, follower: Int) = AllServices.saveFollow(followee, follower, Follow.State.PENDING, object : SaveFollowCallbacks {
        override fun onSaveFollowSuccess(follow: Follow) {}
        override fun onSaveFollowFailure() = throw AssertionError()
    })

    /**
     * Saves the profile of id with the given address and the avatar left as it is; the tests call
     * this before checking that the privacy marker shows for that user.
     */
    private fun goPrivate(id: Int, email: String) = AllServices.saveProfile(ProfileDetails(id, AvatarDoNotChange(), "", email, false), object : SaveProfileCallbacks {
        override fun onSaveProfileSuccess() {}
        override fun onSaveProfileValidationErrors(errors: ProfileValidationErrors) = throw AssertionError()
        override fun onSaveProfileFailure() = throw AssertionError()
    })

    /**
     * first throws NoSuchElementException when no row of table has that id.
     */
    private fun server(table: String, id: Int) = ApiServer.rows(table).first { it.getInt("id") == id }

    @Test
    fun exploreSearchesEachSegmentAndOpensTheResult() {
        AppFlow.signedUp("ada.crimps")
        AppFlow.signedUp("bo.jugs")
        val home = home(R.id.explore_navigation)
        // Before any segment is picked, the list holds both a user row and a circuit row.
        wait(home) { home.row("ada.crimps") != null && home.row("Sam's Picks") != null }
        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        // Segment 2 lists only climbs, so the user row disappears; each climb row's second text
        // joins the climb type and the setter with a bullet.
        tabs.getTabAt(2)!!.select()
        wait(home) { home.row("Crimp Street") != null && home.row("ada.crimps") == null }
        assertEquals("Boulder • sam.setter", home.row("Crimp Street")!!.texts()[1].text.toString())
        home.row("Crimp Street")!!.performClick()
        wait(home) { home.screen is SimpleClimbFragment }
        // Navigating up returns to Explore with the climb results still listed.
        home.onSupportNavigateUp()
        wait(home) { home.screen is ExploreFragment && home.row("Crimp Street") != null }
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        wait(home) { home.row("Sam's Picks") != null && home.row("Crimp Street") == null }
        home.row("Sam's Picks")!!.performClick()
        wait(home) { home.screen is CircuitFragment && home.row("Warm Welcome") != null }
        home.onSupportNavigateUp()
        wait(home) { home.screen is ExploreFragment }

        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        wait(home) { home.row("sam.setter") != null }
        // The query keeps its surrounding spaces yet must still find "ada.crimps". The search
        // waits for a pause in typing: at 590 ms the old list still shows, and 10 ms more (600 in
        // all) lets it run.
        home.findViewById<EditText>(R.id.search_input).setText("  ada ")
        later(590)
        assertNotNull("typing waits for a pause", home.row("sam.setter"))
        later(10)
        wait(home) { home.row("sam.setter") == null && home.row("ada.crimps") != null }
        home.row("ada.crimps")!!.performClick()
        wait(home) { home.screen is ProfileFragment }
        assertEquals("ada.crimps", home.toolbarTitle())
    }

    @Test
    fun exploreShowsTheFailureText() {
        AppFlow.signedUp()
        endSessions()
        val home = home(R.id.explore_navigation)
        wait(home) { home.findViewById<View>(R.id.failure).isShown }
        assertEquals("Could not load results", home.text(R.id.failure))
    }

    @Test
    fun notificationsPageRefreshAndOpenProfilesAndClimbs() {
        AppFlow.signedUp("ada.crimps")
        AppFlow.ascent(CRIMP_STREET, 18, comment = "Sharp!")
        assertTrue(AllServices.saveTag(WARM_WELCOME, "~flag", true))
        // Eight more accounts, fan0 to fan7, make the feed longer than its first page: 21 items
        // load at first, and scrolling near the end brings it to 24.
        repeat(8) { AllServices.signUp(SignUpDetails("fan$it", "secret1", "fan$it@example.com")) }
        val me = AppFlow.signedUp("bo.jugs")
        val home = home(R.id.feed_navigation)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        wait(home) { home.row("fan7 joined") != null }
        assertEquals(21, list.adapter!!.itemCount)
        home.scrollToRow("ada.crimps liked boulder Warm Welcome")
        // The ticked row's extra line carries the angle and the number of tries, starting with a
        // space.
        assertEquals(" @ 40° 2 tries", home.scrollToRow("ada.crimps ticked boulder Crimp Street").findViewById<TextView>(R.id.extra_info).text.toString())

        list.smoothScrollToPosition(20)
        // Scrolling to position 20 of 21 asks for the next page; the oldest item, "sam.setter
        // joined", is last at position 23.
        wait(home) { list.adapter!!.itemCount == 24 }
        list.scrollToPosition(23)
        wait(home) { home.row("sam.setter joined") != null }

        AllServices.signUp(SignUpDetails("late.comer", "secret1", "late@example.com"))
        // use(me) puts bo.jugs's session back after the extra sign-up, so the refresh loads
        // bo.jugs's feed.
        use(me)
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field and called directly in place of a swipe; afterwards the list is back to a 21-item
        // first page that includes the new sign-up.
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        list.scrollToPosition(0)
        wait(home) { home.row("late.comer joined") != null }
        assertEquals(21, list.adapter!!.itemCount)

        home.row("late.comer joined")!!.performClick()
        wait(home) { home.screen is ProfileFragment }
        assertEquals("late.comer", home.toolbarTitle())
        home.onSupportNavigateUp()
        wait(home) { home.screen is FeedFragment }
        // scrollToRow is needed because the ascent row can lie outside the visible part of the
        // list.
        home.scrollToRow("ada.crimps ticked boulder Crimp Street").performClick()
        wait(home) { home.screen is SimpleClimbFragment }
        assertTrue(home.shown().contains("Crimp Street"))
    }

    @Test
    fun notificationTypesAreSavedPerUserAndNoneLeavesTheEmptyText() {
        val ada = AppFlow.signedUp("ada.crimps")
        assertTrue(AllServices.saveTag(WARM_WELCOME, "~flag", true))
        val me = AppFlow.signedUp("bo.jugs")
        var home = home(R.id.feed_navigation)
        wait(home) { home.row("ada.crimps liked boulder Warm Welcome") != null }
        // The like button turns off the like type: the like row goes, join rows stay, and the
        // filter saved for bo.jugs keeps the other three types.
        home.findViewById<ImageButton>(R.id.like_button).performClick()
        wait(home) { home.row("ada.crimps joined") != null && home.row("ada.crimps liked boulder Warm Welcome") == null }
        assertEquals(setOf("user", "climb", "ascent"), AllServices.readNotificationsFilter()!!.types)

        // Rebuilding Home2Activity shows that the filter survives a new activity, and ada having
        // no saved filter shows that filters are stored per user.
        controller.pause().stop().destroy()
        home = home(R.id.feed_navigation)
        wait(home) { home.row("ada.crimps joined") != null }
        assertNull(home.row("ada.crimps liked boulder Warm Welcome"))
        use(ada)
        assertNull(AllServices.readNotificationsFilter())
        use(me)

        // Turning off the three remaining types saves an empty set rather than clearing the
        // filter, and the feed shows its empty text.
        for (b in listOf(R.id.climb_button, R.id.ascent_button, R.id.user_button)) {
            home.findViewById<ImageButton>(b).performClick()
            idle()
        }
        wait(home) { home.findViewById<View>(R.id.empty).isShown }
        assertEquals("No notifications yet", home.text(R.id.empty))
        assertEquals(emptySet<String>(), AllServices.readNotificationsFilter()!!.types)
    }

    @Test
    fun notificationsReportAFailedLoad() {
        AppFlow.signedUp()
        endSessions()
        val home = home(R.id.feed_navigation)
        // With sessions ended, the feed reports the failed load in a dialog rather than in the
        // list.
        wait(home) { dialogMessage() != null }
        assertEquals("Could not load notifications.", dialogMessage())
    }

    @Test
    fun ownProfileShowsWallsLogbookAndTheEditButton() {
        AppFlow.signedUp("bo.jugs")
        AppFlow.wall()
        AppFlow.ascent(CRIMP_STREET, 18)
        val home = home(R.id.profile_navigation)
        // The user's wall is listed, and the logbook count is 1 for the single ascent.
        wait(home) { home.row("Home Wall") != null && home.row("Logbook") != null }
        assertEquals("bo.jugs", home.toolbarTitle())
        assertEquals("1", home.row("Logbook")!!.findViewById<TextView>(R.id.count).text.toString())
        // Edit is shown and follow and gym are hidden on the user's own profile; the settings item
        // appears in the toolbar only here, not on another user's profile.
        assertTrue(home.findViewById<View>(R.id.edit_profile).isShown)
        assertFalse(home.findViewById<View>(R.id.follow).isShown)
        assertFalse(home.findViewById<View>(R.id.gym).isShown)
        wait(home) { home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.settings) != null }
        home.row("Home Wall")!!.performClick()
        wait(home) { home.screen is WallClimbsMasterFragment }
    }

    @Test
    fun anotherUsersProfileOpensTheGymsMapPhoneMailAndWeb() {
        AppFlow.signedUp("bo.jugs")
        val home = profileFromExplore("sam.setter")
        assertEquals("sam.setter", home.toolbarTitle())
        assertEquals("Sam Setter", home.text(R.id.name))
        assertEquals("5", home.row("Logbook")!!.findViewById<TextView>(R.id.count).text.toString())
        assertNotNull(home.row("Sam's Picks"))
        assertFalse(home.findViewById<View>(R.id.edit_profile).isShown)
        assertNull(home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.settings))
        assertEquals("example.com", home.text(R.id.gym_homepage_url))

        // Until checkActivities is on, every click records its started intent: a geo URI aimed at
        // the maps package, then dial, sendto and view intents, compared without their query
        // strings.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val gym = listOf(R.id.gym_location, R.id.gym_phone_number, R.id.gym_email_address, R.id.gym_homepage_url)
        val opened = gym.map { home.findViewById<View>(it).performClick(); app.nextStartedActivity }
        assertEquals(Uri.parse("geo:53.8,-1.55?q=Sam%20Setter%2C%201%20Crag%20Lane%2C%20Leeds%2C%20UK"), opened[0].data)
        assertEquals("com.google.android.apps.maps", opened[0].`package`)
        assertEquals(listOf(Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_VIEW), opened.drop(1).map { it.action })
        assertEquals(listOf("tel:+44 113 496 0000", "mailto:desk@example.com", "https://example.com/wall/hours"), opened.drop(1).map { it.data.toString().substringBefore("?") })

        // checkActivities(true) makes startActivity fail when no activity can take the intent, so
        // each click now shows its own error toast.
        app.checkActivities(true)
        val toasts = gym.map { home.findViewById<View>(it).performClick(); ShadowToast.getTextOfLatestToast() }
        assertEquals(listOf("Could not open the map.", "Could not dial the phone number.", "Could not compose an email.", "Could not open the web page."), toasts)
    }

    @Test
    fun profileLoadFailureIsReported() {
        AppFlow.signedUp()
        endSessions()
        val home = home(R.id.profile_navigation)
        // A refused profile load shows the generic "Could not load data." dialog.
        wait(home) { dialogMessage() == "Could not load data." }
    }

    @Test
    fun followButtonFollowsBackRequestsAndUnfollows() {
        val me = AppFlow.signedUp("bo.jugs")
        val ada = AppFlow.signedUp("ada.crimps")
        // ada gets a pending follow of bo and then has her profile changed with goPrivate, so bo
        // sees Follow Back and the privacy marker on her profile.
        saveFollow(me.userId, ada.userId)
        goPrivate(ada.userId, "ada@example.com")
        use(me)
        val home = profileFromExplore("ada.crimps")
        val follow = home.findViewById<Button>(R.id.follow)
        assertEquals("Follow Back", follow.text.toString())
        assertTrue(home.findViewById<View>(R.id.privacy).isShown)
        // For ada a follow is stored as pending and labelled Requested; clicking again marks the
        // server row unfollowed, and the label returns to Follow Back.
        follow.performClick()
        wait(home) { home.findViewById<Button>(R.id.follow).text.toString() == "Requested" }
        assertEquals("pending", ApiServer.rows("follows").first { it.getInt("follower_id") == me.userId }.getString("state"))
        home.findViewById<Button>(R.id.follow).performClick()
        wait(home) { home.findViewById<Button>(R.id.follow).text.toString() == "Follow Back" }
        assertEquals("unfollowed", ApiServer.rows("follows").first { it.getInt("follower_id") == me.userId }.getString("state"))

        home.onSupportNavigateUp()
        wait(home) { home.screen is ExploreFragment }
        home.findViewById<EditText>(R.id.search_input).setText("sam")
        wait(home) { home.row("sam.setter") != null && home.row("ada.crimps") == null }
        home.row("sam.setter")!!.performClick()
        // For sam.setter the same button goes straight from Follow to Following.
        wait(home) { home.findViewById<Button>(R.id.follow)?.text?.toString() == "Follow" }
        home.findViewById<Button>(R.id.follow).performClick()
        wait(home) { home.findViewById<Button>(R.id.follow).text.toString() == "Following" }

        // A save refused by the server shows a dialog and leaves the button on its previous label.
        endSessions()
        home.findViewById<Button>(R.id.follow).performClick()
        wait(home) { dialogMessage() == "Could not save data." }
        assertEquals("Following", home.findViewById<Button>(R.id.follow).text.toString())
    }

    @Test
    fun followersAcceptFollowFromTheListAndOpenProfiles() {
        val me = AppFlow.signedUp("bo.jugs")
        // bo goes through goPrivate before ada's follow is seeded, so ada's row in bo's followers
        // list offers Accept.
        goPrivate(me.userId, "bo@example.com")
        val ada = AppFlow.signedUp("ada.crimps")
        saveFollow(me.userId, ada.userId)
        goPrivate(ada.userId, "ada@example.com")
        use(me)
        saveFollow(1, me.userId)
        val home = home(R.id.profile_navigation)
        wait(home) { (home.screen as? ProfileFragment)?.viewModel?.hasLoaded == true }
        home.findViewById<View>(R.id.followers).performClick()
        wait(home) { home.screen is FollowsFragment && home.row("ada.crimps") != null }
        val row = { home.row("ada.crimps")!!.findViewById<Button>(R.id.follow) }
        assertEquals("Accept", row().text.toString())
        row().performClick()
        // Accept stores the follow as accepted and relabels the button Follow Back; clicking that
        // on ada's profile, which went through goPrivate, sends a request shown as Requested.
        wait(home) { row().text.toString() == "Follow Back" }
        assertEquals("accepted", ApiServer.rows("follows").first { it.getInt("follower_id") == ada.userId }.getString("state"))
        row().performClick()
        wait(home) { row().text.toString() == "Requested" }
        home.row("ada.crimps")!!.performClick()
        wait(home) { home.screen is ProfileFragment }
        assertEquals("ada.crimps", home.toolbarTitle())

        // The first up returns to the followers list and the second to bo's own profile, where the
        // followees link is used next.
        home.onSupportNavigateUp()
        home.onSupportNavigateUp()
        wait(home) { home.screen is ProfileFragment && home.findViewById<View>(R.id.followees) != null }
        home.findViewById<View>(R.id.followees).performClick()
        wait(home) { home.screen is FollowsFragment && home.row("sam.setter") != null && home.row("ada.crimps") != null }
        assertEquals("Following", home.row("sam.setter")!!.findViewById<Button>(R.id.follow).text.toString())
        // The followees list is told apart from the followers list by the toolbar subtitle
        // "Following".
        assertEquals("Following", (home.screen!!.requireView().findViewById<Toolbar>(R.id.toolbar)).subtitle.toString())
    }

    @Test
    fun editProfileSavesNamePrivacyAndAvatar() {
        val me = AppFlow.signedUp("bo.jugs")
        AppFlow.wall()
        val home = home(R.id.profile_navigation)
        wait(home) { home.findViewById<View>(R.id.edit_profile)?.isShown == true && home.row("Home Wall") != null }
        home.findViewById<View>(R.id.edit_profile).performClick()
        // Home is paused and stopped as it would be behind the edit screen, then restarted later
        // so the profile reloads with the saved values.
        controller.pause().stop()
        // The intent is written to a Parcel and read back, so the edit screen gets only what
        // survives parcelling.
        val parcel = Parcel.obtain().apply { shadowOf(home).nextStartedActivity.writeToParcel(this, 0); setDataPosition(0) }
        val intent = Intent.CREATOR.createFromParcel(parcel)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup().get()
        assertEquals("bo.jugs@example.com", edit.text(R.id.email_address_input))
        // The trailing space is expected to be trimmed, since the server row must read "Bo Jugs".
        edit.findViewById<EditText>(R.id.name_input).setText("Bo Jugs ")
        edit.findViewById<SwitchCompat>(R.id.is_private).isChecked = true

        edit.findViewById<View>(R.id.avatar_button).performClick()
        popupPick("Take Photo")
        val take = shadowOf(edit).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.action)
        // The camera result carries a 40 by 30 bitmap in its "data" extra; the chooser path then
        // supplies a photo by content URI.
        shadowOf(edit).receiveResult(take, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        edit.findViewById<View>(R.id.avatar_button).performClick()
        popupPick("Choose Photo")
        val choose = shadowOf(edit).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choose.action)
        val photo = Uri.parse("content://photos/1")
        // A 500 by 400 solid-colour PNG is registered on the shadow content resolver under the
        // photo URI, so the screen can open it as a stream.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(edit.contentResolver).registerInputStream(photo, png.toByteArray().inputStream())
        shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, Intent().setData(photo))
        // Menu.FIRST is the toolbar item that saves; the activity finishing marks a successful
        // save.
        edit.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(android.view.Menu.FIRST, 0)
        wait(edit) { edit.isFinishing }

        val user = server("users", me.userId)
        assertEquals("Bo Jugs", user.getString("name"))
        // is_public is false because the privacy switch was checked, and the stored avatar path is
        // under avatars/.
        assertFalse(user.getBoolean("is_public"))
        assertTrue(user.getString("avatar_image").startsWith("avatars/"))
        controller.restart().resume()
        wait(home) { home.findViewById<TextView>(R.id.name)?.text?.toString() == "Bo Jugs" }
        assertTrue(home.findViewById<View>(R.id.privacy).isShown)
        wait(home) { !home.findViewById<View>(R.id.avatar_view__placeholder).isShown }

        home.findViewById<View>(R.id.edit_profile).performClick()
        val again = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        again.findViewById<View>(R.id.avatar_button).performClick()
        popupPick("Remove Photo")
        again.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(android.view.Menu.FIRST, 0)
        wait(again) { again.isFinishing }
        // Remove Photo clears avatar_image on the server while keeping the name saved earlier.
        assertTrue(server("users", me.userId).isNull("avatar_image"))
        assertEquals("Bo Jugs", server("users", me.userId).getString("name"))
    }

    @Test
    fun editProfileShowsTheServersFieldErrorsAndAsksBeforeDiscarding() {
        AppFlow.signedUp("bo.jugs")
        val home = home(R.id.profile_navigation)
        wait(home) { home.findViewById<View>(R.id.edit_profile)?.isShown == true }
        home.findViewById<View>(R.id.edit_profile).performClick()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val save = { edit.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(android.view.Menu.FIRST, 0) }
        // A 101-character name and an address without an at sign both come back as field errors,
        // and the screen stays open.
        edit.findViewById<EditText>(R.id.name_input).setText("n".repeat(101))
        edit.findViewById<EditText>(R.id.email_address_input).setText("bo-at-example")
        save()
        wait(edit) { edit.findViewById<View>(R.id.name_error).isShown }
        assertEquals("Name too long.", edit.text(R.id.name_error))
        assertEquals("Enter a valid email address.", edit.text(R.id.email_address_error))
        edit.findViewById<EditText>(R.id.name_input).setText("Bo")
        // Fixing the name hides its error, while an empty address gets the "required" message
        // instead.
        edit.findViewById<EditText>(R.id.email_address_input).setText("")
        save()
        wait(edit) { !edit.findViewById<View>(R.id.name_error).isShown }
        assertEquals("Email address is required.", edit.text(R.id.email_address_error))
        assertFalse(edit.isFinishing)

        // Navigating up with unsaved edits asks before discarding rather than finishing.
        shadowOf(edit).clickMenuItem(android.R.id.home)
        assertEquals("Your changes will be lost.", dialogMessage())
        assertFalse(edit.isFinishing)

        // With sessions ended, the final save fails with a dialog rather than field errors.
        endSessions()
        edit.findViewById<EditText>(R.id.email_address_input).setText("bo@example.com")
        save()
        wait(edit) { dialogMessage() == "Could not save data." }
    }
}

/*
 * Robolectric tests for the start of the app: how SplashActivity routes a launch, the wall wizard
 * from onboarding and from the Walls tab, and the home screen's tabs. Before every test, setUp
 * calls AppFlow.server(). Each test then chains screens by hand: open starts an activity from an
 * intent, and next() takes the intent that activity started, which the test opens in turn. The
 * wizard helpers treat the single child fragment of WallWizardFragment as the current step and
 * read its choices from the R.id.list layout. The other helpers read Home2Activity only after
 * idle(), so pending fragment changes have run first.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.next
import com.galvira.auroraboard.Screens.open
import com.galvira.auroraboard.Screens.popupPick
import com.galvira.auroraboard.Screens.screen
import com.galvira.auroraboard.Screens.text
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The splash's routing, the wall wizard from onboarding and from the Walls tab, the home tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartFlowTest {
    /**
     * Runs before each test, so every test starts from AppFlow.server().
     */
    @Before fun setUp() { AppFlow.server() }

    /**
     * With no Uri this is a plain launcher start; passing a Uri makes the launch carry a link as
     * its data.
     */
    private fun splash(data: Uri? = null) = splash(Intent(Intent.ACTION_MAIN, data))

    /**
     * Splash has to finish itself once it has routed, and the intent it started is what the test
     * checks or opens next.
     */
    private fun splash(launch: Intent): Intent {
        open(SplashActivity::class.java, launch).also { assertTrue(it.isFinishing) }
        return next()
    }

    /**
     * single() fails the test on zero or several child fragments, so every call also asserts that
     * the wizard shows exactly one step.
     */
    private fun step(wizard: WallWizardActivity): Fragment =
        (wizard.fragment as WallWizardFragment).childFragmentManager.fragments.single()

    /**
     * The rows are read by child index, in the order they appear on screen.
     */
    private fun rows(wizard: WallWizardActivity) = step(wizard).requireView().findViewById<LinearLayout>(R.id.list).let { l -> List(l.childCount) { l.getChildAt(it) } }

    /**
     * The label must match exactly and only once, or single() throws. Idling the main looper for
     * 200 ms runs the delayed step change that the click posts.
     */
    private fun pick(wizard: WallWizardActivity, label: String) {
        rows(wizard).single { it.findViewById<TextView>(R.id.label).text == label }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /**
     * The dialog is returned so the caller can check whether it is still showing after the
     * positive button is clicked.
     */
    private fun submitPassword(password: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search: a view that is an EditText is returned, a group returns the first
        // non-null result among its children, and any other leaf gives null.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return dialog
    }

    /**
     * idle() lets pending fragment transactions commit, so screen is the fragment now shown and
     * not the previous one.
     */
    private fun shownFragment(home: Home2Activity): Fragment {
        idle()
        return home.screen!!
    }

    /**
     * Only the RecyclerView's laid-out children are read, not every adapter item.
     */
    private fun wallRows(home: Home2Activity): List<String> {
        val list = (shownFragment(home) as WallsFragment).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        return List(list.childCount) { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    @Test
    fun freshStartWithoutSessionShowsSignUp() {
        // Nobody has signed up, so the splash starts SignUpActivity.
        assertEquals(SignUpActivity::class.java.name, splash().component!!.className)
    }

    @Test
    fun splashRoutesBySessionLocalUserAndWalls() {
        // Routing runs in this order: a session with no synced user goes to SyncActivity, after
        // sync the user exists but has no wall so onboarding follows, and this repeats until a
        // wall exists.
        val session = AllServices.signUp(SignUpDetails("eve.climbs", "secret1", "eve@example.com"))
        val sync = splash()
        assertEquals(SyncActivity::class.java.name, sync.component!!.className)
        open(SyncActivity::class.java, sync)
        assertEquals(WallWizardOnboardingActivity::class.java.name, next().component!!.className)
        assertNotNull(AllServices.readUser(session.userId))
        assertEquals(WallWizardOnboardingActivity::class.java.name, splash().component!!.className)

        // Once a wall exists, the splash starts Home2Activity and passes the launch Uri on
        // unchanged as its data.
        AppFlow.wall()
        val link = Uri.parse("https://localhost/climbs/abc")
        val home = splash(link)
        assertEquals(Home2Activity::class.java.name, home.component!!.className)
        assertEquals(link, home.data)
    }

    @Test
    fun wizardOnTheLockedLayoutSavesAWallAndOpensTheWallsTab() {
        val userId = AppFlow.signedUp().userId
        val wizard = open(WallWizardOnboardingActivity::class.java, splash())
        assertTrue(step(wizard) is WallWizardLayoutFragment)
        // Each layout row becomes a label paired with whether its lock icon is visible.
        val locked = rows(wizard).map { it.findViewById<TextView>(R.id.label).text to (it.findViewById<View>(R.id.lock).visibility == View.VISIBLE) }
        assertEquals(listOf("Galvira Locked" to true, "Galvira Original" to false), locked)

        pick(wizard, "Galvira Locked")
        // A wrong password keeps the prompt open and the wizard on the layout step. The right one
        // closes the prompt and moves to product size.
        val prompt = submitPassword("jug")
        assertTrue(prompt.isShowing)
        assertTrue(step(wizard) is WallWizardLayoutFragment)
        submitPassword("crimp")
        assertFalse(prompt.isShowing)
        assertTrue(step(wizard) is WallWizardProductSizeFragment)

        pick(wizard, "Full")
        pick(wizard, wizard.getString(R.string.wall_wizard_adjustable))
        assertTrue(step(wizard) is WallWizardAngleFragment)
        pick(wizard, "40°")
        val name = step(wizard) as WallWizardNameFragment
        val view = name.requireView()
        // Saving with an empty name shows an error and stores no wall.
        view.findViewById<View>(R.id.save_button).performClick()
        AppFlow.waitUntil { view.findViewById<View>(R.id.name_error_text_view).visibility == View.VISIBLE }
        assertEquals("Wall name is required.", view.findViewById<TextView>(R.id.name_error_text_view).text.toString())
        assertTrue(AllServices.readWalls().isEmpty())

        view.findViewById<EditText>(R.id.name_edit_text).setText("Cave")
        view.findViewById<View>(R.id.save_button).performClick()
        val homeIntent = next()
        assertEquals(Home2Activity::class.java.name, homeIntent.component!!.className)
        assertTrue(wizard.isFinishing)
        val wall = AllServices.readWalls().single()
        // Each stored field is compared with the value expected from the picks made above.
        assertEquals(listOf(2, 10, 40, 4), listOf(wall.layoutId, wall.productSizeId, wall.angle, wall.hsm))
        assertEquals(setOf(3), wall.holdSetIds)
        assertTrue(wall.isAdjustable)
        // Waits until no wall of this user is left waiting for sync.
        AppFlow.waitUntil { AllServices.readWallsForSync(userId).isEmpty() }

        val home = open(Home2Activity::class.java, homeIntent)
        // The home screen opened after the wizard starts on the Walls tab.
        assertEquals(R.id.walls_navigation, home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        AppFlow.waitUntil { wallRows(home) == listOf("Cave") }

        // The password is remembered: a new wall on the same layout asks no more.
        home.findViewById<View>(R.id.fab).performClick()
        // The fab starts WallWizardActivity, not the onboarding wizard, and the remembered
        // password lets the locked layout go straight to product size.
        val again = open(WallWizardActivity::class.java, next())
        pick(again, "Galvira Locked")
        assertTrue(step(again) is WallWizardProductSizeFragment)
    }

    @Test
    fun editingAWallFromTheWallsTabReplacesIt() {
        AppFlow.signedUp()
        val old = AppFlow.wall()
        val home = open(Home2Activity::class.java)
        AppFlow.waitUntil { wallRows(home) == listOf("Home Wall") }
        val list = (shownFragment(home) as WallsFragment).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Opens the row's overflow menu, and popupPick then chooses Edit from the popup.
        list.getChildAt(0).findViewById<View>(R.id.menu).performClick()
        idle()
        popupPick(home.getString(R.string.Edit))
        val editIntent = next()
        // The edit intent names the wall to change by its uuid.
        assertEquals(old.uuid, editIntent.getStringExtra("wallUUID"))

        val wizard = open(WallWizardActivity::class.java, editIntent)
        // The second layout row is already checked, since the wizard starts from the existing
        // wall's choices.
        assertEquals(View.VISIBLE, rows(wizard)[1].findViewById<View>(R.id.checkmark).visibility)
        // Five Next presses, each followed by idle(), reach the name step without changing any
        // choice.
        repeat(5) { shadowOf(wizard).clickMenuItem(R.id.next); idle() }
        val name = (step(wizard) as WallWizardNameFragment).requireView().findViewById<EditText>(R.id.name_edit_text)
        assertEquals("Home Wall", name.text.toString())
        name.setText("Garage")
        (step(wizard) as WallWizardNameFragment).requireView().findViewById<View>(R.id.save_button).performClick()
        AppFlow.waitUntil { wizard.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)

        // Robolectric does not deliver activity results on its own, so the wizard's result is fed
        // to home by hand.
        shadowOf(home).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(wizard).resultIntent)
        AppFlow.waitUntil { wallRows(home) == listOf("Garage") }
        val garage = AllServices.readListedWalls(old.userId).single()
        assertEquals(listOf(1, 10, 40), listOf(garage.layoutId, garage.productSizeId, garage.angle))
        // The edited wall comes back with a new uuid, so it replaces the old wall rather than
        // updating it.
        assertTrue(garage.uuid != old.uuid)
    }

    @Test
    fun aSharedClimbOrCircuitLinkOpensItOnTheExploreTab() {
        AppFlow.signedUp(); AppFlow.wall()
        val app = RuntimeEnvironment.getApplication()
        val host = app.getString(R.string.deep_link_host)
        for ((link, type, name) in listOf(
                Triple(AllServices.readClimb("9ab62b5ef34a985438bfdf7ee0102229")!!.deepLinkURL(host), SimpleClimbFragment::class.java, "Crimp Street"),
                Triple("https://$host/circuits/b637b17af08aced8850c18cccde915da", CircuitFragment::class.java, "Sam's Picks"))) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            // Resolving the browsable VIEW intent proves that the manifest sends such links to the
            // splash.
            assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
            val home = open(Home2Activity::class.java, splash(view))
            assertEquals(R.id.explore_navigation, home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
            assertTrue(type.isInstance(shownFragment(home)))
            // The climb or circuit is loaded asynchronously, so the test waits until its name
            // appears anywhere in the window.
            AppFlow.waitUntil { text(home.window.decorView, name) != null }
        }
    }

    @Test
    fun homeHasFourTabsEachWithItsStartScreen() {
        AppFlow.signedUp(); AppFlow.wall()
        val home = open(Home2Activity::class.java)
        val bar = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(listOf("Walls", "Explore", "Notifications", "Profile"), (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })
        assertTrue(shownFragment(home) is WallsFragment)
        for ((tab, type) in listOf(R.id.explore_navigation to ExploreFragment::class.java, R.id.feed_navigation to FeedFragment::class.java,
                R.id.profile_navigation to ProfileFragment::class.java, R.id.walls_navigation to WallsFragment::class.java)) {
            // Setting selectedItemId runs the bar's selection handling as a tap would, and the
            // loop ends on Walls to show that returning to a tab works.
            bar.selectedItemId = tab
            assertTrue(type.isInstance(shownFragment(home)))
        }
    }
}

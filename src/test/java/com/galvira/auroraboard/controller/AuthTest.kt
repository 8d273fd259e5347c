/*
 * Drives the sign-up, sign-in and sync screens against a freshly reset ApiServer. Each test checks
 * both what the screens show and what AllServices stores afterwards. The session is the shared
 * state: the screens write it, the tests read it back with readSession, and one test swaps it
 * through saveSessionLocally to make a sync fail. Moves between screens are observed as started
 * intents, and AppFlow.waitUntil idles the main looper while background threads finish.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.next
import com.galvira.auroraboard.Screens.open
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Create an account, sign in, the sync screen and the background syncer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthTest {
    /**
     * Each test starts from a freshly reset server.
     */
    @Before fun setUp() { AppFlow.server() }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Returns a label's text only while the label is VISIBLE, so a hidden error label reads as
     * null even if it still holds old text.
     */
    private fun Activity.shown(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun signUpThenSignInThroughTheScreens() {
        val signUp = open(SignUpActivity::class.java)
        // Sign-in later uses the bare name and must reach the same user id, which only works if
        // these spaces are trimmed before the account is stored.
        signUp.type(R.id.username_edit_text, " ann.climbs ")
        signUp.type(R.id.password_edit_text, "secret1")
        signUp.type(R.id.email_address_edit_text, "ann@example.com")
        signUp.findViewById<View>(R.id.sign_up_button).performClick()
        // A successful sign-up starts SyncActivity and finishes the form.
        assertEquals(SyncActivity::class.java.name, next().component!!.className)
        assertTrue(signUp.isFinishing)
        val first: Session = AllServices.readSession()!!

        val again = open(SignUpActivity::class.java)
        again.findViewById<View>(R.id.sign_in_button).performClick()
        val signIn = open(SignInActivity::class.java, next().also { assertEquals(SignInActivity::class.java.name, it.component!!.className) })
        signIn.type(R.id.username_edit_text, "ann.climbs")
        signIn.type(R.id.password_edit_text, "secret1")
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        assertEquals(SyncActivity::class.java.name, next().component!!.className)
        val second = AllServices.readSession()!!
        assertEquals(first.userId, second.userId)
        // Signing in again gives the same user a new token, so each sign-in creates its own
        // session.
        assertNotEquals(first.token, second.token)
    }

    @Test
    fun signUpShowsBlankFieldsAndTheServersMessagesUnderTheirFields() {
        val signUp = open(SignUpActivity::class.java)
        signUp.type(R.id.username_edit_text, "ann")
        signUp.type(R.id.email_address_edit_text, "ann@example.com")
        signUp.findViewById<View>(R.id.sign_up_button).performClick()
        // The error label may only show after later looper passes, so the test waits for it rather
        // than checking right after the click.
        AppFlow.waitUntil { signUp.shown(R.id.password_error_text_view) != null }
        assertEquals("Password is required.", signUp.shown(R.id.password_error_text_view))
        assertNull(signUp.shown(R.id.username_error_text_view))
        assertNull(AllServices.readSession())

        // This username already exists in the catalogue, so one submit returns three server
        // messages at once: the name is taken, the password is too short and the email is invalid.
        signUp.type(R.id.username_edit_text, "sam.setter")
        signUp.type(R.id.password_edit_text, "short")
        signUp.type(R.id.email_address_edit_text, "not-an-address")
        signUp.findViewById<View>(R.id.sign_up_button).performClick()
        AppFlow.waitUntil { signUp.shown(R.id.username_error_text_view) != null }
        assertEquals("Username is not available.", signUp.shown(R.id.username_error_text_view))
        assertEquals("Create a password at least 6 characters long.", signUp.shown(R.id.password_error_text_view))
        assertEquals("Enter a valid email address.", signUp.shown(R.id.email_address_error_text_view))
        // The button is visible after the failure, so the form can be submitted again.
        assertEquals(View.VISIBLE, signUp.findViewById<View>(R.id.sign_up_button).visibility)
        assertNull(AllServices.readSession())
    }

    @Test
    fun signInRefusesUnknownUserAndWrongPasswordAndForgotPasswordOpensItsPage() {
        val signIn = open(SignInActivity::class.java)
        signIn.type(R.id.username_edit_text, "nobody")
        signIn.type(R.id.password_edit_text, "climbhard")
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        AppFlow.waitUntil { signIn.shown(R.id.username_error_text_view) != null }
        assertEquals("Unknown username.", signIn.shown(R.id.username_error_text_view))

        signIn.type(R.id.username_edit_text, "sam.setter")
        signIn.type(R.id.password_edit_text, "climbsoft")
        signIn.findViewById<View>(R.id.sign_in_button).performClick()
        AppFlow.waitUntil { signIn.shown(R.id.password_error_text_view) != null }
        assertEquals("Incorrect password.", signIn.shown(R.id.password_error_text_view))
        // The earlier username error is gone after the wrong-password attempt, so each attempt
        // clears the errors from the one before.
        assertNull(signIn.shown(R.id.username_error_text_view))
        assertNull(AllServices.readSession())

        signIn.findViewById<View>(R.id.forgot_password_button).performClick()
        val browse = next()
        assertEquals(Intent.ACTION_VIEW, browse.action)
        // Forgot password leaves the app with an ACTION_VIEW intent for the forgot_password_url
        // string resource.
        assertEquals(Uri.parse(signIn.getString(R.string.forgot_password_url)), browse.data)
    }

    @Test
    fun syncScreenFillsTheCatalogueStoresTheUserAndFetchesImages() {
        // Signing up through AllServices saves a session without syncing, so there is no user row
        // until SyncActivity runs.
        val session = AllServices.signUp(SignUpDetails("bo.climbs", "secret1", "bo@example.com"))
        open(SyncActivity::class.java)
        // The next activity only starts once the sync has finished, so the stores below can be
        // read without waiting.
        assertEquals(WallWizardOnboardingActivity::class.java.name, next().component!!.className)
        assertEquals("bo.climbs", AllServices.readUser(session.userId)!!.username)
        assertEquals(listOf("Galvira Locked", "Galvira Original"), AllServices.readListedLayouts().map { it.name })
        assertEquals(listOf("Full", "Short"), AllServices.readListedProductSizes(1).map { it.name })
        assertEquals(listOf(20, 25, 30, 35, 40, 45, 50), AllServices.readAngles(1))
        val img = File(RuntimeEnvironment.getApplication().filesDir, "img")
        // File.length() is 0 for a missing file too, so this checks that each catalogue image was
        // downloaded and is not empty.
        assertTrue(listOf("full.png", "short.png", "full-1.png", "full-3.png").all { File(img, it).length() > 0 })
    }

    @Test
    fun failedSyncOffersRetry() {
        val session = AllServices.signUp(SignUpDetails("cy.climbs", "secret1", "cy@example.com"))
        // A local session whose token the server does not know makes the sync fail, while the user
        // id stays the same.
        AllServices.saveSessionLocally(Session("ended", session.userId))
        val sync = open(SyncActivity::class.java)
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(sync.getString(R.string.synchronization_failed), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(AllServices.readUser(session.userId))

        // Restoring the valid session before Retry lets the second sync succeed and move on to
        // onboarding.
        AllServices.saveSessionLocally(session)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(WallWizardOnboardingActivity::class.java.name, next().component!!.className)
        assertEquals("cy.climbs", AllServices.readUser(session.userId)!!.username)
    }

    @Test
    fun backgroundSyncerSyncsEveryMinute() {
        val session = AllServices.signUp(SignUpDetails("di.climbs", "secret1", "di@example.com"))
        assertNull(AllServices.readUser(session.userId))
        // Moving the main looper's clock forward 61 seconds fires the one-minute sync timer. The
        // sync itself runs on another thread, so the test waits for its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        AppFlow.waitUntil { AllServices.readUser(session.userId) != null }
        // Both listed layouts arriving shows that the timer ran a full catalogue sync.
        assertEquals(2, AllServices.readListedLayouts().size)
    }
}

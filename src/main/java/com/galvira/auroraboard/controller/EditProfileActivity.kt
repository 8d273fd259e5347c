/*
 * Lets the user edit a Profile's name, email address, public or private flag and avatar, and save
 * the changes through an EditProfileViewModel built from the Profile in the launching Intent. Text
 * watchers and the switch listener write each edit into the view model straight away. update()
 * redraws the spinner, menu, avatar and error labels whenever the view model's state changes. A
 * SAVED state finishes the screen, and a FAILED state shows an alert. A new avatar comes from a
 * camera or gallery result in onActivityResult, which stores an AvatarUpload and redraws only the
 * avatar.
 */
package com.galvira.auroraboard.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AvatarClear
import com.galvira.auroraboard.model.AvatarDoNotChange
import com.galvira.auroraboard.model.AvatarUpload
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileAvatarValidationError
import com.galvira.auroraboard.model.ProfileEmailAddressValidationError
import com.galvira.auroraboard.model.ProfileNameValidationError
import com.galvira.auroraboard.view.AvatarView

public class EditProfileActivity
	:
	AppCompatActivity(),
	CompoundButton.OnCheckedChangeListener
	{
	private lateinit var spinner : View
	private lateinit var avatarView : AvatarView
	private lateinit var avatarButton : Button
	private lateinit var avatarError : TextView

	private lateinit var nameInput : EditText
	private lateinit var nameError : TextView

	private lateinit var emailAddressInput : EditText
	private lateinit var emailAddressError : TextView

	private lateinit var isPrivateSwitch : SwitchCompat

/*========================================================================================================================================*
 *--- VIEWMODEL --------------------------------------------------------------------------------------------------------------------------*
 *========================================================================================================================================*/

	private val viewModel : EditProfileViewModel by lazy {
		// Reads the intent, so the first access must come after the activity has its launching
		// Intent; onCreate is the earliest such point here. ViewModelProvider then reuses the same
		// view model across configuration changes.
		val profile = Companion.profile(intent)
		val factory = EditProfileViewModel.Factory(profile)
		ViewModelProvider(this, factory).get(EditProfileViewModel::class.java)
		}

/*========================================================================================================================================*
 *--- INTENTS ----------------------------------------------------------------------------------------------------------------------------*
 *========================================================================================================================================*/

	companion object
		{
		/** Start Intent **/
		fun startIntent(profile : Profile) : Intent
			{
			// Builds an explicit Intent by package and class name and stores the Profile as a
			// Serializable under EXTRA_PROFILE. profile() later reads it back under that same key.
			val intent = Intent()
			intent.setClassName("com.galvira.kilterboard", EditProfileActivity::class.java.canonicalName!!)
			val b = Bundle()
			b.putSerializable(EXTRA_PROFILE, profile)
			intent.putExtras(b)
			return intent
			}

		private fun profile(intent : Intent) : Profile
			{
			// Throws NullPointerException when the extra is absent or is not a Profile, so an
			// Intent not built by startIntent fails as soon as the view model is first needed.
			return intent.getSerializableExtra(EXTRA_PROFILE) as? Profile ?: throw NullPointerException("<EditProfileActivity> No t" + "profile" + "itle resource in intent extras.")
			}
		}

/*========================================================================================================================================*
 *--- LIFECYCLE --------------------------------------------------------------------------------------------------------------------------*
 *========================================================================================================================================*/

	@SuppressLint("ClickableViewAccessibility")
	override fun onCreate(savedInstanceState : Bundle?)
		{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.edit_profile)

		val gestureDetector : GestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener()
			{
			override fun onSingleTapConfirmed(e : MotionEvent) : Boolean
				{
				clearFocusedTextEdit()
				// Returning false leaves the tap unconsumed; it is used only as a signal to drop
				// focus from the text fields.
				return false
				}
			})
		val root = this.findViewById<View>(R.id.root)
		root.setOnTouchListener(object : View.OnTouchListener
			{
			override fun onTouch(v : View, event : MotionEvent) : Boolean
				{
				gestureDetector.onTouchEvent(event)
				// Feeds every touch on the root to the detector but returns false, so the root's
				// own touch handling still runs.
				return false
				}
			})

		// Set up the ActionBar.
		val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
		setSupportActionBar(toolbar)
		val actionBar = supportActionBar
		actionBar?.setDisplayHomeAsUpEnabled(true)

		spinner = findViewById(R.id.spinner)

		avatarView = findViewById(R.id.avatar_view)
		avatarButton = findViewById(R.id.avatar_button)
		avatarButton.setOnClickListener(object : View.OnClickListener
			{
			override fun onClick(v : View)
				{
				onChangeAvatarButtonClicked()
				}
			});
		avatarError = findViewById(R.id.avatar_error)

		nameInput = findViewById(R.id.name_input)
		// The text is set before the watcher is attached, so filling in the initial value does not
		// write back into the view model.
		nameInput.setText(viewModel.name)
		nameInput.addTextChangedListener(object : TextWatcher
			{
			override fun beforeTextChanged(s : CharSequence, start : Int, count : Int, after : Int)
				{
				}

			override fun onTextChanged(s : CharSequence, start : Int, before : Int, count : Int)
				{
				}

			override fun afterTextChanged(s : Editable)
				{
				// Reads the field rather than s and trims it. For example, typing " Ana " stores
				// "Ana", while the field itself keeps the spaces.
				viewModel.name = nameInput.text.toString().trim()
				}
			});
		nameError = findViewById(R.id.name_error)

		emailAddressInput = findViewById(R.id.email_address_input)
		emailAddressInput.setText(viewModel.emailAddress)
		emailAddressInput.addTextChangedListener(object : TextWatcher
			{
			override fun beforeTextChanged(s : CharSequence, start : Int, count : Int, after : Int)
				{
				}

			override fun onTextChanged(s : CharSequence, start : Int, before : Int, count : Int)
				{
				}

			override fun afterTextChanged(s : Editable)
				{
				viewModel.emailAddress = emailAddressInput.text.toString().trim()
				}
			});
		emailAddressError = findViewById(R.id.email_address_error)

		isPrivateSwitch = findViewById(R.id.is_private)
		// The switch means private, so it shows the inverse of isPublic(). It is set before the
		// listener is attached at the next line, so this initial value does not call setPublic.
		isPrivateSwitch.isChecked = !viewModel.isPublic()
		isPrivateSwitch.setOnCheckedChangeListener(this)

		// Draws the initial state at once. The observer then redraws on each later state change
		// for as long as this activity is alive.
		update()
		viewModel.state.observe(this, object : Observer<EditProfileViewModel.State>
			{
			override fun onChanged(state : EditProfileViewModel.State)
				{
				update()
				}
			})
		}

	override fun onCreateOptionsMenu(menu : Menu) : Boolean
		{
		super.onCreateOptionsMenu(menu)

		// The Save item is left out while the state is SAVING, which keeps a second save from
		// starting mid-save. update() calls invalidateOptionsMenu so this method runs again after
		// each state change.
		run {
			// Save
			if (viewModel.state.value != EditProfileViewModel.State.SAVING)
				{
				val item = menu.add(0, MENU_SAVE, 0, R.string.Save)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
				}
			}

		return true
		}

	private fun clearFocusedTextEdit()
		{
		// Hides the soft keyboard using the stack view's window token, then gives focus to the
		// stack so that no EditText keeps it. If the input service is unavailable, only the focus
		// move happens.
		val stack = findViewById<View>(R.id.stack)
		val imm = stack.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		if (imm != null)
			{
			imm.hideSoftInputFromWindow(stack.windowToken, 0)
			}
		stack.requestFocus()
		}

	override fun onOptionsItemSelected(item : MenuItem) : Boolean
		{
		val id = item.getItemId()

		if (id == MENU_SAVE)
			{
			onSaveClicked()
			return true
			}

		if (id == android.R.id.home)
			{
			// Activity done. Go back to parent.
			onCancelClicked()
			return true
			}

		return super.onOptionsItemSelected(item)
		}

/*========================================================================================================================================*
 *--- ONCLICK ----------------------------------------------------------------------------------------------------------------------------*
 *========================================================================================================================================*/

	private fun onCancelClicked()
		{
		clearFocusedTextEdit()

		confirmCancel()
		}

	private fun confirmCancel()
		{
		// With unsaved edits, the user must confirm before leaving. Without them, the screen
		// closes at once.
		if (viewModel.isDirty())
			{
			val alertDialog : AlertDialog.Builder = AlertDialog.Builder(this)
			val alert = alertDialog.create()
			alert.setTitle(getString(R.string.confirm))
			alert.setMessage(getString(R.string.confirm_lose_changes))
			// The negative button does nothing beyond the dialog's own dismissal, so the user
			// stays on the screen with edits intact.
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.keep_editing), object : DialogInterface.OnClickListener
				{
				override fun onClick(dialog : DialogInterface, id : Int)
					{
					}
				})
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.discard_changes), object : DialogInterface.OnClickListener
				{
				override fun onClick(dialog : DialogInterface, id : Int)
					{
					onCancelConfirmed()
					}
				})
			alert.show()
			}
		else
			{
			onCancelConfirmed()
			}
		}

	private fun onCancelConfirmed()
		{
		finish()
		}

	private fun onSaveClicked()
		{
		// Dropping focus first hides the keyboard before the spinner or the next screen appears.
		clearFocusedTextEdit()

		// Saving runs only when the view model reports changes. Its outcome comes back through the
		// state observer, where SAVED finishes the screen in update().
		if (viewModel.isDirty())
			{
			// If dirty, save.
			viewModel.save()
			}
		else
			{
			// Not dirty? Nothing to do.
			finish()
			}
		}

	fun onChangeAvatarButtonClicked()
		{
		Log.d("<AuroraBoard>", "<EditProfileActivity><onChangeAvatarButtonClicked> BEGIN")

		// The popup is anchored to the avatar button. Its item ids match the ids checked in
		// onAvatarMenuItemClicked.
		val popup = PopupMenu(avatarButton.context, avatarButton)
		val menu = popup.menu
		menu!!.add(0, MENU_CLEAR_AVATAR, 0, R.string.Clear_Avatar)
		menu.add(0, MENU_TAKE_AVATAR, 0, R.string.Take_Avatar)
		menu.add(0, MENU_CHOOSE_AVATAR, 0, R.string.Choose_Avatar)
		popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener
			{
			override fun onMenuItemClick(item : MenuItem) : Boolean
				{
				return onAvatarMenuItemClicked(item)
				}
			})
		popup.show()

		Log.d("<AuroraBoard>", "<EditProfileActivity><onChangeAvatarButtonClicked> END")
		}

	private fun onAvatarMenuItemClicked(item : MenuItem) : Boolean
		{
		// With Menu.FIRST being 1, the ids are 2 for clear, 3 for take and 4 for choose. Any other
		// id returns false so the popup treats it as unhandled.
		val id = item.getItemId()

		if (id == MENU_CLEAR_AVATAR)
			{
			onClearAvatarButtonClicked()
			return true
			}
		else if (id == MENU_TAKE_AVATAR)
			{
			onTakeAvatarButtonClicked()
			return true
			}
		else if (id == MENU_CHOOSE_AVATAR)
			{
			onChooseAvatarButtonClicked()
			return true
			}

		return false
		}

	private fun onClearAvatarButtonClicked()
		{
		// Only the pending action changes here; the stored avatar is untouched until save.
		// updateAvatar then shows the empty avatar.
		viewModel.avatarAction = AvatarClear()
		updateAvatar()
		}

	private fun onTakeAvatarButtonClicked()
		{
		// Without an output Uri, the camera app returns a small Bitmap in the result extras under
		// "data", which onActivityResult reads. If no app handles the capture, the exception is
		// swallowed and nothing happens.
		val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
		try
			{
			startActivityForResult(intent, REQUEST_TAKE_AVATAR)
			}
		catch (e : ActivityNotFoundException)
			{
			}
		}

	private fun onChooseAvatarButtonClicked()
		{
		var intent = Intent()
		// Asks any app that serves image content. The result arrives as a content Uri in data.data
		// under REQUEST_CHOOSE_AVATAR.
		intent.setType("image/*")
		intent.setAction(Intent.ACTION_GET_CONTENT)
		startActivityForResult(Intent.createChooser(intent, "Select Photo"), REQUEST_CHOOSE_AVATAR)
		}

/*========================================================================================================================================*
 *--- ONACTIVITYRESULT -------------------------------------------------------------------------------------------------------------------*
 *========================================================================================================================================*/

	override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?)
		{
		Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> BEGIN")

		// Each guard below logs and returns early, leaving the current avatar action as it was.
		// Only a returned Bitmap becomes an AvatarUpload.
		if (requestCode == REQUEST_TAKE_AVATAR)
			{
			Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> REQUEST_TAKE_AVATAR")

			if (resultCode != Activity.RESULT_OK)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Result code not ok. Bailing out.")
				return
				}

			if (data == null)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Data is null. Bailing out.")
				return
				}

			val bundle = data.extras
			if (bundle == null)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Extras is null. Bailing out.")
				return
				}

			// "data" is the extras key under which the camera app returns its thumbnail Bitmap.
			val extra = bundle.get("data")
			if (extra == null)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Extra data is null. Bailing out.")
				return
				}

			val bitmap = extra as? Bitmap
			if (bitmap == null)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Extra data is not bitmap. Bailing out.")
				return
				}

			viewModel.avatarAction = AvatarUpload(bitmap)

			updateAvatar()

			Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END")
			return
			}

		if (requestCode == REQUEST_CHOOSE_AVATAR)
			{
			Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> REQUEST_CHOOSE_AVATAR")

			if (resultCode != Activity.RESULT_OK)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Result code not ok. Bailing out.")
				return
				}

			if (data == null)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Data is null. Bailing out.")
				return
				}

			val uri : Uri? = data.data
			if (uri == null)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Uri null. Bailing out.")
				return
				}

			// Decoding failures surface as null from loadBitmap rather than as an exception, so a
			// bad file just ends here.
			val bitmap = loadBitmap(this@EditProfileActivity, uri)
			if (bitmap == null)
				{
				Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Bitmap is null. Bailing out.")
				return
				}

			viewModel.avatarAction = AvatarUpload(bitmap)

			updateAvatar()

			Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END")
			return
			}

		// Unknown request code.
		Log.d("<AuroraBoard>", "<EditProfileActivity><onActivityResult> END Will call super.")
		// Request codes other than 1 and 2 are passed on to the superclass unchanged.
		super.onActivityResult(requestCode, resultCode, data)
		}

/*========================================================================================================================================*
 *--- COMPOUNDBUTTON.ONCHECKEDCHANGELISTENER ---------------------------------------------------------------------------------------------*
 *========================================================================================================================================*/

	override fun onCheckedChanged(button : CompoundButton, isChecked : Boolean)
		{
		clearFocusedTextEdit()

		// This activity listens only to the privacy switch, but the check keeps other buttons from
		// flipping the public flag. A checked switch means private, so isChecked true calls
		// setPublic(false).
		if (button == isPrivateSwitch)
			{
			viewModel.setPublic(!isChecked)
			}
		}

/*========================================================================================================================================*
 *--- VIEW SETTERS -----------------------------------------------------------------------------------------------------------------------*
 *========================================================================================================================================*/

	private fun updateAvatar()
		{
		val action = viewModel.avatarAction
		// DoNotChange reloads the profile's existing avatar, Clear loads nothing, and Upload shows
		// the upload's resizedImage in place of the raw Bitmap.
		if (action is AvatarDoNotChange)
			{
			avatarView.load(viewModel.reference.avatar)
			}
		else if (action is AvatarClear)
			{
			avatarView.load(null)
			}
		else if (action is AvatarUpload)
			{
			avatarView.display(action.resizedImage)
			}

		val errors = viewModel.validationErrors.avatar
		// Messages are joined with ", ". For example, TOO_LARGE plus INVALID shows the two
		// translated strings separated by a comma, while an empty list hides the label and blanks
		// its text.
		if (errors.size > 0)
			{
			val errorsList = translateAvatarErrors(errors)
			avatarError.setText(errorsList.joinToString(", "))
			avatarError.visibility = View.VISIBLE
			}
		else
			{
			avatarError.visibility = View.GONE
			avatarError.setText("")
			}
		}

	private fun update()
		{
		// Finishing returns early, so none of the views below are redrawn for a screen that is
		// closing.
		if (viewModel.state.value == EditProfileViewModel.State.SAVED)
			{
			// When it's saved, go finish.
			finish()
			return
			}

		if (viewModel.state.value == EditProfileViewModel.State.SAVING)
			spinner.setVisibility(View.VISIBLE)
		else
			spinner.setVisibility(View.GONE)

		// Rebuilds the options menu so the Save item appears or disappears with the SAVING state.
		invalidateOptionsMenu()

		updateAvatar()

		var errors = viewModel.validationErrors.name
		if (errors.size > 0)
			{
			val errorsString = translateNameErrors(errors!!)
			nameError.setText(errorsString.joinToString(", "))
			nameError.setVisibility(View.VISIBLE)
			}
		else
			{
			nameError.setVisibility(View.GONE)
			nameError.setText("")
			}

		val emailAddressErrors = viewModel.validationErrors.emailAddress
		if (emailAddressErrors.size > 0)
			{
			val errorsString = translateEmailAddressErrors(emailAddressErrors)
			emailAddressError.setText(errorsString.joinToString(", "))
			emailAddressError.setVisibility(View.VISIBLE)
			}
		else
			{
			emailAddressError.setVisibility(View.GONE)
			emailAddressError.setText("")
			}

		// The alert is shown on the FAILED state, and the view model is then told through
		// clearFailed.
		if (viewModel.state.value == EditProfileViewModel.State.FAILED)
			{
			val alert = AlertDialog.Builder(this).create()
			alert.setTitle("Alert")
			alert.setMessage("Could not save data.")
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", object : DialogInterface.OnClickListener
				{
				override fun onClick(dialog : DialogInterface, which : Int)
					{
					}
				})
			alert.show()

			viewModel.clearFailed()
			}
		}
	}

/**
 * Shared key used both when writing the Profile in startIntent and when reading it in profile().
 */
private const val EXTRA_PROFILE = "profile"

/**
 * With Menu.FIRST being 1, these ids are 1 to 4. They are only compared against menu item ids, so
 * they may overlap the request codes below.
 */
private const val MENU_SAVE = Menu.FIRST
private const val MENU_CLEAR_AVATAR = Menu.FIRST + 1
private const val MENU_TAKE_AVATAR = Menu.FIRST + 2
private const val MENU_CHOOSE_AVATAR = Menu.FIRST + 3

/**
 * Matched against requestCode in onActivityResult to tell a camera result from a gallery result.
 */
private const val REQUEST_TAKE_AVATAR = 1
private const val REQUEST_CHOOSE_AVATAR = 2

/**
 * Decodes the image behind a content Uri; null when it cannot be opened or decoded.
 */
private fun loadBitmap(context : Context, uri : Uri) : Bitmap? =
	try
		{
		// openInputStream may return null, which the safe call turns into a null result. use
		// closes the stream after decoding, decodeStream returns null for data it cannot decode,
		// and any thrown exception also yields null.
		context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
		}
	catch (e : Exception)
		{
		null
		}

private fun Context.translateNameErrors(errors : List<ProfileNameValidationError>) : List<String> =
	errors.map {
		// The when is an expression over the enum, so adding a new ProfileNameValidationError
		// constant stops compilation until it is mapped here.
		when (it)
			{
			ProfileNameValidationError.TOO_LONG -> getString(R.string.name_too_long)
			ProfileNameValidationError.UNKNOWN -> getString(R.string.name_invalid)
			}
		}

private fun Context.translateEmailAddressErrors(errors : List<ProfileEmailAddressValidationError>) : List<String> =
	errors.map {
		when (it)
			{
			ProfileEmailAddressValidationError.REQUIRED -> getString(R.string.email_address_required)
			ProfileEmailAddressValidationError.TOO_LONG -> getString(R.string.email_address_too_long)
			// INVALID and UNKNOWN share one message, so a list holding both shows the same text
			// twice.
			ProfileEmailAddressValidationError.INVALID, ProfileEmailAddressValidationError.UNKNOWN -> getString(R.string.email_address_invalid)
			}
		}

private fun Context.translateAvatarErrors(errors : List<ProfileAvatarValidationError>) : List<String> =
	errors.map {
		when (it)
			{
			ProfileAvatarValidationError.TOO_LARGE -> getString(R.string.avatar_too_large)
			// TOO_LARGE gets its own message, while INVALID and UNKNOWN both show the generic
			// invalid-avatar text.
			ProfileAvatarValidationError.INVALID, ProfileAvatarValidationError.UNKNOWN -> getString(R.string.avatar_invalid)
			}
		}

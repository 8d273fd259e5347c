/*
 * Drives a sign-in screen. init runs once: it sets the state to NORMAL and stores the syncer and a
 * map that turns issue messages into display text. signIn clears all three error messages, moves
 * the state to SUBMITTING and calls AllServices.signIn on a new thread. Success posts COMPLETE and
 * the session. A ValidationException is sorted into username, password and other messages, and any
 * other exception becomes one unexpected-error message; both failure paths return the state to
 * NORMAL. Results are posted because they come from the worker thread.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.LimitedSyncer

class StdSignInViewModel: ViewModel(), SignInViewModel
{
   override fun observeState(owner: LifecycleOwner, observer: Observer<SignInState>) = state.observe(owner, observer)

   override fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>) = session.observe(owner, observer)

   override fun observeUsernameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) = usernameErrorMessage.observe(owner, observer)

   override fun observePasswordErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) = passwordErrorMessage.observe(owner, observer)

   override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) = unexpectedErrorMessage.observe(owner, observer)

   private var isInitialized = false
   private val state = MutableLiveData<SignInState>()
   private val session = MutableLiveData<Session>()
   private val usernameErrorMessage = MutableLiveData<String>()
   private val passwordErrorMessage = MutableLiveData<String>()
   private val unexpectedErrorMessage = MutableLiveData<String>()

   private lateinit var syncer: LimitedSyncer
   private lateinit var stringResources: HashMap<String, String>

   override fun init(syncer: LimitedSyncer, stringResources: HashMap<String, String>)
   {
      // Later calls keep the first syncer and string map and do not reset the state.
      if (isInitialized) return
      isInitialized = true

      state.value = SignInState.NORMAL

      this.syncer = syncer
      this.stringResources = stringResources
   }

   private fun clearUsernameErrorMessage()
   {
      usernameErrorMessage.value = null
   }

   private fun clearPasswordErrorMessage()
   {
      passwordErrorMessage.value = null
   }

   override fun clearUnexpectedErrorMessage()
   {
      unexpectedErrorMessage.value = null
   }

   // Called before each attempt so that messages from an earlier failed attempt do not stay on
   // screen.
   private fun clearErrorMessages()
   {
      clearUsernameErrorMessage()
      clearPasswordErrorMessage()
      clearUnexpectedErrorMessage()
   }

   override fun signIn(signInDetails: SignInDetails)
   {
      clearErrorMessages()
      // Assigned directly, so signIn must run on the main thread; the worker later replaces this
      // value by posting.
      state.value = SignInState.SUBMITTING
      val run = object : Runnable {
         override fun run()
         {
            try {
               val session = AllServices.signIn(signInDetails)
               state.postValue(SignInState.COMPLETE)
               this@StdSignInViewModel.session.postValue(session)
            } catch (ex: ValidationException) {
               state.postValue(SignInState.NORMAL)
               // Sets drop repeats, so two issues that produce the same text show it only once.
               val usernameMessages = mutableSetOf<String>()
               val passwordMessages = mutableSetOf<String>()
               val unexpectedMessages = mutableSetOf<String>()
               for (issue in ex.validationIssues) {
                  // The issue message is used as a key into stringResources, and the raw message
                  // is shown when there is no entry.
                  val converted = stringResources.get(issue.message)
                  val message = converted ?: issue.message
                  when {
                     // The username test comes first, so an issue for which both isa tests hold
                     // counts only as a username message.
                     issue.isa(UsernameValidationIssue::class) -> usernameMessages.add(message)
                     issue.isa(PasswordValidationIssue::class) -> passwordMessages.add(message)
                     else -> unexpectedMessages.add(message)
                  }
               }
               // Each field joins its messages with single spaces or posts null, which also clears
               // older text; for example, username messages "A" and "B" post "A B".
               usernameErrorMessage.postValue(if (usernameMessages.size > 0) { usernameMessages.joinToString(" ") } else null)
               passwordErrorMessage.postValue(if (passwordMessages.size > 0) { passwordMessages.joinToString(" ") } else null)
               unexpectedErrorMessage.postValue(if (unexpectedMessages.size > 0) { unexpectedMessages.joinToString(" ") } else null)
            } catch (ex: Exception) {
               // The username and password messages stay cleared, and the exception's toString
               // goes into the single unexpected-error message.
               state.postValue(SignInState.NORMAL)
               unexpectedErrorMessage.postValue("Unexpected Exception: ${ex.toString()}")
            }
         }
      }
      Thread(run).start()
   }
}

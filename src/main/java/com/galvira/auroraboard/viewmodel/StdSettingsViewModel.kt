/*
 * Holds the state for a settings screen. init runs once: it sets the signing-out flag to false and
 * starts a background thread that reads the session and posts it to observers. The auto-connect,
 * auto-disconnect interval and colour-blind properties read and write through AllServices on every
 * access, with no copy kept here. signOut runs on its own thread and always posts false to the
 * signing-out flag. On success it posts a null session, and on failure it posts an error text.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.service.AllServices

class StdSettingsViewModel: ViewModel(), SettingsViewModel
{
   override fun observeIsSigningOut(owner: LifecycleOwner, observer: Observer<Boolean>) = isSigningOut.observe(owner, observer)

   override fun observeSession(owner: LifecycleOwner, observer: Observer<Session?>) = session.observe(owner, observer)

   override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) = unexpectedErrorMessage.observe(owner, observer)

   private var isInitialized = false
   private var userId: Int? = null
   private val isSigningOut = MutableLiveData<Boolean>()
   private val session = MutableLiveData<Session>()
   private val unexpectedErrorMessage = MutableLiveData<String>()

   override fun init(userId: Int)
   {
      // Repeated calls are ignored, so the userId from the first call is kept.
      if (isInitialized) return
      isInitialized = true

      this.userId = userId

      isSigningOut.value = false

      loadSession()
   }

   private fun loadSession()
   {
      // The read runs off the main thread, so the result is posted, and observers get the session
      // some time after init returns.
      val run = Runnable {
         val session = AllServices.readSession()
         this.session.postValue(session)
      }
      Thread(run).start()
   }

   override var isAutoConnect: Boolean
      get() = AllServices.readIsAutoConnect()
      set(isAutoConnect) = AllServices.saveIsAutoConnect(isAutoConnect)

   override var autoDisconnectInterval: Int?
      get() = AllServices.readAutoDisconnectInterval()
      set(autoDisconnectInterval) = AllServices.saveAutoDisconnectInterval(autoDisconnectInterval)

   override var colorBlind: Boolean
      get() = AllServices.readColorBlind()
      set(colorBlind) = AllServices.saveColorBlind(userId!!, colorBlind)

   override fun clearUnexpectedErrorMessage()
   {
      unexpectedErrorMessage.value = null
   }

   private fun clearErrorMessages() = clearUnexpectedErrorMessage()

   override fun signOut()
   {
      // Does nothing until the session has arrived, and also after a successful sign-out has
      // posted null.
      if (session.value == null) return
      clearErrorMessages()
      // Set directly on the calling thread, so observers see true before the worker starts; the
      // worker later posts false.
      isSigningOut.value = true
      val run = object : Runnable {
         override fun run() {
            try {
               AllServices.signOut()
               isSigningOut.postValue(false)
               session.postValue(null)
            } catch (ex: Exception) {
               isSigningOut.postValue(false)
               unexpectedErrorMessage.postValue("Unexpected Exception: ${ex.toString()}")
            }
         }
      }
      Thread(run).start()
   }
}

/*
 * Holds the draft of a new ascent for one climb. init seeds angle and date from AscentSeeds, the
 * setters collect attempt, quality, difficulty, benchmark and comment, and save packs everything
 * into AscentDetails and logs it on a background thread. Saving is offered through the saveEnabled
 * LiveData only once attempt, quality and difficulty are all set. Observers receive either the
 * saved Ascent or a combined error message, both posted from the worker thread. init must run
 * before any getter or save touches seedData, since that lateinit property throws until it is
 * assigned.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.service.AllServices

import java.util.Date

class StdCreateAscentViewModel : ViewModel(), CreateAscentViewModel {
    /**
     * This guard makes repeated init calls no-ops, so a screen that is recreated and shares this
     * ViewModel doesn't overwrite edits already made.
     */
    private var isInitialized = false
    private lateinit var seedData: AscentSeeds
    private val unexpectedErrorMessage = MutableLiveData<String?>()
    private val saveEnabled = MutableLiveData<Boolean?>()
    private val savedAscent = MutableLiveData<Ascent?>()
    /**
     * A null override means the seed value applies; init fills both overrides from the seeds.
     */
    private var angleOverride: Int? = null
    private var attemptId: Int? = null
    private var comment = ""
    private var climbedAtOverride: Date? = null
    private var quality: Int? = null
    private var difficulty: Int? = null
    private var isBenchmark: Boolean = false

    override fun init(seedData: AscentSeeds) {
        if (!isInitialized) {
            isInitialized = true
            this.seedData = seedData
            angleOverride = seedData.angle
            climbedAtOverride = seedData.climbedAt
            updateIsSaveEnabled()
        }
    }

    /**
     * This reads false until updateIsSaveEnabled has run at least once.
     */
    override val isSaveEnabled: Boolean
        get() = saveEnabled.value ?: false

    /**
     * Only attempt, quality and difficulty gate saving; angle, date, comment and benchmark always
     * have usable values.
     */
    private fun updateIsSaveEnabled() {
        saveEnabled.value =
            getAttemptId() != null && getQuality() != null && getDifficulty() != null
    }

    override fun observeIsSaveEnabled(owner: LifecycleOwner, observer: Observer<Boolean?>) {
        saveEnabled.observe(owner, observer)
    }

    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        unexpectedErrorMessage.observe(owner, observer)
    }

    override fun observeSavedAscent(owner: LifecycleOwner, observer: Observer<Ascent?>) {
        savedAscent.observe(owner, observer)
    }

    override fun clearUnexpectedErrorMessage() {
        unexpectedErrorMessage.value = null
    }

    override fun getWallUUID(): String {
        return seedData.wallUUID
    }

    override fun getClimbName(): String {
        return seedData.climbName
    }

    override fun getIsRoute(): Boolean {
        return seedData.isRoute
    }

    /**
     * This returns an empty string when there is no session or the user can't be read.
     */
    override fun getUsername(): String {
        val sessionUser = AllServices.readSession() ?: return ""
        val user = AllServices.readUser(sessionUser.userId) ?: return ""
        return user.username
    }

    /**
     * After init this override is never null, so the fallback is reached only before init, where
     * reading seedData would throw.
     */
    override fun getAngle(): Int {
        return angleOverride ?: seedData.angle
    }

    override fun setAngle(value: Int) {
        angleOverride = value
    }

    override fun getAttemptId(): Int? {
        return attemptId
    }

    override fun setAttemptId(value: Int) {
        attemptId = value
        updateIsSaveEnabled()
    }

    override fun getQuality(): Int? {
        return quality
    }

    override fun setQuality(value: Int) {
        quality = value
        updateIsSaveEnabled()
    }

    override fun getDifficulty(): Int? {
        return difficulty
    }

    override fun setDifficulty(value: Int) {
        difficulty = value
        updateIsSaveEnabled()
    }

    override fun getIsBenchmark(): Boolean {
        return isBenchmark
    }

    override fun setIsBenchmark(value: Boolean) {
        isBenchmark = value
    }

    override fun setComment(value: String) {
        comment = value
    }

    override fun getClimbedAt(): Date {
        return climbedAtOverride ?: seedData.climbedAt
    }

    override fun setClimbedAt(value: Date) {
        climbedAtOverride = value
    }

    /**
     * The required fields are checked on the calling thread, and a missing session, attempt,
     * quality or difficulty throws NullPointerException. isSaveEnabled covers the last three but
     * not the session.
     */
    override fun save() {
        val sessionUserId = AllServices.readSession()?.userId ?:
            throw NullPointerException(
                "StdCreateAscentViewModel: save: sessionUserId is null."
            )
        val attemptId = attemptId ?:
            throw NullPointerException(
                "StdCreateAscentViewModel: save: attemptId is null."
            )
        val quality = quality ?:
            throw NullPointerException(
                "StdCreateAscentViewModel: save: quality is null."
            )
        val difficulty = difficulty ?:
            throw NullPointerException(
                "StdCreateAscentViewModel: save: difficulty is null."
            )
        // The climb UUID and the mirror flag come straight from the seeds and can't be changed
        // through this model.
        val ascentDetails = AscentDetails(
            seedData.climbUUID,
            getAngle(),
            seedData.isMirror,
            sessionUserId,
            attemptId,
            quality,
            difficulty,
            isBenchmark,
            comment,
            getClimbedAt(),
        )
        // logAscent runs off the main thread, so its results reach the LiveData through postValue
        // rather than by assigning value.
        Thread(
            Runnable {
                try {
                    val ascent: Ascent = AllServices.logAscent(ascentDetails)
                    savedAscent.postValue(ascent)
                } catch (e1: ValidationException) {
                    // The set drops duplicate messages. Each issue's message is also used as a key
                    // into the string resources and is replaced by its translation when one
                    // exists, otherwise it is kept as is.
                    val messages = mutableSetOf<String>()
                    e1.validationIssues.forEach { it ->
                        var message: String = it.message
                        val translatedMessage = AllServices.getStringResources()[message]
                        if (translatedMessage != null) {
                            message = translatedMessage
                        }
                        messages.add(message)
                        unexpectedErrorMessage.postValue(
                            if (messages.size > 0) messages.joinToString(" ")
                            else null
                        )
                    }
                } catch (e2: Exception) {
                    // Any other failure is reported as text built from the exception's toString.
                    unexpectedErrorMessage.postValue("Unexpected Exception: $e2")
                }
            }
        ).start()
    }
}

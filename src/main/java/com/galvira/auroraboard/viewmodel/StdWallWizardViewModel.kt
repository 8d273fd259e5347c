/*
 * Drives a multi-page wall wizard that builds a wall, starting from an existing wall's stored
 * details when init gets a UUID. Navigation keeps a stack of WallWizardScreen values. init pushes
 * the first screen, next picks the following screen from the current one through the
 * wallWizardScreenAfter functions, and previous pops one screen back. The functions in next
 * receive this view model, so they can read the choices gathered so far. Pages store their choices
 * through the setters. createWall checks that every required choice is set and builds a
 * WallDetails from them. It then sets the state to SAVING and runs BuildWall on a background
 * thread. That thread posts COMPLETE and createdWall on success, or NORMAL plus name and
 * unexpected error messages on failure.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.failure.NameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.service.AllServices

class StdWallWizardViewModel : ViewModel(), WallWizardViewModel {
    private var isInitialized = false
    private val state = MutableLiveData<WallWizardState>()
    /**
     * When this is null, init reads no stored details. The value is passed to buildWall.execute
     * unchanged.
     */
    private var wallUUID: String? = null
    /**
     * Written only by init, which sets it to false, and by setNextEnabled. Pushing or popping a
     * screen leaves it unchanged.
     */
    private var nextEnabled = MutableLiveData<Boolean>()
    private var previousEnabled = MutableLiveData<Boolean>()
    private var pagerCurrent = MutableLiveData<WallWizardScreen>()
    /**
     * Holds the visited screens in order. After init its last element always equals
     * pagerCurrent.value, and it never shrinks below one entry.
     */
    private var pagerStack: MutableList<WallWizardScreen> = mutableListOf<WallWizardScreen>()
    private var productId: Int? = null
    private var productSizeId: Int? = null
    private var isAdjustable: Boolean? = null
    private var angle: Int? = null
    private var layoutId: Int? = null
    /**
     * Defaults to an empty set rather than null, so createWall never rejects a wall for having no
     * hold sets.
     */
    private var holdSetIds: Set<Int> = setOf()
    private var name: String? = null
    private val nameErrorMessage = MutableLiveData<String>()
    private val unexpectedErrorMessage = MutableLiveData<String>()
    private val createdWall = MutableLiveData<Boolean>()
    private lateinit var buildWall: BuildWall
    private lateinit var stringResources: HashMap<String, String>

    /**
     * Republishes previousEnabled from the stack size. After init the size is 1, so
     * previousEnabled is false; one next makes it 2 and sets it to true.
     */
    private fun pushPagerCurrent(pagerCurrentEnum: WallWizardScreen) {
        pagerStack.add(pagerCurrentEnum)
        pagerCurrent.value = pagerCurrentEnum
        previousEnabled.value = pagerStack.size > 1
    }

    /**
     * Refuses to remove the first screen and returns false, so the caller knows nothing changed.
     * Popping from size 2 leaves one screen and sets previousEnabled to false.
     */
    private fun popPagerCurrent(): Boolean {
        if (pagerStack.size > 1) {
            pagerStack.removeAt(pagerStack.size - 1)
            pagerCurrent.value = pagerStack.last()
            previousEnabled.value = pagerStack.size > 1
            return true
        }
        else {
            return false
        }
    }

    override fun init(wallUUID: String?, buildWall: BuildWall, stringResources: HashMap<String, String>) {
        if (isInitialized) {
            return
        }

        isInitialized = true
        this.wallUUID = wallUUID
        previousEnabled.value = false
        nextEnabled.value = false
        // This runs before buildWall, stringResources and any stored wall details are assigned, so
        // wallWizardScreenAfterStart sees those fields still unset.
        pushPagerCurrent(wallWizardScreenAfterStart(this))
        this.buildWall = buildWall
        this.stringResources = stringResources

        if (wallUUID != null) {
            // Read synchronously on the calling thread. A null result leaves every choice unset.
            val wallDetails: WallDetails? = AllServices.readWallDetails(wallUUID)
            if (wallDetails != null) {
                this.productId = wallDetails.productId
                this.productSizeId = wallDetails.productSizeId
                this.isAdjustable = wallDetails.isAdjustable
                this.angle = wallDetails.angle
                this.layoutId = wallDetails.layoutId
                this.holdSetIds = wallDetails.holdSetIds
                this.name = wallDetails.name
            }
        }
    }

    override fun observeState(owner: LifecycleOwner, observer: Observer<WallWizardState>) {
        state.observe(owner, observer)
    }

    /**
     * Returns false on the first screen, where the stack cannot shrink.
     */
    override fun previous(): Boolean {
        return popPagerCurrent()
    }

    override fun next(): Boolean {
        val pagerCurrentVal = pagerCurrent.value

        // pagerCurrent is null only before init has pushed a screen.
        if (pagerCurrentVal == null) {
            throw NullPointerException("StdWallWizardViewModel: next: pagerCurrent is null.")
        }

        return when (pagerCurrentVal) {
            (WallWizardScreen.LAYOUT) -> {
                pushPagerCurrent(wallWizardScreenAfterLayout(this))
                true
            }
            (WallWizardScreen.PRODUCT_SIZE) -> {
                pushPagerCurrent(wallWizardScreenAfterSize(this))
                true
            }
            (WallWizardScreen.ADJUSTABLE) -> {
                pushPagerCurrent(wallWizardScreenAfterAdjustable(this))
                true
            }
            (WallWizardScreen.ANGLE) -> {
                pushPagerCurrent(wallWizardScreenAfterAngle(this))
                true
            }
            (WallWizardScreen.HOLD_SET) -> {
                pushPagerCurrent(wallWizardScreenAfterHoldSets(this))
                true
            }
            (WallWizardScreen.NAME) -> { false }
        }
    }

    override fun observePreviousEnabled(owner: LifecycleOwner, observer: Observer<Boolean>) {
        previousEnabled.observe(owner, observer)
    }

    override fun getPreviousEnabled(): Boolean {
        // A value that was never set counts as disabled.
        return previousEnabled.value == true
    }

    override fun observeNextEnabled(owner: LifecycleOwner, observer: Observer<Boolean>) {
        nextEnabled.observe(owner, observer)
    }

    override fun getNextEnabled(): Boolean {
        return nextEnabled.value == true
    }

    override fun setNextEnabled(nextEnabled: Boolean) {
        this.nextEnabled.value = nextEnabled
    }

    override fun observePagerCurrent(owner: LifecycleOwner, observer: Observer<WallWizardScreen>) {
        pagerCurrent.observe(owner, observer)
    }

    override fun getPagerCurrent(): WallWizardScreen {
        val pagerCurrentVal = pagerCurrent.value

        if (pagerCurrentVal == null) {
            throw NullPointerException("StdWallWizardViewModel: getPagerCount: NullPointerException: pagerCurrent is null.")
        }
        else {
            return pagerCurrentVal
        }
    }

    override fun getProductId(): Int? {
        return productId
    }

    override fun getProductSizeId(): Int? {
        return productSizeId
    }

    override fun setProductSizeId(productSizeId: Int?) {
        this.productSizeId = productSizeId
    }

    override fun getIsAdjustable(): Boolean? {
        return isAdjustable
    }

    override fun setIsAdjustable(isAdjustable: Boolean) {
        this.isAdjustable = isAdjustable
    }

    override fun getAngle(): Int? {
        return angle
    }

    override fun setAngle(angle: Int?) {
        this.angle = angle
    }

    override fun getLayoutId(): Int? {
        return layoutId
    }

    /**
     * Clears productId as well, because setLayoutId always sets the two together and they must
     * stay paired.
     */
    override fun clearLayoutId() {
        this.layoutId = null
        this.productId = null
    }

    override fun setLayoutId(layoutId: Int, productId: Int) {
        this.layoutId = layoutId
        this.productId = productId
    }

    override fun getHoldSetIds(): Set<Int> {
        return holdSetIds
    }

    override fun setHoldSetIds(holdSetIds: Set<Int>) {
        this.holdSetIds = holdSetIds
    }

    override fun getName(): String? {
        return name
    }

    override fun setName(name: String) {
        this.name = name
    }

    override fun observeNameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        nameErrorMessage.observe(owner, observer)
    }

    override fun clearNameErrorMessage() {
        nameErrorMessage.value = null
    }

    override fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>) {
        unexpectedErrorMessage.observe(owner, observer)
    }

    override fun clearUnexpectedErrorMessage() {
        unexpectedErrorMessage.value = null
    }

    private fun clearErrorMessages() {
        clearNameErrorMessage()
        clearUnexpectedErrorMessage()
    }

    override fun observeCreatedWall(owner: LifecycleOwner, observer: Observer<Boolean>) {
        createdWall.observe(owner, observer)
    }

    /**
     * Checks the session user id, layout, product, size, adjustable flag, angle and name in that
     * order. The first missing value throws NullPointerException on the calling thread, before any
     * error is cleared, any state changes or any thread starts.
     */
    override fun createWall() {
        val userId = AllServices.readSession()?.userId

        if (userId == null) {
            throw NullPointerException("StdWallWizardViewModel: createWall: userId is null.")
        }

        val layoutID = this.layoutId

        if (layoutID == null) {
            throw NullPointerException("StdWallWizardViewModel: createWall: layoutId is null.")
        }

        val productID = this.productId

        if (productID == null) {
            throw NullPointerException("StdWallWizardViewModel: createWall: productId is null.")
        }

        val productSizeID = this.productSizeId

        if (productSizeID == null) {
            throw NullPointerException("StdWallWizardViewModel: createWall: productSizeId is null.")
        }

        val isAdjustable = this.isAdjustable

        if (isAdjustable == null) {
            throw NullPointerException("StdWallWizardViewModel: createWall: isAdjustable is null.")
        }

        val angle = this.angle

        if (angle == null) {
            throw NullPointerException("StdWallWizardViewModel: createWall: angle is null.")
        }

        val name = this.name

        if (name == null) {
            throw NullPointerException("StdWallWizardViewModel: createWall: name is null.")
        }

        // Calls AllServices.readHSM here, on the calling thread, with the current holdSetIds; the
        // same set is also stored unchanged.
        val wallDetails = WallDetails(
            userId = userId,
            name = name,
            productId = productID,
            isAdjustable = isAdjustable,
            angle = angle,
            layoutId = layoutID,
            productSizeId = productSizeID,
            hsm = AllServices.readHSM(holdSetIds),
            holdSetIds = this.holdSetIds,
        )
        // Cleared and set synchronously, so observers see SAVING with no old errors before the
        // save begins.
        clearErrorMessages()
        state.value = WallWizardState.SAVING

        // Copied into a local so the background thread uses the value as of this call.
        val wallUUID = this.wallUUID

        Thread {
            try {
                buildWall.execute(wallUUID, wallDetails)
                // createdWall is posted before COMPLETE; both are delivered later on the main
                // thread.
                createdWall.postValue(true)
                state.postValue(WallWizardState.COMPLETE)
            }
            catch (e: ValidationException) {
                // Returns to NORMAL so the user can correct the name and save again.
                state.postValue(WallWizardState.NORMAL)
                val name = mutableSetOf<String>()
                val unexpected = mutableSetOf<String>()
                for (validationIssue in e.validationIssues) {
                    var message = validationIssue.message
                    // A message with no resource entry is shown as it is.
                    val resourceMsg = stringResources[message]
                    if (resourceMsg != null) {
                        message = resourceMsg
                    }

                    when (true) {
                        // Only NameValidationIssue gets its own field; every other issue is
                        // reported as unexpected.
                        validationIssue.isa(NameValidationIssue::class) -> name.add(message)
                        else -> unexpected.add(message)
                    }
                }
                // Joins the messages with spaces, or posts null to clear the message shown after a
                // previous attempt.
                nameErrorMessage.postValue(
                    if (name.size > 0) {
                        name.joinToString(" ")
                    }
                    else {
                        null
                    }
                )
                unexpectedErrorMessage.postValue(
                    if (unexpected.size > 0) {
                        unexpected.joinToString(" ")
                    }
                    else {
                        null
                    }
                )
            }
            catch (e: Exception) {
                // Any other failure also returns to NORMAL, and the message includes the
                // exception's toString text.
                state.postValue(WallWizardState.NORMAL)
                unexpectedErrorMessage.postValue("Unexpected Exception: ${e.toString()}")
            }
        }.start()
    }
}

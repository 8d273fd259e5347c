/*
 * Contract for a multi-step wall setup wizard. Each choice (layout with its product, product size,
 * adjustability, angle, hold sets, name) has a getter and a setter. next and previous move between
 * WallWizardScreen pages, and the observe methods let a LifecycleOwner follow the current page,
 * button enablement, error messages, wizard state and whether the wall was created.
 */
package com.galvira.auroraboard.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.galvira.auroraboard.bizop.BuildWall

import java.util.HashMap

interface WallWizardViewModel {
    fun clearLayoutId()

    fun clearNameErrorMessage()

    fun clearUnexpectedErrorMessage()

    fun createWall()

    fun getAngle(): Int?

    fun getHoldSetIds(): Set<Int>

    fun getIsAdjustable(): Boolean?

    fun getLayoutId(): Int?

    fun getName(): String?

    fun getNextEnabled(): Boolean

    fun getPagerCurrent(): WallWizardScreen

    fun getPreviousEnabled(): Boolean

    fun getProductId(): Int?

    fun getProductSizeId(): Int?

    fun init(wallUUID: String?, buildWall: BuildWall, stringResources: HashMap<String, String>)

    fun next(): Boolean

    fun observeCreatedWall(owner: LifecycleOwner, observer: Observer<Boolean>)

    fun observeNameErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)

    fun observeNextEnabled(owner: LifecycleOwner, observer: Observer<Boolean>)

    fun observePagerCurrent(owner: LifecycleOwner, observer: Observer<WallWizardScreen>)

    fun observePreviousEnabled(owner: LifecycleOwner, observer: Observer<Boolean>)

    fun observeState(owner: LifecycleOwner, observer: Observer<WallWizardState>)

    fun observeUnexpectedErrorMessage(owner: LifecycleOwner, observer: Observer<String?>)

    fun previous(): Boolean

    /**
     * Nullable, while setIsAdjustable is not; wallWizardScreenAfterSize sets both when a product
     * has one angle.
     */
    fun setAngle(angle: Int?)

    fun setHoldSetIds(holdSetIds: Set<Int>)

    fun setIsAdjustable(isAdjustable: Boolean)

    /**
     * Stores the product along with the layout, and wallWizardScreenAfterLayout reads it back
     * through getProductId to list sizes, so it must be set first.
     */
    fun setLayoutId(layoutId: Int, productId: Int)

    fun setName(name: String)

    fun setNextEnabled(nextEnabled: Boolean)

    fun setProductSizeId(productSizeId: Int?)
}

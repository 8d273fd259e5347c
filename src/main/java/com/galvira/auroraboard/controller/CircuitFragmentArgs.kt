/*
 * Carries the circuit uuid argument for the circuit screen. toBundle puts it in a Bundle under the
 * key "uuid", and fromBundle reads it back. fromBundle throws IllegalArgumentException when that
 * key is missing or holds null.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

data class CircuitFragmentArgs(
  val uuid: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("uuid", this.uuid)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CircuitFragmentArgs {
      // The class loader is assigned before the bundle is read.
      bundle.classLoader = CircuitFragmentArgs::class.java.classLoader
      val __uuid : String?
      if (bundle.containsKey("uuid")) {
        __uuid = bundle.getString("uuid")
        if (__uuid == null) {
          throw IllegalArgumentException("Argument \"uuid\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"uuid\" is missing and does not have an android:defaultValue")
      }
      return CircuitFragmentArgs(__uuid)
    }
  }
}

/*
 * Builds the navigation from the circuit screen to the circuit detail screen. circuitDetailAction
 * wraps a uuid with the action id circuit_detail_action, and a new Bundle under the key "uuid" is
 * built on each access to arguments.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvira.auroraboard.R

class CircuitFragmentDirections private constructor() {
  private data class CircuitDetailAction(
    val uuid: String
  ) : NavDirections {
    override val actionId: Int = R.id.circuit_detail_action

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("uuid", this.uuid)
        return result
      }
  }

  companion object {
    fun circuitDetailAction(uuid: String): NavDirections = CircuitDetailAction(uuid)
  }
}

/*
 * Holds the user ID, username, verified flag and parsed scores that UserLeaderboardsFragment
 * shows. Factory keeps those values and passes them to the view model it creates through
 * reflection.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.LeaderboardScore

internal class UserLeaderboardsViewModel(
    val userID: Int,
    val username: String,
    val isVerified: Boolean,
    val scores: List<LeaderboardScore>
): ViewModel() {

    class Factory(
        val userID: Int,
        val username: String,
        val isVerified: Boolean,
        val scores: List<LeaderboardScore>
    ): ViewModelProvider.Factory {
        override fun <T: ViewModel> create(modelClass: Class<T>): T {
            // Int::class.java and Boolean::class.java are the primitive int and boolean classes,
            // matching the non-null constructor parameters; a modelClass without this public
            // constructor makes getConstructor throw NoSuchMethodException.
            val constructor = modelClass.getConstructor(Int::class.java, String::class.java, Boolean::class.java, List::class.java)
            return constructor.newInstance(userID, username, isVerified, scores)
        }
    }

}

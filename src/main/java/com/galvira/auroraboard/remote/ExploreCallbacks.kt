/*
 * Receives explore results as a list on success, or a bare failure signal.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ExploreResult

interface ExploreCallbacks {
    fun onExploreSuccess(results: List<ExploreResult>)
    fun onExploreFailure()
}

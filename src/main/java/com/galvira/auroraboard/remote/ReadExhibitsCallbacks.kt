package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Exhibit
import com.galvira.auroraboard.model.ExhibitsFilter

/**
 * Both outcomes hand back the filter of the request, so a caller can drop stale answers.
 */
interface ReadExhibitsCallbacks {
    fun onReadExhibitsSuccess(exhibits: List<Exhibit>, parameters: ExhibitsFilter)
    fun onReadExhibitsFailure(parameters: ExhibitsFilter)
}

/*
 * Delivers AscentDetails when saving an ascent succeeds, or a bare failure signal.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.AscentDetails

interface SaveAscentCallbacks {
    fun onSaveAscentSuccess(ascentDetails: AscentDetails)
    fun onSaveAscentFailure()
}

/*
 * Reports a news read: a News object on success, otherwise failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.News

interface ReadNewsCallbacks {
    fun onReadNewsSuccess(news: News)
    fun onReadNewsFailure()
}

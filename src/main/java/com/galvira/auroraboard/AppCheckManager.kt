/*
 * Fetches a Firebase App Check token once and passes the outcome to the given callbacks, with each
 * listener running on the caller's executor.
 */
package com.galvira.auroraboard

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.appcheck.FirebaseAppCheck
import java.util.concurrent.Executor

object AppCheckManager {

    fun readAppCheckToken(executor: Executor, callbacks: AppCheckCallbacks) {

        // Passing false lets Firebase return a cached token instead of forcing a refresh.
        FirebaseAppCheck.getInstance().getToken(false)
            .addOnSuccessListener(executor, OnSuccessListener {
                    result: AppCheckTokenResult ->

                val appCheckToken = result.token
                callbacks.onSuccess(appCheckToken)
            })
            .addOnFailureListener(executor, OnFailureListener { e ->
                callbacks.onFailure(e)
            })
    }
}

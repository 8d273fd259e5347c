/* Stand-in for Firebase App Check, which no registry here serves: an attestation service, so no token is ever issued. */
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

    public static FirebaseAppCheck getInstance() { return INSTANCE; }

    /** No attestation provider is installed here, so the task fails as it would without one. */
    public Task<AppCheckTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forException(new IllegalStateException("No App Check provider is installed."));
    }
}

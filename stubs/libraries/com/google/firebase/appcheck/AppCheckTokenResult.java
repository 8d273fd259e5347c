/* Stand-in for Firebase App Check, which no registry here serves: an attestation service, so no token is ever issued. */
package com.google.firebase.appcheck;

public abstract class AppCheckTokenResult {
    public abstract String getToken();
}

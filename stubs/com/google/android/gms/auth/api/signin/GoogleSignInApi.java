// Stand-in for Google Sign-In's GoogleSignInApi (play-services-auth, not served here): the calls
// the app makes through Auth.GoogleSignInApi. Implemented by Auth over standin.SignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The real interface also has silentSignIn and revokeAccess.
 */
public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);
}

// Stand-in for Google Sign-In's GoogleSignInResult (play-services-auth, not served here): the
// outcome of standin.SignInActivity, an account (real GoogleSignInAccount of play-services-base)
// made from the name and e-mail typed there, or a failure.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    /**
     * An account with only an e-mail (also its id) and a display name, for Auth's sign-in result
     * (here, as GoogleSignInAccount's constructor is open to this package only).
     */
    public static GoogleSignInAccount account(String email, String displayName) {
        // This factory exists only in the stub; the real GoogleSignInResult offers no way to build
        // an account.
        return new GoogleSignInAccount(3, email, null, email, displayName, null, null, 0L, email, new java.util.ArrayList<>(), null, null);
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    @Override
    public Status getStatus() {
        return status;
    }
}

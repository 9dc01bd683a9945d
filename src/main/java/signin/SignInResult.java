/*
 * Pairs a Google sign-in account with the Status of the attempt, both fixed at construction, and
 * isSuccess defers to that Status.
 */
package signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class SignInResult implements Result {
    private final GoogleSignInAccount account;
    private final Status status;

    public SignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    /**
     * Returns whatever was passed to the constructor, including null.
     */
    public GoogleSignInAccount getAccount() {
        return account;
    }

    public boolean isSuccess() {
        // Throws NullPointerException if the result was built with a null status.
        return status.isSuccess();
    }

    @Override
    public Status getStatus() {
        return status;
    }
}

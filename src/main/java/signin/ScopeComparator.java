package signin;

import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * Orders Scope objects by comparing what getScopeUri() returns; one shared instance, since it keeps no
 * state.
 */
public final class ScopeComparator implements Comparator {
    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator() {
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        Parcelable.Creator<GoogleSignInAccount> creator = GoogleSignInAccount.CREATOR;
        return ((Scope) obj).getScopeUri().compareTo(((Scope) obj2).getScopeUri());
    }
}

/*
 * A single-method contract that turns an Intent into a SignInResult.
 */
package signin;

import android.content.Intent;

public interface IntentResultParser {
    SignInResult parse(Intent intent);
}

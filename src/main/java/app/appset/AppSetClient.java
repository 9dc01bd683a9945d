/*
 * Abstraction for fetching App Set ID info as an asynchronous Task.
 */
package app.appset;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

public interface AppSetClient {
  Task<AppSetIdInfo> getAppSetId();
}

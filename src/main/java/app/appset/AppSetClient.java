package app.appset;

import tasks.Task;

public interface AppSetClient {
  /**
   * The result arrives through the returned task, not directly from this call.
   */
  Task<AppSetInfo> getAppSetId();
}

package app.appset;

import android.content.Context;

import internal.AppSetClientImpl;

public final class AppSetClientFactory {
  /**
   * Each call builds a new client; nothing is cached or shared between callers.
   */
  public static AppSetClient create(Context context) {
    return new AppSetClientImpl(context);
  }
}

/*
 * Builds an AppSetClient whose getAppSetId delegates to Play services' AppSet client.
 */
package app.appset;

import android.content.Context;

import com.google.android.gms.appset.AppSet;

public final class AppSetClientFactory {
  public static AppSetClient create(Context context) {
    return AppSet.getClient(context)::getAppSetIdInfo;
  }
}

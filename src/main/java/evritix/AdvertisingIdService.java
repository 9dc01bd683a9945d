/*
 * Declares the three remote advertising-ID calls that AdvertisingIdProxy carries over a binder,
 * each able to throw RemoteException.
 */
package evritix;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;
    boolean isLimitAdTrackingEnabled() throws RemoteException;
    boolean setLimitAdTracking(boolean isAdTrackingLimited) throws RemoteException;
}

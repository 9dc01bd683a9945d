/*
 * Binder client for the advertising-ID interface named in the constructor. Each call builds a
 * token-prefixed request through RemoteProxyBase, sends a fixed transaction code, reads one reply
 * value and recycles the reply parcel.
 */
package evritix;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxyBase implements AdvertisingIdService {
    AdvertisingIdProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setLimitAdTracking(boolean isAdTrackingLimited) throws RemoteException {
        Parcel data = newParcelWithToken();
        data.writeInt(1);
        // A non-zero int in the reply is read as true.
        Parcel result = transact(2, data);
        boolean res = result.readInt() != 0;
        result.recycle();
        return res;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel result = transact(1, newParcelWithToken());
        // The id comes back as a string, which readString may return as null.
        String id = result.readString();
        result.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel result = transact(6, newParcelWithToken());
        boolean isAdTrackingLimited = result.readInt() != 0;
        result.recycle();
        return isAdTrackingLimited;
    }
}

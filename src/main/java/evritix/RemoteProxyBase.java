/*
 * Base for binder proxies. It holds the target IBinder and an interface descriptor, builds request
 * parcels that begin with that token, and runs synchronous transactions whose replies are checked
 * for an exception sent back from the remote side.
 */
package evritix;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {
    private final IBinder binder;
    private final java.lang.String descriptor;

    protected RemoteProxyBase(IBinder binder, java.lang.String str) {
        this.binder = binder;
        this.descriptor = str;
    }

    protected final Parcel newParcelWithToken() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * Flag 0 makes the call synchronous. The request parcel is always recycled here. The reply is
     * recycled here only on a RuntimeException; otherwise the caller owns it and must recycle it.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.binder.transact(code, data, parcel, 0);
            parcel.readException();
            return parcel;
        } catch (RuntimeException e) {
            parcel.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}

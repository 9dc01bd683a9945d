/*
 * Serves as a base for binder interfaces. Subclasses pass an IBinder and a descriptor, and
 * asBinder returns that same IBinder and cannot be overridden.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;

public class RemoteInterfaceBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteInterfaceBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}

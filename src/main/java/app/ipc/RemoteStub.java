/*
 * Server-side base for a Binder interface. The constructor attaches this object under the
 * descriptor, so a caller in the same process can get it back as a local interface. onTransact
 * checks the descriptor token that RemoteProxy.newParcel writes and then hands the call to
 * dispatchTransaction.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    protected boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        throw null;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range go to the framework first
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            // A framework code that Binder handles stops here, and an unhandled one still reaches
            // dispatchTransaction.
            if (super.onTransact(code, parcel, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException when the parcel's token differs from this
            // stub's descriptor.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, parcel, reply, flags);
    }
}

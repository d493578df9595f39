/*
 * Client-side base for a Binder interface. A call builds a request with newParcel, writes its
 * arguments into it, and sends it with transact or transactOneway. newParcel stamps the descriptor
 * that the receiving side checks. Both send methods recycle the request parcel, so callers must
 * not touch it after sending.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel newParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected final void transact(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, parcel, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply. Nothing
            // else is read from the reply before it is recycled, so this path returns no data to
            // the caller.
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    // One-way call, sent with the given transaction code
    protected final void transactOneway(int code, Parcel parcel) {
        try {
            try {
                // No reply parcel is passed, and the call returns without waiting for the remote
                // side.
                this.binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            // A RemoteException from transact escapes unchecked here, even though the method
            // declares no throws.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the original throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}

/*
 * Checks that a proxy's transactions reach a local stub with their code and string argument. It
 * sends two-way and one-way calls, and two-way calls rethrow an exception the stub writes into the
 * reply. A proxy whose interface descriptor differs from the stub's is refused before the stub
 * dispatches anything.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteProxyTest {
    /**
     * Test stub that records every dispatched transaction as "code:value" in arrival order.
     */
    static class Stub extends RemoteStub {
        final List<String> calls = new ArrayList<>();

        Stub(String descriptor) {
            super(descriptor);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            String value = data.readString();
            calls.add(code + ":" + value);
            // A status is written back only when a reply parcel is given; an empty string turns
            // into an exception for the caller.
            if (reply != null) {
                if (value.isEmpty()) {
                    reply.writeException(new IllegalArgumentException("empty"));
                } else {
                    reply.writeNoException();
                }
            }
            // Returning true marks every code as handled.
            return true;
        }
    }

    static class Proxy extends RemoteProxy {
        Proxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        /**
         * Writes the value into a parcel from newParcel and sends it one-way or two-way.
         */
        void call(int code, String value, boolean oneway) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(value);
            if (oneway) {
                transactOneway(code, data);
            } else {
                transact(code, data);
            }
        }
    }

    @Test
    public void proxyCallsReachTheStub() throws RemoteException {
        Stub stub = new Stub("app.ipc.ITest");
        Proxy proxy = new Proxy(stub, "app.ipc.ITest");
        proxy.call(2, "north", false);
        proxy.call(3, "east", true);
        // Both the two-way and the one-way call arrived, in the order sent.
        assertEquals("[2:north, 3:east]", stub.calls.toString());
        // An exception written by the stub is rethrown to the caller.
        assertThrows(IllegalArgumentException.class, () -> proxy.call(2, "", false));
        // A caller speaking another interface is refused before dispatch.
        assertThrows(SecurityException.class, () -> new Proxy(stub, "app.ipc.IOther").call(2, "west", false));
        // Trace: north, east and the empty call were dispatched, while west was refused, so the
        // stub saw three calls.
        assertEquals(3, stub.calls.size());
    }
}

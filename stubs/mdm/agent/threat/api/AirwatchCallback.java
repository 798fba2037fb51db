// Stand-in for the AirWatch agent's AIDL interface AirwatchCallback (mdm.agent.threat.api): the
// agent's listener for the threats an app reports, with the binder Stub and Proxy that AIDL makes.
package mdm.agent.threat.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AirwatchCallback extends IInterface {

    void onThreat(String uuid, String name, int severity, String summary) throws RemoteException;

    void onDone() throws RemoteException;

    abstract class Stub extends Binder implements AirwatchCallback {
        static final String DESCRIPTOR = "mdm.agent.threat.api.AirwatchCallback";
        static final int TRANSACTION_onThreat = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDone = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AirwatchCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AirwatchCallback ? (AirwatchCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onThreat:
                    data.enforceInterface(DESCRIPTOR);
                    onThreat(data.readString(), data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDone:
                    data.enforceInterface(DESCRIPTOR);
                    onDone();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements AirwatchCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onThreat(String uuid, String name, int severity, String summary) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uuid);
                    data.writeString(name);
                    data.writeInt(severity);
                    data.writeString(summary);
                    remote.transact(TRANSACTION_onThreat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDone() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onDone, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

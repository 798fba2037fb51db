// Stand-in for the AirWatch agent's AIDL interface ThreatDetailService (mdm.agent.threat.api): what
// the agent calls on an app's bound service, with the binder Stub and Proxy that AIDL makes.
package mdm.agent.threat.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ThreatDetailService extends IInterface {

    String getThreatDetails(String threatId) throws RemoteException;

    void requestTest(AirwatchCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ThreatDetailService {
        static final String DESCRIPTOR = "mdm.agent.threat.api.ThreatDetailService";
        static final int TRANSACTION_getThreatDetails = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestTest = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ThreatDetailService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ThreatDetailService ? (ThreatDetailService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getThreatDetails:
                    data.enforceInterface(DESCRIPTOR);
                    String details = getThreatDetails(data.readString());
                    reply.writeNoException();
                    reply.writeString(details);
                    return true;
                case TRANSACTION_requestTest:
                    data.enforceInterface(DESCRIPTOR);
                    requestTest(AirwatchCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements ThreatDetailService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getThreatDetails(String threatId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(threatId);
                    remote.transact(TRANSACTION_getThreatDetails, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestTest(AirwatchCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_requestTest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

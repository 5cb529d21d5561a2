/*
 * Defines a binder interface with a single call, shutdown, in the standard AIDL layout. Stub is
 * the receiving side: it registers itself under DESCRIPTOR and dispatches incoming transactions.
 * asInterface gives callers either the local object or a Proxy that marshals the call across
 * processes. Default is an implementation that does nothing.
 */
package hu.quavozo.ontrack.ontrackmobile;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocationServiceRemote extends IInterface {
  String DESCRIPTOR = "hu.quavozo.ontrack.ontrackmobile.ILocationServiceRemote";

  void shutdown() throws RemoteException;

  abstract class Stub extends Binder implements ILocationServiceRemote {
    static final int TRANSACTION_shutdown = 1;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static ILocationServiceRemote asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // Within the same process the Stub itself is returned, so shutdown runs as a direct call
      // without parceling.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof ILocationServiceRemote) {
        return (ILocationServiceRemote) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only call transactions carry the interface token that Proxy writes; enforceInterface
      // throws when the descriptor does not match.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_shutdown:
          this.shutdown();
          reply.writeNoException();
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements ILocationServiceRemote {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public void shutdown() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make the call wait for the reply; readException rethrows any exception the
          // remote side reported, and both parcels are recycled even then.
          mRemote.transact(Stub.TRANSACTION_shutdown, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }

  class Default implements ILocationServiceRemote {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void shutdown() throws RemoteException {}
  }
}

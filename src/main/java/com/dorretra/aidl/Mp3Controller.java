/*
 * Defines a four-command remote control (play, pause, next, previous) that can be called across
 * processes through Binder. A service subclasses Stub, whose onTransact checks the interface token
 * and maps each transaction code to one command. A client calls asInterface and gets either that
 * same object or a Proxy that sends the code and waits for the reply. Codes 1 to 4 are shared by
 * both sides, so the Proxy and onTransact must change together.
 */
package com.dorretra.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Mp3Controller extends IInterface
{
  public void play()
    throws RemoteException;

  public void pause()
    throws RemoteException;

  public void next()
    throws RemoteException;

  public void previous()
    throws RemoteException;

  public abstract class Stub extends Binder
    implements Mp3Controller
  {
    public Stub()
    {
      // Registering under the descriptor lets asInterface find this object through
      // queryLocalInterface, so in-process callers skip parceling.
      attachInterface(this, "com.dorretra.aidl.IMp3Controller");
    }

    public static Mp3Controller asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // A binder from this process returns the Stub itself; a remote one gives null here and is
      // wrapped in a Proxy below.
      IInterface iin = binder.queryLocalInterface("com.dorretra.aidl.IMp3Controller");
      if ((iin != null) && ((iin instanceof Mp3Controller)))
        return (Mp3Controller)iin;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Code 1 is play, 2 pause, 3 next and 4 previous; any other code goes to Binder's own
      // handling in the default branch.
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // Replies with the descriptor without checking a token.
      case IBinder.INTERFACE_TRANSACTION:
        reply.writeString("com.dorretra.aidl.IMp3Controller");
        return true;
      case 1:
        // Rejects a call whose data does not begin with the token the Proxy writes with
        // writeInterfaceToken.
        data.enforceInterface("com.dorretra.aidl.IMp3Controller");
        play();
        reply.writeNoException();
        return true;
      case 2:
        data.enforceInterface("com.dorretra.aidl.IMp3Controller");
        pause();
        reply.writeNoException();
        return true;
      case 3:
        data.enforceInterface("com.dorretra.aidl.IMp3Controller");
        next();
        reply.writeNoException();
        return true;
      // Case 4 has no body, so control leaves the switch and runs the previous() block below;
      // every other case has already returned.
      case 4:
      }
      data.enforceInterface("com.dorretra.aidl.IMp3Controller");
      previous();
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements Mp3Controller
    {
      private IBinder remote;

      Proxy(IBinder remote)
      {
        this.remote = remote;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public void next()
        throws RemoteException
      {
        // Both parcels come from the pool and go back in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          // Flag 0 makes a two-way call, so transact blocks until the Stub has replied.
          this.remote.transact(3, data, reply, 0);
          // Rethrows an exception the Stub reported in the reply; writeNoException on the other
          // side makes this return normally.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void pause()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          this.remote.transact(2, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void play()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void previous()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          this.remote.transact(4, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

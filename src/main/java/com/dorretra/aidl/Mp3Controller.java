package com.dorretra.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for playback control. Stub and Proxy must agree on the descriptor string and on
 * the codes 1 play, 2 pause, 3 next and 4 previous.
 */
public abstract interface Mp3Controller extends IInterface
{
  public abstract void play()
    throws RemoteException;

  public abstract void pause()
    throws RemoteException;

  public abstract void next()
    throws RemoteException;

  public abstract void previous()
    throws RemoteException;

  public abstract class Stub extends Binder
    implements Mp3Controller
  {
    public Stub()
    {
      // Registers this object under the descriptor so that queryLocalInterface finds it for
      // callers in the same process.
      attachInterface(this, "com.dorretra.aidl.IMp3Controller");
    }

    /**
     * Returns null for a null binder and the object itself when it lives in this process.
     * Otherwise it returns a Proxy that sends calls through the binder.
     */
    public static Mp3Controller asInterface(IBinder localIBinder)
    {
      if (localIBinder == null)
        return null;
      IInterface localIInterface = localIBinder.queryLocalInterface("com.dorretra.aidl.IMp3Controller");
      if ((localIInterface != null) && ((localIInterface instanceof Mp3Controller)))
        return (Mp3Controller)localIInterface;
      return new Proxy(localIBinder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      switch (paramInt1)
      {
      default:
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      // This is IBinder.INTERFACE_TRANSACTION, which replies with the descriptor without checking
      // a token.
      case 1598968902:
        paramParcel2.writeString("com.dorretra.aidl.IMp3Controller");
        return true;
      case 1:
        // Throws if the caller's interface token differs from this descriptor, so a parcel built
        // for another interface never reaches play.
        paramParcel1.enforceInterface("com.dorretra.aidl.IMp3Controller");
        play();
        paramParcel2.writeNoException();
        return true;
      case 2:
        paramParcel1.enforceInterface("com.dorretra.aidl.IMp3Controller");
        pause();
        paramParcel2.writeNoException();
        return true;
      case 3:
        paramParcel1.enforceInterface("com.dorretra.aidl.IMp3Controller");
        next();
        paramParcel2.writeNoException();
        return true;
      case 4:
      }
      // Only code 4 reaches here, because case 4 is empty and falls out of the switch while every
      // other code has already returned.
      paramParcel1.enforceInterface("com.dorretra.aidl.IMp3Controller");
      previous();
      paramParcel2.writeNoException();
      return true;
    }

    private static class Proxy
      implements Mp3Controller
    {
      private IBinder remote;

      Proxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }

      public IBinder asBinder()
      {
        return this.remote;
      }

      public void next()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          // Flag 0 makes the call synchronous, so it blocks until the remote method returns.
          // readException then rethrows any exception the remote side wrote.
          this.remote.transact(3, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          // Recycled in finally so both parcels go back to the pool even when transact or
          // readException throws.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public void pause()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          this.remote.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public void play()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          this.remote.transact(1, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      public void previous()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("com.dorretra.aidl.IMp3Controller");
          this.remote.transact(4, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}

/*
 * Fetches the advertising id and the limit-ad-tracking flag by binding to the Google Play services
 * identifier service and speaking its binder protocol by hand. getAdvertisingInfo binds an
 * AdIdServiceConnection and blocks in takeBinder until onServiceConnected hands over the binder.
 * It then wraps the binder in an AdIdServiceProxy for the two remote calls and packs the answers
 * into an AdIdInfo. Once binding has succeeded, the service is unbound in a finally block, and any
 * failure after that point surfaces as IOException.
 */
package com.beldedor.ads.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the advertising id by binding to the Google Play services identifier service directly.
 */
public class AdvertisingIdClient {


    public static AdvertisingIdClient.AdIdInfo getAdvertisingInfo(Context context) throws IOException {
        // onServiceConnected is delivered on the main thread, so blocking there in takeBinder
        // would wait forever for a binder that could never arrive.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
        }

        AdIdServiceConnection connection = new AdIdServiceConnection();

        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return means nothing was bound, so there is nothing to unbind on this path.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        } else {

            try {
                AdvertisingIdClient.AdIdServiceProxy proxy = new AdvertisingIdClient.AdIdServiceProxy(connection.takeBinder());
                // The finally below unbinds even after this return. Any exception from the wait or
                // from either remote call is dropped and replaced by the IOException that follows
                // the block.
                return new AdvertisingIdClient.AdIdInfo(proxy.getAdvertisingId(), proxy.isLimitAdTrackingEnabled(true));
            } catch (Exception e) {
            } finally {
                context.unbindService(connection);
            }
            throw new IOException("Google Play connection failed");
        }
    }

    private static final class AdIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdIdServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder() {
            return this.binder;
        }

        public String getAdvertisingId() throws RemoteException {
            // Both parcels come from the system pool and are recycled in finally, whether or not
            // transact or readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                // readException rethrows an error reported by the service before the reply is
                // read.
                reply.readException();
                result = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return result;
        }

        public boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The hint is sent as an int, 1 for true and 0 for false, and the reply int is
                // read back as true when it is non-zero.
                data.writeInt(defaultHint ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                result = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }

            return result;
        }
    }

    private static final class AdIdServiceConnection implements ServiceConnection {

        boolean binderTaken = false;
        /**
         * Capacity 1 holds the single binder passed from the main-thread callback to the waiting
         * caller.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private AdIdServiceConnection() {
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        /**
         * Usable once per connection: a second call throws IllegalStateException. The first call
         * blocks with no timeout until the binder is queued.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.binderTaken) {
                throw new IllegalStateException();
            } else {
                this.binderTaken = true;
                return this.binderQueue.take();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Immutable result pair returned by getAdvertisingInfo.
     */
    public static final class AdIdInfo {
        private final String advertisingId;
        private final boolean limitAdTracking;

        /**
         * The flag holds whatever the service returned for the limit-ad-tracking call.
         */
        AdIdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTrackingEnabled;
        }

        public String getAdvertisingId() {
            return this.advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTracking;
        }
    }
}

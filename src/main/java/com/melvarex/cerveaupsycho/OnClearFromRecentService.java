/*
 * Runs while bound and started by MainActivity. When the user removes the app's task, it releases
 * the shared holder's resources and stops itself.
 */
package com.melvarex.cerveaupsycho;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class OnClearFromRecentService extends Service {
    private IBinder binder;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public OnClearFromRecentService getService() {
            return OnClearFromRecentService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder is created once per service instance and returned to every bind.
        binder = new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // The holder may be null, so cleanup runs only when an instance exists.
        if (genericMagDataHolder != null) {
            genericMagDataHolder.cleanupResources();
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}

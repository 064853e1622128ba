// Stand-in for the push service's token refresh, written for this project: started, it calls
// onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service
{
    public void onTokenRefresh()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on every start, not only when the token changes.
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}

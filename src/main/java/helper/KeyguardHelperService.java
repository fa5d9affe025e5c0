/*
 * Turns off the system keyguard while this service is alive: disabled in onCreate and re-enabled
 * in onDestroy, so starting and stopping the service controls it.
 */
package helper;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the system keyguard off while the lock view is up.
 */
public class KeyguardHelperService extends Service {
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // "knock_lock" is the tag that names this keyguard lock.
        keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("knock_lock");
        keyguardLock.disableKeyguard();
    }

    @Override
    public void onDestroy() {
        keyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is used only through start and stop.
        return null;
    }
}

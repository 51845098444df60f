package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Binding to a service as a device binds (robolectric.properties installs it): the service that
 * the manifest declares is created if it isn't running, and the connection gets its onBind binder;
 * a service the manifest doesn't declare can't be bound; unbinding tells the connection nothing.
 * Outside a Host run, Robolectric's own binding stays.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class DeviceContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (Host.current == null) {
            return super.bindService(intent, connection, flags);
        }
        Host host = Host.current;
        if (host.app.getPackageManager().resolveService(intent, 0) == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Service service = host.service(intent).get();
            connection.onServiceConnected(new ComponentName(service, service.getClass()), service.onBind(intent));
        });
        return true;
    }

    /** A device tells a connection nothing when the app unbinds it (onServiceDisconnected is for a service that dies). */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (Host.current == null) {
            super.unbindService(connection);
        }
    }
}

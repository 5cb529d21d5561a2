/*
 * Binds the given Context to LocationService over AIDL as soon as an instance is built, and keeps
 * the ILocationServiceRemote proxy once the connection arrives. shutdown forwards to the service
 * only after that; before it, the call does nothing. unBind releases the binding that startup
 * made.
 */
package hu.quavozo.ontrack.ontrackmobile.services.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import hu.quavozo.ontrack.ontrackmobile.ILocationServiceRemote;
import hu.quavozo.ontrack.ontrackmobile.services.LocationService;

public class LocationServiceManager {

    private final Object synchronisationObject = new Object();
    /**
     * The context passed to bindService; it is also the one unBind must receive.
     */
    private final Context context;
    private ILocationServiceRemote iLocationServiceRemote;
    private ServiceConnection serviceConnection;
    private boolean isServiceBounded = false;

    public LocationServiceManager(Context context) {
        this.context = context;
        startup();
    }

    private void startup() {
        if (!isServiceBounded) {
            synchronized (synchronisationObject) {

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // As in the communication manager, a disconnect does not clear this proxy.
                        iLocationServiceRemote = ILocationServiceRemote.Stub.asInterface(service);
                        isServiceBounded = true;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        synchronized (synchronisationObject) {
                            isServiceBounded = false;
                        }
                    }
                };
            }
        }

        Intent service = new Intent(context, LocationService.class);
        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void shutdown() {
        // Before the connection callback arrives the proxy is null, so an early shutdown is
        // silently skipped.
        if (iLocationServiceRemote != null) {
            try {
                iLocationServiceRemote.shutdown();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Android requires the same context that bound the service; any other context makes
     * unbindService throw IllegalArgumentException.
     */
    public void unBind(Context contextParam) {
        contextParam.unbindService(serviceConnection);
    }
}

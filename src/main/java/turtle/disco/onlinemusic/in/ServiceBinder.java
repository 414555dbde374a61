/*
 * Gives bound clients the service through a weak reference, so the binder doesn't keep the service
 * alive and get() may return null.
 */
package turtle.disco.onlinemusic.in;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

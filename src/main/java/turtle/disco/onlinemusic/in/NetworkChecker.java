/*
 * Answers whether the device has a connected network, using the context that init stores. Until
 * init runs, getActiveNetwork returns null, so every query reports no network.
 */
package turtle.disco.onlinemusic.in;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private static Context context;

    public static void init(Context appContext) {
        // Keeping the application context rather than the caller's keeps a short-lived Activity
        // from being held by this static field.
        context = appContext.getApplicationContext();
    }

    /**
     * Package-private so NetworkUtils can also check the network type. It is null before init,
     * when no ConnectivityManager is available, or when there is no active network.
     */
    static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean areWeConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }
}

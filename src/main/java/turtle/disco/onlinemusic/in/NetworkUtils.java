/*
 * Reports whether the active network, read through NetworkChecker, is a connected Wi-Fi network.
 * It returns false before NetworkChecker.init.
 */
package turtle.disco.onlinemusic.in;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isOnWifi() {
        NetworkInfo info = NetworkChecker.getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

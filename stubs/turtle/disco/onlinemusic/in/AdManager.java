// Stand-in: the ad service is not rebuilt; this loads no ad.
package turtle.disco.onlinemusic.in;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}

/*
 * Reads the player type from default shared preferences, or STREAM when unset. An unknown stored
 * name makes valueOf throw.
 */
package turtle.disco.onlinemusic.in;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        return (type != null) ? PlayerType.valueOf(type) : PlayerType.STREAM;
    }
}

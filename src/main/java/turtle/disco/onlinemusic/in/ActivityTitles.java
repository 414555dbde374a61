/*
 * Looks up a screen's manifest label: the index picks a class name from the activity_000_classes
 * array, and that name is joined to the package name to find the activity. An index out of range,
 * or an activity the PackageManager cannot find, yields an empty string.
 */
package turtle.disco.onlinemusic.in;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's screens, as labelled in the manifest. */
public class ActivityTitles {

    public static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index < 0 || index >= classes.length) {
            return "";
        }

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        try {
            // The array holds names relative to the package, so an entry "MainActivity" is looked
            // up as the package name plus ".MainActivity".
            return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

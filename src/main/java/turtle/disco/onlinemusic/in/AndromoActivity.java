/*
 * Base for the app's screens. onCreate calls the subclass's setContentView first. If the subclass
 * enables the toolbar and the layout has one, it becomes the action bar, the up button follows
 * isParentReachable, and the toolbar's colour goes to onToolbarSwatchReady. Subclasses supply the
 * layout, the parent class names, the analytics labels and the flags read here.
 */
package turtle.disco.onlinemusic.in;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the app's screens: puts up the layout's Toolbar and hands its colour to the subclass. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Answers whether a parent screen other than the activity itself is listed. */
    public static class ParentChecker {
        /**
         * Returns true as soon as one listed parent name, prefixed with the package name, differs
         * from the activity's own class name. An empty list, or a list naming only the activity
         * itself, gives false. The cast requires the activity to be an AndromoActivity.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            String self = activity.getClass().getName();

            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                if (! self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NetworkChecker.init(getApplicationContext());
        super.onCreate(savedInstanceState);
        // The subclass must set its layout here, before the toolbar lookup below; otherwise
        // findViewById finds no toolbar and the toolbar steps are skipped.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());

                Drawable background = toolbar.getBackground();
                // Only a plain colour background can be read; any other background, or none, is
                // passed on as -1.
                final int color = (background instanceof ColorDrawable) ? ((ColorDrawable)background).getColor() : -1;

                // Posted, so the subclass has inflated the views it colours
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The primary argument is always -1 from this call.
                        onToolbarSwatchReady(color, -1);
                    }
                });
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setTitle(resId);
        }
    }

    /**
     * The inflater and flag are ignored; only the standard menu creation runs.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing by default; subclasses override it when they need it.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int bg, int primary);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}

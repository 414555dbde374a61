/*
 * Runs the given task, and while blinking is true reposts itself every interval milliseconds on
 * the Handler of the thread that built it. Posting the runnable starts it; clearing blinking stops
 * it after its next run.
 */
package turtle.disco.onlinemusic.in;

import android.os.Handler;

public class Blinker {
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public long interval = 500;
    public boolean blinking;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();

                if (blinking) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}

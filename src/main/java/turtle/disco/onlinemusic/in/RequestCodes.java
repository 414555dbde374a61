package turtle.disco.onlinemusic.in;

/** Hands out request codes for PendingIntents, a new one each call. */
public class RequestCodes {

    private static int last;

    public static synchronized int next() {
        // Synchronized so two threads never get the same code. Codes start again at 1 in each new
        // process.
        return ++last;
    }
}

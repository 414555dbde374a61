package turtle.disco.onlinemusic.in;

public class ObjectUtils {

    /** Null-safe equals: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        // Identity covers the case where both are null; otherwise a must be non-null before equals
        // is called.
        return (a == b) || (a != null && a.equals(b));
    }
}

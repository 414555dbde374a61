/*
 * One playlist track: a URI plus optional text fields and a type. Equality, hashing and parcelling
 * all use the same seven fields, so two items are equal only when every field matches. The URI
 * alone decides where the track comes from: an http or https link, or an asset path.
 */
package turtle.disco.onlinemusic.in;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Only "live", in any case, gives LIVE_STREAM; anything else, null included, gives FILE.
         */
        static Type parse(String s) {
            return "live".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.FILE);

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    boolean hasLink() {
        String u = normalizeUri(uri).toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** A path relative to the playlist folder in the assets. */
    boolean isAsset() {
        String u = normalizeUri(uri);
        // Any colon marks a scheme or drive, so "rock/a.mp3" is an asset and "content:x" is not. A
        // blank URI is not an asset.
        return u.length() > 0 && u.indexOf(':') < 0;
    }

    boolean isDownloadable() {
        return hasLink() && !type.isLiveStream();
    }

    private Object[] fields() {
        return new Object[] { uri, title, description, artist, album, year, type };
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals handles null fields, so two items with null titles can still be equal.
        return o instanceof AudioItem && Arrays.equals(fields(), ((AudioItem)o).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the indexes CREATOR reads: 0 uri, 1 title, 2 description, 3
        // artist, 4 album, 5 year, 6 type name.
        out.writeStringArray(new String[] { uri, title, description, artist, album, year, type.name() });
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], Type.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

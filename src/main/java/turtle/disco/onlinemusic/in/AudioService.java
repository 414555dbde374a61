/*
 * Plays playlist tracks through a single MediaPlayer, driven by start intents and reporting
 * through local broadcasts. A play request for a playlist that is not loaded yet is reserved, and
 * the load PendingIntent is fired. When the loaded playlist is reported through onPlaylistLoaded,
 * the reserved index plays. Each track comes from the assets, from the audio cache file if one is
 * recorded and present, or is streamed from its URI. Completion moves through the playlist, and
 * any failure stops playback and broadcasts an error.
 */
package turtle.disco.onlinemusic.in;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "turtle.disco.onlinemusic.in.audio.action.";
    private static final String BROADCAST_PREFIX = "turtle.disco.onlinemusic.in.broadcast.";
    private static final String EXTRA_PREFIX = "turtle.disco.onlinemusic.in.extra.";

    // The running service, so the playlist manager's static calls can reach it
    private static volatile AudioService instance;

    /**
     * Index to play once the reserved playlist arrives.
     */
    public int reservePlaylistIndex;
    private String reservePlaylistId;
    /**
     * True while a play request waits for its playlist. It is cleared on a match, when the load
     * intent is cancelled, or by setPlaying(false).
     */
    private boolean reserved;

    private MediaPlayer player;
    /**
     * True only from onPrepared until release, so the getters and seekTo touch the player only
     * when it is ready.
     */
    private boolean prepared;
    /**
     * True only when the current track is played from its URI instead of from an asset or the
     * cache.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();

        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = (intent != null) ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            // With no playlist id, or the id of the current playlist, the track plays at once. Any
            // other id is reserved.
            if (id != null && (playlist == null || ! id.equals(playlist.id))) {
                // Play once the manager has loaded the playlist this track belongs to
                reservePlaylistIndex = index;
                reservePlaylistId = id;
                reserved = true;
                // Without a load intent, the reservation waits until a playlist with that id is
                // reported or setPlaying(false) clears it.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load can no longer happen, so the reservation is dropped.
                        reserved = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Playback only changes when the playlist actually moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY stops the system from recreating the service after it is killed just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The manager calls this from its worker thread. Posting to the main looper means reserved and
     * reservePlaylistId are read on the same thread that onStartCommand writes them. A playlist
     * whose id does not match the reservation is ignored.
     */
    static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = instance;

        if (service != null && p != null) {
            // The manager calls from its worker thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (service.reserved && p.id != null && p.id.equals(service.reservePlaylistId)) {
                        service.reserved = false;
                        service.setPlaylist(p);
                        service.play(service.reservePlaylistIndex);
                    }
                }
            });
        }
    }

    /**
     * An expanded playlist is handled exactly like a newly loaded one.
     */
    static void onPlaylistExpanded(Playlist p) {
        onPlaylistLoaded(p);
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // false drops a play waiting for its playlist to load
    public void setPlaying(boolean playing) {
        reserved = playing;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Returns -1 until prepared, including while in the Preparing state.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Before preparation the seek is dropped and no POSITION_CHANGED broadcast is sent.
        if (prepared) {
            player.seekTo(position);
            Intent intent = message("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }

        // Uses the title when it is non-empty, otherwise the URI.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the repeat mode reads OFF and the order SEQUENTIAL, and setRepeatMode
        // does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Order getPlaylistOrder() {
        return (playlist != null) ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

        // Nothing happens when there is no playlist or getItem yields null for this index.
        if (item == null) {
            return;
        }

        // The index is recorded before the resume check, so the playlist's current index is right
        // in both paths.
        playlist.setCurrentIndex(index);

        // The paused track resumes
        if (state == PlaybackState.Paused && AudioItem.same(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released before any broadcast, so its callbacks cannot act on the new
        // track.
        release();
        currentItem = item;
        streaming = false;

        // These broadcasts go out before preparation, so listeners show the new track while it is
        // still in the Preparing state.
        Intent text = message("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(text);
        broadcaster.sendBroadcast(message("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder plus the URI; folder "music" and URI
                // "a.mp3" give "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Once setDataSource has returned, the player no longer needs this descriptor, so
                // it is closed here.
                fd.close();
            } else {
                // Returns null when no cache is registered under that name, and the track is then
                // streamed.
                AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");

                // The cached file is used only when the entry is marked cached and the file still
                // exists. Otherwise the URI is streamed.
                if (map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).exists()) {
                    player.setDataSource(map.getPath(item.uri));
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }

            // The state becomes Preparing before prepareAsync, and onPrepared then starts
            // playback.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open the source ends in fail, which stops playback and reports the
            // track.
            fail();
        }
    }

    private void pause() {
        // Pause only acts while playing. In any other state the request is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        // currentItem is not cleared by stop, so the error message can still name the track.
        stop();
        Intent intent = message("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unable to play " + getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * currentItem is kept, but the state is then Stopped or the track is changing, so play starts
     * this track from the beginning.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        prepared = false;
    }

    private void setState(PlaybackState newState) {
        // The state is mirrored into the playlist and then broadcast by name as STATE_CHANGED.
        state = newState;

        if (playlist != null) {
            playlist.state = newState;
        }

        Intent intent = message("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcaster.sendBroadcast(intent);
    }

    private Intent message(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next moves the playlist, the new track plays; when it does not, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}

/*
 * Shows one playlist of audio tracks with a control bar (play, pause, previous, next, seek bar,
 * shuffle, repeat) and drives a bound AudioService to play them. The track list is built directly
 * from resource arrays, or, for expandable playlists, comes from the Audio533174_PlaylistManager
 * service. That service hands the playlist over through a static holder and reports progress with
 * local broadcasts, which PlaylistManagerReceiver turns into list and control updates. onStart
 * binds AudioService and AudioCacheService and registers the three receivers, and onStop undoes
 * all of it, so broadcast-driven UI updates only happen between those two calls. The local
 * `playlist` field and the service's playlist are kept in step by syncServicePlaylist and
 * onServiceConnected, and isPlayingCurrentPlaylist decides whether the player state applies to
 * this screen at all. Shuffle and repeat choices persist in a shared preferences file; row context
 * menus add ringtone, share, download and cache actions.
 */
package turtle.disco.onlinemusic.in;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio533174 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	//
	// Constants
	//

	private static boolean enabled = true;
	// the checker determines parent reachability
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


	//
	// Members
	//

	int activityIndex = -1;

	/**
	 * Obtained in onCreate and used by onStart to register and onStop to unregister all three
	 * receivers, so only broadcasts sent through LocalBroadcastManager inside this process reach
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;


	//
	// some state variables...

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu entry whose action view becomes a progress spinner. It is null until
	 * onCreateOptionsMenu runs, and also null whenever needRefresh is false, which is why
	 * startRefresh may have to defer the spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when startRefresh is called before the menu exists; onCreateOptionsMenu replays
	 * startRefresh when it finds this set. It is written to and read from the saved instance state
	 * so a spinner requested before a rotation still shows afterwards.
	 */
	private boolean progressPending = false;
	/**
	 * Decides whether the refresh menu entry is kept at all; it is true only for expandable
	 * playlists and is carried across recreation in the saved state.
	 */
	private boolean needRefresh = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private int toolbarColor;
	/**
	 * Both tint colors keep this starting value until applyToolbarColor runs from onCreate and
	 * onToolbarSwatchReady; updateRepeatIcon and updateShuffleIcon read whichever values are
	 * current when they run.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean retained;
	private Playlist playlist;
	private CacheManager.StatusListener cacheObserver;
	private boolean expandable = false;
	/**
	 * playFirstTrack and autoPlayTrack are one-shot play requests. autoPlayTrack comes from the
	 * "AutoPlayTrack" launch extra and is consumed by whichever of onServiceConnected or
	 * refreshList first runs with both a playlist and a service, then reset to -1 so the track
	 * starts only once.
	 */
	private boolean playFirstTrack = false;
	private int autoPlayTrack = -1;
	/**
	 * Read from PodcastPreferences on every onStart; the play intents built here send a fixed
	 * PLAYER_TYPE extra of 0 instead of this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Records the visibility the next blinker tick will apply, so successive ticks alternate the
	 * current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it
	 * (showTrackInfo, the asset error path) run on the UI thread even when a background task
	 * triggered them.
	 */
	private final Handler handler = new Handler();

	// toggles the current time view while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// A tick does nothing once currentTimeView is null, which is the case before
			// setCurrentTime has first looked it up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});


	//
	// AudioService
	//

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// All player broadcasts share this receiver; the early return below means state,
			// position and title updates from a service playing some other playlist never touch
			// this screen's controls.
			String action = intent.getAction();

			// Service appears to be playing a different playlist
			if (! isPlayingCurrentPlaylist()) {
				return;
			}

			// The state extra is a PlaybackState name; Enum.valueOf throws if it is missing or is
			// not one of the enum's names.
			if ("turtle.disco.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(state)) {
				// A new track is being prepared: show its title, switch to the pause button, stop
				// the paused-state blinking and reset the seek bar and elapsed time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPause(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so a Stopped event arriving before refreshControls ran
					// again looks the view up once more before resetting it.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPause(false);
					stopBlink();

					// Consider no track to be playing
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// refreshControls re-reads duration and position from the service and restarts the
				// once-a-second progressRunnable, which stops rescheduling itself whenever
				// playback is not running.
				case Playing:
					refreshControls();
					updatePlayPause(true);
					stopBlink();
					break;
				case Paused:
					// Paused shows the play button and starts the blinking elapsed time;
					// startBlink ignores the call if the blinker is already running.
					updatePlayPause(false);

					// Turn blinker back on
					startBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so per-row playing indicators follow
				// the player. recyclerView is set in onCreate and is dereferenced here without a
				// null check.
				RecyclerView.Adapter a = recyclerView.getAdapter();

				if (a != null) {
					a.notifyDataSetChanged();
				}
			}

			// Track position update
			else if ("turtle.disco.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the seek bar's maximum, which
					// refreshControls sets from AudioService.getDuration, and TimeFormatter
					// renders it as the elapsed-time text.
					int value = intent.getIntExtra("turtle.disco.onlinemusic.in.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
			}

			// Track or playlist change
			else if ("turtle.disco.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no_track string. A non-empty text is blanked
				// while the service is stopped and the title shows something other than no_track,
				// matching the Stopped branch that clears the title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}

			// Track change
			else if ("turtle.disco.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action)) {
			}

			// Error...
			else if ("turtle.disco.onlinemusic.in.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("turtle.disco.onlinemusic.in.extra.ERROR_MESSAGE");

				// An error message replaces the track title; a broadcast without the message extra
				// leaves the title alone.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// receiver used to handle ringtone on sounds event
	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("turtle.disco.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("turtle.disco.onlinemusic.in.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// receiver used to handle playlist loading
	private PlaylistManagerReceiver playlistReceiver;

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// playerIsInUse is computed before `playlist` is replaced because it compares the
			// service's playlist with the old local one; a service with no playlist at all counts
			// as in use.
			if ("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the audio service using this playlist currently?
				boolean playerIsInUse = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

				// Retrieve current playlist and player settings
				Playlist.RepeatMode repeatMode = currentRepeat();
				Playlist.Order playlistMode = currentOrder();

				// Fetch the loaded static Playlist instance, if any
				Playlist loadedPlaylist = Audio533174_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Save the newly loaded playlist
					playlist = loadedPlaylist;

					// Update player settings from user preferences
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;

					// syncServicePlaylist runs while `playlist` already refers to the loaded
					// instance, then the list, icons and saved file are refreshed from it.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(currentOrder());
					updateRepeatIcon(currentRepeat());

					// Write the newly loaded playlist back to disk with our updates
					savePlaylistToFile();

					if (playerIsInUse) {
						audioService.setPlaylist(playlist);
						audioService.reservePlaylistIndex = 0;
					}

					// Controls are redrawn after the service may have received the new playlist,
					// so isPlayingCurrentPlaylist reflects the swap.
					refreshControls();

					// Turn the blinker back on if we're supposed to
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays by an expand request, which later answers with PLAYLIST_EXPANDED or
				// ERROR.
				expandPlaylist();
			} else if ("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the audio service using this playlist currently?
				boolean playerIsInUse = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

				// Retrieve current playlist and player settings
				Playlist.RepeatMode repeatMode = currentRepeat();
				Playlist.Order playlistMode = currentOrder();

				// Fetch the loaded static Playlist instance, if any
				Playlist loadedPlaylist = Audio533174_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// Save the newly loaded playlist
					playlist = loadedPlaylist;

					// Update player settings from user preferences
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(currentOrder());
					updateRepeatIcon(currentRepeat());

					if (playerIsInUse) {
						audioService.setPlaylist(playlist);
						audioService.reservePlaylistIndex = 0;
					}
				}

				stopRefresh();
			} else if ("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The error extra names a PlaylistStatus. Only ERROR_EXPANDING stops the spinner,
				// since expandPlaylist is the only request in this class that starts it.
				String errorName = intent.getStringExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.STATUS");

				if (errorName != null) {
					PlaylistStatus e = PlaylistStatus.valueOf(errorName);

					switch (e) {
					case ERROR_LOADING:	break;
					case ERROR_EXPANDING: stopRefresh(); break;
					case ERROR_SAVING: break;
					default: break;
					}
				}
			}
		}
	}

	// receiver used to handle player events
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Reference to the current player service
	private AudioService audioService;
	/**
	 * serviceBinding stops onStart from issuing a second bind while one is still pending; onStop
	 * clears it together with serviceBound, but only when the connection had completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder holding a reference to the service; a cleared
			// reference leaves audioService null, which the null checks below tolerate.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Update UI and attach seeker
			refreshControls();

			// Restart blinker timer
			if (audioService != null && isPlayingCurrentPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}

			// Synchronize local and service playlists
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that isSame as the local one replaces the local
				// instance, so both sides share one object and its current index. A service with
				// no playlist, or an empty one, is given the local playlist. A non-empty service
				// playlist that is not the same is left playing.
				Playlist p = audioService.getPlaylist();

				if (p != null && p.size() != 0) {
					if (playlist.isSame(p)) {
						playlist = p;
						audioService.reservePlaylistIndex = 0;
						audioService.setPlaying(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// Service has no playlist, so give it one
					audioService.setPlaylist(playlist);
					audioService.reservePlaylistIndex = 0;
					audioService.setPlaying(false);
				}

				// Pending play requests are honoured here when the playlist arrived before the
				// service; refreshList handles the opposite order. An explicit track wins over
				// playFirstTrack, and both are cleared once one is played.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// Update UI
			updateShuffleIcon(currentOrder());
			updateRepeatIcon(currentRepeat());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * True only when the service and the local playlist both exist and the local playlist reports
	 * isSame with the service's. The controls, title and seek bar use this to ignore playback of
	 * other playlists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&	playlist.isSame(audioService.getPlaylist()));
	}


	//
	// AudioCacheService
	//

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// As with the player connection, the service instance is taken from the
			// ServiceBinder's reference.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// Switch the cache service over to the shared cache file
			String cacheFilename = "audio_cache.dat";

			if (cacheFilename.length() > 0) {
				// Three cases: with no current cache the shared file is loaded with a false flag;
				// with a cache but no filename it switches with a true flag; with a differently
				// named file, that file is saved, deleted and replaced by the shared one with a
				// false flag.
				if (cacheService.currentCache != null) {
					if (! cacheFilename.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.switchToFile(cacheFilename, true);
						} else {
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.deleteCacheFile(cacheService.currentFilename);
							cacheService.switchToFile(cacheFilename, false);
						}
					}
				} else {
					cacheService.switchToFile(cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			String activityCacheFilename = "Audio533174_cache.dat";

			// This activity's own cache file is merged into the shared cache and deleted by
			// AudioCacheLoader, unless the cache service has recorded that file as not found or it
			// is already the current file.
			if (activityCacheFilename.length() > 0 && ! AudioCacheService.wasNotFound(cacheService, activityCacheFilename)
					&& ! activityCacheFilename.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("turtle.disco.onlinemusic.in.extra.FILENAME", activityCacheFilename);
				intent.putExtra("turtle.disco.onlinemusic.in.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Bring the rows' cache states in line with the cache
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio533174.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheService itself is not cleared here; onStop nulls it after unbinding.
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};


	/**
	 * One Toast is reused so repeated shuffle or repeat taps replace the visible text instead of
	 * queueing a new toast each time.
	 */
	private Toast toast = null;
	private int rotation = -1;

	/**
	 * The shuffle and repeat modes live in this named preferences file; the list scroll position
	 * and player state go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("turtle.disco.onlinemusic.in.AudioActivity", MODE_PRIVATE);
	}


	//
	// AndromoActivity
	//

	@Override
	public String[] getParentClassNamesArray() {
		// The same class-name array is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533174_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	//
	// Theme-related
	//

	private void applyToolbarColor(int newActiveColor) {
		// Respect explicitly set color for all icons
		if (newActiveColor == -1) {
			// Take the color from the toolbar theme
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A theme attribute id of 0 means the toolbar theme attribute is absent; activeColor
			// then keeps its previous value.
			if (resId != 0) {
				newActiveColor = ThemeUtils.getActiveColor(ThemeUtils.createThemedContext(this, resId));
				activeColor = newActiveColor;
			}
		} else {
			activeColor = newActiveColor;
		}

		// The inactive color starts equal to the active one and is replaced by a theme-derived
		// variant only when the toolbar theme attribute exists.
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), activeColor);
		}

		// apply our toolbar colorFilter
		ImageView buttonView = findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		titleView = findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		buttonView = findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int primary) {
		// A background of -1 leaves the control bar's layout background untouched; primary is
		// passed on unchanged, so -1 there makes applyToolbarColor derive the color from the
		// theme.
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(primary);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private String nowPlayingText(AudioItem item) {
		String value = "";

		// Builds the share text. A title with metadata becomes, for example, title "Song", artist
		// "A", album "B" giving "Song (A, B)"; without an artist, "Song (B)". A link is appended
		// after a space. With no title the uri alone is used, and the result is always wrapped in
		// the listening_to format.
		if (item != null) {
			String title = item.title;
			String artist, album, year;

			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					// title
					value = title;

					// artist
					if (hasArtist) {
						value += " (" + artist;

						// album
						if (hasAlbum) {
							value += ", " + album;

							if (hasYear) {
								value += ", " + year;
							}
						} else if (hasYear) {
							value += ", " + year;
						}

						value += ")";
					} else if (hasAlbum) {
						value += " (" + album;

						if (hasYear) {
							value += ", " + year;
						}

						value += ")";
					} else if (hasYear) {
						value += " (" + year + ")";
					}
				} else {
					value = title;
				}

				// append the link
				if (item.hasLink()) {
					// The space goes in only when something precedes the link.
					if (value.length() > 0) {
						value += " ";
					}

					value += item.uri;
				}

				// or, just the link
			} else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					value = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, value);
	}

	String trackInfoTitle; // dialog box title
	String trackInfoAlbum; // can be null
	String trackInfoArtist; // can be null
	String trackInfoYear; // can be null
	String trackInfoShoutcast; // can be null
	String trackInfoDescription; // can be null
	int trackInfoScrollY;
	/**
	 * Saved and restored across recreation; dialog 3 starts a Shoutcast lookup only when the live
	 * item's uri differs from this value, otherwise it shows the info with empty metadata at once.
	 */
	volatile String lastHtml;
	/**
	 * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it. onCreate
	 * passes a max age of 0 to the playlist load when this or a pending lookup was restored.
	 */
	boolean showingTrackInfo = false;
	AudioItem trackInfoItem;
	/**
	 * The running lookup started by dialog 3; onDestroy and the progress dialog's cancel handler
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView = null;

	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		// Called from lookup listeners; the dialog work is posted to the main-thread handler,
		// where the progress dialog 3 is removed and dialog 2 is shown with fresh fields.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Without metadata only the item title is shown and the stream section is
					// emptied, which onPrepareDialog then hides.
					if (info == null || info == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");

						// The stream's own title follows the item title after two line separators,
						// e.g. "Radio" and "Now: Tune" display as "Radio", a blank line, then
						// "Now: Tune".
						trackInfoTitle = (info.getTitle().length() > 0) ?
								item.title + nl + nl + info.getTitle() :
									item.title;

								// The stream section lists online or offline status, current and
								// unique listeners, peak listeners, maximum listeners and bitrate,
								// one per line.
								trackInfoShoutcast =
										getString((info.status != 0) ?
												R.string.metadata_status_online :
													R.string.metadata_status_offline) +
													nl +
													getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
													nl +
													getString(R.string.metadata_peak_listeners, info.peakListeners) +
													nl +
													getString(R.string.metadata_max_listeners, info.maxListeners) +
													nl +
													getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are emptied so their dialog sections are hidden; the
					// scroll offset resets so the new info opens at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0; // new track info, so scroll view to top

					showingTrackInfo = true;
					showDialog(2);

					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	// Returns true if the html is not null and is different from lastHtml
	private boolean differsFromLastHtml(String html) {
		return (html != null && ! html.equals(lastHtml));
	}

	private void startPlaylistLoad(long maxAge) {
		// Asks the manager to load the saved JSON playlist; maxAge is passed on unchanged in
		// milliseconds. onCreate uses one day normally and 0 when a track-info dialog was open or
		// pending, and onRestart uses one day.
		Intent message = new Intent("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.LOAD",
				null,
				this,
				Audio533174_PlaylistManager.class);

		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533174_playlist.json");
		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(message);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	//
	// Utilities
	//

	private void startRefresh() {
		// With the menu present the refresh entry shows a progress view at once; without it the
		// request is remembered in progressPending for onCreateOptionsMenu to replay.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefresh() {
		// progressPending is cleared even when there is no menu entry, so a spinner requested
		// before the menu existed is cancelled too.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressPending = false;
	}

	private void refreshControls() {
		// seekBar is looked up on every call because onStop nulls it. When the service plays this
		// playlist the bar is enabled and, once the track is prepared, its maximum, position,
		// times and title come from the service; otherwise every control resets to zero and
		// no_track.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					String s = "0:00";
					seekBar.setMax(duration);

					// The service's now-playing text replaces the title only when no title is
					// shown yet or it reads no_track, so an error text or a title blanked by a
					// Stopped event is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int ticks = audioService.getPosition();

					// A position of -1 means the service has none; the bar and elapsed time then
					// show zero, e.g. -1 gives progress 0 and "0:00".
					if (ticks != -1) {
						seekBar.setProgress(ticks);
						setCurrentTime(s = TimeFormatter.format(ticks));
					} else {
						seekBar.setProgress(ticks = 0);
						setCurrentTime(s);
					}

					duration = audioService.getDuration();

					if (duration != -1) {
						s = TimeFormatter.format(duration);
					} else {
						s = "0:00";
					}

					setTotalTime(s);

					// start monitoring the track...
					if (audioService.isPlaying()) {
						// While playing, progressRunnable is scheduled one second later and keeps
						// rescheduling itself until playback stops.
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				// monitor user-initiated seeking...
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// User wishes to move to another point in the current track
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player; setProgress calls made by this class
						// arrive with fromUser false, so they do not feed back into seekTo. A drag
						// while another playlist plays only moves the time text.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// no op -- progressRunnable handles seekbar updates
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// no op -- progressRunnable handles seekbar updates
					}
				});

				// setup play/pause button appropriately
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Rows are redrawn so no row keeps a playing indicator once this playlist is not
				// the one being played.
				RecyclerView.Adapter a = recyclerView.getAdapter();

				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Each run copies the service position into the bar and the elapsed text; it stops on
			// its own once seekBar is nulled in onStop or playback is no longer running.
			if (audioService != null && seekBar != null) {
				int ticks = audioService.getPosition();
				String s = "0:00";

				if (ticks != -1) {
					seekBar.setProgress(ticks);
					setCurrentTime(s = TimeFormatter.format(ticks));
				} else {
					seekBar.setProgress(ticks);
					setCurrentTime(s);
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	private void savePlaybackPrefs() {
		// Writes the first fully visible row (0 when none is fully visible) plus the playlist's
		// state name and current index to the activity's own preferences; refreshList reads
		// listIndex back to restore the scroll. commit writes synchronously, which matters since
		// onPause calls this.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = ((prefs != null) ? prefs.edit() : null);

			if (editor != null) {
				editor.putInt("listIndex", firstVisible);

				if (playlist != null) {
					// these save the player state
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private Playlist.RepeatMode currentRepeat() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = preferences();

		if (prefs != null) {
			// The stored name must be a RepeatMode name or valueOf throws; OFF is the default when
			// nothing is stored.
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// The playlist, then the service, then OFF are consulted only when no value came from the
		// preferences.
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private Playlist.Order currentOrder() {
		Playlist.Order order = null;
		SharedPreferences prefs = preferences();

		if (prefs != null) {
			// Same scheme as currentRepeat with SEQUENTIAL as the default; an unknown stored name
			// makes valueOf throw.
			order = Playlist.Order.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.Order.SEQUENTIAL;
			}
		}

		return order;
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, because refreshControls and the
		// receivers compare against it and onSaveInstanceState stores it.
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPause(boolean playing) {
		// The pause button is shown only if the service is playing this very playlist; playback of
		// another playlist leaves the play button here. Exactly one of the two buttons is visible
		// after this method.
		playing = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlink() {
		// The blinking flag prevents a second post of the blink runnable, which would make ticks
		// arrive twice as often.
		if (blinker != null) {
			if (! blinker.blinking) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.blinking = true;
			}
		}
	}

	private void stopBlink() {
		// Stopping needs currentTimeView so the elapsed time can be left visible, whatever phase
		// the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.blinking = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, final String message) {
		// The mode is applied to the service and the local playlist, shown on the icon, and
		// persisted; a null or empty message (menu selections) skips the toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences prefs = preferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.Order order, final String message) {
		// Turning shuffle on reshuffles the local playlist; turning it off only changes the order
		// field.
		if (playlist != null) {
			playlist.order = order;

			if (order == Playlist.Order.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist appPlaylist = null;

		if (audioService != null) {
			appPlaylist = audioService.getPlaylist();
		}

		if (appPlaylist != null) {
			appPlaylist.order = order;

			// The service's playlist reuses the local shuffle order when the sizes match or the
			// service list is empty, so both sides step through the same sequence; e.g. a local
			// order of 5 entries and 5 service items are copied, while 7 service items make the
			// service list shuffle itself.
			if (order == Playlist.Order.SHUFFLE) {
				boolean copied = false;

				if (playlist != null && playlist.shuffleOrder != null) {
					if (appPlaylist.items == null || appPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == appPlaylist.items.size()) {
						appPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copied = true;
					}
				}

				if (! copied) {
					appPlaylist.shuffle();
				}
			}
		}

		// The icon and the stored PLAYLIST_MODE follow the requested order even when neither
		// playlist exists.
		updateShuffleIcon(order);

		SharedPreferences prefs = preferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode order) {
		// OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
		// the active color, ALL_TRACKS the plain icon whose final tint is the active color set
		// after the switch.
		ImageView buttonView = findViewById(R.id.indicator_repeat);

		if (buttonView != null) {
			int color;

			switch (order) {
			case OFF:
				buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				buttonView.setColorFilter(colorPrimary);
				color = activeColor;
				break;
			default:
				buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.Order order) {
		// SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current
		// drawable and only switches the tint to the active color.
		ImageButton buttonView = findViewById(R.id.indicator_shuffle);

		if (buttonView != null) {
			int color;

			switch (order) {
			case SEQUENTIAL:
				buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(final String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setAsSound(int position, int type) {
		// Checks storage, playlist, row and item type in turn, each failure ending in its own
		// toast; on success SetRingtoneService receives the item, the playlist folder and the
		// ringtone type.
		String storageState = Environment.getExternalStorageState();

		// Read-only storage is refused here.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					// Live streams have no file to use as a sound, so they are refused with a
					// message naming the sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones are refused on devices without a phone radio; notification and
					// alarm sounds are still allowed there.
					if (! hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtone = new Intent(this, SetRingtoneService.class);
					ringtone.putExtra("turtle.disco.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
					ringtone.putExtra("turtle.disco.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtone.putExtra("turtle.disco.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtone);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private String ringtoneTypeName(int type) {
		int resId;

		// Only the three RingtoneManager types used by this class are accepted; any other value
		// throws.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private boolean hasPhone() {
		// A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
		// disables ringtones.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no write-settings permission to ask for, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// Android 6.0 runtime permissions management implementation BEGIN

	private int permissionCode = -1;
	/**
	 * permissionCode and permissionIndex remember the pending sound request (1 ringtone, 2
	 * notification, 3 alarm, the same numbers as the context menu groups) while dialogs,
	 * permission prompts and the settings screen are open. Every finish or decline resets both to
	 * -1.
	 */
	private int permissionIndex = -1;

	private void requestWriteStorage(final int code, final int index) {
		// store the permission code and index of the item we're calling setAsSound for
		this.permissionCode = code;
		this.permissionIndex = index;

		// With storage permission already granted the sound is set immediately. Otherwise the
		// platform result arrives in onRequestPermissionsResult with the same code as request
		// code, after an explanatory confirm dialog when the platform asks for a rationale.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirm(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The listener runs later, so it reads the stored permissionCode
							// rather than the parameter.
							ActivityCompat.requestPermissions(Audio533174.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionCode = -1;
							permissionIndex = -1;
							break;
						default:
							permissionCode = -1;
							permissionIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionCode = -1;
						permissionIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			switch (code) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionCode = -1;
			permissionIndex = -1;
		}
	}

	private void requestWriteSettings(final int code, final int index) {
		// store the permission code and index of the item we're calling setAsSound for
		this.permissionCode = code;
		this.permissionIndex = index;

		// The confirm leads to the system write-settings screen for this package with request code
		// 50; onActivityResult checks the permission again and continues with requestWriteStorage
		// using the stored code and index.
		String message = getString(R.string.write_settings_permission_request);

		showConfirm(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:turtle.disco.onlinemusic.in"));
					Audio533174.this.startActivityForResult(intent, 50);
				} break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionCode = -1;
					permissionIndex = -1;
					break;
				default:
					permissionCode = -1;
					permissionIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionCode = -1;
				permissionIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 map to ringtone, notification and alarm; the row index comes from
		// the stored permissionIndex, and any other code goes to the superclass. The stored
		// request is cleared after every result.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionCode = -1;
		permissionIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 50, the write-settings screen, is handled here; if the permission is still
		// missing the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionCode != -1 && permissionIndex != -1) {
					requestWriteStorage(permissionCode, permissionIndex);
				}
			} else {
				permissionCode = -1;
				permissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Android 6.0 runtime permissions management implementation END

	private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener instead.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create();
		dialog.show();
	}

	private void expandPlaylist() {
		// Publishes a track-less playlist description (path, update mode, current order and
		// repeat, activity class) through the manager's static holder, then asks the manager to
		// fill it from the four resource arrays and save it to the JSON file. The result comes
		// back as PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
		Intent message = new Intent("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio533174_PlaylistManager.class);

		// Configure the builder for the playlist
		final Playlist.Builder fb = new Playlist.Builder(this);
		fb.path = "Audio533174/playlist_974066_271569_533174";

		fb.updateMode = Playlist.UpdateMode.AUTOMATIC;
		fb.order = currentOrder();
		fb.repeatMode = currentRepeat();
		fb.activityClassName = getClass().getName();

		// Store the playlist where the manager service can get it
		Audio533174_PlaylistManager.setCurrentPlaylist(fb.build());

		// Resource IDs containing the playlist data
		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533174_track_files);
		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533174_track_titles);
		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533174_track_descriptions);
		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533174_track_types);
		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533174_playlist.json");
		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(message);

		// show progress while the playlist is expanded
		startRefresh();
	}

	private void playTrack(int position) {
		// The local current index moves first; the item is then read from the adapter's playlist.
		// If there is no adapter, item or service, only the index change remains.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null) ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(position) : null) : null;

		if (item != null && audioService != null) {
			// The service is given the local playlist before the play action so TRACK_INDEX refers
			// to this list's positions.
			audioService.setPlaylist(playlist);
			audioService.reservePlaylistIndex = 0;
			audioService.setPlaying(false);

			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("turtle.disco.onlinemusic.in.extra.TRACK_INDEX", position);
			startService(service);
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;

			// When no connection exists yet, binding with the same intent also connects, and
			// onServiceConnected then redraws the controls; otherwise they are redrawn now.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	private void refreshList() {
		// If no list view, just bail
		if (recyclerView == null) {
			return;
		}

		// If the list view doesn't have the list adapter yet
		if (recyclerView.getAdapter() == null) {
			// Give the list view a list adapter...
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist));
		} else {
			// Otherwise update it
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();

			if (a != null) {
				a.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// The scroll position saved by savePlaybackPrefs is restored, 0 when nothing was
			// saved.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Pending play requests start only when the service is stopped, or paused on another
		// playlist, so playback already running on this list is not restarted. autoPlayTrack is
		// cleared even when it did not play; e.g. a request for track 3 while this list is paused
		// plays nothing and becomes -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

				// ...play the track only if the audio service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (! playFirstTrack) {
				// Without a pending request nothing else is done, leaving playFirstTrack
				// untouched.
				return;
			} else {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			playFirstTrack = false;
		}
	}

	private void savePlaylistToFile() {
		Intent message = new Intent("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.action.SAVE",
				null,
				this,
				Audio533174_PlaylistManager.class);

		message.putExtra("turtle.disco.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio533174_playlist.json");
		// The static holder is pointed at the local playlist before the SAVE request is sent, so
		// the manager saves the current instance.
		Audio533174_PlaylistManager.setCurrentPlaylist(playlist);
		startService(message);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// `unchanged` is true when the local playlist is the service's instance or matches
				// it field by field; then the new playlist is handed over without index work.
				boolean unchanged = true;

				if (playlist != servicePlaylist) {
					if (playlist != null) {
						unchanged = ObjectUtils.equals(servicePlaylist.source, playlist.source) &&
								ObjectUtils.equals(servicePlaylist.id, playlist.id) &&
								ObjectUtils.equals(servicePlaylist.name, playlist.name) &&
								ObjectUtils.equals(servicePlaylist.folder, playlist.folder) &&
								ObjectUtils.equals(servicePlaylist.order, playlist.order) &&
								ObjectUtils.equals(servicePlaylist.title, playlist.title) &&
								ObjectUtils.equals(servicePlaylist.repeatMode, playlist.repeatMode) &&
								ObjectUtils.equals(servicePlaylist.description, playlist.description) &&
								ObjectUtils.equals(servicePlaylist.items, playlist.items) &&
								ObjectUtils.equals(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
					} else {
						unchanged = false;
					}
				}

				if (! unchanged) {
					// When the contents differ, a service playlist that is not the same as the new
					// one is left in place and the method returns without giving the service
					// anything.
					if (! servicePlaylist.isSame(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					// The service's index is kept when it still points at the item being played.
					// Otherwise the playing item is searched in the new list, first by equals and
					// then by case-insensitive uri; e.g. a track with uri "a.mp3" now at index 4
					// sets index 4. A not-found item leaves the new playlist's index as it was.
					if (currentIndex == -1 || ! AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// find the service's current track in the new playlist
						AudioItem item = audioService.getCurrentItem();
						currentIndex = -1;

						if (item != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
									if (item.equals(newPlaylist.items.get(i))) {
										currentIndex = i;
										break;
									}
								}
							}

							if (currentIndex == -1) {
								String uri = item.uri;

								if (newPlaylist.items != null && uri != null) {
									for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											currentIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Save player state as well
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.reservePlaylistIndex = 0;
		}
	}


	//
	// UI Event Handlers
	//

	@Override
	public void onClick(View v) {
		if (v != null) {
			// Each control id maps to one action; transport actions go to the service as intents
			// built from the action names it reports.
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service the local playlist and starts it at the local current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.reservePlaylistIndex = 0;

					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					service.putExtra("turtle.disco.onlinemusic.in.extra.TRACK_INDEX", position);
					service.putExtra("turtle.disco.onlinemusic.in.extra.PLAYER_TYPE", 0);

					startService(service);

					eventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list it steps tracks itself; otherwise only the
				// local current index moves and rows are redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();

					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();

					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle is based on the stored preference, not on the playlist's own order
				// field.
				if (currentOrder() == Playlist.Order.SEQUENTIAL) {
					setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
				// the new mode.
				switch (currentRepeat()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * These flags gate both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action (6 info, 1 to 3 sounds, 4 share, 11 to 19
		// playback and cache) and its item id carries the row position, which
		// onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			// titleText
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// ringtone
			if (ringtoneAllowed && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// notification
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// alarm sound
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// share...
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// downloads and playback, each where its handler can act on this row
			if (item != null) {
				// `current` means this row is the service's current track on this playlist; an
				// unknown cache entry is replaced by CacheItem.empty() so its fields can be read
				// without null checks.
				boolean current = (audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				CacheItem ci = (cacheService != null && cacheService.hasItem(item.uri)) ? cacheService.getItem(item.uri) : CacheItem.empty();

				// Download entries appear only for downloadable tracks not yet cached, and cancel
				// only while the bound cache service reports the row queued or downloading.
				if (item.isDownloadable() && ! ci.cached) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}

				if (cacheService != null && (ci.status == CacheItem.CacheStatus.QUEUED || ci.status == CacheItem.CacheStatus.DOWNLOADING)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				// Pause replaces Play only for the row that is playing; Stop appears for the
				// current row unless the service is stopped.
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				} else {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}

				if (current && ! audioService.isStopped()) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}

				// Rewind is offered for the prepared current track or for any row with a saved
				// cache position above zero.
				if ((current && audioService.isPrepared()) || ci.position > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}

				if (ci.cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built; -1 goes to the superclass.
		int position = item.getItemId();

		// we shouldn't have any item id = -1 or "null" items
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// we use the groupId as the context menu item identifier here
		switch (groupId) {
		// track info
		case 6:
			// Showing dialog 3 lets onPrepareDialog start the lookup for trackInfoItem.
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(position);

				if (aItem != null) {
					trackInfoItem = aItem;
					showDialog(3);
				}
			}
			return true;

			// ringtone
		case 1:
			if (ringtoneAllowed) {
				// Sound entries first get the write-settings permission when it is missing, then
				// the storage permission, and only then call setAsSound.
				if (canWriteSettings()) {
					requestWriteStorage(1, position);
				} else {
					requestWriteSettings(1, position);
				}

				return true;
			}
			break;

			// notification
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestWriteStorage(2, position);
				} else {
					requestWriteSettings(2, position);
				}

				return true;
			}
			break;

			// alarm
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestWriteStorage(3, position);
				} else {
					requestWriteSettings(3, position);
				}

				return true;
			}
			break;

			// share...
		case 4:
			if (shareAllowed) {
				Intent share = null;

				if (playlist != null) {
					AudioItem aItem = playlist.getItem(position);

					if (aItem != null) {
						// The share text is the item's now-playing text, falling back to the
						// activity title in the listening_to format.
						String text = nowPlayingText(aItem);

						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
						}

						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (share != null) {
					startActivity(share);
					return true;
				}
			}
			break;

			// download and play when finished
		case 11:
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(position);

				// Download-and-play builds a PLAY intent for the service carrying the row,
				// playlist id, manager prefix, title and a pending playlist-load intent, and hands
				// it as a PendingIntent to the download so playback starts when it finishes. Each
				// PendingIntent gets a fresh RequestCodes value, since PendingIntents differing
				// only in extras would otherwise match one another.
				if (aItem != null && aItem.isDownloadable() && ! aItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					String itemTitle = aItem.title;

					Intent playIntent = new Intent("turtle.disco.onlinemusic.in.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("turtle.disco.onlinemusic.in.extra.TRACK_INDEX", position);
					playIntent.putExtra("turtle.disco.onlinemusic.in.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						playIntent.putExtra("turtle.disco.onlinemusic.in.extra.PLAYLIST_ID", playlist.id);
					}

					playIntent.putExtra("turtle.disco.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX", Audio533174_PlaylistManager.getActionPrefix());

					if (itemTitle != null && !itemTitle.isEmpty()) {
						playIntent.putExtra("turtle.disco.onlinemusic.in.extra.TITLE", itemTitle);
					}

					Intent playlistLoad = Audio533174_PlaylistManager.createLoadIntent(this, "Audio533174_playlist.json");
					playIntent.putExtra("turtle.disco.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoad, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoPlayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise a DOWNLOAD intent
					// carries the same uri, autoplay flag and PendingIntent.
					if (cacheService != null) {
						cacheService.downloadFile(aItem.uri, false, true, autoPlayIntent);
					} else {
						Intent download = new Intent("turtle.disco.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", aItem.uri);
						download.putExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY", true);
						download.putExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(download);
					}

					eventKey();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

			// download only
		case 12:
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(position);

				if (aItem != null && aItem.isDownloadable() && ! aItem.type.isLiveStream()) {
					// Download-only queues the uri, through the bound service or a DOWNLOAD intent
					// with autoplay false.
					if (cacheService != null) {
						cacheService.queueDownload(aItem.uri);
						return true;
					}

					Intent download = new Intent("turtle.disco.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", aItem.uri);
					download.putExtra("turtle.disco.onlinemusic.in.extra.AUTOPLAY", false);
					startService(download);
					return true;
				}
			}
			break;

			// cancel download
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem aItem = playlist.getItem(position);

				if (aItem != null) {
					String itemUri = aItem.uri;

					// The status is read again at selection time, so a download that finished
					// after the menu opened is not cancelled; the cancel goes to FileDownloader
					// with the uri, the current time and the cache file name.
					if (cacheService.currentCache != null && itemUri != null && itemUri.length() > 0) {
						CacheItem.CacheStatus status = cacheService.currentCache.getStatus(itemUri);

						if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
							Intent cancel = new Intent("turtle.disco.onlinemusic.in.FileDownloader.action.CANCEL",
									null, cacheService.getApplicationContext(), FileDownloader.class);
							cancel.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", itemUri);
							cancel.putExtra("turtle.disco.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
							cancel.putExtra("turtle.disco.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
							cacheService.startService(cancel);
							return true;
						}
					}
				}
			}
			break;

			// play now
		case 14:
		case 15:
			// Play now uses the same path as tapping the row.
			playTrack(position);

			eventKey();
			getActivityTitleForAnalytics();
			return true;

			// pause
		case 16: {
			// Pause and stop act only on the row that is the service's current track on this
			// playlist.
			boolean containsItem = (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

			if (containsItem) {
				audioService.reservePlaylistIndex = 0;
				audioService.setPlaying(false);

				Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
				return true;
			}
			break;
		}

			// stop
		case 17: {
			boolean containsItem = (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

			if (containsItem) {
				audioService.reservePlaylistIndex = 0;
				audioService.setPlaying(false);

				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
				return true;
			}
			break;
		}

			// rewind to the start
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;

				// For the current track the player seeks to 0 and the saved cache position resets;
				// for other rows only the cache position resets, which needs the cache service.
				// Rows are redrawn when anything changed.
				if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.reservePlaylistIndex = 0;
					audioService.setPlaying(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
					}

					changed = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.getUri(position), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter a = recyclerView.getAdapter();

					if (a != null) {
						a.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

			// delete from cache
		case 19:
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(position);

				if (aItem != null) {
					if (cacheService != null) {
						// Deletion goes to the bound cache service, or to the cache service as a
						// DELETE intent when not bound.
						cacheService.deleteItem(aItem.uri);
						return true;
					}

					Intent delete = new Intent("turtle.disco.onlinemusic.in.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delete.putExtra("turtle.disco.onlinemusic.in.extra.FROM_URI", aItem.uri);
					startService(delete);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Cases that break out of the switch also end here, so they report the selection as
		// handled.
		return true;
	}

	private static String eventKey() {
		// Lower-casing a fixed string, this returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the no-position value, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		eventKey();
		getActivityTitleForAnalytics();
	}


	//
	// Activity overrides
	//

	// Synchronizes the cache states of the playlist items with the cache and audio services
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground and onPostExecute read the activity's playlist,
		 * services and list through it.
		 */
		Audio533174 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// For each row with a cache entry: a cached item whose file is gone loses its retained
			// flag; a DOWNLOADED item is retained if its file exists, or reset to NONE; QUEUED
			// items are queued again on WiFi; a playing or streaming status on any row but the
			// service's current one becomes STOPPED. The current row then mirrors the player. The
			// result says whether anything changed.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable;

				String storageState = Environment.getExternalStorageState();
				// Cached files count as present on read-only storage.
				if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
					storageAvailable = true;
				} else {
					storageAvailable = false;
				}

				// Is WiFi enabled?
				boolean isNetworkWIFI = NetworkUtils.isOnWifi();

				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another list, sameList is false and the final
					// player-state block is skipped for every row.
					AudioItem current = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i) {
						// Checked per row so the cancel(true) issued in onStop ends the loop
						// early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							// AudioService's item matches the playlist's
							boolean isServiceUri = (current != null && item.uri != null && current.uri != null
									&& AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri)));

							// local cache knows about this
							if (activity.cacheService.hasItem(uri)) {
								CacheItem ci = activity.cacheService.getItem(uri);

								if (ci.cached) {
									// Without mounted storage no file counts as existing, so
									// cached rows lose their retained flag.
									boolean fileExists = (storageAvailable && (activity.cacheService != null && ci.filename != null && ci.filename.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()));

									if (! fileExists) {
										activity.cacheService.setItemRetained(uri, false);
										changed = true;
									}
								} else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = (storageAvailable && (activity.cacheService != null && ci.filename != null && ci.filename.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()));

									if (fileExists) {
										activity.cacheService.setItemRetained(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus s = ci.status;

								// queued status requires WiFi
								if (isNetworkWIFI && s == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable()) {
										if (! item.type.isLiveStream()) {
											activity.cacheService.queueDownload(item.uri);
										}
									}
								}
								// Reset playing status unless it matches the current item
								else if (s == CacheItem.CacheStatus.PLAYING || s == CacheItem.CacheStatus.STREAMING) {
									if (! sameList || ! isServiceUri) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// Lastly, reflect the player's state for the current item
							if (sameList && isServiceUri) {
								CacheItem.CacheStatus newStatus;

								// Playing maps to STREAMING or PLAYING depending on whether the
								// service streams, paused to PAUSED; any other player state leaves
								// the row's status as it was.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newStatus = CacheItem.CacheStatus.PAUSED;
								} else {
									continue;
								}

								activity.cacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}

					// AudioService isn't available
				} else {
					// Without a service only the file-existence rules apply; queued and playing
					// statuses are left alone.
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							// local cache knows about this
							if (activity.cacheService.hasItem(uri)) {
								CacheItem ci = activity.cacheService.getItem(uri);

								if (ci.cached) {
									boolean fileExists = (storageAvailable && (activity.cacheService != null && ci.filename != null && ci.filename.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()));

									if (! fileExists) {
										activity.cacheService.setItemRetained(uri, false);
										changed = true;
									}
								} else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = (storageAvailable && (activity.cacheService != null && ci.filename != null && ci.filename.length() > 0 && new File(activity.cacheService.getItemPath(uri)).exists()));

									if (fileExists) {
										activity.cacheService.setItemRetained(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when the sync changed something and was not cancelled.
			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask syncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved state, reads the launch extra, then
		// chooses the playlist source: wait for a running manager job, load the saved file for
		// expandable playlists, or build from resources at once. Service binding is left to
		// onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set up the toolbar
		setToolbarTitle(R.string.Audio533174_activity_title);

		// Use the ViewStub for music controls
		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			// The control bar layout is inflated into the stub; a null inflate result hides the
			// stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton buttonView = findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		buttonView = findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		buttonView = findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		buttonView = findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}

		// setup the track list
		recyclerView = findViewById(R.id.recycler);
		// The recycler view must exist in the layout; this and later code use it without null
		// checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The index is the position of this class in the class-name array; e.g. the package name
		// plus "." plus an entry equal to the class's full name gives that entry's index. It stays
		// -1 if none matches.
		if (activityIndex == -1) {
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			String myName = getClass().getName();
			String packageName = getPackageName() + ".";

			for (int i = 0, count = activities.length; i < count; ++i) {
				String name = packageName + activities[i];

				if (myName.equals(name)) {
					activityIndex = i;
					break;
				}
			}
		}

		// Restore the saved state...
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			// The keys read here are the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested at launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstTrack = false;

		// While the manager is busy no new load is started; its broadcasts will deliver the
		// playlist. Only an expanding job shows the spinner now.
		if (Audio533174_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only do this when there is no saved state
			if (savedInstanceState == null) {
				// Without saved state both flags come from Playlist.isExpandable; with saved state
				// they were restored above.
				needRefresh = expandable = Playlist.isExpandable(this);
			}

			if (Audio533174_PlaylistManager.isExpanding(this)) {
				this.startRefresh();
			}
		} else {
			expandable = Playlist.isExpandable(this);

			if (expandable) {
				needRefresh = true;
				// Expandable playlists are loaded from the saved JSON with a one-day max age, or 0
				// when a track-info dialog was open or pending.
				startPlaylistLoad((! showingTrackInfo && ! gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored order and repeat modes, then shown.
				final Playlist.Builder fb = new Playlist.Builder(this);
				fb.path = "Audio533174/playlist_974066_271569_533174";
				fb.origin = Playlist.Builder.Origin.RESOURCES;
				Resources res = getResources();
				fb.setTracks(res.getStringArray(R.array.Audio533174_track_files),
						res.getStringArray(R.array.Audio533174_track_titles),
						res.getStringArray(R.array.Audio533174_track_descriptions),
						res.getStringArray(R.array.Audio533174_track_types));
				fb.updateMode = Playlist.UpdateMode.AUTOMATIC;
				fb.order = currentOrder();
				fb.repeatMode = currentRepeat();
				fb.activityClassName = getClass().getName();
				playlist = fb.build();

				refreshList();
			}
		}

		// set the volume to the media player
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// link the content ad to the ads layout
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Save the screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the active color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onDestroy() {
		// The pending lookup is cancelled and the service reference dropped; unbinding already
		// happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and player state are saved every time the activity leaves the
		// foreground.
		savePlaybackPrefs();

		retained = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: an EXPANDED manager status re-runs the expand, a SAVED
		// status reloads the file with a one-day max age.
		if (expandable) {
			AdManager.reset();
			PlaylistStatus status = Audio533174_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				// update the Playlist with the new track list
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// load the saved Playlist file
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		// Binds the player with a START action, binds the cache service, registers the three
		// receivers once each, then draws the controls. Until the player connects, refreshControls
		// shows the idle state.
		super.onStart();

		// Find out what we should be playing
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind service if not bound yet
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;

			Intent service = new Intent("turtle.disco.onlinemusic.in.audio.action.START", null, this, AudioService.class);
			service.putExtra("turtle.disco.onlinemusic.in.extra.PLAYER_TYPE", 0);

			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the download cache service
		if (! cacheServiceBound) {
			// bindService returns true once the bind is under way, so the flag is set before
			// cacheConnection is called.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for player events
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("turtle.disco.onlinemusic.in.broadcast.STATE_CHANGED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.broadcast.POSITION_CHANGED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.broadcast.TRACK_CHANGED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register receiver for ringtone setting events
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("turtle.disco.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("turtle.disco.onlinemusic.in.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register receiver for playlist events
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("turtle.disco.onlinemusic.in.Audio533174.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshControls();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retained marks a configuration change in progress; onPause clears it.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset of the track-info text is captured only while that dialog is showing;
		// otherwise the last stored offset is written.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);

		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", expandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		// The playlist is saved for expandable lists unless the manager is already saving or
		// expanding. Then the sync task is cancelled, both services unbound and all receivers
		// unregistered, so no broadcast reaches a stopped activity.
		super.onStop();

		// Save the playlist
		if (expandable && ! Audio533174_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Stop the cache sync task
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Disconnect from AudioService
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Disconnect from AudioCacheService
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		// Disconnect broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Free references to stuff
		titleView = null;
		// Clearing these makes setTrackTitle and refreshControls look the views up again after a
		// restart, and ends progressRunnable's loop.
		seekBar = null;

		// cancel all pending progress operations
		stopRefresh();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	//
	// Setup
	//

	@Override
	protected void setContentView() {
		// The base class calls this to supply the layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share becomes an always-shown icon when enabled; the refresh entry is kept only when
		// needRefresh is set, and a spinner requested earlier is replayed on it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}


	//
	// Dialog overrides
	//

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 the indeterminate progress while it is fetched.
		// Each is created once; onPrepareDialog fills it every time it is shown.
		Dialog dialog;

		switch(id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog ad = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			dialog = ad;
			break;

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup, so showTrackInfo never
					// opens the info dialog for it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case 2:
			// Each of the five sections (artist, album, year, stream, description) shows its
			// heading, rule and text only when its text is non-empty; an empty title shows
			// track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View hr = trackInfoView.findViewById(R.id.artist_line);
				TextView info = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoArtist);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (hr != null) {
						hr.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				hr = trackInfoView.findViewById(R.id.album_line);
				info = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoAlbum);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (hr != null) {
						hr.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				hr = trackInfoView.findViewById(R.id.year_line);
				info = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoYear);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (hr != null) {
						hr.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				hr = trackInfoView.findViewById(R.id.shoutcast_line);
				info = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoShoutcast);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (hr != null) {
						hr.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				hr = trackInfoView.findViewById(R.id.description_line);
				info = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoDescription);
						info.setVisibility(View.VISIBLE);

						// scroll the textView to the previous position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}

					if (hr != null) {
						hr.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Preparing the progress dialog starts the lookup: a ShoutcastInfoTask for live
			// streams, an AssetInfoTask for bundled files, a RemoteInfoTask otherwise. Every
			// listener ends in showTrackInfo, which removes this dialog and shows dialog 2.
			final AudioItem item = trackInfoItem;

			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			} else {
				if (item.type.isLiveStream()) {
					String html = item.uri;

					// Only kick off the task if we haven't already fetched the HTML content
					if (! differsFromLastHtml(html)) {
						showTrackInfo(item, StreamMetadata.empty());
					} else {
						trackInfoItem = item;
						ShoutcastInfoTask t = new ShoutcastInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfo(StreamMetadata result) {
								// A null result is replaced with empty metadata so showTrackInfo
								// takes its title-only branch.
								if (result == null) {
									result = StreamMetadata.empty();
								}

								showTrackInfo(item, result);
							}
						});
						trackInfoTask = t;
						t.execute(new String[] { html });
					}
				} else {
					trackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(StreamMetadata result) {
							showTrackInfo(item, result);
						}
					};

					boolean fileForAsset = item.isAsset();

					if (fileForAsset) {
						AssetInfoTask t = new AssetInfoTask(listener);
						trackInfoTask = t;

						String filename;
						try {
							filename = item.uri;
							String assetFolder = playlist.folder;

							// A non-empty playlist folder is prefixed, e.g. folder "music" and uri
							// "a.mp3" open "music/a.mp3" from the assets.
							if (assetFolder != null && ! "".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}

							t.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							// A missing asset still shows the dialog, with empty metadata, on the
							// main thread.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask t = new RemoteInfoTask(listener);
						trackInfoTask = t;
						t.execute(new String[] { item.uri });
					}
				}
			}

			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false go to the superclass, whose result then decides the
		// return value.
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}

			handled = true;
		} else if (id == R.id.refresh) {
			savePlaybackPrefs();
			expandPlaylist();
			eventKey();
			getActivityTitleForAnalytics();

			handled = true;
		} else if (id == R.id.share) {
			String text = "";

			// With a prepared track the share text is the service's now-playing text in the
			// listening_to format plus the item's link; otherwise the local current item's text is
			// used, and finally the activity title.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				}

				AudioItem current = audioService.getCurrentItem();
				if (current != null) {
					if (current.hasLink()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += current.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = nowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						ActivityTitles.get(this, activityIndex));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(share);

			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			// The shuffle menu entries do not set handled, so they are also passed to the
			// superclass after the mode changes.
			setShuffleMode(Playlist.Order.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.Order.SHUFFLE, null);
		} else if (id == R.id.goto_current_track) {
			// This entry only shows the no_current_track toast.
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		if (! handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before the menu shows, the shuffle and repeat submenu entries are checked to match the
		// stored preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu sub = item.getSubMenu();

			if (sub != null) {
				Playlist.Order d = currentOrder();
				item = sub.findItem((d == Playlist.Order.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu sub = item.getSubMenu();

			if (sub != null) {
				Playlist.RepeatMode d = currentRepeat();

				int menuId = R.id.repeat_mode_off;

				switch (d) {
				case OFF:
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = sub.findItem(menuId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

}

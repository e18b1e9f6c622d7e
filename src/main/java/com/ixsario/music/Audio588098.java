/*
 * An Android activity that lists a playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService: play, pause, previous, next, seeking, shuffle and repeat. It also
 * binds an AudioCacheService that keeps per-track download state, which CacheSyncTask reconciles
 * on a background thread once the cache service connects. The playlist is built straight from four
 * string-array resources, or, when it is expandable, loaded or expanded by
 * Audio588098_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers and
 * onStop undoes all of it, so service-driven UI updates happen only between those two calls.
 * Shuffle and repeat choices persist in shared preferences and are copied onto both the activity's
 * playlist and the service's playlist.
 */
package com.ixsario.music;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as its own listener for three sources: onClick handles the control-bar buttons, onItemClick
 * handles taps on playlist rows, and onCreateItemContextMenu builds the long-press menu whose
 * choices come back through onContextItemSelected.
 */
public class Audio588098 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
   private static boolean sDefaultEnabled = true;

   /**
    * Static, so one reachability helper is shared by every instance; isParentReachable queries it
    * with this activity and the key "material".
    */
   private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();

   /**
    * Sound type being set while a permission prompt or the system write-settings screen is open: 1
    * ringtone, 2 notification sound, 3 alarm sound. -1 means nothing is pending; every denial,
    * cancel or completed request resets it to -1 together with pendingItemId.
    */
   private int pendingRequestCode = -1;

   /**
    * Playlist position of the track waiting to become a ringtone, notification or alarm sound;
    * meaningful only while pendingRequestCode is not -1.
    */
   private int pendingItemId = -1;

   /**
    * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * A single Toast reused by showToast, so a new message replaces the text of the one already
    * showing instead of queueing another toast.
    */
   private Toast toast = null;

   private View trackInfoView;

   /**
    * Colour for controls in their active state; recomputed by applyTheme from the toolbar theme or
    * from the value passed to onToolbarSwatchReady.
    */
   private int activeColor = 0xDFFFFFFF;

   /**
    * Colour for the shuffle and repeat indicators while their mode is off; applyTheme derives it
    * from the toolbar theme and falls back to activeColor when the theme attribute cannot be
    * resolved.
    */
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * True between onServiceConnected and onStop or onServiceDisconnected. Together with
    * serviceBinding it stops onStart from issuing a second bind while one is active or still
    * connecting.
    */
   private boolean serviceBound = false;

   /**
    * Set as soon as bindService is called for the audio service, before the connection callback
    * arrives; onStop clears it together with serviceBound.
    */
   private boolean serviceBinding = false;

   /**
    * Set to true at the moment the bind request is made, not when the connection completes, so it
    * really means a bind is outstanding; onStop unbinds only when it is set.
    */
   private boolean cacheBound = false;

   /**
    * These four flags gate both the entries that onCreateItemContextMenu adds and the actions
    * onContextItemSelected performs for them.
    */
   private boolean ringtoneMenuEnabled = true;

   private boolean notificationMenuEnabled = true;

   private boolean alarmMenuEnabled = true;

   private boolean shareMenuEnabled = true;

   /**
    * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
    * from the menu.
    */
   private boolean shareActionEnabled = true;

   /**
    * Set by startRefreshIndicator when the refresh menu item does not exist yet, so
    * onCreateOptionsMenu can start the spinner once it does. Saved in the instance state so a
    * refresh in progress still shows after recreation.
    */
   private boolean progressWhenReady;

   /**
    * Whether the refresh menu item is kept; onCreate sets it only for expandable playlists, and
    * onCreateOptionsMenu removes the item when it is false.
    */
   private boolean needRefreshAction;

   private boolean playlistExpandable;

   /**
    * When true, track 0 is played once both a playlist and a connected service exist; consumed by
    * onServiceConnected or updateAdapter and then cleared.
    */
   private boolean playFirstPending;

   /**
    * Visibility the next blink tick applies. Starting from false, the first tick hides the time,
    * the second shows it, and so on; stopTextBlink forces the view visible but leaves this flag as
    * it was.
    */
   private boolean textBlinkVisible = false;

   // Blinks the current time while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      // Toggles the current-time label on each tick. It does nothing until setCurrentTime has
      // looked up and cached currentTimeView.
      public void run()
      {
         if (currentTimeView != null)
         {
            int visibility;

            if (textBlinkVisible)
            {
               visibility = View.VISIBLE;
            }

            else
            {
               visibility = View.INVISIBLE;
            }

            currentTimeView.setVisibility(visibility);
            textBlinkVisible = !textBlinkVisible;
         }
      }
   });

   /**
    * Created on the thread that constructs the activity, which is the main thread, so Runnables
    * that metadata callbacks post through it run on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Created each time the cache service connects and cancelled in onStop, so a run never outlives
    * the visible period that started it.
    */
   private Audio588098.CacheSyncTask playlistCacheTask;

   /**
    * The toolbar refresh item; null before the options menu exists or when needRefreshAction
    * removed it. The refresh spinner is attached to it as an action view.
    */
   private MenuItem refreshMenuItem;

   /**
    * True while the track-info dialog (id 2) is meant to be visible. Both its buttons clear it,
    * and it is saved so onCreate can tell that a dialog was open when choosing the playlist load
    * age.
    */
   boolean showingTrackInfo;

   /**
    * The trackX fields hold the text for the track-info dialog. showTrackInfo or the saved
    * instance state fills them, and onPrepareDialog reads them; an empty or null value hides that
    * section.
    */
   String trackTitle;

   String trackAlbum;

   String trackArtist;

   String trackYear;

   String trackShoutcast;

   String trackDescription;

   /**
    * Vertical scroll of the info dialog's scroll view. Captured only while the dialog is showing,
    * restored by a posted scrollTo, and reset to 0 for each newly fetched track.
    */
   int trackInfoScrollY;

   /**
    * The metadata task currently running for the info dialog. onDestroy and the progress dialog's
    * cancel cancel it, and showTrackInfo clears it when a result is delivered.
    */
   MetadataTask trackInfoTask;

   /**
    * Track whose info is being fetched. Non-null from the context-menu choice until showTrackInfo
    * runs, and saved as a Parcelable so a fetch in progress is known after recreation.
    */
   AudioItem pendingTrackInfoItem;

   /**
    * Obtained from the binder's serviceRef in onServiceConnected; null until the first connection
    * and again after onDestroy. Every method here checks it before use.
    */
   private AudioService audioService;

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      // Once connected, the service either receives this activity's playlist, when it has none,
      // or, when it already holds the same playlist, becomes the owner of the single instance that
      // the activity and adapter then share. After that any pending auto-play request is honoured,
      // and the shuffle and repeat icons are refreshed.
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
         Audio588098.this.serviceBound = true;
         updatePlayerUi();

         // If the service is already paused on this playlist when the activity reattaches, the
         // time label resumes blinking; no PAUSED state broadcast would arrive to start it.
         if ((audioService != null && Audio588098.this.isPlayingCurrentPlaylist()) && audioService.getState() == AudioService.PlayerState.Paused)
         {
            startTextBlink();
         }

         if (playlist != null && audioService != null)
         {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList == null || serviceList.size() == 0)
            {
               // Every hand-over in this class follows the same steps: set the playlist, reset
               // syncState to 0 and clear the resume flag.
               audioService.setPlaylist(playlist);
               audioService.syncState = 0;
               audioService.setShouldResume(false);
            }

            else if (Audio588098.this.playlist.isSame(serviceList))
            {
               // The service already holds the same playlist, so its instance is adopted. The
               // adapter then shows the service's current index and order rather than a separate
               // copy; a different playlist in the service is left untouched.
               Audio588098.this.playlist = serviceList;
               audioService.syncState = 0;
               audioService.setShouldResume(false);
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.setPlaylist(serviceList);
               }
            }

            if (Audio588098.this.autoPlayTrack >= 0)
            {
               // A track requested through the launching intent wins over playFirstPending. Both
               // are cleared so a later reconnect does not restart playback.
               playTrack(Audio588098.this.autoPlayTrack);
               Audio588098.this.autoPlayTrack = -1;
               Audio588098.this.playFirstPending = false;
            }

            else if (Audio588098.this.playFirstPending)
            {
               Audio588098.this.playTrack(0);
               Audio588098.this.playFirstPending = false;
            }

         }

         // Icons are refreshed here because the fallbacks in getPlaylistOrderDefault and
         // getRepeatDefault can consult the service, which has just become available.
         updateShuffleIcon(getPlaylistOrderDefault());
         updateRepeatIcon(getRepeatDefault());
      }

      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is cleared; audioService keeps its last reference, and calls on it still
         // happen until onDestroy sets it to null.
         Audio588098.this.serviceBound = false;
      }
   };

   private AudioCacheService cacheService;

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Makes "audio_cache.dat" the service's current cache file. If no cache map is loaded, the
      // name is just set. If a different file is current, it is saved and unloaded before
      // switching. If no file is current, the name is set with the second argument true.
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         cacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
         Audio588098.this.cacheBound = true;

         AudioCacheService service = cacheService;
         String cacheFilename = "audio_cache.dat";

         if (cacheFilename.length() > 0)
         {
            if (service.cacheMap != null)
            {
               if (!cacheFilename.equals(service.currentFilename))
               {
                  if (service.currentFilename == null || service.currentFilename.length() <= 0)
                  {
                     service.setCurrentFilename(cacheFilename, true);
                  }

                  else
                  {
                     service.save(service.currentFilename);
                     service.unloadCache(service.currentFilename);
                     service.setCurrentFilename(cacheFilename, false);
                  }
               }
            }

            else
            {
               service.setCurrentFilename(cacheFilename, false);
            }
         }

         // Merge this activity's own cache file into the shared one
         service = cacheService;
         String activityCacheFilename = "Audio588098_cache.dat";

         // The merge is skipped when the service has recorded that file as not found, or when it
         // is already the current file. AudioCacheLoader receives it with MERGE_AND_DELETE set.
         if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFoundCached(service, activityCacheFilename)
            && !activityCacheFilename.equals(service.currentFilename))
         {
            Intent intent = new Intent(service, AudioCacheLoader.class);
            intent.putExtra("com.ixsario.music.extra.FILENAME", activityCacheFilename);
            intent.putExtra("com.ixsario.music.extra.MERGE_AND_DELETE", true);
            service.startService(intent);
         }

         // The sync task starts only here because doInBackground needs both cacheService and the
         // playlist. Its result only triggers a list redraw.
         playlistCacheTask = new CacheSyncTask();
         playlistCacheTask.activity = Audio588098.this;
         playlistCacheTask.execute();
      }

      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flags are cleared; cacheService keeps its last reference.
         Audio588098.this.cacheBound = false;
         Audio588098.this.cacheState = null;
      }
   };

   /**
    * The playlist shown in the list. It is replaced when PlaylistManager delivers a loaded or
    * expanded playlist, or by the service's own instance when the service already plays the same
    * one.
    */
   private Playlist playlist;

   protected RecyclerView recyclerView;

   protected LinearLayoutManager layoutManager;

   private TextView currentTimeView;

   private TextView totalTimeView;

   private TextView trackTitleView;

   private ImageButton playButton;

   private ImageButton pauseButton;

   private SeekBar seekBar;

   private LocalBroadcastManager broadcastManager;

   private AudioServiceReceiver audioServiceReceiver;

   private SetRingtoneReceiver setRingtoneReceiver;

   private PlaylistManagerReceiver playlistManagerReceiver;

   private CacheConnectionState cacheState;

   /**
    * Last text passed to setTrackTitle, kept even if the title view is missing. Other code
    * compares it with the "no track" string to decide whether a new title may replace it.
    */
   private String statusText;

   /**
    * Position of this class's simple name in R.array.activity_000_classes, found in onCreate;
    * ActivityLabels uses it to label shared text. It stays -1 when no entry matches.
    */
   int activityIndex = -1;

   /**
    * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
    * onPause.
    */
   private boolean configChanging;

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no automatic
    * playback.
    */
   private int autoPlayTrack = -1;

   private int swatchColor;

   /**
    * Volatile so a value written on another thread is seen by the UI thread. isNewHtml compares a
    * stream's metadata page address against it, and it is saved across recreation.
    */
   volatile String lastHtmlUrl;

   private int lastRotation = -1;

   protected boolean isParentReachable()
   {
      return parentHelper.isReachable(this, "material");
   }

   protected boolean isDetailActivity()
   {
      return false;
   }

   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * A swatchColor of -1 means no swatch, and then only the theme is applied. Note that applyTheme
    * uses any argument other than -1 directly as the active colour.
    */
   protected void onToolbarSwatchReady(int swatchColor, int titleTextStyleResId)
   {
      if (swatchColor != -1)
      {
         this.swatchColor = swatchColor;
         LinearLayout layout = findViewById(R.id.music_controls);

         if (layout != null)
         {
            layout.setBackgroundColor(this.swatchColor);
         }
      }

      applyTheme(titleTextStyleResId);
   }

   protected boolean isToolbarEnabled()
   {
      return true;
   }

   public String[] getParentClassNamesArray()
   {
      // Supplies the same class-name array that onCreate searches to find activityIndex.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio588098_activity_title);
   }

   /**
    * Maps the three RingtoneManager types to their display names for toasts. Any other type throws
    * IllegalArgumentException; setRingtone only ever passes these three.
    */
   private String getSoundTypeName(int type)
   {
      int id = R.string.ringtone;

      switch (type)
      {
         case android.media.RingtoneManager.TYPE_RINGTONE:
         {
            id = R.string.ringtone;
            break;
         }

         case android.media.RingtoneManager.TYPE_NOTIFICATION:
         {
            id = R.string.notification_sound;
            break;
         }

         case android.media.RingtoneManager.TYPE_ALARM:
         {
            id = R.string.alarm_sound;
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }

      return getString(id);
   }

   protected void onDestroy()
   {
      // The metadata task is cancelled with interruption. A cancelled AsyncTask calls onCancelled
      // instead of onPostExecute, so its listener is not invoked on a destroyed activity.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Saved only while a fetch is pending, so on restore a null value means no fetch was under
      // way.
      if (pendingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", lastHtmlUrl);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read live only while the dialog is showing. Otherwise the key is left
      // out, and onCreate restores 0 for it.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   protected void onRestoreInstanceState(Bundle inState)
   {
      super.onRestoreInstanceState(inState);
   }

   protected void onPause()
   {
      // Stores the list scroll position, current track and player state in this activity's private
      // preferences, which updateAdapter reads back.
      super.onPause();
      savePlaybackState();
      configChanging = false;
   }

   protected void onResume()
   {
      super.onResume();
   }

   protected void onUserLeaveHint()
   {
   }

   public void onBackPressed()
   {
      super.onBackPressed();
   }

   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // Code 50 is the request made by requestWriteSettings. If permission was granted, the
      // pending sound request continues into the storage-permission step; otherwise the pending
      // request is discarded. The superclass is called in both cases.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingItemId != -1)
            {
               setSoundWithPermission(pendingRequestCode, pendingItemId);
            }
         }

         else
         {
            pendingRequestCode = -1;
            pendingItemId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set before onStart registers receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio588098_activity_title);

      // The control bar is a ViewStub swapped for R.layout.music_controls. With NO_ID, the
      // inflated root keeps the id from its own layout instead of taking the stub's id.
      ViewStub stub = findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);

         View musicControls = stub.inflate();

         if (musicControls == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Buttons are cached in fields; updatePlayPauseButtons repeats the same lookup if they are
      // still null. The null checks allow a layout without some controls.
      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = findViewById(R.id.prev);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = findViewById(R.id.next);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean gotTrackInfo = false;

      // Compares the full class name with package plus "." plus each array entry. For an entry
      // "Audio588098", the match is "com.ixsario.music.Audio588098" and activityIndex becomes that
      // entry's position.
      if (activityIndex == -1)
      {
         String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
         String name = getClass().getName();
         String startsWithString = getPackageName() + ".";

         for (int i = 0, length = activityNames.length; i < length; i++)
         {
            if (name.equals(startsWithString + activityNames[i]))
            {
               activityIndex = i;
               break;
            }
         }
      }

      if (savedInstanceState != null)
      {
         // Restores the track-info fields. gotTrackInfo records whether a fetch was pending, which
         // later shortens the playlist load age.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastHtmlUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         gotTrackInfo = (pendingTrackInfoItem != null);
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         // Called here because the control bar was inflated above, so the title view can already
         // be found and show the restored text.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         // An "AutoPlayTrack" of -1 or an absent extra means nothing is auto-played; a value of 0
         // or more is played once the service and playlist are both ready.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      playFirstPending = false;

      // When the manager is idle, an expandable playlist is loaded from its saved file, with a
      // maximum age of 0 if a track-info dialog was open or pending and 86400000 ms (one day)
      // otherwise. A fixed playlist is built directly from four parallel resource arrays. When the
      // manager is busy, the playlist arrives later by broadcast.
      if (!Audio588098_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            loadPlaylist((showingTrackInfo || gotTrackInfo) ? 0L : 86400000L);
         }

         else
         {
            // The id given to the builder is the same one expandPlaylist uses, so isSame
            // comparisons with the service work for both kinds of playlist.
            Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
            pb.id = "Audio588098/playlist_1027168_872899_588098";
            pb.expandState = Playlist.PlaylistBuilder.ExpandState.NOT_EXPANDABLE;
            Resources resources = getResources();

            // Files, titles, descriptions and track types are parallel arrays: index i of each
            // describes the same track.
            pb.setTracks(resources.getStringArray(R.array.Audio588098_track_files), resources.getStringArray(R.array.Audio588098_track_titles),
                  resources.getStringArray(R.array.Audio588098_track_descriptions),
                  resources.getStringArray(R.array.Audio588098_track_types));
            pb.source = Playlist.PlaylistSource.AUTOMATIC;
            pb.order = getPlaylistOrderDefault();
            pb.repeatMode = getRepeatDefault();
            pb.className = getClass().getName();
            playlist = pb.build();
            updateAdapter();
         }
      }

      else
      {
         if (savedInstanceState == null)
         {
            // Only on a fresh start; after recreation both flags already came from the saved
            // state.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
         }

         if (Audio588098_PlaylistManager.isExpanding(this))
         {
            // Restores the spinner for an expansion that was still running when the activity was
            // recreated.
            startRefreshIndicator();
         }
      }

      // Hardware volume keys control the music stream while this activity is in front, even when
      // nothing is playing.
      setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 makes applyTheme resolve colours from the toolbar theme attribute instead of using a
      // given colour.
      applyTheme(-1);
   }

   /**
    * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while fetching it.
    * Dialog 2's view is inflated once and kept in trackInfoView, and onPrepareDialog fills it each
    * time the dialog is shown.
    */
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case 2:
         {
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int id)
               {
                  // Both closing paths clear the flag, so onSaveInstanceState stops recording the
                  // dialog as open.
                  showingTrackInfo = false;
               }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });

            dialog = builder.create();
            break;
         }

         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the fetch also removes dialog 3. The next showDialog(3) then builds
                  // a new dialog, and onPrepareDialog starts a new fetch for the next item.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });

            dialog = progressDialog;
            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
         }
      }

      return dialog;
   }

   /**
    * For dialog 2, each section (artist, album, year, stream status, description) shows its
    * heading, divider and text only when its value is non-empty; otherwise all three are GONE. For
    * dialog 3, preparing the dialog is what starts the metadata fetch for pendingTrackInfoItem.
    */
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
         {
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView trackInfoTitle = trackInfoView.findViewById(R.id.title_text);

               if (trackInfoTitle != null)
               {
                  // A null or empty title falls back to the "track has no title" string instead of
                  // leaving the heading blank.
                  trackInfoTitle.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               TextView trackInfoText = trackInfoView.findViewById(R.id.artist_text);

               if (trackArtist != null && trackArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackArtist);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               trackInfoText = trackInfoView.findViewById(R.id.album_text);

               if (trackAlbum != null && trackAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackAlbum);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               trackInfoText = trackInfoView.findViewById(R.id.year_text);

               if (trackYear != null && trackYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackYear);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);

               if (trackShoutcast != null && trackShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackShoutcast);
                     trackInfoText.setVisibility(View.VISIBLE);
                  }
               }

               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               trackInfoText = trackInfoView.findViewById(R.id.description_text);

               if (trackDescription != null && trackDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setText(trackDescription);
                     trackInfoText.setVisibility(View.VISIBLE);
                     // The scroll view is looked up only when a description exists, so the saved
                     // offset is restored only then.
                     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after the pending layout pass, when the
                        // text's height is known and the offset can be reached.
                        scrollView.post(new Runnable()
                        {
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }

               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }

                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }

                  if (trackInfoText != null)
                  {
                     trackInfoText.setVisibility(View.GONE);
                  }
               }
            }

            break;
         }

         case 3:
         {
            // Copied to a local because showTrackInfo and the error paths clear the field while
            // this method still needs the item.
            final AudioItem item  = pendingTrackInfoItem;

            if (item != null)
            {
               // Live streams fetch HTML metadata only when the stream's 7.html page is not
               // lastHtmlUrl, the last page that failed. Otherwise the dialog is filled from empty
               // info.
               if (item.type.isLiveStream())
               {
                  if (isNewHtml(item.uri))
                  {
                     pendingTrackInfoItem = item;

                     Audio588098HtmlMetadataListener htmlCallback = new Audio588098HtmlMetadataListener(this, item);

                     HtmlMetadataTask htmlMetadataTask = new HtmlMetadataTask(htmlCallback);
                     trackInfoTask = htmlMetadataTask;
                     htmlMetadataTask.execute(item.uri);
                  }

                  else
                  {
                     showTrackInfo(item, ShoutcastInfo.emptyInfo());
                  }

                  break;
               }

               // Non-live tracks read tags through a metadata task whose listener receives this
               // activity and the item.
               pendingTrackInfoItem = item;

               Audio588098ConfirmListener fileCallback = new Audio588098ConfirmListener(this, item);

               if (item.isAsset())
               {
                  AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
                  trackInfoTask = assetMetadataTask;

                  try
                  {
                     // Asset paths are joined with the playlist folder. For example, folder
                     // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the
                     // uri alone.
                     String filename = item.uri;
                     String folder = playlist.folder;

                     if (folder != null && !"".equals(folder))
                     {
                        filename = folder + "/" + filename;
                     }

                     assetMetadataTask.execute(getAssets().openFd(filename));
                  }

                  catch (IOException e)
                  {
                     // If the asset cannot be opened, the fetch is abandoned and the dialog is
                     // filled from the item itself through a posted runnable, so the progress
                     // dialog is not left hanging.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     if (handler != null)
                     {
                        handler.post(new Audio588098ShowInfoRunnable(this, item));
                     }
                  }
               }

               else
               {
                  FileMetadataTask fileMetadataTask = new FileMetadataTask(fileCallback);
                  trackInfoTask = fileMetadataTask;

                  fileMetadataTask.execute(item.uri);
               }
            }

            else
            {
               // With no pending item, for example when dialog 3 is shown again after restoration
               // without one, an error runnable is posted instead.
               if (handler != null)
               {
                  handler.post(new Audio588098InfoErrorRunnable(this));
               }
            }

            break;
         }

         default:
         {
         }
      }
   }

   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // The check marks in the shuffle and repeat submenus mirror the stored preferences, not the
      // service, so they match what the icons show.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();

         if (subMenu != null)
         {
            MenuItem checkedItem = subMenu.findItem(getPlaylistOrderDefault() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode repeat = getRepeatDefault();
            int checkedId = R.id.repeat_mode_off;

            // Any mode other than ONE_TRACK and ALL_TRACKS leaves the "off" entry checked.
            switch (repeat)
            {
               case ONE_TRACK:
               {
                  checkedId = R.id.repeat_mode_single;
                  break;
               }

               case ALL_TRACKS:
               {
                  checkedId = R.id.repeat_mode_all;
                  break;
               }

               default:
               {
                  break;
               }
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);

            if (checkedItem != null)
            {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   protected void onStart()
   {
      super.onStart();

      // The player type is re-read on every start, so a preference change made elsewhere takes
      // effect when the user returns.
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         // BIND_AUTO_CREATE creates the service if it is not running, so controls work even when
         // nothing is playing. The START action and PLAYER_TYPE 0 are passed to it through this
         // intent.
         Intent intent = new Intent("com.ixsario.music.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.ixsario.music.extra.PLAYER_TYPE", 0);

         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound)
      {
         // Set before binding so a second onStart before the connection arrives does not bind
         // twice.
         cacheBound = true;
         bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null. onStop unregisters it and nulls
      // the field, so every start leaves exactly one registration of each.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ixsario.music.broadcast.STATE_CHANGED");
         filter.addAction("com.ixsario.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ixsario.music.broadcast.POSITION_CHANGED");
         filter.addAction("com.ixsario.music.broadcast.TRACK_CHANGED");
         filter.addAction("com.ixsario.music.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ixsario.music.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ixsario.music.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         // These PlaylistManager broadcast actions carry this activity's name in their prefix, so
         // the receiver hears only this activity's manager.
         IntentFilter filter = new IntentFilter("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ixsario.music.Audio588098.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // On a first start audioService is still null, so this shows the idle state until
      // onServiceConnected calls it again.
      updatePlayerUi();
   }

   /**
    * The seek bar is looked up on each call because onStop nulls it. Without a service, or while
    * the service plays another playlist, the bar is disabled, the times read 0:00 and the title
    * shows "no track". Otherwise the bar and labels take the service's duration and position, and,
    * while playing, progressUpdater is scheduled one second ahead.
    */
   private void updatePlayerUi()
   {
      seekBar = findViewById(R.id.seekbar);

      if (seekBar == null)
      {
         return;
      }

      if ((audioService == null) || (!isPlayingCurrentPlaylist()))
      {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTextBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }

         return;
      }

      seekBar.setEnabled(true);

      if (audioService.isPrepared())
      {
         seekBar.setMax(audioService.getDuration());

         // The title comes from the service only when no title view is cached, no status is set,
         // or the status is still "no track"; a status message or error that is already showing is
         // left as it is.
         if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
         {
            setTrackTitle(audioService.getNowPlayingText());
         }

         int currentTime = audioService.getCurrentPosition();

         // A position of -1 from the service is shown as 0:00 and an empty bar instead of a
         // negative time.
         if (currentTime != -1)
         {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormat.format(currentTime));
         }

         else
         {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
         }

         currentTime = audioService.getDuration();

         if (currentTime != -1)
         {
            setTotalTime(TimeFormat.format(currentTime));
         }

         else
         {
            setTotalTime("0:00");
         }

         if (audioService.isPlaying())
         {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }

      else
      {
         seekBar.setProgress(0);
      }

      // The listener is installed again on each call. Only changes made by the user seek, and
      // seeking happens only while the service plays this playlist, though the time label follows
      // the drag in every case.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            if (fromUser && audioService != null)
            {
               if (Audio588098.this.isPlayingCurrentPlaylist())
               {
                  audioService.seekTo(progress);
               }

               setCurrentTime(TimeFormat.format(progress));
            }
         }

         public void onStartTrackingTouch(SeekBar seekBar) { }

         public void onStopTrackingTouch(SeekBar seekBar) { }
      });

      updatePlayPauseButtons(audioService.isPlaying());
   }

   /**
    * True only when both the service and the playlist exist and isSame matches them; the activity
    * may be showing one playlist while the service plays another.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
   }

   private Runnable progressUpdater = new Runnable()
   {
      // Updates the bar and label, then schedules itself again 1000 ms later as long as the
      // service reports it is playing. It stops when playback stops or when onStop nulls seekBar.
      public void run()
      {
         if (audioService == null || seekBar == null)
         {
            return;
         }

         int time = audioService.getCurrentPosition();

         if (time != -1)
         {
            seekBar.setProgress(time);
            setCurrentTime(TimeFormat.format(time));
         }

         else
         {
            seekBar.setProgress(time);
            setCurrentTime("0:00");
         }

         if (audioService.isPlaying())
         {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   protected void onStop()
   {
      // An expandable playlist is saved on every stop unless the manager is already saving or
      // expanding, which could overwrite the file with an older copy.
      super.onStop();

      if (playlistExpandable && !Audio588098_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // Cancelling lets the background loop end at its next isCancelled check and keeps
      // onPostExecute from redrawing a stopped activity.
      if (playlistCacheTask != null)
      {
         playlistCacheTask.cancel(true);
         playlistCacheTask = null;
      }

      // Both flags are cleared so that onStart binds again; a bind still connecting is undone too.
      if (serviceBound || serviceBinding)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;
      stopRefreshIndicator();
   }

   /**
    * Play hands this playlist to the service and starts the current track, or track 0 when there
    * is no playlist. Pause and stop go to the service. Previous and next go to the service while
    * it plays this playlist; otherwise they only move the local current index. The shuffle button
    * toggles shuffle, and the repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
    * to OFF.
    */
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      switch (view.getId())
      {
         case R.id.play:
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.syncState = 0;
               // Command intents are built from the service's own action strings and class, so
               // startService reaches the bound instance.
               Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
               intent.putExtra("com.ixsario.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.ixsario.music.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventAction();
               getActivityTitleForAnalytics();
               return;
            }

            break;
         }

         case R.id.pause:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
               return;
            }

            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
               return;
            }

            break;
         }

         case R.id.prev:
         {
            if (isPlayingCurrentPlaylist())
            {
               startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
               return;
            }

            else
            {
               // When nothing of this playlist is playing, previous only moves the highlighted
               // current index and the list is redrawn; no playback starts.
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }

               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }

            return;
         }

         case R.id.next:
         {
            if (isPlayingCurrentPlaylist())
            {
               startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
               return;
            }

            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }

               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }

            return;
         }

         case R.id.indicator_shuffle:
         {
            if (getPlaylistOrderDefault() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
               setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }

            else
            {
               setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
         }

         case R.id.indicator_repeat:
         {
            Playlist.RepeatMode repeat = getRepeatDefault();

            switch (repeat)
            {
               // Each press advances to the next mode in the cycle; the new mode is applied,
               // stored and announced with a toast.
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }

               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  return;
               }

               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  return;
               }
            }

            return;
         }
      }
   }

   /**
    * The three setters look up their view once and cache it, and do nothing when the layout has no
    * such view.
    */
   private void setTotalTime(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   private void setCurrentTime(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   private void setTrackTitle(String text)
   {
      // statusText is stored even when the view cannot be found, so the text still survives in the
      // saved instance state.
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   /**
    * RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound, so negative
    * positions are ignored.
    */
   @Override
   public void onItemClick(int position)
   {
      if (position < 0)
      {
         return;
      }

      playTrack(position);
      getEventAction();
      getActivityTitleForAnalytics();
   }

   /**
    * Moves the playlist's current index, then reads the item through the adapter's playlist, which
    * may be the service's shared instance. Nothing plays when there is no adapter or item, or when
    * the service is not connected yet; those requests rely on autoPlayTrack or playFirstPending
    * instead.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

      if (adapter == null)
      {
         return;
      }

      AudioItem item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;

      if (item == null)
      {
         return;
      }

      if (audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.syncState = 0;
         audioService.setShouldResume(false);
         Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
         // The index is passed explicitly, so the service starts this track whatever its own
         // current index is.
         intent.putExtra("com.ixsario.music.extra.TRACK_INDEX", position);

         startService(intent);
         trackTitleView = null;

         // If the connection dropped, the play intent itself is used to bind again, and
         // onServiceConnected refreshes the UI. When still bound, the UI is refreshed at once.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }

         else
         {
            updatePlayerUi();
         }
      }
   }

   /**
    * The playlist is handed to the manager through its static setCurrentPlaylist rather than
    * inside the intent; the intent carries only the action and the file name.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.SAVE", null, this, Audio588098_PlaylistManager.class);

      intent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", "Audio588098_playlist.json");
      Audio588098_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * The manager answers with a LOADED or NOT_LOADED broadcast, which PlaylistManagerReceiver
    * turns into adopting the playlist or expanding it from resources.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      Intent intent = new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.LOAD", null, this, Audio588098_PlaylistManager.class);
      intent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", "Audio588098_playlist.json");
      intent.putExtra("com.ixsario.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
   }

   private void expandPlaylist()
   {
      // The application context is used so the request does not hold on to this activity.
      Intent intent = new Intent("com.ixsario.music.Audio588098.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588098_PlaylistManager.class);

      // Publishes an empty shell playlist with the same id, source and modes. The four
      // resource-array ids in the intent supply its tracks, and SAVE_AFTER_EXPANDING asks the
      // manager to write the result to the same file.
      Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
      pb.id = "Audio588098/playlist_1027168_872899_588098";
      pb.source = Playlist.PlaylistSource.AUTOMATIC;
      pb.order = getPlaylistOrderDefault();
      pb.repeatMode = getRepeatDefault();
      pb.className = getClass().getName();
      Audio588098_PlaylistManager.setCurrentPlaylist(pb.build());

      intent.putExtra("com.ixsario.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588098_track_files);
      intent.putExtra("com.ixsario.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588098_track_titles);
      intent.putExtra("com.ixsario.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588098_track_descriptions);
      intent.putExtra("com.ixsario.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588098_track_types);
      intent.putExtra("com.ixsario.music.PlaylistManager.extra.FILENAME", "Audio588098_playlist.json");
      intent.putExtra("com.ixsario.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshIndicator();
   }

   /**
    * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
    * the scroll position saved by savePlaybackState. If the service is connected, any pending
    * auto-play runs, but only when the service is stopped or paused on a different playlist, so a
    * track already playing or paused here is not restarted.
    */
   private void updateAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
      }

      else
      {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // getPreferences is this activity's private file, separate from the shared file returned by
      // getPrefs.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
               playTrack(autoPlayTrack);
            }

            // Cleared even when the service was busy and nothing was played, so the request never
            // fires later by surprise.
            autoPlayTrack = -1;
         }

         else if (!playFirstPending)
         {
            return;
         }

         else
         {
            boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
               playTrack(0);
            }
         }

         playFirstPending = false;
      }
   }

   /**
    * A preference file shared by name, holding REPEAT_MODE and PLAYLIST_MODE, so the saved modes
    * are read back on every launch.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.ixsario.music.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the saved mode name, defaulting to OFF, and converts it with valueOf. A stored name
    * that matches no constant throws IllegalArgumentException. The playlist, service and OFF
    * fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatDefault()
   {
      Playlist.RepeatMode repeat = null;

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (repeat == null)
      {
         if (playlist != null)
         {
            repeat = playlist.repeatMode;
         }

         else if (audioService != null)
         {
            repeat = audioService.getRepeatMode();
         }

         else
         {
            repeat = Playlist.RepeatMode.OFF;
         }
      }

      return repeat;
   }

   /**
    * Same scheme as getRepeatDefault, with PLAYLIST_MODE and a default of SEQUENTIAL.
    */
   private Playlist.PlaylistOrder getPlaylistOrderDefault()
   {
      Playlist.PlaylistOrder order = null;

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
      }

      if (order == null)
      {
         if (playlist != null)
         {
            order = playlist.order;
         }

         else if (audioService != null)
         {
            order = audioService.getPlaylistOrder();
         }

         else
         {
            order = Playlist.PlaylistOrder.SEQUENTIAL;
         }
      }

      return order;
   }

   /**
    * The menu item's id is the track position and its group id selects the action. Groups 1 to 3
    * set a system sound, requesting WRITE_SETTINGS first when needed. Group 4 shares, 6 shows
    * track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop
    * or rewind the current track, and 19 deletes the cached file.
    */
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();

      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      AudioItem audioItem = null;

      switch (groupId)
      {
         case 1:
         {
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
               {
                  // With WRITE_SETTINGS already granted, this goes straight to the
                  // storage-permission step; otherwise the system settings screen is opened first
                  // and onActivityResult continues the request.
                  setSoundWithPermission(1, position);
               }

               else
               {
                  requestWriteSettings(1, position);
               }
            }

            return true;
         }

         case 2:
         {
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(2, position);
               }

               else
               {
                  requestWriteSettings(2, position);
               }
            }

            return true;
         }

         case 3:
         {
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(3, position);
               }

               else
               {
                  requestWriteSettings(3, position);
               }
            }

            return true;
         }

         case 4:
         {
            if (shareMenuEnabled)
            {
               Intent shareIntent = null;

               if (playlist != null)
               {
                  audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     // The shared text comes from describeItem; the generic "listening to" label
                     // for this activity is used only if that text is empty.
                     String activityText = describeItem(audioItem);

                     if (activityText.length() == 0)
                     {
                        activityText = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex)) ;
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, activityText);
                  }

                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }

               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null)
               {
                  startActivity(shareIntent);
                  return true;
               }

               else
               {
                  return true;
               }
            }

            else
            {
               return true;
            }
         }

         case 6:
         {
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();
                  // Only records the item; showDialog(3) triggers onPrepareDialog, which starts
                  // the metadata fetch.
                  pendingTrackInfoItem = audioItem;
                  showDialog(3);
               }
            }

            return true;
         }

         case 11:
         {
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               // Download-and-play is offered only for cacheable, non-live tracks.
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  // The PLAY intent is wrapped in a PendingIntent for the cache service to fire
                  // after the download. It carries a second PendingIntent that reloads this
                  // playlist from its file. Each uses its own UniqueId request code so neither
                  // replaces the other.
                  int downloadPendingIntentId = UniqueId.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;

                  Intent downloadIntent = new Intent("com.ixsario.music.audio.action.PLAY", null, this, AudioService.class);
                  downloadIntent.putExtra("com.ixsario.music.extra.TRACK_INDEX", position);
                  downloadIntent.putExtra("com.ixsario.music.extra.PLAYER_TYPE", 0);

                  if (currentPlaylist != null)
                  {
                     downloadIntent.putExtra("com.ixsario.music.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  downloadIntent.putExtra("com.ixsario.music.extra.PLAYLIST_MANAGER_PREFIX", Audio588098_PlaylistManager.getPreferencesName());

                  if (title != null && !title.isEmpty())
                  {
                     downloadIntent.putExtra("com.ixsario.music.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio588098_PlaylistManager.createLoadIntent(this, "Audio588098_playlist.json");
                  downloadIntent.putExtra("com.ixsario.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueId.next(), loadIntent, 0));

                  PendingIntent pDownloadIntent = PendingIntent.getService(this, downloadPendingIntentId, downloadIntent, 0);

                  if (pDownloadIntent != null)
                  {
                     if (cacheService != null)
                     {
                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                        // PendingIntent starts the service.
                        cacheService.download(audioItem.uri, false, true, pDownloadIntent);
                     }

                     else
                     {
                        Intent intent = new Intent("com.ixsario.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixsario.music.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.ixsario.music.extra.AUTOPLAY", true);
                        intent.putExtra("com.ixsario.music.extra.AUTOPLAY_INTENT", pDownloadIntent);
                        startService(intent);
                     }

                     // Only this path breaks out to the shared analytics calls at the end; if no
                     // PendingIntent is obtained, the error toast shows instead.
                     break;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }

            return true;
         }

         case 12:
         {
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  if (cacheService != null)
                  {
                     // Download only: same two paths as above, but with AUTOPLAY false and no
                     // PendingIntent.
                     cacheService.downloadFile(audioItem.uri);
                  }

                  else
                  {
                     Intent intent = new Intent("com.ixsario.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.ixsario.music.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.ixsario.music.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }

            return true;
         }

         case 13:
         {
            if (playlist != null && cacheService != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  AudioCacheService service = cacheService;
                  String uri = audioItem.uri;

                  if (service.cacheMap != null && uri != null && uri.length() > 0)
                  {
                     // Reads the cache map entry for this uri to decide whether a download is in
                     // progress.
                     CacheItem.CacheState state = service.cacheMap.getItem(uri).state;

                     // Only queued or running downloads can be cancelled
                     if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                     {
                        // The cancel request goes to FileDownloader with the uri, the current time
                        // and the current cache file name.
                        Intent intent = new Intent("com.ixsario.music.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.ixsario.music.extra.FROM_URI", uri);
                        intent.putExtra("com.ixsario.music.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.ixsario.music.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                        service.startService(intent);
                     }
                  }
               }
            }

            return true;
         }

         // Both groups play the chosen track and then fall through to the analytics calls.
         case 14:
         case 15:
         {
            playTrack(position);
            break;
         }

         case 16:
         {
            if (audioService != null && playlist != null)
            {
               // Pause, stop and rewind act only when the chosen row is the current track of the
               // playlist the service is playing; for other rows, pause and stop do nothing.
               boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());

               if (isSamePlaylist && playlist.isCurrent(position))
               {
                  audioService.syncState = 0;
                  audioService.setShouldResume(false);
                  startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
               }
            }

            return true;
         }

         case 17:
         {
            if (audioService != null && playlist != null)
            {
               boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());

               if (isSamePlaylist && playlist.isCurrent(position))
               {
                  audioService.syncState = 0;
                  audioService.setShouldResume(false);
                  startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
               }
            }

            return true;
         }

         case 18:
         {
            if (audioService != null && playlist != null)
            {
               boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
               boolean didResume = false;

               // For the current track, playback seeks to 0 and the saved resume position is
               // reset. For any other row only the resume position is reset, and only when the
               // cache service is bound. The list is redrawn only if something was reset.
               if (isSamePlaylist && playlist.isCurrent(position))
               {
                  audioService.syncState = 0;
                  audioService.setShouldResume(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                  {
                     cacheService.setResumePosition(playlist.getItemUri(position), 0);
                  }

                  didResume = true;
               }

               else
               {
                  if (cacheService != null)
                  {
                     cacheService.setResumePosition(playlist.getItemUri(position), 0);
                     didResume = true;
                  }
               }

               if (didResume)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            return true;
         }

         case 19:
         {
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  if (cacheService != null)
                  {
                     // Deletes the cached copy directly when bound, otherwise through a DELETE
                     // intent to the cache service.
                     cacheService.delete(audioItem.uri);
                  }

                  else
                  {
                     Intent intent = new Intent("com.ixsario.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.ixsario.music.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }

            return true;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      // Reached only by cases that break out of the switch: a started download-and-play, or groups
      // 14 and 15.
      getEventAction();
      getActivityTitleForAnalytics();
      return true;
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Entries are added only for a valid index; the item id of each entry is the position, which
      // onContextItemSelected reads back.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);

         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6 /*MENU_GROUP_TRACK_INFO*/, position, 0, R.string.audio_context_menu_track_info);
         }

         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone is offered only on devices with a phone radio, matching the check setRingtone
         // makes again.
         if (ringtoneMenuEnabled && hasPhoneService())
         {
            menu.add(1 /*MENU_GROUP_RINGTONE*/, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled)
         {
            menu.add(2 /*MENU_GROUP_NOTIFICATION_SOUND*/, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled)
         {
            menu.add(3 /*MENU_GROUP_ALARM_SOUND*/, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled)
         {
            menu.add(4 /*MENU_GROUP_SHARE*/, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
   private void setSoundWithPermission(int requestCode, int position)
   {
      // Stored first, because the rationale dialog, onRequestPermissionsResult and
      // onActivityResult all read them later. The request code sent with the permission request is
      // this same 1, 2 or 3, so the result can be mapped back to a sound type.
      pendingRequestCode = requestCode;
      pendingItemId = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When Android says a rationale should be shown, the user is asked first; OK requests the
         // permission and Cancel, Back or another button discards the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);

            showConfirmDialog(message, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           ActivityCompat.requestPermissions(Audio588098.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                           break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingItemId = -1;
                           return;
                        }
                     }
                  }
               },

               new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingItemId = -1;
                  }
               }
            );
         }

         else
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }

      else
      {
         // With storage permission already held, the sound is set at once and the pending request
         // is cleared.
         switch (requestCode)
         {
            case 1:
            {
               setRingtone(position, android.media.RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case 2:
            {
               setRingtone(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case 3:
            {
               setRingtone(position, android.media.RingtoneManager.TYPE_ALARM);
               break;
            }

            default:
            {
               break;
            }
         }

         pendingRequestCode = -1;
         pendingItemId = -1;
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the position is valid,
    * the track is not a live stream, and, for ringtones only, the device has a phone radio. Each
    * failure shows a toast naming the sound type; otherwise SetRingtoneService receives the item,
    * the playlist folder and the type.
    */
   private void setRingtone(int position, int type)
   {
      String state = Environment.getExternalStorageState();

      if (!Environment.MEDIA_MOUNTED.equals(state))
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem audioItem = null;

      if (playlist.isValidIndex(position))
      {
         audioItem = playlist.getItem(position);
      }

      if (audioItem == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if (audioItem.type.isLiveStream())
      {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }

      if (!hasPhoneService())
      {
         if (type == android.media.RingtoneManager.TYPE_RINGTONE)
         {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
         }
      }

      Intent intent = new Intent(this, SetRingtoneService.class);

      intent.putExtra("com.ixsario.music.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.ixsario.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.ixsario.music.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   /**
    * Before Android 6.0 (API 23) apps hold this right without asking, so the check reports true.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = true;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Explains the need and, on OK, opens the system screen for granting this app write-settings
    * access. The result returns to onActivityResult with code 50, where the stored request
    * resumes.
    */
   private void requestWriteSettings(int requestCode, int position)
   {
      pendingRequestCode = requestCode;
      pendingItemId = position;

      String message = getString(R.string.write_settings_permission_request);

      showConfirmDialog(message, new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.ixsario.music"));
                     startActivityForResult(intent, 50);
                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     pendingRequestCode = -1;
                     pendingItemId = -1;
                  }
               }
            }
         },

         new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingItemId = -1;
            }
         }
      );
   }

   /**
    * Codes 1, 2 and 3 set the matching sound only when the first result is a grant; an empty
    * result array counts as a denial. Other codes go to the superclass. The pending request is
    * cleared in every case.
    */
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingItemId, android.media.RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingItemId, android.media.RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingItemId, android.media.RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingRequestCode = -1;
      pendingItemId = -1;
   }

   /**
    * Sets the order on the local playlist, shuffling it for SHUFFLE, then on the service's
    * playlist. The service copies the local shuffle order when the sizes match or its list is
    * empty, so both play in the same order; for example, 12 local entries and 12 service items are
    * copied, while 12 against 10 makes the service shuffle on its own. The mode is then stored and
    * announced.
    */
   private void setShuffleMode(Playlist.PlaylistOrder mode, String toastText)
   {
      if (playlist != null)
      {
         playlist.order = mode;

         if (mode == Playlist.PlaylistOrder.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist serviceList = null;

      if (audioService != null)
      {
         serviceList = audioService.getPlaylist();
      }

      if (serviceList != null)
      {
         serviceList.order = mode;

         if (mode == Playlist.PlaylistOrder.SHUFFLE)
         {
            boolean copied = false;

            if (playlist != null && playlist.shuffleOrder != null)
            {
               if ((serviceList.items == null) || (serviceList.items.size() == 0) || (playlist.shuffleOrder.size() == serviceList.items.size()))
               {
                  serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                  copied = true;
               }
            }

            if (!copied)
            {
               serviceList.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the stored mode is in place before a later
            // getPlaylistOrderDefault reads it.
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   /**
    * Applies the mode to the service and to the local playlist, updates the icon and stores it
    * under REPEAT_MODE; a null or empty toastText shows no toast, as when the choice comes from
    * the options menu.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
      {
         showToast(toastText);
      }
   }

   /**
    * Compares the metadata page address derived from the stream uri with lastHtmlUrl; a null uri
    * counts as not new.
    */
   private boolean isNewHtml(String uri)
   {
      return (uri != null && !MetadataFetcher.pageUrl(uri).equals(lastHtmlUrl));
   }

   /**
    * Clears the pending fetch at once, then fills the dialog on the UI thread. For real stream
    * info the title becomes the item title, two line separators and the song title, and a
    * five-line block gives status, listeners, peak, maximum and bitrate. Artist, album and year
    * are blanked, so those sections are hidden.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (handler == null)
      {
         return;
      }

      handler.post(new Runnable()
      {
         public void run()
         {
            String shoutcast = "";

            // Removes the progress dialog instead of dismissing it, so the next request creates a
            // new one and its preparation starts a new fetch.
            removeDialog(3);
            String title = "";

            // The empty-info object is compared by identity, so only the shared instance from
            // emptyInfo() takes the plain-title path.
            if (info != null && info != ShoutcastInfo.emptyInfo())
            {
               String lineSep = System.getProperty("line.separator");
               title = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;

               shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                  getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                  getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                  getString(R.string.metadata_bitrate, info.bitrate);
            }

            else
            {
               title = item.title;
            }

            trackTitle = title;
            trackShoutcast = shoutcast;
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
            isNewHtml(item.uri);
         }
      });
   }

   /**
    * With -1, the active colour is the text colour of the toolbar theme style, when that theme
    * resolves; any other argument is used as the colour itself. Play, pause, previous, next and
    * the time and title labels take the active colour, and the shuffle and repeat indicators start
    * with the inactive one.
    */
   private void applyTheme(int textStyle)
   {
      if (textStyle == -1)
      {
         textStyle = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);

         if (textStyle != 0)
         {
            activeColor = ThemeUtil.getTextColor(ThemeUtil.obtainStyle(this, textStyle));
         }
      }

      else
      {
         activeColor = textStyle;
      }

      inactiveColor = activeColor;

      textStyle = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);

      if (textStyle != 0)
      {
         inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.obtainStyle(this, textStyle), activeColor);
      }

      ImageView icon = findViewById(R.id.play);

      if (icon != null)
      {
         icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      icon = findViewById(R.id.pause);

      if (icon != null)
      {
         icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView label = findViewById(R.id.track_title);

      if (label != null)
      {
         label.setTextColor(activeColor);
      }

      label = findViewById(R.id.time_current);

      if (label != null)
      {
         label.setTextColor(activeColor);
      }

      icon = findViewById(R.id.prev);

      if (icon != null)
      {
         icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      icon = findViewById(R.id.next);

      if (icon != null)
      {
         icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      icon = findViewById(R.id.indicator_shuffle);

      if (icon != null)
      {
         icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      icon = findViewById(R.id.indicator_repeat);

      if (icon != null)
      {
         icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      label = findViewById(R.id.time_total);

      if (label != null)
      {
         label.setTextColor(activeColor);
      }
   }

   /**
    * Empty or null text shows nothing.
    */
   private void showToast(String s)
   {
      if (s == null || s.length() <= 0)
      {
         return;
      }

      if (toast == null)
      {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
         toast.setText(s);
         toast.show();
      }
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; Back or tapping
    * outside goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setOnCancelListener(cancelListener).create().show();
   }

   /**
    * SHUFFLE keeps whatever drawable is set and only tints it active; SEQUENTIAL and any other
    * value restore the shuffle drawable with the inactive tint.
    */
   private void updateShuffleIcon(Playlist.PlaylistOrder mode)
   {
      ImageButton icon = findViewById(R.id.indicator_shuffle);

      if (icon != null)
      {
         int color;

         switch (mode)
         {
            case SEQUENTIAL:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            }

            case SHUFFLE:
            {
               color = activeColor;
               break;
            }

            default:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the repeat drawable
    * and differ only in tint, inactive or active.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView icon = findViewById(R.id.indicator_repeat);

      if (icon != null)
      {
         int color;

         switch (mode)
         {
            case OFF:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            }

            case ONE_TRACK:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            }

            case ALL_TRACKS:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               icon.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            }

            default:
            {
               icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private static String getEventAction()
   {
      // Always yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When enabled, the share item is pinned to the toolbar with the share icon; otherwise it is
      // removed.
      if (shareActionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }

      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists. If a refresh began before the menu
      // existed, recorded by progressWhenReady, the spinner is attached now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressWhenReady)
         {
            startRefreshIndicator();
         }
      }

      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean isHandled = false;
      Intent intent = null;

      switch (item.getItemId())
      {
         // Repeat choices from the options menu act only when a playlist exists and show no toast.
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               isHandled = true;
            }

            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               isHandled = true;
            }

            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               isHandled = true;
            }

            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;
         }

         case R.id.share:
         {
            // The shared text describes what the service is playing while it is prepared: the
            // "listening to" text unless it is the "no track" string, followed by the item's uri
            // when it can be shared. Otherwise it describes the playlist's current item, and the
            // activity label is used as a last resort.
            class ShareActivity
            {
               private String getNowPlaying()
               {
                  String text = "";

                  if (audioService != null && audioService.isPrepared())
                  {
                     String serviceText = audioService.getNowPlayingText();

                     if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                     {
                        text = getString(R.string.listening_to, serviceText);
                     }

                     AudioItem audioItem = audioService.getCurrentItem();

                     if (audioItem != null && audioItem.hasShareableUri())
                     {
                        if (text.length() > 0)
                        {
                           text = text + " ";
                        }

                        text = text + audioItem.uri;
                     }
                  }

                  else if (playlist != null && playlist.getCurrentIndex() != -1)
                  {
                     AudioItem audioItem = playlist.getCurrentItem();
                     text = describeItem(audioItem);
                  }

                  if (text.length() == 0)
                  {
                     text = getString(R.string.listening_to, ActivityLabels.getLabel(Audio588098.this, activityIndex)) ;
                  }

                  return text;
               }
            }

            ShareActivity shareActivity = new ShareActivity();

            String activityText = shareActivity.getNowPlaying();

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, activityText);
            startActivity(intent);
            isHandled = true;
            break;
         }

         case R.id.refresh:
         {
            // Saves the scroll position and track before expansion replaces the playlist.
            savePlaybackState();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            isHandled = true;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }

            isHandled = true;
            break;
         }

         case R.id.goto_current_track:
         {
            // This menu choice only ever reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
         }

         default:
         {
            isHandled = false;
         }
      }

      if (!isHandled)
      {
         if (!super.onOptionsItemSelected(item))
         {
            return false;
         }
      }

      return true;
   }

   protected void onRestart()
   {
      super.onRestart();

      // When returning to a stopped activity, an expanded result is expanded again and a saved one
      // is reloaded with a one-day age limit; other statuses leave the playlist as it is.
      if (playlistExpandable)
      {
         AdManager.reset();
         PlaylistManagerStatus status = Audio588098_PlaylistManager.readStatus(this);

         if (status == PlaylistManagerStatus.EXPANDED)
         {
            expandPlaylist();
         }

         else if (status == PlaylistManagerStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   public Object onRetainCustomNonConfigurationInstance()
   {
      // Android calls this during a configuration change, before the old instance is destroyed;
      // onPause clears the flag.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * All broadcasts are ignored unless the service is playing this activity's playlist, so
       * another playlist's events never touch this screen. The state string is converted with
       * valueOf, which throws on a value that is not a PlayerState name.
       */
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingCurrentPlaylist() == false)
         {
            return;
         }

         if ("com.ixsario.music.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.ixsario.music.extra.STATE");
            intent.getIntExtra("com.ixsario.music.extra.PLAYER_TYPE", 0);

            AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);

            switch (playerState)
            {
               // On stop the bar and time reset and the play button returns. The title is blanked
               // unless it already reads "no track".
               case Stopped:
               {
                  if (seekBar == null)
                  {
                     seekBar = findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopTextBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);
                  startTextBlink();
                  break;
               }

               // Playing needs a full refresh because the duration and the one-second updater are
               // set up in updatePlayerUi.
               case Playing:
               {
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopTextBlink();
                  break;
               }

               // While preparing, the pause button is shown early and the progress is reset, so
               // the previous track's time does not linger.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopTextBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               }
            }

            // The list is redrawn after every state change so each row can show the new playing
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         else if ("com.ixsario.music.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The seek position arrives in the same units as the bar's max, the service
               // duration, and is formatted for the label.
               int position = intent.getIntExtra("com.ixsario.music.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
               return;
            }
         }

         else if ("com.ixsario.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.ixsario.music.extra.NOW_PLAYING_TEXT");

            // Empty text becomes "no track". While stopped, incoming text is blanked unless the
            // label already reads "no track".
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }

            else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }

            setTrackTitle(text);
            return;
         }

         else if ("com.ixsario.music.broadcast.TRACK_CHANGED".equals(action))
         {

         }

         else if ("com.ixsario.music.broadcast.ERROR".equals(action))
         {
            // Errors are shown in the title area instead of a toast.
            String error = intent.getStringExtra("com.ixsario.music.extra.ERROR_MESSAGE");

            if (error != null)
            {
               setTrackTitle(error);
            }

            return;
         }

         return;
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ixsario.music.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }

         else if ("com.ixsario.music.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, so it compares the service with the old
            // playlist; a service with no playlist counts as the same.
            boolean serviceIsSamePlaylist = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
            Playlist.RepeatMode repeat = getRepeatDefault();
            Playlist.PlaylistOrder order = getPlaylistOrderDefault();
            Playlist managerPlaylist = Audio588098_PlaylistManager.getCurrentPlaylist();

            // The loaded playlist takes the stored repeat and shuffle modes, is synced to the
            // service, shown, and saved again; the service gets the new instance only if it held
            // the old one or none.
            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = repeat;
               playlist.order = order;

               syncPlaylistToService(playlist);

               updateAdapter();
               updateShuffleIcon(getPlaylistOrderDefault());
               updateRepeatIcon(getRepeatDefault());
               savePlaylist();

               if (serviceIsSamePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.syncState = 0;
               }

               updatePlayerUi();

               // Restarts the blink when the service is paused on this playlist.
               if (audioService != null && isPlayingCurrentPlaylist())
               {
                  if (audioService.getState() == AudioService.PlayerState.Paused)
                  {
                     startTextBlink();
                  }
               }
            }

            return;
         }

         else if ("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved copy, so the playlist is rebuilt from the resource arrays.
            expandPlaylist();
            return;
         }

         else if ("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same adoption as for a loaded playlist, without a save here because expandPlaylist
            // asked the manager to save after expanding; the spinner is stopped in any case.
            boolean serviceIsSamePlaylist = audioService != null
               && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
            Playlist.RepeatMode repeat = getRepeatDefault();
            Playlist.PlaylistOrder order = getPlaylistOrderDefault();
            Playlist managerPlaylist = Audio588098_PlaylistManager.getCurrentPlaylist();

            if (managerPlaylist != null)
            {
               playlist = managerPlaylist;
               playlist.repeatMode = repeat;
               playlist.order = order;

               syncPlaylistToService(playlist);

               updateAdapter();
               updateShuffleIcon(getPlaylistOrderDefault());
               updateRepeatIcon(getRepeatDefault());

               if (serviceIsSamePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.syncState = 0;
               }
            }

            stopRefreshIndicator();
            return;
         }

         else if ("com.ixsario.music.Audio588098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }

         else if ("com.ixsario.music.Audio588098.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra is a PlaylistManagerStatus name; only an expansion error stops the
            // spinner, while save and load errors change nothing here.
            String state = intent.getStringExtra("com.ixsario.music.PlaylistManager.extra.STATUS");

            if (state != null)
            {
               PlaylistManagerStatus error = PlaylistManagerStatus.valueOf(state);

               switch (error)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }

                  case ERROR_EXPANDING:
                  {
                     stopRefreshIndicator();
                     break;
                  }

                  default:
                  {
                  }
               }
            }

            return;
         }
      }
   }

   /**
    * Counts the device as having a phone when TelephonyManager is unavailable; otherwise the phone
    * type must not be PHONE_TYPE_NONE.
    */
   private boolean hasPhoneService()
   {
      boolean hasPhone = true;
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      if (manager != null)
      {
         hasPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }

      return hasPhone;
   }

   // Hands the playlist to the service, keeping the service's current track selected
   private void syncPlaylistToService(Playlist serviceCandidate)
   {
      // Compares ten fields of the service's playlist with the activity's current playlist, after
      // Playlist.prepareCompare. If they differ, the candidate must still be the same playlist by
      // isSame, otherwise nothing is handed over. The service's current item is then located in
      // the candidate, first by equals, then by uri ignoring case, and made current.
      if (audioService == null || serviceCandidate == null)
      {
         return;
      }

      Playlist service = audioService.getPlaylist();

      if (service != null)
      {
         Playlist.prepareCompare();
         boolean sameFields = true;

         // When the service already holds the activity's own instance, the fields are equal by
         // definition and no track search is needed.
         if (playlist != service)
         {
            if (playlist instanceof Playlist)
            {
               Playlist current = playlist;

               if (!EqualsUtil.areEqual(service.name, current.name) || !EqualsUtil.areEqual(service.id, current.id)
                  || !EqualsUtil.areEqual(service.source, current.source) || !EqualsUtil.areEqual(service.folder, current.folder)
                  || !EqualsUtil.areEqual(service.order, current.order) || !EqualsUtil.areEqual(service.className, current.className)
                  || !EqualsUtil.areEqual(service.repeatMode, current.repeatMode) || !EqualsUtil.areEqual(service.expandState, current.expandState)
                  || !EqualsUtil.areEqual(service.items, current.items) || !EqualsUtil.areEqual(service.shuffleOrder, current.shuffleOrder))
               {
                  sameFields = false;
               }
            }

            else
            {
               sameFields = false;
            }
         }

         if (!sameFields)
         {
            if (!service.isSame(serviceCandidate))
            {
               return;
            }

            // The service's index is reused only while it still points at the item the service is
            // playing; otherwise a search for that item starts.
            int candidateTrackIndex = service.getCurrentIndex();

            if (candidateTrackIndex == -1 || !AudioItem.sameItem(service.getItem(candidateTrackIndex), audioService.getCurrentItem()))
            {
               AudioItem audioItem = audioService.getCurrentItem();
               candidateTrackIndex = -1;

               if (audioItem != null)
               {
                  if (serviceCandidate.items != null)
                  {
                     int size = serviceCandidate.items.size();

                     for (int i = 0; i < size; i++)
                     {
                        if (audioItem.equals(serviceCandidate.items.get(i)))
                        {
                           candidateTrackIndex = i;
                           break;
                        }
                     }
                  }

                  if (candidateTrackIndex == -1)
                  {
                     // Second pass by uri ignoring case, so "a.mp3" in the service finds "A.MP3"
                     // in the candidate.
                     String url = audioItem.uri;

                     if (serviceCandidate.items != null && url != null)
                     {
                        int size = serviceCandidate.items.size();

                        for (int i = 0; i < size; i++)
                        {
                           if (url.equalsIgnoreCase(serviceCandidate.items.get(i).uri))
                           {
                              candidateTrackIndex = i;
                              break;
                           }
                        }
                     }
                  }
               }
            }

            // An index that was not found (-1) or lies out of range leaves the candidate's own
            // current index.
            if (serviceCandidate.isValidIndex(candidateTrackIndex))
            {
               serviceCandidate.setCurrentIndex(candidateTrackIndex);
            }
         }

         // Copies the service's state onto the candidate, so rows and the saved playerState match
         // what is actually playing.
         serviceCandidate.playerState = audioService.getState();
      }

      // Reached whenever both exist and the isSame check passed or was skipped, including when the
      // service had no playlist.
      audioService.setPlaylist(serviceCandidate);
      audioService.syncState = 0;
   }

   private void startRefreshIndicator()
   {
      boolean failSafeEnabled = false;

      // Without the menu item, progressWhenReady records the request and onCreateOptionsMenu
      // starts the spinner later; with it, the flag is cleared because the spinner is already
      // showing.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      }

      else
      {
         failSafeEnabled = true;
      }

      progressWhenReady = failSafeEnabled;
   }

   private void stopRefreshIndicator()
   {
      // Clears both the visible spinner and the deferred request, so recreating the menu does not
      // restart it.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }

      progressWhenReady = false;
   }

   private void startTextBlink()
   {
      if (blinkTimer != null)
      {
         BlinkTimer timer = blinkTimer;

         // The first tick is posted one interval ahead, and only if the timer is not already
         // running, so repeated PAUSED broadcasts do not stack ticks.
         if (!timer.running)
         {
            timer.handler.postDelayed(timer.tick, timer.interval);
            timer.running = true;
         }
      }
   }

   private void stopTextBlink()
   {
      // The pending tick is removed and the label made visible, so it never stays hidden after a
      // blink; nothing happens until currentTimeView has been cached.
      if (blinkTimer != null && currentTimeView != null)
      {
         BlinkTimer timer = blinkTimer;
         timer.handler.removeCallbacks(timer.tick);
         timer.running = false;
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void savePlaybackState()
   {
      if (layoutManager == null)
      {
         return;
      }

      // The first completely visible row is saved; -1 (NO_POSITION), for example with an empty
      // list, is stored as 0.
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (i == RecyclerView.NO_POSITION)
      {
         i = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null)
         {
            // listIndex is read back by updateAdapter; playerState and currentTrack are written
            // only when a playlist exists.
            prefsEditor.putInt("listIndex", i);

            if (playlist != null)
            {
               prefsEditor.putString("playerState", playlist.playerState.name());
               prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            prefsEditor.commit();
         }
      }
   }

   private void updatePlayPauseButtons(boolean show)
   {
      // Pause is shown only when requested and the service plays this playlist; exactly one of
      // play and pause is visible afterwards.
      if (show && isPlayingCurrentPlaylist())
      {
         show = true;
      }

      else
      {
         show = false;
      }

      ImageButton playOrPause;

      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }

      playOrPause = playButton;

      if (playOrPause != null)
      {
         if (show)
         {
            playOrPause.setVisibility(View.GONE);
         }

         else
         {
            playOrPause.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }

      playOrPause = pauseButton;

      if (playOrPause != null)
      {
         if (show)
         {
            playOrPause.setVisibility(View.VISIBLE);
         }

         else
         {
            playOrPause.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Builds "title (artist, composer, album)" with only the parts that exist, then appends the uri
    * when it can be shared. For example, title "Song", artist "A" and album "B" give "Song (A,
    * B)". With no title only the uri is used, and the result is wrapped in the "listening to"
    * string.
    */
   private String describeItem(AudioItem audioItem)
   {
      String description = "";

      if (audioItem != null)
      {
         description = audioItem.title;

         if (!(description == null || description.length() <= 0))
         {
            String artist = audioItem.artist;
            String composer = audioItem.composer;
            String album = audioItem.album;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasComposer = (composer != null && composer.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);

            if (hasArtist || hasComposer || hasAlbum)
            {
               description += " (";

               if (hasArtist)
               {
                  description += artist;

                  if (hasComposer)
                  {
                     description += ", " + composer;
                  }

                  if (hasAlbum)
                  {
                     description += ", " + album;
                  }
               }

               else if (hasComposer)
               {
                  description += composer;

                  if (hasAlbum)
                  {
                     description += ", " + album;
                  }
               }

               else if (hasAlbum)
               {
                  description += album;
               }

               description += ")";
            }

            if (audioItem.hasShareableUri())
            {
               if (description.length() > 0)
               {
                  description += " ";
               }

               description += audioItem.uri;
            }
         }

         else
         {
            description = "";
            String url = audioItem.uri;

            if (!(url == null || url.length() <= 0))
            {
               description = audioItem.uri;
            }
         }
      }

      return getString(R.string.listening_to, description);
   }

   // Brings the cache states of the playlist's tracks in line with the files and the player
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Assigned before execute; the task reads this activity's playlist and services from its
       * background thread through it.
       */
      Audio588098 activity;

      /**
       * Runs off the UI thread and returns whether any cache entry changed. Storage counts as
       * usable when mounted or mounted read-only. With the audio service bound, each track's entry
       * is checked against its file, Wi-Fi, and the service's playing state. Without it, only the
       * file checks run. The loops stop early once the task is cancelled.
       */
      @Override
      protected Boolean doInBackground(Void... voids)
      {
         boolean updateView = false;

         if (activity.playlist != null && activity.cacheService != null)
         {
            String storageState = Environment.getExternalStorageState();
            boolean canUseSdCard = (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
            boolean isWifiEnabled = NetworkPolicy.isWifiConnected();

            if (activity.audioService != null)
            {
               boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
               AudioItem currentItem;

               if (isCurrentPlaylist)
               {
                  // When the service is on another playlist an empty item stands in, so no row
                  // matches as the current track.
                  currentItem = activity.audioService.getCurrentItem();
               }

               else
               {
                  currentItem = AudioItem.emptyItem();
               }

               int trackCount = activity.playlist.size();

               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);

                  if (audioItem == null)
                  {
                     continue;
                  }

                  String uri = audioItem.uri;

                  // Uris are normalised and compared ignoring case, so two spellings of the same
                  // address still mark the playing row.
                  boolean isCurrentTrack = (currentItem != null && audioItem.uri != null && currentItem.uri != null
                     && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

                  if (activity.cacheService.isInCache(uri))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);

                     // An entry marked cached whose file is missing, or unreadable because storage
                     // is unavailable, is unpinned.
                     if (cacheItem.cached)
                     {
                        boolean canUseFile = false;

                        if (canUseSdCard && activity.cacheService != null &&
                           cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                        {
                           File infile = new File(activity.cacheService.getCachePath(uri));
                           canUseFile = infile.exists();
                        }

                        if (!canUseFile)
                        {
                           activity.cacheService.setPinned(uri, false);
                           updateView = true;
                        }
                     }

                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // A DOWNLOADED entry is pinned when its file exists and reset to NONE when
                        // it does not; both count as a change.
                        boolean canUseFile = false;

                        if (canUseSdCard && activity.cacheService != null &&
                           cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                        {
                           File infile = new File(activity.cacheService.getCachePath(uri));
                           canUseFile = infile.exists();
                        }

                        if (canUseFile)
                        {
                           activity.cacheService.setPinned(uri, true);
                        }

                        else
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }

                        updateView = true;
                     }

                     CacheItem.CacheState cacheState = cacheItem.state;

                     // Queued downloads are started only on Wi-Fi, and only for cacheable,
                     // non-live tracks.
                     if (isWifiEnabled && cacheState == CacheItem.CacheState.QUEUED)
                     {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                           activity.cacheService.downloadFile(audioItem.uri);
                        }
                     }

                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                     {
                        // A PLAYING or STREAMING mark on any track other than the one the service
                        // is playing is turned to STOPPED.
                        if (!isCurrentPlaylist || !isCurrentTrack)
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           updateView = true;
                        }
                     }
                  }

                  // The current track's entry is set to STREAMING or PLAYING while the service
                  // plays, or to PAUSED while paused.
                  if (isCurrentPlaylist && isCurrentTrack)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        }

                        else
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }

                        updateView = true;
                     }

                     else if (activity.audioService.isPaused())
                     {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        updateView = true;
                     }
                  }
               }
            }

            else
            {
               int trackCount = activity.playlist.size();

               for (int i = 0; i < trackCount && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);

                  if (audioItem == null)
                  {
                     continue;
                  }

                  String uri = audioItem.uri;

                  // With no audio service, only the file checks run: cached entries with a missing
                  // file are unpinned, and DOWNLOADED entries are pinned or reset as above.
                  if (activity.cacheService.isInCache(uri))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);
                     boolean canUseFile = false;

                     if (canUseSdCard && activity.cacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                     {
                        File infile = new File(activity.cacheService.getCachePath(uri));
                        canUseFile = infile.exists();
                     }

                     if (cacheItem.cached)
                     {
                        if (canUseFile)
                        {
                           continue;
                        }

                        activity.cacheService.setPinned(uri, false);
                     }

                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                        {
                           continue;
                        }

                        if (canUseFile)
                        {
                           activity.cacheService.setPinned(uri, true);
                        }

                        else
                        {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }

                     updateView = true;
                  }
               }
            }
         }

         return updateView;
      }

      /**
       * Redraws the list only when something changed and the task was not cancelled, so a stopped
       * activity is not touched.
       */
      @Override
      protected void onPostExecute(Boolean updateView)
      {
         if (!isCancelled() && updateView)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() { }
   }
}

/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop controls inflated into the toolbar. The playlist is either built at once
 * from parallel array resources or requested from Radio6357_PlaylistManager, which loads, expands
 * and saves it in the background and answers with local broadcasts that replace the shown list.
 * Service state, position and now-playing text also arrive as local broadcasts, which only change
 * the UI while the service is playing this activity's playlist. A long-press menu per track sets
 * ringtone, notification or alarm sounds after a chain of write-settings and storage permission
 * steps, shares text, downloads or deletes cached audio, or opens a track-info dialog filled by
 * background tasks. onCreate builds views and the playlist, onStart binds the player and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters, so those setup steps are
 * repeated on each start.
 */
package com.mivorio.dev130378.app175220;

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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Serves as its own click listener for the toolbar buttons and as the adapter's track-click and
 * track-menu listener, so taps on rows and on player controls both land in this class and go out
 * to AudioService as intents.
 */
public class Radio6357 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    @SuppressWarnings("unused")
    private static boolean enabled = true;

    /**
     * Shared by all instances; in this class it is only consulted by isParentReachable, with the
     * key "material".
     */
    private static MivorioActivity.ActivityConfig libraryHelper = new MivorioActivity.ActivityConfig();

    /**
     * Yields "radio_event" by lowercasing the fixed prefix and adding the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // ---------------------------------------------------------------------
    // Ringtone Support
    // ---------------------------------------------------------------------
    private static final int INTENT_REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three sound types double as runtime permission request codes: requestAudioPermission
     * passes the type straight to requestPermissions, and onRequestPermissionsResult matches them
     * against the *_REQUEST_CODE constants, which hold the same values 1, 2 and 3.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Remember which sound type and which track index are waiting while a confirm dialog, the
     * permission prompt or the system write-settings screen is up; -1 in either field means
     * nothing is pending, and each exit path of the flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionSound = -1;
    /**
     * Last step before a sound is set: it records the request, and when storage write access is
     * already granted it applies the sound at once and clears the pending pair. Otherwise it asks
     * for the permission, either after a rationale dialog or directly, and the grant comes back
     * through onRequestPermissionsResult, which reads pendingPermissionSound to know which track
     * to apply.
     */
    private void requestAudioPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingPermissionSound = itemIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A type outside 1 to 3 matches no case, so nothing is applied, but the pending pair
            // is still cleared below.
            switch (type) {
                case RINGTONE_PERMISSION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionSound = -1;
        } else {
            // The platform returns true here after the user has turned the permission down before
            // without blocking further prompts, so the explanation dialog only appears on a repeat
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The method parameter is not final and cannot be read from this
                                // anonymous listener, so the pending field set on entry supplies
                                // the request code instead.
                                ActivityCompat.requestPermissions(Radio6357.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the request; without
                                // this reset a later permission result could apply a stale track.
                                pendingPermissionType = -1;
                                pendingPermissionSound = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionSound = -1;
                    }
                });
            } else {
                // The request code is the sound type itself, for example 2 for a notification
                // sound, which onRequestPermissionsResult maps back to
                // RingtoneManager.TYPE_NOTIFICATION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Checks each precondition in turn and reports the first failure as a toast: external storage
     * mounted, a playlist present, a valid index, a track that is not a live stream, and a
     * phone-capable device when the target is the ringtone. Only when all pass does it hand the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService, whose
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                // A pending index that was already reset to -1 fails isValidIndex and ends in the
                // "could not get selected item" toast rather than an exception.
                item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for unknown types, so callers must pass one of
                        // the three RingtoneManager constants; all callers in this class do.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(Radio6357.this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant, while
     * back or an outside tap goes to the separate cancel listener; callers therefore reset their
     * pending state in both listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to the localized name used in error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, where writing system settings became a
     * per-app grant; earlier releases are treated as permitted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // True unless the device reports that it has no phone radio
    private boolean isPhoneDevice() {
        // A missing TelephonyManager is counted as a phone, so only an explicit PHONE_TYPE_NONE
        // hides the ringtone menu entry and blocks setItemAsSound for ringtones.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of the flow when writing settings is not yet allowed: after the user confirms,
     * the system screen for this package opens with request code INTENT_REQUEST_WRITE_SETTINGS,
     * and onActivityResult checks canWriteSettings again before passing the stored type and index
     * on to requestAudioPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingPermissionSound = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is a literal, so it must match the installed package
                        // name for the settings screen to open on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app175220"));
                        startActivityForResult(intent, INTENT_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionSound = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionSound = -1;
            }
        });
    }

    /**
     * Obtained through the binder's weak reference on connection; onStop unbinds but keeps this
     * reference, so it can be non-null while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * On connection the activity refreshes the controls, restarts the blink if the service is
     * paused on this list, reconciles its playlist with the service's one, and finally runs any
     * pending auto-play, in that order so the play request sees the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // If paused, start the blinker
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks is simply given this activity's playlist, with
                // auto-play off so handing it over does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both lists are the same one, the activity adopts the service's instance
                    // so current index and playback state are shared, and the adapter is pointed
                    // at it; a different list in the service is left playing untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track from the AutoPlayTrack extra plays only if the service is stopped, or
                // paused on another list, so a track already playing or paused here is not
                // restarted. Example: launched with AutoPlayTrack 2 while the service is stopped
                // gives playTrack(2). The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheTask loadTask;
    /**
     * On connection the cache service switches to CACHE_FILENAME and folds the records from
     * "Radio6357_cache.dat" into it; the context-menu download and delete branches use the bound
     * service when present and otherwise send intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Radio6357_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };


    /**
     * The list on screen; it may be replaced by the service's instance in onServiceConnected or by
     * the manager's result in PlaylistManagerReceiver, so other code must re-read it rather than
     * keep a copy.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expansion by Radio6357_PlaylistManager; it decides between
     * the asynchronous load path and the synchronous build in onCreate, and whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoStartPending;
    /**
     * Track index requested by the launching intent, -1 for none; whichever of refreshList or
     * onServiceConnected sees it first with both playlist and service present consumes it.
     */
    private int autoPlayTrack = -1;


    // =====================================================================
    // Activity Lifecycle
    // =====================================================================
    private boolean configChanging;
    /**
     * Saves the list position on every pause so refreshList can scroll back after a refresh, a
     * reload or recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The platform calls this only when the activity is being recreated for a configuration
     * change, so configChanging stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shared preference file for shuffle and repeat modes, reached through getPrefs; list position
     * and player state go to the activity's own getPreferences file instead, so the two groups are
     * stored apart.
     */
    private static final String APP_PREFS_NAME = "com.mivorio.dev130378.app175220.AudioActivity";
    private static final String POS_LISTINDEX = "listIndex";
    private static final String POS_PLAYERSTATE = "playerState";
    private static final String POS_TRACKNUMBER = "currentTrack";
    private static final String POS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String POS_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index when
     * there is a playlist; commit writes synchronously. Only the row index is read back, by
     * refreshList.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely on screen, for example an empty
            // list, and is stored as 0 so a later scrollToPosition stays in range.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(POS_LISTINDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(POS_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(POS_TRACKNUMBER, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // state
    // -------------------------------------------------------------------
    int appNameResId = -1;
    private boolean notificationSoundEnabled = false;
    private View trackInfoView;

    // -------------------------------------------------------------------
    // behavior
    // -------------------------------------------------------------------
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * replays it and the bundle keeps it across recreation.
     */
    private boolean refreshProgressActive;
    /**
     * Decides whether the refresh action stays in the options menu; it is true only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open; it is saved in the bundle, and while it is set
     * onCreate reloads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // -------------------------------------------------------------------
    // views
    // -------------------------------------------------------------------
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // =====================================================================
    // List view creation / configuration
    // =====================================================================
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        AudioListAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            // The activity passes itself, which implements the track click and track menu listener
            // interfaces, together with the radio-specific row layout.
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6357);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by savePlaybackPosition, 0 when nothing was saved yet.
            int listIndex = prefs.getInt(POS_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Make sure we're playing the playlist first
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                // Make sure we're playing the playlist first
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    private int rotation = -1;

    /**
     * Sets the current index on the playlist first, then looks up the item through the adapter, so
     * the index refers to the list the adapter shows. Without a service only the index moves. With
     * one, the playlist goes to the service and a play intent with TRACK_INDEX is sent via
     * startService, which keeps playback going after the activity unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updatePlaybackUi fetch it again and rewrite the title
            // from the service's now-playing text.
            titleView = null;
            // After onStop the service reference survives while the binding is gone, so a play
            // from that state rebinds and lets onServiceConnected refresh the UI instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // =====================================================================
    // AudioListAdapter.OnTrackClickListener Implementation
    // =====================================================================
    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row being removed, is
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Log play
        getEventName();
        getActivityTitleForAnalytics();
        // Each play path records the same category, action and label, so plays from rows, menus
        // and the toolbar are counted together.
        Analytics.trackEvent("Radio", "Play", "Radio6357");
    }

    // =====================================================================
    // AudioListAdapter.OnTrackMenuListener Implementation
    // =====================================================================
    private static final int TRACK_TYPE_RINGTONE = 1;
    private static final int TRACK_TYPE_NOTIFICATION = 2;
    private static final int TRACK_TYPE_ALARM = 3;
    private static final int TRACK_TYPE_SHARE = 4;
    private static final int TRACK_TYPE_TRACK_INFO = 6;
    private static final int TRACK_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int TRACK_TYPE_DOWNLOAD = 12;
    private static final int TRACK_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_TYPE_PLAY = 14;
    private static final int TRACK_TYPE_PAUSE = 16;
    private static final int TRACK_TYPE_STOP = 17;
    private static final int TRACK_TYPE_PLAY_FROM_BEGINNING = 18;
    private static final int TRACK_TYPE_DELETE = 19;

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty, and the platform then shows no menu.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_TYPE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(TRACK_TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(TRACK_TYPE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(TRACK_TYPE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(TRACK_TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * shareEnabled gates the per-track share entry and its handler; shareMenuEnabled gates the
     * share action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            int trackType = menuItem.getGroupId();
            switch (trackType) {
                case TRACK_TYPE_RINGTONE:
                    if (ringtoneEnabled) {
                        // Order of the flow: write-settings access first, then storage permission,
                        // then the sound is set; either step can pause the flow until the user
                        // answers.
                        if (canWriteSettings()) {
                            requestAudioPermission(RINGTONE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION, index);
                        }
                        return true;
                    }
                    break;
                case TRACK_TYPE_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermission(NOTIFICATION_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION, index);
                        }
                        return true;
                    }
                    break;
                case TRACK_TYPE_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestAudioPermission(ALARM_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION, index);
                        }
                        return true;
                    }
                    break;
                case TRACK_TYPE_SHARE:
                    if (shareEnabled) {
                        Intent share = null;
                        // Starts as the "could not get item" error and is cleared only once the
                        // share intent is built, so a missing track leaves the toast in place.
                        int error = R.string.error_could_not_get_selected_item;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String text = listeningText(item);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                error = 0;
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }
                        if (error != 0) {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                        // When no intent was built the case breaks after the toast and still
                        // returns true at the end of the method.
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                case TRACK_TYPE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // pendingItem has to be set before showDialog, because preparing the
                            // progress dialog reads it to choose and start the info task.
                            pendingItem = item;
                            showDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case TRACK_TYPE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Live streams and items that are not downloadable fall through, handled
                        // but with nothing done.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri);
                                return true;
                            }
                            // Without a bound cache service, the download is requested by intent
                            // with auto-play off, so the service only stores the file.
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case TRACK_TYPE_CANCEL_DOWNLOAD:
                    // Cancelling works only through a bound cache service; with none bound the
                    // entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                case TRACK_TYPE_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Builds a PendingIntent that plays this track once the download finishes. It
                // carries the track index, player type 3, playlist id, the manager's action
                // prefix, the title, and a nested PendingIntent that loads the saved playlist file
                // so the service can rebuild the list first.
                case TRACK_TYPE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            PendingIntent playIntent = null;
                            // Each PendingIntent gets a fresh request code because the platform
                            // treats PendingIntents that differ only in extras as the same one,
                            // which would let an earlier track's extras be reused.
                            int code = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio6357_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app175220.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio6357_PlaylistManager.buildLoadIntent(this, CURRENT_PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            playIntent = PendingIntent.getService(this, code, intent, 0);
                            if (playIntent != null) {
                                // The unbound path sends the same play intent inside an auto-play
                                // download request; the bound path passes it to download directly.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev130378.app175220.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app175220.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.download(item.uri, false, true, playIntent);
                                }

                                // Log play
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio6357");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                case TRACK_TYPE_PLAY:
                // Group 15 is handled exactly like TRACK_TYPE_PLAY.
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio6357");
                    return true;
                case TRACK_TYPE_PAUSE:
                    // Pause and stop act only when the service is on this list and the chosen row
                    // is its current track; otherwise the case breaks and nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = sameList && playlist.isCurrentIndex(index);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case TRACK_TYPE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = sameList && playlist.isCurrentIndex(index);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other track only the stored progress is reset, which needs a bound cache
                // service. The list is then redrawn so the row's progress display updates.
                case TRACK_TYPE_PLAY_FROM_BEGINNING:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = sameList && playlist.isCurrentIndex(index);
                        boolean update = false;
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // =====================================================================
    // Audio player
    // =====================================================================
    private Toast toast = null;
    private ImageButton stopButton;

    private String statusText;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;
    private boolean ringtoneEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * Cache record file the bound cache service switches to on connection.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // =====================================================================
    // Status bar handling
    // =====================================================================
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String elapsedTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsedTime);
        }
    }

    /**
     * Acts only while the service plays this list. The title is rewritten only when titleView is
     * null, which after playTrack or onStop forces a fresh now-playing text. A position of -1
     * shows "0:00", and while playing the progress updater is scheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Compares with isSamePlaylist rather than by reference, so a reloaded copy of the same list
     * still counts as the one being played.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * While this list is playing the pause button shows and play is hidden; otherwise the reverse.
     * Example: the service playing another list leaves play visible even though sound is on.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * used to remove or show dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Current blink phase: true means the next run makes the time visible again.
     */
    private boolean trackInfoBlink = false;
    /**
     * Each run flips the time text between visible and invisible, which makes the elapsed time
     * blink while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (trackInfoBlink) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlink = !trackInfoBlink;
            }
        }
    });

    /**
     * Every second while the service plays, it moves the seek bar when one has been found and
     * writes the elapsed time, then posts itself again. It stops rescheduling once isPlaying is
     * false, so a pause ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // =====================================================================
    // Activity Lifecycle
    // =====================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first; the steps below find views in the layout it installs.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6357_activity_title);

        // Add player controls to the toolbar
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout's root instead of replacing it with one
            // from the stub.
            playerControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = playerControls.inflate();
            if (inflatedView == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the code below calls into it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }


        boolean pendingTrackInfo = false;

        // On recreation the dialog snapshot, scroll offset, status text and refresh flags come
        // back from the bundle; a restored pendingItem marks a track-info fetch still in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(HTML_NOT_USEFUL);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            pendingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(Radio6357.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean(Radio6357.START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(Radio6357.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Radio6357.PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no track to play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoStartPending = false;

        // When the manager is not already loading or expanding, an expandable list is requested
        // asynchronously and a plain one is built here at once. When it is busy, its coming
        // broadcast delivers the list, and only the spinner is restored.
        if (!Radio6357_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio6357_track_types, R.array.Radio6357_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Cache age of one day; 0 while track info is shown or pending, so a cached
                // playlist is reloaded.
                long maxAge = (showingTrackInfo || pendingTrackInfo) ? 0
                        : DateUtils.DAY_IN_MILLIS;
                // The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
                // receiver expand the list from resources.
                loadPlaylist(maxAge);
            } else {
                // Builds the list synchronously from the four parallel arrays of files, titles,
                // descriptions and types, with the saved shuffle mode and repeat off, then shows
                // it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6357/radio_playlist_175220_130378_6357";
                expander = expander.addTracks(this,
                        R.array.Radio6357_track_files,
                        R.array.Radio6357_track_titles,
                        R.array.Radio6357_track_descriptions,
                        R.array.Radio6357_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the bundle values are kept; only a fresh start recomputes whether
            // the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio6357_track_types, R.array.Radio6357_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio6357_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }


        // Adjust the volume when the hardware buttons are pushed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBanner);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    protected void onStart() {
        // Binds on each start because onStop unbinds; serviceBinding guards against a second
        // bindService before the first connection arrives.
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Start the player session
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 is what the service sees on the bind intent.
            Intent intent = new Intent("com.mivorio.dev130378.app175220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and cleared in onStop; the
        // null checks keep a repeated onStart from registering it twice. Local broadcasts only
        // reach receivers in this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app175220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app175220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Uses the service reference kept from the last session, so the controls show the current
        // state before the new binding completes.
        updatePlaybackUi();
    }

    /**
     * Starting colors, overwritten by applyThemeColors only when a toolbar theme resolves or a
     * default color is passed.
     */
    private int toolbarColor = -536870913;
    private int toolbarBackgroundColor = -536870913;

    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null) {
                int color = toolbarSwatchColor;
                player.setBackgroundColor(color);
            }
        }
        applyThemeColors(defaultColor);
    }

    /**
     * With -1, the text color comes from the toolbar theme, if there is one; otherwise the passed
     * color is used. Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's
     * shape and replaces its color. The local views shadow the fields of the same names, so the
     * cached field references are left as they are.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            toolbarColor = defaultColor;
        }

        // If there is a toolbar theme, use it as a basis for the player background color
        toolbarBackgroundColor = toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeColor(this, themeId), toolbarColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            playButton.setColorFilter(toolbarColor, mode);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            pauseButton.setColorFilter(toolbarColor, mode);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            stopImage.setColorFilter(toolbarColor, mode);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancelling the running info task keeps its callback from posting dialog work after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio6357_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(HTML_NOT_USEFUL, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio6357_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBanner);
    }


    // =====================================================================
    // Options Menu
    // =====================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, appends the URI for remote
     * items and wraps the result in the listening_to string. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". Without a title the URI alone is used, and a null
     * item wraps an empty string.
     */
    private String listeningText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = item.title + " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            } else {
                text = item.title;
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so refreshList can
                // restore it when the expanded list arrives.
                savePlaybackPosition();
                handled = true;
                refreshPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio6357");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text unless it is the "no track" text, and
                // adds the URI for a remote item; without a track in the service, the playlist's
                // current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = listeningText(currentItem);
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the mode saved under POS_PLAYLIST_MODE; the fallback chain only runs when nothing
     * is saved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        String saved = getPrefs().getString(POS_PLAYLIST_MODE, null);
        if (saved != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            result = Playlist.ShuffleMode.valueOf(saved);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Sets the mode on this activity's list and on the service's list, which may be the same
     * object, then stores the name with commit; the toast shows only for a non-empty message, so
     * options-menu calls passing null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(POS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to the shown list and stores it; lists built, loaded or
     * expanded in this class start again with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(POS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    // =====================================================================
    // Next/prev/play/pause buttons in the toolbar
    // =====================================================================
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Hands this list to the service before playing, so play from the toolbar
                        // always switches the service to the shown list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The index can be -1 when the list has no current track, which the share
                        // action also checks for.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        // Log play
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio6357");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list the step is sent to it; otherwise only the
                    // list's cursor moves and the rows are redrawn, with no sound started.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // SEQUENTIAL turns shuffle on, and any other mode goes back to SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles from the playlist's current mode; OFF when there is none.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycle order: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    // =====================================================================
    // Toasts
    // =====================================================================
    private void showToast(String message) {
        // Empty or null messages are ignored, so no blank toast is shown.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    // =====================================================================
    // Track Information Dialog
    // =====================================================================
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched, set before the progress dialog is shown and cleared
     * by showTrackInfo or on cancel or failure.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream that returned no useful info; volatile so a write from the task
     * callback's thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case ID_GETTING_TRACK_INFO:
                ProgressDialog createdDialog = new ProgressDialog(this);
                createdDialog.setMessage(getString(R.string.getting_track_info));
                createdDialog.setIndeterminate(true);
                createdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing rather than dismissing discards the managed dialog, so the
                            // next showDialog creates it anew and it is not restored after
                            // recreation.
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return createdDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO:
                // Fills the dialog only while the info is meant to be shown; each optional
                // section's heading, divider and text are shown or hidden together.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String value = trackInfoTitle;
                        // An empty or missing title shows the "no title" text instead of a blank
                        // field.
                        if (value == null || value.length() == 0) {
                            value = getString(R.string.track_has_no_title);
                        }
                        textView.setText(value);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // showTrackInfo sets artist, album and year to empty strings, so on that path
                    // these three sections stay hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; scrolling before the
                                // text is measured would have nothing to move.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case ID_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Streams are queried only when their URI differs from the last stream that
                    // gave nothing. Example: stream X returns nothing, so lastBadHtml becomes X;
                    // asking about X again shows the title-only dialog without a query, while
                    // stream Y is queried.
                    final boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // Remember a stream without useful info so it isn't queried again
                                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                        return;
                    }

                    // Retrieve the track info from the file's metadata
                    pendingItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is set, for
                    // example folder "f" and URI "a.mp3" give "f/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd fails with IOException for missing or compressed assets; the
                            // catch then clears the request and removes the progress dialog.
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Posting defers the removal until showDialog, which is still
                                // running this method, has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ID_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a stream nor an asset is read by URI with the
                        // remote task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else { // item == null
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed once shown and the error is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for the track-info state saved in onSaveInstanceState and read in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String HTML_NOT_USEFUL = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch intent extras read in onCreate.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Used for saving, for loading, and for the load intent inside the download-and-play
     * PendingIntent, so all three point at the same file.
     */
    private static final String CURRENT_PLAYLIST_FILENAME = "Radio6357_playlist.json";


    /**
     * A null URI counts as already known bad, so it is never queried.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Clears the request at once, then does all view work in a runnable posted to the main-thread
     * handler: the progress dialog is removed, the snapshot is filled and the info dialog is
     * shown. Analytics are recorded last.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO);

                    // Prepare the info to display
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song title; otherwise just the item title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                : item.title;
                        // Status block of five lines: online when status is non-zero, else
                        // offline, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = ((trackInfo.status != 0) ? getString(
                                R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show the info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);

                    // Checked after the callback has run, so a stream that just gave nothing
                    // already equals lastBadHtml and is logged as "Invalid 7.html".
                    String label = (isNewBadHtml(item.uri)) ? "Valid 7.html"
                            : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // =====================================================================
    // Permissions
    // =====================================================================
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionSound = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTENT_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionSound != -1) {
                    requestAudioPermission(pendingPermissionType, pendingPermissionSound);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // =====================================================================
    // Playlist management
    // =====================================================================
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.SAVE", null,
                this, Radio6357_PlaylistManager.class);
        service.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        Radio6357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file cannot be
     * used within maxAge.
     */
    private void loadPlaylist(long maxAge) {
        Intent service = new Intent("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.LOAD", null,
                this, Radio6357_PlaylistManager.class);
        service.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        service.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Builds a list without tracks that carries path, shuffle mode, repeat off and owner class.
     * The manager fills it from the four array resource ids and saves it to the playlist file
     * afterwards. The spinner started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
     * status.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio6357_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6357/radio_playlist_175220_130378_6357";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio6357_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6357_track_files);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6357_track_titles);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6357_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6357_track_types);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }


    // =====================================================================
    // Receivers
    // =====================================================================
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both, but only once the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;


    /**
     * Player type read from PodcastPreferences on each start.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Turns service broadcasts into UI updates, and drops all of them while the service plays some
     * other list. After any state change the rows are redrawn so each row can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not playing the main playlist, ignore the broadcasts
            boolean isSamePlaylist = isPlayingPlaylist();
            if (!isSamePlaylist) {
                return;
            }

            if ("com.mivorio.dev130378.app175220.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app175220.extra.PLAYER_TYPE", 0);
                // The STATE extra has to name a PlaybackState constant, since valueOf throws for
                // any other value.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop the time view blinker
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop the time view blinker
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar is first looked up here, on a Stopped state, and afterwards
                        // reused by the progress updater and by position broadcasts.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop the time view blinker
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start the time view blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app175220.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app175220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; while the service is stopped and a real title is on
                // screen, the new text is blanked instead, in line with the Stopped branch.
                // Example: stopped, showing "Song", receiving "Song" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app175220.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are shown through the state and text broadcasts
            } else if ("com.mivorio.dev130378.app175220.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text, and nothing else changes.
                String message = intent.getStringExtra("com.mivorio.dev130378.app175220.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }   // onReceive
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here
        }   // onReceive
    }

    /**
     * Adopts lists the manager loaded or expanded. Whether the service gets the new list is
     * decided before the shown list is replaced, so it compares against what was displayed until
     * now.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or is playing this one
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The result is read from the manager's static holder, not from the broadcast, so
                // it is the object the manager last set.
                Playlist freshPlaylist = Radio6357_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // Writes the loaded list back to the file with the shuffle and repeat modes
                    // just applied.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If paused, start the blinker
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file falls back to expanding from resources.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service if it has none or is playing this one
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist freshPlaylist = Radio6357_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // Expansion already saves the list, so unlike the loaded case no save follows
                    // here; the spinner is stopped even when no list came back.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app175220.Radio6357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app175220.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs handling, to end the spinner started by
                    // refreshPlaylistFromResources.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }   // onReceive
    }

    /**
     * Passes a new list to the service. The current track is carried over when the service holds
     * the same list, and if it holds an unrelated one the method returns without changing it. When
     * the service has no list, the new one is handed over directly.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // Both callers assign the new list to the playlist field first, so this checks the
            // service's list against the new one; an equal list skips the index carry-over but
            // still copies the state.
            if (!currentPlaylist.isEqualTo(playlist)) {
                if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Carry the current track over to the new playlist
                int index = currentPlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state so rows drawn from it match what is
            // playing.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }   // onReceive
    }   // class

    /**
     * Checks cache records against the files on disk and against player state on a background
     * thread, returning true if any record changed; the activity field must be set before execute,
     * and onPostExecute redraws the list only for an uncancelled run with changes.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio6357 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changes = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changes);
            }

            // When the network is not unmetered, items marked downloaded are handled as if their
            // file were gone, so their flag is cleared; on an unmetered network the file's
            // existence decides.
            boolean isWifi = NetworkState.isUnmetered();
            boolean isOnline = NetworkState.isConnected();
            AudioItem currentItem = null;
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // With the service on another list, currentItem is AudioItem.empty() and is
                // compared against each row in place of the service's current item.
                currentItem = (isSamePlaylist) ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // Process the playlist
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean isCurrentTrack = item.matches(currentItem);
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A kept item must still have its file; drop the flag if not
                        if (cacheItem.downloaded) {
                            boolean deleted = false;
                            if (!isWifi || activity.audioCacheService == null
                                    || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                deleted = true;
                            } else {
                                // Make sure the file exists
                                String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File file = new File(path);
                                deleted = !file.exists();
                            }
                            if (deleted) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changes = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean deleted = false;
                            if (!isWifi || activity.audioCacheService == null
                                    || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                deleted = true;
                            } else {
                                // Make sure the file exists
                                String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File file = new File(path);
                                deleted = !file.exists();
                            }
                            // If the file exists, mark it as downloaded, otherwise
                            // reset the state
                            if (!deleted) {
                                activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changes = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;

                        // Queued downloads are enqueued again while online, for downloadable
                        // non-stream items only; this does not count as a change.
                        if (isOnline && state == CacheItem.CacheState.QUEUED) {
                            // Start any pending downloads
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.enqueueDownload(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                                && (!isSamePlaylist || !isCurrentTrack)) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            changes = true;
                        }
                    }

                    // Mirror the player's state on the current track
                    if (isSamePlaylist && isCurrentTrack) {
                        // Playing maps to STREAMING or PLAYING depending on whether the service
                        // streams, paused maps to PAUSED, and a stopped current track is left as
                        // it is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            changes = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changes = true;
                        }
                    }
                }
            } else {    // if (audioService == null)
                // Without a player, only the file checks run; no play states are changed.
                int count = activity.playlist.size();
                // Process the playlist
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    if (!activity.audioCacheService.hasItem(url)) {
                        continue;
                    }
                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                    // A kept item must still have its file; drop the flag if not
                    if (cacheItem.downloaded) {
                        boolean deleted = false;
                        if (!isWifi || activity.audioCacheService == null
                                || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                            deleted = true;
                        } else {
                            // Make sure the file exists
                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                            File file = new File(path);
                            deleted = !file.exists();
                        }
                        if (deleted) {
                            activity.audioCacheService.setDownloaded(url, false);
                            changes = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean deleted = false;
                        if (!isWifi || activity.audioCacheService == null
                                || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                            deleted = true;
                        } else {
                            // Make sure the file exists
                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                            File file = new File(path);
                            deleted = !file.exists();
                        }
                        // If the file exists, mark it as downloaded, otherwise
                        // reset the state
                        if (!deleted) {
                            activity.audioCacheService.setDownloaded(url, true);
                        } else {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                        changes = true;
                    }
                }
            }   // if (audioService != null) ... else...
            return new Boolean(changes);
        }   // doInBackground()

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled run leaves the list as it is, even if records were changed before the
            // cancel.
            if (!isCancelled()) {
                // If the cache file changed, refresh the list
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * With the menu item present the spinner shows as its expanded action view; before the menu
     * exists, the request is kept in refreshProgressActive, which onCreateOptionsMenu replays and
     * the bundle keeps.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu created later starts without the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }


    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared config for the "material" key.
        return libraryHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category and title reported to analytics; the title comes from the same string resource
        // as the toolbar title.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6357_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from an array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}

/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService. Button
 * taps, row taps and context menu choices become intents sent with startService, and the service
 * reports back through broadcasts that AudioServiceReceiver turns into seek bar, time, title and
 * button updates. The playlist is either built at once from string-array resources or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio214881_PlaylistManager, which
 * hands the result over through its static playlist slot and a broadcast to
 * PlaylistManagerReceiver. Binding and receiver registration happen in onStart and are undone in
 * onStop, so service events reach the screen only while it is visible. Per-track actions set a
 * sound after a permission chain, share text, fetch metadata behind a progress dialog or manage
 * cached downloads, and shuffle and repeat choices are stored in shared preferences and copied
 * onto both playlists.
 */
package com.ralsavel.dzikirdandoamp3;

import android.app.Dialog;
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

/**
 * The activity plays three listener roles at once. The adapter created in refreshPlaylistView
 * calls onTrackSelected for row taps and onCreateTrackContextMenu for long presses, and onCreate
 * registers the activity as the click listener of every player control button it finds.
 */
public class Audio214881 extends AndromoActivity
  implements PlaylistAdapter.OnTrackContextListener,
      PlaylistAdapter.OnTrackSelectedListener,
      View.OnClickListener
{

  /* Task to get information about the track that can be checked
     for cancellation */
  TrackInfoTask trackInfoTask;

  /* The item for which track information is currently being retrieved */
  AudioItem pendingTrackItem;

  /* A flag to tell us if the track information dialog is being displayed */
  boolean showingTrackInfo;

  /* The last URL known to have no stream metadata */
  volatile String lastBadHtml;

  /* Checks whether the parent activity is reachable */
  private static AndromoActivity.ParentReachability parentChecker =
      new AndromoActivity.ParentReachability();

  private static boolean enabled = true;

  /* The playlist shown in this activity */
  private Playlist playlist;

  /* The service that should be playing audio */
  private AudioService audioService;

  /* The cache service used for downloading podcasts */
  private AudioCacheService cacheService;


  /* Receiver for receiving track information from the audio service */
  private AudioServiceReceiver audioServiceReceiver;

  /* Receiver for receiving information about set ringtone attempts */
  private SetRingtoneReceiver ringtoneReceiver;

  /* Receiver for receiving information about actions taken on the
     playlist itself */
  private PlaylistManagerReceiver playlistManagerReceiver;


  /* Background task for checking on the download state of audio files */
  private CacheStateTask cacheCheckTask;

  /* Set while the activity instance is being retained across a
     configuration change */
  private boolean retainingInstance;


  /* A flag to tell us if we've already tried to bind the service */
  private boolean serviceStarted;

  /* A flag to tell us if the service is bound */
  private boolean serviceBound;

  /* A flag to tell us if the audio cache service is bound */
  private boolean cacheBound;

  /* A flag to tell us if we need to start the progress animation
     when our refresh action becomes visible. */
  private boolean startProgressWhenReady;

  /* A flag to tell us whether automatic playlist loading or expansion is
     allowed */
  private boolean playlistExpandable;

  /* A flag to tell us if playback should begin after the playlist is
     loaded the first time */
  private boolean pendingStartPlayback;


  /* The view showing the track name */
  private TextView trackTitleView;

  /* The list of tracks */
  protected RecyclerView recyclerView;

  /* The layout manager to use with the recycler view */
  protected LinearLayoutManager layoutManager;

  /* A reference to the refresh menu item to use whenever we need to
     get or update playlists */
  private MenuItem refreshMenuItem;

  /* Player control buttons */
  private ImageButton playButton;
  /**
   * Play and pause share one place in the controls: updatePlayPauseButtons makes exactly one of
   * them visible. Both fields are filled lazily, so either may still be null if the controls
   * layout lacks that id.
   */
  private ImageButton pauseButton;


  /* A flag to tell us if the option to set ringtones from the
     context menu should be present. */
  private boolean ringtoneMenuEnabled = true;

  /* A flag to tell us if the notification sound option should be present */
  private boolean notificationMenuEnabled = true;

  /* A flag to tell us if the alarm sound option should be present */
  private boolean alarmMenuEnabled = true;

  /* A flag to tell us if the share option in the context menu should
     be present. */
  private boolean shareMenuEnabled = true;

  /* A flag to tell us if the share action should be present */
  private boolean shareOptionEnabled = true;


  /* String ID of the app title, passed to AppInfo when building share text */
  int appTitleId = -1;

  /* The preferred podcast player */
  private PlayerType playbackSource = PlayerType.STREAM;

  /* The category title to use for analytics */
  private static String getEventName()
  {
    // Lower-casing the type name and adding the suffix gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Runs its checks in a fixed order: storage mounted, playlist present, index valid, item not a
   * live stream, and telephony present for ringtones. Each failure shows a long toast and returns.
   * On success the item, the playlist folder and the sound type go to SetRingtoneService, and its
   * outcome comes back as a broadcast to SetRingtoneReceiver. soundType must be one of the three
   * RingtoneManager types, because getSoundTypeName throws for any other value on the error paths.
   */
  private void setTrackAsSound(int trackIndex, int soundType)
  {
    /* If we don't have access to the external storage, then we can't
       do anything */
    String storageState = Environment.getExternalStorageState();

    // MEDIA_MOUNTED is the only state accepted, so a read-only mount or removed storage also ends
    // here, with the sound type name inserted into the message.
    if (!Environment.MEDIA_MOUNTED.equals(storageState))
    {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist,
        Toast.LENGTH_LONG).show();
      return;
    }

    /* Get the AudioItem */
    AudioItem audioItem = null;

    // isValidIndex guards getItem. An index of -1, the reset value of pendingPermissionIndex,
    // leaves audioItem null and ends at the error toast below.
    if (playlist.isValidIndex(trackIndex))
      audioItem = playlist.getItem(trackIndex);

    if (audioItem == null)
    {
      Toast.makeText(this,
        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Live streams are refused for all three sound types, again naming the chosen type in the
    // message.
    if (audioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone type needs a phone; notification and alarm sounds pass on any device.
    // Because hasTelephony returns true when TelephonyManager is missing, only devices that report
    // PHONE_TYPE_NONE are refused here.
    if (!hasTelephony() && soundType ==
      RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG).show();
      return;
    }

    /* Set the appropriate sound */
    Intent intent = new Intent(this, SetRingtoneService.class);

    // These extra keys must match the ones SetRingtoneService reads. The playlist folder is sent
    // next to the item; it is the same folder that onPrepareDialog puts in front of asset paths.
    intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.AUDIO_FOLDER",
      playlist.folder);
    intent.putExtra("com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_TYPE", soundType);

    /* Start the service */
    startService(intent);
  }

  /* Returns the translated name of a sound type. */
  private String getSoundTypeName(int soundType)
  {
    // Maps exactly the three RingtoneManager constants to display strings. Any other value throws
    // IllegalArgumentException, so callers must never pass a request code such as 1, 2 or 3 here.
    switch(soundType)
    {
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

  /* Stores the pending request and runs it once storage may be written.
     Request codes 1, 2 and 3 stand for ringtone, notification and alarm. */
  private void runWithStoragePermission(int requestCode, int trackIndex)
  {
    // The request is stored before any check because the permission request and the rationale
    // dialog both finish asynchronously. onRequestPermissionsResult and onActivityResult read
    // these two fields later, and every path resets them to -1 once the request is settled.
    pendingPermissionType = requestCode;
    pendingPermissionIndex = trackIndex;

    // The permission is named by its string rather than a Manifest constant; the check and both
    // requests below must use the same name.
    if (ContextCompat.checkSelfPermission(this,
      "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // A rationale dialog appears first only when the platform reports an earlier refusal. OK
      // then requests the permission, while Cancel or dismissing the dialog drops the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              switch(which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is read from the stored pending type, so the grant result
                  // arrives at onRequestPermissionsResult under case 1, 2 or 3.
                  ActivityCompat.requestPermissions(Audio214881.this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingPermissionType);
                  break;

                // The negative button arrives here because showPermissionDialog registers this
                // same listener for both buttons.
                default:
                  pendingPermissionType = -1;
                  pendingPermissionIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              pendingPermissionType = -1;
              pendingPermissionIndex = -1;
            }
          });
      }
      else
      {
        // No rationale is needed, so the request goes out at once. onRequestPermissionsResult
        // handles the answer under the same request code.
        ActivityCompat.requestPermissions(this,
          new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    }
    else
    {
      // The permission is already held, so the action runs at once. For example, request code 2
      // with track 5 calls setTrackAsSound(5, TYPE_NOTIFICATION). Codes outside 1 to 3 do nothing
      // but still clear the pending state below.
      switch(requestCode)
      {
        case 1:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // The request finished synchronously, so nothing may stay pending for a later callback.
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
    }
  }

  /* Asks the user to allow this app to modify system settings */
  private void runWriteSettingsPermission(int requestCode, int trackIndex)
  {
    // Stores the request and then always shows an explanation dialog. OK opens the system screen
    // where the user can grant write-settings access, and onActivityResult, seeing request code
    // 50, continues to runWithStoragePermission once canWriteSettings turns true.
    pendingPermissionType = requestCode;
    pendingPermissionIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          switch(which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              // This settings action exists only from API 23. The method is reached only when
              // canWriteSettings returned false, and canWriteSettings returns true on every
              // earlier version.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // A package: URI opens the toggle for this one app instead of the list of all apps.
              intent.setData(Uri.parse("package:com.ralsavel.dzikirdandoamp3"));
              startActivityForResult(intent, MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST);
              break;
            }

            default:
              pendingPermissionType = -1;
              pendingPermissionIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          pendingPermissionType = -1;
          pendingPermissionIndex = -1;
        }
      });
  }

  /**
   * One listener serves both buttons, so it must switch on the which argument. The cancel listener
   * covers the back key and touches outside the dialog, which fire neither button.
   */
  private void showPermissionDialog(String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public final void onTrackSelected(int trackIndex)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
    // are ignored.
    if (trackIndex >= 0)
    {
      playTrackAt(trackIndex);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Starts one track through the service. The playlist index is set first so the list and the
   * service agree on the current item. startPosition is set to 0 and resume is turned off before
   * every explicit request, as in the pause, stop and rewind paths. The track index travels in the
   * TRACK_INDEX extra.
   */
  private void playTrackAt(int index)
  {
    // The playlist keeps this new current index even when the adapter lookup below fails and the
    // method returns without playing.
    if (playlist != null)
      playlist.setCurrentIndex(index);

    // recyclerView is set in onCreate. The adapter stays null until refreshPlaylistView has run,
    // and in that case no playback starts.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

    /* If we can't retrieve the item, just return. */
    if (audioItem == null)
      return;

    /* Play the selected item if we have a valid audio service to use */
    if (audioService != null)
    {
      // The activity's playlist object is handed to the service before the intent, so the
      // TRACK_INDEX extra is resolved against this list.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());

      intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX", index);

      // The play request goes out through startService. The bind below only re-establishes the
      // connection and does not itself carry the request.
      startService(intent);

      // Clearing the cached view makes updateSeekBar call setTrackTitle again, which looks the
      // view up afresh and shows the new track's title.
      trackTitleView = null;

      // audioService can be non-null while unbound after onServiceDisconnected, so the service is
      // bound again with the same intent; onServiceConnected then refreshes the seek bar. When
      // still bound, the seek bar is refreshed at once.
      if (!serviceBound)
      {
        serviceStarted = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateSeekBar();
    }
  }

  /**
   * Each menu item carries its action in the group ID and the track index in the item ID, and
   * onContextItemSelected decodes that pair. A null item still gets the option rows under a
   * generic header, but no track info row.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
  {
    /* If we don't have a playlist or the position is invalid, there's
       no menu */
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;

    AudioItem audioItem = playlist.getItem(trackIndex);

    if (audioItem != null)
    {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    // The ringtone option also requires telephony, matching the refusal in setTrackAsSound, so
    // phone-less devices never see it.
    if (ringtoneMenuEnabled && hasTelephony())
      menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

    if (notificationMenuEnabled)
      menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

    if (alarmMenuEnabled)
      menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

    if (shareMenuEnabled)
      menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    /* The item ID holds the track index */
    int trackIndex = item.getItemId();

    /* If we don't have a list index, return [calling super()] */
    if (trackIndex == -1)
      return super.onContextItemSelected(item);

    // Dispatches on the group ID set in onCreateTrackContextMenu; the item ID is the track index. An item
    // ID of -1 has no track and goes to super, and so does any unknown group.
    switch(item.getGroupId())
    {
      case 1:
        {
          // Each flag is checked again when the item is chosen. A disabled action just breaks out
          // and the method still reports the item as handled.
          if (!ringtoneMenuEnabled)
            break;

          // Changing a system sound needs two grants in order: write-settings access first, then
          // storage permission. Example: with write-settings access already granted, group 1 goes
          // straight to runWithStoragePermission(1, trackIndex).
          if (canWriteSettings())
            runWithStoragePermission(1, trackIndex);
          else
            runWriteSettingsPermission(1, trackIndex);
        }
        break;

      case 2:
        {
          if (!notificationMenuEnabled)
            break;

          if (canWriteSettings())
            runWithStoragePermission(2, trackIndex);
          else
            runWriteSettingsPermission(2, trackIndex);
        }
        break;

      case 3:
        {
          if (!alarmMenuEnabled)
            break;

          if (canWriteSettings())
            runWithStoragePermission(3, trackIndex);
          else
            runWriteSettingsPermission(3, trackIndex);
        }
        break;

      case 4:
        {
          /* Do nothing if sharing is not allowed */
          if (!shareMenuEnabled)
            break;

          Intent sendIntent = null;

          /* Get the audio item */
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
              // buildListeningToText returns an empty string only for an item with neither title
              // nor URL, and then the text falls back to the app name.
              String mailText = buildListeningToText(audioItem);

              if (mailText.length() == 0)
              {
                mailText = getString(R.string.listening_to,
                  AppInfo.getName(this, appTitleId));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, mailText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }

          /* Launch the share chooser */
          if (sendIntent != null)
            startActivity(sendIntent);
        }
        break;

      case 6:
        {
          if (playlist == null)
            break;

          /* Get the audio item */
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem != null)
          {
            audioItem.type.isLiveStream();

            // The item is parked in pendingTrackItem because showDialog(3) leads to
            // onPrepareDialog, which reads this field to choose and start the metadata task.
            pendingTrackItem = audioItem;

            showDialog(GETTING_TRACK_INFO_DIALOG_RES_ID);
          }
        }
        break;

      case 11:
      {
        /* Tell the cache service we're downloading an item and play it
           when the download completes. */
        if (playlist == null)
          break;

        /* Get the audio item */
        AudioItem audioItem = playlist.getItem(trackIndex);

        /* We can't cache if the item isn't cacheable or it's a stream */
        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
          break;

        /* Queue the cached download */
        if (cacheService != null)
          cacheService.download(audioItem.uri, false, true);
        else
        {
          // Without a bound cache service, the same request goes out as an intent that starts
          // AudioCacheService. The AUTOPLAY extra mirrors the third argument of the direct
          // download call: true here, false in group 12.
          Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);

          intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", true);

          startService(intent);
        }

        getEventName();
        getActivityTitleForAnalytics();
      }
      break;

      case 12:
        {
          /* Tell the cache service to download an item without playing it */
          if (playlist == null)
            break;

          /* Get the audio item */
          AudioItem audioItem = playlist.getItem(trackIndex);

          /* We can't cache if the item isn't cacheable or it's a stream */
          if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
            break;

          /* Queue the cached download */
          if (cacheService != null)
            cacheService.download(audioItem.uri, false, false);
          else
          {
            // Same fallback as group 11, but with AUTOPLAY false, so the download is only stored
            // and not played.
            Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.AUTOPLAY", false);

            startService(intent);
          }
        }
        break;

      case 13:
        {
          /* Cancel the download of an item */
          if (playlist == null || cacheService == null)
            break;

          /* Get the audio item */
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem == null)
            break;

          // Cancelling has no intent fallback: when the cache service is not bound, the guard
          // above breaks out and nothing is cancelled.
          cacheService.cancelDownload(audioItem.uri);
        }
        break;

      // Groups 14 and 15 both start the chosen track through playTrackAt.
      case 14:
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 15:
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        {
          /* Pause playback if this track is in the playlist the service
             is playing. */
          if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex))
          {
            // Pausing acts only when this row is the current track of the playlist the service
            // holds; for any other row the choice is silently ignored. The start position is reset
            // and autoplay turned off before the request.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());

            startService(intent);
          }
        }
        break;

      case 17:
        {
          /* Stop playback if this track is in the playlist the service
             is playing. */
          if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Same guard as the pause case: only the current track of the service's playlist can
            // be stopped from its row.
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());

            startService(intent);
          }
        }
        break;

      case 18:
        {
          // Records whether any stored progress was reset, so the rows are redrawn only when
          // something changed.
          boolean needCacheUpdate = false;

          /* Rewind the track to its start and reset its stored progress */
          if (audioService != null && playlist != null)
          {
            Playlist servicePlaylist = audioService.getPlaylist();

            // For the track the service is on, playback seeks to 0 and the stored progress is
            // reset. For any other track only the stored progress is reset, which needs a bound
            // cache service. Example: track 3 not playing with the cache service bound resets and
            // redraws; with it unbound nothing happens.
            if (playlist.isSamePlaylist(servicePlaylist) &&
              playlist.isCurrentIndex(trackIndex))
            {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              audioService.seekTo(0);

              if (cacheService != null)
                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

              needCacheUpdate = true;
            }
            else if (cacheService != null)
            {
              cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
              needCacheUpdate = true;
            }

            if (needCacheUpdate)
            {
              // Redrawing all rows lets each row show the reset progress.
              RecyclerView.Adapter rvadapter = recyclerView.getAdapter();

              if (rvadapter != null)
                rvadapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
      {
        /* Delete the cached copy of an item */
        if (playlist == null)
          break;

        /* Get the audio item */
        AudioItem audioItem = playlist.getItem(trackIndex);

        /* Skip any items that are invalid */
        if (audioItem == null)
          break;

        // Deleting prefers the bound cache service and otherwise starts the service with a DELETE
        // intent for the same URI.
        if (cacheService != null)
          cacheService.deleteItem(audioItem.uri);
        else
        {
          Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.AudioCache.action.DELETE",
            null, getApplicationContext(), AudioCacheService.class);

          intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.FROM_URI", audioItem.uri);

          startService(intent);
        }
      }
      break;

      default:
        // Unknown groups go to the base class unhandled.
        return super.onContextItemSelected(item);
    }

    // Every known group reports the item as consumed, including cases that broke out early without
    // doing anything.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio214881_activity_title);

    /* Inflate the player controls */
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

    if (controlsStub != null)
    {
      // With NO_ID the inflated root keeps the ID from the music_controls layout file. Later
      // lookups of R.id.music_controls, as in onToolbarSwatchReady, find it only if that layout
      // gives its root this ID.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);

      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }

    // Buttons found here are cached; updatePlayPauseButtons repeats the lazy lookup for play and
    // pause, and applyToolbarTheme looks every control up again.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);

    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that adapter changes do not change its own size, so redraws
    // skip a full layout pass.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the app title id as unset, and it is filled once.
    if (appTitleId == -1)
      appTitleId = AppInfo.getAppTitleId(this);

    // True when the saved state held an item awaiting metadata or an open info dialog. It then
    // forces a zero maximum age when the playlist is loaded.
    boolean restoringTrackInfo;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Restoring this URL keeps a live stream already found to lack metadata from being fetched
      // again after re-creation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

      // The info strings come back so that onPrepareDialog can refill the info dialog when the
      // system shows it again after re-creation.
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      // Puts the saved status text back into the title view; setTrackTitle also stores it into
      // statusText again.
      if (statusText != null)
        setTrackTitle(statusText);

      // These flags are restored so the refresh item and its spinner match the state before
      // re-creation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      restoringTrackInfo = false;

    // Reset on every creation, so neither refreshPlaylistView nor onServiceConnected starts track
    // 0 unless the flag is set again later.
    pendingStartPlayback = false;

    // While the manager is still loading or expanding, no new request is sent; its broadcast is
    // awaited instead.
    if (!Audio214881_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable playlists are read from the saved JSON file through the manager service. The
      // maximum age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start and 0 when track
      // info is being restored.
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio214881_track_types, R.array.Audio214881_track_files);

      if (playlistExpandable)
      {
        // needRefreshAction makes onCreateOptionsMenu keep the refresh item for this playlist.
        needRefreshAction = true;

        /* Use a one day maximum age unless track info is being restored */
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // The non-expandable playlist is built synchronously from four string-array resources. Its
        // ID is the same one expandPlaylist uses, and its shuffle and repeat modes come from the
        // stored preferences.
        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);

        playlistBuilder.playlistId = "Audio214881/playlist_691875_633959_214881";

        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
          R.array.Audio214881_track_files, R.array.Audio214881_track_titles,
          R.array.Audio214881_track_descriptions, R.array.Audio214881_track_types);

        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = loadPlaylistMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.className = getClass().getName();

        playlist = resourceBuilder.build();

        // Attaches the adapter and scrolls to the saved row now that the playlist exists.
        refreshPlaylistView();
      }
    }
    else
    {
      // A fresh start while the manager is busy recomputes the flags. After re-creation the
      // restored values are kept.
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio214881_track_types, R.array.Audio214881_track_files);
      }

      // An expansion already in progress keeps its spinner; the spinner is deferred until the menu
      // exists if needed.
      if (Audio214881_PlaylistManager.isExpanding(this))
        showRefreshIcon();
    }

    // While this activity is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation time.
    Display defaultDisplay = ((WindowManager)getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (defaultDisplay != null)
      lastRotation = defaultDisplay.getRotation();

    // -1 tells applyToolbarTheme to take the control colors from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  /**
   * Asks the manager service to read the saved JSON playlist if it is no older than maxAge
   * milliseconds. The answer comes back as PLAYLIST_LOADED, whose playlist is adopted, or
   * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.action.LOAD",
      null, this, Audio214881_PlaylistManager.class);

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
      "Audio214881_playlist.json");

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /**
   * Builds an empty playlist with this screen's ID and stored modes and hands it to the manager's
   * static slot. It then sends the four resource array IDs so the manager fills the list;
   * SAVE_AFTER_EXPANDING asks it to write the JSON file too. PLAYLIST_EXPANDED later delivers the
   * filled list.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio214881_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder =
        new Playlist.PlaylistBuilder(this);

    playlistBuilder.playlistId = "Audio214881/playlist_691875_633959_214881";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = loadPlaylistMode();
    playlistBuilder.repeatMode = loadRepeatMode();
    playlistBuilder.className = getClass().getName();

    // The static slot must be set before startService, so the manager already has the playlist
    // when it handles the EXPAND intent.
    Audio214881_PlaylistManager.setPlaylist(playlistBuilder.build());

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio214881_track_files);

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio214881_track_titles);

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio214881_track_descriptions);

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio214881_track_types);

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
      "Audio214881_playlist.json");

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);

    startService(intent);

    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
    // onStop hides it.
    showRefreshIcon();
  }

  /**
   * Creates the adapter on the first call, with the activity as both its selection and context
   * listener, and later just swaps in the current playlist. It then scrolls to the saved row and,
   * if requested, starts playback.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(
        this, this, this, playlist,
        R.layout.audio_list_row_audio214881));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    /* Scroll to the last saved list position */
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null)
    {
      // listIndex is written by savePlaybackPosition in onPause; 0 is used before anything has
      // been saved.
      int topIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(topIndex);
    }

    // Starts track 0 when the service is stopped, or paused on another playlist. Example: the
    // service paused on this same playlist keeps its position, but the flag is still cleared.
    // Without a service or playlist the flag stays set for onServiceConnected.
    if (pendingStartPlayback && playlist != null &&
      audioService != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      boolean playlistSame = playlist.isSamePlaylist(servicePlaylist);

      if (audioService.isStopped() ||
        (audioService.isPaused() && !playlistSame))
        playTrackAt(0);
      pendingStartPlayback = false;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
    Intent intent)
  {
    // Returning from the settings screen continues the pending chain only if access is now granted
    // and a request is still pending; otherwise the request is dropped.
    if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
          runWithStoragePermission(pendingPermissionType, pendingPermissionIndex);
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestart()
  {
    // Only expandable playlists are refreshed on restart. Status EXPANDED rebuilds the list and
    // SAVED reloads the file with a one-day maximum age; other statuses change nothing. The ad is
    // resumed only on this branch.
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.resume();

      PlaylistStatus status = Audio214881_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onStart()
  {
    // The preferred player type is read on every start. The START intent below still passes player
    // type 0.
    super.onStart();

    /* Load the preferred player */
    playbackSource = PodcastPreferences.getPlayerType(this);

    // Both flags guard against a second bind. serviceStarted is set before bindService so another
    // onStart or playTrackAt cannot issue a bind while a connection is pending; onStop clears both
    // flags.
    if (!serviceBound && !serviceStarted)
    {
      serviceStarted = true;

      Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.audio.action.START", null,
          this, AudioService.class);

      intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      // The three receivers are registered here and unregistered in onStop, so broadcasts reach
      // the screen only while it is started. The null checks prevent registering a receiver twice.
      IntentFilter filter = new IntentFilter(
        "com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED");

      filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralsavel.dzikirdandoamp3.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, filter);
    }

    // Before the service connects, this only disables the seek bar; onServiceConnected calls it
    // again.
    updateSeekBar();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the first fully visible row, with 0 when no row is fully visible, and, when a playlist
   * exists, its player state name and current track. refreshPlaylistView reads listIndex back to
   * restore the scroll position.
   */
  private void savePlaybackPosition()
  {
    if (layoutManager == null)
      return;

    int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

    if (topIndex == RecyclerView.NO_POSITION)
      topIndex = 0;

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putInt("listIndex", topIndex);

        if (playlist != null)
        {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously on the calling thread, so the values are on disk before this
        // method returns.
        editor.commit();
      }
    }
  }

  /**
   * Reads the repeat mode from the shared preferences file that setRepeatMode writes, defaulting
   * to OFF when nothing is stored.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode currentState = null;

    /* Read the last saved state from preferences */
    SharedPreferences prefs = getSharedPreferences(
        "com.ralsavel.dzikirdandoamp3.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      String repeatMode = prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());

      // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
      // constant, so renaming a constant breaks reading old preferences. It never returns null, so
      // the fallback below runs only when prefs is null.
      currentState = Playlist.RepeatMode.valueOf(repeatMode);
    }

    /* If we don't have anything stored in the preferences, try getting it
       from the playlist or the service. */
    if (currentState == null)
    {
      // The fallback tries the shown playlist, then the service, then OFF.
      if (playlist != null)
        currentState = playlist.repeatMode;
      else
      if (audioService != null)
        currentState = audioService.getRepeatMode();
      else
        currentState = Playlist.RepeatMode.OFF;
    }

    return currentState;
  }

  /**
   * Mirrors loadRepeatMode for the shuffle mode under the PLAYLIST_MODE key, defaulting to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadPlaylistMode()
  {
    Playlist.ShuffleMode currentState = null;

    /* Read the last saved state from preferences */
    SharedPreferences prefs = getSharedPreferences(
        "com.ralsavel.dzikirdandoamp3.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      String playlistMode = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());

      // The same rule holds for ShuffleMode: stored names must stay valid constants, and the
      // fallback runs only without preferences.
      currentState = Playlist.ShuffleMode.valueOf(playlistMode);
    }

    /* If we don't have anything stored in the preferences, try getting it
       from the playlist or the service. */
    if (currentState == null)
    {
      if (playlist != null)
        currentState = playlist.shuffleMode;
      else
      if (audioService != null)
        currentState = audioService.getShuffleMode();
      else
        currentState = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return currentState;
  }

  /**
   * SEQUENTIAL and any other mode reset the shuffle icon with the inactive tint. SHUFFLE only
   * changes the tint to activeColor and keeps the current icon. Both colors come from
   * applyToolbarTheme.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null)
    {
      switch(mode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));

          shuffleIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor,
              PorterDuff.Mode.SRC_IN);

          break;

        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));

          shuffleIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies the mode to the shown playlist, then to the service's playlist, then to the indicator
   * and the stored preference, and finally shows the optional toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
  {
    /* Set the playlist mode for the playlist */
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    /* Set the playlist mode for the service. Shuffle it only if it doesn't
       already have the same content as the playlist shown here. */
    Playlist servicePlaylist = audioService != null ?
      audioService.getPlaylist() : null;

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service list is reshuffled only when its order differs from the shown list. When
        // both fields hold the same object, the first shuffle already reordered it and a second is
        // skipped; without a shown playlist the service list is always shuffled.
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    /* Set the playlist mode preference */
    SharedPreferences prefs = getSharedPreferences(
        "com.ralsavel.dzikirdandoamp3.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        // loadPlaylistMode reads this value back for the toggle in onClick and for the menu check
        // marks.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Picks the icon and tint for each repeat mode: OFF and unknown modes use the plain icon with
   * the inactive tint, ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the
   * plain icon with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null)
    {
      switch(mode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));

          repeatIndicator.setColorFilter(activeColor,
            PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));

          final int colorPrimary =
            ThemeUtils.resolveColor(this, R.attr.colorPrimary);

          repeatIndicator.setColorFilter(colorPrimary);

          repeatIndicator.setColorFilter(activeColor,
            PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(inactiveColor,
            PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Sets the mode on the service and the shown playlist, updates the indicator, stores the name
   * under REPEAT_MODE for loadRepeatMode, and shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    /* Set the repeat mode to service and playlist using the same mode */
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    /* Set the repeat mode preference */
    SharedPreferences prefs = getSharedPreferences(
        "com.ralsavel.dzikirdandoamp3.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Pause is shown only when the service is playing this screen's playlist. Example: the service
   * playing another playlist with isPlaying true still shows the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = isPlaying && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
        Context.TELEPHONY_SERVICE);

    return telephonyManager == null || telephonyManager.getPhoneType() !=
        TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Sets the spinner as the refresh item's action view. Before the menu exists, the flag defers
   * this until onCreateOptionsMenu, and the flag is also saved in the instance state.
   */
  private void showRefreshIcon()
  {
    /* If the icon isn't ready yet, set a flag to start the progress
       animation when the icon becomes visible. */
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  /**
   * Clearing the action view brings back the plain refresh icon, and the flag is cleared so a
   * later menu creation does not start the spinner.
   */
  private void hideRefreshIcon()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);

    startProgressWhenReady = false;
  }

  /**
   * Dialog IDs for showDialog and removeDialog: 2 is the track info dialog and 3 the progress
   * dialog shown while metadata is fetched.
   */
  static final int TRACK_INFO_DIALOG_RES_ID              = 2;

  static final int GETTING_TRACK_INFO_DIALOG_RES_ID      = 3;

  /**
   * Request code for the write-settings screen, matched in onActivityResult; it is kept apart from
   * the permission codes 1 to 3.
   */
  private static final int MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio214881_activity_title);
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no runtime write-settings grant, so access is treated as given.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
      Settings.System.canWrite(this) : true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    // The checker is static and shared by every instance; the string argument is passed as it
    // stands.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * The trackInfo fields are filled by fillTrackInfo, saved and restored with the instance state,
   * and read by onPrepareDialog. trackInfoScrollY holds the info dialog's scroll offset.
   */
  int    trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Inflated in onCreateDialog for the info dialog and null before that; onPrepareDialog and
   * onSaveInstanceState need it.
   */
  private View   trackInfoView;

  /* The current status string shown as the track title */
  private String statusText;

  /* The background color of the player controls */
  private int toolbarColor;

  /**
   * Initial colors before applyToolbarTheme runs; that method replaces them when a theme color
   * resolves.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Stores everything needed to reopen the track info dialogs and restore the title, refresh
    // flags and expandability in onCreate.
    super.onSaveInstanceState(outState);

    /* Remember the item we're getting track info for */
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    // The URL is stored under this key as it stands, and onCreate reads the same key back.
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    /* Save the metadata scroll positions */
    if (showingTrackInfo && trackInfoView != null)
    {
      // The scroll offset is captured only while the info dialog is showing. Otherwise no offset
      // is written, and onCreate reads the default 0.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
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

    /* A  flag to tell us if we want to start the progress animation or not */
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

    /* A flag to tell us if we're showing the refresh action */
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    /* The title describing the current state of the player */
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause()
  {
    // Saves the scroll position and player state each time the activity leaves the foreground.
    super.onPause();

    /* Save the list position so we can scroll back to it */
    savePlaybackPosition();

    retainingInstance = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflates the options menu, keeps or removes the share item, and keeps a reference to the
    // refresh item only when the playlist can be refreshed.
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    /* If we can't share, remove the share icon. */
    if (shareOptionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    /* The refresh menu only appears if the playlist can be refreshed */
    if (needRefreshAction)
    {
      // The stored reference lets showRefreshIcon and hideRefreshIcon swap its action view later.
      // A spinner requested before the menu existed starts now.
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady)
        showRefreshIcon();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The check marks come from the stored preferences, not the playlist fields, so they match
    // what the indicator toggles in onClick read.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();

      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(
          loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();

      if (subMenu != null)
      {
        int checkedId;

        // Each repeat mode maps to its submenu item, and an unknown mode checks "off".
        switch(loadRepeatMode())
        {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;

          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }

        MenuItem checkedItem = subMenu.findItem(checkedId);

        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The shuffle cases leave this false, so those items also go on to the base class.
    boolean eventHandled = false;

    int id = item.getItemId();

    switch(id)
    {
      case R.id.stop:
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());

            startService(intent);
          }

          eventHandled = true;
        }
        break;

      case R.id.refresh:
        {
          // The list position is saved first, so refreshPlaylistView scrolls back to it when the
          // expanded playlist arrives.
          savePlaybackPosition();
          expandPlaylist();

          getEventName();
          getActivityTitleForAnalytics();
        }
        eventHandled = true;
        break;

      // Builds the share text from the service's current track when it has one: the listening text
      // with the title, unless the title is the no-track placeholder, plus the URI for remote
      // items. Otherwise it uses the playlist's current item, and finally the app name.
      case R.id.share:
        {
          String shareText = "";

          /* Use the current play state to build the text */
          if (audioService != null && audioService.hasTrack())
          {
            String trackTitle = audioService.getTrackTitle();

            if (trackTitle != null && trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track)))
              shareText = getString(R.string.listening_to, trackTitle);

            AudioItem audioItem = audioService.getCurrentItem();

            // Example: title "Song" on a remote item with URI "u" gives the listening text for
            // "Song", a space, then "u".
            if (audioItem != null && audioItem.isRemote())
            {
              if (shareText.length() > 0)
                shareText += " ";

              shareText += audioItem.uri;
            }
          }
          else
          if (playlist != null && playlist.getCurrentIndex() != -1)
            shareText = buildListeningToText(playlist.getCurrentItem());

          /* If we don't have anything, just say we're listening to the app. */
          if (shareText.length() == 0)
            shareText = getString(R.string.listening_to, AppInfo.getName(this, appTitleId));

          Intent sendIntent = new Intent(Intent.ACTION_SEND);

          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

          startActivity(sendIntent);

          eventHandled = true;
        }
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          eventHandled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          eventHandled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          eventHandled = true;
        }
        break;

      // This item always shows the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        eventHandled = true;
        break;

    }

    // Any item not handled above goes to the base class.
    return eventHandled || super.onOptionsItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Creates the info dialog, whose OK and cancel both clear showingTrackInfo so later saves no
    // longer reopen it, and the indeterminate progress dialog, whose cancel stops the metadata
    // task.
    switch(id)
    {
      case TRACK_INFO_DIALOG_RES_ID:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this).setView(trackInfoView);

        return aBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  public void onCancel(DialogInterface dialogInterface)
                  {
                    showingTrackInfo = false;
                  }
                }).create();

      case GETTING_TRACK_INFO_DIALOG_RES_ID:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);

        String message = getString(R.string.getting_track_info);

        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialogInterface)
            {
              /* Interrupt the task */
              if (trackInfoTask != null)
              {
                // cancel(true) may interrupt the worker thread. removeDialog discards the dialog,
                // so the next showDialog(3) creates it anew and onPrepareDialog starts a fresh
                // task.
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;

                removeDialog(GETTING_TRACK_INFO_DIALOG_RES_ID);
              }
            }
          });

        return progressDialog;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
     // Runs on every showDialog, including the re-show after re-creation: ID 2 copies the stored
     // strings into the view and ID 3 starts the fetch for pendingTrackItem.
     super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG_RES_ID)
    {
      /* Return if we're not showing the track info. Otherwise, do the
         table row hiding or showing as appropriate.
       */
      if (!showingTrackInfo || trackInfoView == null)
        return;

      // An empty or null title shows the no-title text instead of a blank line.
      TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

      if (textView != null)
      {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          textView.setText(trackInfoTitle);
        else
        {
          textView.setText(getString(R.string.track_has_no_title));
        }
      }

      // Each optional field has a heading, a divider line and a text view, shown together only
      // when the value is non-empty and hidden together otherwise. Album, year, stream statistics
      // and description below follow the same pattern.
      View tableRow       = trackInfoView.findViewById(R.id.artist_heading);
      View horizontalLine = trackInfoView.findViewById(R.id.artist_line);

      textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist != null && trackInfoArtist.length() > 0)
      {
        if (tableRow != null)
          tableRow.setVisibility(View.VISIBLE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.VISIBLE);

        if (textView != null)
        {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (tableRow != null)
          tableRow.setVisibility(View.GONE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.GONE);

        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      textView = null;

      tableRow = trackInfoView.findViewById(R.id.album_heading);
      horizontalLine = trackInfoView.findViewById(R.id.album_line);

      textView = (TextView)trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
      {
        if (tableRow != null)
          tableRow.setVisibility(View.VISIBLE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.VISIBLE);

        if (textView != null)
        {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (tableRow != null)
          tableRow.setVisibility(View.GONE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.GONE);

        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      textView = null;

      /* Hide the Year row if that component is missing */
      tableRow = trackInfoView.findViewById(R.id.year_heading);
      horizontalLine = trackInfoView.findViewById(R.id.year_line);

      textView = (TextView)trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0)
      {
        if (tableRow != null)
          tableRow.setVisibility(View.VISIBLE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.VISIBLE);

        if (textView != null)
        {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (tableRow != null)
          tableRow.setVisibility(View.GONE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.GONE);

        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      textView = null;

      // The stream statistics row; fillTrackInfo leaves it empty when a stream has no metadata,
      // which hides the row.
      tableRow = trackInfoView.findViewById(R.id.shoutcast_heading);
      horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);

      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
      {
        if (tableRow != null)
          tableRow.setVisibility(View.VISIBLE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.VISIBLE);

        if (textView != null)
        {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (tableRow != null)
          tableRow.setVisibility(View.GONE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.GONE);

        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      textView = null;

      tableRow = trackInfoView.findViewById(R.id.description_heading);
      horizontalLine = trackInfoView.findViewById(R.id.description_line);

      /* There's no reason to include this row if there's no description */
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0)
      {
        if (tableRow != null)
          tableRow.setVisibility(View.VISIBLE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.VISIBLE);

        if (textView != null)
        {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after layout, when the text is tall enough for the
          // saved offset to apply.
          final ScrollView scrollView =
            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null)
          {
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
        if (tableRow != null)
          tableRow.setVisibility(View.GONE);

        if (horizontalLine != null)
          horizontalLine.setVisibility(View.GONE);

        if (textView != null)
          textView.setVisibility(View.GONE);
      }

      textView = null;
    }

    else if (id == GETTING_TRACK_INFO_DIALOG_RES_ID)
    {
      // Live streams fetch metadata from their URL unless that URL is recorded in lastBadHtml, in
      // which case empty metadata is shown at once. Asset items are read through a file descriptor
      // and other items by URI.
      final AudioItem audioItem = pendingTrackItem;

      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          if (isNewHtml(audioItem.uri))
          {
            /* Get it from the URL */
            pendingTrackItem = audioItem;

            MetadataFetchTask.ResultListener metadataListener = new Audio214881$16(this, audioItem);

            MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);

            // The task is stored before it starts so that the progress dialog's cancel and
            // onDestroy can cancel it.
            trackInfoTask = fetchTask;

            fetchTask.execute(new String[] {audioItem.uri});
          }
          else
          {
            /* No metadata is known to be available, so show none. */
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        }
        else
        {
          pendingTrackItem = audioItem;

          TrackInfoCallback metadataListener = new Audio214881$17(this, audioItem);

          if (audioItem.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);

            trackInfoTask = assetTask;

            try
            {
              String url = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;

              // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
              // uses the URI as it is.
              String path = folder != null && !"".equals(folder) ?
                folder + "/" + url : url;

              // openFd throws IOException when the asset cannot be opened, for example when it is
              // missing.
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            }
            catch(IOException e)
            {
              e.printStackTrace();

              trackInfoTask = null;
              pendingTrackItem = null;

              // Removal is posted so it runs after this prepare call has returned, not while the
              // dialog is being prepared.
              if (handler != null)
              {
                handler.post(new Runnable()
                  {
                    public void run()
                    {
                      removeDialog(GETTING_TRACK_INFO_DIALOG_RES_ID);
                    }
                  });
              }
            }
          }
          else
          {
            FileInfoTask streamTask = new FileInfoTask(metadataListener);

            trackInfoTask = streamTask;

            streamTask.execute(new String[] {audioItem.uri});
          }
        }
      }
      else
      if (handler != null)
      {
        handler.post(new Runnable()
          {
            public void run()
            {
              removeDialog(GETTING_TRACK_INFO_DIALOG_RES_ID);
            }
          });
      }
    }
  }

  /**
   * Returns false for a null URL and for the URL last recorded as having no stream metadata.
   * Example: with lastBadHtml "x", "x" gives false and "y" gives true.
   */
  private boolean isNewHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /* Fills the track info fields from a stream metadata result */
  private void fillTrackInfo(AudioItem item, TrackMetadata result)
  {
    // The empty result is recognized by identity with TrackMetadata.empty(). With metadata, the
    // title becomes the item title, two line separators and the stream title, and the statistics
    // become five lines: online status, current and unique listeners, peak, maximum, and bitrate.
    if (result != null && result != TrackMetadata.empty())
    {
      String lineSeparator = System.getProperty("line.separator");

      if (result.getStreamTitle().length() > 0)
        trackInfoTitle = item.title + lineSeparator + lineSeparator +
          result.getStreamTitle();
      else
        trackInfoTitle = item.title;

      trackInfoShoutcast = new StringBuilder()
        .append(result.online != 0 ? getString(R.string.metadata_status_online) :
          getString(R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
        .append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
        .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Stream metadata carries no artist, album or year, so those rows are emptied and hidden; the
    // description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The handler belongs to the main thread, so whichever thread delivers the result, the dialogs
   * are changed on the UI thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata result)
  {
    /* Clear the information because we have a new item. */
    trackInfoTask = null;
    // Cleared at once, before the post runs, so onSaveInstanceState stops storing the item as
    // pending.
    pendingTrackItem = null;

    if (handler == null)
      return;

    handler.post(new Runnable()
      {
        public void run()
        {
          /* Make sure we remove the progress dialog */
          removeDialog(GETTING_TRACK_INFO_DIALOG_RES_ID);

          fillTrackInfo(item, result);

          // A new item's description starts scrolled to the top.
          trackInfoScrollY = 0;

          // The flag must be set before showDialog, because onPrepareDialog returns early while it
          // is false.
          showingTrackInfo = true;

          showDialog(TRACK_INFO_DIALOG_RES_ID);

          isNewHtml(item.uri);
        }
      });

  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();

    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Plays the playlist's current index, or index 0 without a playlist, with player type 0.
        // Unlike playTrackAt, autoplay is left as it is and no bind is attempted.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());

        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

        intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.TRACK_INDEX",
          trackIndex);

        intent.putExtra("com.ralsavel.dzikirdandoamp3.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      /* If the playlist is the playlist being used by the service, then
         let the service move to the previous track. */
      if (isPlayingPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(),
            null,  this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
            show();
      }
    }
    else if (id == R.id.next)
    {
      /* If the playlist is the playlist being used by the service, then
         let the service move on to the next track. */
      if (isPlayingPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(),
            null,  this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {
        // MANUAL is passed as the reason for moving on, the same call the list makes when the
        // service is not playing it.
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
            show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      /* Toggle the shuffle mode */
      if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      /* Start with the repeat mode. That will give us the next
         mode. */
      Playlist.RepeatMode repeatMode = loadRepeatMode();

      /* Set the next repeat mode */
      switch(repeatMode)
      {
        // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // with a toast naming the new mode.
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults)
  {
    // Codes 1 to 3 come from runWithStoragePermission. A grant runs the stored track index; a
    // denial, or an empty result when the request was interrupted, does nothing. Pending state is
    // cleared after every code, including those passed to the base class.
    switch(requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionType = -1;
    pendingPermissionIndex = -1;
  }

  @Override
  protected void onStop()
  {
    // Saves an expandable playlist unless the manager is already saving or expanding, then cancels
    // the cache check, unbinds, unregisters the three receivers and drops cached views.
    super.onStop();

    if (playlistExpandable && !Audio214881_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheCheckTask != null)
    {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    /* Disconnect from the player. */
    if (serviceBound || serviceStarted)
    {
      // serviceStarted alone covers a bind that was issued but has not connected yet, and it still
      // needs unbinding. Clearing both flags lets the next onStart bind again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    /* Unregister the audio service receiver */
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    /* Unregister the ringtone receiver */
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    /* Unregister the playlist manager receiver */
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping these views makes the next lookup find them again; updateSeekBar always looks the
    // seek bar up anew.
    trackTitleView = null;
    seekBar = null;

    /* Stop any current refresh animations */
    hideRefreshIcon();
  }

  @Override
  protected void onDestroy()
  {
    // Cancels any metadata fetch so its result is not posted to a destroyed activity, and drops
    // the service reference.
    super.onDestroy();

    /* Make sure we cancel any pending track info task */
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    /* Remove any reference to anything we're waiting on */
    pendingTrackItem = null;

    audioService = null;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Compares cache records with cached files and with the service's playback state, on a worker
   * thread. The activity field must be set before execute, since doInBackground reads through it.
   * The result says whether any record changed, and onPostExecute then redraws the rows.
   */
  final class CacheStateTask
    extends AsyncTask
  {
    Audio214881 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean needUpdate;

      if (activity.playlist != null && activity.cacheService != null)
      {
        // Both preferences are read once per run, not per item.
        boolean keepCached = CachePrefs.isCachingEnabled();
        boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          /* Check whether the service plays the same playlist */
          boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, currentItem is AudioItem.empty(). isCurrentItem
          // is only ever used together with isSameList, so it has no effect in that case.
          AudioItem currentItem = isSameList ?
            activity.audioService.getCurrentItem() : AudioItem.empty();

          int listSize = activity.playlist.size();
          needUpdate = false;

          for(int i = 0; i < listSize && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem == null)
              continue;

            String url = audioItem.uri;

            boolean isCurrentItem = audioItem.matches(currentItem);

            if (activity.cacheService.hasItem(url))
            {
              // A kept item loses its keep flag when keeping is off in CachePrefs or its cached
              // file is gone.
              CacheItem cacheItem = activity.cacheService.getItem(url);

              /* Clear the keep flag of items whose cached file is gone */
              if (cacheItem.downloaded && !(keepCached && activity.isCacheFilePresent(url)))
              {
                activity.cacheService.setItemDownloaded(url, false);
                needUpdate = true;
              }

              CacheItem.CacheState cacheState = cacheItem.state;

              // With auto download on, queued items that are downloadable and not live streams
              // start downloading without autoplay.
              if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
              {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  activity.cacheService.download(audioItem.uri, false, false);
              }
              else if ((cacheState == CacheItem.CacheState.PLAYING ||
                cacheState == CacheItem.CacheState.STREAMING) &&
                (!isSameList || !isCurrentItem))
              {
                /* It's not the item being played, so mark it stopped */
                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                needUpdate = true;
              }
            }

            // The current item's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused, and unchanged when stopped.
            if (isSameList && isCurrentItem)
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  needUpdate = true;
                }
                else
                {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  needUpdate = true;
                }
              }
              else if (activity.audioService.isPaused())
              {
                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                needUpdate = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flag is checked.
          int listSize = activity.playlist.size();
          needUpdate = false;

          for(int i = 0; i < listSize && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem == null)
              continue;

            String url = audioItem.uri;

            if (activity.cacheService.hasItem(url) &&
              activity.cacheService.getItem(url).downloaded &&
              !(keepCached && activity.isCacheFilePresent(url)))
            {
              activity.cacheService.setItemDownloaded(url, false);
              needUpdate = true;
            }
          }
        }
      }
      else
        needUpdate = false;

      return new Boolean(needUpdate);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean needUpdate = (Boolean)result;

      // A task cancelled in onStop does not redraw the rows.
      if (!isCancelled() && needUpdate && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /* Returns whether the cached file for a URL exists */
  private boolean isCacheFilePresent(String url)
  {
    // False for a null or empty URL and when the cache service is not bound; otherwise the file at
    // the cache path must exist.
    return cacheService != null && url != null && url.length() > 0 &&
      new File(cacheService.getPath(url)).exists();
  }

  /**
   * Builds the share text. Example: title "Evening", artist "Band", no album, year "1999" and url
   * "a.mp3" give "Evening (Band, 1999) a.mp3" inside the listening_to text. The parentheses appear
   * only when artist, album or year is present. Without a title only the URL is used, and a null
   * item, or one with no title and no URL, gives an empty string.
   */
  private String buildListeningToText(AudioItem audioItem)
  {
    String mailText;

    if (audioItem != null)
    {
      mailText = audioItem.title;

      if (mailText != null && mailText.length() > 0)
      {
        String artist = audioItem.artist;
        String album  = audioItem.album;
        String year   = audioItem.year;

        /* See which information we have */
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        /* Make sure we add this only when we have useful info */
        if (hasArtist || hasAlbum || hasYear)
        {
          mailText = mailText + " (";

          // The present fields keep the order artist, album, year, separated by ", ". Example:
          // album "A" and year "1999" without an artist give "(A, 1999)".
          if (hasArtist)
          {
            mailText += artist;
            if (hasAlbum)
              mailText += ", " + album;
            if (hasYear)
              mailText += ", " + year;
          }
          else
          {
            if (hasAlbum)
            {
              mailText += album;

              if (hasYear)
                mailText += ", " + year;
            }
            else
              if (hasYear)
                mailText += year;
          }

          mailText += ")";
        }

        /* Append the track URL */
        if (audioItem.isRemote())
        {
          if (mailText.length() > 0)
            mailText += " ";

          mailText += audioItem.uri;
        }
      }
      else
      {
        // Without a title the URI is used whether or not the item is remote.
        String url = audioItem.uri;

        if (url != null && url.length() > 0)
          mailText = audioItem.uri;
        else
          mailText = "";
      }
    }
    else
      mailText = "";

    // The empty result is passed on unwrapped so callers can put in their app-name text.
    return mailText.length() > 0 ? getString(R.string.listening_to, mailText) : "";
  }

  /**
   * Puts the playlist into the manager's static slot before starting the SAVE intent, so the
   * manager writes this list to the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.action.SAVE",
        null, this, Audio214881_PlaylistManager.class);

    intent.putExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.FILENAME",
        "Audio214881_playlist.json");

    /* Set the playlist for the playlist manager */
    Audio214881_PlaylistManager.setPlaylist(playlist);

    startService(intent);
  }

  /* Makes the service use a newly loaded playlist, keeping the track the
     service is on when both lists match */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Makes the service take the new playlist while keeping the track it is on. When the service
    // holds a different playlist, it returns without changing the service at all.
    if (audioService == null || newPlaylist == null)
      return;

    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      Playlist.prepare();

      // The receiver assigns playlist to the new list before calling here, so this compares the
      // service's list with the new one too.
      if (!servicePlaylist.isSameAs(playlist))
      {
        if (!servicePlaylist.isSamePlaylist(newPlaylist))
          return;

        int index = servicePlaylist.getCurrentIndex();

        // When the service list's index no longer holds the service's current item, the item is
        // searched in the new list, first as an item and then by URI. Example: not found gives -1,
        // and the new list's index is left unchanged.
        if (index == -1 ||
            !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem()))
        {
          AudioItem serviceItem = audioService.getCurrentItem();

          if (serviceItem != null)
          {
            index = newPlaylist.indexOf(serviceItem);

            if (index == -1)
              index = newPlaylist.indexOfUri(serviceItem.uri);
          }
          else
            index = -1;
        }

        if (newPlaylist.isValidIndex(index))
          newPlaylist.setCurrentIndex(index);
      }

      // The player state is copied whenever the service had a playlist, so the new list shows the
      // same play state.
      newPlaylist.playerState = audioService.getState();
    }

    // Also reached when the service had no playlist, which then simply receives the new one.
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  /**
   * False without a service or a playlist; isSamePlaylist decides whether the service's list is
   * the one shown here.
   */
  private boolean isPlayingPlaylist()
  {
    /* Check whether the service plays the playlist shown here */
    if (audioService != null && playlist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      return playlist.isSamePlaylist(servicePlaylist);
    }

    return false;
  }

  /**
   * Looks the seek bar up anew and enables it only while the service plays this playlist. It sets
   * duration, position and time texts, schedules progressUpdater one second ahead while playing,
   * installs the drag listener and updates the play/pause buttons.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      /* Only enable the seek bar if the service plays our playlist */
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          /* Set the maximum to the duration of this track. */
          seekBar.setMax(audioService.getDuration());

          /* Get the track title */
          if (trackTitleView == null)
            setTrackTitle(audioService.getTrackTitle());

          /* Get and set the current position */
          int seekPosition = audioService.getPosition();

          // -1 means the position is unknown, so the bar and the time text show zero.
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          /* Get and set the total duration */
          int duration = audioService.getDuration();

          if (duration != -1) setTotalTimeText(TimeFormatter.format(duration));
          else
          setTotalTimeText("0:00");

          /* If the player is playing, set a progress update 1 second from
             now. */
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A user drag seeks only while this playlist plays, but the time text follows the drag
        // whenever a service exists. Changes made in code, where fromUser is false, are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
              if (fromUser)
              {
                if (audioService != null)
                {
                  /* Only seek if the service plays our playlist */
                  if (isPlayingPlaylist())
                    audioService.seekTo(progress);

                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
          });

        /* Set the button state depending on whether we're playing or not */
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
        seekBar.setEnabled(false);
    }
  }

  /**
   * The binder exposes the service through serviceReference. selectFile points it at this
   * activity's cache file.
   */
  private ServiceConnection cacheConnection =
    new ServiceConnection()
    {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
        cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

        cacheBound = true;

        cacheService.selectFile("Audio214881_cache.dat");
      }

      public void onServiceDisconnected(ComponentName className)
      {
        cacheBound = false;
        cacheStore = null;
      }
    };

  private CacheStore cacheStore;

  /**
   * On connection the service is stored, the seek bar refreshed and blinking started if paused. A
   * non-empty service list of the same playlist replaces the shown one, so both use one object; an
   * empty or missing list is replaced by ours. Other playlists are left alone.
   */
  private ServiceConnection playerConnection =
    new ServiceConnection()
    {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
        audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

        serviceBound = true;
        updateSeekBar();

        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinkTimer != null)
            blinkTimer.start();
        }

        /* Give the service our playlist if it has none, or take the
           service's playlist if it matches ours. */
        if (playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();

          if (servicePlaylist != null && servicePlaylist.size() != 0)
          {
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              // From here on the activity and the service share one Playlist object, so changes
              // made through either are seen by both.
              playlist = servicePlaylist;
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
          }

          if (pendingStartPlayback)
          {
            playTrackAt(0);
            pendingStartPlayback = false;
          }
        }

        /* Restore the playlist state */
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
      }

      // audioService is kept after a disconnect; with serviceBound false, playTrackAt binds again.
      public void onServiceDisconnected(ComponentName className)
      {
        serviceBound = false;
      }
    };

  /* Blinks the current time display */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
      // Each tick flips the current time view's visibility. The timer starts on pause and is
      // stopped, with the view forced visible, when the state becomes preparing, stopped or
      // playing.
      public void run()
      {
        if (currentTimeView != null)
        {
          if (blinkOn)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);

          /* Flip the blink state for next time */
          blinkOn = !blinkOn;
        }
      }
    });

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /* The request and track index waiting for a permission */
  private int pendingPermissionType = -1;
  /**
   * -1 in either field means no request is pending; onActivityResult continues only when both are
   * set.
   */
  private int pendingPermissionIndex = -1;

  public class SetRingtoneReceiver
      extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();

      if (!"com.ralsavel.dzikirdandoamp3.SetRingtoneService.RINGTONE_SET".equals(intentAction))
        "com.ralsavel.dzikirdandoamp3.SetRingtoneService.ERROR".equals(intentAction);
    }
  }

  /* The current blink state of the time display */
  private boolean blinkOn;

  /* Views showing the current time and the total time */
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * The text is stored even when the view is missing, so it is still saved in the instance state
   * and restored in onCreate.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * A single Toast is reused, so quick toggles replace its text instead of queueing several
   * toasts.
   */
  private void showToast(String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /* The seek bar used for setting the current track's position. */
  private SeekBar seekBar;

  /* A flag to tell us if we need to show the refresh action */
  private boolean needRefreshAction;

  /**
   * A color of -1 leaves the control background unchanged. The theme value is always passed to
   * applyToolbarTheme, where -1 means use the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int playbackColor, int customTheme)
  {
    if (playbackColor != -1)
    {
      toolbarColor = playbackColor;

      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

      /* If we have them, set the background color for all player controls */
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }

  /* Set the color of the player controls */
  applyToolbarTheme(customTheme);
}

  private Toast toast = null;

  /**
   * Adopts the playlists the manager loads or expands, expands when loading failed, and stops the
   * spinner on an expansion error; a saved result needs no action.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;

      String action = intent.getAction();

      if ("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The decision is made before playlist is replaced, so it compares with the old list. The
        // service is updated only when it exists and has no playlist or the same one. Example: a
        // service playing another playlist keeps it.
        if (audioService == null || audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;

        /* Remember the repeat mode and playlist mode the user chose,
           because the loaded playlist carries its own. */
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode playlistMode = loadPlaylistMode();

        Playlist newPlaylist = Audio214881_PlaylistManager.getPlaylist();

        if (newPlaylist != null)
        {
          /* Set the loaded playlist to be the current playlist */
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;

          // Synchronizes the service's position, redraws the list and indicators, and saves the
          // list back with the modes taken from the preferences.
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          /* Update the playlist state */
          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());

          savePlaylist();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          /* Update the play head position */
          updateSeekBar();

          // After a reload the blinking resumes if the service is paused on this playlist.
          if (audioService != null && isPlayingPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if ("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A missing or too old saved file leads to rebuilding the list from the resources.
        expandPlaylist();
      }
      else if ("com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same decision as for a loaded playlist, again made before the playlist is replaced.
        if (audioService == null || audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSamePlaylist(playlist))
          updateService = false;

        /* Remember the repeat mode and playlist mode the user chose,
           because the expanded playlist carries its own. */
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode playlistMode = loadPlaylistMode();

        Playlist newPlaylist = Audio214881_PlaylistManager.getPlaylist();

        if (newPlaylist != null)
        {
          /* Set the expanded playlist to be the current playlist */
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;

          syncServicePlaylist(playlist);

          /* Reset the recycler view */
          refreshPlaylistView();

          /* Update the playlist state */
          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        /* Stop the refresh animation */
        hideRefreshIcon();
      }
      else if (!"com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
        "com.ralsavel.dzikirdandoamp3.Audio214881.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.PlaylistManager.extra.STATUS");

        if (statusName != null)
        {
          // valueOf throws for a status name that is not a PlaylistStatus constant. Only
          // ERROR_EXPANDING stops the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch(status)
          {
            case ERROR_EXPANDING:
              hideRefreshIcon();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /* The display rotation when the activity was created */
  private int lastRotation = -1;

  /**
   * Every broadcast is ignored unless the service is playing this screen's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      /* Only react to the service while it plays our playlist */
      if (isPlayingPlaylist())
      {
        if ("com.ralsavel.dzikirdandoamp3.broadcast.STATE_CHANGED".equals(action))
        {
          /* Update the panel for the state of the player */
          String state = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.STATE");

          // The STATE extra must hold a PlaybackState name, because valueOf throws for anything
          // else.
          switch(AudioService.PlaybackState.valueOf(state))
          {
            // Preparing shows the new title and the pause button, stops blinking and resets the
            // position to zero.
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getTrackTitle());

              updatePlayPauseButtons(true);

              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
                seekBar.setProgress(0);

              setCurrentTimeText("0:00");
              break;

            case Stopped:
              if (seekBar == null)
                seekBar = (SeekBar)findViewById(R.id.seekbar);

              if (seekBar != null)
                seekBar.setProgress(0);

              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);

              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // On stop the title is cleared unless it already shows the no-track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;

            case Playing:
              updateSeekBar();

              updatePlayPauseButtons(true);

              if (blinkTimer != null && currentTimeView != null)
              {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            case Paused:
              updatePlayPauseButtons(false);

              if (blinkTimer != null)
                blinkTimer.start();
              break;

            default:
              break;
          }

          // Every state change redraws the rows so their play state stays current.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.ralsavel.dzikirdandoamp3.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // A missing position extra counts as 0.
            int seekPosition = intent.getIntExtra(
              "com.ralsavel.dzikirdandoamp3.extra.SEEK_POSITION", 0);

            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        }
        else if ("com.ralsavel.dzikirdandoamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String status = intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.NOW_PLAYING_TEXT");

          // An empty text becomes the no-track placeholder. While stopped, a title other than the
          // placeholder is blanked. Example: stopped with title "Song" gives an empty title.
          if (status == null || status.length() == 0)
            status = getString(R.string.no_track);
          else
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
            status = "";

          setTrackTitle(status);
        }
        else if (!"com.ralsavel.dzikirdandoamp3.broadcast.TRACK_CHANGED".equals(action) &&
          "com.ralsavel.dzikirdandoamp3.broadcast.ERROR".equals(action))
        {
          String errorDescriptionText =
              intent.getStringExtra("com.ralsavel.dzikirdandoamp3.extra.ERROR_MESSAGE");

          if (errorDescriptionText != null)
            setTrackTitle(errorDescriptionText);
        }
      }
    }
  }

  /* Colors the player controls. A color of -1 takes the color from
     the toolbar theme. */
  private void applyToolbarTheme(int customTheme)
  {
    // -1 takes the color from the toolbar theme, and a style ID of 0 leaves activeColor unchanged.
    // inactiveColor starts equal to activeColor and is derived from it when the theme resolves.
    if (customTheme == -1)
    {
      int styleId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

      if (styleId != 0)
        activeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, styleId));
    }
    else
      activeColor = customTheme;

    inactiveColor = activeColor;

    int toolbarStyle = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

    if (toolbarStyle != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(
        ThemeUtils.resolveTheme(this, toolbarStyle), activeColor);
    }

    /* Set each image we have on the toolbar */
    ImageView playbutton = (ImageView)findViewById(R.id.play);
    if (playbutton != null)
      playbutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(activeColor,
        PorterDuff.Mode.SRC_IN);

    TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
    if (trackTitleTextView != null)
      trackTitleTextView.setTextColor(activeColor);

    TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
    if (currentTimeTextView != null)
      currentTimeTextView.setTextColor(activeColor);

    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView durationView = (TextView)findViewById(R.id.time_total);
    if (durationView != null)
      durationView.setTextColor(activeColor);
  }

  /**
   * Reschedules itself every second while the service is playing and stops when it is not. A
   * position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService == null)
        return;

      if (seekBar != null)
      {
        /* Get and set the current position */
        int seekPosition = audioService.getPosition();

        if (seekPosition != -1)
        {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText("0:00");
        }

        /* If the player is playing, set a progress update 1 second from
           now. */
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  /**
   * Created while the activity is constructed on the main thread, so every runnable posted to it
   * runs on the UI thread.
   */
  private final Handler handler = new Handler();
}

/*
 * An AudioService subclass for the soundboard. It reports its type codes, claims transient audio
 * focus that allows ducking when reset, and leaves the playback lifecycle hooks empty.
 * onStartCommand turns custom intent actions into base-class operations. onPrepared marks playback
 * as started and rebuilds the notification. restartIfPlaying seeks an active player back to the
 * start before the base handling runs.
 */
package com.ralsavel.dzikirdandoamp3;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	final
	int getPlaybackType()
	{
		return 1;
	}

	@Override
	final
	int getSourceType()
	{
		return 2;
	}

	@Override
	final void resetState()
	{
		// Always claim focus to stream the soundboard
		if ((audioFocus != AudioService.AudioFocus.Focused)		// Not already focused
				&& (focusManager != null)	// Just in case...
				&& (focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)))
		{
			audioFocus = AudioService.AudioFocus.Focused;
		}
	}
	
	@Override
	protected final void onStartPlayback()
	{
		// Do nothing
	}
	
	@Override
	protected final void onStopPlayback()
	{
		// Do nothing
	}
	
	@Override
	protected final void onPlaybackFinished()
	{
		// Do nothing
	}
	
	@Override
	protected final void onReleasePlayer()
	{
		// Do nothing
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onSourceChanged(String title)
	{
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onTimeUpdate(String url, long ms)
	{
		// Do nothing
	}
	
	@Override
	final void restartIfPlaying(Intent intent)
	{
		// The seek happens only while playing and only if the player supports SEEK_TO.
		// super.restartIfPlaying runs in every case, whether or not the seek took place.
		if ((playbackState == AudioService.PlaybackState.Playing) &&
				(player != null) && (player.supports(PlayerWrapper.PlayerCommand.SEEK_TO)))
		{
			player.seekTo(0);
		}

		super.restartIfPlaying(intent);
	}
	
/***************************************************
 ** MediaPlayer Events
 **************************************************/
	/**
	 * Called when the media player is prepared: marks playback as started and updates the notification
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// The state is set before the notification is refreshed, so the refresh sees Playing. The
		// text joins the source name with the localized playing label in parentheses.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getSourceName() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
	}
	
/***************************************************
 ** Android Service Methods
 ***************************************************/
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}
	
	/**
	 * Handles the start intents sent by UI elements to control the running service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, a missing action or an unrecognized action changes nothing. At most one
		// branch runs for each intent.
		if (intent != null)
		{
			// Check for custom intent-actions for play, pause, skip, pause_if_playing, stop
			String action = intent.getAction();
			if (action != null)
			{
				// The PLAY, PAUSE, SKIP, STOP and REWIND strings equal those returned by the
				// action getters below, so intents built from the getters reach these branches.
				// URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter in this class.
				if ("com.ralsavel.dzikirdandoamp3.soundboard.action.PLAY".equals(action))
				{
					restartIfPlaying(intent);
				}
				else if ("com.ralsavel.dzikirdandoamp3.soundboard.action.PAUSE".equals(action))
				{
					pausePlayback(true);
				}
				else if ("com.ralsavel.dzikirdandoamp3.soundboard.action.SKIP".equals(action))
				{
					skip();
				}
				else if ("com.ralsavel.dzikirdandoamp3.soundboard.action.STOP".equals(action))
				{
					stop();
				}
				else if ("com.ralsavel.dzikirdandoamp3.soundboard.action.REWIND".equals(action))
				{
					rewind();
				}
				else if ("com.ralsavel.dzikirdandoamp3.soundboard.action.URL".equals(action))
				{
					handleUrl(intent);
				}
				else if ("com.ralsavel.dzikirdandoamp3.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				{
					pauseIfPlaying();
				}
				else if ("com.ralsavel.dzikirdandoamp3.soundboard.action.PLAY_IF_PAUSED".equals(action))
				{
					playIfPaused(intent);
				}
			}
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}
	
	
/***************************************************
 ** Actions
 **************************************************/
	@Override
	public final String getPlayAction() { return "com.ralsavel.dzikirdandoamp3.soundboard.action.PLAY"; }
	@Override
	public final String getPauseAction() { return "com.ralsavel.dzikirdandoamp3.soundboard.action.PAUSE"; }
	@Override
	public final String getStopAction() { return "com.ralsavel.dzikirdandoamp3.soundboard.action.STOP"; }
	@Override
	public final String getSkipAction() { return "com.ralsavel.dzikirdandoamp3.soundboard.action.SKIP"; }
	@Override
	public final String getRewindAction() { return "com.ralsavel.dzikirdandoamp3.soundboard.action.REWIND"; }
}

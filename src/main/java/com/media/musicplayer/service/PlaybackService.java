/*
 * Runs the music player as an Android service that owns one MediaPlayer and a media session. It is
 * driven by start intents, media-session callbacks, headset-button taps and messages posted to the
 * static messageHandler. Queue, index, pause, repeat and shuffle state lives in the shared
 * PlayerState, which play(), pause(), stop() and the next, previous and shuffle helpers read and
 * update before loading or resuming a song. Loads, stops and resumes are reported to
 * MainActivity.mainHandler when it is set, and to the home-screen widget. A completion listener
 * picks the following track from the repeat and shuffle flags, and play history, the last queue
 * position and the mode settings are saved in SharedPreferences.
 */
package com.media.musicplayer.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.media.musicplayer.activity.MainActivity;
import com.media.musicplayer.model.Song;
import com.media.musicplayer.library.Logger;
import com.media.musicplayer.library.MediaLibrary;
import com.media.musicplayer.library.MediaUtils;
import com.media.musicplayer.library.NotificationHelper;
import com.media.musicplayer.library.PlayerState;
import com.media.musicplayer.library.ToastUtil;
import com.media.musicplayer.receiver.MusicWidgetProvider;
import com.media.musicplayer.receiver.NoisyAudioReceiver;
import com.mp3player.equalizer.musicplayer.R;

import java.util.Collections;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {

  /**
   * Set true when loading the current song fails and cleared only after a later load succeeds;
   * while true, resuming shows a toast instead of starting, and completion and position reports
   * skip the player.
   */
  public static boolean playbackError;
  /**
   * True from the end of onCreate until onDestroy.
   */
  public static boolean serviceRunning;
  /**
   * Created in onCreate and set back to null in onDestroy, so senders must check it for null
   * before posting.
   */
  public static Handler messageHandler;
  /**
   * 记录耳机按键的点击次数，便于区分单击（播放/暂停）和多击（下一首）
   **/
  private static int pendingTapCount;
  /**
   * Incremented together with pendingTapCount on each headset press; handleTapSequence reads it
   * and then resets both counters to zero.
   */
  private static int tapCount;
  public AudioManager audioManager;
  private final IBinder binder = new LocalBinder();
  /**
   * Runs on the thread that creates the service, which is also where progressRunnable is posted
   * and removed.
   */
  private final Handler progressHandler = new Handler();
  private final Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // The loop reschedules itself only while playing, so it ends by itself after a pause, stop
      // or completion.
      if (mediaPlayer.isPlaying()) {
        // Both values are in milliseconds and go to the activity as message 14, about every 500
        // ms.
        long[] pos = {mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()};
        if (MainActivity.mainHandler != null) {
          Message msg = MainActivity.mainHandler.obtainMessage(14, pos);
          MainActivity.mainHandler.sendMessage(msg);
        }
        progressHandler.postDelayed(this, 500);
      }
    }
  };
  private MediaPlayer mediaPlayer;
  private MediaSessionCompat mediaSession;
  /**
   * 倒计时器
   **/
  private CountDownTimer sleepTimer;
  /** 拔出耳机广播接收器 **/
  private NoisyAudioReceiver noisyReceiver;
  /** 播放器的设置信息，包括定时器 **/
  private SharedPreferences prefs;

  /**
   * Sends message 11 for a newly loaded song when the activity's handler exists, then redraws the
   * widget; the two helpers below do the same with 12 for a stop and 13 for a resume.
   */
  private void notifyNewSong() {
    if (MainActivity.mainHandler != null) {
      MainActivity.mainHandler.sendEmptyMessage(11);
    }
    updateWidget();
  }

  private void notifyPlaybackStopped() {
    if (MainActivity.mainHandler != null) {
      MainActivity.mainHandler.sendEmptyMessage(12);
    }
    updateWidget();
  }

  private void startProgressUpdates() {
    // A loop still running is taken off first, so there is never more than one.
    progressHandler.removeCallbacks(progressRunnable);
    progressHandler.post(progressRunnable);
  }

  private void notifyPlayResumed() {
    if (MainActivity.mainHandler != null) {
      MainActivity.mainHandler.sendEmptyMessage(13);
    }
    updateWidget();
  }

  /**
   * Builds fresh views with MusicWidgetProvider.buildViews and applies them to every widget of
   * that provider through AppWidgetManager.
   */
  private void updateWidget() {
    ComponentName componentName = new ComponentName(this, MusicWidgetProvider.class);
    AppWidgetManager manager = AppWidgetManager.getInstance(this);
    int[] appWidgetIds = manager.getAppWidgetIds(componentName);
    Intent updateIntent = new Intent(this, MusicWidgetProvider.class);
    updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    manager.updateAppWidget(componentName, MusicWidgetProvider.buildViews(this));
  }

  /**
   * Valid only while mediaPlayer is not null, which holds from onCreate until onDestroy releases
   * it.
   */
  public int getAudioSessionId() {
    return mediaPlayer.getAudioSessionId();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @SuppressLint("HandlerLeak")
  @Override
  public void onCreate() {
    super.onCreate();
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Clears the sleep-timer settings on each start, so no timer counts as enabled while no
    // CountDownTimer exists in this service.
    SharedPreferences.Editor editor = MediaUtils.getDefaultPreferences(this).edit();
    editor.putBoolean("pref_enable_timer", false);
    editor.putLong("pref_start_time", 0);
    editor.putInt("pref_time_countdown", 0);
    editor.apply();
    prefs = MediaUtils.getDefaultPreferences(this);
    // Notification channels exist only from Android O onward; this one is low importance, with no
    // vibration and no badge.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
              new NotificationChannel("music_channel", getString(R.string.app_name),
                      NotificationManager.IMPORTANCE_LOW);
      channel.enableVibration(false);
      channel.setShowBadge(false);
      NotificationManager manager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.createNotificationChannel(channel);
      }
    }
    initMediaSession();
    initMediaPlayer();
    // Takes commands from other components: 8 stops the position loop, 9 reports the position, 7
    // seeks and 10 sets looping.
    messageHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        int time = 0;
        switch (msg.what) {
          case 8:
            progressHandler.removeCallbacks(progressRunnable);
            break;
          case 9:
            if (mediaPlayer != null) {
              long[] pos = new long[2];
              // After a failed load the player has no usable source, so zeros are reported instead
              // of reading it.
              if (!playbackError) {
                pos[0] = mediaPlayer.getCurrentPosition();
                pos[1] = mediaPlayer.getDuration();
              }
              if (MainActivity.mainHandler != null) {
                MainActivity.mainHandler.sendMessage(MainActivity.mainHandler.obtainMessage(14, pos));
              }
            }
            break;
          case 7:
            // The seek target is what MediaUtils.scaleByPercent derives from arg1 and the current
            // duration; the loop restarts only when not paused, and the new position is reported
            // at once.
            time = MediaUtils.scaleByPercent(msg.arg1, mediaPlayer.getDuration());
            mediaPlayer.seekTo(time);
            PlayerState.isReloadPending = false;
            if (!PlayerState.isPaused) {
              startProgressUpdates();
            }
            long[] pos = new long[2];
            pos[0] = mediaPlayer.getCurrentPosition();
            pos[1] = mediaPlayer.getDuration();
            if (MainActivity.mainHandler != null) {
              MainActivity.mainHandler.sendMessage(MainActivity.mainHandler.obtainMessage(14, pos));
            }
            break;
          case 10:
            // obj must be a Boolean, or the cast throws ClassCastException.
            mediaPlayer.setLooping((boolean) msg.obj);
            break;
          default:
            break;
        }
      }
    };
    serviceRunning = true;
    // 监听拔出耳机的广播
    noisyReceiver = new NoisyAudioReceiver();
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    registerReceiver(noisyReceiver, filter);
  }

  @Override
  public void onDestroy() {
    if (noisyReceiver != null) {
      unregisterReceiver(noisyReceiver);
    }
    if (mediaPlayer != null) {
      // The effect session is closed before release, because getAudioSessionId reads mediaPlayer,
      // which is null afterwards.
      Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
      intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
      intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
      sendBroadcast(intent);
      mediaPlayer.release();
      mediaPlayer = null;
    }
    // Nothing posted may reach the released player afterwards.
    progressHandler.removeCallbacks(progressRunnable);
    if (sleepTimer != null) {
      sleepTimer.cancel();
    }
    // Posting to messageHandler after this point needs the null check that senders make.
    messageHandler = null;
    serviceRunning = false;
    updateWidget();
    if (mediaSession != null) {
      mediaSession.release();
    }
    super.onDestroy();
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    handleAction(intent);
    // The system does not recreate the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  public void pause() {
    if (!PlayerState.queue.isEmpty()) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        // In this class PlayerState.isPaused is set to true when playback halts and to false when
        // it starts. Every check on it below follows that meaning.
        PlayerState.isPaused = true;
        progressHandler.removeCallbacks(progressRunnable);
      }
      PlayerState.isPaused = true;
      notifyPlaybackStopped();
      // Posts the paused-state notification and then, from Lollipop onward, leaves the foreground
      // while keeping that notification shown.
      startForeground(111,
              NotificationHelper.buildNotification(this, mediaSession));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        stopForeground(false);
      }
      // isServiceBound is true only after play() starts or resumes a song; pause, stop and failed
      // loads set it back to false.
      PlayerState.isServiceBound = false;
    } else {
      updateWidget();
    }
  }

  public void play() {
    if (!PlayerState.queue.isEmpty()) {
      // A new source is loaded unless paused (picking a song clears isPaused first) or when a
      // reload is pending. Otherwise the paused player just resumes.
      if (!PlayerState.isPaused || PlayerState.isReloadPending) {
        Song playSong = PlayerState.queue.get(PlayerState.currentIndex);
        try {
          String path = playSong.getPath();
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            PlayerState.isPaused = true;
            progressHandler.removeCallbacks(progressRunnable);
          }
          mediaPlayer.reset();
          // From Android Q onward the song is opened by its MediaStore id. Older versions open the
          // file path.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaPlayer.setDataSource(this, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, playSong.getId()));
          } else {
            mediaPlayer.setDataSource(path);
          }
          mediaPlayer.prepare();
          mediaPlayer.start();
          playbackError = false;
          // With repeat-one on, the player loops the song itself.
          if (PlayerState.isRepeatOne) {
            mediaPlayer.setLooping(true);
          }
          PlayerState.isPaused = false;
          PlayerState.isReloadPending = false;
          PlayerState.playingSongId = playSong.getId();
          notifyNewSong();
          saveHistory();
          startProgressUpdates();
        } catch (Exception e) {
          // A failed load leaves the song paused, sends a zeroed position array and sets
          // playbackError, which blocks later resumes until a load succeeds.
          if (mediaPlayer.isPlaying()) {
            notifyNewSong();
          }
          ToastUtil.showToastResource(this, R.string.cannot_play_song, Toast.LENGTH_SHORT);
          progressHandler.removeCallbacks(progressRunnable);
          PlayerState.isPaused = true;
          notifyNewSong();
          startForeground(111,
                  NotificationHelper.buildNotification(this, mediaSession));
          long[] pos = new long[2];
          if (MainActivity.mainHandler != null) {
            MainActivity.mainHandler.sendMessage(MainActivity.mainHandler.obtainMessage(14, pos));
          }
          playbackError = true;
          PlayerState.isServiceBound = false;
          return;
        }
      } else {
        // A failed source cannot be resumed, so the user gets a toast and nothing starts.
        if (playbackError) {
          ToastUtil.showToastResource(this, R.string.cannot_play_song, Toast.LENGTH_LONG);
          return;
        }
        mediaPlayer.start();
        PlayerState.isPaused = false;
        notifyPlayResumed();
        startProgressUpdates();
      }
      // Start and resume both end here: the notification is posted and the service enters the
      // foreground.
      startForeground(111,
              NotificationHelper.buildNotification(this, mediaSession));
      PlayerState.isServiceBound = true;
    } else {
      // If the queue is empty, the saved queue is restored and its song loaded, as nothing is
      // prepared to resume. Otherwise only the widget is refreshed.
      if (MediaLibrary.restoreQueue(this)) {
        PlayerState.isReloadPending = true;
        play();
      } else {
        updateWidget();
      }
    }
  }

  public void stop() {
    if (!PlayerState.queue.isEmpty()) {
      if (mediaPlayer.isPlaying()) {
        // The player is paused rather than stopped, so a later play() resumes it unless a reload
        // is pending.
        mediaPlayer.pause();
      }
      PlayerState.isPaused = true;
      progressHandler.removeCallbacks(progressRunnable);
      notifyPlaybackStopped();
      // Unlike pause(), stop leaves the foreground and removes the notification.
      stopForeground(true);
      PlayerState.isServiceBound = false;
    }
  }

  public class LocalBinder extends Binder {
    /**
     * Lets a client bound in the same process call the service's public methods directly.
     */
    public PlaybackService getService() {
      return PlaybackService.this;
    }
  }

  /**
   * A one-song queue is left as it is; an empty queue is restored and tried again, or only the
   * widget is refreshed.
   */
  private void playNext() {
    final int songCount = PlayerState.queue.size();
    if (songCount == 1) {
      return;
    }
    PlayerState.isReloadPending = true;
    if (songCount > 0) {
      if (PlayerState.isShuffleOn) {
        playShuffled();
      } else {
        // For example, with five songs index 2 moves to 3, and index 4 moves to 0 only with
        // repeat-all on.
        if (PlayerState.currentIndex < (songCount - 1)) {
          PlayerState.currentIndex++;
        } else {
          // At the end of the list, the queue wraps to the start only when repeat-all is
          // on. Otherwise playback stays where it is.
          if (PlayerState.isRepeatAll) {
            PlayerState.currentIndex = 0;
          } else {
            return;
          }
        }
        play();
      }
    } else {
      if (MediaLibrary.restoreQueue(this)) {
        playNext();
      } else {
        updateWidget();
      }
    }
  }

  /**
   * Mirrors playNext backwards: with five songs and repeat-all, index 0 goes to 4; without
   * repeat-all, nothing changes.
   */
  private void playPrevious() {
    final int songCount = PlayerState.queue.size();
    if (songCount == 1) {
      return;
    }
    PlayerState.isReloadPending = true;
    if (songCount > 0) {
      if (PlayerState.isShuffleOn) {
        playShuffled();
      } else {
        if (PlayerState.currentIndex > 0) {
          PlayerState.currentIndex--;
        } else {
          if (PlayerState.isRepeatAll) {
            PlayerState.currentIndex = songCount - 1;
          } else {
            return;
          }
        }
        play();
      }
    } else {
      if (MediaLibrary.restoreQueue(this)) {
        playPrevious();
      } else {
        updateWidget();
      }
    }
  }

  /**
   * Draws indices from shuffleOrder without putting them back and refills it only when empty. For
   * example, with order [2,0,1] the songs at 2, 0 and 1 play in turn, then a new order is
   * shuffled.
   */
  private void playShuffled() {
    int songCount = PlayerState.queue.size();
    if (songCount > 0) {
      if (songCount > 1) {
        if (PlayerState.shuffleOrder.isEmpty()) {
          for (int i = 0; i < songCount; i++) {
            PlayerState.shuffleOrder.add(i);
          }
          Collections.shuffle(PlayerState.shuffleOrder);
        }
        PlayerState.currentIndex = PlayerState.shuffleOrder.remove(0);
      } else {
        PlayerState.currentIndex = 0;
      }
      PlayerState.isReloadPending = true;
      play();
    }
  }

  private void initMediaPlayer() {
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // Each finished track goes through handleTrackFinished.
    mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
  }

  private void onPlaybackCompleted(MediaPlayer ignored) {
    handleTrackFinished();
  }

  private void handleTrackFinished() {
    // isReloadPending marks that a track has completed, so the next play() loads a new source
    // instead of resuming.
    PlayerState.isReloadPending = true;
    if (playbackError) {
      return;
    }
    // Without repeat-all or shuffle, finishing the last song stops playback; a paused service
    // loads nothing.
    if (PlayerState.isRepeatAll || PlayerState.isShuffleOn
            || PlayerState.currentIndex != PlayerState.queue.size() - 1) {
      if (!PlayerState.isPaused) {
        // With repeat-one, play() reloads the same index, since isReloadPending is already set.
        if (!PlayerState.isRepeatOne) {
          if (PlayerState.isShuffleOn) {
            if (!PlayerState.isRepeatAll) {
              // Shuffle without repeat-all plays each song once per order and stops when the order
              // runs out; shuffle with repeat-all refills it through playShuffled.
              if (PlayerState.shuffleOrder.isEmpty()) {
                stop();
                return;
              }
              PlayerState.currentIndex = PlayerState.shuffleOrder.remove(0);
            } else {
              playShuffled();
              return;
            }
          } else {
            if (PlayerState.isRepeatAll && PlayerState.queue.size() == 1) {
              // do nothing and repeat the song
            } else {
              playNext();
              return;
            }
          }
        }
        play();
      }
    } else {
      stop();
    }
  }

  private void initMediaSession() {
    mediaSession = new MediaSessionCompat(this, "MediaNotification");
    mediaSession.setActive(true);
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      // Runs 500 ms after the first press: one press toggles play and pause, two or more skip to
      // the next song.
      private void handleTapSequence() {
        if (tapCount == 1) {
          if (PlayerState.isPaused) {
            play();
          } else {
            pause();
          }
        }
        if (tapCount >= 2) {
          playNext();
        }
        pendingTapCount = 0;
        tapCount = 0;
      }

      @Override
      public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // Only headset-hook key-down events are counted; other keys, and key-up events, change
        // nothing here.
        KeyEvent key = mediaButtonEvent.getExtras().getParcelable(Intent.EXTRA_KEY_EVENT);
        if (key == null) {
          return false;
        }
        int action = key.getAction();
        Handler h = new Handler();
        if (key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
          if (action == KeyEvent.ACTION_DOWN) {
            pendingTapCount++;
            tapCount++;
            Runnable r = this::handleTapSequence;
            // Only the first press of a series schedules the handler, so later presses within 500
            // ms just raise the counts; for example, two quick presses reach handleTapSequence
            // with tapCount 2 and skip ahead.
            if (pendingTapCount == 1) {
              h.postDelayed(r, 500);
            }
          }
        }
        return false;
      }

      @Override
      public void onPlay() {
        play();
      }

      @Override
      public void onPause() {
        pause();
      }

      @Override
      public void onSkipToPrevious() {
        playPrevious();
      }

      @Override
      public void onSkipToNext() {
        playNext();
      }

      @Override
      public void onStop() {
        stop();
      }
    });
    // Tells the session to take media buttons and transport controls, which reach the callback
    // above.
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
            | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
  }

  /**
   * time is in seconds; zero cancels any running timer, and any other value replaces it.
   */
  private void startSleepTimer(int time) {
    if (time == 0) {
      if (sleepTimer != null) {
        sleepTimer.cancel();
      }
      sleepTimer = null;
    } else {
      if (sleepTimer != null) {
        sleepTimer.cancel();
      }
      // For example, a 30-minute setting arrives as 1800 seconds, giving 1,800,000 ms with a tick
      // each second.
      sleepTimer = new CountDownTimer(time * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
          // When the time runs out, the timer settings are cleared and playback stops as through
          // stop().
          SharedPreferences.Editor editor =
                  MediaUtils.getDefaultPreferences(getApplicationContext()).edit();
          editor.putInt("pref_time_countdown", 0);
          editor.putInt("pref_start_time", 0);
          editor.putBoolean("pref_enable_timer", false);
          editor.apply();
          stop();
        }
      }.start();
    }
  }

  private void saveHistory() {
    // History is a comma-terminated list of song ids with the newest first. For example, playing
    // 12 with "5,12,7," stored gives "12,5,7,". A comma put before the list lets replace() match
    // whole entries only, so playing 2 leaves "12," alone.
    String newSongHistoryId = PlayerState.queue.get(PlayerState.currentIndex).getId() + ",";
    String songHistory;
    String previousSongHistoryList =
            prefs.getString("pref_list_history", "");
    if (!"".equals(previousSongHistoryList)) {
      if (("," + previousSongHistoryList).contains("," + newSongHistoryId)) {
        previousSongHistoryList = ("," + previousSongHistoryList).replace("," + newSongHistoryId, ",").substring(1);
      }
      newSongHistoryId += previousSongHistoryList;
    }
    // split drops the trailing empty entry, so the array holds one element per id.
    String[] splitSongHistoryList = newSongHistoryId.split(",");
    int perferenceHistoryCount = prefs.getInt("pref_num_of_song_history", 50);
    // Only the newest entries up to the limit, 50 by default, are kept; for example, with a limit
    // of 2, "12,5,7," becomes "12,5,".
    if (splitSongHistoryList.length > perferenceHistoryCount) {
      songHistory = "";
      for (int i = 0; i < perferenceHistoryCount; i++) {
        songHistory += splitSongHistoryList[i] + ",";
      }
    } else {
      songHistory = newSongHistoryId;
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("pref_list_history", songHistory);
    // Saves the queue id, the last song id, the index and the mode. MediaLibrary.restoreQueue
    // rebuilds the queue from the id and the mode and finds the song in it again.
    editor.putLong("song_list_id", PlayerState.currentListId);
    editor.putLong("song_id", PlayerState.playingSongId);
    editor.putInt("song_pos", PlayerState.currentIndex);
    editor.putInt("song_type", PlayerState.listType);
    editor.apply();
  }

  /**
   * Intents with no action are ignored. The shuffle and repeat toggles leave the switch and
   * refresh the widget, while every other case returns at once.
   */
  private void handleAction(Intent intent) {
    if (intent == null || intent.getAction() == null) {
      return;
    }
    String action = intent.getAction();
    switch (action) {
      case "action_time_countdown":
        // The setting is stored in minutes, and the timer takes seconds.
        startSleepTimer(MediaUtils.getDefaultPreferences(this).getInt("pref_time_countdown", 0) * 60);
        return;
      case "action_play_shuffle_widget":
        // The new shuffle flag is the inverse of the saved one, and the shuffle order is rebuilt
        // to match it.
        boolean shuffleOn = !prefs.getBoolean("pref_shuffle", false);
        PlayerState.isShuffleOn = shuffleOn;
        prefs.edit().putBoolean("pref_shuffle", shuffleOn).apply();
        PlayerState.rebuildShuffleOrder();
        break;
      case "action_play_repeat_widget":
        // Repeat cycles through three states: off, then all (isRepeatAll, saved as
        // "pref_repeat_all"), then one (isRepeatOne as well), then back to off.
        if (PlayerState.isRepeatAll) {
          if (PlayerState.isRepeatOne) {
            PlayerState.isRepeatAll = false;
            PlayerState.isRepeatOne = false;
          } else {
            PlayerState.isRepeatOne = true;
          }
        } else {
          PlayerState.isRepeatAll = true;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlayerState.isRepeatOne);
        editor.putBoolean("pref_repeat_all", PlayerState.isRepeatAll);
        editor.apply();
        break;
      case "action_init_player":
        // Prepares the current song without starting it when the index is in range; a failure is
        // only logged.
        if (mediaPlayer == null) {
          mediaPlayer = new MediaPlayer();
        }
        if (!PlayerState.queue.isEmpty() && PlayerState.currentIndex >= 0 && PlayerState.currentIndex < PlayerState.queue.size()) {
          try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              mediaPlayer.setDataSource(this, ContentUris.withAppendedId(
                      MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                      PlayerState.queue.get(PlayerState.currentIndex).getId()));
            } else {
              mediaPlayer.setDataSource(PlayerState.queue.get(PlayerState.currentIndex).getPath());
            }
            mediaPlayer.prepare();
          } catch (Exception e) {
            Logger.log(e.toString());
          }
        }
        return;
      case "action_stop":
        stop();
        return;
      case "action_pause":
        pause();
        return;
      case "action_play":
        // The shuffle order is rebuilt before each play request.
        PlayerState.rebuildShuffleOrder();
        play();
        return;
      case "action_play_shuffle":
        // The list id comes from the intent, with 0 when the extra is missing, and is saved with
        // the history by saveHistory.
        PlayerState.currentListId = intent.getLongExtra("song_list_id", 0);
        playShuffled();
        return;
      case "action_next":
        playNext();
        return;
      case "action_previous":
        playPrevious();
        return;
      default:
        return;
    }
    // only the widget's shuffle/repeat toggles refresh the widget here
    updateWidget();
  }
}

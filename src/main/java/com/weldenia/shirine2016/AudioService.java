package com.weldenia.shirine2016;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the playlist that the bound screen hands over, one track at a time, with MediaPlayer.
 * The screens send it the play, pause, stop, previous and next actions and follow it through the
 * broadcasts below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION_PLAY = "com.weldenia.shirine2016.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.weldenia.shirine2016.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.weldenia.shirine2016.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.weldenia.shirine2016.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.weldenia.shirine2016.audio.action.NEXT";
	private static final String ACTION_PLAY_IF_PAUSED = "com.weldenia.shirine2016.audio.action.PLAY_IF_PAUSED";

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean streaming;
	private boolean autoPlay;
	private int playerType;
	// The cache that the screens fill: a downloaded track plays from its cache file.
	private AudioCacheService cache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = binder instanceof LocalBinder ? (AudioCacheService) ((LocalBinder) binder).getService() : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent("com.weldenia.shirine2016.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", playerType);
			if (ACTION_PLAY.equals(action)) {
				play(intent.getIntExtra("com.weldenia.shirine2016.extra.TRACK_INDEX", -1));
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.moveToPrevious()) {
					load();
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.moveToNext(TrackChangeReason.MANUAL)) {
					load();
				}
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				AudioItem item = intent.getParcelableExtra("com.weldenia.shirine2016.extra.AUDIO_ITEM");
				if (state == PlaybackState.Paused && item != null && currentItem != null && item.getUri().equals(currentItem.getUri())) {
					resume();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Plays the track at index. A paused or playing track asked for again is resumed or left
	 * playing rather than started over.
	 */
	private void play(int index) {
		// A screen whose playlist has no current track asks for -1: play starts the play order.
		if (playlist != null && index == -1 && !playlist.hasIndex(playlist.getCurrentIndex()) && playlist.moveToNext(TrackChangeReason.MANUAL)) {
			index = playlist.getCurrentIndex();
		}
		if (playlist == null || !playlist.hasIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (state != PlaybackState.Stopped && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		load();
	}

	/**
	 * Opens the playlist's current item: an asset from the playlist's folder, anything else from
	 * its URI.
	 */
	private void load() {
		release();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		String title = currentItem.getTitle();
		nowPlayingText = title != null && title.length() > 0 ? title : currentItem.getUri();
		broadcast(new Intent("com.weldenia.shirine2016.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT", nowPlayingText));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = !currentItem.isAsset();
			if (currentItem.isAsset()) {
				String path = currentItem.getUri();
				String folder = playlist.getFolder();
				if (folder != null && !"".equals(folder)) {
					path = folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (cache != null && cache.isDownloaded(currentItem.getUri())) {
				streaming = false;
				player.setDataSource(cache.getFilePath(currentItem.getUri()));
			} else {
				player.setDataSource(currentItem.getUri());
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			fail();
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail() {
		release();
		setState(PlaybackState.Stopped);
		broadcast(new Intent("com.weldenia.shirine2016.broadcast.ERROR").putExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE", "Unable to play " + nowPlayingText));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		resume();
	}

	/**
	 * The playlist decides what follows the track from its play order and repeat mode; where it
	 * cannot move on, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(TrackChangeReason.END_OF_TRACK)) {
			load();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		broadcast(new Intent("com.weldenia.shirine2016.broadcast.STATE_CHANGED").putExtra("com.weldenia.shirine2016.extra.STATE", newState.name())
				.putExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Adopts the playlist just set: it takes the service's playback state.
	 */
	public void notifyPlaylistChanged() {
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
	}

	/**
	 * The screens clear this when the user acts and their service connections set it when they
	 * hand over a playlist; isAutoplayEnabled reads it for the autostart test.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isAutoplayEnabled() {
		return autoPlay;
	}

	/** True while nothing is playing, paused or being prepared. */
	public boolean shouldStartPlaying() {
		return state == PlaybackState.Stopped;
	}

	public boolean isIdle() {
		return shouldStartPlaying();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public PlaybackState getState() {
		return getPlaybackState();
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True when the current track comes from its URI rather than the app's assets. */
	public boolean isStreaming() {
		return streaming;
	}

	/** True once the current track is prepared, so its position and duration can be read. */
	public boolean hasCurrentTrack() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public boolean hasTrack() {
		return hasCurrentTrack();
	}

	public boolean isPrepared() {
		return hasCurrentTrack();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public String getTrackTitle() {
		return getNowPlayingText();
	}

	/** In milliseconds, -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasCurrentTrack() ? player.getCurrentPosition() : -1;
	}

	public int getPosition() {
		return getCurrentPosition();
	}

	public int getDuration() {
		return hasCurrentTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasCurrentTrack()) {
			player.seekTo(position);
			broadcast(new Intent("com.weldenia.shirine2016.broadcast.POSITION_CHANGED").putExtra("com.weldenia.shirine2016.extra.SEEK_POSITION", position));
		}
	}

	public void seek(int position) {
		seekTo(position);
	}

	public void setPosition(int position) {
		seekTo(position);
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}
}

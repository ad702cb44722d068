package com.dalrimex.btplayerfree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalrimex.btplayerlib.PlaylistDbAdapter;
import com.dalrimex.btplayerlib.TabbedPActivity;
import com.dalrimex.btplayerlib.stream.MessageType;
import com.dalrimex.btplayerlib.stream.ServerSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the queue, the rows of the current playlist, on the app's one player, and tells the
 * started PlaybackActivity instances of each change of state or song.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {
	private static final String TAG = "PlaybackService";

	/** State bits. The finish action and the shuffle mode sit above them. */
	public static final int FLAG_PLAYING = 0x1;
	public static final int FLAG_NO_MEDIA = 0x2;
	public static final int FLAG_EMPTY_QUEUE = 0x8;
	public static final int SHIFT_FINISH = 4;
	public static final int MASK_FINISH = 0x7 << SHIFT_FINISH;
	public static final int SHIFT_SHUFFLE = 7;
	public static final int MASK_SHUFFLE = 0x1 << SHIFT_SHUFFLE;

	/** Finish actions: what follows the end of a song. */
	public static final int FINISH_STOP = 0;
	public static final int FINISH_REPEAT = 1;
	public static final int FINISH_REPEAT_CURRENT = 2;
	public static final int FINISH_STOP_CURRENT = 3;
	public static final int FINISH_RANDOM = 4;
	public static final int FINISH_ACTIONS = 5;

	public static MediaPlayer mMediaPlayer = new MediaPlayer();
	/** The song loaded in mMediaPlayer. */
	public static Song mCurrentSong;

	static final ArrayList<PlaybackActivity> sActivities = new ArrayList<PlaybackActivity>();
	private static FullPlaybackActivity sShareActivity;
	private static PlaybackService sInstance;

	private final ArrayList<Song> mQueue = new ArrayList<Song>();
	/** Play order: indexes into mQueue, shuffled while shuffle is on. */
	private int[] mOrder = new int[0];
	/** Index into mOrder of the current song, or -1 when it is not from the queue. */
	private int mPosition = -1;
	private int mState;
	/** Whether mCurrentSong is prepared in mMediaPlayer. */
	private boolean mLoaded;
	private final Random mRandom = new Random();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean hasInstance() {
		return sInstance != null;
	}

	/**
	 * The running service. When none runs it is started, and is there once Android has created it.
	 */
	public static PlaybackService get(Context context) {
		if (sInstance == null) {
			context.startService(new Intent(context, PlaybackService.class));
		}
		return sInstance;
	}

	static void addActivity(PlaybackActivity activity) {
		sActivities.add(activity);
		if (activity instanceof FullPlaybackActivity) {
			sShareActivity = (FullPlaybackActivity) activity;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		refresh();
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int getState() {
		return mState;
	}

	public static int finishAction(int state) {
		return (state & MASK_FINISH) >> SHIFT_FINISH;
	}

	public static int shuffleMode(int state) {
		return (state & MASK_SHUFFLE) >> SHIFT_SHUFFLE;
	}

	/**
	 * Reads the queue again and tells the activities the state and the song.
	 */
	public void refresh() {
		reloadQueue();
		if (mCurrentSong == null && mOrder.length > 0) {
			mPosition = 0;
			mCurrentSong = mQueue.get(mOrder[0]);
		}
		broadcastSong(mCurrentSong);
		updateState(mState);
	}

	private void reloadQueue() {
		mQueue.clear();
		PlaylistDbAdapter playlist = new PlaylistDbAdapter(this).open();
		Cursor rows = playlist.fetchAllRows();
		int mediaIdColumn = rows.getColumnIndex(PlaylistDbAdapter.KEY_MEDIAID);
		while (rows.moveToNext()) {
			Song song = Song.fromId(getContentResolver(), rows.getLong(mediaIdColumn));
			if (song != null) {
				mQueue.add(song);
			}
		}
		rows.close();
		playlist.close();
		if (mOrder.length != mQueue.size()) {
			buildOrder();
		}
		findPosition();
	}

	private void buildOrder() {
		mOrder = new int[mQueue.size()];
		for (int i = 0; i < mOrder.length; i++) {
			mOrder[i] = i;
		}
		if (shuffleMode(mState) != 0) {
			TabbedPActivity.shuffleArray(mOrder);
		}
	}

	private void findPosition() {
		mPosition = -1;
		for (int i = 0; mCurrentSong != null && i < mOrder.length; i++) {
			if (mQueue.get(mOrder[i]).id == mCurrentSong.id) {
				mPosition = i;
			}
		}
	}

	/**
	 * Adds the no-music and empty-queue bits to the given state, keeps it and tells the activities.
	 */
	private int updateState(int state) {
		state &= FLAG_PLAYING | MASK_FINISH | MASK_SHUFFLE;
		if (Song.count(getContentResolver()) == 0) {
			state |= FLAG_NO_MEDIA;
		}
		if (mQueue.isEmpty() && finishAction(state) != FINISH_RANDOM) {
			state |= FLAG_EMPTY_QUEUE;
		}
		mState = state;
		for (final PlaybackActivity activity : new ArrayList<PlaybackActivity>(sActivities)) {
			final int newState = state;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.setState(newState);
				}
			});
		}
		return state;
	}

	private void broadcastSong(final Song song) {
		mCurrentSong = song;
		for (final PlaybackActivity activity : new ArrayList<PlaybackActivity>(sActivities)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.setSong(song);
				}
			});
		}
	}

	/**
	 * True while the app listens to another phone: the shared player is then that stream's.
	 */
	private static boolean listening() {
		return !FullPlaybackActivity.master && !FullPlaybackActivity.single;
	}

	/**
	 * The share-mode socket when listeners are connected to it, else null.
	 */
	private static ServerSocket sharingSocket() {
		ServerSocket socket = FullPlaybackActivity.serverSocket;
		return FullPlaybackActivity.master && socket != null && socket.numberOfConnectedThreads > 0 ? socket : null;
	}

	/**
	 * Loads the song into the player and plays it if asked. With listeners connected, it is
	 * prepared without starting and "6" goes to each listener: ServerSocket starts it once all
	 * are ready.
	 */
	private int load(Song song, boolean play) {
		broadcastSong(song);
		mLoaded = false;
		if (song == null || listening()) {
			return updateState(mState & ~FLAG_PLAYING);
		}
		ServerSocket socket = sharingSocket();
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setDataSource(song.path);
			if (socket != null) {
				FullPlaybackActivity.streamAllowed = false;
			}
			mMediaPlayer.prepare();
			mLoaded = true;
			if (socket != null) {
				byte[] reset = "6".getBytes();
				for (int i = 0; i < socket.numberOfConnectedThreads; i++) {
					socket.writeCommand(i, reset);
				}
				mHandler.postDelayed(new TotalSender(song), 1000);
				play = true;
			} else if (play) {
				mMediaPlayer.start();
			}
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Could not load " + song.path, e);
			play = false;
		}
		return updateState(play ? mState | FLAG_PLAYING : mState & ~FLAG_PLAYING);
	}

	/**
	 * Once the shared song has played for a whole tick, sends its duration to the listeners
	 * through FullPlaybackActivity's handler, apart from the "2" that started it.
	 */
	private class TotalSender implements Runnable {
		private final Song mSong;
		private boolean mSeenPlaying;

		TotalSender(Song song) {
			mSong = song;
		}

		public void run() {
			if (mSong != mCurrentSong || sharingSocket() == null || sShareActivity == null) {
				return;
			}
			if (mSeenPlaying && mMediaPlayer.isPlaying()) {
				sShareActivity.aHandler.obtainMessage(MessageType.SENDINGTOTAL.getValue(),
						mMediaPlayer.getDuration(), -1).sendToTarget();
				return;
			}
			mSeenPlaying = mMediaPlayer.isPlaying();
			mHandler.postDelayed(this, 1000);
		}
	}

	public int playPause() {
		boolean playing = (mState & FLAG_PLAYING) != 0;
		if (listening()) {
			return mState;
		}
		if (mCurrentSong == null) {
			return finishAction(mState) == FINISH_RANDOM ? load(Song.randomSong(getContentResolver(), mRandom), true) : mState;
		}
		if (!mLoaded) {
			return load(mCurrentSong, true);
		}
		ServerSocket socket = sharingSocket();
		if (socket != null) {
			if (playing) {
				socket.sendPauseAllToAll();
			} else {
				socket.sendResumeAllToAll();
			}
		} else if (playing) {
			mMediaPlayer.pause();
		} else {
			mMediaPlayer.start();
		}
		return updateState(playing ? mState & ~FLAG_PLAYING : mState | FLAG_PLAYING);
	}

	/**
	 * Moves delta songs through the queue, wrapping at its ends, and keeps playing if it played.
	 */
	private void move(int delta, boolean play) {
		reloadQueue();
		if (finishAction(mState) == FINISH_RANDOM && delta > 0) {
			load(Song.randomSong(getContentResolver(), mRandom), play);
		} else if (mOrder.length > 0) {
			mPosition = ((mPosition < 0 && delta < 0 ? 0 : mPosition) + delta + mOrder.length) % mOrder.length;
			load(mQueue.get(mOrder[mPosition]), play);
		}
	}

	public void nextSong() {
		move(1, (mState & FLAG_PLAYING) != 0);
	}

	public void previousSong() {
		move(-1, (mState & FLAG_PLAYING) != 0);
	}

	public void onCompletion(MediaPlayer mp) {
		if (listening()) {
			return;
		}
		switch (finishAction(mState)) {
		case FINISH_REPEAT_CURRENT:
			load(mCurrentSong, true);
			break;
		case FINISH_STOP_CURRENT:
			updateState(mState & ~FLAG_PLAYING);
			break;
		case FINISH_STOP:
			reloadQueue();
			if (mPosition < 0 || mPosition + 1 >= mOrder.length) {
				updateState(mState & ~FLAG_PLAYING);
				break;
			}
			// fall through: the queue has more songs
		default:
			move(1, true);
		}
	}

	/**
	 * Current position of the player in milliseconds.
	 */
	public int getPosition() {
		return mLoaded ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Seeks to progress per mille of the song's duration.
	 */
	public void seekToProgress(int progress) {
		if (mLoaded && mCurrentSong != null) {
			mMediaPlayer.seekTo((int) (mCurrentSong.duration * progress / 1000));
		}
	}

	/**
	 * Sets the finish action. Random with nothing playing and an empty queue plays a random song.
	 */
	public int setFinishAction(int action) {
		int state = updateState((mState & ~MASK_FINISH) | (action << SHIFT_FINISH));
		if (action == FINISH_RANDOM && mQueue.isEmpty() && (state & FLAG_PLAYING) == 0) {
			state = load(Song.randomSong(getContentResolver(), mRandom), true);
		}
		return state;
	}

	public int setShuffleMode(int mode) {
		mState = (mState & ~MASK_SHUFFLE) | (mode << SHIFT_SHUFFLE);
		buildOrder();
		findPosition();
		return updateState(mState);
	}
}

package com.dalrimex.btplayerfree;

import android.media.MediaPlayer;
import android.os.Looper;

import com.dalrimex.btplayerlib.PlaylistDbAdapter;
import com.dalrimex.btplayerlib.TabbedPActivity;
import com.dalrimex.btplayerlib.stream.StreamingMediaPlayer;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh start of the app's static state, as a new process would have,
 * and a queue of songs.
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static void freshProcess() {
		PlaybackService.sActivities.clear();
		if (PlaybackService.hasInstance()) {
			PlaybackService.get(RuntimeEnvironment.getApplication()).onDestroy();
		}
		PlaybackService.mMediaPlayer = new MediaPlayer();
		TabbedPActivity.masterMediaPlayer = PlaybackService.mMediaPlayer;
		PlaybackService.mCurrentSong = null;
		FullPlaybackActivity.master = false;
		FullPlaybackActivity.single = false;
		FullPlaybackActivity.serverSocket = null;
		FullPlaybackActivity.streamAllowed = true;
		FullPlaybackActivity.adapterExists = false;
		FullPlaybackActivity.postPassesOrNot = false;
		TabbedPActivity.master = false;
		TabbedPActivity.streamAllowed = true;
		StreamingMediaPlayer.slaveActivityContext = null;
		Start.registerMedia();
	}

	/** Adds songs to the device and to the queue; returns their media ids. */
	public static long[] queue(String... titles) {
		long[] ids = new long[titles.length];
		for (int i = 0; i < titles.length; i++) {
			ids[i] = queueSong(titles[i], "/music/" + titles[i] + ".mp3");
		}
		return ids;
	}

	/** Adds a song of three minutes at this path to the device and to the queue. */
	public static long queueSong(String title, String path) {
		long id = Start.addSong(title, "Artist " + title, "Album " + title, 180000, path);
		PlaylistDbAdapter playlist = new PlaylistDbAdapter(RuntimeEnvironment.getApplication()).open();
		playlist.insertRow(title, "Artist " + title, Long.toString(id), "03:00", path);
		playlist.close();
		return id;
	}

	/** Whether the now-playing screen is in standard mode. */
	public static boolean single() {
		return FullPlaybackActivity.single;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

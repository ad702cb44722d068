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
		PlaylistDbAdapter playlist = new PlaylistDbAdapter(RuntimeEnvironment.getApplication()).open();
		for (int i = 0; i < titles.length; i++) {
			String path = "/music/" + titles[i] + ".mp3";
			ids[i] = Start.addSong(titles[i], "Artist " + titles[i], "Album " + titles[i], 180000 + i * 1000, path);
			playlist.insertRow(titles[i], "Artist " + titles[i], Long.toString(ids[i]), "03:00", path);
		}
		playlist.close();
		return ids;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

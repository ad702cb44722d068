package com.dalrimex.btplayerfree;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalrimex.stubs.MediaProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which plays Android's part: the media provider holds the
 * songs of the list file named on the command line (title, artist, album, duration in ms and
 * path per line, tab-separated), the player knows those paths, and PlaybackService is created
 * when the activity starts it. Prints what the now-playing screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("songs", args[0]);
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	/** Registers the media provider stand-in for the authority "media". */
	public static void registerMedia() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
	}

	/** Puts a song on the device: the media provider and the player know it. */
	public static long addSong(String title, String artist, String album, long duration, String path) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.ALBUM, album);
		values.put(MediaStore.Audio.Media.DURATION, duration);
		values.put(MediaStore.Audio.Media.DATA, path);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
		Application app = RuntimeEnvironment.getApplication();
		return Long.parseLong(app.getContentResolver()
				.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
	}

	/** Launches the now-playing screen through its whole start, creating the service it starts. */
	public static FullPlaybackActivity launch() {
		ActivityController<FullPlaybackActivity> controller = Robolectric.buildActivity(FullPlaybackActivity.class).create().start();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null && !PlaybackService.hasInstance()) {
			Robolectric.setupService(PlaybackService.class);
		}
		controller.resume().visible();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void start() throws Exception {
		registerMedia();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("songs")))) {
			String[] song = line.split("\t");
			if (song.length == 5) {
				addSong(song[0], song[1], song[2], Long.parseLong(song[3]), song[4]);
			}
		}
		FullPlaybackActivity activity = launch();
		for (int id : new int[] { R.id.title, R.id.artist, R.id.album, R.id.elapsed, R.id.duration }) {
			System.out.println(activity.getResources().getResourceEntryName(id) + ": "
					+ ((TextView) activity.findViewById(id)).getText());
		}
		printOverlay(activity.getWindow().getDecorView());
	}

	private static void printOverlay(View view) {
		// The overlay is the one text view that the layout does not hold.
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printOverlay(group.getChildAt(i));
			}
		} else if (view instanceof TextView && view.getId() == View.NO_ID && view.getVisibility() == View.VISIBLE
				&& view.getClass() == TextView.class) {
			System.out.println("overlay: " + ((TextView) view).getText());
		}
	}
}

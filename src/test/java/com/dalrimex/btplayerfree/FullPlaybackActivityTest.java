/*
 * Drives the now-playing screen under Robolectric and checks both what it shows and what the
 * static PlaybackService player does after clicks, keys, menu items and faked song ends. Each test
 * first resets the app's static state with TestSupport.freshProcess. It then queues songs with
 * TestSupport.queue, which stores each title at /music/<title>.mp3 with a three-minute length, and
 * opens the screen with Start.launch so the service exists. The helpers read a view's text (text),
 * the drawable resource an image button was built from (image), and the path last given to the
 * shared player (plays). Much of the screen's work is posted to the main looper, so tests call
 * TestSupport.idle before asserting.
 */
package com.dalrimex.btplayerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrimex.btplayerlib.TabbedPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullPlaybackActivityTest {

	@Before
	public void setUp() {
		// Static fields such as the player, the current song and the mode flags would otherwise
		// carry over from the previous test.
		TestSupport.freshProcess();
	}

	private static String text(FullPlaybackActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(FullPlaybackActivity activity, int id) {
		// Icons are compared by the resource id the drawable was created from, not by pixels.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean plays(String title) {
		// Matches the path TestSupport.queue gives each title, so plays("Two") holds when the
		// player's data source is /music/Two.mp3.
		return shadowOf(PlaybackService.mMediaPlayer).getDataSource().equals(DataSource.toDataSource("/music/" + title + ".mp3"));
	}

	@Test
	public void launcherStartsWithResourcesPackaged() {
		FullPlaybackActivity activity = Start.launch();
		assertTrue(activity.findViewById(R.id.cover_view) instanceof CoverView);
		// A height above zero shows the layout was measured, which the visible step inside
		// Start.launch brings about.
		assertTrue(activity.findViewById(R.id.cover_view).getHeight() > 0);
		assertNotNull(activity.font);
		assertEquals(activity.font, ((TextView) activity.findViewById(R.id.title)).getTypeface());
		assertTrue(PlaybackService.hasInstance());
	}

	@Test
	public void launcherShowsTheQueuedSong() {
		TestSupport.queue("One", "Two");
		FullPlaybackActivity activity = Start.launch();
		assertEquals("One", text(activity, R.id.title));
		assertEquals("Artist One", text(activity, R.id.artist));
		assertEquals("Album One", text(activity, R.id.album));
		// Every queued song lasts 180000 ms, which is shown as 03:00.
		assertEquals("03:00", text(activity, R.id.duration));
	}

	@Test
	public void playPauseNextAndPreviousMoveThroughTheQueue() {
		TestSupport.queue("One", "Two", "Three");
		FullPlaybackActivity activity = Start.launch();
		activity.findViewById(R.id.play_pause).performClick();
		assertTrue(PlaybackService.mMediaPlayer.isPlaying());
		assertTrue(plays("One"));
		assertEquals(R.drawable.pause, image(activity, R.id.play_pause));

		activity.findViewById(R.id.next).performClick();
		// Idling lets the posted song change run before the title is read.
		TestSupport.idle();
		assertEquals("Two", text(activity, R.id.title));
		assertTrue(plays("Two"));
		assertTrue(PlaybackService.mMediaPlayer.isPlaying());

		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		activity.findViewById(R.id.next).performClick();
		TestSupport.idle();
		// Expecting One means the right key and the click together move two songs on from Two in a
		// three-song queue: Two, Three, then round to One.
		assertEquals("One", text(activity, R.id.title));

		activity.findViewById(R.id.previous).performClick();
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		TestSupport.idle();
		// The previous click and the left key step back two from One, wrapping to Three and then
		// landing on Two.
		assertEquals("Two", text(activity, R.id.title));

		activity.findViewById(R.id.play_pause).performClick();
		assertFalse(PlaybackService.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.play, image(activity, R.id.play_pause));
	}

	@Test
	public void finishActionsPickWhatFollowsTheEnd() {
		TestSupport.queue("One", "Two");
		FullPlaybackActivity activity = Start.launch();
		PlaybackService service = PlaybackService.get(activity);
		// The end-action button cycles through these five icons in this order, one step per click;
		// after the fifth click it is back at the first.
		int[] images = { R.drawable.repeat_inactive, R.drawable.repeat_active, R.drawable.repeat_current_active,
			R.drawable.stop_current_active, R.drawable.random_active };
		// After "Two", the last song: stop, first song, "Two" again, stop, a library song.
		String[] next = { null, "One", "Two", null, "" };
		// Each round checks the icon of the current action, plays Two, fakes its end through the
		// completion listener, then clicks to move to the next action.
		for (int action = 0; action < 5; action++) {
			assertEquals(images[action], image(activity, R.id.end_action));
			playFrom(service, "Two");
			shadowOf(PlaybackService.mMediaPlayer).invokeCompletionListener();
			TestSupport.idle();
			if (next[action] == null) {
				// A null entry means playback must have stopped, seen through the FLAG_PLAYING bit
				// of getState.
				assertEquals(0, service.getState() & PlaybackService.FLAG_PLAYING);
			} else {
				assertTrue(PlaybackService.mMediaPlayer.isPlaying());
				// The empty string in the last entry matches any title, so for that action any
				// library song that plays passes.
				assertTrue(PlaybackService.mCurrentSong.title.startsWith(next[action]));
			}
			activity.findViewById(R.id.end_action).performClick();
		}
		assertEquals(R.drawable.repeat_inactive, image(activity, R.id.end_action));

		// Stop at the end of the queue goes on while songs are left.
		playFrom(service, "One");
		shadowOf(PlaybackService.mMediaPlayer).invokeCompletionListener();
		assertEquals("Two", PlaybackService.mCurrentSong.title);
		assertTrue(PlaybackService.mMediaPlayer.isPlaying());
	}

	/**
	 * Relies on nextSong wrapping round the queue; the title must be in the queue, or this loop
	 * never ends.
	 */
	private static void playFrom(PlaybackService service, String title) {
		while (!title.equals(PlaybackService.mCurrentSong.title)) {
			service.nextSong();
		}
		if (!PlaybackService.mMediaPlayer.isPlaying()) {
			service.playPause();
		}
	}

	@Test
	public void shuffleButtonCyclesAndItsMenuSetsTheMode() {
		TestSupport.queue("One", "Two", "Three", "Four");
		FullPlaybackActivity activity = Start.launch();
		View shuffle = activity.findViewById(R.id.shuffle);
		shuffle.performClick();
		assertEquals(R.drawable.shuffle_active, image(activity, R.id.shuffle));
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (int i = 0; i < 4; i++) {
			activity.nextSong();
			seen.add(PlaybackService.mCurrentSong.title);
		}
		// Four steps through a four-song queue reaching four different titles shows shuffle
		// reaches each song once before any repeats.
		assertEquals(4, seen.size());

		// The long click must be handled, as it opens the context menu the next two calls answer.
		assertTrue(shuffle.performLongClick());
		activity.onContextItemSelected(new RoboMenuItem(100));
		// Menu item 100 turns shuffle off; item 204 changes the end action to the one shown by
		// random_active.
		assertEquals(R.drawable.shuffle_inactive, image(activity, R.id.shuffle));
		activity.onContextItemSelected(new RoboMenuItem(204));
		assertEquals(R.drawable.random_active, image(activity, R.id.end_action));
	}

	@Test
	public void emptyQueueOverlayTapPlaysRandomLibrarySongs() {
		// The song exists only in the media provider, so the queue is empty and the overlay shows
		// empty_queue.
		Start.addSong("Library song", "Artist", "Album", 120000, "/music/library.mp3");
		FullPlaybackActivity activity = Start.launch();
		TextView overlay = findOverlay(activity);
		assertEquals(activity.getString(R.string.empty_queue), overlay.getText().toString());
		overlay.performClick();
		TestSupport.idle();
		assertTrue(PlaybackService.mMediaPlayer.isPlaying());
		assertEquals("Library song", text(activity, R.id.title));
		assertEquals(View.GONE, overlay.getVisibility());
		// Tapping the overlay both starts a library song and switches the end action to random.
		assertEquals(R.drawable.random_active, image(activity, R.id.end_action));
	}

	@Test
	public void noSongsOnTheDeviceShowsNoSongs() {
		FullPlaybackActivity activity = Start.launch();
		assertEquals(activity.getString(R.string.no_songs), findOverlay(activity).getText().toString());
	}

	private static TextView findOverlay(FullPlaybackActivity activity) {
		android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
		// Takes the last child of the content view, so it relies on the overlay being added after
		// the layout.
		return (TextView) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void seekBarSeeksPerMille() {
		TestSupport.queue("One");
		FullPlaybackActivity activity = Start.launch();
		activity.findViewById(R.id.play_pause).performClick();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
		// Progress counts in thousandths of the song: 500 of a 180000 ms song is 180000 * 500 /
		// 1000 = 90000 ms.
		activity.onProgressChanged(bar, 500, true);
		TestSupport.idle();
		assertEquals(90000, PlaybackService.mMediaPlayer.getCurrentPosition());
		activity.onResume();
		// After onResume rereads the position, the bar is back at 500 and 90000 ms shows as 01:30.
		assertEquals(500, bar.getProgress());
		assertEquals("01:30", text(activity, R.id.elapsed));
	}

	@Test
	public void coverPressAndLongPressRunTheChosenActions() {
		TestSupport.queue("One", "Two");
		// The actions are saved before launch so the screen reads them when it starts.
		PlaybackService.getSettings(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("cover_press_action", "NextSong").putString("cover_longpress_action", "Library").commit();
		FullPlaybackActivity activity = Start.launch();
		activity.findViewById(R.id.cover_view).performClick();
		TestSupport.idle();
		assertEquals("Two", text(activity, R.id.title));
		activity.findViewById(R.id.cover_view).performLongClick();
		// The long press is checked through the next activity the screen started.
		assertEquals(TabbedPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void coverPressTogglesTheControlsByDefaultAndEnterSavesThem() {
		FullPlaybackActivity activity = Start.launch();
		View controls = activity.findViewById(R.id.controls_bottom);
		activity.findViewById(R.id.cover_view).performClick();
		// With no action set, a cover press hides the bottom controls; the Enter key-up shows them
		// again.
		assertEquals(View.GONE, controls.getVisibility());
		activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(View.VISIBLE, controls.getVisibility());
		activity.findViewById(R.id.cover_view).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		shadowOf(activity.mLooper).idle();
		// The setting is read only after both the main looper and the activity's own mLooper have
		// run, since saving the hidden state passes through them.
		assertFalse(PlaybackService.getSettings(activity).getBoolean("visible_controls", true));
	}

	@Test
	public void optionsMenuAndTopButtonsOpenTheirScreens() {
		FullPlaybackActivity activity = Start.launch();
		String[] expected = { TabbedPActivity.class.getName(), MoreGamesActivity.class.getName(),
			PreferencesActivity.class.getName() };
		// Each menu item id opens the activity at the same index in expected.
		int[] items = { 3, 1225, 6 };
		for (int i = 0; i < items.length; i++) {
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(items[i])));
			assertEquals(expected[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		activity.onOptionsItemSelected(new RoboMenuItem(1134));
		AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 1134 opens a dialog listing three choices.
		assertEquals(3, modes.getListView().getCount());

		activity.findViewById(R.id.button_about_us_now_playing).performClick();
		assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.button_skins_normal).performClick();
		assertEquals(SkinsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.button_more_apps_now_playing).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The search key is reported as not handled even though it starts the library screen.
		assertFalse(activity.onSearchRequested());
		assertEquals(TabbedPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeQuitting() {
		FullPlaybackActivity activity = Start.launch();
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quit from Bluetooth Music Player?", shadowOf(dialog).getMessage().toString());
		// Back only shows the confirmation; the activity keeps running until the dialog is
		// answered.
		assertFalse(activity.isFinishing());
	}
}

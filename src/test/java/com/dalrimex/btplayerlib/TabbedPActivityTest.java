/*
 * Tests the library and playlist screen shared with the free app. Setup puts three songs on the
 * device: A2 and A1 by Artist A, then B1 by Artist B, inserted in that order. open() launches the
 * screen, answers the dialog it shows on start with item 2, and finds the library (list2) and
 * playlist (list1). Playlist rows are read back through PlaylistDbAdapter, and playback is checked
 * on the static masterMediaPlayer, which freshProcess sets to the same player PlaybackService
 * uses. Taps and context-menu picks are faked with adapter views and RoboMenuItem.
 */
package com.dalrimex.btplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalrimex.btplayerfree.R;
import com.dalrimex.btplayerfree.Start;
import com.dalrimex.btplayerfree.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TabbedPActivityTest {
	private TabbedPActivity activity;
	private ListView library;
	private ListView playlist;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		Start.addSong("A2", "Artist A", "Album", 150000, "/music/A2.mp3");
		// A1 is inserted second, so its media id is 2, as the playlist row later shows; its 185000
		// ms shows as 03:05.
		Start.addSong("A1", "Artist A", "Album", 185000, "/music/A1.mp3");
		Start.addSong("B1", "Artist B", "Album", 120000, "/music/B1.mp3");
	}

	private void open() {
		activity = Robolectric.setupActivity(TabbedPActivity.class);
		// The screen opens with a dialog; each test picks its item at index 2 so the lists are
		// reachable.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		library = (ListView) activity.findViewById(R.id.list2);
		playlist = (ListView) activity.findViewById(R.id.list1);
	}

	private static View row(ListView list, int position) {
		// Builds the row straight from the adapter, so no laid-out list children are needed.
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(ListView list, int position) {
		// Passes the row view, position and adapter item id, as a real tap would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	private static boolean plays(String path) {
		// Holds only when the player is playing and its data source is this path.
		return TabbedPActivity.masterMediaPlayer.isPlaying()
				&& DataSource.toDataSource(path).equals(shadowOf(TabbedPActivity.masterMediaPlayer).getDataSource());
	}

	private Cursor rows() {
		return new PlaylistDbAdapter(activity).open().fetchAllRows();
	}

	private void contextItem(ListView list, int position, int item) {
		final AdapterContextMenuInfo info = new AdapterContextMenuInfo(row(list, position), position, list.getAdapter().getItemId(position));
		ContextMenu menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, info);
		activity.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void libraryListsEachArtistOnceAndATappedSongJoinsThePlaylist() {
		open();
		// Three songs by two artists give two rows, one per artist.
		assertEquals(2, library.getAdapter().getCount());
		assertEquals("Artist A", ((TextView) row(library, 0).findViewById(R.id.libraryartist_artist)).getText().toString());
		click(library, 0);
		assertEquals("Artist: Artist A", ((TextView) activity.findViewById(R.id.librarylist_header)).getText().toString());
		// Inside Artist A the first row is A1 (03:05), though A2 was added first.
		assertEquals("03:05", ((TextView) row(library, 0).findViewById(R.id.librarysong_duration)).getText().toString());
		click(library, 0);
		Cursor rows = rows();
		assertTrue(rows.moveToFirst());
		assertEquals(1, rows.getCount());
		// Playlist columns: 1 title, 2 media id as text, 3 duration text, 4 path, 5 artist.
		assertEquals("A1", rows.getString(1));
		assertEquals("2", rows.getString(2));
		assertEquals("03:05", rows.getString(3));
		assertEquals("/music/A1.mp3", rows.getString(4));
		assertEquals("Artist A", rows.getString(5));
		assertEquals("A1", ((TextView) row(playlist, 0).findViewById(R.id.song_title)).getText().toString());

		activity.findViewById(R.id.buttonBack).performClick();
		assertEquals(2, library.getAdapter().getCount());
		// Back returns from the artist's songs to the list of all artists.
		assertEquals("All Artists", ((TextView) activity.findViewById(R.id.librarylist_header)).getText().toString());
	}

	@Test
	public void contextMenusAddAnArtistAndRemoveOneOrAll() {
		open();
		contextItem(library, 0, 2);
		// Item 2 on an artist row adds all that artist's songs: Artist A has two.
		assertEquals(2, rows().getCount());
		assertEquals(2, playlist.getAdapter().getCount());
		contextItem(playlist, 0, 0);
		Cursor rows = rows();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		// Item 0 removes only the pressed playlist row, leaving A2.
		assertEquals("A2", rows.getString(1));
		contextItem(library, 1, 2);
		assertEquals(2, rows().getCount());
		contextItem(playlist, 0, 1);
		// Item 1 on a playlist row clears the whole playlist.
		assertEquals(0, rows().getCount());
	}

	@Test
	public void playlistPlaysTapsNextWrapsPreviousStopsAndShufflesRounds() {
		PlaylistDbAdapter rows = new PlaylistDbAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		for (String song : new String[] { "A1", "A2", "B1" }) {
			rows.insertRow(song, "Artist", "1", "03:00", "/music/" + song + ".mp3");
		}
		open();
		click(playlist, 1);
		assertTrue(plays("/music/A2.mp3"));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getNotification(2206982);
		// Playing posts notification 2206982 with the title and "(playing)" as its ticker.
		assertEquals("A2 (playing)", posted.tickerText.toString());

		activity.findViewById(R.id.nextButton).performClick();
		assertTrue(plays("/music/B1.mp3"));
		activity.findViewById(R.id.nextButton).performClick();
		// From B1, the last row, next wraps to A1, the first.
		assertTrue(plays("/music/A1.mp3"));
		activity.findViewById(R.id.prevButton).performClick();
		// Previous on the first row stays on A1 instead of wrapping.
		assertTrue(plays("/music/A1.mp3"));

		// The button follows the player once a second.
		final android.widget.ToggleButton playPause = (android.widget.ToggleButton) activity.findViewById(R.id.playPauseButton);
		TestSupport.await(() -> playPause.isChecked());
		playPause.performClick();
		assertTrue(!TabbedPActivity.masterMediaPlayer.isPlaying());
		// Pausing updates the same notification's ticker to "(paused)".
		assertEquals("A1 (paused)", shadowOf(notifications).getNotification(2206982).tickerText.toString());
		activity.findViewById(R.id.playPauseButton).performClick();
		assertTrue(plays("/music/A1.mp3"));

		activity.findViewById(R.id.shuffleButton).performClick();
		Set<Object> round = new HashSet<Object>();
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.nextButton).performClick();
			round.add(shadowOf(TabbedPActivity.masterMediaPlayer).getDataSource());
		}
		// With shuffle on, three steps through three rows give three different songs.
		assertEquals(3, round.size());
	}

	@Test
	public void aNextSongThatFailsToLoadAfterTheLastEndsSaysSo() {
		PlaylistDbAdapter rows = new PlaylistDbAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		rows.insertRow("B1", "Artist B", "3", "02:00", "/music/B1.mp3");
		rows.insertRow("Gone", "Artist B", "4", "02:00", "/music/Gone.mp3");
		// Setting the second row's path to throw on load makes the move after B1 ends fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/Gone.mp3"), new IOException("no such file"));
		open();
		click(playlist, 0);
		shadowOf(TabbedPActivity.masterMediaPlayer).invokeCompletionListener();
		// The failure is reported by a toast, which may come later, so await polls for it.
		TestSupport.await(() -> ShadowToast.showedToast("Oups! Error during loading song, maybe you need to recreate playlist."));
	}

	@Test
	public void aRingingCallMutesThePlayerAndIdleRestoresIt() {
		PlaylistDbAdapter rows = new PlaylistDbAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		rows.insertRow("B1", "Artist B", "3", "02:00", "/music/B1.mp3");
		open();
		activity.findViewById(R.id.playPauseButton).performClick();
		assertTrue(plays("/music/B1.mp3"));
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		TestSupport.idle();
		// A ringing call mutes the player without stopping it; going back to idle restores volume
		// 1.
		assertEquals(0f, shadowOf(TabbedPActivity.masterMediaPlayer).getLeftVolume(), 0f);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		TestSupport.idle();
		assertEquals(1f, shadowOf(TabbedPActivity.masterMediaPlayer).getLeftVolume(), 0f);
	}

	@Test
	public void optionsMenuShowsTheInfoDialog() {
		open();
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(TabbedPActivity.SHOW_INFO_DIALOG)));
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The info dialog lists three entries.
		assertEquals(3, info.getListView().getCount());
	}
}

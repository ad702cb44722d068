/*
 * Checks the screens around playback: skin choice, the display-mode setting, the backup agent, the
 * test-layout screen, and the more-apps and about screens. Skin choices are stored in rows through
 * ScoreDBAdapter, and the now-playing and preferences screens read them back as background
 * drawables, which resource compares by resource id. A changed display mode is seen by a running
 * now-playing screen on restart, which then finishes and starts itself again. Every test begins
 * from TestSupport.freshProcess, so the database and static fields start empty.
 */
package com.dalrimex.btplayerfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	/**
	 * Opens a new adapter on the application context each time it is called.
	 */
	private static ScoreDBAdapter skins() {
		return new ScoreDBAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private static int resource(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void saveSkin(int radio) {
		SkinsActivity activity = Robolectric.setupActivity(SkinsActivity.class);
		activity.findViewById(radio).performClick();
		activity.findViewById(R.id.button1).performClick();
		assertTrue(activity.isFinishing());
		// A save must close the skins screen and return to the now-playing screen.
		assertEquals(FullPlaybackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedSkinsInsertThenUpdateRowOneAndDressTheScreens() {
		saveSkin(R.id.radio4);
		saveSkin(R.id.radio3);
		Cursor rows = skins().getAllWolf();
		// The second save updates row 1 in place rather than adding a row, so there is one row,
		// its id is 1, and column 1 holds the value stored for the later choice.
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals(1, rows.getInt(0));
		assertEquals(5, rows.getInt(1));

		FullPlaybackActivity nowPlaying = Start.launch();
		View root = ((ViewGroup) nowPlaying.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.slika_5, resource(root.getBackground()));
		SkinsActivity again = Robolectric.setupActivity(SkinsActivity.class);
		// A reopened skins screen checks the radio button of the saved choice.
		assertTrue(((android.widget.RadioButton) again.findViewById(R.id.radio3)).isChecked());
		PreferencesActivity settings = Robolectric.setupActivity(PreferencesActivity.class);
		assertEquals(R.drawable.slika_5, resource(settings.getListView().getBackground()));
	}

	@Test
	public void changedDisplayModeRestartsNowPlayingInTheOtherLayout() {
		ActivityController<FullPlaybackActivity> nowPlaying = Robolectric.buildActivity(FullPlaybackActivity.class).setup();
		View root = ((ViewGroup) nowPlaying.get().findViewById(android.R.id.content)).getChildAt(0);
		// With no skin saved, the now-playing screen uses slika_test as its background.
		assertEquals(R.drawable.slika_test, resource(root.getBackground()));

		PreferencesActivity settings = Robolectric.setupActivity(PreferencesActivity.class);
		((ListPreference) settings.findPreference("display_mode")).setValue("0");
		// Restarting the paused screen is what makes it compare the display mode it was built with
		// to the new setting.
		nowPlaying.pause().stop().restart().start();
		assertTrue(nowPlaying.get().isFinishing());
		// The finishing instance starts a fresh one, and this intent is used to build it.
		Intent restart = shadowOf(nowPlaying.get()).getNextStartedActivity();
		ActivityController<FullPlaybackActivity> other = Robolectric.buildActivity(FullPlaybackActivity.class, restart).setup();
		// The old instance and a rotation end no process: this test's process goes on.
		nowPlaying.destroy();
		root = ((ViewGroup) other.recreate().get().findViewById(android.R.id.content)).getChildAt(0);
		// In the other display mode the new layout has no background, even after recreation.
		assertEquals(null, root.getBackground());
	}

	@Test
	public void backupAgentBacksUpTheDefaultPreferences() throws Exception {
		// The manifest must name this class as the backup agent.
		assertEquals(PreferencesBackupAgent.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
		PreferencesBackupAgent agent = Robolectric.setupBackupAgent(PreferencesBackupAgent.class);
		// Robolectric runs no backup, so the test reads the helper that the agent registered.
		Field helpers = agent.getDispatcher().getClass().getDeclaredField("mHelpers");
		helpers.setAccessible(true);
		// The agent's helpers are held in a map keyed by name; this one is under "prefs".
		Object helper = ((Map<?, ?>) helpers.get(agent.getDispatcher())).get("prefs");
		Field files = SharedPreferencesBackupHelper.class.getDeclaredField("mPrefGroups");
		files.setAccessible(true);
		// The helper covers exactly one preferences file: the app's default shared preferences.
		assertArrayEquals(new String[] { PreferenceManager.getDefaultSharedPreferencesName(agent) }, (String[]) files.get(helper));
	}

	@Test
	public void testScreenWritesRowTwoOnlyWhenItExists() {
		Test_layout_Activity test = Robolectric.setupActivity(Test_layout_Activity.class);
		test.findViewById(R.id.radio0).performClick();
		// With the table empty, choosing radio0 writes no row.
		assertEquals(0, skins().getAllWolf().getCount());
		ScoreDBAdapter rows = skins();
		rows.insertWolf(3, 1, 1);
		rows.insertWolf(4, 1, 1);
		// The two inserts become rows 1 and 2, and choosing radio1 rewrites row 2.
		test.findViewById(R.id.radio1).performClick();
		Cursor two = skins().getWolf(2);
		assertEquals(1, two.getInt(1));
		assertEquals(1, two.getInt(2));
		assertEquals(2, two.getInt(3));
		// Row 2 now reads 1, 1, 2, while row 1 keeps the 3 it was inserted with.
		assertEquals(3, skins().getWolf(1).getInt(1));
	}

	@Test
	public void moreAppsAndAboutButtonsOpenTheStoreWebsitesAndMail() {
		MoreGamesActivity games = Robolectric.setupActivity(MoreGamesActivity.class);
		int[] buttons = { R.id.button_moreGames_Poker, R.id.button_moreGames_TicTacToe, R.id.button_moreGames_SlideThisPuzzle };
		String[] searches = { "Bluetooth Poker", "Tic Tac Toe", "Slide This Puzzle" };
		for (int i = 0; i < buttons.length; i++) {
			games.findViewById(buttons[i]).performClick();
			Intent search = shadowOf(games).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, search.getAction());
			assertEquals("market", search.getData().getScheme());
			// Each button opens a market search whose q parameter is the matching entry of
			// searches.
			assertEquals(searches[i], search.getData().getQueryParameter("q"));
		}

		AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
		about.findViewById(R.id.button_dalrimex_logo).performClick();
		assertEquals("www.dalrimex.example", shadowOf(about).getNextStartedActivity().getData().getHost());
		about.findViewById(R.id.button_website_dalrimex).performClick();
		assertEquals("www.dalrimex.example", shadowOf(about).getNextStartedActivity().getData().getHost());
		about.findViewById(R.id.button_website_analytix).performClick();
		assertEquals("www.analytix.example", shadowOf(about).getNextStartedActivity().getData().getHost());
		about.findViewById(R.id.dragomirovEmailTextView).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		// The mail text view starts a mailto intent through ACTION_SENDTO instead of opening a
		// page.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:dragomirov@dalrimex.example", mail.getDataString());
	}
}

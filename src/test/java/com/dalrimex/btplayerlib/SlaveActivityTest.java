/*
 * Checks the listening screen of a device that follows another phone's playback. The test writes
 * the connected device, song and duration into the GlobalState application object, and the three
 * SLAVE_UPDATE broadcasts make the screen read them into its text views. It then checks that mute
 * sets the shared player's volume to 0 and back to 1. Finally it checks that back only asks before
 * disconnecting, while the disconnect button finishes the screen and returns the now-playing
 * screen to standard mode.
 */
package com.dalrimex.btplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalrimex.btplayerfree.FullPlaybackActivity;
import com.dalrimex.btplayerfree.PlaybackService;
import com.dalrimex.btplayerfree.R;
import com.dalrimex.btplayerfree.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SlaveActivityTest {

	@Before
	public void setUp() {
		TestSupport.freshProcess();
	}

	@Test
	public void listenScreenShowsTheMastersSongMutesAndDisconnects() {
		SlaveActivity slave = Robolectric.setupActivity(SlaveActivity.class);
		GlobalState state = (GlobalState) slave.getApplication();
		state.setConnectedTo("Master phone");
		state.setCurrentSong("Shared song");
		state.setDuration(125000);
		slave.sendBroadcast(new Intent(FullPlaybackActivity.SLAVE_UPDATECONNECTTO));
		slave.sendBroadcast(new Intent(FullPlaybackActivity.SLAVE_UPDATESONG));
		slave.sendBroadcast(new Intent(FullPlaybackActivity.SLAVE_UPDATEDURATION));
		// Idling delivers the broadcasts to the screen's receivers before the views are read.
		TestSupport.idle();
		assertEquals("Master phone", ((TextView) slave.findViewById(R.id.slave_connecttovalue)).getText().toString());
		assertEquals("Shared song", ((TextView) slave.findViewById(R.id.slave_songvalue)).getText().toString());
		final TextView time = (TextView) slave.findViewById(R.id.slave_positionvalue);
		// 125000 ms shows as 02:05; the position line changes after the broadcasts, so await polls
		// it while running the looper.
		TestSupport.await(() -> time.getText().toString().equals("00:00/02:05"));

		slave.findViewById(R.id.slave_buttonmute).performClick();
		// Muting zeroes the left volume of the same static player PlaybackService uses; a second
		// click restores it to 1.
		assertEquals(0f, shadowOf(PlaybackService.mMediaPlayer).getLeftVolume(), 0f);
		slave.findViewById(R.id.slave_buttonmute).performClick();
		assertEquals(1f, shadowOf(PlaybackService.mMediaPlayer).getLeftVolume(), 0f);

		slave.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you want to disconnect?", shadowOf(dialog).getMessage().toString());
		assertFalse(slave.isFinishing());
		slave.findViewById(R.id.slave_buttondisconnect).performClick();
		assertTrue(slave.isFinishing());
		// Disconnecting clears the follower state, so FullPlaybackActivity.single is true again.
		assertTrue(TestSupport.single());
	}
}

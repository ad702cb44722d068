/*
 * Base for now-playing screens: each instance runs its own worker thread, registers with
 * PlaybackService while started, and receives state and song through setState and setSong, which
 * the service posts onto the UI thread. Clicks, cover actions and context-menu picks go to the
 * service. Play/pause, shuffle and finish-action changes feed the state the service returns
 * straight back into setState, so their buttons redraw at once. Subclasses fill the button and
 * cover fields; each is checked for null before use, so a layout can leave any of them out.
 */
package com.dalrimex.btplayerfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.dalrimex.btplayerlib.TabbedPActivity;

/**
 * Base of the now-playing screen: follows PlaybackService's state and song and sends it the
 * user's commands.
 */
public abstract class PlaybackActivity extends Activity implements Handler.Callback, View.OnClickListener {
	/**
	 * onContextItemSelected tells menu ids apart by range: MENU_FINISH + i is finish action i, and
	 * MENU_SHUFFLE + mode is a shuffle mode. The shuffle ids must stay below 200, and
	 * MENU_SETTINGS below 100.
	 */
	private static final int MENU_SETTINGS = 6;
	private static final int MENU_SHUFFLE = 100;
	private static final int MENU_FINISH = 200;

	/** Looper of a worker thread, for work off the UI thread. */
	protected Looper mLooper;
	protected Handler mHandler;
	protected Handler mUiHandler;

	protected int mState;
	protected CoverView mCoverView;
	protected ImageButton mPlayPauseButton;
	protected ImageButton mShuffleButton;
	protected ImageButton mEndButton;
	protected ImageButton button_menu_now_playing;
	protected ImageButton button_more_apps_now_playing;
	protected ImageButton button_about_us_now_playing;
	protected ImageButton button_skins_normal;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The thread is named after the concrete subclass, and its looper backs mHandler.
		// onDestroy quits it, otherwise the thread would outlive the activity.
		HandlerThread thread = new HandlerThread(getClass().getSimpleName());
		thread.start();
		mLooper = thread.getLooper();
		mHandler = new Handler(mLooper, this);
		mUiHandler = new Handler(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering before the refresh lets the state and song that the refresh posts reach this
		// activity. A newly created service calls refresh from its own onCreate, so the else
		// branch gets the same updates.
		PlaybackService.addActivity(this);
		if (PlaybackService.hasInstance()) {
			PlaybackService.get(this).refresh();
		} else {
			startService(new Intent(this, PlaybackService.class));
		}
	}

	@Override
	public void onStop() {
		// Removed from the service's list, so a stopped screen receives no more updates.
		PlaybackService.sActivities.remove(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mLooper.quit();
		super.onDestroy();
	}

	/**
	 * Keeps the new state and passes it on with the bits that changed.
	 */
	public void setState(int state) {
		// XOR marks the changed bits. For example, going from 0x1 (playing) to 0x10 (repeat,
		// paused) gives a toggled value of 0x11.
		int toggled = mState ^ state;
		mState = state;
		onStateChange(state, toggled);
	}

	public void setSong(Song song) {
		onSongChange(song);
	}

	/**
	 * Indexed by finish action, 0 (stop) through 4 (random), so it needs one entry for each of the
	 * FINISH_ACTIONS values.
	 */
	private static final int[] FINISH_IMAGES = { R.drawable.repeat_inactive, R.drawable.repeat_active,
		R.drawable.repeat_current_active, R.drawable.stop_current_active, R.drawable.random_active };

	protected void onStateChange(int state, int toggled) {
		if (mPlayPauseButton != null) {
			mPlayPauseButton.setImageResource((state & PlaybackService.FLAG_PLAYING) != 0 ? R.drawable.pause : R.drawable.play);
		}
		if (mShuffleButton != null) {
			mShuffleButton.setImageResource(PlaybackService.shuffleMode(state) != 0 ? R.drawable.shuffle_active : R.drawable.shuffle_inactive);
		}
		if (mEndButton != null) {
			mEndButton.setImageResource(FINISH_IMAGES[PlaybackService.finishAction(state)]);
		}
	}

	protected void onSongChange(Song song) {
		if (mCoverView != null) {
			mCoverView.setSong(song);
		}
	}

	public void nextSong() {
		PlaybackService.get(this).nextSong();
	}

	public void previousSong() {
		PlaybackService.get(this).previousSong();
	}

	public void openLibrary() {
		startActivity(new Intent(this, TabbedPActivity.class));
	}

	public void onClick(View view) {
		PlaybackService service = PlaybackService.get(this);
		switch (view.getId()) {
		case R.id.play_pause:
			setState(service.playPause());
			break;
		case R.id.next:
			nextSong();
			break;
		case R.id.previous:
			previousSong();
			break;
		case R.id.shuffle:
			// XOR with 1 flips the shuffle mode between 0 and 1.
			setState(service.setShuffleMode(PlaybackService.shuffleMode(mState) ^ 1));
			break;
		case R.id.end_action:
			// Cycles through the finish actions. From 4 (random), (4 + 1) % 5 wraps to 0 (stop).
			setState(service.setFinishAction((PlaybackService.finishAction(mState) + 1) % PlaybackService.FINISH_ACTIONS));
			break;
		}
	}

	/**
	 * Nothing and ToggleControls fall to the default case and do nothing here.
	 */
	public void performAction(Action action) {
		switch (action) {
		case PlayPause:
			setState(PlaybackService.get(this).playPause());
			break;
		case NextSong:
			nextSong();
			break;
		case PreviousSong:
			previousSong();
			break;
		case Library:
			openLibrary();
			break;
		default:
			break;
		}
	}

	/**
	 * The Action named by the setting key, or def when it is missing or names none.
	 */
	public static Action getAction(SharedPreferences settings, String key, Action def) {
		try {
			// A stored name that matches no constant makes valueOf throw, and the default is
			// returned instead.
			return Action.valueOf(settings.getString(key, def.name()));
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		if (view == mShuffleButton) {
			menu.add(0, MENU_SHUFFLE, 0, R.string.no_shuffle);
			menu.add(0, MENU_SHUFFLE + 1, 0, R.string.shuffle_songs);
		} else if (view == mEndButton) {
			// The order must follow the finish-action numbers, since item MENU_FINISH + i sets
			// action i.
			int[] titles = { R.string.no_repeat, R.string.repeat, R.string.repeat_current_song,
				R.string.stop_current_song, R.string.random };
			for (int i = 0; i < titles.length; i++) {
				menu.add(0, MENU_FINISH + i, 0, titles[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Ranges are tested from the top: 200 and up are finish actions, and 100 to 199 are
		// shuffle modes. For example, id 203 sets action 3, FINISH_STOP_CURRENT.
		if (id >= MENU_FINISH) {
			setState(PlaybackService.get(this).setFinishAction(id - MENU_FINISH));
		} else if (id >= MENU_SHUFFLE) {
			setState(PlaybackService.get(this).setShuffleMode(id - MENU_SHUFFLE));
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.settings).setIcon(R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Messages on either handler go unhandled here unless a subclass overrides this.
	 */
	public boolean handleMessage(Message message) {
		return false;
	}
}

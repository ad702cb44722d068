/*
 * Runs the full-screen now-playing screen, with the current song, a seek bar and transport
 * buttons, and switches the player among three modes: a standard mode, a Bluetooth share mode that
 * streams the playing file to connected devices, and a listen mode that receives such a stream.
 * onCreate builds the layout from the display-mode preference and a score row read through
 * ScoreDBAdapter, then starts in standard mode. Choosing another mode runs
 * startCanBeServiceOnCreate, then the enable-Bluetooth and device-list results in
 * onActivityResult, then setupSocket. Static flags master, single and adapterExists and the static
 * serverSocket hold the mode and connection across instances and static helpers. aConnectedHandler
 * passes received bytes to the streaming player, while aHandler answers protocol events by writing
 * command strings and starting streamingRunnable on its own thread.
 */
package com.dalrimex.btplayerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.dalrimex.btplayerlib.GlobalState;
import com.dalrimex.btplayerlib.SlaveActivity;
import com.dalrimex.btplayerlib.stream.DeviceListActivity;
import com.dalrimex.btplayerlib.stream.MessageType;
import com.dalrimex.btplayerlib.stream.ServerSocket;
import com.dalrimex.btplayerlib.stream.StreamProxy;
import com.dalrimex.btplayerlib.stream.StreamingMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FullPlaybackActivity extends PlaybackActivity implements SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {
	
	/**
	 * Loopback socket that startCanBeServiceOnCreate uses to test whether listen mode can bind its
	 * local port; it is closed after the test and again when a connection is lost.
	 */
	public static java.net.ServerSocket testSocket;
	/**
	 * Set after a Bluetooth connection is lost, so a later switch into listen mode skips the
	 * loopback bind test and keeps passesOrNot true.
	 */
	public static boolean postPassesOrNot = false;
	
	public static int total=0; 
	/**
	 * Checked by the streaming loop before each chunk; clearing it ends the transfer, and
	 * AFTERSLAVERESETED sets it again before starting a new transfer.
	 */
	public static boolean streamAllowed=true;
	public static boolean justTurnedOn=true;
	public static String mediaFile;
	public static boolean nextOrPrevClicked=false;
	
	/**
	 * Separator placed between the file size and the song name in the header that
	 * streamingRunnable sends.
	 */
	public static final String magicWord="^$^";
	
	/**
	 * Message codes that handleMessage acts on: one redraws progress, the other writes the
	 * controls visibility to preferences.
	 */
	private static final int MSG_UPDATE_PROGRESS = 10;
	private static final int MSG_SAVE_CONTROLS = 14;
	
	/**
	 * Values of the "display_mode" preference; onCreate maps each to a layout and cover style, and
	 * onStart restarts the activity when the stored value no longer matches.
	 */
	public static final int DISPLAY_INFO_OVERLAP = 0;
    public static final int DISPLAY_INFO_BELOW = 1;
    public static final int DISPLAY_INFO_WIDGETS = 2;
    public static final int DISPLAY_INFO_WIDGETS_ZOOMED = 3;
    
    public Typeface font;
    private ScoreDBAdapter db;
    /**
     * Column 1 of the last row read through ScoreDBAdapter; values 1 to 5 select alternate layouts
     * in onCreate and the overlay background in showOverlayMessage.
     */
    private int score = 0;
    private int i = 0;

    private TextView mElapsedView;
	private TextView mDurationView;
	/**
	 * Reused buffer for DateUtils.formatElapsedTime, shared by the duration and elapsed views.
	 */
	private final StringBuilder mTimeBuilder = new StringBuilder();
	
	protected static BluetoothAdapter adapter;
	/**
	 * True only between finding an adapter in startCanBeServiceOnCreate and turning it off in
	 * killAdapter; every killAdapter call is guarded by it.
	 */
	public static boolean adapterExists=false;
	protected GlobalState gs;
	public String songName="";
	/**
	 * Seven slots, one per connection index, filled with empty strings in
	 * startCanBeServiceOnCreate and overwritten with a name when DEVICE_NAME arrives.
	 */
	protected List<String> connectedDeviceNames;
	protected String currentTryingAddress;
	protected BluetoothDevice currentTryingDevice;
	/**
	 * Connection index passed to serverSocket.connect; it advances modulo 7 after each failed
	 * attempt.
	 */
	protected int currentTryingIndex=0;
	
	//server
	public static ServerSocket serverSocket;
	/**
	 * Created only in listen mode; aConnectedHandler writes received bytes into it.
	 */
	private StreamingMediaPlayer smp;
	/**
	 * Created on the first READFILESIZE message and only updated afterwards.
	 */
	private StreamProxy streamProxy;
	/**
	 * Result of the loopback bind test; false makes startCanBeServiceOnCreate refuse listen mode.
	 */
	public static boolean passesOrNot;
	private int mDisplayMode;
	/**
	 * Tracks whether the seek bar, times and bottom controls are shown; stored under
	 * "visible_controls".
	 */
	private boolean mControlsVisible;
	private SeekBar mSeekBar;
	/**
	 * True while the user drags the seek bar, so updateProgress leaves the thumb under the finger
	 * alone.
	 */
	private boolean mSeekBarTracking;
	/**
	 * Set in onPause; updateProgress stops scheduling new ticks until onResume clears it.
	 */
	private boolean mPaused;

	private boolean isLibraryArtist = true;
	/**
	 * Duration of the current song in milliseconds, 0 when there is none; divisor for the seek bar
	 * position.
	 */
	private long mDuration;

	//Basic text view stuff
	private TextView mAlbum;
	private TextView mArtist;
	private TextView mTitle;
	/**
	 * Thread running streamingRunnable, kept so the next AFTERSLAVERESETED can interrupt it.
	 */
	private Thread tStreamingRunnable;

	private TextView mOverlayText;

	private View mControlsBottom;
	
	/**
	 * Actions for taps and long presses on the cover, reloaded from preferences on every onStart.
	 */
	private Action mCoverPressAction;
	private Action mCoverLongPressAction;
	private static final int REQUEST_ENABLE_BT=2;
	private static final int REQUEST_CONNECT_DEVICE=1;
	/**
	 * Mode flags: single true means standard mode, master true means share mode, and both false
	 * (as actionSlave sets them) means listen mode.
	 */
	static boolean single=false;
	public static boolean master=false;
	/**
	 * Gates the debug logging in this class.
	 */
	private static boolean D=true;
	
	/**
	 * Dialog ids for showDialog.
	 */
	protected static final int CHOICE_MASTER_SLAVE = 1;
	/**
	 * Dialog ids resolved by onCreateDialog.
	 */
	protected static final int CHOICE_APP_LEAVE = 1438;
	
	/**************************SLAVE INTENTS**********************************/
	public static final String SLAVE_UPDATESONG="com.dalrimex.blueshareplayer.SLAVE_UPDATESONG";
	public static final String SLAVE_UPDATEDURATION="com.dalrimex.blueshareplayer.SLAVE_UPDATEDURATION";
	public static final String SLAVE_UPDATECONNECTTO="com.dalrimex.blueshareplayer.SLAVE_UPDATECONNECTTO";
	/*************************************************************************/
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// One font loaded from assets and applied to every text view and to the overlay.
		font = Typeface.createFromAsset(getAssets(), "fonts/SansitaOne.ttf");
		gs=(GlobalState)getApplication();
		final SharedPreferences settings = PlaybackService.getSettings(this);
		// The stored value is a string; the default "2" selects DISPLAY_INFO_WIDGETS.
		final int displayMode = Integer.parseInt(settings.getString("display_mode", "2"));
		mDisplayMode = displayMode;
		//Otvaranje baze sa rezultatima igre
	    db = new ScoreDBAdapter(getBaseContext());
	    
	    db.open();
	    Cursor c = db.getAllWolf();
		// Each row overwrites score, so the last row's column 1 is kept; an empty table leaves
		// score at 0 and the default layouts.
		if (c.moveToFirst())
	    {
	      do {          
	        score = c.getInt(1);
	        System.out.println(
	          
			"id: " + c.getString(0) + 
	          " Skor: " + c.getInt(1) + 
	          " Oruzje: " + c.getInt(2) + 
	          " Kuca: " + c.getString(3));
	      } while (c.moveToNext());
	    }
	    c.close();
	    db.close();
		
		try {
			// This socket is never bound; startCanBeServiceOnCreate replaces it with a bound one
			// for its test.
			testSocket = new java.net.ServerSocket();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		int layout = R.layout.full_playback;

	    System.out.println("1start" + score  );	    
		int coverStyle;
		// Modes 2 and 3 use the alternate layout, swapped for a numbered variant when score is 1
		// to 5; for example mode 2 with score 3 gives full_playback_alt_3 and cover style 2. Any
		// unknown mode falls to the overlap case.
		switch (displayMode) {
		case DISPLAY_INFO_OVERLAP: default:
			coverStyle = 0;
			System.out.println("2start" + score  );
			break;
		case DISPLAY_INFO_BELOW:
			coverStyle = 1;
			System.out.println("3start" + score  );
			break;
		case DISPLAY_INFO_WIDGETS:
			layout = R.layout.full_playback_alt;
			coverStyle = 2;
			System.out.println("4start" + score  );
			if (score == 1) layout = R.layout.full_playback_alt_1;
			if (score == 2) layout = R.layout.full_playback_alt_2;
			if (score == 3) layout = R.layout.full_playback_alt_3;
			if (score == 4) layout = R.layout.full_playback_alt_4;
			if (score == 5) layout = R.layout.full_playback_alt_5;
			break;
		case DISPLAY_INFO_WIDGETS_ZOOMED:
			layout = R.layout.full_playback_alt;
			coverStyle = 3;
			System.out.println("5start" + score  );
			if (score == 1) layout = R.layout.full_playback_alt_1;
			if (score == 2) layout = R.layout.full_playback_alt_2;
			if (score == 3) layout = R.layout.full_playback_alt_3;
			if (score == 4) layout = R.layout.full_playback_alt_4;
			if (score == 5) layout = R.layout.full_playback_alt_5;
			break;
		}
		// The layout must be set before the lookups below; an id missing from the chosen variant
		// makes the following listener calls throw NullPointerException.
		setContentView(layout);
		CoverView coverView = (CoverView) findViewById(R.id.cover_view);
		coverView.setup(mLooper, this, coverStyle);
		coverView.setOnClickListener(this);
		coverView.setOnLongClickListener(this);
		mCoverView = coverView;

		button_menu_now_playing = (ImageButton) findViewById(R.id.button_menu_now_playing);
		button_menu_now_playing.setOnClickListener(this);
		button_more_apps_now_playing = (ImageButton) findViewById(R.id.button_more_apps_now_playing);
		button_more_apps_now_playing.setOnClickListener(this);
		button_about_us_now_playing = (ImageButton) findViewById(R.id.button_about_us_now_playing);
		button_about_us_now_playing.setOnClickListener(this);
		button_skins_normal = (ImageButton) findViewById(R.id.button_skins_normal);
		button_skins_normal.setOnClickListener(this);
		
		mControlsBottom = findViewById(R.id.controls_bottom);

		View button = findViewById(R.id.previous);
		button.setOnClickListener(this);
		mPlayPauseButton = (ImageButton) findViewById(R.id.play_pause);
		mPlayPauseButton.setOnClickListener(this);
		button = findViewById(R.id.next);
		button.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.title);
		mAlbum = (TextView) findViewById(R.id.album);
		mArtist = (TextView) findViewById(R.id.artist);
		mTitle.setTypeface(font);
		mAlbum.setTypeface(font);
		mArtist.setTypeface(font);
		mTitle.setTextSize(28);
		mAlbum.setTextSize(20);
		mArtist.setTextSize(24);
		mTitle.setSelected(true);
		mAlbum.setSelected(true);
		mArtist.setSelected(true);
		mTitle.setTextColor(Color.WHITE);
		mAlbum.setTextColor(Color.WHITE);
		mArtist.setTextColor(Color.WHITE);
		mElapsedView = (TextView) findViewById(R.id.elapsed);
		mElapsedView.setTypeface(font);
		mElapsedView.setTextSize(20);
		mDurationView = (TextView) findViewById(R.id.duration);
		mDurationView.setTypeface(font);
		mDurationView.setTextSize(20);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// Progress is in thousandths of the song, matching the scaling in updateProgress and the
		// value passed to seekToProgress.
		mSeekBar.setMax(1000);
		mSeekBar.setOnSeekBarChangeListener(this);

		mShuffleButton = (ImageButton) findViewById(R.id.shuffle);
		mShuffleButton.setOnClickListener(this);
		registerForContextMenu(mShuffleButton);
		mEndButton = (ImageButton) findViewById(R.id.end_action);
		mEndButton.setOnClickListener(this);
		registerForContextMenu(mEndButton);

		// Restores the saved visibility; setDuration(0) shows a zero length until a song arrives.
		setControlsVisible(settings.getBoolean("visible_controls", true));
		setDuration(0);
		
		// Because single is static, only the first instance in a process changes anything here;
		// later instances find it already set.
		actionSingle();
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
		// Ad request with a fixed keyword list, loaded into the layout's ad view.
		AdRequest request = new AdRequest();
		request.addKeyword("music");
		request.addKeyword("songs");
		request.addKeyword("guitar");
		request.addKeyword("concert");
		request.addKeyword("music festival");
		request.addKeyword("rock");
		request.addKeyword("mp3");
		request.addKeyword("radio");
		request.addKeyword("MTV");
		request.addKeyword("Bluetooth");

		adView.loadAd(request);
		
	}
	
	public void onStart() {
		super.onStart();
		final SharedPreferences settings = PlaybackService.getSettings(this);
		// If the display mode changed in settings while away, this instance is replaced by a fresh
		// one so onCreate picks the new layout.
		if (mDisplayMode != Integer.parseInt(settings.getString("display_mode", "2"))) {
			finish();
			startActivity(new Intent(this, FullPlaybackActivity.class));
		}
		// Defaults apply when no action is stored: a tap toggles the controls and a long press
		// toggles playback.
		mCoverPressAction = getAction(settings, "cover_press_action", Action.ToggleControls);
		mCoverLongPressAction = getAction(settings, "cover_longpress_action", Action.PlayPause);
	}
	
	public void onResume() {
		super.onResume();
		// mPaused is cleared before updateProgress so the tick loop can resume.
		mPaused = false;
		updateProgress();
	}
	
	public void onPause() {
		super.onPause();
		// No new ticks are scheduled from now on; one already pending still runs once.
		mPaused = true;
	}
	
	@Override
	public void onBackPressed() {

	    // Back opens the quit confirmation instead of closing the screen.
	    showDialog(CHOICE_APP_LEAVE);

	}
	
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch(requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// After a device is picked, connect to it and open the listener screen.
			if(resultCode==Activity.RESULT_OK) {
				connectDevice(data);
				Intent slaveIntent=new Intent(this,com.dalrimex.btplayerlib.SlaveActivity.class);
				startActivity(slaveIntent);
			}
			break;
		case REQUEST_ENABLE_BT:
			if(resultCode==Activity.RESULT_OK) {
				// With Bluetooth now on, socket setup continues for the chosen mode; a refusal
				// reverts to standard mode and offers the mode choice again.
				setupSocket();
			}
			else {
				actionSingle();
				Toast.makeText(this, "You need to enable Bluetooth to enter shareMUSIC and listenMUSIC player modes", Toast.LENGTH_LONG).show();
				showDialog(CHOICE_MASTER_SLAVE);
			}
			break;
		default:
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		// Only the two ids of this class are built here; other ids go to the superclass.
		switch (id) {
		case CHOICE_MASTER_SLAVE:
			dialog = createMasterSlaveDialog();
			break;
		case CHOICE_APP_LEAVE:
			dialog = createQUITDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
		
	}
	
	protected Dialog createQUITDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Quit from Bluetooth Music Player?");
		builder.setIcon(R.drawable.icon);
		builder.setTitle("Bluetooth Music Player Free");
		builder.setPositiveButton("Yes, quit", new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int id) {
		// Calling onDestroy directly while the activity is not finishing takes its full path:
		// Bluetooth off, socket stopped, process ended.
		FullPlaybackActivity.this.onDestroy();
		}
		});         

		builder.setNegativeButton("No, stay", new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int id) {
		}
		});
		return builder.create();
	}

	protected Dialog createMasterSlaveDialog() {
		final CharSequence[] items=new CharSequence[3];
		items[0]="shareMUSIC over Bluetooth";
		items[1]="listenMUSIC over Bluetooth";
		items[2]="use as standard player";
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Choose Player Mode:");
		builder.setIcon(R.drawable.icon);
		// The item index follows the order of items, and the chosen label is toasted afterwards.
		builder.setItems(items,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int item) {
				switch(item) {
				case 0:
					actionMaster();
					break;
				case 1:
					actionSlave();
					break;
				case 2:
					actionSingle();
					break;
				default:
				}
				Toast.makeText(getApplicationContext(),items[item],Toast.LENGTH_SHORT).show();
			}
		});
		// Not cancelable, so the dialog can only be left by picking a mode.
		builder.setCancelable(false);
		return builder.create();
	}

	private void hideMessageOverlay() {
		if (mOverlayText != null) {
			mOverlayText.setVisibility(View.GONE);
		}
	}
	
	private void showOverlayMessage(int text) {
		// The overlay is created once, covering the whole content with a background chosen by
		// score; later calls only show it and change its text.
		if (mOverlayText == null) {
			TextView view = new TextView(this);
			view.setBackgroundColor(Color.BLUE);
			view.setTextColor(Color.WHITE);
			view.setTypeface(font);
			
			if (score == 1) view.setBackgroundResource(R.drawable.trava);
			else if (score == 2) view.setBackgroundResource(R.drawable.slika_2);
			else if (score == 3) view.setBackgroundResource(R.drawable.slika_3);
			else if (score == 4) view.setBackgroundResource(R.drawable.slika_4);
			else if (score == 5) view.setBackgroundResource(R.drawable.slika_5);
				else view.setBackgroundResource(R.drawable.slika_test);
			
			view.setGravity(Gravity.CENTER);
			view.setPadding(25, 25, 25, 25);
			view.setClickable(true);
			// Taps on the overlay reach onClick, which acts on them only while the queue is empty.
			view.setOnClickListener(this);
			addContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			
			mOverlayText = view;
		} else {
			mOverlayText.setVisibility(View.VISIBLE);
		}
		mOverlayText.setText(text);
	}
	
	// State bits: playing, no songs in library, empty queue
	protected void onStateChange(int state, int toggled) {
		super.onStateChange(state, toggled);
		// The overlay is only re-evaluated when the no-songs or empty-queue bit flips. Changes to
		// the playing bit alone leave it untouched.
		if ((toggled & (PlaybackService.FLAG_NO_MEDIA | PlaybackService.FLAG_EMPTY_QUEUE)) != 0) {
			if ((state & PlaybackService.FLAG_NO_MEDIA) != 0) {
				showOverlayMessage(R.string.no_songs);
			} else if ((state & PlaybackService.FLAG_EMPTY_QUEUE) != 0) {
				showOverlayMessage(R.string.empty_queue);
			} else {
				hideMessageOverlay();
			}
		}
		if ((state & PlaybackService.FLAG_PLAYING) != 0) {
			updateProgress();
		}
	}
	
	protected void onSongChange(Song song) {
		super.onSongChange(song);
		// The duration is set first so updateProgress below scales the position against the new
		// song; a null song clears the text and sets 0.
		setDuration(song == null ? 0 : song.duration);
		if (mTitle != null) {
			if (song == null) {
				mTitle.setText(null);
				mAlbum.setText(null);
				mArtist.setText(null);
			} else {
				mTitle.setText(song.title);
				mAlbum.setText(song.album);
				mArtist.setText(song.artist);
			}
		}
		updateProgress();
	}
	
	private void setDuration(long duration) {
		mDuration = duration;
		// Milliseconds become whole seconds, so 215000 is shown as 3:35.
		mDurationView.setText(DateUtils.formatElapsedTime(mTimeBuilder, duration / 1000));
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 3, 1134 and 1225 are matched in onOptionsItemSelected.
		menu.add(0, 3, 0, R.string.library)
			.setIcon(R.drawable.ic_menu_music_library);
		menu.add(0, 1134, 0, R.string.player_mode)
			.setIcon(R.drawable.icon_player_mode);
		menu.add(0, 1225, 0, R.string.more_free_apps)
		.setIcon(R.drawable.more_apps_normal);
		return super.onCreateOptionsMenu(menu);
	}
		
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 3:
			openLibrary();
			return true;
		case 1134:
			showDialog(CHOICE_MASTER_SLAVE);
			return true;
		case 1225:
			openMoreAppsInternalActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void openMoreAppsInternalActivity() {
		Intent intent = new Intent(this, MoreGamesActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance by clearing the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void openMoreApps() {
		Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleStudio");
		Intent intentGP = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intentGP);
	}
	
	public void openAboutUsActivity() {
		Intent intent = new Intent(FullPlaybackActivity.this, AboutUsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void openSkinsActivity() {
		Intent intent = new Intent(FullPlaybackActivity.this, SkinsActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean onSearchRequested() {
		openLibrary();
		// Returning false tells the system no search UI was started; the library opens instead.
		return false;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// D-pad left and right change track and move focus to the matching button.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			previousSong();
			findViewById(R.id.previous).requestFocus();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			nextSong();
			findViewById(R.id.next).requestFocus();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Toggles the controls and persists the new state through MSG_SAVE_CONTROLS.
			setControlsVisible(!mControlsVisible);
			mHandler.sendEmptyMessage(MSG_SAVE_CONTROLS);
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	private void updateProgress() {
		int position;
		try {
			// The position falls back to 0 when no service exists or when getPosition throws
			// IllegalStateException.
			if (PlaybackService.hasInstance()) {
				position = PlaybackService.get(this).getPosition();
			} else {
				position = 0;
			}
		} catch (IllegalStateException e) {
			position = 0;
		}

		long duration = mDuration;
		if (!mSeekBarTracking) {
			// For example position 30000 of 120000 ms gives 250; a zero duration gives 0 and
			// avoids dividing by zero.
			mSeekBar.setProgress(duration != 0
					? (int) (1000L * position / duration) : 0);
		}
		mElapsedView.setText(DateUtils.formatElapsedTime(mTimeBuilder, position / 1000));

		if (!mPaused && mControlsVisible && (mState & PlaybackService.FLAG_PLAYING) != 0) {
			// The next tick lands on the next whole second: position 12345 waits 655 ms.
			// removeMessages first keeps at most one pending tick.
			long next = 1000 - (position % 1000);
			mUiHandler.removeMessages(MSG_UPDATE_PROGRESS);
			mUiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, next);
		}
	}
	
	private void setControlsVisible(boolean visible) {
		// GONE frees the layout space; showing the controls also focuses play/pause and refreshes
		// progress, which restarts the tick loop.
		final int value = visible ? View.VISIBLE : View.GONE;
		mSeekBar.setVisibility(value);
		mElapsedView.setVisibility(value);
		mDurationView.setVisibility(value);
		mControlsBottom.setVisibility(value);
		mControlsVisible = visible;
		if (visible) {
			mPlayPauseButton.requestFocus();
			updateProgress();
		}
	}
	
	/**
	 * Returns true for this class's two codes and defers all others to the superclass.
	 */
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case MSG_UPDATE_PROGRESS:
			updateProgress();
			break;
		case MSG_SAVE_CONTROLS:
			final SharedPreferences settings = PlaybackService.getSettings(this);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("visible_controls", mControlsVisible);
			// commit writes the preference before returning.
			editor.commit();
			break;
		default:
			return super.handleMessage(message);
		}
		return true;
	}
	
	public void onProgressChanged(SeekBar bar, int progress,
			boolean fromuser) {
		// Only drags by the user seek, and never in share mode.
		if(fromuser) {
			if(!master) {
				PlaybackService.get(this).seekToProgress(progress);
			}
		}
	}
	
	public void onStartTrackingTouch(SeekBar bar) {
		mSeekBarTracking = true;
	}
	
	public void onStopTrackingTouch(SeekBar bar) {
		mSeekBarTracking = false;
	}

	public void performAction(Action action) {
		// Controls visibility lives here, so ToggleControls is handled locally; all other actions
		// go to the superclass.
		if (action == Action.ToggleControls) {
			setControlsVisible(!mControlsVisible);
			mHandler.sendEmptyMessage(MSG_SAVE_CONTROLS);
		} else {
			super.performAction(action);
		}
	}
	
	public void onClick(View view) {
		// An overlay tap only acts while the queue is empty: it sets the random finish action and
		// applies the returned state.
		if (view == mOverlayText && (mState & PlaybackService.FLAG_EMPTY_QUEUE) != 0) {
			setState(PlaybackService.get(this).setFinishAction(PlaybackService.FINISH_RANDOM));
		}
		else if(view==mCoverView) {
			performAction(mCoverPressAction);
		}
		
		else if(view==button_menu_now_playing) {
			openOptionsMenu();
		}
		else if(view==button_more_apps_now_playing) {
			openMoreApps();
		}
		else if(view==button_about_us_now_playing) {
			openAboutUsActivity();
		}
		else if(view==button_skins_normal) {
			openSkinsActivity();
		}
		else {
			// The remaining views, such as previous, play/pause, next, shuffle and end action, are
			// handled by the superclass.
			super.onClick(view);
		}
	}
	
	public boolean onLongClick(View view) {
		// Only the cover reacts to long presses; returning false lets other views keep their
		// default handling.
		if (view.getId() == R.id.cover_view) {
			performAction(mCoverLongPressAction);
			return true;
		}
		return false;
	}
	
	/**
	 * Static so handlers and onCreate can share it; leaving share mode turns Bluetooth off, and
	 * the call does nothing when already single.
	 */
	public static void actionSingle() {
		if(!single) {
			if(master) {
				if(adapterExists) {
					killAdapter();
				}
			}
			single=true;
			master=false;
			
		}
	}

	public void actionMaster() {
		// Guarded so choosing share mode again does not rerun setup; actionSlave has no guard and
		// reruns it on every choice.
		if(!master) {
			master=true;
			single=false;
			Toast.makeText(getApplicationContext(), "Share Music Mode is ON",Toast.LENGTH_LONG).show();
			startCanBeServiceOnCreate();
			
		}
	}
	
	protected void actionSlave() {
		master=false;
		single=false;
		Toast.makeText(getApplicationContext(),"Listen Music Mode is ON",Toast.LENGTH_LONG).show();
		startCanBeServiceOnCreate();
	}
	
	protected void connectDevice(Intent data) {
		try {
		// A null intent means a retry that reuses the previous address and device; any exception,
		// such as absent extras, only shows a toast.
		currentTryingAddress=data==null?currentTryingAddress:data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		currentTryingDevice=data==null?currentTryingDevice:adapter.getRemoteDevice(currentTryingAddress);
			if(serverSocket!=null) {
			serverSocket.connect(currentTryingIndex, currentTryingDevice);
			}
		}
		catch(Exception e) {
			Toast.makeText(getApplicationContext(),"Error while connectiong. Please try again",Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startCanBeServiceOnCreate() {
		Context c=getApplicationContext();
		// Listen-mode steps run before Bluetooth: the loopback test on port 8888 unless it is
		// skipped, closing the test socket, aborting on failure, and creating the streaming
		// player.
		if(!master) {
			passesOrNot=true;
			// Listen mode needs a local socket on 127.0.0.1:8888
			if(!postPassesOrNot) {
			try {
				testSocket = new java.net.ServerSocket();
				int serverPort = 8888;
				InetAddress addr = null;
				byte[] addBuf = new byte[4];
				addBuf[0] = (byte)127;
				addBuf[1] = (byte)0;
				addBuf[2] = (byte)0;
				addBuf[3] = (byte)1;
				addr = InetAddress.getByAddress(addBuf);
		
				SocketAddress socketAddr = new InetSocketAddress(addr, serverPort);
				testSocket.setReuseAddress(true);
				testSocket.bind(socketAddr);
				testSocket.setSoTimeout(0);
				testSocket.getLocalPort();
			}
			catch(IOException e) {
				passesOrNot=false;
				if(testSocket!=null) {
			    	 if(!testSocket.isClosed()) {
						try {
							testSocket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
			    	 }
				}
			}
			}
			
			
			 
			// The test socket is closed whether or not the bind succeeded.
			if(testSocket!=null) {
		    	 if(!testSocket.isClosed()) {
					try {
						testSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
		    	 }
			}
			if(!passesOrNot) {
			Toast.makeText(c,"Sorry, your Android device doesn't support listen mode. Try sharing!", Toast.LENGTH_LONG).show();
			return;
			}
			smp=new StreamingMediaPlayer(c, aHandler, aConnectedHandler);
		}
		// Both modes reach this point; a device without an adapter falls back to standard mode.
		adapter=BluetoothAdapter.getDefaultAdapter();
		adapterExists=adapter!=null;
		if(adapter==null) {
			Toast.makeText(this, "Sorry, Bluetooth is not available on your device", Toast.LENGTH_LONG).show();
			actionSingle();
		}
		else {
			// Seven empty names let DEVICE_NAME set any index from 0 to 6 directly.
			String[] names=new String[7];
			Arrays.fill(names, "");
			List<String> list=Arrays.asList(names); 
			connectedDeviceNames=new ArrayList<String>(list);
			// A disabled adapter triggers a request; setupSocket then runs from onActivityResult.
			if(!adapter.isEnabled()) {
				Intent enableIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			else {
				setupSocket();
			}
		}
		
	}
	
	protected void setupSocket() {
		// The previous socket is stopped first so only one instance is active.
		if(serverSocket!=null) {
			serverSocket.stop();
			serverSocket=null;
		}
		//Initialize socket to listen and accept.
		serverSocket =new ServerSocket(this, aHandler, aConnectedHandler,smp);
		gs.setServerSocket(serverSocket);
		//if master then ensureDiscoverable
		if(master) {
			serverSocket.start();
			ensureDiscoverable();
		}
		else {
			Intent serverIntent=new Intent(this,DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}
	}
	
	protected void ensureDiscoverable() {
		if(adapter.getScanMode()!=BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Asks for 300 seconds of discoverability, and only when the adapter is not already
			// discoverable.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}
    
	// Asks Bluetooth to turn off, without waiting on this thread until it is off
    public static void killAdapter() {
		if(adapter.getState()!=BluetoothAdapter.STATE_OFF) {
			adapter.disable();
			if(D) {
				Log.d("Stanje BT-a",""+adapter.getState());
			}
		}
		// Cleared even when the adapter was already off, so guarded callers skip later calls.
		adapterExists=false;
	}
    
    Runnable streamingRunnable = new Runnable() {
        public void run() {
        	// The path and title are read when the thread starts, so it streams the song current
        	// at that moment.
        	String songPath=PlaybackService.mCurrentSong.path;
        	String songName=PlaybackService.mCurrentSong.title;

        	final byte[] buffer = new byte[8192];
        	File file = new File(songPath);
        	FileInputStream instream = null;
        	int fileSize=0;
        	try {
        	instream = new FileInputStream(file);
        	// The header size comes from available() on the fresh stream; it stays 0 when the file
        	// cannot be opened.
        	fileSize=instream.available();}
        	catch(FileNotFoundException e) {
        		e.printStackTrace();
        	}
        	catch(IOException e) {
        		e.printStackTrace();
        	}
        	
			for(int j=0;j<serverSocket.numberOfConnectedThreads;j++) {
				// For a 4000000-byte file titled Song the header is 34000000^$^Song, written to
				// each connected index.
				String	setUpString="3"+fileSize+magicWord+songName;
			
				byte[] toSendByteSetUpString=setUpString.getBytes();
				serverSocket.writeCommand(j, toSendByteSetUpString);
			}
			// A file that could not be opened is announced with 0 bytes and not streamed.
			if(instream==null) {
				return;
			}
        	
        	int n;
        	try{
        		// Streaming stops at end of file, as soon as streamAllowed is cleared, or once a new
        		// song's thread has interrupted this one; only the n bytes just read are sent, so a
        		// short final chunk is not padded out to 8192.
        		while (((n = instream.read(buffer, 0, buffer.length)) > -1) && streamAllowed
        				&& !Thread.currentThread().isInterrupted()) {
        			// Each chunk goes to every connected index before the next read.
        			for(int j=0;j<serverSocket.numberOfConnectedThreads;j++) {
        				serverSocket.write(j, buffer,n);
        			}
        		}
        	}        	
        	catch(IOException e) {
        		e.printStackTrace();
        	}
			try {
				// Reached only with an open stream, since a null one returned earlier.
				instream.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
        }
};
	
 /*
 * H A N D L E R 
 */

   protected final Handler aConnectedHandler=new Handler() {
	   @Override
	   public void handleMessage(Message msg) {
		   switch(MessageType.get(msg.what)) {
		   	case READ:
		   		//arg1 = number of bytes in obj, arg2 = index
		   		int numread=msg.arg1;
		   		int index=msg.arg2;
		   		byte[] buff=(byte[])msg.obj;
		   		// notifyAll needs the array's monitor; it wakes any thread waiting on the same
		   		// array once the bytes are written.
		   		synchronized(buff) {
		   			smp.writingIntoFileOutputStream(numread, buff, index);
		   			buff.notifyAll();
		   		}
		   		break;
		   	case WRITE:
		   		byte[] writeBuf=(byte[])msg.obj;
				String writeMessage=new String(writeBuf);
		   	default:
		   }
	   }
   };
   
	
   protected final Handler aHandler=new Handler() {
	   
		   public void handleMessage(Message msg) {
			   switch(MessageType.get(msg.what)) {
				 //CONSTANTS ETC TO DROID(MASTER)
				   case DEVICE_NAME:
					   // Bundle keys come from string resources shared with the sender.
					   String name=msg.getData().getString(getResources().getString(R.string.INTENT_DEVICE_NAME));
					   final int devindex=msg.getData().getInt(getResources().getString(R.string.INTENT_INDEX));
					   // The index must be 0 to 6 to fit the seven-slot list.
					   connectedDeviceNames.set(devindex, name);
					   if (gs==null && D) {
						   Log.d("handler", "gs je null");
					   }
					   if (name==null) {
						   if (D) Log.d("handler", "name je null");
					   } else {
						   gs.setConnectedTo(name);
					   }
					   if(!master) {
						   // In listen mode a broadcast lets the listener screen refresh the
						   // connected name.
						   sendBroadcast(new Intent(SLAVE_UPDATECONNECTTO));
					   }
					   Toast.makeText(getApplicationContext(), "Connected to "+name, Toast.LENGTH_LONG).show();
					   
					   break;
				   case TOAST:
					   String message=msg.getData().getString(getResources().getString(R.string.INTENT_MESSAGE_TOAST));
					   // Toasts are matched by exact text. After a failed connect the index
					   // advances, e.g. 6 becomes 0, and only listen mode retries.
					   if(message.equals("Unable to connect device")) {
						   currentTryingIndex=++currentTryingIndex%7;
						   if(!master && !single) {
							   connectDevice(null);
						   }
					   }
					   else if(message.equals("Device connection was lost")) {
						   Toast.makeText(getApplicationContext(),"Connection was lost. Bluetooth will turn off.", Toast.LENGTH_LONG).show();
						   // Listen mode stops and resets the local player that was playing the
						   // stream.
						   if(!master) {
							   PlaybackService.mMediaPlayer.stop();
							   PlaybackService.mMediaPlayer.reset();
						   }
						   
						   
						   if(adapterExists) {
							   killAdapter();
						   }
						   
						   if(serverSocket!=null) {
							   serverSocket.stop();
						   }
						   actionSingle();
						   Toast.makeText(getApplicationContext(), "Single mode ON", Toast.LENGTH_LONG).show();
						   if(D) Log.e("Handler TOAST", "Device connection was lost");
						   
						   if(testSocket!=null) {
						    	 if(!testSocket.isClosed()) {
									try {
										testSocket.close();
										testSocket=null;
									} catch (IOException e1) {
										e1.printStackTrace();
									}
						    	 }
							}
						   // These flags make the next switch into listen mode skip the bind test.
						   passesOrNot=true;
						   postPassesOrNot=true;
					   }
					   
					   break;
				   case IMREADY:
					   int readyindex=msg.arg1;
					   String commandNumber="1";
					   byte[] commandAndDataToByte=commandNumber.getBytes();
					   // Answers a ready device by writing command 1 to its index.
					   serverSocket.writeCommand(readyindex, commandAndDataToByte);
					   break;
				   case CURRENTPOSITION:
					   int currentPosition=msg.arg1;
					   final int slaveDeviceIndex=msg.arg2;
					   // A position of 15000 gives the command string 415000.
					   String commandAndPosition="4"+currentPosition;
					   if(D) {
						   Log.d("currentPositionAndComand", "commandAndPosition= "+commandAndPosition);
					   }
					   byte[] commandAndPositionToByte=commandAndPosition.getBytes();
					   serverSocket.writeCommandWithTimeBefore(slaveDeviceIndex, commandAndPositionToByte);
					   break;
				   //CONSTANTS ETC TO SLAVE(LIB APP)
				   //FILE SIZE
				   case READFILESIZE:
					   String fileSize=msg.obj.toString();
					   // The first size creates and starts the proxy; later sizes only update it.
					   if(streamProxy==null) {
						   streamProxy=new StreamProxy(fileSize);
						   streamProxy.start();
					   } else {
						   
						   streamProxy.setFileSize(fileSize);
					   }
						
					   if(D) {
						   Log.d("READFILESIZE","Fajl je velicine: "+fileSize);
					   }
					   break;
			   //SONG NAME
				   case READSONGNAME:
					   // The received name is stored globally, broadcast to the listener screen
					   // and toasted.
					   smp.songName=msg.obj.toString();
					   gs.setCurrentSong(smp.songName);
					   if(D) {
						   Log.d("Handler","Set current song to "+smp.songName+"Trying to call activity");
					   }
					   sendBroadcast(new Intent(SLAVE_UPDATESONG));
					   
					   if(D) {
						   Log.d("Handler","After call activity");
					   }
					   Toast.makeText(getApplicationContext(),"Song playing: "+smp.songName, Toast.LENGTH_SHORT).show();
					   break;
				//After slave reseted
				   case AFTERSLAVERESETED:
					   // Re-enables streaming, interrupts the previous thread so its loop ends,
					   // starts a new one, and resets the socket counters.
					   streamAllowed=true;
					   if(tStreamingRunnable != null) {
						   tStreamingRunnable.interrupt();
						   tStreamingRunnable=null;
					   }
					   tStreamingRunnable=new Thread(streamingRunnable);
					   tStreamingRunnable.start();
					   serverSocket.counterReset=0;
					   serverSocket.counter=0;
					   break;
				   case SENDINGTOTAL:
					   int total=msg.arg1;
					   // A total of 180000 gives T180000, written to every connected index.
					   String commandAndTotal="T"+total;
					   Log.e("TOTAL!",commandAndTotal);
					   byte[] commandAndTotalToByte=commandAndTotal.getBytes();
					   for(int i=0;i<serverSocket.numberOfConnectedThreads;i++) {
					       serverSocket.writeCommand(i, commandAndTotalToByte);
					       Log.e("TOTAL!2","command = "+commandAndTotal+" and send to "+i);
					   }
					   
					   break;
				   case RECEIVEDTOTAL:
					   int songDurationTotal=msg.arg1;
					   // The received total is stored globally and broadcast so the listener
					   // screen can show the duration.
					   gs.setDuration(songDurationTotal);
					   sendBroadcast(new Intent(SLAVE_UPDATEDURATION));
					   break;
				   default:
			   }
		   }
   };
    
   /**
    * Asks Bluetooth to turn off, stops the server socket, and releases the streaming player only
    * in listen mode. System.exit(0) then ends the whole process. A finishing instance (restarted
    * for a new display mode) or one recreated for a rotation leaves the app running.
    */
   public void onDestroy() {
	   super.onDestroy();
	   if(isFinishing() || isChangingConfigurations()) {
		   return;
	   }
	   if(adapterExists) {
		   killAdapter();
	   }
	   if(serverSocket!=null) {
		   serverSocket.stop();
	   }
	   if(!master) {
		   if(!single) {
			   if(smp!=null) {
				   smp.releaseMediaPlayer();
			   }
		   }
	   }
	   System.exit(0);
   }
	
}

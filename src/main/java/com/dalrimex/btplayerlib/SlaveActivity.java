/*
 * Runs the receiving side of a music stream: it picks a layout from a stored score, resets the
 * local PlaybackService player, shows song, peer and position, and offers mute and disconnect.
 * Three broadcasts tell mReceiver to pull the current song, duration or peer name from
 * GlobalState. A background thread polls StreamingMediaPlayer once a second and fills the progress
 * bar and time text. Disconnect, or confirming the back-press dialog, closes the shared sockets
 * and finishes, and onDestroy then stops the player and the server socket.
 */
package com.dalrimex.btplayerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.dalrimex.btplayerfree.FullPlaybackActivity;
import com.dalrimex.btplayerfree.PlaybackService;
import com.dalrimex.btplayerfree.R;
import com.dalrimex.btplayerfree.ScoreDBAdapter;
import com.dalrimex.btplayerlib.stream.ServerSocket;
import com.dalrimex.btplayerlib.stream.StreamingMediaPlayer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SlaveActivity extends Activity implements View.OnClickListener {

	/**
	 * Gates the debug log calls; while false they are skipped.
	 */
	private static boolean D = false;

	/**
	 * Track length in milliseconds, set by the receiver from GlobalState and read by the polling
	 * thread.
	 */
	private int duration = 0;
	private TextView currentSong;
	private TextView connectedTo;
	private TextView songTimeText;
	private Button disconnect;
	private ToggleButton mute;
	private ProgressBar seekBar;
	private GlobalState gs;
	private ServerSocket serverSocket;
	public Typeface font;
	private ScoreDBAdapter db;
	private int score = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		db = new ScoreDBAdapter(getBaseContext());
		db.open();
		Cursor c = db.getAllWolf();
		if (c.moveToFirst()) {
			do {
				// Overwritten on every row, so the last row's second column decides; an empty
				// table leaves it at 0.
				score=c.getInt(1);
				System.out.println("id: " + c.getString(0) + " Skor: "
						+ c.getInt(1)+	" Oruzje: " + c.getInt(2)+" Kuca: " +c.getString(3));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		// Values 1 to 5 pick the matching numbered layout; any other value, including the 0 from
		// an empty table, uses the default layout.
		if(score==1)
			setContentView(R.layout.slave_1);
		else if(score==2)
			setContentView(R.layout.slave_2);
		else if(score==3)
			setContentView(R.layout.slave_3);
		else if(score==4)
			setContentView(R.layout.slave_4);	
		else if(score==5)
			setContentView(R.layout.slave_5);			
		else
			setContentView(R.layout.slave);

		this.gs = (GlobalState) getApplication();
		// The ad banner is loaded only when gs.isFree() is true.
		if(gs.isFree()){
			AdView adView = (AdView) this.findViewById(R.id.adViewSlave);
			adView.loadAd(new AdRequest());
		}
		font = Typeface.createFromAsset(getAssets(),"fonts/SansitaOne.ttf");
		StreamingMediaPlayer.slaveActivityContext = this;

		// The shared PlaybackService player is reset, if it exists, before this screen starts
		// streaming.
		if (PlaybackService.mMediaPlayer != null) {
			PlaybackService.mMediaPlayer.reset();
		}

		if (D)
			Log.d("Slave Activity", "Welcome to slave activity");

		connectedTo = (TextView) findViewById(R.id.slave_connecttovalue);
		connectedTo.setTypeface(font);
		connectedTo.setTextColor(Color.WHITE);
		currentSong = (TextView) findViewById(R.id.slave_songvalue);
		currentSong.setTypeface(font);
		currentSong.setTextColor(Color.WHITE);
		songTimeText = (TextView) findViewById(R.id.slave_positionvalue);
		songTimeText.setTypeface(font);
		songTimeText.setTextColor(Color.WHITE);
		seekBar = (ProgressBar) findViewById(R.id.slave_progressBar);
		mute = (ToggleButton) findViewById(R.id.slave_buttonmute);
		mute.setTypeface(font);
		mute.setTextColor(Color.WHITE);
		disconnect = (Button) findViewById(R.id.slave_buttondisconnect);
		disconnect.setTypeface(font);
		disconnect.setTextColor(Color.WHITE);

		// All three actions go to the same receiver; the intents carry no data read here, because
		// the receiver fetches each value from GlobalState.
		IntentFilter f = new IntentFilter(
				"com.dalrimex.blueshareplayer.SLAVE_UPDATESONG");
		this.registerReceiver(mReceiver, f);
		IntentFilter f1 = new IntentFilter(
				"com.dalrimex.blueshareplayer.SLAVE_UPDATEDURATION");
		this.registerReceiver(mReceiver, f1);
		IntentFilter f2 = new IntentFilter(
				"com.dalrimex.blueshareplayer.SLAVE_UPDATECONNECTTO");
		this.registerReceiver(mReceiver, f2);

		// Started after the views are looked up, since the thread writes to seekBar and
		// songTimeText.
		new Thread(playingMusic).start();
		mute.setOnClickListener(this);
		disconnect.setOnClickListener(this);
	}

	// Updates song, duration and connection info from slave broadcasts
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action
					.equals("com.dalrimex.blueshareplayer.SLAVE_UPDATESONG")) {
				currentSong.setText(gs.getCurrentSong());
			} else if (action
					.equals("com.dalrimex.blueshareplayer.SLAVE_UPDATEDURATION")) {
				// Only cached here; the polling thread applies it on its next tick.
				duration = gs.getDuration();
				if(D)
					Log.d("Slave Activity", "Duration received "+duration);
			} else if (action
					.equals("com.dalrimex.blueshareplayer.SLAVE_UPDATECONNECTTO")) {
				connectedTo.setText(gs.getConnectedTo());
			}
		}
	};

	@Override
	protected void onDestroy() {
		cancelNotification();
		StreamingMediaPlayer.stopMediaPlayer();
		this.unregisterReceiver(this.mReceiver);

		// The socket comes from GlobalState rather than the field, which is assigned only in this
		// method; it is stopped and dropped.
		this.serverSocket = gs.getServerSocket();
		if (serverSocket != null) {
			serverSocket.stop();
			serverSocket = null;
		}
		super.onDestroy();
	}

	/**
	 * Splits milliseconds into whole minutes and leftover seconds, e.g. 125000 gives 125 s, so 2
	 * and 5, giving "02:05". Minutes are not capped: 3700000 gives "61:40".
	 */
	private String getAsTime(int t) {
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toSeconds(t) / 60,
				TimeUnit.MILLISECONDS.toSeconds(t)
						- (TimeUnit.MILLISECONDS.toSeconds(t) / 60) * 60);
	}

	private Runnable playingMusic = new Runnable() {
		@Override
		public void run() {
			// Ticks once a second until the sleep is interrupted or the position lookup throws;
			// any exception ends the thread.
			while (true) {
				int currentPosition;
				try {
					Thread.sleep(1000);
					currentPosition = StreamingMediaPlayer
							.getMediaPlayerPosition();
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					return;
				}
				final String totalTime = getAsTime(duration);
				final String curTime = getAsTime(currentPosition);
				// The maximum is set again on every tick, so a new duration from the receiver is
				// applied.
				seekBar.setMax(duration);
				seekBar.setProgress(currentPosition);
				// Only the text update is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						songTimeText.setText(curTime + "/" + totalTime);
					}
				});
			}
		}
	};

	@Override
	public void onClick(View v) {
		// A checked toggle passes 1 to mutePlayer and an unchecked one passes 0.
		if (v.getId() == R.id.slave_buttonmute) {
			if (mute.isChecked()) {
				StreamingMediaPlayer.mutePlayer(1);
			} else {
				StreamingMediaPlayer.mutePlayer(0);
			}
		} else if (v.getId() == R.id.slave_buttondisconnect) {
			
		FullPlaybackActivity.passesOrNot = true;
		
		// The socket is closed only if it is still open, and it is cleared only after close
		// succeeds; if close throws, the reference stays.
		if (FullPlaybackActivity.testSocket != null && !FullPlaybackActivity.testSocket.isClosed()) {
			try {
				FullPlaybackActivity.testSocket.close();
				FullPlaybackActivity.testSocket = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
			
		if (FullPlaybackActivity.adapterExists) {
			FullPlaybackActivity.killAdapter();
		}
		FullPlaybackActivity.actionSingle();
			// finish leads to onDestroy, which cancels the notification, stops the player and the
			// server socket.
			finish();
		}
	}

	private void cancelNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(StreamingMediaPlayer.uniqueID);
	}

	// Ask before quit
	@Override
	public void onBackPressed() {
		// Back does not leave directly; the confirmation dialog is shown.
		showDialog(CHOICE_MODE_LEAVE);
	}

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	protected static final int CHOICE_MODE_LEAVE = 16025;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CHOICE_MODE_LEAVE:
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
		builder.setMessage("Do you want to disconnect?");
		builder.setIcon(R.drawable.icon);
		builder.setTitle("Bluetooth Music Player Free");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes runs the disconnect button's handler, so both ways of leaving share one
				// teardown; No only closes the dialog.
				disconnect.performClick();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}
}

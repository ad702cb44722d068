/*
 * Main screen of a music player with a playlist tab and a music-library tab. It plays songs on the
 * device, or over Bluetooth either as a master that streams the song file to connected devices or
 * as a slave that receives one. At start it reads a value from ScoreDBAdapter to pick one of six
 * layout variants, loads the playlist rows from PlaylistDbAdapter, and shows a mode dialog that
 * cannot be cancelled. It then starts the playingMusic thread, which refreshes the seek bar and
 * time labels about once a second and moves to the next song after onCompletion sets mSongEnds.
 * The static flags master and single select the mode, with both false meaning slave; the
 * song-selecting methods load mediaFile and songName from the playlist and then call
 * startStreamPlay or startPlay. Bluetooth events arrive as messages on handler and
 * connectedHandler, which send command strings through ServerSocket, pass received bytes to
 * StreamingMediaPlayer and broadcast the SLAVE_UPDATE actions.
 */
package com.dalrimex.btplayerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalrimex.btplayerfree.PlaybackService;
import com.dalrimex.btplayerfree.R;
import com.dalrimex.btplayerfree.ScoreDBAdapter;
import com.dalrimex.btplayerlib.stream.ConnectionState;
import com.dalrimex.btplayerlib.stream.DeviceListActivity;
import com.dalrimex.btplayerlib.stream.MessageType;
import com.dalrimex.btplayerlib.stream.ServerSocket;
import com.dalrimex.btplayerlib.stream.StreamProxy;
import com.dalrimex.btplayerlib.stream.StreamingMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own listener for tabs, list clicks, button clicks, player completion and the
 * seek bar; onClick and onItemClick tell their sources apart by view id.
 */
public class TabbedPActivity extends Activity  implements OnTabChangeListener, OnItemClickListener, OnClickListener, OnCompletionListener, OnSeekBarChangeListener {  
   
	 /**
	  * Used both as the dialog id in onCreateDialog and as the options-menu item id, so one value
	  * links the menu entry to its dialog.
	  */
	 protected static final int SHOW_INFO_DIALOG = 666;
	 private static final String LIST1_TAB_TAG = "Playlist";
     private static final String LIST2_TAB_TAG = "Music Library";
     
     private int songDuration = 0;
     /**
      * Duration in milliseconds of the current song as read from the player; 0 means not yet read,
      * which makes playingMusic read it once the new song is playing.
      */
     private int total = 0;
     /**
      * Set only by the shuffle toggle in onClick; nextSong reads it to decide whether to step
      * through shuffledArray.
      */
     public boolean shuffleON = false;
 	 /**
 	  * A random permutation of the row indexes 0..count-1, rebuilt by shuffleize after each
 	  * playlist change; it stays null if the playlist was empty at start and nothing has changed
 	  * it since.
 	  */
 	 public int[] shuffledArray = null;
 	 /**
 	  * Remembers that the last nextSong call used shuffled order, so the first call after shuffle
 	  * is turned off resumes from the row after the last shuffled song.
 	  */
 	 private boolean shuffleONtrue = false;
	 private ScoreDBAdapter db;
	 /**
	  * Column 1 of the last row returned by getAllWolf; values 1 to 5 pick matching layouts here
	  * and in CustomPlaylistAdapter, and any other value picks the default layouts.
	  */
	 private int score = 0;

 	
	 /**
	  * Gates all debug logging in this class.
	  */
	 private static boolean D = true;
	 
     private TextView libraryHeader;
     private TextView emptyPlayListNote;
     private ListView mPlaylist;
     private ListView mLibraryList;
     Button mButtonBack; 
     
     //BUTTONS
     private ToggleButton playPauseButton;
     private ToggleButton shuffleButton;
     private ImageButton nextButton;
     private ImageButton prevButton;
     
     private SeekBar seekBar;
     
     ListAdapter mPlaylistAdapter;
     private ListAdapter mLibraryListAdapter;
     
     private TabHost tabHost;
	 private TextView songNameText;
	 private TextView songTimeText;
	 public Typeface tfSansitaOne; 
	 private TextView songTimeTextBig;

    
     private PlaylistDbAdapter mDbHelper;
     private Cursor playlistCursor;
     private Cursor libraryArtistCursor;
     
     /**
      * Actual playlist row chosen from shuffledArray; unlike currentSongPosition, which serves as
      * the step counter in shuffle mode, this is a real row index.
      */
     private int shuffledPosition;
     /**
      * Row index of the current song in normal order, or the step through shuffledArray while
      * shuffle is on.
      */
     private int currentSongPosition = 0;
     /**
      * Set by onCompletion and cleared by playingMusic after it queues nextSong on the UI thread.
      */
     private boolean mSongEnds = false;

     /**
      * True while the library tab lists artists; false once an artist was opened and the list
      * shows that artist's songs.
      */
     private boolean isLibraryArtist = true;
     
     /**
      * True until startPlay or startStreamPlay first runs; while true, pressing play loads the
      * current song through playCurrentSong instead of resuming the player.
      */
     private boolean justTurnedOn = true;
     /**
      * Artist captured when the library context menu is built, and read back when "Add ALL songs
      * from this artist" is chosen.
      */
     private String addAllFromArtist; 
     
     private boolean adapterExists = false; // BT adapter
     /**
      * Connection slot from 0 to 6 used for connect attempts and status queries; the handler moves
      * it to the next slot, wrapping through % 7, after a failed or lost connection.
      */
     protected int currentTryingIndex = 0;
 	
 	 public static final String TAG = "TestBluetoothSocket";
 	 
     /**
      * Dialog id for the mode chooser; it shares the value 1 with REQUEST_CONNECT_DEVICE, which is
      * harmless because dialog ids and activity request codes are separate namespaces.
      */
     protected static final int CHOICE_MASTER_SLAVE = 1;

 	 private static final int REQUEST_CONNECT_DEVICE = 1;
 	 private static final int REQUEST_ENABLE_BT = 2;


 	 	 
 	 // Name of the connected device
 	 protected List<String> connectedDeviceNames;
 	
 	 protected BluetoothAdapter adapter;
 	 protected GlobalState gs;
 	 protected ServerSocket serverSocket;
 	 protected String currentTryingAddress;
 	 protected BluetoothDevice currentTryingDevice;
 	 public boolean readyFlag = false;
 	 
 	 /**
 	  * Broadcast actions sent on the slave side after the connected device name, the song name or
 	  * the song duration changes in GlobalState.
 	  */
 	 public static final String SLAVE_UPDATECONNECTTO = "com.dalrimex.blueshareplayer.SLAVE_UPDATECONNECTTO"; 
 	 public static final String SLAVE_UPDATESONG = "com.dalrimex.blueshareplayer.SLAVE_UPDATESONG";
 	 public static final String SLAVE_UPDATEDURATION = "com.dalrimex.blueshareplayer.SLAVE_UPDATEDURATION";
 	 
 	
	
 	 private boolean notPreviouslyStarted = true;
 	 public String songName = "";
 	 /**
 	  * Separator between the file size and the song name in the "3" header that streamingRunnable
 	  * sends to each slave.
 	  */
 	 public static final String magicWord = "^$^";
 	 /**
 	  * Player shared with PlaybackService: the reference is taken once, when the class is
 	  * initialised, and both local playback and the master's playback use it.
 	  */
 	 public static MediaPlayer masterMediaPlayer = PlaybackService.mMediaPlayer;
 	 private StreamProxy streamProxy;
 	 public static String mediaFile;
 	 /**
 	  * Cleared by startStreamPlay and set again on AFTERSLAVERESETED; streamingRunnable stops
 	  * sending chunks as soon as it reads false.
 	  */
 	 public static boolean streamAllowed = true;
 	 /**
 	  * Thread running streamingRunnable; a new one interrupts the previous thread before it
 	  * starts, so only the latest song is being sent.
 	  */
 	 private Thread tStreamingRunnable;
 	 private StreamingMediaPlayer smp;
 	 /**
 	  * Static, so the mode survives the activity being recreated; master and single are never both
 	  * true, because each action method clears the other flag.
 	  */
 	 public static boolean master = false;
 	 public static boolean singleCheck = false;


 	 
     /**
      * Fails at once with a clear message when a query returned null, instead of passing null on
      * to the superclass.
      */
     @Override
     public void startManagingCursor(Cursor c) {
         if (c == null) {
             throw new IllegalStateException("cannot manage cursor: cursor == null");
         }
         super.startManagingCursor(c);
     }
     
     /**
      * The steps run in order: choose the layout, wire up the views and lists, register the
      * listeners, fall back to single mode, ask for a mode, then start the UI refresh thread.
      */
     @Override  
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SCORE
        db = new ScoreDBAdapter(getBaseContext());

        // The loop overwrites score with each row in turn, so the last row wins; with no rows
        // score stays 0 and the default layout is used.
        db.open();
        Cursor c = db.getAllWolf();
        if (c.moveToFirst())
        {
            do {
            	score = c.getInt(1);
                System.out.println("id: " + c.getString(0) + " Skor: " + c.getInt(1) + " Oruzje: " + c.getInt(2) + " Kuca: " + c.getString(3));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    
        // Each layout variant has to provide every view id looked up below, or findViewById
        // returns null and the calls on it fail.
        if (score == 1) {
        	setContentView(R.layout.tabbed_1);
        } else if (score == 2) {
        	setContentView(R.layout.tabbed_2);
        } else if (score == 3) {
        	setContentView(R.layout.tabbed_3);
        } else if (score == 4) {
        	setContentView(R.layout.tabbed_4);
        } else if (score == 5) {
        	setContentView(R.layout.tabbed_5);
        } else {
        	setContentView(R.layout.tabbed);
        }
        gs = (GlobalState) getApplication();

        tfSansitaOne = Typeface.createFromAsset(getAssets(), "fonts/SansitaOne.ttf");
        tabHost = (TabHost) findViewById(R.id.playertabhost);
        // setup() must be called before addTab because this TabHost is found by id and not hosted
        // by a TabActivity.
        tabHost.setup();
        
        //FONTS enabled
        libraryHeader = (TextView)findViewById(R.id.librarylist_header);
        libraryHeader.setTypeface(tfSansitaOne);
        emptyPlayListNote = (TextView)findViewById(R.id.empty);
        emptyPlayListNote.setTypeface(tfSansitaOne);
        
        mButtonBack = (Button)findViewById(R.id.buttonBack);
        mButtonBack.setTypeface(tfSansitaOne);
        mButtonBack.setTextColor(Color.WHITE);
        // Hidden until an artist is opened in the library tab; the back button then returns to the
        // artist list.
        mButtonBack.setVisibility(View.GONE);

        mPlaylist = (ListView)findViewById(R.id.list1);
        
        mDbHelper = new PlaylistDbAdapter(this);
        mDbHelper.open();

        // The playlist cursor is managed by the activity and kept in a field, so requery() after
        // inserts and deletes refreshes the list bound to it.
        playlistCursor = mDbHelper.fetchAllRows();
        startManagingCursor(playlistCursor);

        // Create an array to specify the fields we want to
        // display in the list
        String[] columnsToMap = new String[] { "title",
        									   "duration",
        									   "artist" };

        // and an array of the views we want to bind those fields to
        int[] mapTo = new int[] { R.id.song_title, R.id.song_duration, R.id.song_artist };

        // Now create a cursor adapter and set it to display
        if (score == 1){
        // The row layout follows the same score values as the screen layout;
        // CustomPlaylistAdapter.getView repeats this choice when it inflates rows itself.
        mPlaylistAdapter = new CustomPlaylistAdapter(
        				this, R.layout.playlist_item_1, playlistCursor, columnsToMap, mapTo);
        mPlaylist.setAdapter(mPlaylistAdapter);
        }else if (score == 2){
        	  mPlaylistAdapter = new CustomPlaylistAdapter(
              				this, R.layout.playlist_item_2, playlistCursor, columnsToMap, mapTo);
              mPlaylist.setAdapter(mPlaylistAdapter);
        }else if (score == 3){
      	  mPlaylistAdapter = new CustomPlaylistAdapter(
            				this, R.layout.playlist_item_3, playlistCursor, columnsToMap, mapTo);
            mPlaylist.setAdapter(mPlaylistAdapter);
        }else if (score == 4){
        	  mPlaylistAdapter = new CustomPlaylistAdapter(
                				this, R.layout.playlist_item_4, playlistCursor, columnsToMap, mapTo);
                mPlaylist.setAdapter(mPlaylistAdapter);
        }else if (score == 5){
        	  mPlaylistAdapter = new CustomPlaylistAdapter(
                				this, R.layout.playlist_item_5, playlistCursor, columnsToMap, mapTo);
                mPlaylist.setAdapter(mPlaylistAdapter);
        }
        else{
        mPlaylistAdapter = new CustomPlaylistAdapter(
        				this, R.layout.playlist_item, playlistCursor, columnsToMap, mapTo);
        mPlaylist.setAdapter(mPlaylistAdapter);
        }

        // With an empty playlist the note stays visible and shuffledArray stays null until the
        // first song is added.
        if(playlistCursor.getCount() > 0) {
        	emptyPlayListNote.setVisibility(View.GONE);
        	shuffleize(playlistCursor);
        }
        
        // Long presses on either list open the menus built in onCreateContextMenu.
        registerForContextMenu(mPlaylist);

        mLibraryList = (ListView)findViewById(R.id.list2);
        fillLibraryArtistsList();
        mLibraryList.setAdapter(mLibraryListAdapter);

        // The first tab shows the player and playlist, the second the library list; the tag
        // strings double as the visible labels.
        tabHost.addTab(tabHost.newTabSpec(LIST1_TAB_TAG).setIndicator(LIST1_TAB_TAG,getResources().getDrawable(R.drawable.selector_tab_playlist)).setContent(R.id.playerlayout));
        tabHost.addTab(tabHost.newTabSpec(LIST2_TAB_TAG).setIndicator(LIST2_TAB_TAG,getResources().getDrawable(R.drawable.selector_tab_library)).setContent(R.id.librarylist_layout));
        
        registerForContextMenu(mLibraryList);

        playPauseButton = (ToggleButton) findViewById(R.id.playPauseButton);
        shuffleButton = (ToggleButton) findViewById(R.id.shuffleButton);
        seekBar = (SeekBar) findViewById(R.id.musicSeekBar);
        nextButton = (ImageButton) findViewById(R.id.nextButton);
        prevButton = (ImageButton) findViewById(R.id.prevButton);
        songNameText = (TextView) findViewById(R.id.songName);
        songNameText.setTypeface(tfSansitaOne);
        songTimeText = (TextView) findViewById(R.id.songTime);
        songTimeText.setTypeface(tfSansitaOne);
        songTimeTextBig = (TextView) findViewById(R.id.songTimeTextBig);
        songTimeTextBig.setTypeface(tfSansitaOne);
        
        mPlaylist.setOnItemClickListener(this);
        mLibraryList.setOnItemClickListener(this);
        mButtonBack.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        // Completion only raises mSongEnds; the next song is started by playingMusic.
        masterMediaPlayer.setOnCompletionListener(this);

        // This must run after seekBar is assigned, because actionSingle registers the seek bar
        // listener; it makes the player usable in single mode until a mode is chosen.
        actionSingle();
        // The mode dialog cannot be cancelled, so one of actionMaster, actionSlave or actionSingle
        // always follows.
        showDialog(CHOICE_MASTER_SLAVE);

        // The refresh thread loops for the life of the process and ends only when it is
        // interrupted or hits an unexpected exception.
        new Thread(playingMusic).start();
    }

    /**
     * Resetting total makes playingMusic read the duration of the next song once it starts.
     */
    public void onCompletion(MediaPlayer mp) {
        mSongEnds = true;
        total = 0;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	// A non-master return to this activity switches the flags back to single mode, unless a
    	// slave connection is still being made or kept.
    	if (!master && (serverSocket == null || serverSocket.getState(currentTryingIndex) == ConnectionState.NONE)) {
    		actionSingle();
    		
    		if (D) Log.d("OnResume", "Resume called");
    	} 
    }

    /**
     * Only user drags seek, and only in single mode; progress is in milliseconds because
     * playingMusic sets the maximum to the song duration.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser && single) // was changed by user action
			masterMediaPlayer.seekTo(progress); 
	}
	
	/**
	 * Builds a fresh artist cursor and adapter on each call; the caller has to set
	 * mLibraryListAdapter on mLibraryList.
	 */
	private void fillLibraryArtistsList() {
		// the selection closes the WHERE clause early to group the rows by artist
        libraryArtistCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "1=1) GROUP BY (artist", null, null);
        startManagingCursor(libraryArtistCursor);

        String[] columnsToMap = new String[] {MediaStore.Audio.Media.ARTIST};
        int[] mapTo = new int[] {R.id.libraryartist_artist};
        
        mLibraryListAdapter = new CustomMusicLibraryAdapter(this, R.layout.libraryartist_item, libraryArtistCursor, columnsToMap, mapTo);
        libraryHeader.setText("All Artists");
	}
	
    public void onTabChanged(String tabId) {
    	
    }
	
    /**
     * Turns milliseconds into "mm:ss" without wrapping minutes into hours: 125000 ms is 125 s,
     * 125/60 = 2 and 125 - 120 = 5, giving "02:05"; 3725000 ms gives "62:05".
     */
    private String getAsTime(int t) {       
        return String.format("%02d:%02d",                   
        			TimeUnit.MILLISECONDS.toSeconds(t)/60,  
        			TimeUnit.MILLISECONDS.toSeconds(t) -
                    TimeUnit.MILLISECONDS.toSeconds(t)/60*60);
	}
	
	/**
	 * Playlist clicks play the clicked row; library clicks open an artist or add a song, depending
	 * on isLibraryArtist.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(parent.getId() == R.id.list1) {
			if(D) Log.d("onItemClick", "Playist clicked on position " + position);
			// A fresh cursor is fetched for each click instead of reusing playlistCursor, so the
			// row read here reflects the current table.
			Cursor c = mDbHelper.fetchAllRows();
			startManagingCursor(c);
			c.moveToPosition(position);
	    	mediaFile = c.getString(c.getColumnIndex("path"));
	    	songName = c.getString(c.getColumnIndex("title"));

	    	// Stores the raw list position, so a later nextSong continues from here in normal
	    	// order, or uses it as the step into shuffledArray when shuffle is on.
	    	currentSongPosition = position;
	    	
	    	if(D) Log.d("onItemClick", "Changed media. File=" + mediaFile);
	    	if(D) Log.d("onItemClick", "Changed media. Name=" + songName);
			
	    	if(master) { //MASTER
	    		startStreamPlay();
	    	} else { //SINGLE
	    		startPlay();
	    	}
	    	
		} else if(parent.getId() == R.id.list2) {
			// The artist name is read back from the clicked row's text view rather than from the
			// cursor.
			if(isLibraryArtist) {
				if(D) Log.d("onItemClick", "Library List clicked");
		        TextView artistView = (TextView) view.findViewById(R.id.libraryartist_artist);
		        String artist = artistView.getText().toString();
	
		        // Songs of the artist, sorted by title, with the artist passed as a bound
		        // argument.
		        Cursor c = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist=?", new String[]{artist}, "title");
		        startManagingCursor(c);

		        String[] columnsToMap = new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};

		        LibrarySongAdapter mLibrarySongAdapter = new LibrarySongAdapter(this, R.layout.librarysong_item, c, columnsToMap, new int[] {R.id.librarysong_title, R.id.librarysong_duration});
		        libraryHeader.setText("Artist: " + artist);
		        mLibraryList.setAdapter(mLibrarySongAdapter);
		        
		        mButtonBack.setVisibility(View.VISIBLE);
		        isLibraryArtist = false;
	        } else {
	        	// In song mode the list adapter is the LibrarySongAdapter set in the artist
	        	// branch, so the cast holds.
	        	LibrarySongAdapter lsa = (LibrarySongAdapter) mLibraryList.getAdapter();
	        	String[] row = lsa.getRow(position);
	        	if(row!=null) {
	        		// The row order title, artist, media id, formatted duration and path is the
	        		// same order that case 2 of onContextItemSelected passes to insertRow.
	        		mDbHelper.insertRow(row[0], row[1], row[2], row[3], row[4]);
	        		playlistCursor.requery();
	    			shuffleize(playlistCursor);
	        		emptyPlayListNote.setVisibility(View.INVISIBLE);
	        		Toast.makeText(this,row[1]+ " added to Playlist", Toast.LENGTH_SHORT).show();
	        	}
	        }
			
		} else {
			if(D) Log.d("onItemClick", "Don't know what is clicked");
		}
	}

	
	/**
	 * Dispatches on the id of the clicked view; the playlist, shuffle and play buttons change
	 * state here that nextSong and playingMusic read.
	 */
	public void onClick(View v) {
		// Going back re-queries the artists and restores artist mode, hiding the button again.
		if(v.getId() == R.id.buttonBack) {
			v.setVisibility(View.GONE);
			fillLibraryArtistsList();
	        mLibraryList.setAdapter(mLibraryListAdapter);
	        isLibraryArtist = true;
		} else if(v.getId() == R.id.nextButton) {
            nextSong();
            if (D) Log.i("onClick", "nextButton clicked");
        } else if(v.getId() == R.id.prevButton){
            prevSong();
            if (D) Log.i("onClick", "prevButton clicked");
        } else if (v.getId() == R.id.shuffleButton) {
            // Toggling only flips the flag; it takes effect at the next nextSong call.
            if(shuffleButton.isChecked()) {
                shuffleON = true;
                Toast.makeText(this, "Shuffle ON", Toast.LENGTH_SHORT).show();
            } else {
                shuffleON = false;
                Toast.makeText(this, "Shuffle OFF", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.playPauseButton) {
            // The toggle is already in its new state here: checked means play was pressed,
            // unchecked means pause.
            if(playPauseButton.isChecked()){
            	if(justTurnedOn) {
            		playCurrentSong();
            	} else {
            		if(master)
            			resumeStreamPlay();
            		else 
            			masterMediaPlayer.start();
            		
            		updateNotification("playing");
				}
			} else {
				// The master pauses through messages to its slaves; in the other modes pausing an
				// unprepared player throws IllegalStateException, which is ignored.
				if(master) { 
					pauseStreamPlay();
	        	} else {
	        		try {
	        			masterMediaPlayer.pause();
	        		} catch (IllegalStateException e) {
	
					}
	        	}
				updateNotification("paused");
			}
		}
	}
	
	/**
	 * Loads the row at currentSongPosition, which is 0 on the first press, and starts it in the
	 * current mode.
	 */
	private void playCurrentSong() {
    	Cursor c = mDbHelper.fetchAllRows();
    	startManagingCursor(c);
    	if(c.getCount() >= 1) {
    		c.moveToPosition(currentSongPosition);
    		mediaFile  = c.getString(c.getColumnIndex("path"));
    		songName = c.getString(c.getColumnIndex("title"));

    		if(master) { //MASTER
    			startStreamPlay();
    		} else {
    			startPlay();
    		}	
    	} else {
    		noSongsFound();
    	}

	}
	
	/**
	 * Clears the notification, turns Bluetooth off, stops the socket, frees the player of the
	 * active mode, then ends the process.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		cancelNotification();
		
		// disable() is issued once, without waiting until the adapter reports STATE_OFF.
		if(adapterExists)
			if(adapter.getState() != BluetoothAdapter.STATE_OFF) {
				adapter.disable();
				if(D) Log.d("Stanje BT-a", adapter.getState()+"");
			}
		
		// Stopping the socket before the player is released means no further socket events arrive
		// for a player that is already freed.
		if(serverSocket!= null)
			serverSocket.stop();
		
		// After release the shared static player is set to null.
		if(master || single) {
				try {
					masterMediaPlayer.reset();
				} catch (IllegalStateException e) {
					
				}
				masterMediaPlayer.release();
				masterMediaPlayer = null;
		} else if(smp != null) {
			smp.releaseMediaPlayer();
		}
		// Ending the process also stops playingMusic and any streaming thread, which would
		// otherwise keep running.
		System.exit(0);
	}

	/**
	 * Menus are only built for the playlist and for the library in artist mode; song mode in the
	 * library gets none.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		LinearLayout parent = (LinearLayout)info.targetView;
		if(v.getId() == R.id.list1) {
		    TextView songTitle = (TextView) parent.findViewById(R.id.song_title);
		    menu.setHeaderTitle(songTitle.getText().toString());
		    // Item ids 0 and 1 are handled in onContextItemSelected; the Cancel ids 3 and 4 fall
		    // through to the superclass.
		    menu.add(0, 0, 0, "Remove this song only");
		    menu.add(0, 1, 1, "Remove ALL songs");
		    menu.add(0, 3, 2, "Cancel");
		    menu.setHeaderIcon(R.drawable.icon);
		} else if (v.getId()==R.id.list2 && isLibraryArtist) {
			TextView artistView = (TextView) parent.findViewById(R.id.libraryartist_artist);
	        addAllFromArtist = artistView.getText().toString();
		    menu.setHeaderTitle("Artist: "+addAllFromArtist);
		    // Id 2 adds every song of addAllFromArtist, which was captured just above.
		    menu.add(0, 2, 0, "Add ALL songs from this artist");
		    menu.add(0, 4, 2, "Cancel");
		    menu.setHeaderIcon(R.drawable.icon);

		}
	}
	
	/**
	 * Each branch that changes the playlist ends with requery and shuffleize, so the list and
	 * shuffledArray match the new row count.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    case 0:
	    	LinearLayout songInfoLayout = (LinearLayout)info.targetView;
	        TextView songTitle = (TextView) songInfoLayout.findViewById(R.id.song_title);
	    	// info.id is the row id the cursor adapter reports for the pressed row, taken from the
	    	// playlist cursor's _id column.
	    	mDbHelper.deleteRow(info.id);
	    	playlistCursor.requery();
			shuffleize(playlistCursor);
	    	Toast.makeText(this, songTitle.getText().toString()+ " removed from Playlist", Toast.LENGTH_SHORT).show();
	   	 return true;
	    case 1:
	    	// Removing everything leaves shuffledArray with length 0.
	    	mDbHelper.deleteAllRows();
	    	playlistCursor.requery();
			shuffleize(playlistCursor);
	    	Toast.makeText(this, " All songs removed from Playlist", Toast.LENGTH_SHORT).show();
	   	 return true;
	    case 2: 
	    	// With no songs for the artist the loop runs zero times, but the toast and hidden note
	    	// still follow.
	    	Cursor c = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist=?", new String[]{addAllFromArtist}, "title");
	        startManagingCursor(c);
	        c.moveToFirst();
	        
	    	for(int i=0; i<c.getCount();i++) {
    	        c.moveToPosition(i);
    	        String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
    	        String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
    	        String id_media = c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID));
    	        // Duration is stored already formatted as "mm:ss", so the playlist shows it
    	        // without converting it again.
    	        String duration = getAsTime(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
    	        String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
    	        mDbHelper.insertRow(title,artist,id_media,duration,path);
	    	}
	    	playlistCursor.requery();
			shuffleize(playlistCursor);
	        emptyPlayListNote.setVisibility(View.INVISIBLE);
	    	Toast.makeText(this, " All songs from artist added to Playlist", Toast.LENGTH_SHORT).show();
	   	 return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
	}
	
	/**
	 * Advances with wraparound; for example with 4 rows and currentSongPosition 3 the value
	 * becomes 4, reaches lastSong and wraps to 0. It needs more than one row, otherwise
	 * noSongsFound runs.
	 */
	private void nextSong() {
		Cursor c = mDbHelper.fetchAllRows();
    	startManagingCursor(c);

    	if(c.getCount()>1) {
    		currentSongPosition ++;
    	    int lastSong = c.getCount();


    	    if( currentSongPosition >= lastSong) {
    	      currentSongPosition = 0;
    	    }

    	    if(shuffleON == true) {
    	    	// In shuffle mode currentSongPosition serves as the step and shuffledArray gives
    	    	// the row: with {2,0,3,1} and step 1 the row is 0.
    	    	shuffledPosition  = shuffledArray[currentSongPosition];
    	        c.moveToPosition(shuffledPosition);
    	        if(shuffleONtrue == false)
    	            shuffleONtrue = true;
    	    } else if(shuffleONtrue == true) {
    	    	// continue after the last shuffled song
    	    	currentSongPosition = shuffledPosition + 1;
    	    	// Example: after a shuffled row 3 of 4, the next position is 4, which wraps to row
    	    	// 0.
    	    	if( currentSongPosition >= lastSong) {
    	    		currentSongPosition = 0;
    	    	}
    	    	c.moveToPosition(currentSongPosition);
    	    	shuffleONtrue = false;
    	    } else {
    	    	c.moveToPosition(currentSongPosition);
    	    }

    	    mediaFile = c.getString(c.getColumnIndex("path"));
	    	songName = c.getString(c.getColumnIndex("title"));
	    		
	    	if(master) { //MASTER
	    		startStreamPlay();
    		} else { //SINGLE
    			startPlay();
			}		
    	} else {

    		noSongsFound();
    	}
    	// This cursor is released here rather than left to the activity; prevSong and
    	// playCurrentSong keep theirs managed.
    	stopManagingCursor(c);
    	c.close();
    }


	
	/**
	 * Steps back one row in normal order without wrapping and without consulting shuffledArray; at
	 * row 0 it replays row 0, and with fewer than two rows it does nothing.
	 */
	private void prevSong(){
		Cursor c = mDbHelper.fetchAllRows();
	    startManagingCursor(c);

	    if(c.getCount()>1) {
	        currentSongPosition --;
	        if(currentSongPosition <= 0) {
	        	currentSongPosition = 0;
	        }

	        c.moveToPosition(currentSongPosition);
	    	mediaFile = c.getString(c.getColumnIndex("path"));
	    	songName = c.getString(c.getColumnIndex("title"));

	    			
	    	if(master) { //MASTER
	    		startStreamPlay();
	    	} else { //SINGLE
	    		startPlay();
	    	}	
	    }
	    
	}
	
	private void noSongsFound() {
		// nextSong, and through it this method, runs on the UI thread, also when playingMusic
		// advances the song. A toast that still fails is dropped rather than let out.
		try {
			Toast.makeText(this, "No songs in Playlist. Please add songs from Music Library.", Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Rebuilds the permutation from the cursor's current count, so it has to run after requery;
	 * with a count of 0 the array is empty.
	 */
	private void shuffleize(Cursor playlistCursor) {
		shuffledArray = null;
        shuffledArray = new int[playlistCursor.getCount()];
        for(int i = 0; i<playlistCursor.getCount(); i++) {
            shuffledArray[i] = i;
        }
        shuffleArray(shuffledArray);
	}
	
	//shuffle song array for shuffledArray
	public static void shuffleArray(int[] shuffledArray) {
            // Fisher-Yates shuffle in place: for each counter from the end down to 0 it swaps with
            // a random index in 0..counter. For {0,1,2}, counter 2 may swap with index 0, giving
            // {2,1,0}, and counter 1 then picks from the first two.
            int index;
            Random randomNumber = new Random();
            for (int counter = shuffledArray.length - 1; counter >= 0; counter--)
            {
            		index = randomNumber.nextInt(counter + 1);
                    int z = shuffledArray[index];
                    shuffledArray[index] = shuffledArray[counter];
                    shuffledArray[counter] = z;
                
            }         
    }
	
	Runnable musicService = new Runnable() {
		public void run() {
		}
	};
	
	/**
	 * Background loop that owns song advancing and all time display: it waits about one second per
	 * pass, reads position and duration from the shared player, and posts the label updates to the
	 * UI thread.
	 */
	Runnable playingMusic = new Runnable() {
		public void run() {
			int currentPosition = 0;
            while(true){
                // Songs are advanced from here rather than from onCompletion, on the UI thread,
                // where nextSong's toasts and managed cursors belong.
                if(mSongEnds) {
                	runOnUiThread(new Runnable() {
                		public void run() {
                			nextSong();
                		}
                	});
                	mSongEnds = false;
                }
                try{
                    Thread.sleep(1000);
                    // Position is read only while playing, so a paused song keeps showing its last
                    // position.
                    if(masterMediaPlayer.isPlaying()) { 
                        currentPosition = masterMediaPlayer.getCurrentPosition();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (IllegalStateException e) {
                    // A player in its error state: the loop goes on, so the next song still follows.
                    continue;
                } catch (Exception e) {
                    return;
                  }
                
                // The duration is read only once per song, because onCompletion, startPlay and
                // startStreamPlay reset total to 0.
                if(masterMediaPlayer.isPlaying() && total==0) {
                	total = masterMediaPlayer.getDuration(); //totaltime
                	if(master) {
                		// Sent through the UI-thread handler, which turns it into a "T"-prefixed
                		// command for each connected slave.
                		handler.obtainMessage(MessageType.SENDINGTOTAL.getValue(), total, -1).sendToTarget(); //SENDING TOTAL TO SLAVES
                	}
                }

                // Labels are formatted on this thread and captured as finals for the UI runnable.
                final String totalTime = getAsTime(total);
                final String curTime = getAsTime(currentPosition);
                final int curPos = currentPosition;
                
                //seekbar
                seekBar.setMax(total);
                seekBar.setProgress(curPos);


                // Keeps the toggle in step with the player, so a song started or ended elsewhere
                // changes the button too.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
							if(masterMediaPlayer.isPlaying()) {
								if(!playPauseButton.isChecked())
									playPauseButton.setChecked(true);
							} else {
								if(playPauseButton.isChecked())
									playPauseButton.setChecked(false);
							}
							
							songNameText.setText(songName);
						    songTimeText.setText(curTime + "/" + totalTime);
							songTimeTextBig.setText(curTime);							
						} catch (IllegalStateException e) {
								// A player in an invalid state is reset and mSongEnds is raised,
								// so the next pass moves on to the next song.
								playPauseButton.setChecked(false);
								masterMediaPlayer.reset();
								mSongEnds=true;
						}

                    }
                });

            }
		}
	};
	
    /**
     * Bluetooth setup shared by the master and slave modes: with no adapter it falls back to
     * single mode and asks for a mode again; otherwise it asks to enable Bluetooth or goes
     * straight to setupSocket.
     */
    private void startCanBeServiceOnCreate() {
		Context c = getApplicationContext();
		if(!master) {
			// Created before setupSocket because the slave's ServerSocket receives smp; in master
			// mode smp is not created here.
			smp = new StreamingMediaPlayer(c, handler, connectedHandler);
		}
		
    	adapter = BluetoothAdapter.getDefaultAdapter();
    	adapterExists = adapter != null;
    	if (adapter == null) {
    	        // Device does not support Bluetooth
    			Toast.makeText(this, "Bluetooth is not available on your device", Toast.LENGTH_LONG).show();
    			actionSingle();
    	    	showDialog(CHOICE_MASTER_SLAVE);
    	} else {
    		// Seven empty names, one per connection slot, matching the % 7 wraparound of
    		// currentTryingIndex.
    		String [] names = new String[7];
    		Arrays.fill(names, "");
    		connectedDeviceNames = new ArrayList<String>(Arrays.asList(names));
    		
    		// Enabling is asynchronous; setupSocket runs later from onActivityResult when the user
    		// agrees.
    		if (!adapter.isEnabled()) {
    			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	           	startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    		// Otherwise, setup session
	        } else
	        	setupSocket();
    	}
    }

	/**
	 * Any earlier socket is stopped first, so only one ServerSocket is active and stored in
	 * GlobalState.
	 */
	protected void setupSocket() {
	    if (serverSocket != null) {
	    	serverSocket.stop();
	    	serverSocket = null;
	    }
	    
		serverSocket = new ServerSocket(this, handler, connectedHandler, smp);
		gs.setServerSocket(serverSocket);
	   
	    // If master...
	    if(master) {
	    	// The master listens for incoming connections and asks to be discoverable.
	    	serverSocket.start();
	    	ensureDiscoverable();
	    	
	    } else {
	    	// The slave picks a device; the result comes back as REQUEST_CONNECT_DEVICE in
	    	// onActivityResult, which connects and opens SlaveActivity.
	    	Intent serverIntent = new Intent(this, DeviceListActivity.class);
	        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	    }	    
	   
	}
	
	/**
	 * Asks for 300 seconds of discoverability, and only when the adapter is not already
	 * connectable and discoverable.
	 */
	protected void ensureDiscoverable() {
		if(D) Log.e(TAG, "Ensuring discoverability");
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
	}
	
	/**
	 * Connects the device to slot currentTryingIndex; any failure, including a bad address, ends
	 * in a short toast.
	 */
	protected void connectDevice(Intent data) {
    	try {
	    	// A null intent reuses the last address and device, which lets the handler retry the
	    	// same device on the next slot.
	    	currentTryingAddress = data == null ? currentTryingAddress : data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			currentTryingDevice = data == null ? currentTryingDevice : adapter.getRemoteDevice(currentTryingAddress);
			
				if(serverSocket != null) {
					serverSocket.connect(currentTryingIndex, currentTryingDevice);
				}
				
    	} catch (Exception e) {
    		Toast.makeText(getApplicationContext(), "Error while connectiong. Please try again", Toast.LENGTH_SHORT).show();
    	}
	}
	
	/**
	 * Slave mode clears both flags; this runs on every call, unlike actionMaster and actionSingle,
	 * which return early when already in their mode.
	 */
	protected void actionSlave() {
		master = false;
		single = false;
		startCanBeServiceOnCreate();
	}
	
	/**
	 * Takes effect only on the switch into master mode, so choosing master twice does not set up
	 * Bluetooth twice.
	 */
	protected void actionMaster() {
		if(!master) {
			master = true;
			single = false;
			TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if(mgr != null) {
			    mgr.listen(phoneStateListenerMaster, PhoneStateListener.LISTEN_CALL_STATE);
			}
			startCanBeServiceOnCreate();
		}
	}
	
	/**
	 * The call listener is registered only when switching into single mode, but the seek bar
	 * listener is set on every call.
	 */
	protected void actionSingle() {
		if(!single) {
			single = true;
			master = false;
			TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if(mgr != null) {
			    mgr.listen(phoneStateListenerMaster, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
		// onProgressChanged still checks single, so this listener stays harmless after a later
		// switch to master or slave.
		seekBar.setOnSeekBarChangeListener(this);
	}

    /**
     * Both methods only send commands to the slaves and do nothing outside master mode.
     */
    private void pauseStreamPlay() {        	
    	if(master) 
    		serverSocket.sendPauseAllToAll();
    }
    
    private void resumeStreamPlay() {
    	if(master)
    		serverSocket.sendResumeAllToAll();
    }
    
    /**
     * Loads and starts mediaFile on the shared player in single mode; errors are shown as toasts
     * and leave the player stopped.
     */
    private void startPlay()  {

    	// Clearing total makes playingMusic read the new song's duration.
    	total = 0;
		try {
			// reset() can throw when the player is in an invalid state; the error is ignored so
			// the new source can still be set.
			masterMediaPlayer.reset();
		} catch (IllegalStateException e) {
			
		}
					
		// justTurnedOn is cleared before loading, so even a failed load stops later play presses
		// from going through playCurrentSong.
		try {
			justTurnedOn = false;
			masterMediaPlayer.setDataSource(mediaFile);
			masterMediaPlayer.prepare();
			masterMediaPlayer.start();
			updateNotification("playing");
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Toast.makeText(this, "Oups! Error during playback, please try to choose another song or restart application.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, "Oups! Error during loading song, maybe you need to recreate playlist.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
    }
    
    /**
     * Prepares mediaFile on the master's player; with no slaves it plays at once, otherwise it
     * sends command "6" to each connected slave and does not start playback here.
     */
    private void startStreamPlay() {
    	if(master) {
	    	try {
				// Clearing streamAllowed makes a running streamingRunnable stop after its current
				// chunk.
				streamAllowed = false;
				justTurnedOn = false;
				total = 0;
				try {
					masterMediaPlayer.reset();
				} catch (IllegalStateException e) {
					Log.d("TAG:IllegalStateException", e.getMessage());
				}
					masterMediaPlayer.setDataSource(mediaFile);
					masterMediaPlayer.prepare();
					// With no connected slaves the master behaves like a local player.
					if(serverSocket.numberOfConnectedThreads==0) {
						masterMediaPlayer.start();
						updateNotification("playing");
					} else {
						// Each slot from 0 up to numberOfConnectedThreads-1 receives the same
						// command bytes.
						String commandNumber = "6";
						byte[] commandAndDataToByte = commandNumber.getBytes();						
						for(int i=0; i<serverSocket.numberOfConnectedThreads; i++) {
							serverSocket.writeCommand(i, commandAndDataToByte);
						}
					}
			} catch (IOException e) {
				Log.d("TAG:printStackTrace", e.toString());
			}

    	}
    }
    
    /**
     * Continues the two Bluetooth flows begun by startActivityForResult: device choice for a
     * slave, and enabling Bluetooth for either Bluetooth mode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch(requestCode) {
       case REQUEST_CONNECT_DEVICE:
              // A cancelled device choice leaves the slave flags set with no connection attempt.
              if(resultCode == Activity.RESULT_OK){
            	 
            	  connectDevice(data);
            	  Intent slaveIntent = new Intent(this, SlaveActivity.class);
            	  startActivity(slaveIntent);

              }
              break;
       case REQUEST_ENABLE_BT:
               // A refused enable falls back to single mode and asks for the mode again.
               if(resultCode == Activity.RESULT_OK){
            	   setupSocket();               
               } else {
                   actionSingle();
                   Toast.makeText(this, "You need to enable Bluetooth to enter shareMUSIC and listenMUSIC player modes", Toast.LENGTH_LONG).show();
                   showDialog(CHOICE_MASTER_SLAVE);
              }
       }
    }

    /**
     * Dialogs built here are cached by the activity, so each is created once per id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch(id){
        case CHOICE_MASTER_SLAVE:
         dialog = createMasterSlaveDialog();
         break;
        case SHOW_INFO_DIALOG:
         dialog = createInfoDialog(this);
         break;
        default:
         dialog = super.onCreateDialog(id);
         break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, SHOW_INFO_DIALOG, 0, R.string.app_name).setIcon(R.drawable.icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SHOW_INFO_DIALOG) {
            showDialog(SHOW_INFO_DIALOG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Item 0 enters master mode, item 1 slave mode, item 2 single mode; each choice is also shown
     * as a toast.
     */
    protected Dialog createMasterSlaveDialog() {
     final CharSequence[] items = {"shareMUSIC over Bluetooth", 
     							   "listenMUSIC over Bluetooth", 
     							   "use as standard player"};
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setTitle("Choose mode:");
     builder.setIcon(R.drawable.icon);
     builder.setItems(items, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int item) {
          switch (item) {
            case 0: actionMaster(); break;
            case 1: actionSlave(); break;
            case 2: actionSingle(); break;
          }
          Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
         }
     });
     // Without a cancel option the user has to choose a mode.
     builder.setCancelable(false);       
     return builder.create();
    }
    
    /**
     * Builds the info dialog with three items, each opening an external page through ACTION_VIEW.
     */
    protected Dialog createInfoDialog(Context c) {
     final CharSequence[] items = {"Rate "+ getResources().getString(R.string.app_name) +" on Google Play", "More Bluefin Studio apps on Google Play", "Bluefin Studio official website"};
     final Context context = c;
     AlertDialog.Builder builder = new AlertDialog.Builder(context);
     builder.setTitle(getResources().getString(R.string.app_name));
     builder.setIcon(R.drawable.icon);
     builder.setItems(items, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int item) {
          switch (item) {
           case 0: 
               context.startActivity(new Intent(Intent.ACTION_VIEW,
                       Uri.parse("market://details?id="+getResources().getString(R.string.gp_app_name)))); 
                   dialog.dismiss();
                   break;
           case 1: 
               Intent ILUMNISONGOOGLEPLAY_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=BluefinStudio"));
               startActivity(ILUMNISONGOOGLEPLAY_intent);
              break;
           case 2: 
               Intent ILUMNISWEBSITE_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bluefin-studio.example/"));
               startActivity(ILUMNISWEBSITE_intent);
              break;
          }
         }
     });
     builder.setCancelable(false);       
     return builder.create();
    }
    
    /**
     * Acts only while the shared player is playing: ringing or an active call mutes it, and idle
     * restores full volume. Muting keeps the player running, so the idle case still applies
     * afterwards.
     */
    PhoneStateListener phoneStateListenerMaster = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
      	  if(masterMediaPlayer != null && masterMediaPlayer.isPlaying()) {
	            if (state == TelephonyManager.CALL_STATE_RINGING) {
	            	masterMediaPlayer.setVolume(0,0);
	            	if(D) Log.d("Telephony", "CALL STATE IS: RINGING, set MUTE masterMediaPlayer");
	            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
	            	if(D) Log.d("Telephony", "//Not in call: Play music, set UNMUTE masterMediaPlayer");
	            	masterMediaPlayer.setVolume(1,1);
	            }
	            else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
	                //A call is dialing, active or on hold
	            	masterMediaPlayer.setVolume(0,0);
	                if(D) Log.d("Telephony", "//A call is dialing, active or on hold");
	            }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
    /**
     * Created on the main thread with the activity, so the Bluetooth classes can post here from
     * their own threads and the cases below run on the UI thread.
     */
    protected final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
      	  switch(MessageType.get(msg.what)) {
      	  // Records the name in its slot and in GlobalState; on the slave side it broadcasts
      	  // SLAVE_UPDATECONNECTTO.
      	  case DEVICE_NAME:
            	 String name = msg.getData().getString(getResources().getString(R.string.INTENT_DEVICE_NAME));
            	 int devindex = msg.getData().getInt(getResources().getString(R.string.INTENT_INDEX));
            	 // devindex has to be between 0 and 6, the size of connectedDeviceNames.
            	 connectedDeviceNames.set(devindex, name);
            	 
            	 if(gs == null) {
            		 if(D) Log.d("handler", "gs je null");
            	 }
            	 if(name == null) {
            		 if(D) Log.d("handler", "name je null");
            	 } else {
            		 gs.setConnectedTo(name);
            	 }
            	 
            	 if(!master) {
            		 sendBroadcast(new Intent(TabbedPActivity.SLAVE_UPDATECONNECTTO));
            	 }
            	 
            	 Toast.makeText(getApplicationContext(), "Connected to "
                         + name, Toast.LENGTH_SHORT).show();
               break;
      	  case TOAST:
        	  	String message = msg.getData().getString(getResources().getString(R.string.INTENT_MESSAGE_TOAST));
        	  	// Messages are matched by their exact text; any other toast text is dropped
        	  	// without being shown.
        	  	if(message.equals("Unable to connect device")) {
        	  		// Prefix increment, then modulo: slot 6 becomes 7 % 7 = 0, and slot 2 becomes
        	  		// 3.
        	  		currentTryingIndex = ++currentTryingIndex % 7;
        	  		
        	  		if(!master && !single) {
        	  			connectDevice(null);
        	  		}
        	  		
        	  	}else if(message.equals("Device connection was lost")){
        	  		// Only a slave reconnects: it shows the status, broadcasts it, and retries the
        	  		// same device on the next slot.
        	  		if(!master && !single) {
						if(D) Log.e("Handler TOAST", "Device connection was lost");
						Toast.makeText(getApplicationContext(), "Device connection was lost. Reconnecting..", Toast.LENGTH_LONG).show();

						gs.setConnectedTo("Reconnecting...");
						sendBroadcast(new Intent(SLAVE_UPDATECONNECTTO));
						
						currentTryingIndex = ++currentTryingIndex % 7;
		        	  	connectDevice(null);
					} 
        	  	}
          break;
      	  // The master answers a slave's ready message with command "1" to that slave's slot.
      	  case IMREADY: //MASTER                	
     			int readyindex = msg.arg1;
     			String commandNumber = "1";
     			byte[] commandAndDataToByte = commandNumber.getBytes();
     			serverSocket.writeCommand(readyindex, commandAndDataToByte);
               break;
      	  // The position is appended as decimal text: 15320 ms becomes "415320", written to the
      	  // slave in arg2.
      	  case CURRENTPOSITION: //MASTER
      		int currentPosition = msg.arg1;
      		int slaveDeviceIndex = msg.arg2;
      		String commandAndPosition = "4"+currentPosition;
      		if(D) Log.d("currentPositionAndComand","commandAndPosition= " + commandAndPosition);
     			byte[] commandAndPositionToByte = commandAndPosition.getBytes();
     			serverSocket.writeCommandWithTimeBefore(slaveDeviceIndex, commandAndPositionToByte);
               break;
      	  // The first size message creates and starts the proxy; later ones only update its size.
      	  case READFILESIZE: //SLAVE
              String fileSize = msg.obj.toString();
              if(streamProxy == null) {
              	streamProxy = new StreamProxy(fileSize); 
              	streamProxy.start();
              } else {
              	streamProxy.setFileSize(fileSize);
              }
              if(D) Log.d("READFILESIZE", "Fajl je velicine: " + fileSize);
            break;
	      	// Stores the song name on the slave's player and in GlobalState, then broadcasts
	      	// SLAVE_UPDATESONG.
	      	case READSONGNAME: //SLAVE
	      			 smp.songName = msg.obj.toString();
	      			 gs.setCurrentSong(smp.songName);
	      			 if(D) Log.d("Handler", "Set current song to " + smp.songName + "Trying to call activity");
	      			sendBroadcast(new Intent(TabbedPActivity.SLAVE_UPDATESONG));
	   			 	 if(D) Log.d("Handler", "After call activity");
	                 Toast.makeText(getApplicationContext(), "Song playing: "
                     + smp.songName, Toast.LENGTH_SHORT).show();
	            break;
	      	// Allows streaming again and replaces any earlier streaming thread with a new one for
	      	// the current mediaFile, resetting the socket's counters.
	      	case AFTERSLAVERESETED: //MASTER
	      			 streamAllowed = true;
	      			 if (tStreamingRunnable != null) {
	      				 tStreamingRunnable.interrupt();
	      				 tStreamingRunnable = null;
	  			 	 }
	      		
	  			 	 tStreamingRunnable = new Thread(streamingRunnable);
	  			 	 tStreamingRunnable.start();
	  			 	 serverSocket.counterReset = 0;
	  			 	 serverSocket.counter = 0;
	            break;
	      	// For example a duration of 215000 ms becomes "T215000", sent to every connected slot.
	      	case SENDINGTOTAL: //MASTER
		        	int total = msg.arg1;
	      			String commandAndTotal = "T"+total;
	      			Log.e("TOTAL!", commandAndTotal);
	     			byte[] commandAndTotalToByte = commandAndTotal.getBytes();
	      			for(int i=0; i<serverSocket.numberOfConnectedThreads; i++) {
	      				serverSocket.writeCommand(i, commandAndTotalToByte);
	      				Log.e("TOTAL!2", "command = " + commandAndTotal + " and send to " + i);
	      			}
	            break;
	      	// The slave stores the master's duration and broadcasts SLAVE_UPDATEDURATION.
	      	case RECEIVEDTOTAL: //SLAVE
		        	int songDurationTotal = msg.arg1;
		        	gs.setDuration(songDurationTotal);
		        	sendBroadcast(new Intent(SLAVE_UPDATEDURATION));
	            break;
	      	}	
        };    
    };
    
    /**
     * Data handler on the main thread: READ passes received bytes to the slave's
     * StreamingMediaPlayer.
     */
    protected final Handler connectedHandler = new Handler() {
        public void handleMessage(Message msg) {
      	  switch(MessageType.get(msg.what)) {
      	  case WRITE:
              byte[] writeBuf = (byte[]) msg.obj;
              new String(writeBuf);
            break;
	      	  case READ:
	      		  	//SLAVE
	      		    int numread = msg.arg1;
	      		    byte[] buff = (byte[])msg.obj;
	      		    int index = msg.arg2;
					 // Holding the buffer's monitor while writing and then calling notifyAll wakes
					 // any thread waiting on that same array.
					 synchronized(buff) {
						 smp.writingIntoFileOutputStream(numread, buff, index);
						 buff.notifyAll();
					 }
            	
           break;
      	  }
        };    
    };

    /**
     * Master-side sender: it announces size and name of mediaFile to every slave, then sends the
     * file in chunks of up to 8192 bytes to each connected slot.
     */
    Runnable streamingRunnable = new Runnable() { 
    	public void run() {
            int read;
            File file = new File(mediaFile);
            FileInputStream fis = null;
            int fileSize = 0;
            try {
    			fis = new FileInputStream(file);
    			// available() on a freshly opened file stream gives the size used in the header;
    			// if opening fails the size stays 0.
    			fileSize = fis.available();
    			
    		} catch (FileNotFoundException e) {

    			e.printStackTrace();
    		} catch (IOException e) {
	
				e.printStackTrace();
			}
            
            byte[] buffer = new byte[8192];
    		for(int j = 0; j<serverSocket.numberOfConnectedThreads; j++) {
    			// Header layout is "3", size, separator, name: a 4194304-byte file named "Intro"
    			// gives "34194304^$^Intro".
    			String commandAndFileSizeAndMagicWordAndSongName = "3" + fileSize + magicWord + songName;
    			byte[] commandAndElseToByte = commandAndFileSizeAndMagicWordAndSongName.getBytes();
    			serverSocket.writeCommand(j, commandAndElseToByte);
    		}
    		// A file that could not be opened is announced with 0 bytes and not streamed.
    		if (fis == null) {
    			return;
    		}
    			
			try {
				// The loop ends at end of file (read returns -1), as soon as streamAllowed is
				// cleared, or once a new song's thread has interrupted this one. startStreamPlay
				// clears streamAllowed, so picking a new song on the master ends the current
				// transfer after at most one more 8192-byte chunk.
				while ( ((read=fis.read(buffer, 0, buffer.length)) > -1) && streamAllowed == true && !Thread.currentThread().isInterrupted()) {
					for (int i = 0; i< serverSocket.numberOfConnectedThreads; i++) {
						// Each chunk goes to every slot with its actual length, so the last
						// partial chunk is sent at its true size.
						serverSocket.write(i, buffer, read);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fis.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
    	}
    };

    /**
     * Playlist rows from the playlist cursor, with the score-based layout, font and colours
     * applied on each bind.
     */
    private class CustomPlaylistAdapter extends SimpleCursorAdapter {

        private Context mContext;
        Cursor cursor;

        public CustomPlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.mContext = context;
            this.cursor = c;
        }

        public View getView(int position, View v, ViewGroup parent) {
            TextView song_title;
            TextView song_artist;
            TextView song_duration;
            // The adapter moves its own cursor to the row before reading title, artist and the
            // stored duration text.
            this.cursor.moveToPosition(position);
            View mView = v;
            if (mView == null){
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled view already has the right layout; inflation, using the same score
                // branches as onCreate, happens only when none is passed in.
                if (TabbedPActivity.this.score == 1) {
                	mView = vi.inflate(R.layout.playlist_item_1, null);
                } else if (TabbedPActivity.this.score == 2) {
                	mView = vi.inflate(R.layout.playlist_item_2, null);
                } else if (TabbedPActivity.this.score == 3) {
                	mView = vi.inflate(R.layout.playlist_item_3, null);
                } else if (TabbedPActivity.this.score == 4) {
                	mView = vi.inflate(R.layout.playlist_item_4, null);
                } else if (TabbedPActivity.this.score == 5) {
                	mView = vi.inflate(R.layout.playlist_item_5, null);
                } else
                	mView = vi.inflate(R.layout.playlist_item, null);
            }

            song_title = (TextView) mView.findViewById(R.id.song_title);
            song_artist = (TextView) mView.findViewById(R.id.song_artist);
            song_duration = (TextView) mView.findViewById(R.id.song_duration);
            song_title.setText(this.cursor.getString(this.cursor.getColumnIndex("title")));
            song_artist.setText(this.cursor.getString(this.cursor.getColumnIndex("artist")));
            song_duration.setText(this.cursor.getString(this.cursor.getColumnIndex("duration")));
            song_title.setTextColor(Color.WHITE);
            song_title.setTypeface(tfSansitaOne);
            song_artist.setTextColor(Color.LTGRAY);
            song_artist.setTypeface(tfSansitaOne);
            song_duration.setTextColor(Color.WHITE);
            song_duration.setTypeface(tfSansitaOne);

            return(mView);
        }
    }
    
	/**
	 * Artist rows, one per cursor row, with the same font and a white colour applied on each bind.
	 */
	private class CustomMusicLibraryAdapter extends SimpleCursorAdapter {

        private Context mContext;
        Cursor cursor;

        public CustomMusicLibraryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.mContext = context;
            this.cursor = c;
        }

        public View getView(int position, View v, ViewGroup parent) {
            TextView artist;
            this.cursor.moveToPosition(position);
            View mView = v;
            if (mView == null){
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = vi.inflate(R.layout.libraryartist_item, null);
            }

            artist = (TextView) mView.findViewById(R.id.libraryartist_artist);
            artist.setText(this.cursor.getString(this.cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
            artist.setTextColor(Color.WHITE);
            artist.setTypeface(tfSansitaOne);

            return(mView);
        }
    }
    
    /**
     * Song rows for one artist; besides display it hands rows to the playlist through getRow.
     */
    private class LibrarySongAdapter extends SimpleCursorAdapter {

        private Context context;
		private Cursor cursor;

        public LibrarySongAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
            this.cursor = c;
        }

        @Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.librarysong_item, null);
            }
            
            cursor.moveToPosition(position);
            TextView title = (TextView) convertView.findViewById(R.id.librarysong_title);
            title.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            title.setTypeface(tfSansitaOne);
            
            TextView duration = (TextView) convertView.findViewById(R.id.librarysong_duration);
            // The media store duration is in milliseconds and is shown as "mm:ss".
            String convertedDuration = getAsTime(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
            duration.setText(convertedDuration);
            duration.setTypeface(tfSansitaOne);
            return convertView; 
        } 
        
        /**
         * Returns title, artist, media id, formatted duration and file path, in the order
         * insertRow expects.
         */
        public String[] getRow(int position) {
        	String[] row = new String[5];
        	cursor.moveToPosition(position);
        	row[0] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        	row[1] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        	row[2] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        	row[3] = getAsTime(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
        	row[4] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        	return row;
        }
    }
    
    /**
     * Single mode flag; static master and this instance field together choose between startPlay
     * and startStreamPlay.
     */
    private boolean single = false;
    
    /**
     * Replaces the one notification with the song name and state; tapping it reopens this
     * activity.
     */
    private void updateNotification(String action) {
    	Intent i = new Intent(this, TabbedPActivity.class);
    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	// Cancelling first means the tray shows one entry, not a stale one beside the new one.
    	nm.cancel(uniqueID);
		// Request code 0 and no flags, so each call returns the same pending intent for this
		// activity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		String title = getResources().getString(R.string.app_name);
		String body = songName + " (" + action + ")";
		Notification n = new Notification(R.drawable.icon, body, System.currentTimeMillis());
		n.setLatestEventInfo(this, title, body, pi);
		nm.notify(uniqueID, n);
    }
    
    /**
     * Removes the entry posted by updateNotification, using the same uniqueID.
     */
    private void cancelNotification() {
    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	nm.cancel(uniqueID);
    }
	
   	/**
   	 * Shared id for posting and cancelling the playback notification.
   	 */
   	static final int uniqueID = 2206982;

}

/*
 * Appends incoming audio chunks to a cache file and drives the shared static
 * PlaybackService.mMediaPlayer from that file. The constructor empties the file, opens the output
 * stream and registers a prepared listener. Once 240 KB of a song has been written,
 * writingIntoFileOutputStream prepares the player once, asynchronously. When the player is ready,
 * an IMREADY message goes to the handler. After startMediaPlayer, a timer task reports the
 * playback position five seconds later. resetMediaPlayerForNewSong restores the buffering state
 * between songs. slaveActivityContext must be set to a SlaveActivity before play or pause, because
 * the notification code casts it.
 */
package com.dalrimex.btplayerlib.stream;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.dalrimex.btplayerfree.PlaybackService;
import com.dalrimex.btplayerfree.R;
import com.dalrimex.btplayerlib.GlobalState;
import com.dalrimex.btplayerlib.SlaveActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class StreamingMediaPlayer {
	
	private static final boolean D = false;
	
	/**
	 * updateNotification cancels and re-posts under this one id, so only a single entry for this
	 * player is shown at a time.
	 */
	public static final int uniqueID = 2206982; // for notification manager purposes
	
    private Context c;
    /**
     * Measured in KB, so preparation starts at 240 * 1024 = 245,760 written bytes.
     */
    private static final int INITIAL_KB_BUFFER = 240;
    public static Context slaveActivityContext;

    private File downloadingMediaFile;

    private int totalBytesRead = 0;
    private int totalKbRead = 0;

    private final Handler handler;
    private final Handler connectedHandler;
    
    private static MediaPlayer mediaPlayer;

    private FileOutputStream out;
    private int mediaIndex;
    /**
     * Gates prepareMediaPlayer so it runs only once per song; resetMediaPlayerForNewSong sets it
     * back to true.
     */
    boolean notReady = true;
    
	/**
	 * timeBefore and timeAfter are set by callers and read as a round-trip interval in
	 * setCurrentPosition.
	 */
	public long timeBefore;
	public long timeAfter;
	public int seekTo;
	public long dummySeekToDelay;
    
	public long seekToDuration;
	public long tempB;
	public long jumpTo;
	public String songName;

	long t0;
	long t1;

    public boolean mediaPlayerReseted = false;
    public boolean mediaPlayerFirstTurnOn = true;
    
    public StreamingMediaPlayer(Context c, Handler handler, Handler connectedHandler) {
        this.handler = handler;
        this.connectedHandler = connectedHandler;
        
        this.c = c;

        downloadingMediaFile = new File(
                        c.getCacheDir(),"downloadingMedia.dat");
        
        // Returning false marks the error as unhandled, so MediaPlayer goes on to call its
        // completion listener.
        PlaybackService.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}});


        // Removing a leftover file from an earlier run ensures the new stream starts with an empty
        // file.
        if (downloadingMediaFile.exists()) {
                downloadingMediaFile.delete();
        }

        try {
                out = new FileOutputStream(downloadingMediaFile);
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        }
        /*
		 * Listeners
		 */
        PlaybackService.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // arg1 carries the index saved by prepareMediaPlayer, so the receiver knows
                    // which request became ready.
                    handler.obtainMessage(MessageType.IMREADY.value, mediaIndex, -1).sendToTarget(); 
                }
        });
                

    }

    /*
	 * Get the current position of the media player
	 */
	public static int getMediaPlayerPosition(){
		return PlaybackService.mMediaPlayer.getCurrentPosition();
	}
	
	/**
	 * Returns the player and the buffer to their per-song starting state, so the next song's bytes
	 * start a fresh file and trigger a fresh preparation.
	 */
	public void resetMediaPlayerForNewSong(){
		if(PlaybackService.mMediaPlayer != null){
			try {
				// reset can throw in some player states; the exception is ignored so that the rest
				// of the cleanup still runs.
				PlaybackService.mMediaPlayer.reset();
			} catch (IllegalStateException e) {
			}
		}
        notReady = true;
        // totalKbRead is not zeroed here; the next write recomputes it from this counter.
        totalBytesRead = 0;
        
        
        if (downloadingMediaFile.exists()) {
        	byte[] buffer = new byte[]{};
            FileOutputStream cacheFileEraser;
			try {
				// Opening a FileOutputStream without append truncates the file, and writing zero
				// bytes adds nothing, so the file ends up empty.
				cacheFileEraser = new FileOutputStream(downloadingMediaFile);
				cacheFileEraser.write(buffer, 0, 0);
				cacheFileEraser.close();
				// This relative name resolves against the process working directory, not the cache
				// directory, so a second file is truncated or created there.
				FileOutputStream workingDirFileEraser = new FileOutputStream("downloadingMedia.dat");
				workingDirFileEraser.write(buffer, 0, 0);				
				workingDirFileEraser.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

        }
        
		// The old stream is flushed and closed before a new one is opened on the same cache file,
		// which truncates it again.
		try {
			out.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try{
        downloadingMediaFile = new File(
                c.getCacheDir(),"downloadingMedia.dat");

        out = new FileOutputStream(downloadingMediaFile);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
    	}
	}


	/*
	 * Read data from the stream and keep writing it to the file.
	 */
	public void writingIntoFileOutputStream( int numread , byte[] buffer , int index){
		int new_numread = 0;
		
        // A count of zero or less, such as -1 at end of stream, writes and counts nothing.
        if (numread > 0) {
        	
            try {
				out.write(buffer, 0, numread);
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            totalBytesRead += numread;
            new_numread += numread;
            // Integer division: 245,759 bytes gives 239 KB and does not trigger; 245,760 gives 240
            // and does.
            totalKbRead = totalBytesRead/1024;

	    	/*
	    	 *  PrepareMediaPlayer
	    	 */
            if(totalKbRead >= INITIAL_KB_BUFFER && notReady)
            {
            	prepareMediaPlayer(index);
            	notReady = false;
            }

	    }
	}

	
	
	/**
	 * Points the player at the cache file through a loopback HTTP URL, then prepares without
	 * blocking; the result arrives in the OnPreparedListener.
	 */
	private void prepareMediaPlayer(int index){
	    try {
	    	PlaybackService.mMediaPlayer.reset();
	    	// The file's absolute path is appended to the host and port, so the player requests
	    	// that path from port 8888 on this device.
	    	PlaybackService.mMediaPlayer.setDataSource("http://127.0.0.1:8888" + downloadingMediaFile.toString());
	    	PlaybackService.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    	// Stored before prepareAsync so that the listener reports the index of this request.
	    	mediaIndex = index;
	    	PlaybackService.mMediaPlayer.prepareAsync();
	    	// When ready the OnPreparedListener will be called
	    } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	    } catch (IllegalStateException e) {
	            e.printStackTrace();
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
	}
	
	public void pauseMediaPlayer() {
		PlaybackService.mMediaPlayer.pause();
		// let the user know playback is paused
        updateNotification("paused");
	}
	
	public void startMediaPlayer(int index) {
		PlaybackService.mMediaPlayer.start();
		// let the user know we are playing in the background
        updateNotification("playing");
        
        // Each call creates a new Timer whose task runs once after 5000 ms.
        new Timer().schedule(new CheckCurrentTimeTask(index), 5000);
	}
	
	public static void stopMediaPlayer (){
		if(PlaybackService.mMediaPlayer != null) {
			PlaybackService.mMediaPlayer.pause();
			PlaybackService.mMediaPlayer.stop();
		};
	}
	
	public void releaseMediaPlayer() {
        if (PlaybackService.mMediaPlayer != null) {
                // COMPLETELY RELEASE  MediaPlayer
                try {
                	PlaybackService.mMediaPlayer.reset();
                } catch (IllegalStateException e) {
                }
                PlaybackService.mMediaPlayer.release();
                // Setting the player to null makes the null checks elsewhere, including
                // CheckCurrentTimeTask, skip it.
                PlaybackService.mMediaPlayer = null;
        }
	}
	
	/**
	 * 1 mutes both channels, 0 restores full volume, and any other value leaves the volume
	 * unchanged.
	 */
	public static void mutePlayer(int muteState){
		if (PlaybackService.mMediaPlayer != null) {
            if (muteState == 1){
            	PlaybackService.mMediaPlayer.setVolume(0f, 0f);
            }else if (muteState == 0){
            	PlaybackService.mMediaPlayer.setVolume(1f, 1f);
            }
		}

	}
	
	/*
	 * Get the current position of the media player
	 */
	public int getCurrentPosition(){
		return PlaybackService.mMediaPlayer.getCurrentPosition();
	}
	
	/**
	 * Example: delayFix 100, position 5000, timeBefore 1000 and timeAfter 1200 give 100 + 30 +
	 * 5000 - 200/2 = 5030 ms.
	 */
	public void setCurrentPosition(int delayFix){
		// compensate for half the measured round trip time
		seekTo = delayFix + 30 + PlaybackService.mMediaPlayer.getCurrentPosition() - ((int) timeAfter - (int) timeBefore)/2;
		
		// seekToDuration ends up holding how many milliseconds the seekTo call itself took.
		seekToDuration = System.currentTimeMillis(); 
		PlaybackService.mMediaPlayer.seekTo(seekTo);
        seekToDuration = System.currentTimeMillis() - seekToDuration;
	}
	
	private void updateNotification (String text) {
		Context context = slaveActivityContext;
        Intent notificationIntent = new Intent(context, SlaveActivity.class);
        NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(uniqueID);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        String title = context.getResources().getString(R.string.this_app_name);
        // The message reads as the current song name with the given state in parentheses, such as
        // "(playing)".
        String message = ((GlobalState)((SlaveActivity)context).getApplication()).getCurrentSong() + " (" + text + ")";
        
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, message, contentIntent);
		mNM.notify(uniqueID, notification);

	}
	
	/**
	 * Reports the player position in arg1 and the device index in arg2 of a CURRENTPOSITION
	 * message.
	 */
	public class CheckCurrentTimeTask extends TimerTask{

		private int slaveDeviceIndex;
		
		public CheckCurrentTimeTask(int index) {
			this.slaveDeviceIndex = index;
		}
		
		/**
		 * With this constructor, slaveDeviceIndex keeps its default of 0.
		 */
		public CheckCurrentTimeTask() {
		}

		@Override
		public void run(){
			// releaseMediaPlayer may have dropped the player before the five seconds are up.
			if (PlaybackService.mMediaPlayer == null) {
				return;
			}
			int pos = PlaybackService.mMediaPlayer.getCurrentPosition();
			handler.obtainMessage(MessageType.CURRENTPOSITION.value, pos, slaveDeviceIndex).sendToTarget();

		}
	}
        

}

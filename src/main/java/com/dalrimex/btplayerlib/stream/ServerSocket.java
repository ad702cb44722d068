/*
 * Runs up to seven paired Bluetooth RFCOMM channels, each made of a data socket and a command
 * socket chosen by the same index into two UUID lists, and uses a short text command protocol on
 * them to keep a master's playback in step with its listeners. A channel is opened either by an
 * AcceptThread that listens or by a ConnectThread that dials, and both end in connected(), which
 * starts a ConnectedThread for the data stream and a CommandThread for commands. Per-index thread
 * slots and states live in parallel lists guarded by this object's monitor, and each state change
 * is posted to handler. The counters, position arrays and the static connectionLost flag are
 * shared by the threads of every channel.
 */
package com.dalrimex.btplayerlib.stream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrimex.btplayerfree.PlaybackService;
import com.dalrimex.btplayerfree.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.UUID;

public class ServerSocket {

	public int receiverThread;

	private long auxilaryT;
	/**
	 * Incremented by connected() and decremented by connectionLost(); the broadcast and sync loops
	 * treat it as the channel count and walk indices 0 to this value minus one.
	 */
	public int numberOfConnectedThreads = 0;
	/**
	 * Counts command-1 ready reports; once it equals numberOfConnectedThreads the start command
	 * goes out and it returns to 0.
	 */
	public int numberOfReadyDevices = 0;

	/**
	 * Eight slots: indices 0 to 6 match the seven channels, and the last slot, 7, holds the
	 * master's own value.
	 */
	public int[] delayFixArray = new int[8];
	public int[] currentPositionArray = new int[8];
	/**
	 * Copy of the reported positions that is sorted in place, so its last element is the largest
	 * position.
	 */
	public int[] currentPositionArrayToBeSortedLater = new int[8];
	/**
	 * counter counts command-4 position reports in the current round; counterReset counts
	 * command-7 replies and is compared with numberOfConnectedThreads.
	 */
	public int counter = 0;
	public int counterReset = 0;

	/**
	 * Set only by MasterSyncTask in this class.
	 */
	public boolean masterCheckedIn = false;

	/**
	 * While true, command 4 only records and counts positions and skips the delay round; both the
	 * completed round and MasterSyncTask set it.
	 */
	public boolean masterCheckedInForReal=false;
	public int masterPosition = 0;
	public boolean masterMediaPlayerPreparedYet = true;

	/**
	 * Set when a command starts with T, and cleared after the total branch runs or a malformed
	 * command is caught; one flag is shared by every CommandThread.
	 */
	public boolean commandForTotal = false;


	protected final Handler handler;
	protected final Context context;
	protected StreamingMediaPlayer smp;
	protected final Handler connectedHandler;
	protected final BluetoothAdapter adapter;
	/**
	 * Per-index thread slots sized to the channel count in the constructor; a null slot means the
	 * channel has no thread of that kind.
	 */
	protected List<AcceptThread> acceptThreads;
	protected List<ConnectThread> connectThreads;
	protected List<ConnectedThread> connectedThreads;
	protected List<CommandThread> commandThreads;
	protected List<ConnectionState> currentStates;
	protected List<UUID> listUuid;
	protected List<UUID> listCmdUuid;
	public static final String TAG="TestBluetoothSocket";
	private static final boolean D=true;
	/**
	 * Static, so shared by every instance: set when the last connection is lost and cleared by
	 * connected(); the read loops of ConnectedThread and CommandThread skip reading while it is
	 * true.
	 */
	public static boolean connectionLost=false;
	
	public ServerSocket(Context context, Handler handler, Handler connectedHandler, StreamingMediaPlayer smp)
	{
		adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
		this.connectedHandler=connectedHandler;
        this.context = context;
        this.smp = smp;
		// Entry i of listUuid and entry i of listCmdUuid together form channel i's data and
		// command service records, so the two lists must stay the same length.
		listUuid = new ArrayList<>();
		listCmdUuid = new ArrayList<>();
		listUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID0)));
		listUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID1)));
		listUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID2)));
		listUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID3)));
		listUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID4)));
		listUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID5)));
		listUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID6)));

		listCmdUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID7)));
		listCmdUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID8)));
		listCmdUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID9)));
		listCmdUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID10)));
		listCmdUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID11)));
		listCmdUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID12)));
		listCmdUuid.add(UUID.fromString(context.getResources().getString(R.string.UUID13)));
		
		// The slot lists are filled to full size up front because List.set, used for every later
		// update, needs the position to exist; valid indices are 0 to 6.
		ConnectionState[] states = new ConnectionState[listUuid.size()];
		Arrays.fill(states, ConnectionState.NONE);
		currentStates = new ArrayList<>(Arrays.asList(states));
		AcceptThread[] accept = new AcceptThread[listUuid.size()];
		Arrays.fill(accept, null);
		acceptThreads = new ArrayList<>(Arrays.asList(accept));
		ConnectThread[] connect = new ConnectThread[listUuid.size()];
		Arrays.fill(connect, null);
		connectThreads = new ArrayList<>(Arrays.asList(connect));
		ConnectedThread[] connectedArray = new ConnectedThread[listUuid.size()];
		Arrays.fill(connectedArray, null);
		connectedThreads = new ArrayList<>(Arrays.asList(connectedArray));
		CommandThread[] command = new CommandThread[listCmdUuid.size()];
		Arrays.fill(command, null);
		commandThreads = new ArrayList<>(Arrays.asList(command));
	}

	/**
	 * Posts STATE_CHANGE with the state's value as arg1; the channel index is not in the message,
	 * so the receiver sees only the state.
	 */
	protected synchronized void setState(int index, ConnectionState state)
	{
		Log.i(TAG, "Setting state " + state.toString() + " on thread " + index);
		currentStates.set(index, state);
		handler.obtainMessage(MessageType.STATE_CHANGE.value, state.value, -1).sendToTarget();
	}

	public synchronized ConnectionState getState(int index)
	{
		return currentStates.get(index);
	}

	public synchronized void start()
	{
		Log.i(TAG, "Starting 3 accept threads");
		for(int i=0; i<listUuid.size(); i++)
			start(i);
	}

	/**
	 * Drops any outgoing or established data link on the channel and creates an AcceptThread only
	 * if none exists, so on a channel that is already listening the running listener and the state
	 * are kept. The channel's CommandThread is left as it is.
	 */
	public synchronized void start(int index)
	{
		Log.i(TAG, "Starting accept thread n\u010f\u017c\u02dd" + index);
		if(connectThreads.get(index) != null)
		{
			connectThreads.get(index).cancel();
			connectThreads.set(index, null);
		}

		if(connectedThreads.get(index) != null)
		{
			connectedThreads.get(index).cancel();
			connectedThreads.set(index, null);
		}

		if(acceptThreads.get(index) == null)
		{
			setState(index, ConnectionState.LISTEN);
			acceptThreads.set(index, new AcceptThread(index));
			acceptThreads.get(index).start();
		}
	}

	/**
	 * A pending connect is cancelled only while the state is CONNECTING. The new thread starts
	 * before the state is set, but it can reach connected() only after taking this object's lock,
	 * which this method holds until CONNECTING is set.
	 */
	public synchronized void connect(int index, BluetoothDevice device)
	{
		Log.i(TAG, "Starting connect thread n\u010f\u017c\u02dd" + index);
		if(currentStates.get(index) == ConnectionState.CONNECTING)
			if(connectThreads.get(index) != null)
			{
				connectThreads.get(index).cancel();
				connectThreads.set(index, null);
			}

		if(connectedThreads.get(index) != null)
		{
			connectedThreads.get(index).cancel();
			connectedThreads.set(index, null);
		}

		connectThreads.set(index, new ConnectThread(index, device));
		connectThreads.get(index).start();
		setState(index, ConnectionState.CONNECTING);
	}

	/**
	 * Called from an AcceptThread or ConnectThread once both sockets of a channel are open. It
	 * replaces every thread on the channel with a fresh CommandThread and ConnectedThread, counts
	 * the connection, posts the remote device name and index as DEVICE_NAME, and sets CONNECTED
	 * last; that state ends the AcceptThread's loop.
	 */
	public synchronized void connected(int index, BluetoothSocket socket, BluetoothSocket commandsocket, BluetoothDevice device)
	{
		Log.i(TAG, "Starting connected thread n\u010f\u017c\u02dd" + index);

		if(connectThreads.get(index) != null)
		{
			connectThreads.get(index).cancel();
			connectThreads.set(index, null);
		}

		if(acceptThreads.get(index) != null)
		{
			acceptThreads.get(index).cancel();
			acceptThreads.set(index, null);
		}

		if(connectedThreads.get(index) != null)
		{
			connectedThreads.get(index).cancel();
			connectedThreads.set(index, null);
		}

		// The old command thread's socket is closed; its slot is overwritten just below.
		if(commandThreads.get(index) != null)
			commandThreads.get(index).cancel();

		commandThreads.set(index, new CommandThread(index, commandsocket));
		commandThreads.get(index).start();

		connectedThreads.set(index, new ConnectedThread(index, socket));
		connectedThreads.get(index).start();

		// Clearing the static flag here lets the read loops on every channel resume reading.
		numberOfConnectedThreads++;
		connectionLost=false;
		// The most recently connected channel is the one a listener answers its master on.
		receiverThread = index;

		Message msg = handler.obtainMessage(MessageType.DEVICE_NAME.value);
		Bundle bundle = new Bundle();
		bundle.putString(context.getResources().getString(R.string.INTENT_DEVICE_NAME), device.getName());
		bundle.putInt(context.getResources().getString(R.string.INTENT_INDEX), index);
		msg.setData(bundle);
		handler.sendMessage(msg);

		setState(index, ConnectionState.CONNECTED);
	}

	public synchronized void stop()
	{
		Log.i(TAG, "Stopping all threads");
		for(int i=0; i<listUuid.size(); i++)
			stop(i);
	}

	/**
	 * Closes every socket of the channel and sets NONE. Because this holds the lock, a
	 * ConnectedThread whose read fails from the close reaches its state check only after NONE is
	 * set, so it does not restart listening.
	 */
	public synchronized void stop(int index)
	{
		Log.i(TAG, "Stopping thread n\u010f\u017c\u02dd" + index);
		if(connectThreads.get(index) != null)
		{
			connectThreads.get(index).cancel();
			connectThreads.set(index, null);
		}

		if(connectedThreads.get(index) != null)
		{
			connectedThreads.get(index).cancel();
			connectedThreads.set(index, null);
		}

		if(commandThreads.get(index) != null)
		{
			commandThreads.get(index).cancel();
			commandThreads.set(index, null);
		}

		if(acceptThreads.get(index) != null)
		{
			acceptThreads.get(index).cancel();
			acceptThreads.set(index, null);
		}

		setState(index, ConnectionState.NONE);
	}

	/**
	 * Only reports through a TOAST message that carries the index; state and thread slots are left
	 * unchanged.
	 */
	protected void connectionFailed(int index)
	{
		Log.e(TAG, "Connection failed on thread n\u010f\u017c\u02dd" + index);
		Message msg = handler.obtainMessage(MessageType.TOAST.value);
		Bundle bundle = new Bundle();
		bundle.putString(context.getResources().getString(R.string.INTENT_MESSAGE_TOAST), "Unable to connect device");
		bundle.putInt(context.getResources().getString(R.string.INTENT_INDEX), index);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Counts one connection down; reaching zero sets the static flag, which stops every read loop
	 * from reading until connected() clears it. For example, with two connections the first loss
	 * leaves 1 and the second leaves 0 and sets the flag.
	 */
	protected synchronized void connectionLost(int index)
	{

		Log.e(TAG, "Connection lost on thread n\u010f\u017c\u02dd" + index);
		Message msg = handler.obtainMessage(MessageType.TOAST.value);
		Bundle bundle = new Bundle();
		bundle.putString(context.getResources().getString(R.string.INTENT_MESSAGE_TOAST), "Device connection was lost");
		bundle.putInt(context.getResources().getString(R.string.INTENT_INDEX), index);
		msg.setData(bundle);
		handler.sendMessage(msg);
		numberOfConnectedThreads--;

		if(numberOfConnectedThreads==0)
			connectionLost=true;
	}

	/**
	 * Sends 9P on command channels 0 to numberOfConnectedThreads minus one, which a listener's
	 * command 9 turns into a pause, then pauses the local player. Each thread reference is taken
	 * under the lock but written outside it, so a slow socket write does not hold up the other
	 * synchronized methods.
	 */
	public void sendPauseAllToAll()
	{
		for(int i=0; i<numberOfConnectedThreads; i++)
		{
			CommandThread r;
			synchronized(this)
			{
				r = commandThreads.get(i);
			}
			r.writeAndPauseMasterMediaPlayer("9P".getBytes());
		}
		PlaybackService.mMediaPlayer.pause();
	}

	/**
	 * Same pattern with 9R, which listeners handle as a start, followed by a local start.
	 */
	public void sendResumeAllToAll()
	{
		for(int i=0; i<numberOfConnectedThreads; i++)
		{
			CommandThread r;
			synchronized(this)
			{
				r = commandThreads.get(i);
			}
			r.writeAndResumeMasterMediaPlayer("9R".getBytes());
		}
		PlaybackService.mMediaPlayer.start();
	}

	/**
	 * Sends 2, which listeners handle with startMediaPlayer, then starts the local player; command
	 * 1 calls this once every channel has reported ready.
	 */
	public void sendStartAllToAll()
	{
		for(int i=0; i<numberOfConnectedThreads; i++)
		{
			CommandThread r;
			synchronized(this)
			{
				r = commandThreads.get(i);
			}
			r.writeAndStartMasterMediaPlayer("2".getBytes());
		}
		PlaybackService.mMediaPlayer.start();
	}

	/**
	 * Drops the data without notice unless the channel is CONNECTED; the state check and the
	 * lookup share one lock, while the socket write happens outside it.
	 */
	public void write(int index, byte[] out, int count)
	{
		ConnectedThread r;
		synchronized(this)
		{
			if(currentStates.get(index) != ConnectionState.CONNECTED)
				return;
			r = connectedThreads.get(index);
		}
		r.write(out, count);
	}

	/**
	 * The int goes out as four big-endian bytes through CommandThread.write(int).
	 */
	public void writeCommand(int index, int command)
	{
		Log.i(TAG, "Writing command on thread n\u010f\u017c\u02dd" + index);
		CommandThread r;
		synchronized(this)
		{
			if(currentStates.get(index) != ConnectionState.CONNECTED)
				return;
			r = commandThreads.get(index);
		}
		r.write(command);
	}

	public void writeCommand(int index, byte[] b)
	{
		Log.i(TAG, "Writing command on thread n\u010f\u017c\u02dd" + index);
		CommandThread r;
		synchronized(this)
		{
			if(currentStates.get(index) != ConnectionState.CONNECTED)
				return;
			r = commandThreads.get(index);
		}
		r.write(b);
	}

	public void writeCommand(int index, String command)
	{
		Log.i(TAG, "Writing command on thread n\u010f\u017c\u02dd" + index);
		CommandThread r;
		synchronized(this)
		{
			if(currentStates.get(index) != ConnectionState.CONNECTED)
				return;
			r = commandThreads.get(index);
		}
		r.write(command);
	}

	/**
	 * Stamps smp.timeBefore just before sending; the command-5 branch sets smp.timeAfter when such
	 * a command arrives.
	 */
	public void writeCommandWithTimeBefore(int index, byte[] b)
	{
		Log.i(TAG, "Writing command on thread n\u010f\u017c\u02dd" + index);
		CommandThread r;
		synchronized(this)
		{
			if(currentStates.get(index) != ConnectionState.CONNECTED)
				return;
			r = commandThreads.get(index);
		}
		r.writeWithTimeBefore(b);
	}
	
	/**
	 * Listens for a single client on a channel: the data socket first, then the command socket,
	 * matching the order in which ConnectThread connects them.
	 */
	protected class AcceptThread extends Thread
	{
		protected final BluetoothServerSocket serverSocket;
		protected final BluetoothServerSocket commandServerSocket;
		protected int index;
		
		public AcceptThread(int index)
		{
			this.index = index;
			String appName = context.getResources().getString(R.string.this_app_name);
			BluetoothServerSocket tmp = null;
			BluetoothServerSocket tmp2 = null;
			
			// If a service record cannot be made, that socket stays null and run() ends through
			// the NullPointerException handler.
			try
			{
				tmp = adapter.listenUsingRfcommWithServiceRecord(appName, listUuid.get(index));
				tmp2 = adapter.listenUsingRfcommWithServiceRecord(appName, listCmdUuid.get(index));
			} 
			catch(IOException e) { }
			
			serverSocket = tmp;
			commandServerSocket = tmp2;
		}
		
		public void run()
		{
			setName("AcceptThread" + index);
			BluetoothSocket socket = null;
			BluetoothSocket commandsocket= null;

			while(currentStates.get(index) != ConnectionState.CONNECTED)
			{
				try
				{
					Log.i(TAG, "Waiting for connection to accept on thread n\u010f\u017c\u02dd" + index);
					// Each server socket is closed right after its one accept, so the listener
					// takes a single client; if the loop ran again, accept on the closed socket
					// would throw and end the thread.
					socket = serverSocket.accept();
					serverSocket.close();

					commandsocket = commandServerSocket.accept();
					commandServerSocket.close();
				} 
				catch(IOException e)
				{
					Log.e(TAG, "Error while waiting for connection to accept on thread n\u010f\u017c\u02dd" + index);
					break;
				}
				catch(NullPointerException e)
				{
					Log.e(TAG, "serverSocket or commandServerSocket is null n\u010f\u017c\u02dd" + index);
					break;
				}

				if(socket != null && commandsocket != null)
				{
					Log.i(TAG, "Connection to accepted on thread n\u010f\u017c\u02dd" + index);
					// The state is read under the lock so it cannot change between the check and
					// connected(), which sets CONNECTED and so ends this loop.
					synchronized(ServerSocket.this)
					{
						switch(currentStates.get(index))
						{
							case LISTEN:
							case CONNECTING:
								connected(index, socket, commandsocket, socket.getRemoteDevice());
								break;
							// A channel that was stopped, or already connected by another path,
							// does not take the new sockets.
							case NONE:
							case CONNECTED:
								try
								{
									socket.close();
									commandsocket.close();
								}
								catch(IOException e)
								{ }
								break;
						}
					}
				}
			}
		}
		
		/**
		 * Closing the server sockets makes a blocked accept() throw, which ends run().
		 */
		public void cancel()
		{
			try
			{
				if(serverSocket != null)
					serverSocket.close();
			} 
			catch(IOException e)
			{ }
			try
			{
				if(commandServerSocket != null)
					commandServerSocket.close();
			}
			catch(IOException e)
			{ }
		}
	}

	/**
	 * Reads messages on a channel's command socket and acts on them; each read is taken as one
	 * message, and its first character selects the command.
	 */
	protected class CommandThread extends Thread
	{
		protected final BluetoothSocket commandsocket;
		protected final InputStream commandInStream;
		protected final OutputStream commandOutStream;
		protected final int index;

		public CommandThread(int index, BluetoothSocket commandsocket)
		{
			this.commandsocket = commandsocket;
			this.index = index;
			InputStream commandtmpIn = null;
			OutputStream commandtmpOut = null;
			this.setPriority(Thread.MAX_PRIORITY);

			try
			{
				commandtmpIn = commandsocket.getInputStream();
				commandtmpOut = commandsocket.getOutputStream();

			}
			catch (IOException e) { }

			commandInStream = commandtmpIn;
			commandOutStream = commandtmpOut;
		}

		public void run()
		{

			setName("CommandThread" + index);
			byte[] buffer = new byte[2048];
			int bytes;
			String controlNineString;

			while(true)
			{
				if(connectionLost==false)
				{
					try
					{
						Log.d(TAG, "CommandThread - Prepare to read");
						bytes = commandInStream.read(buffer);
						Log.d("TOTAL!3", "Read buffer. Pre trenutne komande, bytes= " + bytes);
						String commandAndData = new String(buffer, 0, bytes);

						int command;
						String commandChar;
						try{
							// An empty read has no first character and is handled as command 6, a
							// reset.
							commandChar=commandAndData.charAt(0)+"";
						}
						catch(StringIndexOutOfBoundsException e){
							e.printStackTrace();
							commandChar="6";
						}
						// A leading T marks a total-duration message: command becomes 999, which
						// matches no numbered branch, so the commandForTotal branch handles it.
						// Any other non-digit first character makes parseInt throw and is logged
						// as malformed.
						if(commandChar.endsWith("T")){
							command = 999;
							commandForTotal=true;
						}
						else
						{
							command = Integer.parseInt(commandChar);
						}
						Log.d(TAG, "CommandThread: Trenutna komanda je= " + command);

						//Command: I'm ready
						if (command == 1)
						{
							Log.d(TAG, "CommandThread: I am ready(1)");

							// Every channel's command thread counts here, so each count and its check
							// run under the lock.
							synchronized(ServerSocket.this)
							{
								numberOfReadyDevices++;

								// Example: with three channels connected, the third ready report
								// starts every player and the count returns to 0.
								if (numberOfReadyDevices == numberOfConnectedThreads)
								{

									sendStartAllToAll();
									numberOfReadyDevices = 0;

								}
							}

						}

						//Command: Start
						else if (command == 2)
						{
							Log.d(TAG, "CommandThread: Receive startall(2)");
							smp.startMediaPlayer(index);
						}
						//Command: Receive file size and song name
						else if (command == 3)
						{
							Log.d(TAG, "CommandThread: This is where command 3 starts");
							String [] fileSizeAndSongName = new String[2];
							int tokenIndex=0;
							String fileSizeAndMagicWordAndSongName = commandAndData;
							//skip so we don't include command flag number
							fileSizeAndMagicWordAndSongName=fileSizeAndMagicWordAndSongName.substring(1);
							// StringTokenizer treats each of ^ and $ as a delimiter, so any run of
							// them splits fields; for 3 followed by 4096^$^Song, the tokens after
							// the leading 3 are 4096 and Song.
							StringTokenizer st = new StringTokenizer(fileSizeAndMagicWordAndSongName,"^$^");

							while (st.hasMoreTokens() && tokenIndex < fileSizeAndSongName.length) {
								fileSizeAndSongName[tokenIndex]=st.nextToken();
								tokenIndex++;
							}
							String fileSize=fileSizeAndSongName[0];




							Log.d("fileSize","fileSize= "+fileSize);
							// The size is passed to handler as a string and is not parsed here.
							handler.obtainMessage(MessageType.READFILESIZE.value,fileSize).sendToTarget();

							String songName=fileSizeAndSongName[1];
							Log.d("songName","songName= "+songName);
							handler.obtainMessage(MessageType.READSONGNAME.value,songName).sendToTarget();
						}

						else if (command == 4)
						{
							// Master side of the sync round: a listener reports its position as 4
							// followed by the number, stored in that channel's slot of both
							// arrays.
							Log.d(TAG, "CommandThread: I received current play position(4)");
							String currentPosition = commandAndData;

							currentPosition = currentPosition.substring(1);
							int currentPositionRead = Integer.parseInt(currentPosition);
							currentPositionArray[index] = currentPositionRead;
							currentPositionArrayToBeSortedLater[index] = currentPositionRead;
							counter++;

							// Once every connected channel has reported and no round has
							// completed, the master puts its own position in the last slot and
							// takes the largest value as the target; each participant is given how
							// far it lags behind that target.
							if (counter == numberOfConnectedThreads && masterCheckedInForReal == false)
							{

								masterPosition = PlaybackService.mMediaPlayer.getCurrentPosition();
								currentPositionArray[currentPositionArray.length - 1] = masterPosition;
								currentPositionArrayToBeSortedLater[currentPositionArrayToBeSortedLater.length - 1] = masterPosition;
								Arrays.sort(currentPositionArrayToBeSortedLater);

								for (int i = 0; i < numberOfConnectedThreads; i++)
								{
									// Example: listeners at 1000 and 1200 and a master at 1100
									// give a target of 1200, so channel 0 is sent 5200 (command 5,
									// delay 200), channel 1 is sent 50, and the master seeks
									// forward 100.
									delayFixArray[i] = currentPositionArrayToBeSortedLater[currentPositionArrayToBeSortedLater.length - 1] - currentPositionArray[i];

									String commandAndDelay = "5" + delayFixArray[i];
									byte[] commandAndDelayToByte = commandAndDelay.getBytes();
									writeCommand(i, commandAndDelayToByte);

								}

								// FIX DELAY OF MASTER ITSELF
								delayFixArray[currentPositionArray.length - 1] = currentPositionArrayToBeSortedLater[currentPositionArrayToBeSortedLater.length - 1] - currentPositionArray[currentPositionArray.length - 1];
								Log.d(TAG, "delay od mastera(4) = " + delayFixArray[delayFixArray.length - 1]);

								// A zero delay means the master is already at the target, so the
								// seek is skipped.
								if (delayFixArray[delayFixArray.length - 1] != 0)
								{
									PlaybackService.mMediaPlayer.seekTo(PlaybackService.mMediaPlayer.getCurrentPosition() + delayFixArray[delayFixArray.length - 1]);
								}
								// Marking the round done stops later position reports from
								// starting another round.
								masterCheckedInForReal = true;
								counter = 0;
							}
						}

						//Command: Playback delay fix
						else if (command == 5)
						{
							// Listener side: records the time of receipt and passes the number
							// after the leading 5 to smp.setCurrentPosition; in the sync round
							// that number is the lag the master computed.
							smp.timeAfter = System.currentTimeMillis();
							Log.d(TAG, "timeAfter(5)= " + smp.timeAfter);
							String currentPosition = commandAndData;
							currentPosition = currentPosition.substring(1);
							int currentPositionInt = Integer.parseInt(currentPosition);
                            smp.setCurrentPosition(currentPositionInt);

						}
						//Command: Reset
						else if (command == 6)
						{
							// Resets the local player for a new song, then answers with 7 on the
							// receiverThread channel.
							smp.resetMediaPlayerForNewSong();
							Log.d(TAG, "CommandThread: pozvao resetMediaPlayerForNewSong(6) " + smp.mediaPlayerFirstTurnOn);
							String commandAndData2 = "7";
							byte[] commandAndDataToByte2 = commandAndData2.getBytes();


							for (int i = 0; i < numberOfConnectedThreads; i++)
							{
								writeCommand(receiverThread, commandAndDataToByte2);
								Log.d(TAG, "CommandThread: log nakon sto salje komandu broj 7");
							}


						}
						else if (command == 7)
						{
							// Master side: counts reset replies under the lock and posts
							// AFTERSLAVERESETED when the count equals the connection count.
							synchronized(ServerSocket.this)
							{
								Log.d(TAG, "CommandThread: PRE counterReset(7) je=" + counterReset);
								counterReset++;
								Log.d(TAG, "CommandThread: POSLE counterReset(7) je=" + counterReset);
								Log.d(TAG, "CommandThread: NumberOfReadyDevices(7)=" + numberOfReadyDevices);
								if (counterReset == numberOfConnectedThreads)
								{
									handler.obtainMessage(MessageType.AFTERSLAVERESETED.value).sendToTarget();
									Log.d("CommandThread", "poslao na hendler praznu poruku");
								}
							}

						}
						else if(commandForTotal==true){
							// Example: T245000 splits into an empty string and 245000, and 245000
							// is posted as arg1 of RECEIVEDTOTAL.
							String songDurationTotalString=commandAndData;
							String[] songDurationTotalStringSplit=songDurationTotalString.split("T");
							int songDurationTotal=Integer.parseInt(songDurationTotalStringSplit[1]);
							handler.obtainMessage(MessageType.RECEIVEDTOTAL.value, songDurationTotal, -1).sendToTarget();
							commandForTotal=false;
						}
						else if (command == 9)
						{

							// The second character picks the action: R starts the player through
							// startMediaPlayer and any other character pauses; a lone 9 throws and
							// is caught as malformed.
							controlNineString=""+commandAndData.charAt(1);
							if(controlNineString.equals("R")){
								smp.startMediaPlayer(index);
							}
							else
							{
								smp.pauseMediaPlayer();
							}
						}
						else
						{
							Log.d(TAG, "CommandThread: Read, but didn't find command string");
						}

					}
					catch (IOException e)
					{
						// A failed read ends this thread without touching the connection count;
						// ConnectedThread does that bookkeeping.
						Log.e(TAG, "Connection lost on Command thread n\u010f\u017c\u02dd" + index);
						Log.e(TAG, "Connection lost message: " + e.getMessage());
						break;
					}
					catch (NumberFormatException | IndexOutOfBoundsException e)
					{
						// Bad numbers and missing characters are logged and the message is
						// skipped; clearing commandForTotal keeps a broken T message from leaving
						// the flag set for the next message.
						Log.e(TAG, "CommandThread: malformed command on thread n\u010f\u017c\u02dd" + index + ": " + e.getMessage());
						commandForTotal = false;
					}
				}
			}
		}

		/**
		 * Sends the int as four big-endian bytes, so 258 goes out as 0, 0, 1, 2. Write failures
		 * here and in the other write methods are only printed, so callers never learn of them.
		 */
		public void write(int command){

			byte[] bcommand = intToByteArray(command);

			try
			{
				commandOutStream.write(bcommand);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void write(byte[] b){

			try
			{
				commandOutStream.write(b);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void write(String command){
			byte[] bcommand = command.getBytes();

			try
			{
				commandOutStream.write(bcommand);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void writeWithTimeBefore(byte[] b){
			smp.timeBefore=System.currentTimeMillis();
			Log.d("timeBefore","timeBefore= "+smp.timeBefore);
			try
			{
				commandOutStream.write(b);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Only writes the bytes; sendStartAllToAll starts the local player itself after its loop.
		 */
		public void writeAndStartMasterMediaPlayer (byte[] b){

			try
			{
				commandOutStream.write(b);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void writeAndPauseMasterMediaPlayer (byte[] b){
			try
			{
				commandOutStream.write(b);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void writeAndResumeMasterMediaPlayer (byte[] b){
			try
			{
				commandOutStream.write(b);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Closing the socket makes a blocked read throw, which ends run().
		 */
		public void cancel()
		{
			try
			{
				commandsocket.close();
			}
			catch (IOException e)
			{ }
		}
	}

	/**
	 * Dials a remote device on one channel: creates client sockets for the channel's data and
	 * command UUIDs and connects them in that order.
	 */
	protected class ConnectThread extends Thread
	{
		protected final BluetoothSocket socket;
		protected final BluetoothSocket commandsocket;
		protected final BluetoothDevice device;
		protected int index;
		
		public ConnectThread(int index, BluetoothDevice device)
		{
			this.index = index;
			this.device = device;
			BluetoothSocket tmp = null;
			BluetoothSocket commandtmp = null;
			
			try
			{
				tmp = device.createRfcommSocketToServiceRecord(listUuid.get(index));
				commandtmp = device.createRfcommSocketToServiceRecord(listCmdUuid.get(index));
			} 
			catch(IOException e)
			{ }
			
			socket = tmp;
			commandsocket = commandtmp;
		}
		
		public void run()
		{
			setName("ConnectThread" + index);
			// Missing sockets are reported as a failed connection.
			if(socket == null || commandsocket == null)
			{
				cancel();
				connectionFailed(index);
				return;
			}
			// Discovery is cancelled first because a running discovery slows a connection down.
			adapter.cancelDiscovery();
			
			try
			{
				Log.i(TAG, "Waiting for connection successful on thread n\u010f\u017c\u02dd" + index);
				socket.connect();
				commandsocket.connect();
			} 
			catch(IOException e)
			{
				// On failure the stack trace is logged, both sockets are closed and the failure is
				// reported; the channel state is left as it was.
				Log.e(TAG, "Exception on socket connection : " + e.getMessage());
				Log.e(TAG, "Exception caused by : " + e.getCause());
				final Writer result = new StringWriter();
			    final PrintWriter printWriter = new PrintWriter(result);
			    e.printStackTrace(printWriter);
			    Log.e(TAG,result.toString());

				try
				{
					socket.close();
					commandsocket.close();
				}
				catch(IOException e2)
				{ }
				connectionFailed(index);
				return;
			}
			
			// Clears its own slot first, because connected() cancels any registered connect thread
			// and would close the sockets just opened.
			synchronized(ServerSocket.this)
			{
				connectThreads.set(index, null);
			}
			
			connected(index, socket, commandsocket, device);
		}
		
		public void cancel()
		{
			try
			{
				if(socket != null)
					socket.close();
				if(commandsocket != null)
					commandsocket.close();
			}
			catch(IOException e)
			{ }
		}
	}
	
	/**
	 * Streams the channel's data socket to connectedHandler, one read at a time.
	 */
	protected class ConnectedThread extends Thread
	{
		protected final BluetoothSocket socket;
		protected final InputStream inStream;
		protected final OutputStream outStream;
		protected int index;
		
		public ConnectedThread(int index, BluetoothSocket btSocket)
		{
			this.index = index;
			socket = btSocket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			try
			{
				tmpIn = btSocket.getInputStream();
				tmpOut = btSocket.getOutputStream();
			} 
			catch(IOException e)
			{ }
			
			inStream = tmpIn;
			outStream = tmpOut;
		}

		public void run()
		{
			setName("ConnectedThread" + index);
			byte[] buffer = new byte[32768];
			int bytes;

			while(true)
			{
				if (connectionLost == false){
					try
					{
						// Hand the read bytes to connectedHandler and wait until
						// the buffer is released before reading into it again
						synchronized (buffer){
							bytes = inStream.read(buffer);
							// READ carries the byte count as arg1, the channel index as arg2 and
							// the shared buffer as obj.
							connectedHandler.obtainMessage(MessageType.READ.value, bytes, index, buffer).sendToTarget();
							try
							{
								// wait() releases the buffer's monitor; the receiver must
								// synchronize on the same array and call notify() when done, or
								// this thread stays blocked.
								buffer.wait();
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
					catch(IOException e)
					{
						// A failed read lowers the connection count and puts this channel back to
						// listening, unless stop() closed it. start(index) also cancels this thread.
						connectionLost(index);
						synchronized(ServerSocket.this)
						{
							if(ServerSocket.this.getState(index) != ConnectionState.NONE)
								ServerSocket.this.start(index);
						}
						break;
					}
				}
			}
		}
		
		/**
		 * Writes the first count bytes of buffer; a failure is only logged.
		 */
		public void write(byte[] buffer, int count)
		{
			try
			{
				outStream.write(buffer, 0, count);
			}
			catch(IOException e)
			{
				Log.e(TAG, "ConnectedThread-" + index + e.getMessage());
			}
		}
		
		/**
		 * Closing the socket makes the blocked read throw; the catch in run() then counts the loss
		 * and restarts listening unless the state is NONE.
		 */
		public void cancel()
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{ }
		}
	}

	/**
	 * Timer task that records the master's current position and marks the master as checked in;
	 * setting masterCheckedInForReal also makes command 4 skip the delay round.
	 */
	public class MasterSyncTask extends TimerTask {
		@Override
		public void run() {
			masterPosition = PlaybackService.mMediaPlayer.getCurrentPosition();
			masterCheckedIn = true;
			masterCheckedInForReal=true;
			Log.d(TAG, "CheckCurrentTimeTask: Proslo je 5 sekundi, trenutna pozicija mastera je: " + masterPosition);
		}
	}

	/**
	 * Packs an int big-endian into four bytes, high byte first.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] { (byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
	}

	/**
	 * Inverse of intToByteArray: reads only the first four bytes, and b[0] is left unmasked so its
	 * sign carries into the result; for example, bytes -1, -1, -1, -2 give -2.
	 */
	public static final int byteArrayToInt(byte[] b) {
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
	}

}

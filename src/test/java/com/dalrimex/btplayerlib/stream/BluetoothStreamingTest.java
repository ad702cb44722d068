/*
 * Tests the Bluetooth sharing feature under Robolectric by playing the remote phones through
 * shadow sockets. Each phone has a data socket for song bytes and a command socket for short text
 * commands. The master tests connect listeners to the ServerSocket's accept threads, then use
 * receiveSong to follow the load, header, stream, ready and start exchange, answering in the order
 * the master counts answers. Other tests cover the listener caching through the local proxy, a
 * missing song file, fallbacks when Bluetooth is absent, refused or turning off, and the device
 * picker.
 */
package com.dalrimex.btplayerlib.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dalrimex.btplayerfree.FullPlaybackActivity;
import com.dalrimex.btplayerfree.PlaybackService;
import com.dalrimex.btplayerfree.R;
import com.dalrimex.btplayerfree.Start;
import com.dalrimex.btplayerfree.TestSupport;
import com.dalrimex.btplayerlib.GlobalState;
import com.dalrimex.btplayerlib.TabbedPActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStreamingTest {
	/**
	 * Address the listener-mode tests hand to the picker result and to getRemoteDevice.
	 */
	private static final String PHONE = "00:11:22:33:44:55";
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		TestSupport.freshProcess();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Most tests start with Bluetooth on; refusingBluetoothFallsBackToStandardMode turns it
		// off again to reach the enable request.
		shadowOf(adapter).setEnabled(true);
	}

	/** Reads one command of n bytes, running the main looper until it has come. */
	private static String read(final InputStream in, int n) throws IOException {
		// available() is polled instead of blocking in a read, because a blocking read would stall
		// the main looper that await runs while the master writes; an IOException fails the test
		// at once.
		TestSupport.await(() -> {
			try {
				return in.available() >= n;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		byte[] command = new byte[n];
		// readFully takes exactly n bytes, so a following command already in the stream stays for
		// the next read; the bytes are decoded with the platform charset.
		new DataInputStream(in).readFully(command);
		return new String(command);
	}

	private static void chooseMode(FullPlaybackActivity activity, int mode) {
		// Opens the mode dialog through the options item the activity handles, then taps row mode:
		// in these tests 0 leads to the master side and 1 to the listener side.
		activity.onOptionsItemSelected(new RoboMenuItem(1134));
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(mode);
	}

	/** A song file of this many random bytes, queued under its title. */
	private static byte[] queueSongFile(String title, int size) throws IOException {
		byte[] song = new byte[size];
		// Seeding Random with the size gives the same bytes for the same size on every run.
		new Random(size).nextBytes(song);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".mp3");
		Files.write(file.toPath(), song);
		TestSupport.queueSong(title, file.getPath());
		return song;
	}

	/**
	 * Plays the remote phone that connects to the master's given channel: its data socket,
	 * then its command socket.
	 */
	private static BluetoothSocket[] connectListener(final ServerSocket server, int channel) {
		// The channel digit ends the address, so channel 0 gives ...:50 and channel 1 gives
		// ...:51; a two-digit channel would not fit this pattern.
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + channel);
		shadowOf(phone).setName("Listener " + channel);
		// Each of the channel's two server sockets yields the phone's end: data first, command
		// second, the indexes the other helpers rely on.
		BluetoothSocket[] sockets = { shadowOf(server.acceptThreads.get(channel).serverSocket).deviceConnected(phone),
			shadowOf(server.acceptThreads.get(channel).commandServerSocket).deviceConnected(phone) };
		// Waits until the master counts channel + 1 threads, so listeners must be connected in
		// channel order starting at 0.
		TestSupport.await(() -> server.numberOfConnectedThreads == channel + 1);
		return sockets;
	}

	private static InputStream fromMaster(BluetoothSocket[] listener) {
		// The command socket's output sink holds what the master wrote to this phone; index 0, the
		// data socket, carries the song bytes instead.
		return shadowOf(listener[1]).getOutputStreamSink();
	}

	/** Each listener reads this command, and only it, as the next one from the master. */
	private static void eachReads(String command, BluetoothSocket[]... listeners) throws IOException {
		for (BluetoothSocket[] listener : listeners) {
			// Exactly the command's length is read, so stray extra bytes show up as a mismatch on
			// the next read.
			assertEquals(command, read(fromMaster(listener), command.length()));
		}
	}

	/** The listeners answer in turn, each once the master has counted the answers before it. */
	private static void answer(IntFunction<String> command, IntSupplier counted, BluetoothSocket[]... listeners) throws IOException {
		for (int i = 0; i < listeners.length; i++) {
			final int before = i;
			// Listener i waits until the counter shows i answers, so answers arrive one at a time
			// in listener order.
			TestSupport.await(() -> counted.getAsInt() == before);
			// What is fed into the command socket's input is what the master reads from this
			// phone.
			shadowOf(listeners[i][1]).getInputStreamFeeder().write(command.apply(i).getBytes());
		}
	}

	/**
	 * The listeners' side of a new song, from the "6" that the master sends when it loads the
	 * song to the "2" that starts it everywhere: each gets every command and the song once.
	 */
	private static void receiveSong(ServerSocket server, String title, byte[] song, BluetoothSocket[]... listeners) throws Exception {
		eachReads("6", listeners);
		// The master is not playing while it waits for the listeners' answers.
		assertFalse(PlaybackService.mMediaPlayer.isPlaying());
		answer(i -> "7", () -> server.counterReset, listeners);
		// For a 20000-byte song titled One the header is 320000^$^One: 3, the byte count, the
		// separator, the title.
		String header = "3" + song.length + "^$^" + title;
		eachReads(header, listeners);
		// The master writes each chunk to every listener in turn, so each phone reads on its own.
		final byte[][] streamed = new byte[listeners.length][song.length];
		Thread[] phones = new Thread[listeners.length];
		for (int i = 0; i < listeners.length; i++) {
			final int phone = i;
			phones[i] = new Thread(() -> {
				try {
					new DataInputStream(shadowOf(listeners[phone][0]).getOutputStreamSink()).readFully(streamed[phone]);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			});
			phones[i].start();
		}
		for (Thread phone : phones) {
			// Each reader gets up to ten seconds; one that stops short leaves zeros in its array,
			// and the comparison below then fails.
			phone.join(10000);
		}
		for (byte[] received : streamed) {
			assertArrayEquals(song, received);
		}
		// Each 1 marks a phone as ready; they are counted by numberOfReadyDevices before the
		// shared 2.
		answer(i -> "1", () -> server.numberOfReadyDevices, listeners);
		eachReads("2", listeners);
		TestSupport.await(() -> PlaybackService.mMediaPlayer.isPlaying());
	}

	@Test
	public void masterStreamsEachSongToItsListeners() throws Exception {
		byte[] song = queueSongFile("One", 20000);
		FullPlaybackActivity activity = Start.launch();
		chooseMode(activity, 0);
		// Share mode first asks to make the device discoverable.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
		ServerSocket server = FullPlaybackActivity.serverSocket;
		BluetoothSocket[][] listeners = { connectListener(server, 0), connectListener(server, 1) };

		// Play starts the song, which begins the exchange receiveSong follows.
		activity.findViewById(R.id.play_pause).performClick();
		receiveSong(server, "One", song, listeners);
		// Positions 1000 and 1500 ms: each listener gets its own delay to the one furthest ahead.
		answer(i -> "4" + (1000 + 500 * i), () -> server.counter, listeners);
		// Listener 0 reported 1000 and listener 1 reported 1500, so the furthest ahead is 1500:
		// listener 0 gets 5 then 1500 − 1000 = 500, listener 1 gets 5 then 0.
		assertEquals("5500", read(fromMaster(listeners[0]), 4));
		assertEquals("50", read(fromMaster(listeners[1]), 2));
		// The T command is read after three seconds of main looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		eachReads("T180000", listeners);

		// This click pauses and sends 9P to each phone; the next one resumes with 9R.
		activity.findViewById(R.id.play_pause).performClick();
		eachReads("9P", listeners);
		assertFalse(PlaybackService.mMediaPlayer.isPlaying());
		activity.findViewById(R.id.play_pause).performClick();
		eachReads("9R", listeners);
		for (BluetoothSocket[] listener : listeners) {
			// Nothing else is pending on either socket of any listener, so pausing and resuming
			// sent just these commands and no song bytes again.
			assertEquals(0, fromMaster(listener).available() + shadowOf(listener[0]).getOutputStreamSink().available());
		}
		assertTrue(PlaybackService.mMediaPlayer.isPlaying());
	}

	@Test
	public void libraryShareModeStreamsTheTappedSongWithTheSameProtocol() throws Exception {
		byte[] song = queueSongFile("Two", 5000);
		TabbedPActivity library = Robolectric.setupActivity(TabbedPActivity.class);
		// Setting up the library shows a mode dialog; row 0 makes it the master, as asserted
		// below.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(TabbedPActivity.master);
		// The library keeps its ServerSocket in the application's GlobalState, not in
		// FullPlaybackActivity.serverSocket.
		ServerSocket server = ((GlobalState) library.getApplication()).getServerSocket();
		BluetoothSocket[][] listeners = { connectListener(server, 0), connectListener(server, 1) };

		ListView playlist = (ListView) library.findViewById(R.id.list1);
		// Tapping the first playlist row starts sharing that song, with no play button involved.
		playlist.performItemClick(playlist.getAdapter().getView(0, null, playlist), 0, 0);
		receiveSong(server, "Two", song, listeners);
		eachReads("T180000", listeners);
	}

	@Test
	public void listenerCachesTheSongAndPlaysItThroughTheProxy() throws Exception {
		FullPlaybackActivity activity = Start.launch();
		// Mode 1 is the listener side: it opens DeviceListActivity for a result.
		chooseMode(activity, 1);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
		// Robolectric gives all client sockets of a device one object, so the connection to the
		// master is handed over as ConnectThread does, with a socket for the data and one for
		// the commands.
		BluetoothSocket data = Shadow.newInstanceOf(BluetoothSocket.class);
		BluetoothSocket commands = Shadow.newInstanceOf(BluetoothSocket.class);
		// Hands both sockets to channel 0 as one connection to PHONE.
		FullPlaybackActivity.serverSocket.connected(0, data, commands, adapter.getRemoteDevice(PHONE));
		// From the listener's side, the feeder carries what the master says and the sink collects
		// the listener's answers.
		OutputStream toListener = shadowOf(commands).getInputStreamFeeder();
		InputStream fromListener = shadowOf(commands).getOutputStreamSink();
		final OutputStream dataToListener = shadowOf(data).getInputStreamFeeder();
		String proxied = "http://127.0.0.1:8888" + new File(activity.getCacheDir(), "downloadingMedia.dat");
		// Registering media info for that URL lets the shadow player accept it as a data source,
		// with a duration of 200000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxied), new ShadowMediaPlayer.MediaInfo(200000, 0));

		toListener.write("6".getBytes());
		assertEquals("7", read(fromListener, 1));
		// The header announces 300000 bytes, more than the 250000 sent below, so the song is still
		// arriving when it is played.
		toListener.write("3300000^$^Shared song".getBytes());
		final GlobalState state = (GlobalState) activity.getApplication();
		TestSupport.await(() -> "Shared song".equals(state.getCurrentSong()));

		final CountDownLatch done = new CountDownLatch(1);
		// The bytes are written from another thread so this one can keep reading commands; the
		// writer stays on the latch until the checks below are done.
		new Thread(() -> {
			try {
				dataToListener.write(new byte[250000]);
				dataToListener.flush();
				done.await();
			} catch (IOException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}).start();
		assertEquals("1", read(fromListener, 1));
		assertEquals(DataSource.toDataSource(proxied), shadowOf(PlaybackService.mMediaPlayer).getDataSource());
		// By the time 1 arrives, at least 240 × 1024 = 245760 of the 250000 written bytes are in
		// the cache file.
		assertTrue(new File(activity.getCacheDir(), "downloadingMedia.dat").length() >= 240 * 1024);
		done.countDown();
		// A player released before the position report is due leaves the report out.
		FullPlaybackActivity.serverSocket.smp.releaseMediaPlayer();
		// The task is run by hand on this thread; the test passes as long as it returns without an
		// exception.
		FullPlaybackActivity.serverSocket.smp.new CheckCurrentTimeTask(0).run();
	}

	/**
	 * Plays a queued song whose file is gone to one listener: it is announced with 0 bytes,
	 * and the screen's streaming thread ends without dying of it.
	 */
	private static void announcesAMissingFileWithNoBytes(Object screen, ServerSocket server, Runnable play) throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// Collects exceptions from any thread that dies, including the screen's streaming thread,
		// so they can be asserted on below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		BluetoothSocket[] listener = connectListener(server, 0);
		play.run();
		eachReads("6", listener);
		answer(i -> "7", () -> server.counterReset, listener);
		// The header is 3, then 0, then ^$^Gone: a size of zero for a file that cannot be read.
		eachReads("30^$^Gone", listener);
		// The streaming thread is a private field read by reflection on the screen's runtime
		// class, so one helper serves both screens.
		Field streaming = screen.getClass().getDeclaredField("tStreamingRunnable");
		streaming.setAccessible(true);
		((Thread) streaming.get(screen)).join(5000);
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void masterAnnouncesAMissingSongFileWithNoBytes() throws Exception {
		// Queues the title with no file behind it.
		TestSupport.queue("Gone");
		final FullPlaybackActivity activity = Start.launch();
		chooseMode(activity, 0);
		announcesAMissingFileWithNoBytes(activity, FullPlaybackActivity.serverSocket,
				() -> activity.findViewById(R.id.play_pause).performClick());
	}

	@Test
	public void libraryAnnouncesAMissingSongFileWithNoBytes() throws Exception {
		TestSupport.queue("Gone");
		TabbedPActivity library = Robolectric.setupActivity(TabbedPActivity.class);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		final ListView playlist = (ListView) library.findViewById(R.id.list1);
		announcesAMissingFileWithNoBytes(library, ((GlobalState) library.getApplication()).getServerSocket(),
				() -> playlist.performItemClick(playlist.getAdapter().getView(0, null, playlist), 0, 0));
	}

	@Test
	public void libraryListenModeStaysOnAfterTheDevicePickerAndRetriesTheNextChannel() {
		ActivityController<TabbedPActivity> controller = Robolectric.buildActivity(TabbedPActivity.class).setup();
		TabbedPActivity library = controller.get();
		// Row 1 picks listening, which opens the device picker for a result.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent picker = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, PHONE));
		// The pause and resume after the result check that listen mode survives the trip through
		// the picker.
		controller.pause().resume();
		ServerSocket server = ((GlobalState) library.getApplication()).getServerSocket();
		// After a failed connection on channel 0 and a run of the looper, channel 1 is no longer
		// in state NONE.
		server.connectionFailed(0);
		TestSupport.idle();
		assertNotEquals(ConnectionState.NONE, server.getState(1));
	}

	/** An adapter that takes its time to turn off, as a phone's does. */
	@Implements(BluetoothAdapter.class)
	public static class SlowToTurnOff extends ShadowBluetoothAdapter {
		/**
		 * Moves to TURNING_OFF and stays there, so a caller waiting for STATE_OFF would never
		 * return.
		 */
		@Implementation
		protected boolean disable() {
			setState(BluetoothAdapter.STATE_TURNING_OFF);
			return true;
		}
	}

	@Test
	@Config(shadows = SlowToTurnOff.class)
	public void leavingShareModeAsksBluetoothOffWithoutWaitingForIt() throws Exception {
		chooseMode(Start.launch(), 0);
		// A daemon thread lets a wait for Bluetooth off hang only that thread, not the test run.
		Thread leave = new Thread(FullPlaybackActivity::actionSingle);
		leave.setDaemon(true);
		leave.start();
		leave.join(5000);
		// Finishing within five seconds while the adapter still reports TURNING_OFF shows the
		// switch did not wait.
		assertFalse(leave.isAlive());
		assertTrue(TestSupport.single());
		assertEquals(BluetoothAdapter.STATE_TURNING_OFF, adapter.getState());
	}

	@Test
	public void withoutBluetoothShareModeFallsBackToStandardMode() {
		// With no Bluetooth support, choosing share mode goes back to standard mode and says why
		// in a toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		chooseMode(Start.launch(), 0);
		assertTrue(TestSupport.single());
		assertTrue(ShadowToast.showedToast("Sorry, Bluetooth is not available on your device"));
	}

	@Test
	public void refusingBluetoothFallsBackToStandardMode() {
		shadowOf(adapter).setEnabled(false);
		FullPlaybackActivity activity = Start.launch();
		chooseMode(activity, 0);
		// Bluetooth is off, so share mode first asks to enable it.
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Cancelling leaves master off and standard mode on, with a toast and the dialog still
		// shown.
		shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertFalse(FullPlaybackActivity.master);
		assertTrue(TestSupport.single());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You need to enable Bluetooth"));
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void devicePickerListsPairedAndFoundDevicesAndReturnsThePick() {
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance(PHONE);
		shadowOf(paired).setName("Paired");
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		DeviceListActivity picker = Robolectric.setupActivity(DeviceListActivity.class);
		ListView pairedList = (ListView) picker.findViewById(R.id.paired_devices);
		// Each paired row shows the name and address on two lines.
		assertEquals("Paired\n" + PHONE, pairedList.getAdapter().getItem(0));

		picker.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(picker.getString(R.string.scanning), picker.getTitle().toString());
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(found).setName("Found");
		// ACTION_FOUND adds the device to the new list; DISCOVERY_FINISHED restores the title.
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The broadcasts are delivered on the looper, so it is idled before the checks.
		TestSupport.idle();
		assertEquals(picker.getString(R.string.select_device), picker.getTitle().toString());
		ListView newList = (ListView) picker.findViewById(R.id.new_devices);
		assertEquals(1, newList.getAdapter().getCount());

		newList.performItemClick(newList.getAdapter().getView(0, null, newList), 0, 0);
		// Tapping a found device closes the picker with its address.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void devicePickerWithNothingPairedOrFoundSaysSoAndBackCancels() {
		DeviceListActivity picker = Robolectric.setupActivity(DeviceListActivity.class);
		ListView pairedList = (ListView) picker.findViewById(R.id.paired_devices);
		assertEquals(picker.getString(R.string.none_paired), pairedList.getAdapter().getItem(0));
		// The placeholder row for no paired devices is not a pick: the picker stays open.
		pairedList.performItemClick(pairedList.getAdapter().getView(0, null, pairedList), 0, 0);
		assertFalse(picker.isFinishing());
		picker.findViewById(R.id.button_scan).performClick();
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		TestSupport.idle();
		assertEquals(picker.getString(R.string.none_found), ((ListView) picker.findViewById(R.id.new_devices)).getAdapter().getItem(0));
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}

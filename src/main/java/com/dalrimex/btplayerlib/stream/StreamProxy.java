package com.dalrimex.btplayerlib.stream;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the listener's cache file to its own player over HTTP on 127.0.0.1:8888 while the
 * song's bytes are still arriving: the answer's length is the song's whole size, and the bytes
 * are sent as they are written to the file.
 */
public class StreamProxy implements Runnable {
	private static final String TAG = "StreamProxy";
	private static final int PORT = 8888;
	private static final Pattern RANGE = Pattern.compile("(?i)^Range:\\s*bytes=(\\d+)-");

	private volatile long fileSize;
	/** Counts the songs, so that a request for an earlier one ends. */
	private volatile int song;
	private java.net.ServerSocket serverSocket;

	public StreamProxy(String fileSize) {
		setFileSize(fileSize);
	}

	/**
	 * Sets the whole size in bytes of the next song, as the "3" header gives it.
	 */
	public void setFileSize(String fileSize) {
		this.fileSize = Long.parseLong(fileSize.trim());
		song++;
	}

	/**
	 * Listens on 127.0.0.1:8888 and serves each request from its own thread.
	 */
	public void start() {
		try {
			serverSocket = new java.net.ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		} catch (IOException e) {
			Log.e(TAG, "Cannot listen on port " + PORT, e);
			return;
		}
		Thread thread = new Thread(this, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		while (true) {
			try {
				final Socket client = serverSocket.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}, TAG + "Client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		int requestSong = song;
		long size = fileSize;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String[] request = String.valueOf(in.readLine()).split(" ");
			long from = 0;
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
				Matcher range = RANGE.matcher(line);
				if (range.find()) {
					from = Long.parseLong(range.group(1));
				}
			}
			OutputStream out = client.getOutputStream();
			File file = request.length < 2 ? null : new File(URLDecoder.decode(request[1], "UTF-8"));
			if (file == null || !file.isFile()) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			StringBuilder headers = new StringBuilder(from > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			headers.append("Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
			headers.append("Content-Length: ").append(Math.max(0, size - from)).append("\r\n");
			if (from > 0) {
				headers.append("Content-Range: bytes ").append(from).append('-').append(size - 1).append('/').append(size).append("\r\n");
			}
			out.write(headers.append("\r\n").toString().getBytes("ISO-8859-1"));
			send(file, from, size, requestSong, out);
		} catch (IOException e) {
			// the player hung up
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * Sends the file's bytes from 'from' up to size, waiting for those not yet written, until
	 * all are sent or the next song begins.
	 */
	private void send(File file, long from, long size, int requestSong, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long sent = from;
			while (sent < size && requestSong == song) {
				in.seek(sent);
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent));
				if (n > 0) {
					out.write(buffer, 0, n);
					sent += n;
				} else {
					out.flush();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			out.flush();
		} finally {
			in.close();
		}
	}
}

package com.dalrimex.btplayerlib.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class StreamProxyTest {

	/**
	 * The request is only sent when its response code or body is first asked for, so the Range
	 * header is set here.
	 */
	private static HttpURLConnection get(File file, String range) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8888" + file.getPath()).openConnection();
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		return connection;
	}

	@Test
	public void servesTheCacheFileAsItGrowsAndFromARange() throws Exception {
		byte[] song = new byte[50000];
		new Random(2).nextBytes(song);
		File file = File.createTempFile("downloadingMedia", ".dat");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.copyOf(song, 10000));
		StreamProxy proxy = new StreamProxy("50000");
		proxy.start();

		HttpURLConnection whole = get(file, null);
		assertEquals(200, whole.getResponseCode());
		assertEquals(50000, whole.getContentLength());
		DataInputStream in = new DataInputStream(whole.getInputStream());
		byte[] head = new byte[10000];
		in.readFully(head);
		assertArrayEquals(Arrays.copyOf(song, 10000), head);
		// Appends while the first response is open: the proxy keeps reading past the 10000 bytes
		// that existed, up to the 50000 announced.
		try (FileOutputStream more = new FileOutputStream(file, true)) {
			more.write(song, 10000, 40000);
		}
		assertArrayEquals(Arrays.copyOfRange(song, 10000, 50000), in.readAllBytes());

		HttpURLConnection tail = get(file, "bytes=45000-");
		assertEquals(206, tail.getResponseCode());
		// 45000 to 49999 inclusive is the last 5000 bytes of the 50000 announced.
		assertEquals("bytes 45000-49999/50000", tail.getHeaderField("Content-Range"));
		try (InputStream body = tail.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(song, 45000, 50000), body.readAllBytes());
		}

		// The file still holds 50000 bytes, but the next answer stops at the new size.
		proxy.setFileSize("20000");
		HttpURLConnection next = get(file, null);
		assertEquals(20000, next.getContentLength());
		try (InputStream body = next.getInputStream()) {
			assertArrayEquals(Arrays.copyOf(song, 20000), body.readAllBytes());
		}
		assertEquals(404, get(new File(file.getPath() + ".missing"), null).getResponseCode());
	}
}

package com.dalrimex.btplayerfree;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * A song of the device's media provider (MediaStore.Audio.Media).
 */
public class Song {
	private static final String[] FILLED_PROJECTION = {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.DURATION
	};

	public long id;
	public String path;
	public String title;
	public String album;
	public String artist;
	/** Length of the song in milliseconds. */
	public long duration;

	/**
	 * Reads the row at the cursor's position, whose columns are in FILLED_PROJECTION's order.
	 */
	private Song(Cursor cursor) {
		id = cursor.getLong(0);
		path = cursor.getString(1);
		title = cursor.getString(2);
		album = cursor.getString(3);
		artist = cursor.getString(4);
		duration = cursor.getLong(5);
	}

	/**
	 * The media provider's song with this id, or null when there is none.
	 */
	public static Song fromId(ContentResolver resolver, long id) {
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FILLED_PROJECTION,
				MediaStore.Audio.Media._ID + "=?", new String[] { Long.toString(id) }, null);
		return fromCursor(cursor, 0);
	}

	/**
	 * A song picked at random from the media provider, or null when it holds none.
	 */
	public static Song randomSong(ContentResolver resolver, java.util.Random random) {
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FILLED_PROJECTION,
				null, null, null);
		return fromCursor(cursor, cursor == null || cursor.getCount() == 0 ? 0 : random.nextInt(cursor.getCount()));
	}

	/**
	 * The number of songs in the media provider.
	 */
	public static int count(ContentResolver resolver) {
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FILLED_PROJECTION,
				null, null, null);
		if (cursor == null)
			return 0;
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static Song fromCursor(Cursor cursor, int position) {
		if (cursor == null)
			return null;
		Song song = cursor.moveToPosition(position) ? new Song(cursor) : null;
		cursor.close();
		return song;
	}
}

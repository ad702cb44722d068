package com.dalrimex.btplayerfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * The now-playing cover: the song's embedded picture, read on a worker looper, else the
 * default album art.
 */
public class CoverView extends ImageView implements Handler.Callback {
	private Handler mHandler;
	private PlaybackActivity mActivity;

	public CoverView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	/**
	 * @param looper the thread on which pictures are read
	 * @param style a display mode of FullPlaybackActivity: the zoomed one fills the view, the
	 * others fit the picture in it
	 */
	public void setup(Looper looper, PlaybackActivity activity, int style) {
		mHandler = new Handler(looper, this);
		mActivity = activity;
		setScaleType(style == FullPlaybackActivity.DISPLAY_INFO_WIDGETS_ZOOMED ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
		setImageResource(R.drawable.albumart);
	}

	public void setSong(Song song) {
		mHandler.removeMessages(0);
		mHandler.obtainMessage(0, song).sendToTarget();
	}

	public boolean handleMessage(Message message) {
		Song song = (Song) message.obj;
		final Bitmap cover = song == null ? null : readCover(song.path);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (cover == null) {
					setImageResource(R.drawable.albumart);
				} else {
					setImageBitmap(cover);
				}
			}
		});
		return true;
	}

	private static Bitmap readCover(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] picture = retriever.getEmbeddedPicture();
			return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing was held
			}
		}
	}
}

package com.dalrimex.btplayerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullPlaybackActivityTest {

	@Before
	public void setUp() {
		Start.registerMedia();
	}

	@Test
	public void launcherStartsWithResourcesPackaged() {
		FullPlaybackActivity activity = Start.launch();
		assertNotNull(activity.findViewById(R.id.cover_view));
		assertNotNull(activity.font);
		assertEquals(activity.font, ((TextView) activity.findViewById(R.id.title)).getTypeface());
		assertTrue(PlaybackService.hasInstance());
	}
}

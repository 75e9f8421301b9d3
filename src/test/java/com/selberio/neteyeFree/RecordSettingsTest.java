package com.selberio.neteyeFree;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordSettingsTest {
	@Test
	public void defaultsThenSavedValuesSurviveReload() {
		Context ctx = RuntimeEnvironment.getApplication();
		RecordSettings.g_singleton = null;
		RecordSettings settings = RecordSettings.getSingleton(ctx);
		assertTrue(settings.isShowHelpOnStart());
		assertEquals(500, settings.getRecycleAtMb());
		assertEquals(80, settings.getRecordQuality());
		assertTrue(settings.getRecordPath().endsWith("/IpCamViewer/Record"));

		settings.setShowHelpOnStart(false);
		settings._iRecordQuality = 50;
		settings.saveToSharedPreferences(ctx);
		RecordSettings.g_singleton = null;
		RecordSettings reloaded = RecordSettings.getSingleton(ctx);
		assertEquals(false, reloaded.isShowHelpOnStart());
		assertEquals(50, reloaded.getRecordQuality());
	}
}

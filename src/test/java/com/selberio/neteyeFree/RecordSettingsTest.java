/*
 * Checks RecordSettings defaults, their save and reload through shared preferences, and which path
 * RecordSettingsActivity's clear button recycles. Each test sets the static g_singleton to null
 * before calling getSingleton, so the settings are built afresh instead of reusing an instance an
 * earlier test left behind.
 */
package com.selberio.neteyeFree;

import android.content.Context;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordSettingsTest {
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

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
		// The field is written directly; 50 differs from the default 80, so reading 50 back after
		// the reload shows it went through saveToSharedPreferences.
		settings._iRecordQuality = 50;
		settings.saveToSharedPreferences(ctx);
		// Dropping the instance again makes getSingleton read the saved preferences rather than
		// return the object changed above.
		RecordSettings.g_singleton = null;
		RecordSettings reloaded = RecordSettings.getSingleton(ctx);
		assertEquals(false, reloaded.isShowHelpOnStart());
		assertEquals(50, reloaded.getRecordQuality());
	}

	/* clearing the record path recycles the path typed in the box, not the stored one (no free space here) */
	@Test
	public void clearPathRecyclesTheTypedPath() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		RecordSettings.g_singleton = null;
		File fStoredDay = new File(_tmp.newFolder("stored"), "2020_01_01");
		File fTypedDay = new File(_tmp.newFolder("typed"), "2020_01_01");
		assertTrue(fStoredDay.mkdir() && fTypedDay.mkdir());
		// The stored path points at the other folder, so a clear that used it would remove
		// fStoredDay and leave fTypedDay.
		RecordSettings.getSingleton(ctx)._strRecordPath = fStoredDay.getParent();
		RecordSettingsActivity a = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
		((TextView)a.findViewById(R.id.editRecordPath)).setText(fTypedDay.getParent());
		a.findViewById(R.id.btn_clear_path).performClick();
		// The clear may run on _threadClear; join waits at most 10 seconds, and a null thread
		// means the assertions run straight away.
		Thread t = a._threadClear;
		if (t != null)
			t.join(10000);
		assertFalse(fTypedDay.exists());
		assertTrue(fStoredDay.exists());
	}
}

/*
 * Builds record folders by hand in the layout frame writes, then drives PlaybackViewActivity and
 * ConvertToVideoFileActivity under Robolectric. setUp points RecordSettings at a temporary Record
 * folder and stores one camera. That camera's name plus row id names the frame folders and files.
 * Playback time is advanced with the main looper's idleFor, and the frame on screen is read from
 * _tracker. The conversion test reads the written AVI back byte by byte with readInt and
 * readFourCC.
 */
package com.selberio.neteyeFree;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback of a record folder and its conversion to an AVI file */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * JUnit deletes this folder after each test, together with every frame and exported file in
	 * it.
	 */
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();
	Context ctx;
	File _fRoot;
	/**
	 * The camera folder name: the row name, an underscore, then the id createRow returns.
	 */
	String _strCam;

	@Before
	public void setUp() throws IOException {
		ctx = RuntimeEnvironment.getApplication();
		WebCamCamerasDbCache.clearCache();
		_fRoot = _tmp.newFolder("Record");
		// Clearing the singleton makes getSingleton build fresh settings, so the record path set
		// next belongs to this test alone.
		RecordSettings.g_singleton = null;
		RecordSettings.getSingleton(ctx)._strRecordPath = _fRoot.getAbsolutePath();
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		CameraRow row = new CameraRow();
		row.name = "Yard";
		row.type = "Axis Web Cam";
		row.url = "http://127.0.0.1:1";
		_strCam = "Yard_" + db.createRow(row);
		db.close();
	}

	/** a recorded frame as BackgroundRecord names it, at the given time of day */
	File frame(String strDate, String strTime, long lModified) throws IOException {
		// Splits the eight-digit date into year_month_day and the first four time digits into an
		// hour_minute folder, then adds the camera folder. The file name repeats the date and
		// time, then a 0000 field, then the camera.
		File fDir = new File(_fRoot, strDate.substring(0, 4) + "_" + strDate.substring(4, 6) + "_" + strDate.substring(6)
			+ "/" + strTime.substring(0, 2) + "_" + strTime.substring(2, 4) + "/" + _strCam);
		fDir.mkdirs();
		File f = new File(fDir, strDate + "_" + strTime + "_0000_" + _strCam + ".jpg");
		FileOutputStream os = new FileOutputStream(f);
		// A real 64 by 48 JPEG, so the converter finds a readable image whose size the AVI header
		// must report.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, os);
		os.close();
		// The conversion test passes times two seconds apart that agree with the names; the
		// playback tests pass 0.
		f.setLastModified(lModified);
		return f;
	}

	static String shown(PlaybackViewActivity a) {
		// The first 15 characters are the eight-digit date, an underscore and the six-digit time,
		// which is what the assertions compare.
		return a._tracker.getCurrentImageFile().getName().substring(0, 15);
	}

	@Test
	public void playbackStepsThroughTheFramesInTimeOrderAcrossADate() throws IOException {
		// Two frames just before midnight and two just after, in separate date folders, so
		// stepping must cross from one date folder into the next.
		frame("20240101", "235958", 0);
		frame("20240101", "235959", 0);
		frame("20240102", "000000", 0);
		frame("20240102", "000100", 0);
		PlaybackViewActivity a = Robolectric.buildActivity(PlaybackViewActivity.class).setup().get();
		// the older date, 23:50
		((Spinner)a.findViewById(R.id.date)).setSelection(1);
		((Spinner)a.findViewById(R.id.hour)).setSelection(23);
		((Spinner)a.findViewById(R.id.minute)).setSelection(5);
		a.findViewById(R.id.btnSearch).performClick();
		// The label shows the folder name of the one stored camera.
		assertEquals(_strCam, ((TextView)a.findViewById(R.id.camera_name)).getText().toString());

		// The frame shown right after the search is the first entry.
		List<String> seen = new ArrayList<>(Arrays.asList(shown(a)));
		a.findViewById(R.id.btnPlay).performClick();
		for (int i = 0; i < 4; i++) {
			// Each second of looper time must advance one frame. The fifth entry repeats the last
			// frame because playback stops at the end, and getFramesPerSecond then returns 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			seen.add(shown(a));
		}
		assertEquals(Arrays.asList("20240101_235958", "20240101_235959", "20240102_000000", "20240102_000100", "20240102_000100"), seen);
		assertEquals(0, a._tracker.getFramesPerSecond());

		// Fast rewind from the last frame must get back to the first of the four within 3 seconds.
		a.findViewById(R.id.btnFastRew).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("20240101_235958", shown(a));
	}

	@Test
	public void withNothingRecordedPlayAndFastStepsKeepTheNotAvailablePicture() {
		// Nothing is recorded, so every control must leave the rate at 0 and the stock
		// not-available bitmap in place.
		PlaybackViewActivity a = Robolectric.buildActivity(PlaybackViewActivity.class).setup().get();
		a.findViewById(R.id.btnSearch).performClick();
		for (int id : new int[] { R.id.btnPlay, R.id.btnFastFwd, R.id.btnFastRew }) {
			a.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(0, a._tracker.getFramesPerSecond());
			// assertSame compares identity, so the view must hold that very bitmap instance and
			// not a copy.
			assertSame(LastBitmapCache.getBitmapNotAvailable(null), ((BitmapDrawable)((ImageView)a.findViewById(R.id.imageView)).getDrawable()).getBitmap());
		}
	}

	@Test
	public void withRecordingsOfNoListedCameraFastStepsKeepTheNotAvailablePicture() throws IOException {
		frame("20240101", "120000", 0);
		frame("20240101", "130000", 0);
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		// Removing every row leaves frames on disk that belong to no listed camera.
		db.deleteAll();
		db.close();
		PlaybackViewActivity a = Robolectric.buildActivity(PlaybackViewActivity.class).setup().get();
		((Spinner)a.findViewById(R.id.hour)).setSelection(13); // the later of the two minutes
		a.findViewById(R.id.btnSearch).performClick();
		for (int id : new int[] { R.id.btnFastFwd, R.id.btnFastRew }) {
			a.findViewById(id).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertSame(LastBitmapCache.getBitmapNotAvailable(null), ((BitmapDrawable)((ImageView)a.findViewById(R.id.imageView)).getDrawable()).getBitmap());
		}
	}

	static int readInt(RandomAccessFile f, long lPos) throws IOException {
		f.seek(lPos);
		// Assembles a 32-bit little-endian integer, as RIFF stores them. At end of file read
		// returns -1, and the OR then yields -1.
		return f.read() | (f.read() << 8) | (f.read() << 16) | (f.read() << 24);
	}

	static String readFourCC(RandomAccessFile f, long lPos) throws IOException {
		byte[] b = new byte[4];
		f.seek(lPos);
		f.readFully(b);
		return new String(b, "US-ASCII");
	}

	@Test
	public void convertingASpanWritesAnAviOfItsFrames() throws Exception {
		long lStart = 1704067200000L; // 2024-01-01 00:00:00 UTC
		frame("20240101", "000000", lStart);
		frame("20240101", "000002", lStart + 2000);
		frame("20240101", "000004", lStart + 4000);
		frame("20240101", "000140", lStart + 100000); // past the minute that is exported
		PlaybackViewActivity p = Robolectric.buildActivity(PlaybackViewActivity.class).setup().get();
		// The convert menu item starts the conversion screen, and its intent is passed on
		// unchanged.
		shadowOf(p).clickMenuItem(R.id.convert_to_video);
		Intent i = shadowOf(p).getNextStartedActivity();

		ConvertToVideoFileActivity a = Robolectric.buildActivity(ConvertToVideoFileActivity.class, i).setup().get();
		File fOut = new File(_tmp.getRoot(), "export/out.avi");
		((EditText)a.findViewById(R.id.exportPath)).setText(fOut.getAbsolutePath());
		a.findViewById(R.id.btnExport).performClick(); // the first duration: 60 seconds
		// Waits up to 10 seconds for the export thread, then idles so the status text it posts to
		// the main thread shows up.
		a._exportThread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		String strStatus = ((TextView)a.findViewById(R.id.txtStatus)).getText().toString();
		assertTrue(strStatus, strStatus.startsWith("Export completed"));

		RandomAccessFile f = new RandomAccessFile(fOut, "r");
		try {
			assertEquals("RIFF", readFourCC(f, 0));
			// The RIFF size counts everything after the 8 bytes of its own tag and size.
			assertEquals(f.length() - 8, readInt(f, 4));
			assertEquals("AVI ", readFourCC(f, 8));
			assertEquals("avih", readFourCC(f, 24));
			// In the AVI layout the hdrl list starts at 12 and the avih data at 32, which puts
			// total frames at 48 and width and height at 64 and 68. Only the three frames inside
			// the exported minute count.
			assertEquals(3, readInt(f, 48)); // total frames
			assertEquals(64, readInt(f, 64));
			assertEquals(48, readInt(f, 68));
			// The stream list starts at 88, after 56 bytes of avih data. strh data begins at 108,
			// with the handler at 112 and scale, rate and length at 128, 132 and 140.
			assertEquals("strh", readFourCC(f, 100));
			assertEquals("MJPG", readFourCC(f, 112));
			assertEquals(4, readInt(f, 128)); // scale: frames 2 s apart, 1 frame a second
			assertEquals(4, readInt(f, 132)); // rate
			assertEquals(3, readInt(f, 140)); // length
			assertEquals("movi", readFourCC(f, 220));
			// the index: three key frames, each a JPEG in the movi list
			long lIdx = 220 + readInt(f, 216);
			assertEquals("idx1", readFourCC(f, lIdx));
			assertEquals(3 * 16, readInt(f, lIdx + 4));
			for (int iFrame = 0; iFrame < 3; iFrame++) {
				long lEntry = lIdx + 8 + 16 * iFrame;
				assertEquals("00dc", readFourCC(f, lEntry));
				// Index offsets count from the movi tag. Each must point at a 00dc chunk whose
				// size equals the entry's size and whose data opens with the JPEG start bytes FF
				// D8.
				long lChunk = 220 + readInt(f, lEntry + 8);
				assertEquals("00dc", readFourCC(f, lChunk));
				assertEquals(readInt(f, lEntry + 12), readInt(f, lChunk + 4));
				f.seek(lChunk + 8);
				assertEquals(0xFF, f.read());
				assertEquals(0xD8, f.read());
			}
		} finally {
			f.close();
		}
	}
}

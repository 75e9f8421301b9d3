/*
 * Walks the app's start the way a launcher opens it. Each hop resolves the intent to a class,
 * builds it through setup, saves a PNG named by hop number and simple class name, and takes the
 * next started intent as the next hop. The walk ends after MAX_HOPS screens, when nothing more is
 * started, or when the intent's class cannot be loaded. The only assertion is that at least one
 * screen was drawn.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/*
 * The start: launches the app as a phone would, through the manifest's launcher intent, follows each
 * activity that a screen starts for a few hops, and writes a PNG of each screen it reaches under
 * target/screens/. Run with: mvn -B test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
	/**
	 * Caps the walk so two screens that start each other cannot loop forever; with 5, the files
	 * run from 0_ to 4_.
	 */
	static final int MAX_HOPS = 5;

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		int iShots = 0;
		for (int iHop = 0; intent != null && iHop < MAX_HOPS; iHop++) {
			Class<? extends Activity> cls = loadableActivity(ctx, intent);
			if (cls == null)
				break;
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			// Runs work posted during setup, so a screen that starts its successor from a posted
			// task is still caught by nextStarted.
			ShadowLooper.idleMainLooper();
			Activity activity = controller.get();
			System.out.println("StartRunner: screen " + iHop + " is " + cls.getName());
			writePng(activity, new File(dir, iHop + "_" + cls.getSimpleName() + ".png"));
			iShots++;
			intent = nextStarted(activity);
			// a screen that waits for its OK button (the change log) gets it pressed, as a user would
			View ok = activity.findViewById(R.id.btnOk);
			if (intent == null && ok != null && ok.isShown()) {
				ok.performClick();
				ShadowLooper.idleMainLooper();
				intent = nextStarted(activity);
			}
		}
		assertTrue("no screen could be started", iShots > 0);
	}

	/**
	 * Looks on the activity first, then on the application, since a start made through the
	 * application context is recorded on the application's shadow; each call removes the intent it
	 * returns.
	 */
	static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/* The intent's activity, or null when its class is not in the build. */
	@SuppressWarnings("unchecked")
	static Class<? extends Activity> loadableActivity(Context ctx, Intent intent) {
		// An implicit intent has no component, so it gives null and ends the walk.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		try {
			return name != null ? (Class<? extends Activity>) Class.forName(name) : null;
		} catch (ClassNotFoundException e) {
			System.out.println("StartRunner: " + name + " is not in the build");
			return null;
		}
	}

	static void writePng(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		// A decor view that was never laid out reports 0, so it is drawn at 480 by 800; a view
		// already laid out 1080 wide keeps its 1080.
		int w = view.getWidth() > 0 ? view.getWidth() : 480;
		int h = view.getHeight() > 0 ? view.getHeight() : 800;
		// Exact measure specs and a layout give every child a size before draw; without them,
		// nothing would be painted.
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

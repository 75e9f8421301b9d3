/*
 * Lays the enabled cameras out in a grid sized from the camera count, one cell per camera. A
 * GalleryViewActivity.FrameThread runs for each cell while the screen is resumed. Cells, threads
 * and _cameras share indexes: cell i shows camera i and thread i fills it. onResume builds fresh
 * drivers and threads each time, and onPause stops them all. Menus and the full screen view go
 * through the gallery's static helpers.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeFree.Settings.START_ACTIVITY;
import com.selberio.neteyeFree.background.BackgroundService;

import java.util.List;

/**
 * The enabled cameras in a grid, each cell with its live frames and name. Tapping a cell opens
 * that camera full screen.
 */
public class MatrixViewActivity extends Activity {
	static final String TAG = MatrixViewActivity.class.getSimpleName();

	SharedPreferences _prefs;
	Settings _settings;
	List<CameraRow> _cameras;
	/**
	 * Same indexes as _cameras; built once in onCreate.
	 */
	ImageView[] _cells;
	/**
	 * Null slots are threads already stopped.
	 */
	GalleryViewActivity.FrameThread[] _threads;
	int _iCellWidth, _iCellHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!_settings.getShowStatusBarMatrix()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.matrix_view);

		_cameras = GalleryViewActivity.fetchEnabledCameras(this);
		if(_cameras.isEmpty()) {
			CamerasActivity.restartActivity(this);
			finish();
			return;
		}

		// As many columns as rows, or one more: 2 cameras side by side, 5 or 6 in 3 x 2
		int iCount = _cameras.size();
		// Example: with 5 cameras the root is about 2.24, giving 3 columns and (5+2)/3 = 2 rows. 4
		// cameras give 2 by 2.
		int iColumns = (int) Math.ceil(Math.sqrt(iCount));
		int iRows = (iCount + iColumns - 1) / iColumns;
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Frame size asked of each camera: the display split evenly. 1280 by 720 in 3 by 2 gives
		// 426 by 360.
		_iCellWidth = display.getWidth() / iColumns;
		_iCellHeight = display.getHeight() / iRows;

		LinearLayout matrix = (LinearLayout) findViewById(R.id.matrix);
		_cells = new ImageView[iCount];
		_threads = new GalleryViewActivity.FrameThread[iCount];
		LinearLayout row = null;
		for(int i = 0; i < iCount; i++) {
			// A new row starts every iColumns cameras. A shorter last row spreads its cells across
			// the full width.
			if(i % iColumns == 0) {
				row = new LinearLayout(this);
				matrix.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			}
			// Zero width with weight 1 shares each row evenly among its cells.
			row.addView(createCell(i), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}

		findViewById(R.id.menubutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
	}

	/** One cell: the camera's last cached frame until live ones come, its name over the top. */
	View createCell(final int iPosition) {
		FrameLayout cell = new FrameLayout(this);
		// Leaves a one pixel gap between cells.
		cell.setPadding(1, 1, 1, 1);

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_cells[iPosition] = image;
		cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		TextView name = new TextView(this);
		name.setText(_cameras.get(iPosition).name);
		name.setTextColor(0xFFFFFFFF);
		// Half-transparent black behind white text keeps the name readable on any frame.
		name.setBackgroundColor(0x80000000);
		cell.addView(name, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

		cell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes this cell's index as the position the full screen view opens.
				GalleryViewActivity.openFullScreen(MatrixViewActivity.this, _settings, _prefs, START_ACTIVITY.MATRIX_VIEW, iPosition);
			}
		});
		return cell;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BackgroundService.setAppActivity(this);
		// Each camera gets a new driver and its own thread on every resume, since onPause ends them
		for(int i = 0; i < _cells.length; i++) {
			GalleryViewActivity.FrameThread thread = new GalleryViewActivity.FrameThread(this,
					GalleryViewActivity.createCamera(this, _cameras.get(i)), _cells[i], _iCellWidth, _iCellHeight);
			// Shows the cached frame before the thread starts, keyed by the new driver's URL root.
			Bitmap image = LastBitmapCache.getLastBitmap(thread._camera.getUrlRoot());
			_cells[i].setImageBitmap(image != null ? image : LastBitmapCache.getBitmapLoading(getResources()));
			_threads[i] = thread;
			thread.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers a screen whose arrays were never built.
		for(int i = 0; _threads != null && i < _threads.length; i++) {
			if(_threads[i] != null) {
				_threads[i].stopFetching();
				_threads[i] = null;
			}
		}
		WebCamUtils.shutdownHttpClients(isFinishing());
		BackgroundService.setAppActivity(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.matrix_options, menu);
		GalleryViewActivity.addUpgradeItem(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.gallery_view) {
			GalleryViewActivity.switchView(this, _settings, _prefs, START_ACTIVITY.GALLERY_VIEW, GalleryViewActivity.class);
			return true;
		}
		// The gallery switch is handled here. The rest goes to the gallery's shared handler, with
		// this view as the one to return to.
		return GalleryViewActivity.onCommonMenuItem(this, _settings, _prefs, START_ACTIVITY.MATRIX_VIEW, item) || super.onOptionsItemSelected(item);
	}
}

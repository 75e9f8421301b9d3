/*
 * The widget id comes in the launching intent, and without one the activity ends at once. The
 * camera list is read once into _rows, in the same order as the names given to the adapter, so a
 * clicked position indexes straight into it.
 */
package com.selberio.neteyeFree;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.selberio.neteyeFree.background.BackgroundService;
import com.selberio.neteyeFree.background.WidgetCameraProvider;

import java.util.List;

/**
 * Configures a new home-screen widget: the camera picked here is mapped to the widget id, and the
 * widget is updated at once. Backing out leaves the widget unplaced.
 */
public class SelectCameraActivity extends ListActivity {
	int _iWidgetId;
	List<CameraRow> _rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_camera);
		setTitle(R.string.select_camera_name);

		// canceled unless a camera is picked
		setResult(RESULT_CANCELED);
		// INVALID_APPWIDGET_ID is also the default, so a missing extra and an invalid id end the
		// same way.
		_iWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (_iWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		// counted once per placed widget: onDeleted lowers the count again, also when the host
		// drops the widget because this was backed out of
		if (savedInstanceState == null)
			WidgetCameraProvider.incWidgetProvider(this);

		WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();
		_rows = dbHelper.fetchAllRows(false);
		dbHelper.close();

		String[] names = new String[_rows.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = _rows.get(i).name;
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The mapping is stored first; then the background service is prepared and asked to update
		// this widget id now.
		WidgetUtils.addWidgetIdForCameraRowId(this, _iWidgetId, (long) _rows.get(position)._id);
		BackgroundService.preStart(this);
		BackgroundService.actionUpdateNow(this, _iWidgetId, true);

		// The widget host places the widget only on RESULT_OK carrying the same widget id, which
		// replaces the canceled result set in onCreate.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _iWidgetId));
		finish();
	}
}

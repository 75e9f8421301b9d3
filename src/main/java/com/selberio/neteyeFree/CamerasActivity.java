/*
 * Lists every stored camera with its enabled flag and leads to editing, adding, cloning or
 * deleting cameras, to saved sets, and to XML import and export. Every change goes through the
 * database helper opened in onCreate and closed in onDestroy. loadCameras then refills _cameras in
 * place, so the adapter, which holds that same list, redraws. When another screen takes over, this
 * one finishes itself and is reopened through restartActivity. The free version caps the camera
 * count, and that cap is checked before each add or clone.
 */
package com.selberio.neteyeFree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera list: every camera in the database with its enabled box. Tapping a camera edits it,
 * holding it opens the camera menu, and the options menu adds cameras, handles sets, import,
 * export, settings, help and the upgrade. Back leaves for the viewer once a camera is enabled.
 */
public class CamerasActivity extends ListActivity {
	static final String TAG = CamerasActivity.class.getSimpleName();

	public static final String KEY_SELECT_CAMERA_NAME = "selectCameraName";
	/**
	 * Cap on stored cameras until the app is upgraded; see isMaxCamerasReached.
	 */
	static final int MAX_FREE_CAMERAS = 6;
	/**
	 * Item id for the upgrade entry added in code, matched in onOptionsItemSelected.
	 */
	static final int MENU_UPGRADE = Menu.FIRST + 100;

	WebCamCamerasDb _dbHelper;
	SharedPreferences _prefs;
	Settings _settings;
	/**
	 * The adapter holds this same list, so it is cleared and refilled, never replaced.
	 */
	List<CameraRow> _cameras = new ArrayList<CameraRow>();
	ArrayAdapter<CameraRow> _adapter;

	public static void restartActivity(Context ctx) {
		restartActivity(ctx, null);
	}
	/**
	 * Opens the camera list; the callers finish themselves. strSelectName, when given, is the
	 * camera the list scrolls to.
	 */
	public static void restartActivity(Context ctx, String strSelectName) {
		Intent i = new Intent(ctx, CamerasActivity.class);
		// A null name becomes a null extra, which loadCameras treats as no selection.
		i.putExtra(KEY_SELECT_CAMERA_NAME, strSelectName);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cameras);
		setTitle(R.string.cameras_name);

		_prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(_prefs);
		_dbHelper = new WebCamCamerasDb(this);
		// Stays open for the activity's life; onDestroy closes it.
		_dbHelper.open();

		_adapter = new ArrayAdapter<CameraRow>(this, R.layout.camera_row, _cameras) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when there is one; the layout's root must be a
				// CameraRowView for the cast.
				CameraRowView row = (CameraRowView)(convertView != null ? convertView : getLayoutInflater().inflate(R.layout.camera_row, parent, false));
				CameraRow cam = getItem(position);
				// Ties the row's enabled box to this camera's id so a tap reaches
				// setCameraEnabledInDb.
				row.setRowInfo(CamerasActivity.this, cam._id);
				row.getCheckBox().setChecked(isCameraEnabled(cam));
				row.getSelector().setText(cam.name);
				// The selector shows the camera's name and the name view shows its type.
				row.getNameTextView().setText(cam.type);
				// Cameras in no saved set show an empty group text.
				row.getGroupTextView().setText(cam.setNames != null ? cam.setNames : "");
				return row;
			}
		};
		setListAdapter(_adapter);
		registerForContextMenu(getListView());

		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			askAddCamera();
		}});
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			openOptionsMenu();
		}});

		// The camera named by the intent, if any, is scrolled into view.
		loadCameras(getIntent().getStringExtra(KEY_SELECT_CAMERA_NAME));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_dbHelper.close();
	}

	static boolean isCameraEnabled(CameraRow cam) {
		// A row with no stored flag counts as enabled. Any text other than "true", in any case,
		// counts as disabled.
		return cam.enabled == null || Boolean.parseBoolean(cam.enabled);
	}

	void loadCameras(String strSelectName) {
		_cameras.clear();
		// The false argument fetches every camera, where the viewers pass true.
		_cameras.addAll(_dbHelper.fetchAllRows(false));
		_adapter.notifyDataSetChanged();
		// Selects the first camera with that name; later duplicates are skipped.
		for(int i = 0; strSelectName != null && i < _cameras.size(); i++) {
			if(strSelectName.equals(_cameras.get(i).name)) {
				getListView().setSelection(i);
				break;
			}
		}
	}

	/** Called by the row's enabled box. */
	public void setCameraEnabledInDb(int camId, boolean bEnabled) {
		CameraRow row = _dbHelper.fetchRow(camId);
		// A negative id marks a row the database did not return, so nothing is written.
		if(row._id < 0)
			return;
		row.enabled = Boolean.toString(bEnabled);
		_dbHelper.updateRow(row);
		// Reloads so every row's box matches the database.
		loadCameras(null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The edit screen takes over and this list finishes, so it is built anew when reopened.
		EditCameraActivity.startActivity(this, _cameras.get(position));
		finish();
	}

	/** The free version holds at most MAX_FREE_CAMERAS cameras: says so when iAdding more would pass it. */
	boolean isMaxCamerasReached(int iAdding) {
		// Example: 5 cameras plus the 3 demo cameras give 8, more than 6, so the add is refused. 5
		// plus one gives 6 and is allowed.
		if(UpgradeUtils.isUpgraded(this) || WebCamCamerasDbUtils.getTotalCameraCount(_dbHelper) + iAdding <= MAX_FREE_CAMERAS)
			return false;
		toast(getString(R.string.max_cameras_reached, MAX_FREE_CAMERAS));
		return true;
	}

	void toast(String strMsg) {
		Toast t = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	void askAddCamera() {
		final List<String> options = Arrays.asList(
				getString(R.string.manage_cameras_option_add_ip),
				getString(R.string.manage_cameras_option_add_web),
				getString(R.string.manage_cameras_option_add_generic),
				getString(R.string.manage_cameras_option_add_type),
				getString(R.string.manage_cameras_option_add_democams));
		DialogUtils.askSimpleQuestionDialog(this, R.string.manage_cameras_option_add_question, 0, options, new DialogUtils.Stub() {
			public void notifyOk(String strAnswer) {
				// indexOf maps the chosen label back to its place in options, which addCamera
				// reads as the option number, so both must keep this order.
				addCamera(options.indexOf(strAnswer));
			}
		});
	}

	/** 0: IP camera, 1: web cam, 2: picture URL, 3: find the type, 4: demo cameras. */
	void addCamera(int iOption) {
		// Demo cameras count as 3 against the limit, every other option as 1.
		if(isMaxCamerasReached(iOption == 4 ? 3 : 1))
			return;
		if(iOption == 3) {
			startActivity(DetermineTypeActivity.createIntent(this));
			finish();
			return;
		}
		if(iOption == 4) {
			DemoCams.addDemoCams(this, _dbHelper);
			loadCameras(null);
			return;
		}
		// New cameras start from the type, URL and login the last saved camera left in the settings
		CameraRow row = new CameraRow();
		if(iOption == 0) {
			row.type = _settings.getType();
			row.url = _settings.getUrl();
			row.username = _settings.getUsername();
			row.password = _settings.getPassword();
		} else if(iOption == 1) {
			row.type = _settings.getTypeWebCam();
			row.url = _settings.getUrlWebCam();
		} else {
			// A picture URL camera starts with only its type set.
			row.type = CameraGenericUrlImage.CAMERA_MAKE_MODEL;
		}
		EditCameraActivity.startActivity(this, row);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cameras_options, menu);
		// The upgrade entry appears only in the free version.
		if(!UpgradeUtils.isUpgraded(this))
			menu.add(Menu.NONE, MENU_UPGRADE, Menu.NONE, R.string.menu_upgrade);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.load_set:
			// A copy, so the all and none entries are added to it and not to the list the helper
			// returned.
			List<String> sets = new ArrayList<String>(WebCamCamerasDbUtils.getSelectionNames(_dbHelper));
			sets.add(WebCamCamerasDbUtils.SET_ALL);
			sets.add(WebCamCamerasDbUtils.SET_NONE);
			DialogUtils.askSimpleQuestionDialog(this, R.string.load_set_question, R.string.last_set_names, sets, new DialogUtils.Stub() {
				public void notifyOk(String strAnswer) {
					// Loads the chosen set, remembers its name as the default the next save
					// offers, then reloads the list.
					WebCamCamerasDbUtils.loadSelectionName(_dbHelper, strAnswer);
					saveLastSetName(strAnswer);
					toast(getString(R.string.set_name_recalled, strAnswer));
					loadCameras(null);
				}
			});
			return true;
		case R.id.save_set:
			// The last loaded or saved set name is offered first.
			String strDefault = _settings.getLastSetName() != null ? _settings.getLastSetName() : getString(R.string.default_set_name);
			DialogUtils.askSimpleQuestionDialog(this, R.string.save_set_title, R.string.save_set_question, false, strDefault,
					R.string.last_set_names, WebCamCamerasDbUtils.getSelectionNames(_dbHelper), new DialogUtils.Stub() {
				public void notifyOk(String strAnswer) {
					// The typed name is filtered first. If it filters to null or nothing, a toast
					// shows and nothing is saved.
					String strSetName = WebCamCamerasDbUtils.filterSetName(strAnswer);
					if(strSetName == null || strSetName.length() == 0) {
						toast(getString(R.string.alert_save_set_failed));
						return;
					}
					WebCamCamerasDbUtils.saveSelectionAsName(_dbHelper, strSetName);
					saveLastSetName(strSetName);
					loadCameras(null);
				}
			});
			return true;
		case R.id.delete_set:
			List<String> names = WebCamCamerasDbUtils.getSelectionNames(_dbHelper);
			// With no saved sets there is nothing to offer, so only a toast shows.
			if(names.isEmpty()) {
				toast(getString(R.string.no_more_selections));
				return true;
			}
			DialogUtils.askSimpleQuestionDialog(this, R.string.delete_set_action, R.string.last_set_names, names, new DialogUtils.Stub() {
				public void notifyOk(String strAnswer) {
					WebCamCamerasDbUtils.deleteSelectionName(_dbHelper, strAnswer);
					loadCameras(null);
				}
			});
			return true;
		case R.id.determine_type:
			// Goes through addCamera so the free-version limit is checked before the type search
			// opens.
			addCamera(3);
			return true;
		case R.id.import_cameras:
			askPath(R.string.import_cameras_title, R.string.import_cameras_question, true);
			return true;
		case R.id.export_cameras:
			askPath(R.string.export_cameras_title, R.string.export_cameras_question, false);
			return true;
		case R.id.email_cameras:
			sendEmail(getString(R.string.email_cameras_title),
					getString(R.string.email_cameras_text) + "\n\n" + WebCamCamerasDbUtils.exportCamerasToXml(_dbHelper, null));
			return true;
		case R.id.app_settings:
			SettingsActivity.setReturnToManageCameras();
			startActivity(new Intent(this, SettingsActivity.class));
			finish();
			return true;
		case R.id.help:
			WebCamHelpActivity.showHelpContent(this, new Intent(this, CamerasActivity.class));
			finish();
			return true;
		case MENU_UPGRADE:
			UpgradeUtils.startUpgradeActivity(this, new Intent(this, CamerasActivity.class), getString(R.string.menu_upgrade), WebCamViewerActivity.UPGRADE_URL, null);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void saveLastSetName(String strSetName) {
		_settings.setLastSetName(strSetName);
		_settings.saveToSharedPreferences(_prefs);
	}

	/** Asks for an XML file, offering the earlier exports, then imports it or exports the cameras to it. */
	void askPath(int iResTitle, int iResQuestion, final boolean bImport) {
		List<String> paths = _settings.getExportPaths();
		// exportCameras moves each used path to the end, so the last entry is the most recent
		// export. With no exports, the default is cameras.xml in the snapshot folder.
		String strDefault = paths.size() > 0 ? paths.get(paths.size() - 1) : _settings.getSnapshotDir() + "/cameras.xml";
		DialogUtils.askSimpleQuestionDialog(this, iResTitle, iResQuestion, false, strDefault, R.string.last_exports, paths, new DialogUtils.Stub() {
			public void notifyOk(String strAnswer) {
				// Spaces around the typed path are dropped.
				File f = new File(strAnswer.trim());
				if(bImport) {
					// Import is handed to ImportActivity as an explicitly addressed view of the
					// file, and this list finishes.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(f), "text/xml");
					i.setClass(CamerasActivity.this, ImportActivity.class);
					startActivity(i);
					finish();
				} else {
					exportCameras(f);
				}
			}
		});
	}

	void exportCameras(File f) {
		FileOutputStream out = null;
		try {
			// A bare file name has no parent; otherwise missing folders are made first.
			if(f.getParentFile() != null)
				f.getParentFile().mkdirs();
			out = new FileOutputStream(f);
			out.write(WebCamCamerasDbUtils.exportCamerasToXml(_dbHelper, null).getBytes("UTF-8"));

			List<String> paths = _settings.getExportPaths();
			// Removing before adding keeps each path once, with the latest at the end. Exporting
			// to a, then b, then a again leaves b, a.
			paths.remove(f.getPath());
			paths.add(f.getPath());
			_settings.setExportPaths(paths);
			// The path list is saved only after the write succeeded; any earlier failure jumps to
			// the catch.
			_settings.saveToSharedPreferences(_prefs);
			toast(getString(R.string.alert_export_succeeded, f.getPath()));
		} catch(Exception e) {
			// Any failure in making folders, opening or writing shows its message.
			toast(getString(R.string.alert_export_failed, e.getMessage()));
		} finally {
			// Runs whether the write worked or not; out is still null if the stream never opened.
			CloseUtils.close(out);
		}
	}

	void sendEmail(String strSubject, String strText) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		i.putExtra(Intent.EXTRA_TEXT, strText);
		try {
			// startActivity throws when no app takes ACTION_SEND. The user then gets a toast
			// instead of a crash.
			startActivity(i);
		} catch(Exception e) {
			toast(getString(R.string.failed_launch_email));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.camera_item_option, menu);
		// The header is the long-pressed camera's name, found by its list position.
		menu.setHeaderTitle(_cameras.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position).name);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives a position in _cameras, which matches the adapter because both share
		// that list.
		final CameraRow cam = _cameras.get(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
		switch(item.getItemId()) {
		case R.id.enable_only_this_camera:
			// Writes every row: only the chosen id becomes "true", all others "false".
			for(CameraRow row : _cameras) {
				row.enabled = Boolean.toString(row._id == cam._id);
				_dbHelper.updateRow(row);
			}
			loadCameras(null);
			return true;
		case R.id.edit_camera:
			EditCameraActivity.startActivity(this, cam);
			finish();
			return true;
		case R.id.email_camera:
			sendEmail(getString(R.string.email_camera_title, cam.name),
					getString(R.string.email_camera_text) + "\n" + cam.getIpcamSchemeUrl());
			return true;
		case R.id.clone_camera:
			if(isMaxCamerasReached(1))
				return true;
			// A row without an id is saved as a new camera by the edit screen. The row is the cached
			// one, so the cache is dropped: the list reads the camera anew, with its id.
			cam._id = 0;
			WebCamCamerasDbCache.clearCache();
			EditCameraActivity.startActivity(this, cam);
			finish();
			return true;
		case R.id.delete_camera:
			new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_delete_camera_title)
				.setMessage(getString(R.string.confirm_delete_camera_question, cam.name))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cam is final, so the dialog deletes the camera picked when the menu
						// opened.
						_dbHelper.deleteRow(cam._id);
						loadCameras(null);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is taken over. It goes to a viewer only when some camera is enabled; otherwise a
		// toast shows and the list stays.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(WebCamCamerasDbUtils.hasOneOrMoreEnabledCameras(_dbHelper)) {
				WebCamViewerActivity.startNextActivity(this, _settings, -1);
			} else {
				toast(getString(R.string.manage_cameras_back_need_enabled_cameras));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

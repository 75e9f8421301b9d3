/*
 * Drives CamerasActivity under Robolectric the way a user would, and checks each step against both
 * the list adapter and the rows read back from WebCamCamerasDb. setUp clears WebCamCamerasDbCache
 * before every test. camerasInDb opens and closes its own connection on each call. itemMenu builds
 * context-menu items that point at one chosen row view.
 */
package com.selberio.neteyeFree;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* The camera list as a user drives it: add the demo cameras, untick one, delete it, clone another. */
@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest {
	Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		WebCamCamerasDbCache.clearCache();
	}

	/**
	 * Reads every row through a new connection and closes it before returning, so each call within
	 * a test sees the table as it is now.
	 */
	List<CameraRow> camerasInDb() {
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		List<CameraRow> rows = db.fetchAllRows(false);
		db.close();
		return rows;
	}

	/**
	 * Overrides getMenuInfo so that onContextItemSelected receives an AdapterContextMenuInfo whose
	 * target view is the given row. Position and id are both passed as 0, which matches the first
	 * row, the only one the test passes in.
	 */
	static RoboMenuItem itemMenu(int iId, final View row) {
		return new RoboMenuItem(iId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		};
	}

	@Test
	public void demoCamerasAreListedUntickedDeletedAndCloned() {
		final CamerasActivity a = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		a.findViewById(R.id.btnAdd).performClick();
		AlertDialog add = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		ListView options = (ListView)add.findViewById(android.R.id.list);
		shadowOf(options).performItemClick(4); // manage_cameras_option_add_democams

		List<CameraRow> rows = camerasInDb();
		assertTrue(rows.size() > 0);
		// The list must show exactly the stored rows, no more and no fewer.
		assertEquals(rows.size(), a.getListView().getAdapter().getCount());

		// untick the first camera's box
		final ListView list = a.getListView();
		// A null convertView makes the adapter build a fresh CameraRowView for position 0 from its
		// current data.
		CameraRowView row = (CameraRowView)list.getAdapter().getView(0, null, list);
		assertTrue(row.getCheckBox().isChecked());
		// The click must write through to the database at once. enabled is stored as a string,
		// hence parseBoolean.
		row.getCheckBox().performClick();
		assertFalse(Boolean.parseBoolean(camerasInDb().get(0).enabled));

		// delete it from its item menu
		a.onContextItemSelected(itemMenu(R.id.delete_camera, row));
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so work posted by the confirm button, such as the list refresh,
		// runs before the counts are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(rows.size() - 1, camerasInDb().size());
		assertEquals(rows.size() - 1, list.getAdapter().getCount());
		// Checks by id and not by count alone, so deleting some other row would fail here.
		for (CameraRow left : camerasInDb())
			assertFalse(left._id == row.getCameraId());

		// cloning the next hands the edit screen a copy without an id; the listed camera keeps its own
		row = (CameraRowView)list.getAdapter().getView(0, null, list);
		a.onContextItemSelected(itemMenu(R.id.clone_camera, row));
		assertEquals(0, ((CameraRow)shadowOf(a).getNextStartedActivity().getSerializableExtra(EditCameraActivity.CAMERA_ROW_KEY))._id);
		assertEquals(row.getCameraId(), camerasInDb().get(0)._id);
	}
}

/*
 * Lets the user save the current camera image or an already recorded file into a chosen folder,
 * and optionally email the snapshot or switch the app into record mode. saveCurrentBitmap stamps
 * the time, opens askSnapshotDialog and acts on the reply: it either stores record mode and moves
 * to RecordHelpActivity, or writes a JPEG. saveRecordedFile instead copies an existing file into a
 * folder the user confirms in a simple question dialog. After a successful save, both paths store
 * a changed folder in the passed Settings and in the stored "SharedPrefs" settings. They then
 * register the file with the media store on a background thread and report the outcome in a
 * centered toast.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapshotUtils {
	/**
	 * Package name, used as the tag for every log line in this class.
	 */
	static final String TAG = SnapshotUtils.class.getPackage().getName();
	/**
	 * Created on the first saveCurrentBitmap call and reused afterwards. The pattern is
	 * month-day-year, an underscore, then 12-hour hour, minutes, seconds and the AM/PM marker.
	 */
	static DateFormat SNAPSHOT_DATETIME_FORMAT;

	/**
	 * Reply from the snapshot dialog; EMAIL_SINGLE_SNAPSHOT means save the snapshot and then share
	 * it.
	 */
	public static enum SNAPSHOT_RESPONSE {

		SAVE_SINGLE_SNAPSHOT,
		EMAIL_SINGLE_SNAPSHOT,
		ENTER_RECORD_MODE
	}

	/**
	 * notifyOk receives the dialog choice and the raw text of the path field; notifyCancel covers
	 * both the Cancel button and a back or outside-touch cancel.
	 */
	public static interface SnapshotDialogCallbackInterface {
		public void notifyOk(SNAPSHOT_RESPONSE snapDialogResponse, String strSnapshotPath);
		public void notifyCancel();
	}

	/**
	 * No-op base so a caller overrides only what it needs; saveCurrentBitmap overrides just
	 * notifyOk.
	 */
	public static class SnapshotDialogCallbackStub implements SnapshotDialogCallbackInterface {

		@Override
		public void notifyOk(SNAPSHOT_RESPONSE snapDialogResponse, String strSnapshotPath) {}

		@Override
		public void notifyCancel() {}
	}

	/**
	 * Returns as soon as the dialog is shown, and the choice arrives later through callback; a
	 * null callback makes both buttons only close the dialog.
	 */
	public static void askSnapshotDialog(Activity parent, String strDefaultSnapshotPath, final SnapshotDialogCallbackInterface callback) {
		LayoutInflater factory = LayoutInflater.from(parent);
		View snapshotDialogView = factory.inflate(R.layout.snapshot_dialog, null);

		final RadioButton btnSnapshot = (RadioButton)snapshotDialogView.findViewById(R.id.radio_snapshot);
		final EditText edtSnapshotPath = (EditText)snapshotDialogView.findViewById(R.id.snapshot_path);
		edtSnapshotPath.setText(strDefaultSnapshotPath);

		final CheckBox chkEmailAfterwards = (CheckBox)snapshotDialogView.findViewById(R.id.snapshot_email_afterwards);
		final RadioButton btnRecordMode = (RadioButton)snapshotDialogView.findViewById(R.id.radio_record_mode);

		// Shared by both radio buttons: the path field and the email checkbox are editable only
		// while the snapshot option is checked. Until the first click, their state comes from the
		// layout.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bEnableSnapshot = btnSnapshot.isChecked();
				edtSnapshotPath.setEnabled(bEnableSnapshot);
				chkEmailAfterwards.setEnabled(bEnableSnapshot);

				if (bEnableSnapshot) {
					edtSnapshotPath.requestFocus();
				}
			}
		};
		btnSnapshot.setOnClickListener(l);
		btnRecordMode.setOnClickListener(l);

		AlertDialog dlg = new AlertDialog.Builder(parent).setTitle("Record").setView(snapshotDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SnapshotDialogCallbackInterface sdci = callback;
				try {
					if (sdci != null) {
						SNAPSHOT_RESPONSE response;
						// Anything other than the snapshot radio being checked maps to record
						// mode, so if neither radio is checked the reply is ENTER_RECORD_MODE.
						if (btnSnapshot.isChecked()) {
							response = SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT;
						} else {
							response = SNAPSHOT_RESPONSE.ENTER_RECORD_MODE;
						}
						// The email checkbox only turns a snapshot save into an email; it is
						// ignored in record mode even if left checked.
						if (response == SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT && chkEmailAfterwards.isChecked()) {
							response = SNAPSHOT_RESPONSE.EMAIL_SINGLE_SNAPSHOT;
						}
						// The path is passed exactly as typed, with no trimming or check;
						// receivers treat it as a directory.
						callback.notifyOk(response, edtSnapshotPath.getText().toString());
					}
				} catch (Exception ex) {
					// A callback exception is logged and swallowed, so the dialog still closes
					// normally.
					Log.e(TAG, "ok click exceptioned", ex);
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (callback != null) {
					try {
						callback.notifyCancel();
					} catch (Exception ex) {
						Log.e(TAG, "cancel click exceptioned", ex);
					}
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			// A back press or outside touch is reported the same way as the Cancel button.
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					try {
						callback.notifyCancel();
					} catch (Exception ex) {
						Log.e(TAG, "cancel dialog exceptioned", ex);
					}
				}
			}
		}).create();
		dlg.show();
	}

	/**
	 * Copies fImage under its own name into a folder the user confirms; the current snapshot
	 * directory is offered as the default.
	 */
	public static void saveRecordedFile(final Activity activity, final Settings settings, final File fImage) {
		final String strDir = settings.getSnapshotDir();
		DialogUtils.askSimpleQuestionDialog(activity, R.string.snapshot_radio_label, R.string.snapshot_title, strDir, new DialogUtils.CallbackInterface() {
			@Override
			public void notifyOk(String strDir) {
				String strErr = null;
				File fDir = new File(strDir);
				// A folder that exists is used as is; if it is missing and mkdirs fails, the copy
				// is skipped and the error is toasted.
				if (!fDir.exists() && !fDir.mkdirs()) {
					strErr = activity.getString(R.string.failed_mkdir, fDir.getAbsolutePath());
				}
				String strSnapshotPath = strDir + "/" + fImage.getName();
				File fFile = new File(strSnapshotPath);
				if (strErr == null) {
					boolean bOk = FileUtils.copyFile(fImage, fFile, true);
					if (!bOk) {
						strErr = activity.getResources().getString(R.string.image_save_failed, fFile.toString());
					}

					if (strErr == null) {
						String strNewDir = fDir.getAbsolutePath();
						// Compared in absolute form, so settings change only when the resolved
						// folder differs. The stored copy is reloaded and only its snapshot
						// directory is overwritten, so other in-memory values are not written
						// back.
						if (!strNewDir.equals(settings.getSnapshotDir())) {
							//we changed the snapshot dir, create a "modify" version of the settings and save it
							settings.setSnapshotDir(strNewDir);

							SharedPreferences prefs = activity.getSharedPreferences("SharedPrefs", 0);
							Settings savedSettings = Settings.createFromSharedPreferences(prefs);
							savedSettings.setSnapshotDir(strNewDir);
							savedSettings.saveToSharedPreferences(prefs);
						}

						SnapshotUtils.addFileToMediaStoreInBackground(activity.getApplicationContext(), fFile);
					}
				}

				// strErr doubles as the message text, so exactly one toast shows either the error
				// or the success text.
				if (strErr == null) {
					strErr = activity.getResources().getString(R.string.image_saved);
				}
				Toast t = Toast.makeText(activity, strErr, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}

			@Override
			public void notifyCancel() {}
		});
	}

	/**
	 * The timestamp is taken when the dialog opens, not when OK is pressed, so the file name
	 * reflects the moment of capture.
	 */
	public static void saveCurrentBitmap(final Activity activity, final Settings settings, final String strCamName, final Bitmap b) {
		if (SNAPSHOT_DATETIME_FORMAT == null) {
			SNAPSHOT_DATETIME_FORMAT = new SimpleDateFormat("MM-dd-yyyy_hhmmssa");
		}

		final String strDir = settings.getSnapshotDir();
		final String strDate = SNAPSHOT_DATETIME_FORMAT.format(new Date());
		askSnapshotDialog(activity, strDir, new SnapshotDialogCallbackStub() {
			@Override
			public void notifyOk(SNAPSHOT_RESPONSE userResponse, String strDir) {
				String strErr = null;
				if (userResponse == SNAPSHOT_RESPONSE.ENTER_RECORD_MODE) {
					// Record mode needs the upgrade; without it only an explanatory toast is
					// shown.
					if (!UpgradeUtils.isUpgraded(activity)) {
						strErr = activity.getString(R.string.determine_type_upgrade);
					} else {
						SharedPreferences prefs = activity.getSharedPreferences("SharedPrefs", 0);
						Settings savedSettings = Settings.createFromSharedPreferences(prefs);
						// Record mode is written only to the stored preferences, not to the passed
						// settings; the current activity is then replaced by RecordHelpActivity.
						savedSettings.setRecordMode(true);
						savedSettings.saveToSharedPreferences(prefs);

						Intent i = RecordHelpActivity.createIntent(activity, true);
						activity.startActivity(i);
						activity.finish();
					}
				} else {
					File fDir = new File(strDir);
					if (!fDir.exists() && !fDir.mkdirs()) {
						strErr = activity.getString(R.string.failed_mkdir, fDir.getAbsolutePath());
					}

					// Name is camera name, underscore, timestamp and ".jpg", e.g. camera "Porch"
					// gives "Porch_" followed by the formatted time and ".jpg".
					String strSnapshotPath = strDir + "/" + strCamName + "_" + strDate + ".jpg";
					File fFile = new File(strSnapshotPath);
					if (strErr == null) {
						OutputStream out = null;
						try {
							out = new FileOutputStream(fFile);
							// Quality 100 is the top JPEG quality; a false return means
							// compression failed and is reported with the file path.
							if (!b.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
								strErr = activity.getResources().getString(R.string.image_save_failed, fFile.toString());
							}

						} catch (Exception ex) {
							// An exception, such as the file failing to open, puts its message in
							// place of the path.
							strErr = activity.getResources().getString(R.string.image_save_failed, ex.getMessage());
						} finally {
							// Closing in finally releases the stream on success and on both
							// failure paths.
							CloseUtils.close(out);
						}
					}

					if (strErr == null) {
						String strNewDir = fDir.getAbsolutePath();
						if (!strNewDir.equals(settings.getSnapshotDir())) {
							//we changed the snapshot dir, create a "modify" version of the settings and save it
							settings.setSnapshotDir(strNewDir);

							SharedPreferences prefs = activity.getSharedPreferences("SharedPrefs", 0);
							Settings savedSettings = Settings.createFromSharedPreferences(prefs);
							savedSettings.setSnapshotDir(strNewDir);
							savedSettings.saveToSharedPreferences(prefs);
						}

						SnapshotUtils.addFileToMediaStoreInBackground(activity.getApplicationContext(), fFile);
					}

					// The success toast is only for a plain save; the email choice goes on to
					// launch a send intent instead.
					if (userResponse == SNAPSHOT_RESPONSE.SAVE_SINGLE_SNAPSHOT) {
						if (strErr == null) {
							Toast t = Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					} else if (userResponse == SNAPSHOT_RESPONSE.EMAIL_SINGLE_SNAPSHOT) {
						try {
							String strTitle = "Snapshot from: " + strCamName;
							String strText = "IP Cam Viewer captured snapshot: " + fFile.getName();

							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
							sendIntent.putExtra(Intent.EXTRA_TEXT, strText);
							Uri uri = Uri.parse("file://" + fFile.getAbsolutePath());
							sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

							activity.startActivity(sendIntent);
						} catch (Exception ex) {
							strErr = activity.getResources().getString(R.string.failed_launch_email);
						}
					}
				}

				// Any error from any branch is shown here once.
				if (strErr != null) {
					Toast t = Toast.makeText(activity, strErr, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		});
	}

	/**
	 * Starts a new thread on each call so the caller does not wait on media indexing; failures are
	 * only logged.
	 */
	public static void addFileToMediaStoreInBackground(final Context appContext, final File fFile) {
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					// Release strings starting with "1.", or a null release, take the older
					// scanner path; all others insert through MediaStore with the file name as
					// title and an empty description.
					if (Build.VERSION.RELEASE == null || Build.VERSION.RELEASE.startsWith("1.")) {
						//android 1.x way of doing things
						new MediaScannerConnectionClientImpl(appContext, fFile.getAbsolutePath(), null);
					} else {
						//android 2.0+ way of doing things
						MediaStore.Images.Media.insertImage(appContext.getContentResolver(), fFile.getAbsolutePath(), fFile.getName(), "");
					}
				} catch (Exception ex) {
					// Only the file is logged; the exception itself is not passed to Log.
					Log.e(TAG, "failed to add file to media store: " + fFile);
				}
			}
		};
		t.start();
	}
}

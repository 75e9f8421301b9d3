/*
 * Imports cameras into the camera database from an XML document given by a content or file URI, or
 * fetched over HTTP from an ipcamxml link. onCreate checks the intent and either starts this
 * object as a background thread under a non-cancellable progress dialog, or shows a toast and
 * finishes. run opens the stream by scheme, imports it, releases everything, then reports on the
 * UI thread. After a successful import it restarts the record service in record mode and the
 * camera list, and the activity finishes once the result alert closes.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeFree.background.RecordService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Imports camera .xml files (content, file or ipcamxml links) into the
 * internal camera database.
 */
public class ImportActivity extends Activity implements Runnable {
	public static final String TAG = ImportActivity.class.getSimpleName();

  ProgressDialog _pd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.import_activity);

    boolean bStartImport = false;

    Intent i = getIntent();
    // Accepts either an XML-typed intent with a data URI, or any intent whose data string starts
    // with ipcamxml, whatever its type.
    if (i != null && "text/xml".equals(i.getType())) {
      Uri dataUri = i.getData();
      if (dataUri != null)
        bStartImport = true;
    } else if (i != null && i.getDataString() != null && i.getDataString().startsWith("ipcamxml")) {
      bStartImport = true;
    }

    if (bStartImport) {
      String strTitle = getString(R.string.import_activity_name);
      _pd = ProgressDialog.show(this, strTitle, "Importing camera(s)...", true, false);

      Thread t = new Thread(this);
      t.start();
    }

    if (!bStartImport) {
      Toast t = Toast.makeText(this, R.string.nothing_to_import, 1);
      t.setGravity(Gravity.CENTER, 0, 0);
      t.show();
      finish();
    }

  }

  @Override
  public void run() {
    // Written by the worker thread and read in the UI runnable; it stays FALSE on any exception or
    // on a scheme that matches none of the branches.
    final Ptr<Boolean> pResult = new Ptr<Boolean>(Boolean.FALSE);
    WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
    dbHelper.open();
    WebCamUtils.CreateSocketResponse s = null;
    InputStream is = null;
    // Filled by importXml and passed on after success to restart the camera list.
    final StringBuilder firstName = new StringBuilder();
    try {
      Uri uri = getIntent().getData();
      String strScheme = uri.getScheme();

      if (strScheme.startsWith("content"))
        is = this.getContentResolver().openInputStream(uri);
      else if (strScheme.startsWith("file")) {
        File f = new File(uri.getSchemeSpecificPart());
        is = new FileInputStream(f);
      } else if (strScheme.startsWith("ipcamxml")) {
        s = WebCamUtils.createSocketResponse(getIntent().getDataString().replace("ipcamxml://", "http://"), null, null, null, 15000, null, false);
        is = s.getInputStream();
      }

      if (is != null) {
        // The result of importXml alone decides which alert is shown; its second argument depends
        // on whether the app is upgraded.
        pResult.set(WebCamCamerasDbUtils.importXml(dbHelper, UpgradeUtils.isUpgraded(this) ? Integer.MAX_VALUE : 6, is, firstName));
      }

    } catch (Exception e) {
      Log.e(TAG, "import camera(s) failed", e);
    } finally {
      // Runs on success and failure alike, releasing the stream, the socket response and the
      // database before the UI is told the outcome.
      CloseUtils.close(is);
      WebCamUtils.close(s);
      dbHelper.close();
    }

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        final boolean bResult = Boolean.TRUE.equals(pResult.get());
        _pd.dismiss();

        int i = bResult ? R.string.alert_import_succeeded : R.string.alert_import_failed;

        AlertDialog dlg = new AlertDialog.Builder(ImportActivity.this).setMessage(i).setPositiveButton(android.R.string.ok, null).create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface arg0) {
            // Only success triggers the restarts, but the activity finishes on every dismiss.
            if (bResult) {
              SharedPreferences prefs = getSharedPreferences("SharedPrefs", 0);
              Settings settings = Settings.createFromSharedPreferences(prefs);
              if (settings.getRecordMode())
                RecordService.actionRestartService(ImportActivity.this);
              CamerasActivity.restartActivity(ImportActivity.this, firstName.toString());
            }
            ImportActivity.this.finish();
          }

        });

        dlg.show();
      }

    });

  }
}

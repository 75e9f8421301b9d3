/*
 * Edits the shared RecordSettings instance: a path text box with default and test buttons, plus
 * spinners for recycle size, per-camera rates and quality. Values are copied back and saved only
 * when the activity finishes, in onPause. That step also stops any running clear job, restarts the
 * record service when record mode is on, and returns to RecordViewActivity. The two clear buttons
 * each start a daemon thread, running runClearPath or runClearAll, behind a cancellable progress
 * dialog. The thread registers this activity as a RecordStatus listener so status text reaches the
 * dialog. Cancelling sets a shared stop flag, interrupts the thread and waits until _threadClear
 * becomes null.
 */
package com.selberio.neteyeFree;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.selberio.neteyeFree.background.BackgroundRecord;
import com.selberio.neteyeFree.background.RecordService;
import com.selberio.neteyeFree.background.RecordStatus;
import com.selberio.neteyeFree.background.RecordStatusListener;

import java.io.File;
import java.util.List;

public class RecordSettingsActivity extends ForceFinishActivity implements RecordStatusListener {
	
	RecordSettings _recordSettings;

	TextView _textRecordPath;

	Spinner _spinnerRecycleAt;
	Spinner _spinnerQuality;
	Spinner _spinnerRateIpcam;
	Spinner _spinnerRateWebcam;

	/**
	 * Non-null while a clear job is running; the worker's completion runnable dismisses it and
	 * sets it to null.
	 */
	ProgressDialog _pd;
	/**
	 * Volatile because the worker writes null here while stopClearPath polls it from the UI
	 * thread.
	 */
	volatile Thread _threadClear;
	/**
	 * Stop flag shared with the worker and passed into the delete and free-space routines so they
	 * can stop early.
	 */
	Ptr<Boolean> _bStopThreadClear = new Ptr<Boolean>();

	public static Intent createIntent( Context context ) {
		Intent i = new Intent( context, RecordSettingsActivity.class );
		return i;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.record_settings );

		_recordSettings = RecordSettings.getSingleton( this );

		_textRecordPath = (TextView) findViewById( R.id.editRecordPath );
		_textRecordPath.setText( _recordSettings._strRecordPath );
		
		Button btnDefaultPath = (Button) findViewById( R.id.btn_default_path );
		btnDefaultPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only fills the text box; nothing is saved until the activity finishes.
				_textRecordPath.setText( RecordSettings.getDefaultRecordDirectory() );
			}
		} );

		Button btnTestPath = (Button) findViewById( R.id.btn_test_path );
		btnTestPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strRecordPath = _textRecordPath.getText().toString();
				testRecordPath( strRecordPath, true );
			}
		} );

		_spinnerRecycleAt = (Spinner) findViewById( R.id.spinnerMaxDiskspace );
		List<SpinnerUtils.Option<Integer>> spinnerMaxDiskspaceTypes;
		spinnerMaxDiskspaceTypes = SpinnerUtils.loadSpinnerOptions( this, R.array.record_recycle_at_entries, R.array.record_recycle_at_values, Integer.class );
		ArrayAdapter<SpinnerUtils.Option<Integer>> adapter;
		adapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>( this, android.R.layout.simple_spinner_item, spinnerMaxDiskspaceTypes );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		_spinnerRecycleAt.setAdapter( adapter );
		// Preselects the stored value; the options come from the entries/values array pair, parsed
		// as Integer.
		SpinnerUtils.selectSpinnerValue( _spinnerRecycleAt, _recordSettings._iRecycleAtMb );
		
		// check for record mode
		SharedPreferences prefs = getSharedPreferences( "SharedPrefs", Context.MODE_PRIVATE );
		Settings settings = Settings.createFromSharedPreferences( prefs );

		Button btnClearPath = (Button) findViewById( R.id.btn_clear_path );
		btnClearPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTitle = getResources().getString( R.string.record_setting_clear_path );
				String strDescr = getResources().getString( R.string.record_setting_clear_path_descr );
				// Indeterminate and cancelable; cancelling routes to stopClearPath.
				_pd = ProgressDialog.show( RecordSettingsActivity.this, strTitle, strDescr, true, true );
				_pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						stopClearPath();
					}
				} );
				// The flag is reset before the thread starts, so a cancel left over from an
				// earlier job does not stop this one.
				_bStopThreadClear.set( false );
				_threadClear = new Thread() {
					public void run() {
						runClearPath();
					}
				};
				// Daemon, so the clear thread does not keep the process alive on its own.
				_threadClear.setDaemon( true );
				_threadClear.start();
			}
		} );
		btnClearPath.setEnabled( !settings.getRecordMode() );

		Button btnClearAll = (Button) findViewById( R.id.btn_clear_all );
		btnClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTitle = getResources().getString( R.string.record_setting_clear_all );
				String strDescr = getResources().getString( R.string.record_setting_clear_path_descr );
				_pd = ProgressDialog.show( RecordSettingsActivity.this, strTitle, strDescr, true, true );

				_pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						stopClearPath();
					}
				} );
				_bStopThreadClear.set( false );
				_threadClear = new Thread() {
					public void run() {
						runClearAll();
					}
				};
				_threadClear.setDaemon( true );
				_threadClear.start();
			}
		} );
		btnClearAll.setEnabled( !settings.getRecordMode() );


		List<SpinnerUtils.Option<Integer>> spinnerRateTypes;
		ArrayAdapter<SpinnerUtils.Option<Integer>> adapter2;
		// One option list feeds both rate spinners, each with its own adapter.
		spinnerRateTypes = SpinnerUtils.loadSpinnerOptions( this, R.array.record_rate_entries, R.array.record_rate_values, Integer.class );

		_spinnerRateIpcam = (Spinner) findViewById( R.id.spinnerRateIpcam );
		adapter2 = new ArrayAdapter<SpinnerUtils.Option<Integer>>( this, android.R.layout.simple_spinner_item, spinnerRateTypes );
		adapter2.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		_spinnerRateIpcam.setAdapter( adapter2 );
		SpinnerUtils.selectSpinnerValue( _spinnerRateIpcam, _recordSettings._iRateIpcamSeconds );

		_spinnerRateWebcam = (Spinner) findViewById( R.id.spinnerRateWebcam );
		adapter2 = new ArrayAdapter<SpinnerUtils.Option<Integer>>( this, android.R.layout.simple_spinner_item, spinnerRateTypes );
		adapter2.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		_spinnerRateWebcam.setAdapter( adapter2 );
		SpinnerUtils.selectSpinnerValue( _spinnerRateWebcam, _recordSettings._iRateWebcamSeconds );

		
		List<SpinnerUtils.Option<Integer>> spinnerQualityTypes;
		ArrayAdapter<SpinnerUtils.Option<Integer>> adapter3;
		spinnerQualityTypes = SpinnerUtils.loadSpinnerOptions( this, R.array.record_quality_entries, R.array.record_quality_values, Integer.class );

		_spinnerQuality = (Spinner) findViewById( R.id.spinnerQuality );
		adapter3 = new ArrayAdapter<SpinnerUtils.Option<Integer>>( this, android.R.layout.simple_spinner_item, spinnerQualityTypes );
		adapter3.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		_spinnerQuality.setAdapter( adapter3 );
		SpinnerUtils.selectSpinnerValue( _spinnerQuality, _recordSettings._iRecordQuality );
		
	}
	
	/**
	 * Copies the current widgets into the singleton fields and commits them. The path loses one
	 * trailing slash, and each spinner value is cast to Integer, matching how the options were
	 * loaded.
	 */
	void saveSettings() {
		String strRecordPath = _textRecordPath.getText().toString();
		_recordSettings._strRecordPath = filterPath( strRecordPath );
		int iRecycleAt = (Integer) SpinnerUtils.getSpinnerValue( _spinnerRecycleAt );
		_recordSettings._iRecycleAtMb = iRecycleAt;
		int iRateIpcam = (Integer) SpinnerUtils.getSpinnerValue( _spinnerRateIpcam );
		_recordSettings._iRateIpcamSeconds = iRateIpcam;
		int iRateWebcam = (Integer) SpinnerUtils.getSpinnerValue( _spinnerRateWebcam );
		_recordSettings._iRateWebcamSeconds = iRateWebcam;
		int iRecordQuality = (Integer) SpinnerUtils.getSpinnerValue( _spinnerQuality );
		_recordSettings._iRecordQuality = iRecordQuality;
		
		_recordSettings.saveToSharedPreferences( this );
	}

	@Override
	public void onStatusChange(	final String strStatus, boolean bCurrStatusIsError ) {
		runOnUiThread( new Runnable() {
			public void run() {
				if( _pd != null ) {
					_pd.setMessage( strStatus );
				}
			}
		} );
	}

	/**
	 * Runs on the clear thread. It tests the path without a popup, refreshes disk usage, and if
	 * free space is not above the threshold asks BackgroundRecord.freeDiskSpace to reach it. A
	 * null strMsg means success.
	 */
	void runClearPath() {
		RecordStatus.getSingleton().addRecordStatusListener( this );
		
		String strMsg = "Problem with record path.";
		
		int iRecycleAt = (Integer) SpinnerUtils.getSpinnerValue( _spinnerRecycleAt );

		// The long factors keep the product out of int range: a 4096 MB choice gives 4,294,967,296
		// bytes, which is above the int maximum. A 500 MB choice gives 524,288,000.
		final long lRecycleAtFreeSpace = iRecycleAt * 1024L * 1024L;
		
		String strRecordPath = _textRecordPath.getText().toString();

		boolean bOk = testRecordPath( strRecordPath, false );

		if( bOk ) {
			// Disk usage and freeing use the same text box path as the test above.
			bOk = BackgroundRecord.updateDiskUsage( null, filterPath( strRecordPath ) );
		}
		if( bOk ) {
			// Reads the free-byte count that updateDiskUsage just stored in the RecordStatus
			// singleton.
			long lFreeBytes = RecordStatus.getSingleton().getFreeBytes();
			if( lFreeBytes > lRecycleAtFreeSpace ) {
				// done
				strMsg = null;
			} else {
				bOk = BackgroundRecord.freeDiskSpace( null, filterPath( strRecordPath ), lRecycleAtFreeSpace, _bStopThreadClear );
				if( ! bOk ) {
					// On failure, the message shown is RecordStatus's current status text.
					strMsg = RecordStatus.getSingleton().getStatus();
				} else {
					strMsg = null;
				}
			}
		}

		final String finalStrMsg = strMsg;
		// Either an interrupt or the stop flag counts as cancellation; it is captured on the
		// worker before posting.
		final boolean bInterrupted = Thread.currentThread().isInterrupted() || _bStopThreadClear.get(); 
		runOnUiThread( new Runnable() {
			public void run() {
				// The listener is removed and the status reset on the UI thread. A cancelled job
				// shows nothing; a failure shows strMsg; a success re-runs the test with a popup
				// that reports free space.
				RecordStatus.getSingleton().removeRecordStatusListener( RecordSettingsActivity.this );
				RecordStatus.getSingleton().setStatus( RecordStatus.DEFAULT_STATUS_OFF, false );
				
				_pd.dismiss();
				_pd = null;

				if( ! bInterrupted ) {
					if( finalStrMsg != null ) {
						new AlertDialog.Builder( RecordSettingsActivity.this ).setMessage( finalStrMsg ).setPositiveButton( android.R.string.ok, null ).create().show();
					} else {
						// good - re-run test with popup
						testRecordPath( strRecordPath, true );
					}
				}
			}
		} );
		
		// Cleared last, after the completion runnable is posted; stopClearPath waits for this
		// null.
		_threadClear = null;
	}

	/**
	 * Deletes the record directory recursively if it exists, passing the stop flag; a missing
	 * directory counts as success. On success the follow-up test recreates the directory and
	 * reports free space.
	 */
	void runClearAll() {
		RecordStatus.getSingleton().addRecordStatusListener( this );

		String strMsg = null;

		String strRecordPath = _textRecordPath.getText().toString();
		File fRecordPath = new File( strRecordPath );
		if( fRecordPath.exists() ) {
			boolean bResult = FileUtils.deleteDirRecursively( fRecordPath, _bStopThreadClear );
			if( ! bResult ) {
				strMsg = getResources().getString( R.string.record_setting_clear_failed );
			}
		}

		final String finalStrMsg = strMsg;
		final boolean bInterrupted = Thread.currentThread().isInterrupted() || _bStopThreadClear.get(); 
		runOnUiThread( new Runnable() {
			public void run() {
				RecordStatus.getSingleton().removeRecordStatusListener( RecordSettingsActivity.this );
				RecordStatus.getSingleton().setStatus( RecordStatus.DEFAULT_STATUS_OFF, false );
				
				_pd.dismiss();
				_pd = null;

				if( ! bInterrupted ) {
					if( finalStrMsg != null ) {
						new AlertDialog.Builder( RecordSettingsActivity.this ).setMessage( finalStrMsg ).setPositiveButton( android.R.string.ok, null ).create().show();
					} else {
						testRecordPath( strRecordPath, true );
					}
				}
			}
		} );
		
		_threadClear = null;
	}

	/**
	 * Returns immediately if no dialog or no thread is active. Otherwise it sets the flag,
	 * interrupts the thread and polls every 200 ms until the worker clears _threadClear;
	 * exceptions from sleep are ignored.
	 */
	void stopClearPath() {
		if( null == _pd || null == _threadClear ) {
			return;
		}

		// ask thread to stop
		_bStopThreadClear.set( true );
		
		// interrupt
		_threadClear.interrupt();

		// busy wait for stop of thread
		while( _threadClear != null ) {
			try {
				Thread.sleep( 200 );
			}
			catch( Exception e ) {
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a finishing pause saves; other pauses leave the widget values unsaved and any clear
		// job running.
		if( isFinishing() ) {
			saveSettings();
			// Runs after saveSettings, so the settings are committed even if the wait for the
			// clear thread takes a while.
			stopClearPath();

			SharedPreferences prefs = getSharedPreferences( "SharedPrefs", Context.MODE_PRIVATE );
			Settings settings = Settings.createFromSharedPreferences( prefs );

			// Restarting lets the running recorder pick up the newly committed settings.
			if( settings.getRecordMode() ) {
				// restart record service so that settings take effect
				RecordService.actionRestartService( this );
			}

			// return to RecordViewActivity
			Intent i = RecordViewActivity.createIntent( this );
			startActivity( i );
		}
	}
	
	/**
	 * Removes at most one trailing slash: "/sdcard/rec/" becomes "/sdcard/rec", "a//" becomes
	 * "a/", and null is returned unchanged.
	 */
	String filterPath( String path ) {
		String output = path;
		if( output != null ) {
			if( output.endsWith( "/" ) ) {
				output = output.substring( 0, output.length() - 1 );
			}
		}
		return output;
	}
	
	/**
	 * Creates the directory if it is missing, writes test.txt, deletes it, then refreshes disk
	 * usage. Each step runs only if the previous one succeeded, and strMsg holds the failing
	 * step's text or the success text. The return value is the overall result.
	 */
	public boolean testRecordPath( String strRecordPath, boolean bNotifyUser ) {
		boolean bOk = true;

		String strMsg = null;

		String s = filterPath( strRecordPath );
		
		File fDir = new File( s );
		// see if dir exists
		if( ! fDir.exists() ) {
			// create it
			bOk = fDir.mkdirs();
			if( ! bOk ) {
				strMsg = "Failed to create record path";
			}
		}
		
		String strTestFilepath = s + "/test.txt";

		if( bOk ) {
			// write to file
			bOk = ResourceUtils.dumpSomeToFile( "test", strTestFilepath );
			if( ! bOk ) {
				strMsg = "Failed to write test file to record path.";
			}
		}

		if( bOk ) {
			// delete file
			File fTest = new File( strTestFilepath );
			bOk = fTest.delete();
			if( ! bOk ) {
				strMsg = "Failed to delete test file from record path.";
			}
		}

		if( bOk ) {
			// When the thread is interrupted the disk check is skipped and bOk stays true.
			if( ! Thread.currentThread().isInterrupted() ) {
				// check disk space
				bOk = BackgroundRecord.updateDiskUsage( null, s );
				if( ! bOk ) {
					strMsg = "Failed to check free disk space for record path.";
				} else {
					// Free space is reported as formatted text taken from RecordStatus after the
					// update.
					String strFree = RecordStatus.getSingleton().getFreeUnits();
					strMsg = "Success!  Free space is: " + strFree;
				}
			}
		}   

		if( bNotifyUser ) {
			// The popup is shown from the calling thread and is suppressed when that thread is
			// interrupted.
			if( ! Thread.currentThread().isInterrupted() ) {
				new AlertDialog.Builder( this ).setMessage( strMsg ).setPositiveButton( android.R.string.ok, null ).create().show();
			}
		}

		return bOk;
	}
}

/*
 * Exports a run of recorded camera snapshots into an AVI file of JPEG frames, starting at the
 * image a PlaybackTracker points at. onCreate fills the form with the camera directory name, the
 * start image's timestamp and a default output path under the snapshot directory, and the export
 * button either starts or cancels a background ExportThread. The thread steps through images one
 * at a time, writing each as a frame until the chosen duration is passed, the images run out or a
 * stop is requested. It posts progress and a final message to a Handler on the UI thread, and the
 * final message makes the activity wait for the thread, clear it and reset the button.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.common.StringUtils;
import com.obmetra.converttoavi.AviWriter;
import com.selberio.neteyeFree.background.BackgroundRecord;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ConvertToVideoFileActivity extends Activity {
	private final static String TAG = ConvertToVideoFileActivity.class.getSimpleName();
	
	static final String KEY_START_TRACKER = "startTracker";
	/**
	 * Message codes told apart in handleMessage; they only need to differ from each other.
	 */
	private static final int HANDLER_EXPORT_DONE = 0xDEADBEAD;
	private static final int HANDLER_UPDATE_STATUS = 0xDEADBEEF;

	/**
	 * Built in onCreate, so it is bound to the UI thread's looper; ExportThread changes views only
	 * by sending messages here.
	 */
	Handler _mHandler;
	PlaybackTracker _startTracker;
	/**
	 * Non-null exactly while an export is running; the button label, the click action and
	 * stopExport all switch on it.
	 */
	ExportThread _exportThread;

	EditText  _txtCameraName;
	EditText  _txtDatetimeStart;
	Spinner   _spinnerDuration;
	EditText  _txtExportPath;
	TextView  _txtStatus;
	Button    _btnExport; 
	
	public static Intent createIntent(Context context, PlaybackTracker startTracker) {
		Intent i = new Intent(context, ConvertToVideoFileActivity.class);
		i.putExtra(KEY_START_TRACKER, startTracker);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.convert_to_video_file);
		// Requires the extra that createIntent puts, otherwise the cast or getExtras fails.
		_startTracker = (PlaybackTracker)getIntent().getExtras().get(KEY_START_TRACKER);

		_mHandler = new Handler() {
		    @Override  
		    public void handleMessage(Message msg) {
		    	if( msg.what == HANDLER_UPDATE_STATUS  ) {
		    		String strMsg = (String)msg.obj;
		    		updateStatus(strMsg);
		    	} else if( msg.what == HANDLER_EXPORT_DONE ) {
		    		stopExport();
		    		String strMsg = (String)msg.obj;
		    		updateStatus(strMsg);
		    		updateExportButton();		    		
		    	}
		    }
		};

		_txtCameraName = (EditText)findViewById(R.id.cameraName);
		_txtDatetimeStart = (EditText)findViewById(R.id.dateTimeStart);
		_spinnerDuration = (Spinner)findViewById(R.id.duration);
		_txtExportPath = (EditText)findViewById(R.id.exportPath);
		_txtStatus = (TextView)findViewById(R.id.txtStatus);
		_btnExport = (Button)findViewById(R.id.btnExport);

		_txtCameraName.setText(_startTracker.getCameraDirName());

		File fImage = _startTracker.getCurrentImageFile();
		// Default name used when there is no start image; it is replaced below by a name carrying
		// the start image's modification time in the recorder's image-name format.
		String strExportFilename = _startTracker.getCameraDirName() + "_export_file.avi";
		
		if( fImage != null  &&  fImage.exists() ) {
			Date dateStart = new Date(fImage.lastModified());
			String strDateStart = StringUtils.dateTimeToString(dateStart);
			_txtDatetimeStart.setText(strDateStart);
			strExportFilename = _startTracker.getCameraDirName() + "_" + BackgroundRecord.imageNameDateFormat.format(dateStart) + ".avi";
		}

		List<SpinnerUtils.Option<Integer>> exportDurations = SpinnerUtils.loadSpinnerOptions(
				this,R.array.export_video_length_entries, R.array.export_video_length_values, Integer.class);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, exportDurations);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_spinnerDuration.setAdapter(adapter);

		SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		String strExportPath = settings.getSnapshotDir() + "/" + strExportFilename;
		_txtExportPath.setText(strExportPath);
		_txtStatus.setText("");
		
		_btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( _exportThread != null ) {
					stopExport();
				} else {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_btnExport.getWindowToken(), 0);
					
					// Spinner values are seconds; for example, 60 exports images modified at most
					// 60 s after the start image.
					long lDurationSeconds = ((Integer)SpinnerUtils.getSpinnerValue(_spinnerDuration)).intValue();
					RecordSettings recordSettings = RecordSettings.getSingleton(ConvertToVideoFileActivity.this);
					File fOut = new File(_txtExportPath.getText().toString());
					_exportThread = new ExportThread(fOut, lDurationSeconds, recordSettings);
					_exportThread.setDaemon(true);
					_exportThread.start();
					updateExportButton();
				}
			}
		});

		updateExportButton(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() { 
		super.onPause();
		// Only an activity that is really ending cancels the export; an ordinary pause leaves it
		// running.
		if( isFinishing() ) {
			stopExport();
		}
	}
	
	void updateStatus(String strStatus) {
		_txtStatus.setText(strStatus);
	}
	
	void updateExportButton() {
		if( _exportThread != null ) {
			_btnExport.setText(R.string.cancel);
		} else {
			_btnExport.setText(R.string.convert_export_button);
		}
		// Needs a start image and a non-blank path, so "  " counts as empty; this is only
		// re-checked when updateExportButton runs.
		boolean z = ( _startTracker.getCurrentImageFile() != null   &&   _txtExportPath.getText().toString().trim().length() > 0);
		_btnExport.setEnabled(z);
	}
	
	void stopExport() {
		if( _exportThread != null ) {
			_exportThread.setStop();
			// setStop sets the flag and interrupts, then this polls every 250 ms until run() has
			// returned, so the writer is closed before the field is cleared; an interrupted sleep
			// just loops again.
			while( _exportThread.isAlive() ) {
				try {
					Thread.sleep(250);
				} catch (Exception e) { }
			}
			_exportThread = null;
		}
		updateExportButton();
	}

	class ExportThread extends Thread {
		File  _fOut;
		/**
		 * Volatile because the UI thread writes it and the worker loop reads it.
		 */
		volatile boolean _bStop;
		long  _lDurationSeconds;
		float _fQuality;
		
		ExportThread(File fOut, long lDurationSeconds, RecordSettings recordSettings) {
			_fOut = fOut;
			_lDurationSeconds = lDurationSeconds;
			// Record quality is a percentage scaled to 0..1; for example, 75 becomes 0.75.
			_fQuality = recordSettings.getRecordQuality() / 100.0f;
		}

		public void setStop() {
			_bStop = true;
			interrupt();
		}

		@Override
		public void run() {
			String strDoneMsg = null;
			Thread currThread = Thread.currentThread();
			AviWriter writer = null;
			try {
				Message msg1 = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, "Starting export...");
				_mHandler.sendMessage(msg1);

				PlaybackTracker currTracker = new PlaybackTracker(_startTracker);
				long lStartSecond = 0;
				File fStart = currTracker.getCurrentImageFile();

				if( fStart != null ) {
					// Whole seconds; each frame's offset in the loop is measured from this.
					lStartSecond = fStart.lastModified() / 1000;
				} else {
					strDoneMsg = "Error: no starting data.";
				}

				if( strDoneMsg == null ) {
					File fExportDir = _fOut.getParentFile();
					// mkdirs is checked only when the directory is missing, so an existing
					// directory is not an error.
					if( fExportDir != null  &&  ! fExportDir.exists() ) {
						boolean bResult = fExportDir.mkdirs();
						if( ! bResult ) {
							strDoneMsg = "Error: could not create export directory";
						}
					}
				}

				// written size in hundredths of a megabyte
				long lExportTotalBytes = 0;
				if( strDoneMsg == null ) {
		            writer = new AviWriter(_fOut, AviWriter.VideoFormat.JPG, 24); 
		            writer.setVideoCompressionQuality(_fQuality);
		            writer.setFrameRate(4);

					boolean bWroteDimensions = false;
					boolean bWriteFrameRate = false;
					File fPrev = null;
					long lUpdateAtSecond = 0;
		            
					while( true ) {
						if( _bStop  ||  currThread.isInterrupted() ) {
							break;
						}
						
						File fCurr = currTracker.getCurrentImageFile();
						if( fCurr == null ) {
							break;
						}

						// Frame size is read once, from the first image, and applied to the whole
						// video.
						if( ! bWroteDimensions ) {
							Bitmap frame = BitmapFactory.decodeFile(fCurr.getAbsolutePath());
				            writer.setVideoDimension(frame.getWidth(), frame.getHeight());
				            frame.recycle();
				            bWroteDimensions = true;
						}
						
						// Chosen once, from the gap between the first two images: under 1000 ms
						// gives time scale 1, otherwise 4; for example, 2500 ms apart gives 4.
						if( ! bWriteFrameRate  &&  fPrev != null ) {
							long lImageMSDiff = fCurr.lastModified() - fPrev.lastModified();
							if( lImageMSDiff < 1000 ) {
								writer.setTimeScale(1);
							} else {
								writer.setTimeScale(4);
							}
							bWriteFrameRate = true;
						}
						
						// Example: start image at 1000 s, current at 1075 s, duration 60 gives 75
						// > 60, so the loop ends before writing this image.
						long lCurrSecond = (fCurr.lastModified() / 1000) - lStartSecond; 
						if( lCurrSecond > _lDurationSeconds ) {
							break;
						}
						
						// Reports come roughly every twentieth of the duration: with 120 the step
						// is 6, so the first report comes at the first second above 0 and the next
						// above 6; at second 30 the status shows 25%.
						if( lCurrSecond > lUpdateAtSecond ) {
				            lExportTotalBytes = writer.getRelativeStreamPosition() * 100 / 1024 / 1024;
							String strStatus = "Status: " + (100*lCurrSecond/_lDurationSeconds) + 
									"% completed (" + ((float)lExportTotalBytes / 100f) + "MB)...";
							Message msg2 = _mHandler.obtainMessage(HANDLER_UPDATE_STATUS, strStatus);
							_mHandler.sendMessage(msg2);
							lUpdateAtSecond += (_lDurationSeconds / 20);
						}
						
			            writer.writeFrame(fCurr);
			            fPrev = fCurr;
			            
			            // Stepping fails after the last image; the size is taken here because
			            // inside the loop it is only refreshed on progress reports.
			            if( ! currTracker.imageStepForward(1) ) {
			            	lExportTotalBytes = writer.getRelativeStreamPosition() * 100 / 1024 / 1024;
			            	break;
			            }
					}

					// With a single frame there is no gap to measure, so the slower scale 4 is
					// used.
					if( ! bWriteFrameRate ) {
						writer.setTimeScale(4);
					}

					// Checked after the loop, so a stop that arrives after the last frame still
					// reports the export as cancelled.
					if( _bStop  ||  currThread.isInterrupted() ) {
						strDoneMsg = "Export cancelled.";
					} else {
						strDoneMsg = "Export completed (" + ((float)lExportTotalBytes / 100f) + "MB).";
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "export exception", e);
				strDoneMsg = "Export error: " + e.getMessage();
			} finally {
				// Closing in finally finishes the file on cancel and on error too; a failure while
				// closing is swallowed.
				if( writer != null ) {
					try {
						writer.close();
					} catch (Exception e) { }
				}
			}

			Log.d(TAG, "export thread stopped");
			// Every path above sets strDoneMsg, so the handler always gets a final message and
			// calls stopExport.
			Message msg = _mHandler.obtainMessage(HANDLER_EXPORT_DONE, strDoneMsg);
			_mHandler.sendMessage(msg);
		}
	}
}

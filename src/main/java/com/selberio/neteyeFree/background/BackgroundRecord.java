/*
 * Runs a background recording session that repeatedly captures frames from each enabled camera and
 * saves them as JPEG files in dated folders under the configured record path. When free space runs
 * low, it deletes the oldest folders. startRecordMode starts one supervising RecordThread and
 * stopRecordMode ends it. The supervisor loads settings and camera rows, starts one CameraThread
 * per camera and restarts any that have died. Once a second it computes a smoothed frame rate, and
 * from time to time it checks disk usage. All threads share the settings, rate values, frame
 * counter and fatal-error flag on the singleton, and setting that flag ends every loop. Status
 * messages go through setStatus into RecordStatus and a persistent notification.
 */
package com.selberio.neteyeFree.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StatFs;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.selberio.neteyeFree.R;
import com.selberio.neteyeFree.RecordSettings;
import com.selberio.neteyeFree.RecordViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BackgroundRecord {
	final static String TAG = BackgroundRecord.class.getSimpleName();

	/**
	 * Non-null from startRecordMode until stopRecordMode clears it. isRunning reports this, and
	 * startRecordMode uses it to avoid starting a second supervisor.
	 */
	RecordThread _recordThread;
	static BackgroundRecord g_singleton;
	/**
	 * Created on the first setStatus call that has a context, then rebuilt with each new message.
	 * The supervisor makes it dismissable when a session ends fatally.
	 */
	static Notification _persistentNotification;
	static PendingIntent _persistentNotificationPendingIntent;
	final static int PERSISTENT_NOTIFICATION_ID = 1;

	RecordSettings _recordSettings;
	/**
	 * Halved by quickenDiskSpaceCheck after write failures, down to a floor of 5 seconds, and
	 * never raised again here: 30000 → 15000 → 7500 → 5000.
	 */
	long _diskCheckPeriodMillis = 30 * 1000;
	/**
	 * Time of the last disk check. Setting it to zero makes the supervisor check on its next pass.
	 */
	long _lLastDiskUsage;
	/**
	 * Camera threads increment this for each fetched frame. The supervisor reads it and resets it
	 * once a second to compute fps.
	 */
	volatile int _frameCount;
	
	int _iRateIpCamSeconds;
	int _iRateWebCamSeconds;
	/**
	 * Cleared only by startRecordMode. It is checked in every loop condition, so one unrecoverable
	 * failure stops the supervisor and all camera threads.
	 */
	boolean _bFatalErrorOccurred;
	
	
	/**
	 * Shared formatters that build the layout root/yyyy_MM_dd/HH_mm/camera. Every use, including
	 * the two formatters below, synchronizes on imageDir1DateFormat, because SimpleDateFormat
	 * keeps mutable state. freeDiskSpace relies on this layout to recognise the current day and
	 * minute folders.
	 */
	public final static DateFormat imageDir1DateFormat = new SimpleDateFormat("yyyy_MM_dd");
	public final static DateFormat imageDir2DateFormat = new SimpleDateFormat("HH_mm");
	public final static DateFormat imageNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	public final static DecimalFormat millisFormat = new DecimalFormat("0000");
	
	/**
	 * Lazily creates the shared instance, checking again under the class lock so concurrent first
	 * callers end up with the same object.
	 */
	public static BackgroundRecord getSingleton() {
		if(g_singleton == null) {
			synchronized (BackgroundRecord.class) {
				if(g_singleton == null) {
					g_singleton = new BackgroundRecord();
				}
			}
		};
		return g_singleton;
	};
	
	
	/**
	 * Does nothing while a session exists. Clearing the fatal flag lets a new session run after a
	 * failed one. The application context is stored so the long-lived thread holds no activity.
	 */
	public synchronized void startRecordMode(Context ctx) {
		if(_recordThread == null) {
			_bFatalErrorOccurred = false;
			_recordThread = new RecordThread(ctx.getApplicationContext());
			_recordThread.start();
		}
	};
	
	/**
	 * Sets the exit flag, interrupts, then waits up to one second. wait releases this monitor, so
	 * the supervisor can enter its synchronized notifyAll after stopping the camera threads, which
	 * ends the wait early. The reference is cleared even if the thread is still running.
	 */
	public synchronized void stopRecordMode() {
		if(_recordThread != null) {
			_recordThread._bExit = true;
			if(_recordThread.isAlive()) {
				_recordThread.interrupt();
				try {
					this.wait(1000);
				}
				catch(Exception e) {}
			};
			_recordThread = null;
		}
	};
	
	public synchronized boolean isRunning() {
		return _recordThread != null;
	};
	
	public synchronized boolean isFatalErrorOccurred() {
		return _bFatalErrorOccurred;
	};

	/**
	 * Replaces each non-word character with an underscore and appends the row id. For example,
	 * "Front Door" with id 7 gives "Front_Door_7", and the id keeps cameras with the same cleaned
	 * name apart.
	 */
	public static String createDirNameForCameraRow(CameraRow row) {
		String strCamNamePathSafe = row.name.replaceAll("[^\\w]", "_");
		String strFile = strCamNamePathSafe + "_" + row._id;
		return strFile;
	};
	
	/**
	 * Fetches, post-processes and saves frames for one camera until exit, interruption or a fatal
	 * error. An out-of-memory error ends only this thread, and the supervisor then starts a
	 * replacement.
	 */
	class CameraThread extends Thread {
		Context _ctx;
		CameraRow _row;
		CameraInterface _camInstance;
		volatile boolean _bExit;
		volatile boolean _bLastUpdateWasSuccessful;
		String _camFileName;
		
		
		CameraThread(Context ctx, CameraRow row, CameraInterface camInstance) {
			_ctx = ctx;
			_row = row;
			_camInstance = camInstance;
			_camFileName = createDirNameForCameraRow(_row);
		};
		
		public void stopThread() {
			_bExit = true;
			if(isAlive()) {
				interrupt();
			}
		};
		
		@Override
		public void run() {
			RecordStatus recordStatus = RecordStatus.getSingleton();
			// Selects which of the two configured rates applies to this camera.
			boolean bIsWebCam = _camInstance.hasCapability(2048);
			Thread currThread = Thread.currentThread();
			Bitmap image;

			try {
				while(!_bExit && !currThread.isInterrupted() && !_bFatalErrorOccurred) {
					long millisStart = System.currentTimeMillis();
					image = null;

					// Rates of one second or less, including 0 (no pause), request deinterlaced
					// fetches. They also keep the camera connection open between frames, because
					// the finally block disconnects only when not deinterlacing or when no image
					// was fetched.
					boolean bDeinterlace = ((bIsWebCam ? _iRateWebCamSeconds : _iRateIpCamSeconds) <= 1);


					try {
						// After a successful fetch the network check is skipped. After a failure,
						// a fetch is attempted only when NetworkUtils.hasNetwork reports a
						// network.
						if(_bLastUpdateWasSuccessful || NetworkUtils.hasNetwork(_ctx, false)) {
							if(RegistrationManager._rec) {
								image = _camInstance.getBitmap(640, 480, bDeinterlace);
								// RegistrationManager._rec is checked again after the fetch, so a
								// frame is dropped if the flag was cleared while fetching.
								if(image != null && !RegistrationManager._rec) {
									image = null;
								};
								_bLastUpdateWasSuccessful = (image != null);
							};
							
							if(image != null) {
								if(_camInstance.isOptionSet(64)) {
									image = WebCamUtils.removeBottomHalfOfFrame(image, true);
								};
								
								// A frame more than twice as wide as tall, such as 640x200, is
								// treated as half-height. Widths up to 640 are stretched
								// vertically and wider frames are shrunk horizontally.
								if( image.getHeight()*2 < image.getWidth() ) {
									if(image.getWidth() <= 640) {
										image = WebCamUtils.deinterlaceByScalingUpVertically(image, true);
									}
									else {
										image = WebCamUtils.deinterlaceByScalingDownHorizontally(image, true);
									}
								};

								if(_camInstance.isOptionSet(772)) {
									image = _camInstance.getRotateMirror().rotateAndMirror(image, true);
								};
								
								_camInstance.getScaleState().setLastSize(image, 640, 480, bDeinterlace);
							}
						}
					}
					catch(OutOfMemoryError e) {
						LastBitmapCache.clearCache();
						System.gc();
						setStatus(_ctx, "out of memory in record camera thread: " + _row.name, false, null);
						break;
					}
					catch(Exception e) {
						setStatus(_ctx, "Failed to load camera: " + _row.name, true, e);
						Log.i(TAG, "failed to get image for camera " + _row.name, e); 
						CameraUtils.logout(_camInstance);
					}
					finally {
						
						// Runs on success and failure alike, so the cache receives null when no
						// frame was obtained.
						LastBitmapCache.setBitmap(_camInstance.getUrlRoot(), image);
						if(!bDeinterlace || image == null) {
							CameraUtils.disconnect(_camInstance, true, true);
						}
					};
			
					if(image != null) {
						boolean bOk = true;
						OutputStream os = null;
						try {
							Date dateNow = new Date();
							// The milliseconds are padded to four digits, for example 42 → "0042".
							// Frames saved within the same second then get distinct names that
							// sort in time order.
							long lMillis = (dateNow.getTime() % 1000);
							String strDir;
							String strFile;
							synchronized(imageDir1DateFormat) {
								strDir = _recordSettings.getRecordPath() + "/" + imageDir1DateFormat.format(dateNow) + "/" + imageDir2DateFormat.format(dateNow) + "/" + _camFileName;
								strFile = strDir + "/" + imageNameDateFormat.format(dateNow) + "_" + millisFormat.format(lMillis) + "_" + _camFileName + ".jpg";
							}
	
							File fDir = new File(strDir);
							// A newly created minute folder also gets a .nomedia file. If either
							// step fails, this frame is skipped and the next disk check is brought
							// forward.
							if(!fDir.exists()) {
								bOk = fDir.mkdirs();
								if(!bOk) {
									setStatus(_ctx, "Could not write to record path: " + strFile, true, null);
									quickenDiskSpaceCheck();
								}
								else {
									File fNoMedia = new File(strDir + "/.nomedia");
									bOk = fNoMedia.createNewFile();
									if(!bOk) {
										setStatus(_ctx, "Could not write file to record path: " + fNoMedia.getAbsolutePath(), true, null);
										quickenDiskSpaceCheck();
									}
								}
							}
							
							if(bOk) {
								os = new FileOutputStream(strFile);
								if(!image.compress(Bitmap.CompressFormat.JPEG, _recordSettings.getRecordQuality(), os)) {
									setStatus(_ctx, "Failed to write image to record path: " + strFile, true, null);
									quickenDiskSpaceCheck();
								}
								else {
									// Replaces a previous error status once a write succeeds,
									// unless the session is already failing fatally.
									if(!_bFatalErrorOccurred && recordStatus.isCurrStatusInError()) {
										setStatus(_ctx, "Write to record path was successful.", false, null);
									};
								}
							}
						}
						catch(OutOfMemoryError e) {
							LastBitmapCache.clearCache();
							System.gc();
							setStatus(_ctx, "out of memory in record camera thread: " + _row.name, false, null);
							break;
						}
						catch(Exception e) {
							setStatus(_ctx, "Failed to write image to record path.", true, e);
							quickenDiskSpaceCheck();
							Log.i(TAG, "failed to write image for camera " + _row.name, e); 
						}
						finally {
							CloseUtils.close(os);
						};
						
						// Counted for every fetched frame, whether or not the write succeeded.
						_frameCount++;
					} // if image != null
					
					// Paces iterations to start about rate seconds apart, 50 ms early. For
					// example, with rate 5 and 1200 ms spent, the thread sleeps 5000 + start − 50
					// − now = 3750 ms. A rate of 0 never sleeps.
					long lSleep = (bIsWebCam ? _iRateWebCamSeconds : _iRateIpCamSeconds);
					if(lSleep > 0 && !_bExit && !currThread.isInterrupted() && !_bFatalErrorOccurred) {
						lSleep *= 1000;
						lSleep += millisStart-50;
						lSleep -= System.currentTimeMillis();
						if(lSleep > 0) try { Thread.sleep(lSleep); } catch(Exception e) {};
					};
				};
			}
			catch(Exception e) {
				setStatus(_ctx, "Failed to record for camera: " + _row.name, true, e);
				Log.i(TAG, "record camera thread exception", e);
			};
			
			// Runs after the loop ends for any reason, releasing this thread's camera login and
			// thread-local HTTP client.
			CameraUtils.logout(_camInstance);
			
			WebCamUtils.shutdownThreadLocalHttpClient();
		};
	};
	
	/**
	 * Supervises a recording session. It prepares the record path, keeps one camera thread per
	 * enabled camera alive, checks and recycles disk space, and finally updates the notification.
	 */
	class RecordThread extends Thread {
		Context _ctx;
		volatile boolean _bExit;
		
		RecordThread(Context ctx) {
			_ctx = ctx;
		};
		
		@Override
		public void run() {
			CameraThread[] _cameraThreads = null;
			List<CameraRow> _cams;
			RecordStatus recordStatus = RecordStatus.getSingleton();
			recordStatus.setStatus("Entering Record Mode...", false);			
			Thread currThread = Thread.currentThread();
			DecimalFormat formatFps = new DecimalFormat("0.00");
			
			try {
				// Settings are read once per session. The two rates are copied into shared fields
				// that the camera threads read on every iteration.
				_recordSettings = RecordSettings.getSingleton(_ctx);
				_iRateIpCamSeconds = _recordSettings.getRateIpCamSeconds();
				_iRateWebCamSeconds = _recordSettings.getRateWebCamSeconds();
				
				// Failing to create the record folder or its .nomedia file is fatal, and the
				// camera loop is skipped.
				if(!_bFatalErrorOccurred) {
					File fDir = new File(_recordSettings.getRecordPath());
					if(!fDir.exists()) {
						if(!fDir.mkdirs()) {
							setStatus(_ctx, "Could not create record path: " + _recordSettings.getRecordPath(), true, null);
							_bFatalErrorOccurred = true;
						}
					};
					
					File fNoMedia = new File(_recordSettings.getRecordPath() + "/.nomedia");
					if(!fNoMedia.exists()) {
						if(!fNoMedia.createNewFile()) {
							setStatus(_ctx, "Could not write to record path: " + _recordSettings.getRecordPath(), true, null);
							_bFatalErrorOccurred = true;
						}
					};
				};
					
				WebCamCamerasDb dbHelper = new WebCamCamerasDb(_ctx);
				dbHelper.open();
				// Slot i of the thread array pairs with index i of this list for the whole
				// session.
				_cams = dbHelper.fetchAllRows(true);
				dbHelper.close();
				
				if(!_bFatalErrorOccurred && _cams.size() == 0) {
					setStatus(_ctx, "No enabled cameras for recording.", true, null);
					_bFatalErrorOccurred = true;
				};
				
				if(!_bFatalErrorOccurred) {
					_cameraThreads = new CameraThread[_cams.size()];
					// Converts megabytes to bytes; for example, 500 gives 524288000.
					long lRecycleAtFreeSpace = (_recordSettings.getRecycleAtMb() * 1024L * 1024L);
					
					float fpsAverage = 0;
	
					setStatus(_ctx, "Entered Record Mode.", false, null);
					while(!_bExit && !currThread.isInterrupted() && !_bFatalErrorOccurred) {
						for(int i=0; i<_cameraThreads.length; i++) {
							CameraThread camThread = _cameraThreads[i];
							// Starts the camera on the first pass and restarts it if its thread
							// has ended. Each start builds a new camera instance from the row. The
							// scale call is skipped silently for instances that are not a Stub.
							if(camThread == null || !camThread.isAlive()) {
								CameraRow row = _cams.get(i);
								CameraInterface camInstance = CameraFactory.getSingleton().createCamera(_ctx, row.type, row.url, row.username, row.password, row.camInstance);
								camInstance.setBitOptions(row.bitOptions);
								try {
									((CameraInterface.Stub) camInstance).getScaleState().setInitialScaleDown(1, 1);
								}
								catch(Exception e) {}
								
								camThread = new CameraThread(_ctx, row, camInstance);
								_cameraThreads[i] = camThread;
								camThread.start();
							}
						};
						
						long lNow = System.currentTimeMillis();
						// A failed statistics read is fatal. When free space is at or below the
						// threshold, old folders are deleted, and failure to free enough space is
						// also fatal.
						if(lNow - _lLastDiskUsage > _diskCheckPeriodMillis) {
							if(!updateDiskUsage(_ctx, _recordSettings.getRecordPath())) {
								_bFatalErrorOccurred = true;
							};
		
							_lLastDiskUsage = System.currentTimeMillis();
							if(!_bFatalErrorOccurred && RecordStatus.getSingleton().getFreeBytes() <= lRecycleAtFreeSpace) {
								setStatus(_ctx, "Recycling free space...", false, null);
								if(!freeDiskSpace(_ctx, _recordSettings.getRecordPath(), lRecycleAtFreeSpace, null)) {
									_bFatalErrorOccurred = true;
								} 
								else {
									_lLastDiskUsage = System.currentTimeMillis();
									setStatus(_ctx, "Disk space recycled, free space is " + recordStatus.getFreeUnits(), false, null);
								}
							};
						};
						
						// The flags are checked before and after the one-second sleep, so a stop
						// request made during the sleep skips the fps update.
						if(_bExit || currThread.isInterrupted() || _bFatalErrorOccurred) {
							break;
						};
						
						long millisNow = System.currentTimeMillis();
						try { Thread.sleep(1000); } catch(Exception e) {};
						if(_bExit || currThread.isInterrupted() || _bFatalErrorOccurred) {
							break;
						};
						// Read-and-reset of the shared counter. For example, 12 frames over 1000
						// ms gives 12.0 fps, and a previous average of 8 then becomes 0.75·8 +
						// 0.25·12 = 9.
						int iLastFrameCount = _frameCount;
						_frameCount = 0;
						float fps;
						
						lNow = System.currentTimeMillis();
						if(lNow > millisNow)
							fps = (iLastFrameCount * 1000.0f) / (lNow - millisNow);
						else
							fps = 0;
						
						// filter it.
						fpsAverage = (0.75f)*fpsAverage + (0.25f)*fps;
						recordStatus.setTotalFps(formatFps.format(fpsAverage));
					};
				}
			}
			catch(OutOfMemoryError e) {
				LastBitmapCache.clearCache();
				System.gc();
				setStatus(_ctx, "out of memory in record mode", true, e);
			}
			catch(Exception e) {
				setStatus(_ctx, "Fatal Record Exception: " + e.getMessage(), true, e);
				Log.e(TAG, "fatal record exception", e);
				_bFatalErrorOccurred = true;
			};

			// Only signals the camera threads to stop and does not wait for them to finish.
			if(_cameraThreads != null) {
				for(CameraThread cameraThread : _cameraThreads) {
					if(cameraThread != null) {
						cameraThread.stopThread();
					}
				};
			};
			
			WebCamUtils.shutdownHttpClients(true);
			// Wakes the wait in stopRecordMode.
			synchronized(BackgroundRecord.this) {
				BackgroundRecord.this.notifyAll();
			};
			
			// A normal stop removes the notification. After a fatal error the last status stays
			// visible, now dismissable and no longer ongoing.
			if(!_bFatalErrorOccurred) {
				setStatus(_ctx, "Stopped Record Mode.", false, null);
				NotificationManager mNotificationManager = (NotificationManager) _ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(PERSISTENT_NOTIFICATION_ID);
			} else {
				NotificationManager mNotificationManager = (NotificationManager) _ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				_persistentNotification.flags &= ~(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
				_persistentNotification.flags |= Notification.FLAG_AUTO_CANCEL;

				mNotificationManager.notify(PERSISTENT_NOTIFICATION_ID, _persistentNotification);
			}
			// Drops the context reference once the session has ended.
			_ctx = null;
		};
		
	};
	
	/**
	 * Makes the supervisor run a disk check on its next pass and makes later checks more frequent.
	 */
	void quickenDiskSpaceCheck() {
		_diskCheckPeriodMillis /= 2;
		_diskCheckPeriodMillis = Math.max(5*1000, _diskCheckPeriodMillis);
		_lLastDiskUsage = 0;
	};
	
	/**
	 * Publishes free, used and total bytes to RecordStatus, or -1 for each on failure, and returns
	 * whether the read worked. Available blocks are cast to long before multiplying so that large
	 * volumes do not overflow int.
	 */
	public static boolean updateDiskUsage(Context ctx, String strPath) {
		boolean output = false;
		RecordStatus recordStatus = RecordStatus.getSingleton();
		long lTotalBytes = -1;
		long lFreeBytes = -1;
		long lUsedBytes = -1;
		
		try {
			File fDir = new File(strPath);
			if(!fDir.exists()) {
				fDir.mkdirs();
			};

			StatFs stat = new StatFs(strPath);
			long blockCount = stat.getBlockCount();
			lTotalBytes = blockCount * stat.getBlockSize(); 
			lFreeBytes = ((long)stat.getAvailableBlocks()) * stat.getBlockSize(); 
			lUsedBytes = lTotalBytes-lFreeBytes;
			output = true;
		}
		catch(Exception e) {
			setStatus(ctx, "Could not retrieve file system statistics.", true, e);
		};
		
		recordStatus.setDiskStatistics(lFreeBytes, lUsedBytes, lTotalBytes);
		
		return output;
	};
	
	
	/**
	 * Returns the directory entry with the smallest lastModified time, keeping the earlier entry
	 * on ties, or null when the directory is empty.
	 */
	public static File getOldestFolder(String strDir) {
		File fDir = new File(strDir);
		File[] files = fDir.listFiles();
		if(files.length != 0) {
			File fOldest = files[0];
			long lOldestModified = fOldest.lastModified();
			for(int i=1; i<files.length; i++) {
				File curr = files[i];
				long lModified = curr.lastModified(); 
				if(lModified < lOldestModified) {
					fOldest = curr;
					lOldestModified = fOldest.lastModified();
				}
			};
			
			return fOldest;
		};
		
		return null;
	};
	
	/**
	 * Repeatedly deletes the oldest day folder, or within the current day the oldest minute
	 * folder, then re-measures free space. It returns true only once free space exceeds the
	 * threshold. It stops with false when nothing deletable remains, when a day folder cannot be
	 * deleted, or when disk statistics fail. The loop also ends on interruption or when bStop is
	 * set.
	 */
	public static boolean freeDiskSpace(Context ctx, String strRoot, long lRecycleAtFreeSpace, Ptr<Boolean> bStop) {
		RecordStatus recordStatus = RecordStatus.getSingleton();
		boolean bOk = false;
		Date dateNow;
	
		do {
			boolean bFilesDeleted = false;
			
			File fOldestDay = getOldestFolder(strRoot);
			if(fOldestDay == null) {
				setStatus(ctx, "Could not free disk space: No data to delete.", true, null);
				return bOk;
			};
			
			dateNow = new Date();
			String strCurrDir1;
			synchronized(imageDir1DateFormat) {
				strCurrDir1 = strRoot + "/" + imageDir1DateFormat.format(dateNow);
			}
			// Matched by path prefix, so the current day's folder is never removed as a whole,
			// only its older minute folders.
			if(!fOldestDay.getAbsolutePath().startsWith(strCurrDir1)) {
				recordStatus.setStatus("Deleting " + fOldestDay.getAbsolutePath(), false);
				boolean result = FileUtils.deleteDirRecursively(fOldestDay, bStop);
				if(!result) {
					setStatus(ctx, "Could not delete: " + fOldestDay.getAbsolutePath(), true, null);
					return bOk;
				}
				else {
					bFilesDeleted = true;
				}
			}
			else {
				File fOldestMinute = getOldestFolder(strCurrDir1);
				if(fOldestMinute == null) {
					setStatus(ctx, "Could not free disk space: Disk too small.", true, null);
					return bOk;
				};

				String strCurrDir2;
				synchronized(imageDir1DateFormat) {
					strCurrDir2 = strCurrDir1 + "/" + imageDir2DateFormat.format(dateNow);
				}
				// Refuses to delete the folder currently being written. If only that folder
				// remains, the disk is reported as too small.
				if(fOldestMinute.getAbsolutePath().startsWith(strCurrDir2)) {
					setStatus(ctx, "Could not free disk space: Disk too small.", true, null);
					return bOk;
				};

				recordStatus.setStatus("Deleting " + fOldestMinute.getAbsolutePath(), false);
				boolean result = FileUtils.deleteDirRecursively(fOldestMinute, bStop);
				if(result) {
					bFilesDeleted = true;
				}
				else {
					bOk = false;
				}
			}
			
			if(bFilesDeleted) {
				if(!updateDiskUsage(ctx, strRoot)) {
					return bOk;
				};
	
				long lFreeBytes = recordStatus.getFreeBytes();
				if(lFreeBytes > lRecycleAtFreeSpace) {
					bOk = true;
				};
			}
		} while(!bOk && !Thread.currentThread().isInterrupted() && (bStop == null || !bStop.get()));
		
		return bOk;
	};
	

	
	/**
	 * Always records the status and exception in RecordStatus. With a context, it also rebuilds
	 * the notification, keeping the ticker and time from the first notification created. The
	 * notification is reposted as ongoing and non-clearable under the same id, so it replaces the
	 * previous one.
	 */
	static void setStatus(Context ctx, String strStatus, boolean bCurrStatusIsError, Throwable lastException) {
		RecordStatus recordStatus = RecordStatus.getSingleton();
		recordStatus.setStatus(strStatus, bCurrStatusIsError);
		recordStatus.setLastException(lastException);
		if(ctx != null) {
			NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			if(_persistentNotification == null) {
				_persistentNotification = new Notification(R.drawable.camera, "Entered Record Mode.", System.currentTimeMillis()); 
	            Intent intent = RecordViewActivity.createIntent(ctx);
	            _persistentNotificationPendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
			}
			_persistentNotification = new Notification.Builder(ctx).setSmallIcon(R.drawable.camera).setTicker(_persistentNotification.tickerText).setWhen(_persistentNotification.when)
				.setContentTitle("Record Mode").setContentText(strStatus).setContentIntent(_persistentNotificationPendingIntent).build();
			_persistentNotification.flags &= ~Notification.FLAG_AUTO_CANCEL;
			_persistentNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			mNotificationManager.notify(PERSISTENT_NOTIFICATION_ID, _persistentNotification);
		}
	};
		
};

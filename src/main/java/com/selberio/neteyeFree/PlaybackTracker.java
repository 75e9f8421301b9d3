/*
 * Tracks a playback position in a recording tree laid out as date directories, then hour_minute
 * directories, then camera directories, then digit-named image files, together with a signed
 * playback speed. The constructor lists the dates newest first, and doSearch chooses the date,
 * hour_minute directory and camera and loads that camera's image list. The step methods then move
 * by image or by directory, spilling into neighbouring hour_minute directories and dates, while
 * the switchCamera methods swap cameras inside the current hour_minute directory. An index of -1
 * marks "no position" at that level, and every navigation method is synchronized, while the speed
 * is changed without the lock.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.util.Log;

import com.obmetra.common.Ptr;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class PlaybackTracker implements Serializable{
	static final String TAG=PlaybackTracker.class.getSimpleName();
	String _strRecordPath;
	/**
	 * Date directories sorted newest first, filled by getDates; _filenamesDate holds their names
	 * in the same order.
	 */
	ArrayList<File> _filesDate;	
	ArrayList<String> _filenamesDate;	
	
	public String getRecordPath(){
		return _strRecordPath;
	}
	public String getCameraDirName() {
		return _strCurrCameraDirName;
	}	
	/**
	 * Sign gives direction (positive forward, negative backward) and zero means stopped; volatile
	 * because the speed methods change it without taking this object's lock.
	 */
	volatile int _iFramesPerSecond;	
	String _strCurrCameraDirName; // can be null; otherwise, the name of a camera directory inside an hour_minute directory
	/**
	 * Index into _filesDate, or -1; the hour_minute and image indices below follow the same -1
	 * convention, and the step methods only read a list when its index is not -1.
	 */
	int _iCurrDateIndex;
	ArrayList<File> _filesHourMinute;
	int _iCurrHourMinuteIndex;
	ArrayList<File> _filesImage;
	int _iCurrImageIndex;
	/**
	 * Only the dates are loaded here; the hour_minute and image indices stay 0 with null lists, so
	 * doSearch must run before the image step methods, which would otherwise call size() on a null
	 * image list.
	 */
	public PlaybackTracker(RecordSettings settings) {
		_strRecordPath=settings.getRecordPath();
		_filenamesDate=getDates();		
	}
	/**
	 * The copy shares the same list objects rather than duplicating them; no method here modifies
	 * a list after building it (navigation assigns new lists), so the two trackers can move
	 * independently.
	 */
	public PlaybackTracker(PlaybackTracker orig) {
		this._strRecordPath=orig._strRecordPath;
		this._filesDate=orig._filesDate;
		this._filenamesDate=orig._filenamesDate;
		this._iFramesPerSecond=orig._iFramesPerSecond;
		this._strCurrCameraDirName=orig._strCurrCameraDirName;
		this._iCurrDateIndex=orig._iCurrDateIndex;
		this._filesHourMinute=orig._filesHourMinute;
		this._iCurrHourMinuteIndex=orig._iCurrHourMinuteIndex;
		this._filesImage=orig._filesImage;
		this._iCurrImageIndex=orig._iCurrImageIndex;
	}
	/**
	 * Keeps entries whose names start with a digit, sorts them ascending and reverses, so
	 * "2013_10_11" comes before "2013_10_10"; also fills _filesDate as a side effect.
	 */
	private ArrayList<String> getDates() {
		ArrayList<String> output=new ArrayList<String>();
		_filesDate=new ArrayList<File>();
		try{
			File fDir=new File(_strRecordPath);
			File[] fFiles=fDir.listFiles();
			// listFiles returns null when the path is not a readable directory, in which case both
			// lists stay empty.
			if (fFiles!=null && fFiles.length>0){
				for (File f:fFiles){
					char ch0=f.getName().charAt(0);
					if (ch0=='.')
						continue;
					if (ch0<'0' || ch0>'9') // accept only names starting with a digit, such as "2013_10_10"
						continue;
					_filesDate.add(f);
				}
			}
			Collections.sort(_filesDate);
			Collections.reverse(_filesDate);
			for (File f:_filesDate){
				output.add(f.getName());
			}			
			return output;
		}
		catch(Exception e){
			Log.e(TAG,"failed to get recorded dates",e);
		}
		return output;
	}	
	public ArrayList<File> getFilesDate() {
		return _filesDate;
	}
	public ArrayList<String> getFilenamesDate() {
		return _filenamesDate;
	}	
	/**
	 * Returns null when there is no image position (index -1) or no image list has been loaded
	 * yet.
	 */
	public synchronized File getCurrentImageFile(){
		File fImage=null;
		if (_iCurrImageIndex>=0 && _filesImage!=null)
			fImage=_filesImage.get(_iCurrImageIndex);		
		return fImage;
	}	
	/**
	 * Always returns a new list, empty for a missing path or a non-directory; hidden names are
	 * skipped whatever the flag is, and File's natural order compares path names, so "15_05" sorts
	 * before "15_15".
	 */
	static ArrayList<File> getRecordDirFiles(File fDir,boolean bStartWithDigit){		
		ArrayList<File> output=new ArrayList<File>();
		try{			
			if (!fDir.exists() || !fDir.isDirectory())
				return output;			
			File[] files=fDir.listFiles();
			if (files!=null && files.length>0){
				for (File f:files){
					char ch0=f.getName().charAt(0);
					if (ch0=='.')
						continue;
					if (bStartWithDigit){
						if (ch0<'0' || ch0>'9') // filter-out invalid names (for collection of directories)
							continue;
					}
					output.add(f);
				}
			}		
		}
		catch(Exception e){
			Log.e(TAG,"failed to get recorded dir files",e);
		}
		Collections.sort(output);
		return output;
	}	
	
	/**
	 * iDateIndex indexes the newest-first _filesDate and must be in range whenever dates exist, or
	 * get() throws; strCameraDirName may be null, which leaves no image list.
	 */
	public synchronized void doSearch(String strCameraDirName,int iDateIndex,String strHourPrefix,String strMinutePrefix){
		_strCurrCameraDirName=strCameraDirName;
		if (_filesDate.size()==0){
			_iCurrDateIndex=-1;
			_filesHourMinute=null;
		}
		else{
			_iCurrDateIndex=iDateIndex;		
			_filesHourMinute=getRecordDirFiles(_filesDate.get(_iCurrDateIndex),true);
		}
		if (_filesHourMinute==null || _filesHourMinute.size()==0){
			_iCurrHourMinuteIndex=-1;
			_iCurrImageIndex=-1;
			_filesImage=null;
			return;
		}
		String strPrefix=strHourPrefix+"_"+strMinutePrefix;
		// Falls back to the first hour_minute directory when none matches; with hour "15" and
		// minute "1" the first match in sorted order, such as "15_10", is taken.
		_iCurrHourMinuteIndex=0;
		for (int i=0;i<_filesHourMinute.size();i++){
			File fCurr=_filesHourMinute.get(i);	
			String strName=fCurr.getName();
			if (strName.startsWith(strPrefix)){
				_iCurrHourMinuteIndex=i;
				break;
			}			
		}
		// Without a camera the date and hour_minute positions are kept, but there is nothing to
		// show.
		if (_strCurrCameraDirName==null){
			_iCurrImageIndex=-1;
			_filesImage=null;
			return;
		}
		File fHourMinute=_filesHourMinute.get(_iCurrHourMinuteIndex); //  15_15
		File fImageDir=new File(fHourMinute,_strCurrCameraDirName); // 15_15/camera101
		_iCurrImageIndex=0;
		_filesImage=PlaybackTracker.getRecordDirFiles(fImageDir,true);
		if (_filesImage==null || _filesImage.size()==0)
			_iCurrImageIndex=-1;		
	}	
	
	public int getFramesPerSecond(){
		return _iFramesPerSecond;
	}	
	public void playbackStop(){
		_iFramesPerSecond=0;
	}
	
	/**
	 * Halves fast forward speed and otherwise resumes at normal speed: 16 gives 8, 8 gives 4, 3
	 * gives 1, 1 stays 1, and 0 or any negative speed becomes 1.
	 */
	public void playbackPlay(){
		if (_iFramesPerSecond>1)
			_iFramesPerSecond/=2; // [-4,-3,-2,0,1,2,3,4,8(x2),16(x4),..]				
		if (_iFramesPerSecond<=0)
			_iFramesPerSecond=1;			
	}
	
	/**
	 * Doubles a forward speed (1, 2, 4, 8); when stopped or reversing it jumps straight to 2.
	 */
	public void playbackFastForward(){
		if (_iFramesPerSecond>0)
			_iFramesPerSecond*=2;
		else			
			_iFramesPerSecond=2; // [0,1,2,]			
	}
	
	/**
	 * Mirror of playbackPlay for reverse: -8 gives -4, -1 stays -1, and 0 or any positive speed
	 * becomes -1.
	 */
	public void playbackBack(){
		if (_iFramesPerSecond<-1)
			_iFramesPerSecond/=2; 			
		if (_iFramesPerSecond>=0)
			_iFramesPerSecond=-1;			
	}
	
	/**
	 * Doubles a reverse speed (-1, -2, -4); when stopped or moving forward it jumps to -2.
	 */
	public void playbackFastRewind(){
		if (_iFramesPerSecond<0)
			_iFramesPerSecond*=2;
		else			
			_iFramesPerSecond=-2; // [0,-1,-2,]			
	}	
	/**
	 * Steps to the next newer date (the dates are newest first) and its first hour_minute
	 * directory. Stepping past the newest date clears every index and list to mark "no more".
	 */
	public synchronized void dateStepForward(){
		if (_iCurrDateIndex!=-1 && _iCurrDateIndex-1>=0){
				_iCurrDateIndex--;
				_filesHourMinute=getRecordDirFiles(_filesDate.get(_iCurrDateIndex),true);
				// The image list is left untouched here; hourMinuteStepForward reloads it for the
				// new directory.
				_iCurrHourMinuteIndex=_filesHourMinute.size()>0 ? 0 : -1;
		}
		else{					
			_iCurrDateIndex=-1;
			_iCurrHourMinuteIndex=-1;		
			_filesHourMinute=null;
			_iCurrImageIndex=-1;
			_filesImage=null;
		}		
	}
	/**
	 * Keeps stepping until it reaches an hour_minute directory whose camera subdirectory holds
	 * image files, then points at its first image. Directories without that subdirectory, or with
	 * no images, are skipped, and a null camera skips every directory. The loop ends with
	 * everything cleared once dateStepForward reports -1.
	 */
	public synchronized void hourMinuteStepForward(){		
		do {			
			if (_iCurrHourMinuteIndex!=-1 && _iCurrHourMinuteIndex+1<_filesHourMinute.size()) // _filesHourMinute may be null
				_iCurrHourMinuteIndex++;				
			else{					
				dateStepForward();				
			}			 
			if (_iCurrHourMinuteIndex!=-1){
				// continue in this do-while(true) starts the next iteration, which steps once
				// more.
				if (_strCurrCameraDirName==null)
					continue;
				File fHourMinute=_filesHourMinute.get(_iCurrHourMinuteIndex); //  15_15
				File fImageDir=new File(fHourMinute,_strCurrCameraDirName); // 15_15/camera101
				if (!fImageDir.exists())
					continue;
				_iCurrImageIndex=0;
				_filesImage=PlaybackTracker.getRecordDirFiles(fImageDir,true);
				if (_filesImage==null || _filesImage.size()==0)
					_iCurrImageIndex=-1;					
				else
					break;
			}
			else if (_iCurrHourMinuteIndex==-1){
				// Reached when no newer date exists or the new date has no hour_minute
				// directories, so everything is cleared.
				_filesHourMinute=null;
				_iCurrImageIndex=-1;
				_filesImage=null;
				break;
			}
		} while(true);
	}
	/**
	 * 
	 * @param iCount
	 * @return false - no more images
	 */
	public synchronized boolean imageStepForward(int iCount){
		boolean bSuceeded=true;		
		int iOldCurrDateIndex=_iCurrDateIndex;
		ArrayList<File> filesOldHourMinute=_filesHourMinute;
		int iOldCurrHourMinuteIndex=_iCurrHourMinuteIndex;
		ArrayList<File> filesOldImage=_filesImage;
		int iOldCurrImageIndex=_iCurrImageIndex;
		for (int i=0;i<iCount;i++){
			if (_iCurrImageIndex!=-1 && _iCurrImageIndex+1<_filesImage.size())
				_iCurrImageIndex++;				
			else{			
				hourMinuteStepForward();
			}			
			if (_iCurrImageIndex!=-1) // always -1 when no more images / no more directories / no more dates
				continue;
			// Restoring the old references is enough because the steps assign new lists instead of
			// changing the saved ones.
			_iCurrDateIndex=iOldCurrDateIndex;
			_filesHourMinute=filesOldHourMinute;
			_iCurrHourMinuteIndex=iOldCurrHourMinuteIndex;
			_filesImage=filesOldImage;
			_iCurrImageIndex=iOldCurrImageIndex;
			bSuceeded=false;
			break;
		}
		return bSuceeded;
	}	
	
	/**
	 * Moves to the next older date and to its last hour_minute directory; the index becomes -1
	 * when that date has none.
	 */
	public synchronized void dateStepBackward(){
		if (_iCurrDateIndex!=-1 && _iCurrDateIndex+1<_filesDate.size()){
				_iCurrDateIndex++;
				_filesHourMinute=getRecordDirFiles(_filesDate.get(_iCurrDateIndex),true);
				_iCurrHourMinuteIndex=_filesHourMinute.size()-1;
		}
		else{					
			_iCurrDateIndex=-1;
			_iCurrHourMinuteIndex=-1;		
			_filesHourMinute=null;
			_iCurrImageIndex=-1;
			_filesImage=null;
		}		
	}

	/**
	 * Mirror of hourMinuteStepForward that walks toward older directories and lands on the last
	 * image of the first directory with images.
	 */
	public synchronized void hourMinuteStepBackward(){		
		do {			
			if (_iCurrHourMinuteIndex!=-1 && _iCurrHourMinuteIndex-1>=0) // _filesHourMinute may be null
				_iCurrHourMinuteIndex--;				
			else{					
				dateStepBackward();				
			}			
			if (_iCurrHourMinuteIndex!=-1){
				if (_strCurrCameraDirName==null)
					continue;
				File fHourMinute=_filesHourMinute.get(_iCurrHourMinuteIndex); //  15_15
				File fImageDir=new File(fHourMinute,_strCurrCameraDirName); // 15_15/camera101
				if (!fImageDir.exists())
					continue;						
				_filesImage=PlaybackTracker.getRecordDirFiles(fImageDir,true);
				if (_filesImage==null || _filesImage.size()==0){
					_iCurrImageIndex=-1;	
					continue;
				}				
				_iCurrImageIndex=_filesImage.size()-1;
				break;					
			}
			else if (_iCurrHourMinuteIndex==-1){
				_filesHourMinute=null;
				_iCurrImageIndex=-1;
				_filesImage=null;
				break;
			}
		} while(true);
	}	
	/**
	 * Mirror of imageStepForward: from index 1, a step count of 3 reaches 0, then the last two
	 * images of the previous directory that has images, or restores index 1 and returns false.
	 */
	public synchronized boolean imageStepBackward(int iCount){
		boolean bSuceeded=true;		
		int iOldCurrDateIndex=_iCurrDateIndex;
		ArrayList<File> filesOldHourMinute=_filesHourMinute;
		int iOldCurrHourMinuteIndex=_iCurrHourMinuteIndex;
		ArrayList<File> filesOldImage=_filesImage;
		int iOldCurrImageIndex=_iCurrImageIndex;
		for (int i=0;i<iCount;i++){
			if (_iCurrImageIndex!=-1 && _iCurrImageIndex-1>=0)
				_iCurrImageIndex--;				
			else{			
				hourMinuteStepBackward();
			}			
			if (_iCurrImageIndex!=-1) // always -1 when no more images / no more directories / no more dates
				continue;
			_iCurrDateIndex=iOldCurrDateIndex;
			_filesHourMinute=filesOldHourMinute;
			_iCurrHourMinuteIndex=iOldCurrHourMinuteIndex;
			_filesImage=filesOldImage;
			_iCurrImageIndex=iOldCurrImageIndex;
			bSuceeded=false;
			break;
		}
		return bSuceeded;
	}
	/**
	 * Cycles through the camera directories of the current hour_minute directory by iOffset with
	 * wrap-around: past the end goes to 0 and before the start goes to the last. For example, with
	 * 3 cameras, offset 1 from index 2 gives 0, and offset -1 from index 0 gives 2. Cameras with
	 * no digit-named entries are skipped, and false is returned on reaching the current camera
	 * again.
	 */
	public synchronized boolean switchCamera(int iOffset){		
		boolean bSuceeded=false;
		playbackStop();
		if (_iCurrHourMinuteIndex!=-1 && _filesHourMinute!=null && _strCurrCameraDirName!=null){
			File fHourMinute=_filesHourMinute.get(_iCurrHourMinuteIndex); // 15_15
			ArrayList<File> filesCameras=PlaybackTracker.getRecordDirFiles(fHourMinute,false); // camera101,camera102
			if (filesCameras==null || filesCameras.size()<=1)
				return bSuceeded;			
			// select as main current camera the first one
			int iCurrIndex=0;			
			for (int i=0;i<filesCameras.size();i++){
				File fCurr=filesCameras.get(i);	
				if (_strCurrCameraDirName.equals(fCurr.getName())){
					iCurrIndex=i;
					break;
				}			
			}
			int iTryIndex=iCurrIndex;
			do{
				int iNextIndex=iTryIndex+iOffset;
				if (iNextIndex>=filesCameras.size())
					iNextIndex=0;
				if (iNextIndex<0)
					iNextIndex=filesCameras.size()-1;
				if (iNextIndex==iCurrIndex)
					return bSuceeded;
				// if camera directory contains only directories - try next				
				File fNewCamera=filesCameras.get(iNextIndex);
				ArrayList<File> newFiles=PlaybackTracker.getRecordDirFiles(fNewCamera,true);
				if (newFiles!=null && newFiles.size()>0){
					_strCurrCameraDirName=fNewCamera.getName();
					_filesImage=newFiles;
					// The image index is kept and only clamped, so index 7 with 5 images in the
					// new camera becomes 4; date and hour_minute stay the same.
					if (_iCurrImageIndex>=_filesImage.size())
						_iCurrImageIndex=_filesImage.size()-1;
					bSuceeded=true;
					return bSuceeded;
				}
				iTryIndex=iNextIndex;
			} while(true);			
		}
		return bSuceeded;
	}	
	/**
	 * Same switch, but the user picks the camera by name from a dialog, and runIfSwitched runs
	 * only when the camera actually changes.
	 */
	public synchronized void switchCamera(Activity activity,final Runnable runIfSwitched){		
		playbackStop();
		if (_iCurrHourMinuteIndex==-1 || _filesHourMinute==null || _strCurrCameraDirName==null)
			return;
		File fHourMinute=_filesHourMinute.get(_iCurrHourMinuteIndex); // 15_15
		final ArrayList<File> filesCameras=PlaybackTracker.getRecordDirFiles(fHourMinute,false); // camera101,camera102
		if (filesCameras==null || filesCameras.size()<=1)
			return;			
		final ArrayList<String> listNames=new ArrayList<String>();
		// A holder is used because locals captured by the anonymous class must be effectively
		// final, while this index is set inside the loop.
		final Ptr<Integer> iCurrIndex=new Ptr<Integer>(Integer.valueOf(0));
		for (int i=0;i<filesCameras.size();i++){
			File fCurr=filesCameras.get(i);	
			listNames.add(fCurr.getName());
			if (_strCurrCameraDirName.equals(fCurr.getName())){
				iCurrIndex.set(i);							
			}			
		}
		DialogUtils.askSimpleQuestionDialog( activity,R.string.select_camera_name,R.string.playback_switch_camera_descr,listNames,new DialogUtils.Stub(){				
			@Override
			public void notifyOk(String strAnswer){
				// Maps the chosen name back to its camera index; an answer that is not in the
				// list, or the current camera, changes nothing.
				int iNextIndex=-1;
				for (int i=0;i<listNames.size();i++){
					if (listNames.get(i).equals(strAnswer)){
						iNextIndex=i;
						break;
					}
				}
				if (iNextIndex==-1 || iNextIndex==iCurrIndex.get().intValue())
					return;					
				File fNewCamera=filesCameras.get(iNextIndex);
				ArrayList<File> newFiles=PlaybackTracker.getRecordDirFiles(fNewCamera,true);
				if (newFiles==null || newFiles.size()<=0)
					return;					
				_strCurrCameraDirName=fNewCamera.getName();
				_filesImage=newFiles;
				// Clamped exactly as in the offset version before the caller's refresh runs.
				if (_iCurrImageIndex>=_filesImage.size())
					_iCurrImageIndex=_filesImage.size()-1;	
				runIfSwitched.run();				
			}			
		});		
	}	
}

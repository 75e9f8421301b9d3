/*
 * Holds the record-mode status shown to the user: the current message and its error flag, the last
 * exception, a total FPS text and disk figures with ready-formatted free percent and GB strings.
 * getSingleton lazily creates one shared instance. setStatus pushes each change to at most one
 * listener, and any exception the listener throws is ignored.
 */
package com.selberio.neteyeFree.background;

import com.selberio.neteyeFree.RecordSettings;

import java.text.DecimalFormat;

public class RecordStatus {
	public static String DEFAULT_STATUS_OFF = "Record Mode - OFF";
	DecimalFormat _formatFreeUnits = new DecimalFormat("0.00");
	String _strFreePercent;
	String _strFreeUnits;
	RecordStatusListener _listenerStatus;
	String _strCurrStatus = DEFAULT_STATUS_OFF;
	boolean _bCurrStatusIsError;
	String _strTotalFps;
	long _lTotalBytes, _lUsedBytes, _lFreeBytes;
	Throwable _lastException;
	
	private RecordStatus() {
		_strFreePercent = _strFreeUnits = "";
	}
	
	public void setStatus(String message, boolean bError) {
		_strCurrStatus = message;
		_bCurrStatusIsError = bError;
		// The error flag is passed as the listener's second argument.
		notifyRecordStatusChange(message, bError);
	}
	
	public String getStatus() {
		return _strCurrStatus;
	}
	
	public boolean isCurrStatusInError() {
		return _bCurrStatusIsError;
	}
	
	public void addRecordStatusListener(RecordStatusListener l) {
		// Replaces any earlier listener; only one is kept.
		_listenerStatus = l;
	}
	/**
	 * Clears the listener whatever argument is passed.
	 */
	public void removeRecordStatusListener(RecordStatusListener l) {
		_listenerStatus = null;
	}
	
	void notifyRecordStatusChange(String msg, boolean bCompleted) {
		if(_listenerStatus != null) {
			try {
				_listenerStatus.onStatusChange(msg, bCompleted);
			} catch(Exception ex) {
				
			}
		}
	}
	
	public void setLastException(Throwable ex) {
		_lastException = ex;
	}
	
	public Throwable getLastException() {
		return _lastException;
	}
	
	public void setTotalFps(String strValue) {
		_strTotalFps = strValue;
	}
	public String getTotalFps() {
		return _strTotalFps;
	}
	
	/**
	 * A negative free value or a non-positive total gives "???". Otherwise the percent is
	 * truncated, so 25 GB free of 100 GB gives "25%", and the free space is divided by 1024³ to
	 * two decimals, so 5,368,709,120 bytes gives "5.00 GB".
	 */
	public void setDiskStatistics(long lFreeBytes, long lUsedBytes, long lTotalBytes) {
		_lFreeBytes = lFreeBytes;
		_lUsedBytes = lUsedBytes;
		_lTotalBytes = lTotalBytes;

		if(lFreeBytes < 0l || lTotalBytes <= 0l) {
			_strFreePercent = "???";
			_strFreeUnits = "???";
		} else {
			int iPercent = (int)(100l * lFreeBytes / lTotalBytes);
			_strFreePercent = Integer.toString(iPercent) + "%";
			_strFreeUnits = _formatFreeUnits.format((float)lFreeBytes / 1024 / 1024 / 1024) + " GB";
		}
	}
	
	public String getFreePercent() { return _strFreePercent; }
	public String getFreeUnits() { return _strFreeUnits; }
	public long getUsedBytes() { return _lUsedBytes; }
	public long getFreeBytes() { return _lFreeBytes; }
	public long getTotalBytes() { return _lTotalBytes; }
	
	static RecordStatus g_singleton;
	/**
	 * Creates the instance on first use, taking the lock on RecordSettings.class only while the
	 * field is still null.
	 */
	public static RecordStatus getSingleton() {
		if(g_singleton == null) {
			synchronized(RecordSettings.class) {
				if(g_singleton == null) {
					g_singleton = new RecordStatus();
				}
			}
		}
		return g_singleton;
	}
	
}

/*
 * Callback through which RecordStatus hands each new status message and its error flag to its
 * single registered listener.
 */
package com.selberio.neteyeFree.background;

public interface RecordStatusListener {
	public void onStatusChange(String strStatus, boolean bCurrStatusIsError);
}

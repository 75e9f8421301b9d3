/*
 * Keeps one shared state record per host, keyed by URL root. A record holds login and session
 * data, the open control and data sockets with their streams, and per-channel buffers that drivers
 * reuse between calls. getHostInfo creates or returns a record under a class-wide lock, and the
 * clear methods close the record's sockets and remove it from the map. Instance fields are public
 * and unsynchronized, so access to a single record is coordinated by the driver that uses it.
 */
package com.obmetra.webcamdrivers.cameras;

import com.obmetra.common.CloseUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

public class HostInfo {
	
	public class PerChannel {
		public byte[] _data;
		public int _dataLength;
		public ByteBuffer _dataDirect;
	}		
	
	/**
	 * clearOld ages records by this creation time, not by their last use.
	 */
	long _createdMillis = System.currentTimeMillis();
	
	Class _clzDriver;
	
	static HashMap<String, HostInfo> g_mapHostInfos = null;
	
	public List<Header> _headers;
	
	public String _strSessionKey;
	
	public boolean _bLoggedIn;
	public byte[] _miscBytes;
	public long _miscTime;
	public Object _miscData;
	public String _miscString;
	
	public String _strLastChannel;
	
	public int _iMediaPort;
	public Socket _sData;
	public OutputStream _osData;
	public InputStream _isData;
	
	public Socket _sControl;
	public OutputStream _osControl;
	public InputStream _isControl;
	
	PerChannel[] _channels;
		
	/**
	 * A cached record is reused only if it was made for the same driver class; otherwise a fresh
	 * record replaces it in the map. So two drivers alternating on one URL root each get new state
	 * every time.
	 */
	static synchronized public HostInfo getHostInfo(String strUrlRoot, Class clzDriver) {
		if (g_mapHostInfos == null)
			g_mapHostInfos = new HashMap<String,HostInfo>();

		HostInfo output = g_mapHostInfos.get(strUrlRoot);
		if (output != null && output._clzDriver != clzDriver)
			output = null;
		
		if (output == null) {
			output = new HostInfo();
			output._clzDriver = clzDriver;
			g_mapHostInfos.put(strUrlRoot, output);
		}
		
		return output;
	}
	
	public void closeControl() {
		CloseUtils.close(_isControl);
		_isControl = null;
		CloseUtils.close(_osControl);
		_osControl = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
	
	public void closeData() {
		CloseUtils.close(_isData);
		_isData = null;
		CloseUtils.close(_osData);
		_osData = null;
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	/**
	 * Setting _channels to null makes the next getPerChannel call allocate a fresh set of
	 * channels.
	 */
	public void close() {
		closeData();
		closeControl();
		_channels = null;
	}
	
	static synchronized public void clear(String strUrlRoot) {
		if (g_mapHostInfos != null) {
			HostInfo hostInfo = g_mapHostInfos.get(strUrlRoot);
			if (hostInfo != null)
				hostInfo.close();
			g_mapHostInfos.remove(strUrlRoot);
		}
	}

	static synchronized public void clear() {
		if (g_mapHostInfos != null) {
			for (String strKey: g_mapHostInfos.keySet()) {
				HostInfo hostInfo = g_mapHostInfos.get(strKey);
				hostInfo.close();
			}
			g_mapHostInfos.clear();
		}
	}

	/**
	 * Keys are collected first and removed after the loop, because removing from the map while
	 * iterating its keySet would throw ConcurrentModificationException. For example, with a max
	 * age of 60000, a record created 61 seconds ago is closed and removed.
	 */
	static synchronized public void clearOld(long lMaxAgeMillis) {
		long lCurr = System.currentTimeMillis();
		if (g_mapHostInfos != null) {
			ArrayList<String> arrRemoveKeys;
			arrRemoveKeys = new ArrayList<String>();
			for (String strKey: g_mapHostInfos.keySet()) {
				HostInfo hostInfo = g_mapHostInfos.get(strKey);
				if (lCurr - hostInfo._createdMillis > lMaxAgeMillis) {
					hostInfo.close();
					arrRemoveKeys.add(strKey);
				}
			}
			
			for (String strKey: arrRemoveKeys) {
				g_mapHostInfos.remove(strKey);
			}
		}
	}
	
	/**
	 * The array is sized by iMaxChannels on the first call only. Later calls keep that size
	 * whatever they pass, and a channel index at or beyond it returns null.
	 */
	public PerChannel getPerChannel(int iMaxChannels, int iChannel) {
		PerChannel output = null;
		if (_channels == null) {
			_channels = new PerChannel[iMaxChannels];
			for (int i = 0; i < iMaxChannels; ++i)
				_channels[i] = new PerChannel();
		}
		
		if (_channels.length > iChannel) {
			output = _channels[iChannel];
		}
		
		return output;
	}
}

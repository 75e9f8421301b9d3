/*
 * Each instance handles exactly one scan: the constructor opens the connection,
 * onMediaScannerConnected asks for _strPath to be scanned, and onScanCompleted closes the
 * connection again.
 */
package com.selberio.neteyeFree;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Connects to the media scanner, has it scan one path so it shows in the gallery, then
 * disconnects.
 */
public class MediaScannerConnectionClientImpl implements MediaScannerConnection.MediaScannerConnectionClient {
	final String _strPath;
	final String _strMimeType;
	final MediaScannerConnection _connection;

	public MediaScannerConnectionClientImpl(Context context, String strPath, String strMimeType) {
		_strPath = strPath;
		_strMimeType = strMimeType;
		_connection = new MediaScannerConnection(context, this);
		// Called last, once both fields are set, because the connected callback reads them.
		_connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		_connection.scanFile(_strPath, _strMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		_connection.disconnect();
	}
}

/*
 * Drives a network camera over HTTP. getBitmap resolves the real URL root once through a
 * 302-redirect lookup and then reads frames from a persistent MJPEG stream. After the stream
 * yields no image, it switches for good to single snapshot requests. The stream socket and its
 * input stream are shared fields: getBitmap opens them lazily and lostFocus tears them down. The
 * pan, preset, relay and extra-button methods send authenticated requests to fixed paths under the
 * resolved root, so they depend on getBitmap having set that root first.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraEasyNF2611B extends CameraInterface.Stub
{
	static final String TAG = CameraEasyNF2611B.class.getSimpleName();
	
	static final int CAPABILITIES = 525;

	/**
	 * The username fills %1$s and the password fills %2$s, so credentials travel in the query
	 * string as well as being passed to the request helpers.
	 */
	static final String URL_PATH_IMAGE = "/snapshot.cgi?user=%1$s&pwd=%2$s";
	static final String URL_PATH_MJPEG = "/videostream.cgi?user=%1$s&pwd=%2$s";
	static final byte[] END_MARKER = {(byte)0xFF, (byte)0xD9, 0, 0};
	
	/**
	 * Stays null until a redirect lookup succeeds, and getBitmap retries the lookup on each call
	 * while it is null.
	 */
	String _strRealUrlRoot;
	
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Starts true and is cleared once the stream gives no image; no shown code sets it back.
	 */
	boolean _bUseMjpeg = true;
	
	public static final String CAMERA_EASYN_F2_611B = "EasyN F2-611B";
	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraEasyNF2611B(CameraProviderInterface provider, String strUrlRoot,
			String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

		if (_strRealUrlRoot == null)
			output = null;
		else
		{
			if (!_bUseMjpeg)
			{
				// Closes any stream left open from before the fallback, so snapshot mode holds no
				// socket.
				lostFocus();
				String strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, 
						getUsername(), getPassword());
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), 
						getPassword(), iScaleDown);
			}
			else 
			{
				// Opens a connection only when none is held. A failure leaves _s null, which skips
				// the read and lets the snapshot fallback below run.
				if (_s == null)
				{
					String strUrl = _strRealUrlRoot + String.format(URL_PATH_MJPEG, 
							getUsername(), getPassword());
					try
					{
						_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
								null, WebCamUtils.READ_TIMEOUT, null, true );
						_is = _s.getInputStream();
					}
					catch (Exception e)
					{
						Log.d(TAG, "create mjpeg connection failed", e);
					}
				}
				if (_s != null)
				{
					int iScaleDown = getScaleState().getScaleDown(bIsVisible);
					try 
					{
						output = WebCamUtils.readBitmapFromInputStream(_is, 
								false, iScaleDown, END_MARKER, null, -1);
					}
					catch (Exception e)
					{
						
					}
	
					// Dropping the stream when hidden, failed or interrupted makes the next
					// visible call open a fresh connection instead of reading a stale one.
					if (!bIsVisible || output == null || Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}
				}
				// fall back to single snapshots when the mjpeg stream gives no image
				if (output == null && _bUseMjpeg && !Thread.currentThread().isInterrupted())
				{
					_bUseMjpeg = false;
					output = getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
				}
			}
		}
		return output;
	}
	
	@Override
	public void lostFocus()
	{
		// Both fields are nulled after closing so getBitmap's null check reopens the stream.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		return true;
	}

	@Override
	public boolean gotoPreset(int iPreset)
	{
		// The preset number is appended as is, e.g. preset 3 gives "/PTZ+Position03".
		String strUrl = _strRealUrlRoot + "/PTZ+Position0" + iPreset;
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		boolean output = false;
		String strUrl = null;
		switch (pan)
		{
			case Left:
				strUrl = _strRealUrlRoot + "/PTZ+left";
				break;
			case Right:
				strUrl = _strRealUrlRoot + "/PTZ+right";
				break;
			case Up:
				strUrl = _strRealUrlRoot + "/PTZ+up";
				break;
			case Down:
				strUrl = _strRealUrlRoot + "/PTZ+down";
				break;
		}
		if (strUrl != null)
		{
			downCmdStart();
			WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			output = true;
			downCmdEnd(output);
		}
		return output;
	}

	@Override
	public boolean panKeyUp(PanDirection pan)
	{
		upCmdStart(50);
		
		String strUrl = _strRealUrlRoot + "/PTZ+stop";
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		// bOn true sends setgpioa29value=1, false sends 0; iRelay does not affect the URL.
		String strUrl = _strRealUrlRoot + 
				"/cgi-bin/almevent.cgi?channel=0&alarmgpioin=1&setgpioa29value=" +
				(bOn ? "1" : "0");
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
	
	/**
	 * Array order fixes which label each button index maps to when looked up through
	 * ExtraButtons.getExtraButtonLabel.
	 */
	static final EXTRA_LABEL[] g_extraLabels =
	{
		EXTRA_LABEL.PAN_HORZ,
		EXTRA_LABEL.PATROL,
		EXTRA_LABEL.STOP,
	};

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		return ExtraButtons.getExtraButtonLabel(g_extraLabels, buttonIndex);
	}
	
	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extra)
	{
		String strUrl = null;
		switch (extra)
		{
			case PAN_HORZ:
				strUrl = _strRealUrlRoot + "/PTZ+leftright";
				break;
				
			case PATROL:
				strUrl = _strRealUrlRoot + "/PTZ+auto";
				break;
				
			case STOP:
				strUrl = _strRealUrlRoot + "/PTZ+stop";
				break;

		}
		// Every branch above supplies a path, and each key press sends one request and reports
		// true without checking the reply.
		WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		return true;
	}
}

/*
 * Fetches camera frames either as one JPEG per request or from a kept-open MJPEG stream.
 * Subclasses supply the two URLs through getJpegUrl and getMjpegUrl. getPaths resolves them once
 * into the _bUse flags. getBitmapInternal then picks a mode from those flags and from exclusive
 * control. The MJPEG socket and stream live across getBitmap calls until lostFocus closes them. If
 * a brand-new stream yields no frame, MJPEG is switched off for good in favour of JPEG.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;

public abstract class CameraStubMjpeg extends CameraInterface.Stub 
{
	InputStream _is;
	
	byte[] endMarker;
	
    WebCamUtils.CreateSocketResponse _s;

	/**
	 * Boxed Booleans where null means not yet resolved. getPaths fills each only once, so the URLs
	 * resolved on the first call stay for the life of the object.
	 */
	Boolean _bUseJpeg, _bUseMjpeg;
	
	String _strJpegUrl, _strMjpegUrl;
	
	protected List<Header> _headers;
	
	byte[] END_MARKER;
	
	protected boolean _bParseMjpegEvenIfTextHtml;
	
	{
		// Set in an instance initializer, so it is in place before any constructor body runs. It
		// is passed with the response headers to CameraUtils.getEndMarkerFromHeaders.
		END_MARKER = END_MARKER_BINARY;
	}

	public CameraStubMjpeg(CameraProviderInterface cpi,
			String strUrlRoot, 
			String strUsername, 
			String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	/**
	 * Both default to null, and a null URL marks that transport as unavailable in getPaths.
	 */
	protected String getJpegUrl(int iScreenWidth, int iScreenHeight, boolean bInProgramControl) {return null;}

	protected String getMjpegUrl(int iScreenWidth, int iScreenHeight, boolean bInProgramControl) {return null;}
	
	protected void getPaths(int iScreenWidth, int iScreenHeight, boolean bInProgramControl)
	{
		if (_bUseJpeg == null)
		{
			_strJpegUrl = getJpegUrl(iScreenWidth, iScreenHeight, bInProgramControl);
			_bUseJpeg = (_strJpegUrl != null);
		}
		if (_bUseMjpeg == null)
		{
			_strMjpegUrl = getMjpegUrl(iScreenWidth, iScreenHeight, bInProgramControl);
			_bUseMjpeg = (_strMjpegUrl != null);
		}
	}
	
	// uses the mjpeg stream when visible (or when there is no jpeg url), otherwise single jpegs
	private Bitmap getBitmapInternal(int iScreenWidth, int iScreenHeight, boolean bHaveExclusiveControl) 
	{
		// A non-null frame from getLastFrameFromAudioFfmpeg is returned at once and skips both
		// HTTP paths.
		Bitmap bmOutput = getLastFrameFromAudioFfmpeg(); ///TODO: allow interrupt?
		if (bmOutput != null) ///TODO: attempt again if less than 1 sec old?
		{
			return bmOutput;
		}

		getPaths(iScreenWidth, iScreenHeight, bHaveExclusiveControl);
		
		// Groups as (exclusive && mjpeg) || !jpeg. For example, with both URLs and no exclusive
		// control the JPEG branch runs. With no JPEG URL, MJPEG is used even without exclusive
		// control.
		if (bHaveExclusiveControl && _bUseMjpeg || !_bUseJpeg)
		{
			if (_bUseMjpeg)
			{
				// Only a failure on a connection opened in this call triggers the JPEG fallback
				// below.
				boolean bNewConnection = _is == null;
				if (_is == null)
				{
					try
					{
						_s = WebCamUtils.createSocketResponse(_strMjpegUrl,
								getUsername(), 
								getPassword(), _headers, WebCamUtils.READ_TIMEOUT, null, true);
						_is = _s.getInputStream();


						List<Header> headers = _s.getResponseHeadersMap();
						// A text/html reply is closed at once, leaving _is null so no frame is
						// read, unless a subclass sets _bParseMjpegEvenIfTextHtml.
						boolean bHtml = !_bParseMjpegEvenIfTextHtml && StringUtils.equals(_s.getContentType(), "text/html");
						if (bHtml)
						{
							lostFocus();
						}
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER);
					}
					catch (Exception ex)
					{
						if (true)
						{
							Log.d(TAG, "create mjpeg connection failed", ex);
						}
						lostFocus();
					}
				}
				if (_is != null)
				{
					int iScaleDown = getScaleState().getScaleDown(bHaveExclusiveControl);

					try
					{
						bmOutput = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
					}
					catch (Exception ex)
					{
						bmOutput = null;
					}
					// The stream stays open between calls only after a good frame under exclusive
					// control. Otherwise it is closed and the next call reconnects.
					if (!bHaveExclusiveControl || bmOutput == null || Thread.currentThread().isInterrupted())
					{
						lostFocus();
					}
				}
				// Turns MJPEG off and retries once. With _bUseJpeg true and _bUseMjpeg false, the
				// recursive call takes the JPEG branch, so it cannot recurse again.
				if (bmOutput == null && bNewConnection && _bUseJpeg)
				{
					_bUseMjpeg = false;
					if (!Thread.currentThread().isInterrupted())
					{
						bmOutput = getBitmapInternal(iScreenWidth, iScreenHeight, bHaveExclusiveControl);
					}
				}
			}
			else
			{
				bmOutput = null;
			}
		}
		else if (_bUseJpeg)
		{
			// JPEG mode drops any open MJPEG stream first.
			lostFocus();
			int iScaleDown = getScaleState().getScaleDown(bHaveExclusiveControl);
			bmOutput = WebCamUtils.loadWebCamBitmapManual(_strJpegUrl, 
					getUsername(), getPassword(), iScaleDown, 
					null, _headers);
		}

		return bmOutput;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bHaveExclusiveControl) 
	{
		return getBitmapInternal(iScreenWidth, iScreenHeight, bHaveExclusiveControl);
	}

    @Override
    public void lostFocus() 
	{
    	CloseUtils.close(_is);
		_is = null;
		
		WebCamUtils.close(_s);
		_s = null;
	}
    
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// Passes fixed 320x240 without exclusive control. These values only matter if no earlier
		// call has resolved the paths, since getPaths caches.
		getPaths(320, 240, false);
		return _bUseJpeg && _bUseMjpeg;
	}
    

}

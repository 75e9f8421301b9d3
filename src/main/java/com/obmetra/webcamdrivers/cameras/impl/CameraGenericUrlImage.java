/*
 * Fetches frames from an arbitrary HTTP URL, either from a continuing MJPEG stream or as one image
 * per request, and can hand the URL to a more specific driver. The constructor decides what it can
 * up front: image extensions rule out MJPEG, and a refreshrate query parameter sets a delay
 * between frames. getBitmap tries MJPEG while m_bUseMjpeg is null or true, peeking after the first
 * frame to see whether more bytes follow. Once the flag is false it loads single images instead.
 * lostFocus closes the shared stream and response so that the next MJPEG call reopens them.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ParamUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;

public class CameraGenericUrlImage extends CameraInterface.Stub
{
	static final int			CAPABILITIES				= 1;

	/**
	 * Three states: null means not yet known, true means MJPEG streaming, false means single-image
	 * mode; once false it stays false for this object.
	 */
	Boolean						m_bUseMjpeg					= null;

	/**
	 * Response and its stream stay open between calls in MJPEG mode; null means no open
	 * connection.
	 */
	WebCamUtils.CreateSocketResponse _s						= null;
	InputStream					_is							= null;
	/**
	 * End marker found for the current connection, passed to every frame read on it.
	 */
	byte[]						endMarker;
	/**
	 * Time of the last frame returned, used for refresh pacing; starting at 0 means the first call
	 * never sleeps.
	 */
	long _lLastUpdate;
	/**
	 * Seconds between frames, or -1 when pacing is off.
	 */
	int _iRefreshRate			= -1;

	public CameraGenericUrlImage(CameraProviderInterface cp, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cp, strUrlRoot, strUsername, strPassword);

		/*
		 * If the url contains one of these, then we don't even need to try mjpeg at all.
		 */
		if (m_strUrlRoot.contains(".gif") || m_strUrlRoot.contains(".png") ||
				m_strUrlRoot.contains(".tif"))
		{
			m_bUseMjpeg = false;
		}
		
		// Example: "?refreshrate=2" gives 2 seconds and "refreshrate=30" is capped at 10; a value
		// that is not a number gives -1, and it or 0 leaves pacing off.
		String strRefreshRate = ParamUtils.getParameterValue(m_strUrlRoot, "refreshrate");
		if (strRefreshRate != null)
		{
			_iRefreshRate = StringUtils.toint(strRefreshRate, -1);
			_iRefreshRate = Math.min(_iRefreshRate, 10);
		}
		
		getScaleState().setInitialScaleDown(2, 4);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmpOut = null;

		/* do we need to sleep some? */
		if (_iRefreshRate > 0)
		{
			// Example: refresh rate 2 and the last frame 500 ms ago gives a 1500 ms sleep; an
			// interrupt during the sleep returns null without touching the connection.
			long lDuration = System.currentTimeMillis() - _lLastUpdate;
			if (lDuration < 1000 * _iRefreshRate)
			{
				long iSleep = 1000 * _iRefreshRate - lDuration;
				ThreadUtils.sleep(iSleep);
				if (Thread.currentThread().isInterrupted())
					return (null);
			}
		}

		String strUrl = getUrlRoot();

		/*
		 * If m_bUseMjpeg is not yet known, read the stream as mjpeg and check whether more data follows the first
		 * image. A content length or an exception switches to single image mode.
		 */
		int iScale = getScaleState().getScaleDown(bIsVisible);
		if (m_bUseMjpeg == null || m_bUseMjpeg)
		{
			// Only a failure on a connection opened in this call triggers the single-image retry
			// below.
			boolean bNewConn = (_is == null);
			int iContentLength = -1;
			if (_is == null)
			{
				try
				{
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(),
							WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, null, true);
					_is = _s.getInputStream();

					/*
					 * if the jpg with this server has an end marker, then determine it from the mjpeg headers
					 */
					List<Header> listHeaders = _s.getResponseHeadersMap();
					endMarker = CameraUtils.getEndMarkerFromHeaders(listHeaders, END_MARKER_BINARY);

					iContentLength = _s.getContentLength();

					// A positive content length means a single body, so later calls use
					// single-image mode, but this response is still decoded because _is is open.
					if (iContentLength > 0)
						m_bUseMjpeg = false;
				} catch (Exception e)
				{
					Log.d(TAG, "create mjpeg connection failed", e);
					// With _is still null nothing is read, bmpOut stays null, and the retry below
					// loads a single image.
					m_bUseMjpeg = false;
				}
			}

			/*
			 * if mjpeg stream?
			 */
			if (_is != null)
			{
				try
				{
					// The content length is -1 on a reused connection, since it is only set when
					// the connection opens.
					bmpOut = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScale,
								endMarker, null, iContentLength);
					if (bmpOut != null && m_bUseMjpeg == null)
					{
						try
						{
							// Mark and reset peek one byte so the next frame stays in the stream;
							// a byte means more frames follow, end of stream means a single image,
							// and an exception from mark or reset also picks single-image mode.
							_is.mark(1);
							int ch = _is.read();
	
							/* if we got whatever - not a -1 then we know we can use this mode otherwise, it's a single bitmap */
							m_bUseMjpeg = (ch >= 0);
	
							_is.reset();
						} catch (Exception e)
						{
							/* use non-mjpeg mode */
							m_bUseMjpeg = false;
						}
					}
				} catch (Exception e)
				{
					Log.d(TAG, "read mjpeg bitmap failed", e);
				}
			}
			
			/* slow refresh should disconnect right away */
			if (bmpOut == null || _iRefreshRate > 2)
				lostFocus();

			/* retry if the first try */
			if (bmpOut == null && bNewConn)
			{
				// The retry takes the single-image branch because the flag is now false, so the
				// recursion is one level deep.
				m_bUseMjpeg = false;
				
				if (!Thread.currentThread().isInterrupted())
					return (getBitmap(iScreenWidth, iScreenHeight, bIsVisible));
			}

			if (bmpOut != null)
				_lLastUpdate = System.currentTimeMillis();
		}
		else
		{
			// Closes any leftover MJPEG connection, then loads one image per call.
			lostFocus();
			bmpOut = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), 
						getPassword(), iScale);
			if (bmpOut != null)
				_lLastUpdate = System.currentTimeMillis();
		}

		return (bmpOut);
	}

	@Override
	public void lostFocus()
	{
		// Both fields are nulled so the next MJPEG call opens a fresh connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	/**
	 * Returns null when no pattern matches or parsing the URL throws, and the caller then falls
	 * back to this class.
	 */
	static CameraInterface findSpecificDriverIfPossible(String strCameraMakeModel, String strUrlRoot, String strUsername,
			String strPassword, String strCamInstance)
	{
		CameraInterface pi = null;

		try
		{
		/* a resonable guess */
		if (strUrlRoot.startsWith("mmsh://") || strUrlRoot.endsWith(".asf")
					|| strUrlRoot.startsWith("rtsp://"))
			{
				/*
				 * Use the generic RTSP provider for video streams handled by ffmpeg.
				 */
				CameraProviderInterface cp = CameraFactory.getSingleton().getProvider(" Generic RTSP over UDP");
				// The provider is looked up by the display name that CameraGenericUrlRtsp
				// declares.
				pi = new CameraGenericUrlFfmpeg(cp, strUrlRoot, strUsername, strPassword);
			}

			if (pi == null)
			{
				URL url = new URL(strUrlRoot);
				String strPath = url.getPath();
				if (strPath != null)
				{
					String strQuery = url.getQuery();
					String strBaseUrl = strUrlRoot.substring(0, strUrlRoot.indexOf(strPath));
					if (strPath.startsWith("/axis-cgi/") || strPath.startsWith("/mjpg/video.mjpg"))
					{
						/* no query, or a resolution other than 704x576 */
						if (strQuery == null || (strQuery.contains("resolution=") && !strQuery.contains("704x576")))
						{
							CameraProviderInterface ct = CameraFactory.getSingleton().getProvider("Axis Web Cam");
							pi = new CameraAxis(ct, strBaseUrl, strUsername, strPassword);
						}
					}

					if (pi == null)
					{
						if (strPath.startsWith("/nphMotionJpeg") || strPath.startsWith("/SnapshotJPEG"))
						{
							CameraProviderInterface ct = CameraFactory.getSingleton().getProvider("Panasonic BL Series");
							pi = new CameraPanasonicBlKxSeries(ct, strBaseUrl, strUsername, strPassword);
						}
					}

					if (pi == null)
					{
						// The two Canon checks compare lowercased paths; the Axis, Panasonic and
						// Sony checks are case-sensitive.
						if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getoneshot"))
						{
							CameraProviderInterface ct = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
							pi = new CameraCanonSharedCam(ct, strBaseUrl, strUsername, strPassword);
						}
					}

					if (pi == null)
					{
						if (strPath.toLowerCase().startsWith("/-wvhttp-01-/getstillimage"))
						{
							CameraProviderInterface ct = CameraFactory.getSingleton().getProvider("Canon Public WebCam");
							pi = new CameraCanonSharedCam(ct, strBaseUrl, strUsername, strPassword).useGetStillImage();
						}
					}

					if (pi == null)
					{
						// Sony is picked for /oneshotimage.jpg, or for an /image path whose query
						// contains speed=.
						if (strPath.startsWith("/oneshotimage.jpg") ||
								(strPath.startsWith("/image") && strQuery != null &&
									strQuery.contains("speed=")))
						{
							CameraProviderInterface ct = CameraFactory.getSingleton().getProvider("Sony Web Cam");
							pi = new CameraSony(ct, strBaseUrl, strUsername, strPassword);
						}
					}
				}
			}
		} catch (Exception e)
		{
			Log.e(TAG, "exception trying to determine better driver for generic url", e);
		}

		return (pi);
	}

	public static final String	CAMERA_MAKE_MODEL	= " Generic URL (e.g. http://x.com/image.jpg)";

	public static class CameraProvider extends CameraProviderInterface.Stub
	{
		@Override
		public String getCategory()
		{
			return (" Generic URL");
		}

		@Override
		public String getCameraMakeModel()
		{
			return (CAMERA_MAKE_MODEL);
		}

		@Override
		public boolean supportsCamera(String strMakeModel)
		{
			// True when the given name is a trailing part of CAMERA_MAKE_MODEL, so the full name
			// also matches without its leading space.
			return (CAMERA_MAKE_MODEL.endsWith(strMakeModel));
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance)
		{
			assert (supportsCamera(strCameraMakeModel));

			/* try a more specific driver first */
			CameraInterface pi = findSpecificDriverIfPossible(strCameraMakeModel, strUrlRoot, strUsername, strPassword,
					strCamInstance);
			if (pi == null)
				pi = new CameraGenericUrlImage(this, strUrlRoot, strUsername, strPassword);

			return (pi);
		}

		@Override
		public String getComment()
		{
			return "Enter the full URL to an image or mjpeg stream (eg. http://x.com:9000/image.jpg). Add 'refreshrate' parameter to slow update (eg. '.../image.jpg?refreshrate=2' for 2 second updates).";
		}

		@Override
		public boolean hasCapability(int iCheckCapability)
		{
			return (CameraCapability.hasCapability(CAPABILITIES, iCheckCapability));
		}

		public PROTOCOL getProtocol()
		{
			return PROTOCOL.GENERIC_URL;
		}

	}
}

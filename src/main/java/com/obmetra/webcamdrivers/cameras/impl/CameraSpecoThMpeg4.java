/*
 * Fetches single frames from a DVR over HTTP using a login session shared per host. Once the real
 * root URL is resolved, getBitmap gets a session ID from getThreadId and opens the live stream
 * with that ID. It then reads up to five packets through getVideoPacketLength, decoding each as
 * JPEG or with the MPEG-4 decoder until one yields a bitmap. The session key lives in the HostInfo
 * shared by all instances of this class for the same root URL, and every access to it is
 * synchronized on that object. After that point each getBitmap call ends in logout, which closes
 * the stream and sends the logout request, so each frame uses a new login and connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSpecoThMpeg4 extends CameraInterface.Stub {

	public static final String CAMERA_SPECO_TN_MPEG4 = "Speco Tech TN(mpeg4) DVR";
	
	static final int CAPABILITIES = 17;
	
	/**
	 * Root URL after following any HTTP 302 redirect. It stays null until getBitmap resolves it,
	 * and getThreadId and logout build their URLs from it.
	 */
	String _strRealUrlRoot;
	
	
	/**
	 * Created lazily on the first MPEG-4 packet and reused afterwards. Which constructor is used
	 * depends on the header byte that matched.
	 */
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	/**
	 * Receive buffer of 102400 bytes, allocated once. A packet larger than its capacity is
	 * rejected, not grown into.
	 */
	ByteBuffer _bufSrc;
	/**
	 * Live stream connection. When it is null, getBitmap opens a new one; lostFocus resets it to
	 * null.
	 */
	WebCamUtils.CreateSocketResponse _s = null;

	public static final String CAMERA_DYNACOLOR_DYNAGUARD100 = "DynaColor DynaGuard 100";

	/**
	 * Paths relative to the resolved root. They are set in the constructor and replaced by
	 * subclasses before any request is made.
	 */
	String _strUrlLoginPath;
	String _strUrlVideoPath;
	String _strUrlLogoutPath;
	

	public CameraSpecoThMpeg4(CameraProviderInterface provider, String strUrlRoot,
		String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		_strUrlLoginPath = "/auth/login";
		_strUrlVideoPath = "/video.vdo";
		_strUrlLogoutPath = "/Forcekick.set";
		
		getScaleState().setInitialScaleDown(1, 1);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "Don't use admin account because only 1 admin accout is allowed online at a time.";
		}
	}

	/**
	 * Returns the cached session ID from the shared HostInfo, or logs in to get one, and returns
	 * null on failure. The login page is searched for the text between "ID=[" and the next "]": a
	 * page containing ID=[ab12] yields ab12, which is stored for later calls. Replies about
	 * another administrator or a full connection record an error code in the last URL response. A
	 * leader found at index 0 is handled like a missing one.
	 */
	String getThreadId() throws InterruptedException {
	
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		synchronized (hostInfo) {
			
			String strThreadId = hostInfo._strSessionKey;
			if (strThreadId == null) {
				
				String strUrl = _strRealUrlRoot + _strUrlLoginPath;
				String strHtml = WebCamUtils.loadWebCamTextManual(strUrl,
					this.getUsername(), this.getPassword(), 
					WebCamUtils.getFirefoxRequestHeader(), 
					15000);
			
				if (strHtml != null) {
					if (strHtml.contains("another administrator")) {
						WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
						strThreadId = null;
					} 
					else {
						String strLeader = "ID=[";
						int iStart = strHtml.indexOf(strLeader);
						if (iStart <= 0) {
							
							if (strHtml.contains("connecting full")) {
								WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
							}
							
							strThreadId = null;						
						} 
						else {
							
							iStart += strLeader.length();
							int iEnd = strHtml.indexOf(']', iStart);
							strThreadId = strHtml.substring(iStart, iEnd);
							hostInfo._strSessionKey = strThreadId;
						}
					}
				}
			}
			
			return strThreadId;
		}
	}
	
	/**
	 * Reads 32-byte headers until one announces a video payload and returns that payload's length,
	 * or -1. Up to 32 headers are tried per call. A header of the skip type has its announced
	 * length of bytes discarded and the loop moves on. A text reply logs out, and any other header
	 * not starting with 0x40 ends the call with -1.
	 */
	int getVideoPacketLength(InputStream is) throws IOException {
		final int HEADER_LEN = 32;
		
		
		int iRet = -1;
		byte[] buf = ResourceUtils.getReadBuf();
		for (int i=0; i<HEADER_LEN; ++i) {
			
			// A short read means the stream ended or failed, so logout drops both the connection
			// and the session.
			int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, HEADER_LEN);
			if (iRead < HEADER_LEN) {
				logout();
				return -1;
			}
			// Header bytes 4 to 7 form a little-endian length: bytes 10 27 00 00 (hex) give 10000.
			iRet = (buf[4] & 0xff) | ((buf[5] & 0xff) << 8) | ((buf[6] & 0xff) << 16) | ((buf[7] & 0xff) << 24);
			
			if (buf[0] == 0x3C && buf[13] == 0x41) {
				//text reply instead of a video packet
				logout();
				return -1;
			}
			else if (buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == 0x00 && buf[3] == (byte)0xF0) {
				ResourceUtils.skipBytes(is, iRet); //skip the buffer
			}
			else if (buf[0] != 0x40) {
				return -1;
			}
			else if (iRet != 0) {
				// A 0x40 header with a nonzero length is followed by a second 32-byte header,
				// which is read and dropped here. A zero length falls through to the next loop
				// pass.
				int iRead2 = ResourceUtils.readIntoBuffer(is, buf, 0, HEADER_LEN);
				if (iRead2 < HEADER_LEN) {
					return -1;
				}
				
				// The announced length includes the second header just consumed, so a length of
				// 10032 leaves 10000 payload bytes.
				iRet -= HEADER_LEN;			
				return iRet;
			}
		}
		
		return -1;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		
		// The redirect is resolved once per instance. If that fails, the call returns null without
		// touching the session or the connection.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
		
		if (_strRealUrlRoot == null)
			return null;
		
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		
		
		// Holding the host lock across login, streaming and logout stops other instances for the
		// same host from using or clearing the session in mid-frame. The locks taken in
		// getThreadId and logout reenter this same monitor.
		synchronized(hostInfo) {
			Bitmap bmp = null;
			try {
				String strThreadId = getThreadId();
				
				if (strThreadId == null)
					return null;
				
				boolean bNewConn = (_s == null);
				if (_s == null) {
					
					if (_bufSrc == null)
						_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(102400);
		
					// The channel comes from the camera instance and the session ID goes in
					// THREAD_ID: instance 2 gives action=live&ch2=1&THREAD_ID=ab12.
					String strUrl = _strRealUrlRoot + _strUrlVideoPath + "?action=live&ch" + getCamInstance() + "=1&THREAD_ID=" + strThreadId;
					
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), 
						null, 
						WebCamUtils.READ_TIMEOUT, 
						null,
						true);
					_s.getInputStream();
				}
				
				if (_s != null) {
					
					InputStream is = _s.getInputStream();
					int i = 0;
					// At most five packets are read per call, and a packet that decodes to no
					// bitmap moves the loop on to the next one.
					int iMax = 5;
					// i is already incremented inside the loop body
					while (i++ < iMax && !Thread.currentThread().isInterrupted()) {
					
						int iLength = getVideoPacketLength(is);
						
						if (iLength < 0)
							return null;
	
						// make sure a frame size woudn't be bigger than the buffer space we set aside for this purpose
						if (iLength > _bufSrc.capacity())
							return null;
						
						// Reading into the backing array lets the decoder see the same bytes
						// through _bufSrc, with iLength as the valid count.
						byte[] buf = _bufSrc.array();
						int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLength);
						if (iRead < 0)
							return null;
						
						int iScaleDown = this.getScaleState().getScaleDown(bIsVisible);
						
						//may be a jpeg at the begin
						if (buf[0] == (byte)0xFF) {
							bmp = WebCamUtils.decodeBitmapFromBuf(buf, iScaleDown);
						}
						else if (buf[2] == 0x01) { 
							if (_decoder == null)
								_decoder = new Mpeg4Utils.VideoDecoderWrapper();
							
							bmp = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
							if (bmp != null && bNewConn && i == 0) {
								continue;
							}
						}
						else if (buf[3] == 0x01) {
							
							if (_decoder == null)
								_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
							
							bmp = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
						}
						
						if (bmp != null) {
							
							break;
						}
					}
				}
			}
			catch (OutOfMemoryError err) {
				// On memory exhaustion the cached bitmaps are cleared and a collection is
				// requested. bmp stays null, and the finally block still logs out.
				LastBitmapCache.clearCache();
				
				System.gc();
				
				Log.e(TAG, "OutOfMemoryError", err);
			}
			catch (Exception e) {
				Log.d(TAG, "failed to get frame", e);
			}
			finally {
				
				// Logging out after every frame, whether it succeeded or not, releases the
				// session, so the next call starts with a fresh login.
				logout();
				
			}
			
			return bmp;
		}
	}
	
	@Override
	public void lostFocus() {
		// Closes the stream and discards decoder state but keeps the session. logout calls this
		// before releasing the session.
		WebCamUtils.close(_s);
		_s = null;
		
		if (_decoder != null)
			_decoder.discard();
	}

	@Override
	public void logout() {
		
		lostFocus();

		// The logout request is sent only while a session key is held. The key is cleared
		// afterwards whatever the reply, so the next getThreadId logs in again.
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized(hostInfo) {
		
			if (hostInfo._strSessionKey != null) {
				
				String strUrl = _strRealUrlRoot + _strUrlLogoutPath + "?ITSELF&THREAD_ID=" + hostInfo._strSessionKey + "&Logout=Logout";
				WebCamUtils.loadWebCamTextManual(strUrl, 
					this.getUsername(), this.getPassword(), 
					15000);
				
				hostInfo._strSessionKey = null;
			}
			
		}
	}
	
	
	
	
}

/*
 * Pulls one still frame from a DVR channel over a raw TCP protocol and decodes it to a Bitmap.
 * getBitmap logs in with a 48-byte credential packet and checks a 4-byte reply. It then skips a
 * fixed-length block and sends a 20-byte request whose bitmask selects the channel set by
 * setCamInstance. Finally it extracts one H.264 fragment and hands it to a decoder that is kept
 * across calls until logout discards it. Sessions to the same host are serialized by locking the
 * shared HostInfo object.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraMonopriceH264Dvr extends CameraInterface.Stub
{
	public static final String CAMERA_MONOPRICE_H264 = "MonoPrice H264 DVR";
	static final int CAPABILITIES = 17; 
	static final int DEFAULT_PORT = 2000;
	
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	static final String TAG = CameraMonopriceH264Dvr.class.getSimpleName();

	/**
	 * Request template; getBitmap copies it into the read buffer and then sets the channel bit in
	 * byte 18 or 19.
	 */
	static final byte[] PACKET1;

	static {
		PACKET1 = new byte[20];
		PACKET1[2] = 8;
		PACKET1[7] = 4;
	}
	
	int m_iCamInstance;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}		
		
		@Override
		public String getComment() {
			return "The default TCP Port is " + DEFAULT_PORT + ". This driver has issues multiple channels.";
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getPortLabel() {
			return "TCP Port";
		}
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
	}	

	public CameraMonopriceH264Dvr(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The instance setting is 1-based and the index here is 0-based; an unparsable value
		// defaults to 1, giving index 0.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	/**
	 * Limit passed to the H.264 extraction as the maximum bytes read before a NAL start.
	 */
	int MAX_BYTES_BEFORE_NAL_START = 4096;

	@Override
	public android.graphics.Bitmap getBitmap(int iScreenWidth,
			int iScreenHeight, boolean bIsVisible) {
		byte[] bb = null;
		byte[] buf;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
		
		Bitmap result = null;
		
		// The lock is held for the whole session, including the trailing pause, so requests to the
		// same DVR never interleave.
		synchronized (hostInfo) {

			boolean bPauseAfterwards = false;
		
			Socket s = null;

			try {
				
				ByteArrayOutputStream baBuf = ResourceUtils
						.getBaBuf();
				
				if (_decoder == null)
				_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);

				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				int iPort = url.getPort();
				// URLs without an explicit port use DEFAULT_PORT (2000).
				if (iPort < 0)
					iPort = DEFAULT_PORT;

				s = WebCamUtils.createSocketAndConnect(strIp, iPort, false,
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream is = s.getInputStream();
				OutputStream out = s.getOutputStream();

				// 48-byte login packet: username at offset 16, password at offset 32
				buf = ResourceUtils.getReadBuf();
				Arrays.fill(buf, 0, 48, (byte) 0);
				buf[3] = (byte) 0x80;
				buf[7] = 0x20;
				
				byte[] bs = getUsername().getBytes();
				System.arraycopy(bs, 0, buf, 16, bs.length);
				bs = getPassword().getBytes();
				System.arraycopy(bs, 0, buf, 32, bs.length);

				out.write(buf, 0, 48);
				int iToRead = 4;
				int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iToRead);
				// Fails unless all 4 reply bytes arrived and the fourth byte equals 0x81 as a
				// signed byte.
				if( iRead < iToRead || buf[3]!=-0x7f )
					return null;

				// The login has been accepted, so the finally block now waits 2.5 seconds before
				// the lock is released.
				bPauseAfterwards = true;
				
				// Discards a fixed 5848-byte block that follows the login reply.
				iToRead = 5848;
				iRead = ResourceUtils.skipBytes(is, iToRead);
				if( iRead < iToRead )
					return null;
				
				// Instance 3 gives index 2 and byte 19 = 0x04; instance 10 gives index 9 and byte
				// 18 = 0x02.
				System.arraycopy(PACKET1, 0, buf, 0, PACKET1.length);
				
				// channel selection bitmask
				if( m_iCamInstance < 8 )
					buf[19] = (byte)( 1 << m_iCamInstance );
				else
					buf[18] = (byte)( 1 << (m_iCamInstance - 8) );
				
				out.write(buf, 0, PACKET1.length);
				// The first reply chunk is read and dropped; only end of stream aborts here.
				int len = is.read(buf);
				if (len < 0)
					return null;

				if( !H264Utils.readAndWriteH264StillFragment(is, baBuf, MAX_BYTES_BEFORE_NAL_START, 0, (byte)0, (byte)0, (byte)0x9, (byte)0x1, 0x10) )
					return null;
				
				// The connection is closed before decoding, so it is not held open during the
				// decode step.
				CloseUtils.close(s);
				s = null;

				bb = baBuf.toByteArray();
				result = _decoder.decodeVideoFrame(bb,
						bb.length, iScreenWidth, iScreenHeight);
				// Frames at least half as tall as wide are cut by removeBottomHalfOfFrame; for
				// example 704x480 qualifies, since 960 >= 704.
				if( result != null && result.getHeight()*2 >= result.getWidth() )
					result = WebCamUtils.removeBottomHalfOfFrame(result, true);

			} catch (OutOfMemoryError e) {
				// On memory exhaustion the bitmap cache is cleared and a collection is requested,
				// and the result stays null.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", e);
			} catch (Exception e) {
				Log.d(TAG,"failed to get monoprice dvr image", e);
			}
			finally {
				CloseUtils.close( s );
				// pause after a session that got past login
				if( bPauseAfterwards )
					ThreadUtils.sleep(2500);
			}
		}

		return result;
	}

	@Override
	public void logout() {
		// Releases the decoder that getBitmap keeps between calls.
		if( _decoder!=null )
			_decoder.discard();
	}


	@Override
	public boolean canConnect( NetworkUtils.TcpPortProbeInfo tcppi )
	{
		// Reachability is probed against the DVR's default TCP port.
		return this.canConnectPort( tcppi, DEFAULT_PORT, false, false, true );
	}


}

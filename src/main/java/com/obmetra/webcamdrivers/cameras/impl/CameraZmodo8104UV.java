/*
 * Fetches single video frames from a DVR over a custom binary TCP protocol, using a control
 * connection and a separate data connection to the same host, with port 7777 as the default.
 * getBitmap picks between two paths. The older path, getBitmapOld, connects, logs in and selects a
 * channel on every call, captures an H.264 still into a temp file, converts it with the native
 * library and decodes the resulting bmp. The newer path keeps _sControl and _sData open between
 * calls, reads length-prefixed packets with getControlPacket and getDataPacket, and feeds NAL
 * units to a reused decoder. Both paths hold the per-host HostInfo lock, and disconnect tears the
 * session down.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraZmodo8104UV extends CameraInterface.Stub
{
	public static final String CAMERA_ZMODO_8104 = "Zmodo DVR-8104UV";
	public static final String CAMERA_TALOS_H264 = "Talos H.264 DVR";
	public static final String CAMERA_CCTVHOTDEALS_8108UV = "CCTVHotDeals 8108UV Server Port";
	public static final String CAMERA_VISORTECH_8008 = "VisorTech DVR-8008 Server Port";
	public static final String CAMERA_EDR_H116_SERVER = "EDR-H116 Server Port";
	
	/**
	 * Fixed request templates that are copied into the read buffer before sending; SET_CHANNEL has
	 * its byte at offset 10 replaced by the zero-based channel, while HEARTBEAT is written
	 * unchanged.
	 */
	final static byte[] DATA_HEADER = new byte[] {0x1e, 0, 2, 0, 1, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 2, 0};
	final static byte[] SET_CHANNEL = new byte[] {0x06, 0, 3, 0, 0x03, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	final static byte[] HEARTBEAT = new byte[] {0x1c, 0, 2, 0, 0x17, 0, 0, 0, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	final static String TAG = CameraZmodo8104UV.class.getSimpleName();
	
	final static int DEFAULT_PORT = 7777;
	final static int CAPABILITIES = 17;
	
	/**
	 * On the newer path these sockets persist across getBitmap calls; a non-null _sData is what
	 * marks the session as already set up, and disconnect clears both.
	 */
	Socket _sControl = null;
	Socket _sData = null;
	
	int m_iCamInstance;
	/**
	 * Created lazily together on the first frame read and then reused; the buffer's backing array
	 * receives each data packet's payload.
	 */
	ByteBuffer _bufSrc;
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	public CameraZmodo8104UV(CameraProviderInterface intProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(intProvider, strUrlRoot, strUsername, strPassword);
		// The normalized root is both the HostInfo lock key and, on the older path, the source of
		// the host and port.
		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		// Converts the 1-based channel string to a zero-based index, so "3" gives 2; a null or
		// empty string selects channel 0.
		m_iCamInstance = 0;
		if (strCamInstance != null && strCamInstance.length() > 0)
		{
			m_iCamInstance = StringUtils.toint(strCamInstance) - 1;
		}
	}
	
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bmp = null;
		
        // use the hostinfo lock so only one connection per host is active at a time
        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (info)
        {
	    	String strRawFilepath, strBitmapFilepath;
	    	String strTempBmpFilename = null;
	    	Socket sControl = null, sData = null;
	    	try
	    	{
	    		byte buf[] = ResourceUtils.getReadBuf();
	    		
	    		URL url = new URL(m_strUrlRoot);
	    		String strIp = url.getHost();
	    		int iPort = url.getPort();
	    		if (iPort < 0)
	    			iPort = DEFAULT_PORT;
	    		
	    		sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	    		InputStream is = sControl.getInputStream();
	    		OutputStream out = sControl.getOutputStream();
	    		// login
	    		Arrays.fill(buf, 0, 36, (byte)0);
	    		buf[0] = 0x03;
	    		buf[2] = 0x02;
	    		buf[8] = 0x04;
	    		buf[16] = 0x10;
	    		byte[] bytes = getUsername().getBytes();
	    		System.arraycopy(bytes, 0, buf, 20, bytes.length);
	    		bytes = getPassword().getBytes();
	    		System.arraycopy(bytes, 0, buf, 28, bytes.length);
	    		
	    		out.write(buf, 0, 36);
	    		int iRead = is.read(buf); 
	    		// The login is treated as accepted only if the reply has at least 20 bytes and a
	    		// non-zero byte 16; otherwise no data socket is opened and null is returned.
	    		if (iRead >= 20)
	    		{
	    			if (buf[16] != 0)
	    			{
	    				sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	    				InputStream isData = sData.getInputStream();
	    				OutputStream osData = sData.getOutputStream();
	    				
	    				System.arraycopy(DATA_HEADER, 0, buf, 0, DATA_HEADER.length);
	    				osData.write(buf, 0, DATA_HEADER.length);
	    				// not sure what this contains
	    				isData.read(buf);
	    				// don't know what this contains, so just ignore any data received
	    				is.read(buf);
	    				
	    				System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
	    				buf[10] = (byte)m_iCamInstance;
	    				out.write(buf, 0, SET_CHANNEL.length);
	    				iRead = is.read(buf);
						if (iRead >= 0)
						{
		    		    	// The borrowed name is the base for both the .raw and .bmp files and
		    		    	// is handed back in the outer finally even if a later step fails.
		    		    	strRawFilepath = strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
		    		    	strRawFilepath += ".raw";
		    		    	OutputStream osRaw = new FileOutputStream(strRawFilepath);
		    		    	try
		    		    	{
		    		    		// The still fragment is capped at 40000 bytes, and the same 0 flag
		    		    		// goes to both the reader and the native converter.
		    		    		int iMaxSize = 40000, iRetrievePng = 0;
		    		    		boolean bSuccess = H264Utils.readAndWriteH264StillFragment(isData, osRaw, iMaxSize, iRetrievePng);
		    		    		if (bSuccess)
		    		    		{
				    		    	// Closing the raw stream before conversion means the native
				    		    	// code sees the complete file, and nulling the references
				    		    	// keeps the finally blocks from closing them again.
				    		    	CloseUtils.close(osRaw); osRaw = null;
				    		    	CloseUtils.close(sData); sData = null;
				    		    	CloseUtils.close(sControl); sControl = null;
				    		    	// write raw data to bitmap
				    		    	strBitmapFilepath = strTempBmpFilename + ".bmp";
				    		    	File fBitmap = new File(strBitmapFilepath);
				    		    	// Removing a stale bmp means the exists() check below can only
				    		    	// see output from this conversion.
				    		    	fBitmap.delete();
				    		    	BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
				    		    	// Conversions from every instance run one at a time under the
				    		    	// WebCamUtils class lock.
				    		    	synchronized (WebCamUtils.class)
				    		    	{
					    		    NativeLib nativeLib = NativeLib.getNativeLib();
					    		    
				    		    	int iRetCode = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, iRetrievePng);
				    		    	if (iRetCode == 0)
				    		    	{
			    		    			if (fBitmap.exists())
				    		    		{
			    		    				bmp = BitmapFactory.decodeFile(strBitmapFilepath, options);
			    		    			}
			    		    		}
				    		    }

		    		    		}
		    		    	}
		    		    	finally
		    		    	{
		    		    		CloseUtils.close(osRaw);
		    		    	}
	    		    	}
	    			}
	    		}
	    	}
	    	catch (OutOfMemoryError err)
	    	{
	    		LastBitmapCache.clearCache();
	    		System.gc();
	    		Log.e(TAG, "OutOfMemoryError", err);
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.d(TAG, "failed to get zmodo image", ex);
	    	}
	    	finally
	    	{
	    		CloseUtils.close(sData);
	    		CloseUtils.close(sControl);
	    		// Returned on every exit path, so the pool gets the name back even after an
	    		// exception.
	    		if (strTempBmpFilename != null)
	    			H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
	    	}
	    	return bmp;
        }
	}
	
	/**
	 * Reads a 16-byte header whose first 4 bytes are a little-endian type, then a 4-byte
	 * little-endian length, then that many payload bytes into bufSrc. It returns the payload
	 * length, or a negative code: -1 for a short header, -3 for a short length, -9 if the payload
	 * is too big, -10 for a short payload, and -2 for a type mismatch. An expected type of -1
	 * accepts any type.
	 */
	int getControlPacket(InputStream is, int iExpectType, byte[] bufSrc) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 16);
		if (iRead < 16)
		{
			return -1;
		}
    	int iType = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
    	
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
		if (iRead < 4)
		{
			return -3;
		}
		
		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
		if (iLength > bufSrc.length)
		{
			return -9;
		}
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		if (iRead < iLength)
		{
			return -10;
		}
		
		// The type is checked only after the payload has been consumed, so a mismatch still leaves
		// the stream positioned at the next packet.
		if (iType != iExpectType && iExpectType != -1)
		{
			return -2;
		}
		
		return iLength;
	}
	
	/**
	 * The framing is the same as in getControlPacket, but the header type is ignored and the
	 * length field counts 4 bytes that are not read. For example, a field of 1040 gives 1036, then
	 * 12 more header bytes are skipped, leaving 1024 payload bytes read into bufSrc.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 16);
		if (iRead < 16)
		{
			return -1;
		}
		
		iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
		if (iRead < 4)
		{
			return -3;
		}

		int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0) - 4;
		
		// skip 12 extra header bytes
		if (iLength > 12)
		{
			iRead = ResourceUtils.skipBytes(is, 12);
			if (iRead < 12)
			{
				return -4;
			}
			iLength -= iRead;
		}
		if (iLength > bufSrc.length)
		{
			return -9;
		}
		iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
		if (iRead < iLength)
		{
			return -10;
		}
		
		return iLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		// The older per-call path is used when the global flag is off or option 32 is set.
		if (!H264Utils.g_bUseNewerQseeCode || isOptionSet(32))
		{
			return getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
        // use the hostinfo lock so only one connection per host is active at a time
        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (info)
        {
        	Bitmap bmp = null;
        	int iStatus = -1;
	    	try
	    	{
	    		if (_sData == null)
	    		{
	    			_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		    		InputStream is = _sControl.getInputStream();
		    		OutputStream out = _sControl.getOutputStream();
	    			
		    		byte buf[] = ResourceUtils.getReadBuf();
		    		// login
		    		Arrays.fill(buf, 0, 36, (byte)0);
		    		buf[0] = 0x03;
		    		buf[2] = 0x02;
		    		buf[8] = 0x04;
		    		buf[16] = 0x10;
		    		byte[] bytes = getUsername().getBytes();
		    		System.arraycopy(bytes, 0, buf, 20, bytes.length);
		    		bytes = getPassword().getBytes();
		    		System.arraycopy(bytes, 0, buf, 28, bytes.length);
		    		
		    		out.write(buf, 0, 36);
		    		// The login reply must have type 0x20003; a zero-length payload means
		    		// credentials were refused, which is recorded as a 401 response.
		    		iStatus = getControlPacket(is, 0x20003, buf);
		    		if (iStatus < 0)
		    		{
		    			return null;
		    		}
		    		
		    		if (iStatus == 0)
		    		{
		    			// auth requested
		    			WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
		    			return null;
		    		}

		    		_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		    		_sData.getInputStream();
		    		OutputStream osData = _sData.getOutputStream();
		    		
		    		System.arraycopy(DATA_HEADER, 0, buf, 0, DATA_HEADER.length);
		    		osData.write(buf, 0, DATA_HEADER.length);
		    		// The 100 ms wait and the drain of only already-arrived bytes keep a reply to
		    		// DATA_HEADER from being parsed as the SET_CHANNEL reply below.
		    		Thread.sleep(100); // give time for packet to come in
		    		int iAvail = is.available();
		    		if (iAvail > 0)
		    		{
		    			is.read(buf); // discard pending control data
		    		}
		    		
		    		System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
		    		buf[10] = (byte)m_iCamInstance;
		    		out.write(buf, 0, SET_CHANNEL.length);
		    		iStatus = getControlPacket(is, -1, buf);
		    		if (iStatus < 0)
		    		{
		    			return null;
		    		}
		    	}
	    		
	    		if (_sData != null)
	    		{
	    			InputStream is = _sData.getInputStream();
	    			if (_bufSrc == null)
	    			{
	    				// The buffer holds 100*1024 = 102400 bytes; a larger payload makes
	    				// getDataPacket return -9, which ends the call with null and a disconnect.
	    				_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
	    				_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
	    			}
	    			byte[] buf = _bufSrc.array();

	    			// At most 5 data packets are read per call, and the loop stops early on
	    			// interrupt or once a frame decodes; if none decode, bmp stays null and the
	    			// finally block disconnects.
	    			int iMax = 5;
		    		for (int i = 0; i < iMax && !Thread.currentThread().isInterrupted(); i++)
		    		{
		    			int iLength = getDataPacket(is, buf);
		    			if (iLength < 0)
		    			{
		    				return null;
		    			}
		    			
		    			// Only payloads starting with the 00 00 00 01 start code reach the
		    			// decoder; any other packet is skipped but still counts toward the five.
		    			if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0)
		    			{
		    				if (buf[3] == 1)
		    				{
		    					// NAL
		    					bmp = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
		    					if (bmp != null)
		    					{
		    						// no heartbeat after an SPS NAL (0x67)
		    						if (buf[4] != 0x67 && bIsVisible)
			    					{
			    						// send a heartbeat on the control socket to keep the connection alive
			    						InputStream isControl = _sControl.getInputStream();
			    						OutputStream osControl = _sControl.getOutputStream();
			    						osControl.write(HEARTBEAT);
			    						// The reply is read into the same buffer that held the
			    						// frame, which is safe because the bitmap has already been
			    						// decoded.
			    						iStatus = getControlPacket(isControl, -1, buf);
			    						// we expect one back
			    						if (iStatus < 0)
			    						{
			    							return null;
			    						}
			    						// read one more buffered control packet, if any
			    						int iAvail = isControl.available();
			    						if (iAvail > 0)
			    						{
			    							iStatus = getControlPacket(isControl, -1, buf);
			    							if (iStatus < 0)
			    							{
			    								return null;
			    							}
			    						}
			    					}
		    						break;
		    					}
		    				}
		    			}
		    		}
	    		}
	    	}
	    	catch (OutOfMemoryError err)
	    	{
	    		LastBitmapCache.clearCache();
	    		System.gc();
	    		Log.e(TAG, "OutOfMemoryError", err);
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.d(TAG, "failed to get frame", ex);
	    	}
	    	finally
	    	{
	    		// The session is kept open only when a frame decoded and the view is visible;
	    		// otherwise the next call logs in again from scratch.
	    		if (bmp == null || !bIsVisible)
	    		{
	    			disconnect();
	    		}
	    	}
	    	return bmp;
        }
	}
	
	/**
	 * Nulls both sockets so that the next getBitmap rebuilds the session; _bufSrc is kept for
	 * reuse.
	 */
	void disconnect()
	{
		CloseUtils.close(_sData); _sData = null;
		CloseUtils.close(_sControl); _sControl = null;
		if (_decoder != null)
		{
			_decoder.discard();
		}
	}

	/**
	 * We're going to lose our place in the packet stream
	 * so make sure to close the socket so it's fresh when
	 * restored 
	 */
	@Override
	public void lostFocus()
	{
		disconnect();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}
	
	/**
	 * Registers the driver under the CUSTOM_PORT protocol, with the port field labelled "Server
	 * Port" and defaulting to 7777.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strName, String strModel)
		{
			super(strName, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Recommend you use the Mobile Port driver instead. The default Server Port is " + DEFAULT_PORT + ".";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "Server Port";
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
}

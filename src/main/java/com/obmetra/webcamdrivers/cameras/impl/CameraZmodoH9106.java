/*
 * Fetches still images from a DVR over a raw TCP socket on its media port by sending a fixed
 * 500-byte login request that carries a camera bitmask, username and password. getBitmap keeps one
 * socket (_sData) and an MPEG-4 decoder across calls, reading and decoding one data packet per
 * call. When a global flag is off or option 32 is set, it instead calls getBitmapOld, which opens
 * a fresh socket, writes an H.264 still fragment to a temp file and has a native library turn it
 * into a BMP. disconnect closes the shared socket and discards the decoder, so the next getBitmap
 * call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraZmodoH9106 extends CameraQseeDvrMediaPort
{
	/**
	 * Passed unchanged to the provider stub by CameraProvider.
	 */
	final static int CAPABILITIES = 17;

    public static final String CAMERA_DEFENDER_SN300_MEDIA = "Defender SN300 DVR";
    public static final String CAMERA_DEFENDER_SN502_002_MEDIA = "Defender SN502-4CH-002 w/ Media Port";

    public static final String CAMERA_QSEE_DVR_MEDIA_2 = "Q-See DVR w/ Media Port (2)";
    public static final String CAMERA_ZMODO_H9106_MEDIA = "Zmodo H9106 w/ Media Port";
    public static final String CAMERA_RAYSHARP_D9104B= "Raysharp D9104B";
    public static final String CAMERA_SWANN_DVR4_2500 = "Swann DVR4-2550";
    public static final String CAMERA_SVAT_DVR_MEDIA_2 = "SVAT DVR w/ Media Port (2)";
    public static final String CAMERA_KGUARD_KG_V2_MEDIA = "KGuard KG-SHA108 V2 w/ Media Port";
    public static final String CAMERA_NIGHTOWL_POSEIDON_MEDIA = "Night Owl Poseidon w/ Media Port";
    public static final String CAMERA_NIGHTOWL_ZEUS_MEDIA = "Night Owl Zeus w/ Media Port";
    public static final String CAMERA_GADSPOT_GS2x06_MEDIA = "Gadspot GS2x06 w/ Media Port";
    public static final String CAMERA_LOREX_ECO_LH116000_MEDIA = "Lorex ECO LH116000";

    final static String TAG = CameraZmodoH9106.class.getSimpleName();
    final static int DEFAULT_PORT = 9000;
    /**
     * Written ahead of the login request whenever _bSendStartHeader is set.
     */
    static final byte []START_HEADER={'0', '1', '2', '3', '4', '5', 0x36};
    /**
     * Copied verbatim into the login request at offset 48, so its 24 bytes fill offsets 48 to 71,
     * ending exactly where the password starts at 72.
     */
    final static byte []LOGIN_BLOCK =
    {
    	0, 0, 0, 0, 0, 0, 0, 0, (byte)0xcc, (byte)0xd2, 0x0b, 0x03, 0x20, (byte)0xee,
    	(byte)0xba, 0x08, (byte)0xb8, 0x12, (byte)0xb8, 0x08, 0x68, (byte)0xd2, 0x0b, 0x03
    };
    /**
     * Set to true by the constructor; no code here clears it.
     */
    boolean _bSendStartHeader;

    /**
     * Persistent connection for getBitmap; null means the next call must connect and log in first.
     */
    Socket _sData = null;
    /**
     * Created together with _decoder on the first frame read and reused for every later packet.
     */
    ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;

	/**
	 * Registers the model as a custom-port device whose port is labelled "Media Port" and defaults
	 * to 9000.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment()
		{
			// Yields, for example, "The default Media Port is 9000."
			return "The default " + getPortLabel() + " is " + DEFAULT_PORT + ".";
		}

		@Override
		public String getPortLabel()
		{
			return "Media Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}

    public CameraZmodoH9106(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword)
    {
    	super(cpi, strUrlRoot, strUsername, strPassword);
    	getScaleState().setInitialScaleDown(1, 1);
    	_bSendStartHeader = true;
    }

	@Override
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		Bitmap bmp = null;
        Socket sData = null;
        String strTempFilename = null;
        OutputStream os = null;

		try
		{
	        // Connects to DEFAULT_PORT on the camera's host for every request.
	        sData = WebCamUtils.createSocketAndConnect
	            (m_strUrlRoot, DEFAULT_PORT,
	            		WebCamUtils.CONN_TIMEOUT,
	            		WebCamUtils.READ_TIMEOUT);
	        InputStream is = sData.getInputStream();
	        OutputStream osData = sData.getOutputStream();

	        if (_bSendStartHeader)
	        {
		        osData.write(START_HEADER);
	        }

	        // The request is built in the shared read buffer, zeroed first so unset fields are 0,
	        // and the same buffer then receives the reply header.
	        int iStartReqLen = 500;
			byte []abStart = ResourceUtils.getReadBuf();
			Arrays.fill(abStart, 0, iStartReqLen, (byte)0);
			abStart[3] = 1;
			abStart[7] = 3;
			abStart[19] = 0x68;
			abStart[23] = 1;

			// select the single camera to display
			abStart[27] = 0x10;
			// Camera bitmask: instances 0 to 7 set a bit in byte 31 and 8 to 15 in byte 30, e.g.
			// instance 3 gives abStart[31]=0x08 and instance 9 gives abStart[30]=0x02.
			if (m_iCamInstance > 7)
				abStart[30] = (byte)(1 << (m_iCamInstance - 8));
			else
				abStart[31] = (byte)(1 << m_iCamInstance);

			abStart[35] = 1;

			String strUsername = getUsername();
			if (strUsername == null || strUsername.length() == 0)
				strUsername = "admin";

			// The username goes at offset 40 and LOGIN_BLOCK is copied after it at 48, so only the
			// first 8 username bytes remain in the request.
			byte []ab = strUsername.getBytes();
			System.arraycopy(ab, 0, abStart, 40, ab.length);
			System.arraycopy(LOGIN_BLOCK, 0, abStart, 48, LOGIN_BLOCK.length);
			ab = getPassword().getBytes();
			System.arraycopy(ab, 0, abStart, 72, ab.length);
	        osData.write(abStart, 0, iStartReqLen);

			final int DESIRED_HEADER_LEN = 8;

	        // read the header
	        int iRead = ResourceUtils.readIntoBuffer(
	        				is, abStart, 0, DESIRED_HEADER_LEN);

	        // Anything other than a full 8-byte reply starting with 0x10 counts as a failed login
	        // and yields null.
	        if (iRead != DESIRED_HEADER_LEN || abStart[0] != 0x10)
	        {
        		return null;
	        }

	        // The borrowed base name is returned in the finally block; the raw fragment and the
	        // BMP share it with ".raw" and ".bmp" suffixes.
	        strTempFilename = H264Utils.borrowTempCacheBitmapFilename();
	        final String strRawFilename = strTempFilename + ".raw";
	        os = new FileOutputStream(strRawFilename);

	        // read the H.264 still fragment and write it to the temp file
	        if (!H264Utils.readAndWriteH264StillFragment(is, os))
	        	return null;

	        // The raw file must be closed, and so fully flushed, before the native extractor reads
	        // it.
	        CloseUtils.close(os);
	        os = null;

	        CloseUtils.close(sData);
	        sData = null;

	        final String strBmpFilename = strTempFilename + ".bmp";
	        File fBmp = new File(strBmpFilename);
	        // Removes any BMP left from an earlier call so the exists() check below only sees
	        // fresh output.
	        fBmp.delete();

	        final int iScale = getScaleState().getScaleDown(bIsVisible);

	        // use an options to scale down the images we produce
	   		BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScale);

	       	// native extraction is serialized
	       	synchronized (WebCamUtils.class)
	       	{
	       		NativeLib nl = NativeLib.getNativeLib();
	       		int iResult = nl.extractRawH264StillToBmp(
	       				strRawFilename, strBmpFilename, 0);
	        	if (iResult == 0)
	        	{
	       			if (fBmp.exists())
	       			{
			   			bmp = BitmapFactory.decodeFile(
			   					strBmpFilename, options);
	       			}
	        	}
	       	}
		}
		catch (OutOfMemoryError e)
		{
            // Frees cached bitmaps and requests a collection; the method then returns null.
            LastBitmapCache.clearCache();
   			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
        {
        	Log.d(TAG, "failed to get zmodo dvr image", e);
        	bmp = null;
        }
		finally
		{
			CloseUtils.close(sData);
			CloseUtils.close(os);
	        if (strTempFilename != null)
	        {
	        	H264Utils.returnTempCacheBitmapFilename(strTempFilename);
	        }
		}

        return bmp;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight,
			boolean bIsVisible)
	{
		Bitmap bmp = null;

        // Falls back to the one-shot H.264 path when the newer code is disabled or option 32 is
        // set.
        if (!H264Utils.g_bUseNewerQseeCode ||
        		isOptionSet(32))
        {
        	bmp = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
        	return bmp;
        }

        try
        {
	        // Logs in only when no connection is open; otherwise the next packet is read from the
	        // existing stream.
	        if (_sData == null)
	        {
		        _sData = WebCamUtils.createSocketAndConnect
	            (m_strUrlRoot, DEFAULT_PORT,
	            		WebCamUtils.CONN_TIMEOUT,
	            		WebCamUtils.READ_TIMEOUT);
		        InputStream is = _sData.getInputStream();
		        OutputStream osData = _sData.getOutputStream();

		        if (_bSendStartHeader)
		        {
			        osData.write(START_HEADER);
		        }

		        int iStartReqLen = 500;
				byte []abStart = ResourceUtils.getReadBuf();
				Arrays.fill(abStart, 0, iStartReqLen, (byte)0);
				abStart[3] = 1;
				abStart[7] = 3;
				abStart[19] = 0x68;
				abStart[23] = 1;

				// select the single camera to display
				abStart[27] = 0x10;
				if (m_iCamInstance > 7)
					abStart[30] = (byte)(1 << (m_iCamInstance - 8));
				else
					abStart[31] = (byte)(1 << m_iCamInstance);

				abStart[35] = 1;

				String strUsername = getUsername();
				if (strUsername == null || strUsername.length() == 0)
					strUsername = "admin";

				byte []ab = strUsername.getBytes();
				System.arraycopy(ab, 0, abStart, 40, ab.length);
				System.arraycopy(LOGIN_BLOCK, 0, abStart, 48, LOGIN_BLOCK.length);
				ab = getPassword().getBytes();
				System.arraycopy(ab, 0, abStart, 72, ab.length);
		        osData.write(abStart, 0, iStartReqLen);

				final int DESIRED_HEADER_LEN = 8;

		        // read the header
		        int iRead = ResourceUtils.readIntoBuffer(
		        				is, abStart, 0, DESIRED_HEADER_LEN);

		        // if the header was accepted, skip the 520 bytes that follow it
		        if (iRead == DESIRED_HEADER_LEN && abStart[0] == 0x10 && abStart[4] == 0)
		        {
		        	// A short skip returns null, and the finally block then disconnects because no
		        	// bitmap was produced.
		        	if (ResourceUtils.skipBytes(is, 520) < 520)
		        		return null;
		        }
		        else if (iRead == DESIRED_HEADER_LEN && abStart[0] == 8)
		        {
		        	// bad password.
		        	WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
		        	// The 401 status is recorded in the last URL response before returning, so
		        	// callers can report a bad password.
		        	return null;
		        }
		        else
		        {
		        	return null;
		        }
	        }

	        // Each failed login branch above returns null, so a non-null _sData here means the
	        // connection is ready.
	        if (_sData == null)
	        	return null;

	        final InputStream is = _sData.getInputStream();
	        if (_bufSrc == null)
	        {
	        	_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(1024 * 100);
	        	_decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
	        }

			final byte []abSrc = _bufSrc.array();
			// getDataPacket fills abSrc from offset 0; because abSrc is _bufSrc's backing array,
			// the decoder reads those bytes through _bufSrc, and a negative length means no frame.
			int iDecodedLen = getDataPacket(is, abSrc, 0);
			if (iDecodedLen >= 0)
			{
		        bmp = _decoder.decodeVideoFrame(_bufSrc, iDecodedLen,
		        		iScreenWidth, iScreenHeight);
			}
		}
		catch (OutOfMemoryError e)
		{
            LastBitmapCache.clearCache();
   			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
        {
        	Log.d(TAG, "failed to get q-see dvr image", e);
        	bmp = null;
        }
		finally
		{
			// Failures and hidden views drop the connection, while a visible success keeps it open
			// for the next frame.
			if (bmp == null || !bIsVisible)
				disconnect();
			if (bmp != null && !bIsVisible &&
	        		!Thread.currentThread().isInterrupted())
			{
		        // Hidden cameras that still produced a frame wait 500 ms unless the thread has
		        // been interrupted.
		        ThreadUtils.sleep(500);
			}
		}

        return bmp;
	}

	@Override
	void disconnect()
	{
		// Clearing _sData forces the next getBitmap call to reconnect and log in.
		CloseUtils.close(_sData);
		_sData = null;
		if (_decoder != null)
			_decoder.discard();
	}

	@Override
	public void lostFocus()
	{
		// Losing focus releases the socket and decoder at once instead of waiting for the next
		// failed or hidden fetch.
		disconnect();
	}
}

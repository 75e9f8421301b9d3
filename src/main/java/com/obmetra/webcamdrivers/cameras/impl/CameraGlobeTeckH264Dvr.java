/*
 * Grabs one still frame per call from an H.264 DVR over a raw TCP protocol. getBitmap connects to
 * the port below the control port and sends a fixed 64-byte request with the numeric password and
 * a channel bit mask patched in. It then reads a 4-byte reply header. When the header marks an
 * H.264 still, the fragment is written to a borrowed temporary .raw file, converted to .bmp by the
 * native library and decoded with the scale-down options. The provider exposes the control port as
 * a custom port, and canConnect probes that control port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class CameraGlobeTeckH264Dvr extends CameraInterface.Stub {

	static final String TAG = CameraGlobeTeckH264Dvr.class.getSimpleName();

	/**
	 * Default control port; with it the image socket connects to 3356.
	 */
	static final int DEFAULT_PORT = 3357;

	static final int CAPABILITIES = 17;

	public static final String CAMERA_GRANDSEC_8200 = "GrandSec 8200 H.264 DVR";
	public static final String CAMERA_GLOBETECK_DVR4CH_INET = "GlobeTeck DVR4CH-iNet";
	public static final String CAMERA_ACTIVE_VISION_SX360 = "Active Vision SX-360";

	public static class CameraProvider extends
			CameraProviderInterface.ClassStub {

		public CameraProvider(String strManufacturer, String strProduct) {
			super(strManufacturer, strProduct, CAPABILITIES);
		}

		@Override
		public String getComment() {
			StringBuilder sbComment = new StringBuilder();
			sbComment.append("Default CtrlPort is " + DEFAULT_PORT);
			return sbComment.toString();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Ctrl Port";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
	}

	public CameraGlobeTeckH264Dvr(CameraProviderInterface cameraInfo,
			String strUrl, String strUsername, String strPassword) {
		super(cameraInfo, strUrl, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	int m_iCamInstance;

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	/**
	 * Request template of 64 bytes; it is copied into the send buffer on each call, and only the
	 * copy gets the password and channel bytes.
	 */
	static final byte[] START_BLOCK = { 3, (byte) 0xCE, (byte) 0xFA,
	(byte) 0xDB, 0, 0, 5, 125,
	0, 0, 0, 1, 0, 0, 0, 4, 
	0, 0, 0, 0, 0, 0, 0, 0, 
	0, 0, 0, 0, 0, 0, 0, 0, 
	0, 0, 0, 0, 0, 0, 0, 0, 
	0, 0, 0, 0, 0, 0, 0, 0, 
	0, 0, 0, 0, 0, 0, 0, 0, 
	0, 0, 0, 0, 

    (byte) 0xe9, (byte) 0xc5, (byte) 0xa6, (byte) 0x2c };
	
	@Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) 
    {
    	// the DVR is reached on the control port minus one
    	Bitmap bmpResult = null;
		
		Socket socket = null;
		OutputStream outputPrimary = null;
		
		String strTempBmpFilename = null;
		
  		try {
			URL url = new URL(m_strUrlRoot);
			String strIp = url.getHost();
			int iPort = url.getPort();
			
			// java.net.URL reports -1 when the URL carries no port, which falls back to the
			// default.
			if (iPort < 0) {
				iPort = DEFAULT_PORT;
			}
			iPort -= 1;
			
			int iSocketTimeout = WebCamUtils.READ_TIMEOUT;
			
			socket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, iSocketTimeout);
			
			InputStream input = socket.getInputStream();
			
			OutputStream output = socket.getOutputStream();
			
			
			long lPassword = 0;
			
			lPassword = StringUtils.tolong(getPassword());

			// The same buffer sends the request and then receives the reply header, so it must
			// hold at least the 64 template bytes.
			byte[] bufTx = ResourceUtils.getReadBuf();
			
			System.arraycopy(START_BLOCK, 0, bufTx, 0, START_BLOCK.length);
			
			// numeric password, big endian
			bufTx[4] = (byte)(lPassword >> (3*8));
			// Password 258 gives bytes 4 to 7 as 0, 0, 1, 2; only the low 32 bits are sent.
			bufTx[5] = (byte)(lPassword >> (2*8));
			bufTx[6] = (byte)(lPassword >>   8);
			bufTx[7] = (byte)(lPassword);

			// channel bit mask
			bufTx[10] = (byte)(m_iCamInstance >= 8 ? 1 << (m_iCamInstance - 8) : 0);
			// Index 2 sets byte 11 to 4 and byte 10 to 0; index 9 sets byte 10 to 2 and byte 11 to
			// 0.
			bufTx[11] = (byte)(m_iCamInstance < 8 ? 1 << (m_iCamInstance) : 0);
			
			output.write(bufTx, 0, START_BLOCK.length);
			
			int iCount = ResourceUtils.readIntoBuffer(input, bufTx, 0, 4);
			
			boolean bIsH264Still = false;
			
			// Fewer than 4 bytes, or a third byte other than 1, ends the call with null.
			if (iCount >= 4) {
				if (bufTx[2] == 1) {
					bIsH264Still = true;
				}
			}
			
			if (bIsH264Still) {
				strTempBmpFilename = H264Utils
						.borrowTempCacheBitmapFilename();
				String strRawFilepath = strTempBmpFilename + ".raw";

				outputPrimary = new FileOutputStream(strRawFilepath);

				// A failed copy from the socket returns null; the finally block still closes
				// everything and hands back the temp name.
				if (H264Utils.readAndWriteH264StillFragment(input, outputPrimary)) {
					
					
					// The raw file is closed before the native code reads it, and the socket is no
					// longer needed.
					CloseUtils.close(outputPrimary);outputPrimary = null;
					
					CloseUtils.close(socket);socket = null;
					
					String strBitmapFilepath = strTempBmpFilename + ".bmp";

					File fBitmap = new File(strBitmapFilepath);
					// An old .bmp is removed first, so the existence check below reflects only
					// this extraction.
					fBitmap.delete();
					
					BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
					
					// Native extraction is serialized on WebCamUtils.class across callers.
					synchronized (WebCamUtils.class) {
						NativeLib nativeLib = NativeLib.getNativeLib();
						int iExtractHeader = 0;
						int iExtractResult = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, iExtractHeader);
						
						if (iExtractResult == 0) {
							if (fBitmap.exists()) {
								bmpResult = BitmapFactory.decodeFile(strBitmapFilepath, options);
							}
						}
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch(OutOfMemoryError oome) {
			// On low memory the bitmap cache is cleared, and null is returned.
			LastBitmapCache.clearCache();
			
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
		} catch (Exception exRet) {
			Log.d(TAG, "failed to get h264 dvr image", exRet);

		} finally {
			CloseUtils.close(socket);
			CloseUtils.close(outputPrimary);
			
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}

		return bmpResult;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		boolean bResult = canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);

		return bResult;
	}
		
}

/*
 * Grabs one still frame from a selected channel of a multi-channel recorder over a raw TCP
 * protocol. setCamInstance keeps m_iChannel in step with the instance string, and getBitmap marks
 * that channel in a fixed 128-byte open command. After a reply with 'K' at index 1, H264Utils
 * copies one H.264 still fragment into a borrowed temp .raw file, the native library converts it
 * to .bmp, and frames 480 rows or taller go through removeBottomHalfOfFrame. Any failure gives
 * null, while an OutOfMemoryError also clears LastBitmapCache.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

public class CameraAvermediaSebDvr extends CameraAvermediaEbEhSeries {

    static final String TAG = CameraAvermediaSebDvr.class.getSimpleName();

    public static final String CAMERA_AVERMEDIA_SEB_DVR = "Avermedia SEB DVR";

    /**
     * Capability bit mask that the nested CameraProvider passes to its superclass.
     */
    static final int CAPABILITIES = 0x1 | 0x10;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strCategory, String strModelNumber) {
            super(strCategory, strModelNumber, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Supports h.264 models.";
        }

    }

    /**
     * Zero-based channel index; it stays 0 until setCamInstance gets a non-empty value, and it is
     * the offset into the flag half of the open command.
     */
    int m_iChannel;

    public CameraAvermediaSebDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }


    @Override
    public void setCamInstance(String strNewCamInstance) {
        super.setCamInstance(strNewCamInstance);

        // Null or empty keeps the previous channel; "4" selects channel 3.
        if (strNewCamInstance != null && strNewCamInstance.length() > 0) {
            m_iChannel = StringUtils.toint(strNewCamInstance, 1) - 1;
        }
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmap = null;
        Socket socket = null;
        String strTempBmpFilename = null;
        OutputStream openRawOut = null;
        try {

            URL url = new URL(m_strUrlRoot);
            String strIp = url.getHost();
            int iPort = url.getPort();
            if (iPort < 0) { iPort = 80; }


            socket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream input = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // base64 password without '=' padding
            String strPwdBase64 = EncodingUtils.base64Encode(getPassword().getBytes());
            // The length check stops the loop on an empty encoding before charAt is reached.
            while (strPwdBase64.length() > 0 && strPwdBase64.charAt(strPwdBase64.length()-1) == '=') {
                strPwdBase64 = strPwdBase64.substring(0, strPwdBase64.length()-1);
            }

            byte[] readBuf = ResourceUtils.getReadBuf();
            final int kCmdLen = 128;
            // The 128-byte block is zeroed so that unused text bytes and all unflagged channel
            // slots are 0; the command text shares this block with the flags in bytes 64 to 127.
            Arrays.fill(readBuf,0, kCmdLen, (byte) 0);
            String strCmd = "GET_VIDEO_OPEN " + getUsername() + " " + strPwdBase64;
            System.arraycopy(strCmd.getBytes(),0, readBuf,0, strCmd.length());

            // flag the requested channel in the second half of the command
            readBuf[kCmdLen / 2 + m_iChannel] = 1;

            // With channel 0 byte 64 is set to 1, and with channel 3 byte 67.
            out.write(readBuf,0, kCmdLen);
            // The reply is read with a 5-byte limit; fewer than 2 bytes, or no 'K' at index 1,
            // gives null.
            int iBytesRead = ResourceUtils.readIntoBuffer(input, readBuf, 0, 5);
            // 'K' is at 1
            if (iBytesRead < 2 || readBuf[1] != 'K') {
                return null;
            }

            strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();

            String strRawFilepath = strTempBmpFilename + ".raw";
            openRawOut = new FileOutputStream(strRawFilepath);


            // The fragment is read straight from the socket into the raw file; false aborts with
            // null.
            if (H264Utils.readAndWriteH264StillFragment(input, openRawOut) == false) {
                return null;
            }


            // The raw file is closed before the native converter reads it.
            CloseUtils.close(openRawOut); openRawOut = null;

            CloseUtils.close(socket); socket = null;

            String strBitmapFilepath = strTempBmpFilename + ".bmp";
            File fBitmap = new File(strBitmapFilepath);
            // Deleting any old .bmp means exists() below reflects only this conversion.
            fBitmap.delete();

            BitmapFactory.Options options =
                    WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));

            // Conversion and decoding run while holding the WebCamUtils.class lock, so they never
            // overlap with other code that locks on that class.
            synchronized (WebCamUtils.class) {
                NativeLib nativeLib = NativeLib.getNativeLib();
                int iWorkspaceBytes = 0;
                int iExtractRes = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, iWorkspaceBytes);

                if (iExtractRes == 0  && fBitmap.exists()) {
                    bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
                }
            }


            // A 704x576 frame qualifies for removeBottomHalfOfFrame; a 352x240 frame is returned
            // as decoded.
            if (bitmap != null && bitmap.getHeight() >= 480) {
                bitmap = WebCamUtils.removeBottomHalfOfFrame(bitmap, true);
            }


        } catch (OutOfMemoryError exc) {
            // On OutOfMemoryError the cache is cleared and a collection requested, then bitmap is
            // returned as it stood when the error hit.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", exc);
        } catch (Exception exc) {
            Log.d(TAG, "failed to get avermedia seb image", exc);
        } finally {
            CloseUtils.close(socket);
            CloseUtils.close(openRawOut);
            if (strTempBmpFilename != null) {H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename); }
        }
        return bitmap;
    }

}

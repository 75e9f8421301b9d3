/*
 * Pulls a Bosch DVR's live H.264 stream over HTTP and decodes one frame per getBitmap call.
 * getH264Url registers a stream to get an id, then builds the start URL, selecting the camera with
 * a bitmask. getBitmap connects lazily, creating the frame buffer and the decoder only once, and
 * uses getDataPacket to assemble a frame's data in _bufSrc before decoding it. The connection is
 * kept only after a decoded frame while the view is visible. Otherwise disconnect closes it and
 * discards the decoder state, so the next call registers a new stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

//---------------------------------------
//Bosch 400 / 600 DVR (uses H.264 protocol)
//---------------------------------------
public class CameraBosch400DvrH264 extends CameraInterface.Stub {
    public static final String CAMERA_BOSCH_400_600_H264 = "Bosch DVR H.264 440/480/600";
    static final int CAPABILITIES = 17;
    /**
     * The buffer holds 102400 bytes. getDataPacket returns -9 for any packet that would not fit
     * after the data already stored.
     */
    static final int PACKET_SIZE = 100 * 1024;
    WebCamUtils.CreateSocketResponse s = null;
    ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;

    //---------------------------------------
    public CameraBosch400DvrH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    //---------------------------------------
    //--H264
    String getH264Url() {
        String output = null;
        String strUrl;
        //--request a stream id         
        strUrl = m_strUrlRoot + "/Live.cgi?cmd=register_stream&video_type=1";
        String strHtml;
        // A null reply means registration failed, and the method returns null with no URL.
        if ((strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000)) != null) {
            // The trimmed reply body is used directly as the stream id.
            String strStreamId = strHtml.trim();
            //--using id and camera number, request a frame capture
            int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1; //input is 1 based
            // The camera is selected as a bit: camera 1 gives 1, camera 2 gives 2, camera 4 gives
            // 8.
            iCamInstance = 1 << iCamInstance; //fourth camera is mask 8
            // For example, id "17" and camera 4 give
            // "/Live.cgi?stream_id=17&camera=8&cmd=stream_ctrl&action=start&video_type=1".
            output = m_strUrlRoot + String.format("/Live.cgi?stream_id=%1$s&camera=%2$d&cmd=stream_ctrl&action=start&video_type=1", strStreamId, iCamInstance);
        }
        return output;
    }

    //---------------------------------------
    int getDataPacket(InputStream input, byte[] bufSrc, int iOffset, Ptr<Integer> pType) throws IOException {
        // This buffer is used only for headers. Payload bytes go straight into bufSrc at iOffset.
        byte[] buf = ResourceUtils.getReadBuf();
        int iRead;
        int iOurRead = 0;
        //--- read the header first
        iRead = ResourceUtils.readIntoBuffer(input, buf, 0, 90);
        if (iRead >= 90 && buf[0] == (byte) 0x80 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0) {
            // The big-endian length is in bytes 32 and 33, so 0x01 followed by 0x2C gives 300.
            int iLength = (0XFF & buf[32]) << 8 | (0XFF & buf[33]);
            int iType = buf[11]; //packet type, 0 for frame
            pType.set(iType);
            if (iOffset + iLength <= bufSrc.length) {
                //--read actual data
                int iDataTotRead = 0;
                // The payload arrives as chunks. Each has a 10-byte header whose bytes 8 and 9
                // give the chunk length.
                for (; iDataTotRead < iLength; ) {
                    int iDataLength;
                    if ((iRead = ResourceUtils.readIntoBuffer(input, buf, 0, 10)) < 10) {
                        return -3;
                    }
                    // A chunk whose first byte is not 0x00 or 0x40 is passed over. Its data is
                    // read and discarded.
                    if (!(buf[0] == 0x00 || buf[0] == 0x40)) {
                        int iSkipLength = ((0XFF & buf[8]) << 8) | (0XFF & buf[9]);
                        // Skipped chunks do not count toward iDataTotRead, so the loop keeps going
                        // until the kept chunks reach iLength.
                        if (ResourceUtils.readIntoBuffer(input, new byte[iSkipLength], 0, iSkipLength) < iSkipLength) {
                            return -4;
                        }
                        continue;
                    }
                    iDataLength = ((0XFF & buf[8]) << 8) | (0XFF & buf[9]);
                    // Kept chunks are written one after another, starting at iOffset +
                    // iDataTotRead.
                    if ((iRead = ResourceUtils.readIntoBuffer(input, bufSrc, iOffset + iDataTotRead, iDataLength)) < iDataLength) {
                        return -4;
                    }
                    iDataTotRead += iDataLength;
                }
                // The kept chunks can add up to more than iLength, and that case is reported as
                // -5.
                if (iDataTotRead != iLength) {
                    iOurRead = -5;
                } else
                    iOurRead = iLength;
            } else {
                iOurRead = -9;
            }
        } else {
            iOurRead = -2;
        }
        return iOurRead;
    }

    //---------------------------------------
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        boolean bSuccess = false;
        Bitmap output = null;
        try {
            if (s == null) {
                if (_bufSrc == null) {
                    // Created only once and kept across reconnects. Later code reads the buffer
                    // through array().
                    _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE);
                    _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
                }
                //--get the stream url
                String strUrl = getH264Url();
                if (strUrl == null) {
                    // The finally block still runs, so disconnect also discards the decoder on
                    // this path.
                    return null;
                }
                s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                s.getInputStream();
            }
            if (s != null) {
                //--read data
                InputStream input = s.getInputStream();
                byte[] buf = _bufSrc.array();
                int iBytesRead = 0;
                Ptr<Integer> pType = new Ptr<Integer>();
                int iRead;
                // Any negative code abandons the frame. Because bSuccess stays false, the finally
                // block also drops the connection.
                if ((iRead = getDataPacket(input, buf, 0, pType)) < 0) {
                    return null;
                }
                //--- a type 0 packet is followed by two more packets that are appended before decoding
                int iType = pType.get();
                iBytesRead += iRead;
                // The two extra packets are appended after the first. For example, packets of 300,
                // 200 and 150 bytes give 650 bytes to decode.
                if (iType == 0) {
                    for (int i = 0; i < 2; i++) {
                        if ((iRead = getDataPacket(input, buf, iBytesRead, pType)) < 0) {
                            return null;
                        }
                        iBytesRead += iRead;
                    }
                }
                //--decode
                output = _decoder.decodeVideoFrame(_bufSrc, iBytesRead, iScreenWidth, iScreenHeight);
            }
            bSuccess = output != null;
        } catch (OutOfMemoryError e) {
            // After running out of memory, the bitmap cache is cleared and garbage collection is
            // requested before returning null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            //--keep the connection only after a good frame while visible
            if (!bSuccess || !bIsVisible)
                disconnect();
        }
        return output;
    }

    //---------------------------------------
    void disconnect() {
        // Setting s to null makes the next getBitmap register a new stream. _bufSrc is kept for
        // reuse.
        WebCamUtils.close(s);
        s = null;
        if (_decoder != null)
            _decoder.discard();
    }

    //---------------------------------------
    @Override
    public void lostFocus() {
        disconnect();
    }

    //--------------------------------------------------------------------------------
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        //--------------------------------------------------------------------------------
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
}

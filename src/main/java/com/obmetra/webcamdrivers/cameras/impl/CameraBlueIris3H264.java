/*
 * Reads H.264 video from a Blue Iris v3 server, reusing the parent's login, camera-name lookup,
 * pan, zoom, preset and audio code. getBitmap opens the video stream, checks its 46-byte header
 * and writes START_DATA. It then reads length-prefixed packets through getDataPacket and passes
 * video packets to a decoder until one yields a frame. The connection persists across calls only
 * while frames keep arriving and the view is visible; otherwise disconnect closes it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CameraBlueIris3H264 extends CameraBlueIris3 {
	public static final String CAMERA_BLUEIRIS_3_H264 = "Blue Iris v3 H.264";
    
    static final int CAPABILITIES = 4381;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }
    
    static final String URL_PATH_VIDEO = "/video/cam%1$s/2.0?audio=0&stream=0";
   
    /**
     * Written once per new connection, after the stream header passes its checks.
     */
    static final byte[] START_DATA;
    static {
        START_DATA = new byte[4];
        START_DATA[0] = 't';
        START_DATA[2] = 'i';
    }

    /**
     * Hides the parent's _s. disconnect manages this one, and super.lostFocus closes the parent's
     * MJPEG stream.
     */
    WebCamUtils.CreateSocketResponse _s;
    String m_strCamName;
    /**
     * Packet buffer of 100 KiB, created together with the decoder on first use and kept across
     * connections. A packet longer than this buffer ends the read.
     */
    ByteBuffer _bufSrc;
    Mpeg4Utils.VideoDecoderWrapper _decoder;
    
    public CameraBlueIris3H264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    
    /**
     * Reads one packet into bufSrc and returns its payload length. Header byte 0 equal to 1 marks
     * audio and byte 1 equal to 1 marks video. Bytes 4 to 7 hold the little-endian length, so 00
     * 10 00 00 gives 4096. Returns -1 for a short header, -9 when the length exceeds bufSrc and
     * -10 for a short payload.
     */
    int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Boolean> pIsAudio, Ptr<Boolean> pIsVideo) throws IOException {
        final byte[] buf = ResourceUtils.getReadBuf();
        //read 8 byte header
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
        if(iRead < 8) return -1;

        pIsAudio.set(buf[0] == 0x01);
        pIsVideo.set(buf[1] == 0x01);
           
        int iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
        
        if(iLength > bufSrc.length) {
            return -9;
        }

        iRead = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
        if(iRead < iLength) {
            return -10;
        }
        
        return iLength;
    }
    
    /**
     * Returns null without a session or a camera name. On a new connection, a failed header check
     * returns null from inside the try, and the finally block then disconnects. Each call reads at
     * most 10 packets and skips audio. It stops at the first decoded frame, a bad packet or an
     * interrupt. Because of the finally block, a hidden view disconnects after every call and
     * reconnects on the next.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap ret = null;
        String strSessionId = getSessionId();
        if(strSessionId == null) return ret;
        String strCam = getCamName();
        if(strCam == null) return ret;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        
        int iStatus = 0;
        
        try {
            boolean bNewConn = _s==null;
            if(_s == null) {
                String strCameraUrl = String.format(URL_PATH_VIDEO, getCamInstance());
                strCameraUrl = m_strUrlRoot + strCameraUrl;
                _s = WebCamUtils.createSocketResponse(strCameraUrl, null, null, hostInfo._headers, WebCamUtils.READ_TIMEOUT, null, true);
                final InputStream is = _s.getInputStream();
                final OutputStream out = _s.getOutputStream();
                //read the 46 byte stream header, then send the start command
                final byte[] buf = ResourceUtils.getReadBuf();
                int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 46);
                if(iRead < 46 || buf[0] != 'b' || buf[1] != 'l' || buf[22] != 'H' || buf[23] != '2') {
                    iStatus = -1;
                    return ret;
                }
                out.write(START_DATA);
            }
            
            if(_s != null) {
                final InputStream is = _s.getInputStream();
                if(_bufSrc == null) {
                    _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
                    _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
                }
                final byte[] buf = _bufSrc.array();
                
                Ptr<Boolean> pIsAudio = new Ptr<Boolean>();
                Ptr<Boolean> pIsVideo = new Ptr<Boolean>();
                
                for(int i=0; i<10; i++) {
                    if(Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    final int iLength = getDataPacket(is, buf, pIsAudio, pIsVideo);
                    if(iLength < 0) {
                        break;
                    }
                    //on a new connection, skip packets until the first video packet
                    if(bNewConn && pIsVideo.get() == false) {
                        continue;
                    }
                    if(pIsAudio.get()) {
                        continue;
                    }
                    ret = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
                    if(ret != null) break;
                    
                }
            }
            
        } catch(OutOfMemoryError e) {
            // Drops cached bitmaps and requests garbage collection, so memory is freed before the
            // next attempt.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);   
        } catch(Exception e) {
            Log.d(TAG, "failed to get frame", e);   
        } finally {
            if(ret == null || bIsVisible == false) {
                disconnect();
            }
        }
        
        return ret;
    }
    
    /**
     * Closes the video connection and calls discard on the decoder. The next getBitmap reconnects,
     * and with bNewConn true it skips packets until a video packet arrives.
     */
    void disconnect() {
        WebCamUtils.close(_s);
        _s = null;
        if(_decoder != null) {
            _decoder.discard();
        }
    }
    
    /**
     * Closes this H.264 connection, and through the parent the MJPEG fields as well.
     */
    @Override
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }
}

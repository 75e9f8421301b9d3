/*
 * Pulls single video frames from a networked recorder over a custom TCP protocol and decodes them
 * to bitmaps. Each getBitmap call opens three sockets to the same server port, logs in with the
 * password, selects one channel by bit mask and then reads packets from the data socket. It joins
 * those packets into one frame buffer until getVideoPacket marks a frame's end, then decodes that
 * frame. The finally block closes every socket on every call, so each frame starts a new login.
 * Calls for the same host and class run one at a time on a shared HostInfo lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraVitekVTH160 extends CameraInterface.Stub {

	public static final String CAMERA_VITEK_VTH160 = "Vitek VT-H160";
	
	static final String TAG = CameraVitekVTH160.class.getSimpleName();

    static final int CAPABILITIES = 17;
    /**
     * Server port for all three connections, and the value the provider reports.
     */
    static final int DEFAULT_PORT = 2433;
    
    /**
     * 32-byte login request; getBitmap copies it into the read buffer, puts the password bytes at
     * offset 12 and sends the first 32 bytes.
     */
    static final byte[] LOGIN_BLOCK;

    /**
     * 12-byte channel request; getBitmap overwrites bytes 0 and 2 with the channel bit mask before
     * sending it.
     */
    static final byte[] SET_CHANNEL;
    
	static { 
		LOGIN_BLOCK = new byte[32]; 
		LOGIN_BLOCK[0] = 0x14;
		LOGIN_BLOCK[6] = 0xc;
		
		SET_CHANNEL = new byte[12];
		SET_CHANNEL[0] = 0x1;
		SET_CHANNEL[2] = 0x1;
		SET_CHANNEL[6] = (byte) 0xf;
    }
    
    /**
     * Zero-based channel index; getBitmap turns it into the mask 1 << m_iCamInstance.
     */
    int m_iCamInstance;
    /**
     * Port that getBitmap and canConnect use; a subclass constructor can change it after super()
     * returns.
     */
    int _iDefaultPort = DEFAULT_PORT;
    
    /**
     * A null value here is the signal that getBitmap must connect and log in again; lostFocus
     * clears all three sockets.
     */
    Socket sControl2 = null;
    Socket sControl = null;
    Socket sData = null;

    /**
     * Frame buffer of 100 KB, allocated on first use and kept; packets are written into its
     * backing array and the buffer is passed whole to the decoder.
     */
    ByteBuffer _bufSrc;
    /**
     * Created on the first complete frame, using that frame's video type, and reused after that.
     */
    Mpeg4Utils.VideoDecoderWrapper _decoder;
    
    public CameraVitekVTH160(CameraProviderInterface cameraProvider,
            String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return String.format("Experimental driver. The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        @Override
        public String getPortLabel() {
            return "Server Port";
        }
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }
    
    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
    	// Instance "1" gives index 0 and channel mask 1; instance "3" gives index 2 and mask 4.
    	m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }
    
    /**
     * Reads one 20-byte header, then reads that packet's payload into bufSrc at iOffset. It
     * returns the number of bytes stored, or -1 if the header is short, -9 if the payload would go
     * past bufSrc, or -10 if the payload is short. The video type and end-of-frame flag come back
     * through the two Ptr arguments.
     */
    int getVideoPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pVideoType, Ptr<Boolean> pEndFrame) throws IOException {
        final byte[] buf = ResourceUtils.getReadBuf();

        int iRet = -1;

        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 0x14);
        if (iRead < 0x14) {
            iRet = -1;
        } else {
        	pVideoType.set((buf[0x10] == 0xc ? 0 : 1));
            
        	// Little-endian 16-bit payload length: header bytes 8 and 9 of 0x10 and 0x07 give
        	// 0x0710 = 1808.
        	int iLength = (buf[8] & 0xff)|((buf[9] & 0xff) << 8);
            
        	int iSkip;
            // The first packet of a frame (iOffset 0) has 8 leading bytes dropped and never ends
            // the frame. A later packet ends the frame when its length is under 1980.
            if (iOffset == 0) {
            	iSkip = 8;
            	pEndFrame.set(false);
            } else {
            	iSkip = 0;
            	
            	pEndFrame.set(iLength < 1980);
            }
          
            ResourceUtils.skipBytes(is, iSkip);
            
            // Using the 1808 example at offset 0, 8 bytes are skipped and 1800 are stored in
            // bufSrc[0..1800).
            iLength -= iSkip;
            
            if (iOffset + iLength > bufSrc.length) {
                iRet = -9;
            } else {
	            iRead =  ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
	            if (iRead < iLength) {
	                iRet = -10;
	            } else {
	                iRet = iLength;
	            }
            }
        }

        return iRet;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bmp = null;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        // Holds the per-host lock for the whole exchange, including the one-second retry pause in
        // finally.
        synchronized (hostInfo) {

            try {
                boolean bInit = sControl2 == null;
                if (bInit) {
                    sControl2 = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    OutputStream os2 = sControl2.getOutputStream();
                    InputStream is;
                    OutputStream os;
                    // control and data connections are bound to the local ports following the first one
                    int iCurrLocalPort = sControl2.getLocalPort() + 1;

                    sControl = WebCamUtils.createSocketAndConnect(iCurrLocalPort, m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT, true);
                    ++iCurrLocalPort;
                    is = sControl.getInputStream();
                    os = sControl.getOutputStream();
                    sData = WebCamUtils.createSocketAndConnect(iCurrLocalPort, m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT, true);
                    ++iCurrLocalPort;
                    sData.getInputStream();
                    sData.getOutputStream();
                    final byte[] buf = ResourceUtils.getReadBuf();
                    // The first connection gets 12 zero bytes before the login goes out on the
                    // second.
                    Arrays.fill(buf, 0, 12, (byte) 0);
                    os2.write(buf, 0, 12);

                    System.arraycopy(LOGIN_BLOCK, 0, buf, 0, LOGIN_BLOCK.length);
                    byte[] bufTemp = getPassword().getBytes();
                    System.arraycopy(bufTemp, 0, buf, 12, bufTemp.length);
                    os.write(buf, 0, LOGIN_BLOCK.length);
                    int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
                    // A short reply or a 0xff first byte ends the call with null; finally still
                    // closes the sockets and pauses.
                    if (iRead < 4 || buf[0] == (byte)0xff) {
                        return null;
                    } else {
                        System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
                        // The channel mask goes into both byte 0 and byte 2 of the channel
                        // request.
                        buf[0] = buf[2] = (byte) (1 << m_iCamInstance);
                        os.write(buf, 0, SET_CHANNEL.length);
                    }
                }

                if (sData != null) {
                    int iOffset = 0;
                    InputStream is = sData.getInputStream();

                    if (_bufSrc == null) {
                        _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
                    }


                    byte[] bufSrc = _bufSrc.array();

                    Ptr<Integer> iVideoType = new Ptr<Integer>();
                    Ptr<Boolean> isEndFrame = new Ptr<Boolean>();
                    int iCount = 0;
                    int iMaxCount = 10;
                    // Packets are appended until a frame ends, the buffer is full, a read fails or
                    // the thread is interrupted; any negative result from getVideoPacket ends the
                    // loop.
                    while (iOffset < bufSrc.length && !Thread.currentThread().isInterrupted()) {
                        int iLength = getVideoPacket(is, bufSrc, iOffset, iVideoType, isEndFrame);
                        
                        if (iLength < 0) {
                            break;
                        }
                        
                        iOffset += iLength;
                        if (isEndFrame.get()) {
                            
                            if (_decoder == null) {
                            	_decoder = new Mpeg4Utils.VideoDecoderWrapper(iVideoType.get(), 0);
                            }
                            // iOffset is the total byte count of the frame just assembled.
                            bmp = _decoder.decodeVideoFrame(_bufSrc, iOffset, iScreenWidth, iScreenHeight);
                            iOffset = 0;
                            
                            // Stops at the first decoded bitmap, or after 10 complete frames that
                            // decoded to null.
                            if (bmp != null) {
                                break;
                            } else if (++iCount >= iMaxCount) {
                                break;
                            }
                        }
                        
                    }
                }

            } catch (OutOfMemoryError e) {
            	// Frees cached bitmaps and asks for a collection so later frames have room; this
            	// call returns null.
            	LastBitmapCache.clearCache();
            	System.gc();
            	Log.e(TAG, "OutOfMemoryError", e);
            	bmp = null;
			} catch (Exception e) {
                Log.d(TAG, "failed to get vitek dvr image", e);
                bmp = null;
            } finally {
            	boolean ret = bmp != null;
            	// Runs on every call, so the next getBitmap always reconnects and logs in again.
            	lostFocus();
            	if (!ret && !Thread.currentThread().isInterrupted()) {
            		// Waits one second after a failed frame to space out retries; an interrupted
            		// thread skips the wait.
            		ThreadUtils.sleep(1000);
            	}
            }
        }
        return bmp;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(sData);
        sData = null;
        
        CloseUtils.close(sControl);
        sControl = null;
        
        CloseUtils.close(sControl2);
        sControl2 = null;
        
        if (_decoder != null) {
        	_decoder.discard();
        }
    }
    
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
    	// Probes the same port that getBitmap connects to, so the subclass's port is used here
    	// too.
    	return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
    }
}

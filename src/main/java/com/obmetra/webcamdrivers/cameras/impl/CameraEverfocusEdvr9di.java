/*
 * Drives a multi-channel DVR over two TCP connections: a control socket that carries fixed
 * 1308-byte login, start-video and logout messages, and a data socket that streams framed packets
 * for all channels. One connection per URL root is shared through a HostInfo, locked on that
 * HostInfo, so each instance (one per channel) reads whatever packet arrives next. Packets go into
 * per-channel buffers: frames for this instance's channel are decoded into a Bitmap, audio for it
 * is pushed to the player, and frames for other channels are kept for their instances to decode on
 * their next call. Any call that ends without a Bitmap tears the shared connection down, unless
 * the thread was interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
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
import java.net.URL;
import java.util.Arrays;

/*
 This is a multi-channel camera.
 */
public class CameraEverfocusEdvr9di extends CameraInterface.Stub {
    public static final String CAMERA_EVERFOCUS_EDVR9DI = "Everfocus EDVR9DI";

    /**
     * Capability flags handed to the provider's superclass in CameraProvider.
     */
    static final int CAPABILITIES = 4113;

    /**
     * Control port used when the URL has no port, and the port probed by canConnect.
     */
    static final int DEFAULT_PORT = 1600;
    /**
     * Number of channels; packets whose channel byte falls outside 0..15 are rejected.
     */
    static final int MAX_CHANNELS = 16;
    
    /**
     * Trailer copied at offset 1280 of the 1308-byte login message; 1280 + 28 bytes fills the
     * message exactly. It is used for every password except "11111111".
     */
    static final byte[] LOGIN_POSTFIX_87654321 = new byte[] {
    	0, 0, 0, 0x02, 0x5d, 0x4e, (byte)0xad, 0x47, 0x7c, 0x38, (byte)0xc2, (byte)0xbb,
    	0x6b, (byte)0x96, (byte)0x90, (byte)0x9e, 0x11, 0x2d, (byte)0xd1, 0x79, 0x30, 0x30, 0x30, 0x31,
    	0, 0, 0, 0
    };
    static final byte[] LOGIN_POSTFIX_11111111 = new byte[] {
    	0, 0, 0, 0x02, 0x6f, 0x54, 0x0f, (byte)0xfd, (byte)0xfb, 0x7f, 0x05, 0x65,
        0x4e, (byte)0xae, 0x28, (byte)0xe5, 0x0b, 0x72, (byte)0x8f, (byte)0x9e, 0x30, 0x30, 0x30, 0x31,
        0, 0, 0, 0
    };

    /**
     * Trailer for the start-video request, sent on the control socket once the data socket is
     * open.
     */
    static final byte[] START_VIDEO_POSTFIX = new byte[] {
    	0, 0, 0x0b, 0x02, 0x06, 0x6c, 0x7c, 0x0d, 0x71, 0x0f, 0x12, 0x6e,
    	(byte)0xb9, (byte)0xb3, (byte)0x93, (byte)0xad, (byte)0x9f, (byte)0x9c, (byte)0xde, (byte)0x94,
    	0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Trailer for the logout message that disconnect sends before closing the sockets.
     */
    static final byte[] LOGOUT_POSTFIX = new byte[] {
    	0, 0, 6, 2, 107, (byte)0x8d, (byte)0xb5, 62, (byte)0xb5, 27, 31, 49, 22,
    	49, 69, (byte)0xd9, 109, (byte)0xc0, (byte)0xe9, (byte)0xf4,
    	0, 0, 0, 0, 0, 0, 0, 0
    };


    /**
     * Zero-based channel this instance shows, compared with the channel byte of each data packet.
     */
    int _iCamInstance;
    /**
     * Created lazily per instance by getBitmap and released by disconnect.
     */
    Mpeg4Utils.VideoDecoderWrapper _decoder;
    
    public CameraEverfocusEdvr9di(CameraProviderInterface provider, String strUrlRoot, String strUsername,
    		String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }
    @Override
    public void setCamInstance(String strCamInstance) {
    	super.setCamInstance(strCamInstance);
    	
    	// Instance numbers are 1-based, so "3" selects channel 2.
    	_iCamInstance = (StringUtils.toint(strCamInstance, 1) - 1);
    }

    /**
     * Reads one packet from the data stream into the channel's buffer at iOffset and returns the
     * payload byte count. The header is 0x4a bytes. The result is -2 on a short header, -3 on a
     * bad signature and -9 on a bad length or channel. Channel and type are returned through
     * pChannel and pType.
     */
    int getDataPacket(InputStream is, HostInfo hostInfo, int iOffset, Ptr<Integer> pChannel, Ptr<Integer> pType) throws IOException {

		final byte[] buf = ResourceUtils.getReadBuf();
    	
        final int iReadPacketHeaderSize = 0x4a;
        int iLength = -2;
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iReadPacketHeaderSize);
        if(iRead < iReadPacketHeaderSize)
            return(iLength);

        if((buf[0] != (byte)0xa7) || (buf[1] != (byte)0x4f) || (buf[2] != (byte)0x80) || (buf[3] != (byte)0xe6)) {
            iLength = -3;
            return(iLength);
        }

        // Bytes 10 and 11 form a big-endian length that includes 0x1c bytes; e.g. 0x01, 0x00 gives
        // 256 - 28 = 228 payload bytes.
        iLength = (buf[10] & 0xff) << 8;
        iLength |= (buf[11] & 0xff);
        pChannel.set(new Integer(buf[5]));
        // The type byte is signed, so 0xff reads as -1, the value getBitmap handles as video.
        pType.set(new Integer(buf[71]));
        
        iLength -= 0x1c;

        if(iLength < 0 || pChannel.get() < 0 || pChannel.get() >= MAX_CHANNELS) {
            iLength = -9;
            return(iLength);
        }

    	final HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, pChannel.get());
    	// lazy initialization so we only use memory when needed        
        if(perChannel._data == null) {
            // 100 KB (102400 bytes) per channel, allocated once and reused for every later packet
            // on that channel.
            perChannel._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
            perChannel._data = perChannel._dataDirect.array();
        }

        // A payload that would run past the channel buffer is rejected rather than truncated.
        if(iOffset + iLength > perChannel._data.length) {
            iLength = -9;
            return(iLength);
        }

        // Returns whatever readIntoBuffer reports for the payload read.
        iLength = ResourceUtils.readIntoBuffer(is, perChannel._data, iOffset, iLength);
        
    	return(iLength);
    }

    /**
     * Returns a decoded frame for this instance's channel. It first uses a frame saved by another
     * instance, then connects and logs in if no control socket exists, and then reads packets
     * until one of its own frames decodes. Callers get null on failure.
     */
    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
        Bitmap bitmapRet = null;

        // All instances with the same URL root and class share this object, so the sockets and
        // channel buffers are used under its lock.
        final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());

        // need to synchronize
        synchronized(hostInfo) {
	        try {
	            // lazy initialization of a decoder. Android can only
	            // support a few and if we don't use this CPU, don't make it.
	            if(_decoder == null)
	                _decoder = new Mpeg4Utils.VideoDecoderWrapper();

	            // allocate the data if it isn't initialized
	            final HostInfo.PerChannel perChannel = hostInfo.getPerChannel(MAX_CHANNELS, _iCamInstance);
		
		        // A frame saved here by another instance is tried once; its length is cleared
		        // whether or not it decodes.
		        if(perChannel._data != null && perChannel._dataLength > 0) {
	                bitmapRet = _decoder.decodeVideoFrame(perChannel._dataDirect, perChannel._dataLength, iScreenWidth, iScreenHeight);
	                // toss it. It was the wrong frame
	                perChannel._dataLength = 0;
	                // return any results
	                if(bitmapRet != null)
	                	return(bitmapRet);
	        	}
	
	            final boolean bNewConn = (hostInfo._sControl == null);
	            
	            if(hostInfo._sControl == null) {
	                final URL url = new URL(m_strUrlRoot);
	                final String strIp = url.getHost();
	                int iPort = url.getPort();
	
	                if(iPort < 0)
	                    iPort = DEFAULT_PORT;
	
	                hostInfo._sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	
	                final InputStream isControl = hostInfo._sControl.getInputStream();
	                final OutputStream osControl = hostInfo._sControl.getOutputStream();
	
	                // The first byte after connecting must have its high bit set. 0xff is recorded
	                // with response code -9301 before failing.
	                int iRead = isControl.read();
	                if(iRead < 0)
	                    return(bitmapRet);
	
	                if((byte)iRead == (byte)0xff) {
	                	WebCamUtils.getLastUrlResponse().set(null, -9301, -1, null);
	                    return(bitmapRet);
	                }
	
	                if((iRead & 0x80) == 0)
	                    return(bitmapRet);
	
	                byte[] buf = ResourceUtils.getReadBuf();
	
	                // The login message holds the username at offset 0 and the password at offset
	                // 9, with zeros elsewhere up to the trailer.
	                Arrays.fill(buf, 0, 1308, (byte)0);
	
	                byte[] field = getUsername().getBytes();
	                System.arraycopy(field, 0, buf, 0, field.length);
	                field = getPassword().getBytes();
	                System.arraycopy(field, 0, buf, 9, field.length);
	
	                final byte[] postfix = StringUtils.equals("11111111", getPassword()) ? LOGIN_POSTFIX_11111111 : LOGIN_POSTFIX_87654321;
	                System.arraycopy(postfix, 0, buf, 1280, postfix.length);
	
	                osControl.write(buf, 0, 1308);
	
	                iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
	                if(iRead < 1308)
	                    return(bitmapRet);
	
	                // A reply whose first two bytes, read little-endian, are zero is recorded as a
	                // 401 rejection.
	                if(ByteUtils.convert2BytesLittleEndianToInt(buf, 0) == 0) {
	                	WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
	                    return(bitmapRet);
	                }
	
	                // The data stream comes from a second socket on the same host, on this fixed
	                // port rather than the URL's port.
	                int iDataPort = 37260;
	                hostInfo._sData = WebCamUtils.createSocketAndConnect(strIp, iDataPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	
	                final OutputStream os = hostInfo._sData.getOutputStream();
	                os.write("1".getBytes());
	
	                Arrays.fill(buf, 0, 1308, (byte)0);
	                // The start-video message is the trailer alone in an otherwise zero 1308-byte
	                // buffer; its 1308-byte reply is read and discarded.
	                System.arraycopy(START_VIDEO_POSTFIX, 0, buf, 1280, START_VIDEO_POSTFIX.length);
	
	                osControl.write(buf, 0, 1308);
	
	                iRead = ResourceUtils.readIntoBuffer(isControl, buf, 0, 1308);
	                if(iRead < 1308)
	                    return(bitmapRet);
	            }
	
	            if(hostInfo._sData != null) {
	            	InputStream is = hostInfo._sData.getInputStream();
	            	final Ptr<Integer> pChannel = new Ptr<Integer>();
	            	final Ptr<Integer> pType = new Ptr<Integer>();
	            	// only frames saved for other channels count as tries
	            	int i = 0;
	            	int iMaxTries = 48;
	            	while(i < iMaxTries && !Thread.currentThread().isInterrupted()) {
				        // Every packet lands at offset 0 of its channel's buffer, overwriting any
				        // frame saved there.
				        final int iLength = getDataPacket(is, hostInfo, 0, pChannel, pType);
				        if(iLength < 0)
				        	return(bitmapRet);
				        final int iGotChannel = pChannel.get();
						// allocate the data if it isn't initialized
			            final HostInfo.PerChannel perChannelGot = hostInfo.getPerChannel(MAX_CHANNELS, iGotChannel);
				        // this packet was read into the channel's buffer, so any frame saved there is gone
				        perChannelGot._dataLength = 0;
				        if(pType.get() != -1) {
				            // Audio is played only for type 1 on this channel while visible. The
				            // payload less 0x1c bytes is passed from the start of the buffer.
				            if(pType.get() == 1 && iGotChannel == _iCamInstance && bIsVisible && _audio != null && iLength > 0x1c) {
				            	synchronized(_audioLock) {
				            		if(_audio != null)
				            			((AudioPushBlocks)_audio).addPlaybackBlock(perChannelGot._data, 0, iLength - 0x1c);
				            	}
				            }
				            // Non-video packets do not add to i, so a run of them ends the loop
				            // only through a failed read or an interrupt.
				            continue;
				        }
				        // on a new connection or when not visible, skip everything but I frames
				        if((bNewConn || !bIsVisible) && perChannelGot._data[3] != 0)
				            continue;
				        if(iGotChannel != _iCamInstance) {
				            // save this frame for later if needed
				            perChannelGot._dataLength = iLength;
				            bitmapRet = null;
				            i++;
				            continue;
				        }
				        // decode the frame; if it fails, reset the length to zero and
				        // keep reading until a frame is decoded and returned.
				        bitmapRet = _decoder.decodeVideoFrame(perChannelGot._dataDirect, iLength, iScreenWidth, iScreenHeight);
				        // got one -- return it
				        if(bitmapRet != null)
				            break;
				        perChannelGot._dataLength = 0;
        		}
	            
	            // After 48 packets for other channels with nothing decoded, the last cached Bitmap
	            // for this URL root is returned instead.
	            if(i >= iMaxTries && bitmapRet == null) {
	            	bitmapRet = LastBitmapCache.getLastBitmap(getUrlRoot());
	            }
	        }
	        }
	        catch(OutOfMemoryError e) {
	            // Drops cached bitmaps before asking for a collection; bitmapRet stays null, so
	            // the finally block disconnects.
	            LastBitmapCache.clearCache();
	            System.gc();
	            Log.e(TAG, "OutOfMemoryError", e);
	        }
	        catch(Exception e) {
	            Log.d(TAG, "failed to get frame", e);
	        }
	        finally {
	            // Runs on every return inside the try. A null result closes the shared connection
	            // for all channels, while an interrupted thread leaves it open.
	            if(bitmapRet == null && !Thread.currentThread().isInterrupted())
	            	disconnect();
	        }
        }

        return(bitmapRet);
    }

    /**
     * Sends the logout message on a best-effort basis, ignoring write errors, then closes the
     * host's sockets and releases this instance's decoder.
     */
    void disconnect() {
    	final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
    	
		synchronized(hostInfo) {
	        if(hostInfo._sControl != null) {
	            try {
	                final OutputStream os = hostInfo._sControl.getOutputStream();
	
	                byte[] buf = ResourceUtils.getReadBuf();
	
	                Arrays.fill(buf, 0, 1308, (byte)0);
	                System.arraycopy(LOGOUT_POSTFIX, 0, buf, 1280, LOGOUT_POSTFIX.length);
	
	                os.write(buf, 0, 1308);
	            }
	            catch(Exception e) {
	            }
	        }
	        
	        // Closing under the lock stops other instances from reading the sockets while they go
	        // away.
	        hostInfo.close();
      	}
        
        if(_decoder != null)
        	_decoder.discard();
    }
	@Override
    public void logout() {
		disconnect();
    }
	@Override
	public AudioStub createAudio() {
		// getBitmap feeds blocks into this player through addPlaybackBlock.
		final AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2560);
		return(audio);
	}
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes only the control port; the data port is not checked.
		return(canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true));
	}
	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return(WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST);
	}
	
	/**
	 * Registers this driver under a category and model, and reports the custom-port protocol and
	 * default control port.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return("This driver has problems. Username/password must be admin/11111111. The default " + getPortLabel() + " is " +  getDefaultPort());
		}
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return(CameraProviderInterface.PROTOCOL.CUSTOM_PORT);
		}
		@Override
		public String getPortLabel() {
			return("Control Port");
		}
		@Override
		public int getDefaultPort() {
			return(DEFAULT_PORT);
		}
	}
}

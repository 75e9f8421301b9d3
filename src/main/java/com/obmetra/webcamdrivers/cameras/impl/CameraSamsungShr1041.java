/*
 * Streams video from a recorder over two TCP sockets and decodes one frame per call into a Bitmap.
 * On the first call getBitmap greets the control socket, sends the session id from its reply on a
 * second data socket, then sends login and start-video requests on the control socket, reading
 * each reply with getControlPacket. Later calls reuse both sockets and read framed packets with
 * getDataPacket until a video packet decodes. disconnect closes both sockets, so the next call
 * repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

public class CameraSamsungShr1041 extends CameraInterface.Stub {

	public static final String CAMERA_SAMSUNG_SHR1040 = "Samsung SHR-1041";

	static final int DEFAULT_PORT = 6100;
	
    static final byte[] CONTROL_START_1 = {0x01, 0x01, 0x00, 0x00};

	static final byte[] CONTROL_LOGIN = {0x01, 0x20, 0x00, 0x40, 

			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,  // 4 username
			0x06, 0x00, 0x00, 0x00, // 20 username length
			0x0f, 0x00, 0x00, 0x00, // 24
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 28 (password at 36)
			0x00, 0x00, 0x00, // 44
			0x18, // 47
			0x20, 0x00, 0x00, 0x00, // 48
			0x0a, 0x00, 0x00, 0x00, // 52 password length
			0x0f, 0x00, 0x00, 0x00, // 56
			(byte)0xd6, (byte)0xfa, 0x70, 0x77, 0x08, (byte)0xbc, (byte)0xb4, 0x21,    // 60
			};
	
	static final byte[] CONTROL_START_VIDEO = {0x01, 0x22, 0x00, 0x08, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00  };
	
	static final byte[] DATA_START_1 = {0x01, 0x01, 0x00, 0x04, 

            0x21, (byte)0xa6, 0x13, 0x09
    };
	
	/**
	 * Allocated with _pPacketType and _decoder on the first connect and kept across reconnects;
	 * its backing array receives data payloads, so the decoder reads the same bytes.
	 */
	ByteBuffer _bufSrc;
	Ptr<Integer> _pPacketType;
	
	Socket _sControl, _sData;
	
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	
    int _iCamInstance; // zero-based instance
	
	public CameraSamsungShr1041(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);

	}

    @Override
    public void setCamInstance(String strCamInstance)
    {
            super.setCamInstance(strCamInstance);
            // Converts the one-based instance string to zero-based: "3" gives 2, and a string
            // StringUtils.toint cannot parse falls back to 1 and so gives 0.
            _iCamInstance =  (StringUtils.toint(strCamInstance, 1)) - 1 ;
    }
	
	/**
	 * Reads a 4-byte header whose first byte must be 2, takes the body length big-endian from
	 * bytes 2 and 3, then reads that many bytes into bufSrc at iOffset; header 02 ?? 00 10 means a
	 * 16-byte body. Returns -2 for a short or wrong header.
	 */
	int getControlPacket(InputStream input, byte[] bufSrc, int iOffset) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf(); // read just enough to get the length of packet
		int iLength = ResourceUtils.readIntoBuffer(input, buf, 0, 4);
		if( iLength<4 || buf[0]!=2 ) {
			iLength = -2;
		}
		else {
			iLength = (buf[2] & 0xff) << 8 | (buf[3] & 0xff);
			iLength = ResourceUtils.readIntoBuffer(input, bufSrc, iOffset, iLength);
		}
		return iLength;
	}
	
	/**
	 * The header is 8 bytes: bytes 2 and 3 must be 0 and 1, byte 1 is the packet type, bytes 4 and
	 * 5 the payload length little-endian (0x05, 0x02 gives 0x0205 = 517). Another 16 bytes are
	 * skipped before the payload. Returns -2 on a bad header and -9 when the payload would overrun
	 * bufSrc.
	 */
	int getDataPacket(InputStream input, Ptr<Integer> pPacketType, byte[] bufSrc, int iOffset) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf(); // read just enough to get the length of packet
		int iLength = ResourceUtils.readIntoBuffer(input, buf, 0, 8);
			
		if( iLength<8 || !(buf[2]==0 && buf[3]==1) ) {
			iLength = -2;
		}
		else {
			int iType = buf[1] & 0xff;
			pPacketType.set(iType);
			iLength = (buf[4] & 0xff) | (buf[5] & 0xff) << 8; 
			
			ResourceUtils.skipBytes(input, 16);
			
			if( iOffset + iLength > bufSrc.length ) {
				iLength = -9;
			}
			else {
				iLength = ResourceUtils.readIntoBuffer(input, bufSrc, iOffset, iLength);
			}
			
		}
		return iLength;
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {

		Bitmap bm = null;
                // Holds the last packet length or error code; a negative value ends the pass with
                // bm null, so the finally block tears the connection down.
                int state=0;
                try
                {
                        // single pass; any failed step breaks out
                        do {
			if( _sControl==null )
			{
				if( _bufSrc==null ) {
					_pPacketType = new Ptr<Integer>();
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(1024*100);
					_decoder = new Mpeg4Utils.VideoDecoderWrapper();
				}
				
				
				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				int iPort = url.getPort();
				if( iPort<0 )
					iPort = DEFAULT_PORT;
				
				_sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();
				
				byte[] buf = ResourceUtils.getReadBuf();
				
				osControl.write(CONTROL_START_1);
				state = getControlPacket(isControl, buf, 0);
				if( state<0 ) {
					break;
				}
				
				
				// The first four bytes of the greeting reply are the session id, placed at bytes 4
				// to 7 of the DATA_START_1 request and replacing the template's last four bytes.
				byte[] bufSessionId = new byte[4];
				System.arraycopy(buf, 0, bufSessionId, 0, 4);
				
				_sData = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				
				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				
				System.arraycopy(DATA_START_1, 0, buf, 0, DATA_START_1.length);
				System.arraycopy(bufSessionId, 0, buf, 4, bufSessionId.length); // includes session id
				osData.write(buf, 0, DATA_START_1.length);
				state = getControlPacket(isData, buf, 0);
				if( state<0 ) {
					break;
				}
				
				
				// Builds the login request in the read buffer: username bytes at offset 4 with the
				// length at 20, password bytes at 36 with the length at 52, and all other bytes
				// kept from CONTROL_LOGIN.
				System.arraycopy(CONTROL_LOGIN, 0, buf, 0, CONTROL_LOGIN.length);
				byte[] field = getUsername().getBytes();
				System.arraycopy(field, 0, buf, 4, field.length);
				buf[4+16] = (byte) field.length;
				field = getPassword().getBytes();
				System.arraycopy(field, 0, buf, 4+16+16, field.length);
				buf[4+16+16+16] = (byte) field.length;
				osControl.write(buf, 0, CONTROL_LOGIN.length);
				state = getControlPacket(isControl, buf, 0);
				if( state<0 ) {
					break;
				}

				
				System.arraycopy(CONTROL_START_VIDEO, 0, buf, 0, CONTROL_START_VIDEO.length);
				
				// Selects the channel as a one-bit mask of the zero-based instance: instance 0
				// sets 0x01 and instance 2 sets 0x04.
				buf[4] = (byte) (1 << _iCamInstance);
				osControl.write(buf, 0, CONTROL_START_VIDEO.length);
				state = getControlPacket(isControl, buf, 0);
				if( state<0 ) {
					break;
				}
				
				ResourceUtils.skipBytes(isData, 24);
			}
			
			
			if( _sData!=null ) {
				InputStream isData = _sData.getInputStream();
				
				byte[] buf = _bufSrc.array();
					
					
				// Reads at most 10 packets per call. It stops early on interrupt, on a read error,
				// or once a type 0x04 packet decodes. Packets of other types are read and ignored,
				// and state is the payload length passed to the decoder.
				for( int i=0; i<10 && !Thread.currentThread().isInterrupted(); ++i ) {
					
					state = getDataPacket(isData, _pPacketType, buf, 0);
					if( state<0 ) {
						break;
					}
					
					
					if( _pPacketType.get() == 0x04 ) { // video
						bm = _decoder.decodeVideoFrame(_bufSrc, state, iScreenWidth, iScreenHeight);
						if( bm!=null ) {
							break;
						}
					}
					
				}
			}
                        } while( false );
		}
                catch( OutOfMemoryError oome ) {
			// Frees cached bitmaps and requests a collection so a later call has room to allocate;
			// this frame is dropped.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
			bm = null;
		}
		catch( Exception e ) {
			Log.d(TAG, "failed to get frame", e);
			bm = null;
		}
		finally {
			// The sockets stay open only after a decoded frame for a visible view. A failure or an
			// invisible view closes them.
			if( bm==null || !bIsVisible ) {
				disconnect();
			}
		}

		return bm;
	}
	
	/**
	 * Nulls both sockets so getBitmap reconnects. _bufSrc and _decoder stay allocated for reuse.
	 */
	void disconnect() {
		CloseUtils.close(_sControl); _sControl=null;
		CloseUtils.close(_sData); _sData=null;
		if( _decoder!=null ) {
			_decoder.discard();
		}
	}
	
	@Override
	public void lostFocus() {
		disconnect();
	}

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
        // Probes DEFAULT_PORT, not any port given in the root URL.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    
    /**
     * Advertises a custom port labelled "Video Port" whose default is the same DEFAULT_PORT that
     * getBitmap falls back to.
     */
    public static class CameraProvider extends  CameraProviderInterface.ClassStub {
    	
    	public CameraProvider(String strCategory, String strModel) {
    		super(strCategory, strModel, CAPABILITIES);
    	}
    	
        @Override
        public String getComment() {
            return "This driver has problems. The default " + getPortLabel() + " is " + getDefaultPort();
        }
    	
    	@Override
    	public CameraProviderInterface.PROTOCOL getProtocol() {
    		return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
    	}
    	
    	@Override
    	public String getPortLabel() {
            return "Video Port";
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    	
	}
    
    static final int CAPABILITIES = 17;
}

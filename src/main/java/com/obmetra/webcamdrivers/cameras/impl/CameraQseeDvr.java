/*
 * Grabs frames from DVRs that speak a raw TCP protocol on a "mobile port", using a fixed 68-byte
 * login packet built in the constructor. getBitmap normally keeps one socket per instance under a
 * per-host lock: it logs in once, then reads length-prefixed packets through getDataPacket and
 * feeds the video payloads to a decoder wrapper. When the newer path is switched off, getBitmapOld
 * connects and logs in on every call instead, saves an H.264 still to a temp file and decodes it
 * natively to a BMP. disconnect drops the socket so that the next call logs in again; it runs
 * after a failed or invisible fetch and on lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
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
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeDvr extends CameraInterface.Stub {
	final public static String CAMERA_SWANN_DVR_MOBILE = "Swann DVR w/ Mobile Port";
	final public static String CAMERA_QSEE_DVR_MOBILE = "Q-See DVR w/ Mobile Port";
	final public static String CAMERA_ZMODO_DVR_MOBILE = "Zmodo DVR w/ Mobile Port";
	final public static String CAMERA_GADSPOT_GS2x06_MOBILE = "Gadspot GS2x06 w/ Mobile Port";
	final public static String CAMERA_NIGHTOWL_FS_MOBILE = "Night Owl FS w/ Mobile Port";
	final public static String CAMERA_ELRO_DVR74S_MOBILE = "Elro DVR74S w/ Mobile Port";
	final public static String CAMERA_DEFENDER_DVR_MOBILE = "Defender SN301 w/ Mobile Port";
	
    final static String TAG = CameraQseeDvr.class.getSimpleName();
	
    final static int CAPABILITIES = 17;
    final static int DEFAULT_PORT = 18600;
	
	/**
	 * Port used by both image paths and by canConnect; in the shown code it is never changed from
	 * DEFAULT_PORT.
	 */
	int _iDefaultPort = DEFAULT_PORT;
	
	/**
	 * Persistent socket for the newer path; null means not logged in, so the next getBitmap
	 * connects and sends _bufLogin first.
	 */
	Socket _sData = null;
	/**
	 * Created lazily together with _decoder; packets are read into its backing array so the
	 * decoder sees the same bytes through the ByteBuffer.
	 */
	ByteBuffer _bufSrc;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
    /**
     * Bytes cut from the end of video packets whose fifth byte is 103; set to 0x20 only after a
     * 12-byte login response and never reset.
     */
    int _iTrimIFrame;
	
    byte[] _bufLogin;
    
	public CameraQseeDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);

        getScaleState().setInitialScaleDown(1, 1);

        // The packet is zero-filled with three fixed header bytes; the username field starts at
        // 0x0c and the password field 32 bytes later, at 0x2c.
        _bufLogin = new byte[0x44];
        Arrays.fill(_bufLogin, (byte)0);
        _bufLogin[3] = 0x40;
        _bufLogin[8] = 0x29;
        _bufLogin[10] = 0x38;
        if (strUsername != null) {
            System.arraycopy(strUsername.getBytes(), 0, _bufLogin, 0x0c, strUsername.length());
        }
        if (strPassword != null) {
        	System.arraycopy(strPassword.getBytes(), 0, _bufLogin, 0x0c + 32, strPassword.length());
        }
	}

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);

        if (strCamInstance != null && strCamInstance.length() > 0) {
            // The instance string is 1-based and is stored zero-based at byte 65, so "2" becomes
            // 1; it takes effect only on logins sent after this call.
            _bufLogin[_bufLogin.length - 3] = (byte)(StringUtils.toint(strCamInstance) - 1);
        }
    }
    
	/**
	 * Registers the driver as a custom-port protocol whose port field is labelled "Mobile Port"
	 * and defaults to 18600.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "The default Mobile Port is "+DEFAULT_PORT+".";
		}
	
	    @Override
	    public CameraProviderInterface.PROTOCOL getProtocol() {
	        return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
	    }
	    
	    @Override
	    public String getPortLabel() {
	        return "Mobile Port";
	    }

	    @Override
	    public int getDefaultPort() {
	        return DEFAULT_PORT;
	    }
	}
	
	/**
	 * Legacy path that opens a fresh connection for each frame and returns null on any protocol or
	 * decode failure; the raw still goes through a borrowed temp file and the native decoder
	 * rather than the in-memory decoder.
	 */
	public Bitmap getBitmapOld(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;

		String strTempBmpFilename = null;
		
		Socket sData = null;
		OutputStream osData = null;

		try {
			String strRawFilepath;
			// login and still capture are serialized across all instances
			synchronized (CameraQseeDvr.class) {
				// LOGIN			
				sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);	
				InputStream isData = sData.getInputStream();
				OutputStream osData2 = sData.getOutputStream();
				osData2.write(_bufLogin);

				// read login response header
				byte buf[] = ResourceUtils.getReadBuf();
				int iLen = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
				if (iLen != 4) {
					return null;
				}
				// read remaining bytes into buf
				iLen = buf[3] & 255;
				if (ResourceUtils.readIntoBuffer(isData, buf, 0, iLen) != iLen) {
					return null;
				}
				
				// A 20-byte reply carries the login result at byte 16; the status packet and the
				// fixed 27-byte packet after it must be consumed before the video data starts.
				if (iLen == 20) {
					iLen = buf[16];
					if (iLen != 1) {
						Log.w(TAG, "Login failed");
						return null;
					}
					// read status response from server
					iLen = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
					// A status packet with zero body length is treated as failure.
					if (iLen != 4 || buf[3] == 0) {
						return null;
					}
					iLen = buf[3] & 255;
					// read remaining bytes into buf
					if (ResourceUtils.readIntoBuffer(isData, buf, 0, iLen) != iLen) {
						return null;
					}
					// read unknown 27 byte packet
					iLen = ResourceUtils.readIntoBuffer(isData, buf, 0, 27);
					if (iLen != 27) {
						return null;
					}
				} else if (iLen != 12 && iLen != 0x50 && iLen != 0x8c){
					return null;
				}
			
				// The raw and bmp paths share this borrowed base name, which the finally block
				// hands back.
				strTempBmpFilename = H264Utils.borrowTempCacheBitmapFilename();
				strRawFilepath = strTempBmpFilename + ".raw";
			
				osData = new FileOutputStream(strRawFilepath);
				if (!H264Utils.readAndWriteH264StillFragment(isData, osData)) {
					return null;
				}
				
				// The raw file is closed before the native decoder reads it, and the socket is
				// closed before the class lock is released.
				CloseUtils.close(osData);
				osData = null;
			
				CloseUtils.close(sData);
				sData = null;
			}
				
			String strBitmapFilepath = strTempBmpFilename + ".bmp";
			File fBitmap = new File(strBitmapFilepath);
			// Removing any old bmp makes fBitmap.exists() below reflect only this decode.
			fBitmap.delete();
			
			// support scaling
			BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bIsVisible));
					
			// Calls into the native decoder are serialized on WebCamUtils.class.
			synchronized (WebCamUtils.class) {
				// native h264 decode, writes strBitmapFilepath
				NativeLib nativeLib = NativeLib.getNativeLib();
				int iResults = nativeLib.extractRawH264StillToBmp(strRawFilepath, strBitmapFilepath, 0);
				if (iResults == 0 && fBitmap.exists()) {
					bitmap = BitmapFactory.decodeFile(strBitmapFilepath, options);
				}
			}
		} catch (OutOfMemoryError e) {
			// The bitmap cache is cleared on out-of-memory so that later frames have room to
			// decode.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get q-see dvr image", e);
		} finally {
			// Early returns inside the lock leave the socket and file stream open; they are closed
			// here.
			CloseUtils.close(sData);
			CloseUtils.close(osData);
			if (strTempBmpFilename != null) {
				H264Utils.returnTempCacheBitmapFilename(strTempBmpFilename);
			}
		}

		return bitmap;
	}

    // returns data packet size (not counting the four byte packet header), or a negative value on error
    // if pIsVideo is not null it is set to whether the packet is video, and for video packets
    // the leading 24 bytes are skipped
    int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Boolean> pIsVideo) throws IOException
    {
        byte[] buf = ResourceUtils.getReadBuf();

        int iRes = -1;
        
        // Unless the first two header bytes are zero, -1 is returned after reading only these four
        // bytes.
        int iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
        // video packets have 24 bytes of unknown data at the start of the packet
        // the data following the 24 bytes is h.264

        if (iLen >= 4 && buf[0] == 0 && buf[1] == 0)
        {
            // Big-endian 16-bit length, e.g. 01 2C gives 300; that exceeds 0xff, so it counts as
            // video, 24 bytes are skipped and 276 are read.
            iLen = ((buf[2] & 255) << 8) | (buf[3] & 255);
            
            int iSkip = 0;
            if (pIsVideo != null) {
            	// With a null pIsVideo nothing is skipped, so login and status replies arrive
            	// whole.
            	pIsVideo.set(iLen > 0xff);
            	if (pIsVideo.get()) {
            		iSkip = 24; 
                }
            }
            
            if (iSkip > 0) {
                // skip so that bufSrc only gets h.264 data
                ResourceUtils.skipBytes(is, iSkip);
                iLen -= iSkip;
            }

            // On -9 the payload is left unread, which desynchronizes the stream; callers return
            // null and getBitmap then disconnects.
            if (iLen > bufSrc.length) {
                iRes = -9;
            } else if ((ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLen)) < iLen) {
                iRes = -10;
            } else {
                iRes = iLen;
                
                // trims video iframes with extra information
                if (_iTrimIFrame > 0 && pIsVideo != null && pIsVideo.get() && bufSrc[4] == 103)
                {
                    iRes = iLen - _iTrimIFrame;
                }
            }            
        }
        
        return iRes;
    }
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bitmap = null;
		
        // The persistent-socket path is used unless the global flag is off or option 32 is set.
        if (H264Utils.g_bUseNewerQseeCode && !isOptionSet(32)) {
    		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
    		
    		// Locks on the HostInfo for this host and class so that instances sharing a DVR don't
    		// interleave reads on their sockets.
    		synchronized (hostInfo) {
	    		try {
	    		    // Login runs only when no socket is open; otherwise the call continues reading
	    		    // the stream it already has.
	    		    if (_sData == null) {
	    	            _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	
	    		        InputStream isData = _sData.getInputStream();
	    		        OutputStream osData = _sData.getOutputStream();
	    		        osData.write(_bufLogin);
	    		        
	    		        byte[] buf = ResourceUtils.getReadBuf();
	    		        
	    		        // login response
	    		        int iSize = getDataPacket(isData, buf, null);
	    		        if (iSize < 0) {
	    		        	return null;
	    		        } else if (iSize == 20) {
                            if (buf[16] != 1) {
                                // Records a 401 so callers can report bad credentials.
                                WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                                return null;
                            }

	    		            // status response
	    		            iSize = getDataPacket(isData, buf, null);
	    		            if (iSize < 0) {
                                return null;
                            }
	    		        } else if (iSize == 12) {
	    		            // A 12-byte reply starting with 0x2f means rejected credentials;
	    		            // otherwise one more packet is consumed and I-frame trimming is turned
	    		            // on.
	    		            if ((buf[0] & 0xff) == 0x2f) {
	    	                     WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
	    		                 return null;
	    		            }
	    		            
                            iSize = getDataPacket(isData, buf, null);
                            if (iSize < 0) {
                                return null;
                            }
                            
                            _iTrimIFrame = 0x20;
	    		        } else if (iSize == 0x50) {
	                        // read next packet
	                        iSize = getDataPacket(isData, buf, null);
	                        if (iSize < 0) {
	                            return null;
	                        }
	    		        } else if (iSize != 0x8c) {
	    		            return null;
	    		        }
	    		    }

    		        if (_sData != null) {
    		        	 // data response
    		            InputStream isData = _sData.getInputStream();
        		        
    		            byte []buf;
    		            if (_bufSrc == null) {
    		                // 100 KB caps the payload; larger packets make getDataPacket return
    		                // -9.
    		                _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100 * 1024);
    		                _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
    		            }
    		            buf = _bufSrc.array();
        		        
                        Ptr<Boolean> pIsVideo = new Ptr<Boolean>();
                        // Up to five packets are read per call; non-video packets and video that
                        // yields no frame each use up a try, and an interrupt stops the loop.
                        for (int iTry = 0, iMaxTries = 5; iTry < iMaxTries && !Thread.currentThread().isInterrupted(); iTry++) {
    	    		        int iLen = getDataPacket(isData, buf, pIsVideo);
    	                    if (iLen < 0) {
    	                        return null;
    	                    } else if (pIsVideo.get()) {            
    	    		            bitmap = _decoder.decodeVideoFrame(_bufSrc, iLen, iScreenWidth, iScreenHeight);
    	                        if (bitmap != null) {
                                    break;
    	                        }
    	                    }
                        }
    		        }
	    		} catch (OutOfMemoryError e) {
	                LastBitmapCache.clearCache();
	                System.gc();
	                Log.e(TAG, "OutOfMemoryError", e);
	    		} catch (Exception e) {
	    			Log.d(TAG, "failed to get q-see dvr image", e);
	    		} finally {
	    			// The connection is kept only after a successful visible frame, so the next
	    			// call reads straight on from the open stream.
	    			if (bitmap == null || !bIsVisible)  {
	    			    disconnect();
	    			}
	    		}
    		}
        } else {
    		bitmap = getBitmapOld(iScreenWidth, iScreenHeight, bIsVisible);
        }

        return bitmap;
	}
	
	/**
	 * Only the socket is nulled; _decoder and _bufSrc stay allocated and are reused after discard
	 * on the next login.
	 */
	void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
        
        if (_decoder != null)
        {
            _decoder.discard();
        }
	}

	@Override
	public void lostFocus() {
	    disconnect();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Probes the mobile port instead of an HTTP port.
		return canConnectPort(tcpProbeInfo, _iDefaultPort, false, false, true);
	}
}

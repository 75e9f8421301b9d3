/*
 * Streams H.264 video from a camera behind an ACTi NVR and decodes it into bitmaps. On the first
 * getBitmap call it posts an SQL query to the NVR's settings page, picks this camera's record by
 * its instance id and opens a TCP socket to that record's streaming video port. Over that socket
 * it sends a login packet, a camera-setup packet built from the record's fields and a start
 * command, then getDataPacket reads framed packets that feed the shared decoder. The socket,
 * buffer and decoder persist between calls, and disconnect drops the socket whenever a call yields
 * no bitmap or the view is hidden, so the next call repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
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
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraActiNvrH264 extends CameraInterface.Stub {
	public static final String CAMERA_ACTI_NVR_H264 = "ACTi NVR H.264";
	static final int CAPABILITIES = 17;

	/**
	 * Null means no session; getBitmap runs the full login and setup sequence whenever it finds
	 * this null.
	 */
	Socket _sData;
	/**
	 * Allocated once with the decoder and kept across reconnects; its backing array is the payload
	 * buffer that getDataPacket fills.
	 */
	ByteBuffer _bufSrc;        
	Mpeg4Utils.VideoDecoderWrapper _decoder;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}
	}

	public CameraActiNvrH264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	static final byte[] DATA_LOGIN_PACKET_PREFIX = {
		0x13, 
		0x00, 
		0x00, 
		0x00,

		0x02, 
		0x00, 
		0x00, 
		0x00,

		0x01, 
		0x00, 
		0x00, 
		0x10, 
	};
	
	static final byte[] DATA_SET_CAMERA_PREFIX = {
		(byte) 0xd8, 
		0x01, 
		0x00, 
		0x00,

		0x02, 
		0x00, 
		0x00, 
		0x00, 

		0x02, 
		0x00, 
		0x00, 
		0x10,
	};
	
	static final byte[] DATA_START_VIDEO = {
		0x01, 
		0x00, 
		0x00, 
		0x00, 

		0x02, 
		0x00, 
		0x00, 
		0x00, 

		0x04, 
		0x00, 
		0x00, 
		0x30, 

		0x01,
	};

	/**
	 * Reads a 12-byte header, then a payload into bufSrc starting at 0, and returns the payload
	 * length or a negative code: -1 short header, -2 rejected header, -3 short skip, -9 payload
	 * larger than bufSrc.
	 */
	int getDataPacket(InputStream is, byte[] bufSrc, Ptr<Integer> pType) throws IOException {
		int iLength;

		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 12);
		if (iRead < 12) {
			iLength = -1;
		} 
		else if (buf[4] != 3 && !(buf[1] == 0 && buf[2] == 0 && buf[3] == 0)) {
			iLength = -2;
		}
		else {
			if (pType != null)
				pType.set(new Integer(buf[4]));

			iLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 0);
			// For type 3 the length in bytes 0 to 3 also counts 44 extra header bytes, which are
			// skipped and subtracted, so a length of 1044 reads 1000 payload bytes.
			if (buf[4] == 3) {
				iRead = ResourceUtils.skipBytes(is, 44);
				if (iRead < 44)
					return -3;

				iLength -= iRead;
			}

			if (iLength > bufSrc.length) {
				iLength = -9;
			} else {
				iLength = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iLength);
			}
		}

		return iLength;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		try {
			// Captured before the handshake, because _sData is set during it; this value later
			// decides whether the first-frame filter applies.
			boolean bNewConn = _sData == null ? true : false;
			if (_sData == null) {
				String strQuery = m_strUrlRoot + "/customization/asp/utility_get_setting_data_xml.asp?SQL=Select%20*%20From%20CAMERA_CONFIGURATION%20Where%20CAMERA_ID%20%3D%20CAMERA_ID%20Order%20By%20CAMERA_ID";
				String strPost = "SQL=undefined&CURPAGE=1&PAGESIZE=0&FORMAT=XML&TITLE=";
				String strCamInfo = WebCamUtils.postWebCamTextManual(strQuery, null, null, 15000, strPost);
				// Keeps only the text from this camera's CAMERA_ID entry to the end of its DATA
				// element, so the tag lookups below read this camera's values.
				strCamInfo = StringUtils.getValueBetween(strCamInfo, String.format("<CAMERA_ID><![CDATA[%1$s]]>", getCamInstance()), "</DATA>");
				if (strCamInfo != null) {
					int iDataPort = StringUtils.toint(StringUtils.getValueBetween(strCamInfo, "<STREAMING_ENGINE_VIDEO_PORT><![CDATA[", "]]>"), -1);
					if (iDataPort > 0) {
						String strUrl = WebCamUtils.changePort(m_strUrlRoot, iDataPort);
						_sData = WebCamUtils.createSocketAndConnect(strUrl, iDataPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream isData = _sData.getInputStream();
						OutputStream osData = _sData.getOutputStream();
						
						byte[] buf = ResourceUtils.getReadBuf();
						
						// Each credential field is a 4-byte slot whose first byte holds the
						// length, followed by the bytes; "admin" and "1234" give iCurr = 9 + 8 =
						// 17, so buf[0] becomes 17 and 29 bytes are sent.
						System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf, 0, DATA_LOGIN_PACKET_PREFIX.length);
						Arrays.fill(buf, 12, 64, (byte) 0);
						
						int iCurr = 0;
						byte[] field;

						field = getUsername().getBytes();
						buf[12 + iCurr + 0] = (byte) field.length;
						System.arraycopy(field, 0, buf, 12 + iCurr + 4, field.length);
						iCurr += (4 + field.length);

						field = getPassword().getBytes();
						buf[12 + iCurr + 0] = (byte) field.length;
						System.arraycopy(field, 0, buf, 12 + iCurr + 4, field.length);
						iCurr += (4 + field.length);
										
						buf[0] = (byte) iCurr;
						osData.write(buf, 0, 12 + iCurr);
						
						int iRead = getDataPacket(isData, buf, null);
						if (iRead < 1) {
							return null;
						}
						
						// Any non-zero first payload byte is treated as a failed login and
						// reported as HTTP 401.
						byte b = buf[0];
						if (b != 0) {
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							return null;
						}
						
						System.arraycopy(DATA_SET_CAMERA_PREFIX, 0, buf, 0, DATA_SET_CAMERA_PREFIX.length);
						// Zeroing first pads every fixed-width field, and copyField truncates
						// longer values to their width.
						Arrays.fill(buf, 12, 512, (byte) 0);
						
						iCurr = 0;
						int iValue;
						
						buf[iCurr + 12] = 5;
						iCurr += 4;
						
						buf[iCurr + 12] = 1;
						iCurr += 4;
						
						field = StringUtils.getValueBetween(strCamInfo, "<SERVER_IP><![CDATA[", "]]>").getBytes();
						copyField(field, buf, iCurr + 12, 288);
						iCurr += 288;
						
						field = StringUtils.getValueBetween(strCamInfo, "<USERNAME><![CDATA[", "]]>").getBytes();
						copyField(field, buf, iCurr + 12, 64);
						iCurr += 64;
						
						field = StringUtils.getValueBetween(strCamInfo, "<PASSWORD><![CDATA[", "]]>").getBytes();
						copyField(field, buf, iCurr + 12, 64);
						iCurr += 64;
						
						// A missing or non-numeric port throws here, which the generic handler
						// logs before finally disconnects.
						iValue = Integer.valueOf(StringUtils.getValueBetween(strCamInfo, "<REGISTER_PORT><![CDATA[","]]>"));
						ByteUtils.writeIntTo4BytesLittleEndian(iValue, buf, iCurr + 12);
						iCurr += 4;
						
						iValue = Integer.valueOf(StringUtils.getValueBetween(strCamInfo, "<STREAMING_PORT><![CDATA[","]]>"));
						ByteUtils.writeIntTo4BytesLittleEndian(iValue, buf, iCurr + 12);
						iCurr += 4;
						
						iValue = Integer.valueOf(StringUtils.getValueBetween(strCamInfo, "<CONTROL_PORT><![CDATA[","]]>"));
						ByteUtils.writeIntTo4BytesLittleEndian(iValue, buf, iCurr + 12);
						// Advances 32 rather than 4, leaving the remaining 28 bytes of this region
						// zero.
						iCurr += 32;
						
						buf[iCurr + 12] = 5;
						iCurr += 8;
						
						// The setup body totals 472 bytes, so 484 bytes are written; only a
						// negative reply code aborts.
						osData.write(buf, 0, 12 + iCurr);
						
						iRead = getDataPacket(isData, buf, null);
						if (iRead < 0) {
							return null;
						}
						
						osData.write(DATA_START_VIDEO);
						
						// Buffer and decoder are created once and reused by later connections.
						if (_bufSrc == null) {
							_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(153600);
							_decoder = new Mpeg4Utils.VideoDecoderWrapper(0,0);
						}							
					}
				}
			}
			
			if (_sData == null) 
				return null;

			InputStream isData = _sData.getInputStream();

			byte[] buf = _bufSrc.array();
			int iMaxTries = 20;
			
			Ptr<Integer> pType = new Ptr<Integer>();
			
			int iTry;
			// Reads up to 20 packets per call, stopping early on a read error, thread interrupt or
			// a decoded bitmap.
			for (iTry = 0; iTry < iMaxTries && !Thread.currentThread().isInterrupted(); iTry++) {
				int iLength;
				
				iLength = getDataPacket(isData, buf, pType);
				if (iLength < 0) 
					break;

				// Only type-3 packets whose payload begins with the 00 00 00 01 start code reach
				// the decoder; all others are skipped.
				if (pType.get().intValue() != 0x03
					|| buf[0] != 0 || buf[1] != 0 || buf[2] != 0 || buf[3] != 0x00000001
				) {
					continue;
				}

				// on a new connection, skip 0x41 NAL units
				if (!bNewConn || buf[4] != 0x41)
					output = _decoder.decodeVideoFrame(_bufSrc, iLength, iScreenWidth, iScreenHeight);
				
				if (output != null)
					break;
			}
		} catch(OutOfMemoryError e) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// Dropping the socket on failure or when hidden makes the next call reconnect, which
			// also sets bNewConn again.
			if (output == null || !bIsVisible) {
				disconnect();
			}
		}

		return output;
	}

	/**
	 * Copies at most iMaxLen bytes, so an overlong value is cut off rather than spilling into the
	 * next field.
	 */
	private static void copyField(byte[] field, byte[] buf, int iOffset, int iMaxLen) {
		System.arraycopy(field, 0, buf, iOffset, Math.min(field.length, iMaxLen));
	}

	void disconnect() {
		CloseUtils.close(_sData); _sData = null;
		
		if (_decoder != null)
			_decoder.discard();
	}

	@Override
	public void lostFocus() {
		disconnect();
	}
}

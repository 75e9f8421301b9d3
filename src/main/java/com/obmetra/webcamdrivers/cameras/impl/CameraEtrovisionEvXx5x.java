/*
 * Drives a camera that speaks a binary block protocol over one TCP connection, turning the stream
 * into bitmaps and audio blocks. getBitmap opens the socket on first use, sends a login block in
 * one of two variants, answers the control replies with acknowledgement blocks, and then reads
 * framed blocks through readBlockHeader until it gets a picture. The socket, streams, decoder and
 * detected audio encoding live in fields, so the next call continues on the same connection until
 * lostFocus tears it down. createAudio only works after getBitmap has seen an audio block, and the
 * nested provider reports the stream port defaults.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.mpeg4.Mpeg4Utils;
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

public class CameraEtrovisionEvXx5x extends CameraInterface.Stub
{

	/**
	 * Login template: getBitmap copies it into a work buffer, writes the username at offset 22 and
	 * the encoded password so that it ends at offset 54, then sends it.
	 */
	static byte[] DATA_LOGIN = new byte[] { 0x43,0x54,0x52,0x4c,0x14,0x00,0x00,0x00,0x32,0x00,0x00,0x00,0x04,0x00,0x00,(byte) 0xe0,0x4c,0x4f,0x47,0x49,0x03,0x04,0x00,0x00,
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,0x29,
		0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte) 0xd6,0x29 };
	/**
	 * Written over offset 13 of the login copy when login variant 1 is tried.
	 */
	final static byte[] DATA_LOGIN_MPEG4_DIFF = new byte[] { 0x45,0x59,(byte) 0xed };
	/**
	 * Sent after each control reply read during login.
	 */
	final static byte[] DATA_ACK = new byte[] { 0x43,0x54,0x52,0x4c,0x14,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x04,0x00,0x00,(byte) 0xe0,0x41,0x43,0x4b,0x5f };
	/**
	 * Capacity of the direct buffer that holds one compressed video payload (1024 * 50 * 3 =
	 * 153,600 bytes); a larger payload ends the read loop.
	 */
	final static int PACKET_SIZE = 1024 * 50 * 3;
	final static int CAPABILITIES = 4097;

	static int DEFAULT_PORT = 554;

	public CameraEtrovisionEvXx5x(CameraProviderInterface cameraProvider, String strUrl, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrl, strUsername, strPassword);
	}

	/**
	 * Resolved once from the URL port, or DEFAULT_PORT when the URL has none, then reused on every
	 * reconnect.
	 */
	int _iStreamPort = -1;
	/**
	 * Reads one block header and returns the buffer holding it, or null on a short read or bad
	 * lengths; the payload length goes into pLength and the payload itself stays unread in the
	 * stream.
	 */
	byte[] readBlockHeader(InputStream _is, Ptr<Integer> pLength) throws IOException
	{
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(_is, buf, 0, 8);
		if (iRead < 8)
		{
			buf = null;
		}
		else
		{
			// Bytes 4-7 give the full header size; with 40, the next read fills offsets 8 to 39.
			int headerLength = ByteUtils.convert4BytesLittleEndianToInt(buf, 4);
			if (headerLength < 0 || headerLength > 512)
			{
				buf = null;
			}
			else
			{
				int iToRead = headerLength - 8;
				iRead = ResourceUtils.readIntoBuffer(_is, buf, 8, iToRead);
				if (iRead < iToRead)
				{
					buf = null;
				}
				else
				{
					// Bytes 8-11 give the length of the payload that follows the header.
					int length = ByteUtils.convert4BytesLittleEndianToInt(buf, 8);
					if (length < 0)
					{
						buf = null;
					}
					else
					{
						pLength.set(length);
					}
				}

			}
		}
		return buf;
	}

	/**
	 * When true, login also reads and acknowledges a second control reply before streaming starts.
	 */
	boolean _bSendAck = true;

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap bm = null;
		Ptr<Integer> pHeaderLength = new Ptr<Integer>();
		try
		{
			// Remembered so that a failed first decode on a fresh connection gets one retry.
			boolean bNewConn = _sData == null;
			if (_sData == null)
			{
				if (_bufSrc == null)
				{
					_bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE);
				}

				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				if (_iStreamPort < 0)
				{

					_iStreamPort = url.getPort();
					if (_iStreamPort < 0)
					{
						_iStreamPort = DEFAULT_PORT;
					}
				}

				byte[] buf = ResourceUtils.getReadBuf();

				// connect, read if mpeg4, otherwise roll back and try the other
				// method

				for (int i = _iVersion; i < 2; i++)
				{
					try
					{
						// Each attempt opens a fresh socket, and the loop starts at _iVersion, so
						// once variant 1 has worked, variant 0 is not tried again.
						_sData = WebCamUtils.createSocketAndConnect(strIp, _iStreamPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

						_isData = _sData.getInputStream();
						_osData = _sData.getOutputStream();

						buf = ResourceUtils.getReadBuf();
						System.arraycopy(DATA_LOGIN, 0, buf, 0, DATA_LOGIN.length);
						if (i == 1)
						{
							System.arraycopy(DATA_LOGIN_MPEG4_DIFF, 0, buf, 13, DATA_LOGIN_MPEG4_DIFF.length);
						}
						byte[] v = getUsername().getBytes();
						System.arraycopy(v, 0, buf, 22, v.length);
						// The password encoder is keyed on the template byte at offset 48.
						v = PasswordUtils.encodeXtsXx5x(getPassword(), buf[48]);
						System.arraycopy(v, 0, buf, 54 - v.length, v.length);

						_osData.write(buf, 0, DATA_LOGIN.length);

						buf = readBlockHeader(_isData, pHeaderLength);
						if (buf == null)
						{
							// try other version
							CloseUtils.close(_sData);
							_sData = null;
							continue;
						}

						// A readable reply header marks this variant as accepted for this and
						// later reconnects.
						_iVersion = i;

						break;

					}
					catch (Exception e)
					{
						CloseUtils.close(_sData);
						_sData = null;
						// try next method
					}
				}

				// Both variants failed, or the reply is not a control block with a payload longer
				// than four bytes.
				if (buf == null || pHeaderLength.get() <= 4 || buf[0] != 'C' || buf[1] != 'T' || buf[2] != 'R' || buf[3] != 'L')
				{
					return null;
				}

				// read the rest of the login reply
				int metaLen = buf[4];
				// The rest of the reply is read in after the first buf[4] bytes, so this check
				// keeps that offset plus the payload length inside buf.
				if (metaLen < 0 || pHeaderLength.get() > buf.length - metaLen)
				{
					return null;
				}
				int iRead = ResourceUtils.readIntoBuffer(_isData, buf, metaLen, pHeaderLength.get());
				if (iRead < pHeaderLength.get())
					return null;

				_osData.write(DATA_ACK);
				if (_bSendAck)
				{
					buf = readBlockHeader(_isData, pHeaderLength);
					if (buf == null || buf[0] != 'C' || buf[1] != 'T' || buf[2] != 'R' || buf[3] != 'L')
					{
						return null;
					}

					// read the rest of the reply
					if (buf[4] < 0 || pHeaderLength.get() > buf.length - buf[4])
					{
						return null;
					}
					iRead = ResourceUtils.readIntoBuffer(_isData, buf, buf[4], pHeaderLength.get());
					if (iRead < pHeaderLength.get())
						return null;

					_osData.write(DATA_ACK);
				}
			}

			if (_sData != null)
			{
				// At most 20 blocks are consumed per call, so a run of audio or unknown blocks
				// returns control to the caller; an interrupt also stops the loop.
				int maxIter = 20;
				for (int i = 0; i < maxIter && !Thread.currentThread().isInterrupted(); i++)
				{
					byte[] buf = readBlockHeader(_isData, pHeaderLength);
					if (buf == null)
					{
						break;
					}

					if (buf[0] == 'V' && buf[1] == 'I' && buf[2] == 'D' && buf[3] == 'E')
					{
						// The tag at offsets 16-17 picks the codec: 'H2' gives decoder type 0 and
						// 'DX' gives type 1; the decoder is built once, from the first such block.
						if (buf[16] == 'H' && buf[17] == '2' || buf[16] == 'D' && buf[17] == 'X')
						{
							// compressed video, need to read in its entirety first
							byte[] bufSrc = _bufSrc.array();
							if (pHeaderLength.get() > bufSrc.length)
							{
								break;
							}

							// The payload fills the array behind _bufSrc from index 0, and iRead
							// tells the decoder how many bytes are valid.
							int iRead = ResourceUtils.readIntoBuffer(_isData, bufSrc, 0, pHeaderLength.get());
							if (iRead < pHeaderLength.get())
							{
								break;
							}

							if (_decoder == null)
								_decoder = new Mpeg4Utils.VideoDecoderWrapper(buf[16] == 'H' ? 0 : 1, 0);

							bm = _decoder.decodeVideoFrame(_bufSrc, iRead, iScreenWidth, iScreenHeight);
							// some frames just don't decode, so re-request on
							// first
							if (bNewConn && bm == null)
								bm = _decoder.decodeVideoFrame(_bufSrc, iRead, iScreenWidth, iScreenHeight);

							if (bm != null)
							{
								break;
							}
						}
						else
						{
							// Any other video payload is decoded straight from the stream as an
							// image, scaled down by the scale state's factor; the loop ends
							// whether or not a bitmap results.
							int iScaleDown = getScaleState().getScaleDown(bIsVisible);
							bm = WebCamUtils.readBitmapFromInputStream(_isData, false, iScaleDown, null, null, pHeaderLength.get());
							break;
						}
					}
					else if (buf[0] == 'A' && buf[1] == 'U' && buf[2] == 'D' && buf[3] == 'I')
					{
						// Set from the first audio block whose tag matches one of the three
						// codecs; createAudio uses it later.
						if (_audioEncoding == null)
						{
							if (buf[16] == 'M' && buf[17] == 'P' && buf[18] == 'C' && buf[19] == 'M')
							{
								_audioEncoding = AudioPushBlocks.ENCODING.PCM_16BIT;
							}
							else if (buf[16] == 'G' && buf[17] == '7' && buf[18] == '1' && buf[19] == '1')
							{
								_audioEncoding = AudioPushBlocks.ENCODING.G711;
							}
							else if (buf[16] == 'G' && buf[17] == '7' && buf[18] == '2' && buf[19] == '6')
							{
								_audioEncoding = AudioPushBlocks.ENCODING.G726_16K;
							}
						}

						synchronized (_audioLock)
						{
							// With no player the payload is still skipped, so the stream stays
							// aligned on the next block header.
							if (_audio == null)
							{
								// just throw away since audio is off
								int iSkipped = ResourceUtils.skipBytes(_isData, pHeaderLength.get());
								if (iSkipped < pHeaderLength.get())
									break;
							}
							else
							{
								AudioPushBlocks audio = ((AudioPushBlocks) _audio);
								byte[] buf2 = audio.getPlaybackInBuf();
								// A payload larger than the playback buffer ends the loop instead
								// of being split.
								if (pHeaderLength.get() > buf2.length)
									break;
								int iRead = ResourceUtils.readIntoBuffer(_isData, buf2, 0, pHeaderLength.get());
								if (iRead < pHeaderLength.get())
									break;

								audio.addPlaybackBlock(buf2, 0, pHeaderLength.get());
							}
						}

					}
					else
					{
						// Blocks of any other kind are skipped by their payload length.
						int iSkipped = ResourceUtils.skipBytes(_isData, pHeaderLength.get());
						if (iSkipped < pHeaderLength.get())
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and leaves bm null, which makes the finally block close the
			// connection.
			Log.e(getClass().getSimpleName(), "failed to get frame", e);
		}
		finally
		{
			// close the connection unless a visible frame was read
			if (!bIsVisible || bm == null || Thread.currentThread().isInterrupted())
				lostFocus();
		}
		return bm;
	}

	// data connection
	InputStream _isData;
	OutputStream _osData;
	Socket _sData;
	ByteBuffer _bufSrc;
	/**
	 * Index of the login variant that last worked, 0 or 1.
	 */
	int _iVersion = 0;
	Mpeg4Utils.VideoDecoderWrapper _decoder;
	AudioPushBlocks.ENCODING _audioEncoding = null;

	/**
	 * Closes and nulls the streams and socket, so the next getBitmap reconnects and logs in again;
	 * the decoder, if one exists, has discard called.
	 */
	@Override
	public void lostFocus(

	)
	{
		CloseUtils.close(_isData);
		_isData = null;
		CloseUtils.close(_osData);
		_osData = null;
		CloseUtils.close(_sData);
		_sData = null;

		if (_decoder != null)
			_decoder.discard();
	}

	@Override
	public AudioStub createAudio()
	{
		// Returns null until getBitmap has seen an audio block with a recognised tag.
		return _audioEncoding == null ? null : new AudioPushBlocks(_audioEncoding, 4132);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes the camera on DEFAULT_PORT.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public static final String CAMERA_ETROVISION_EVxx5x = "Etrovision EVxx5x";
	public static final String CAMERA_XTS_IPCAMERA = "XTS IPCAMERA";

	/**
	 * Describes the camera model to the app: it connects on a custom port, labelled Stream Port,
	 * with DEFAULT_PORT as the default.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			// Gives, for example, "The default Stream Port is 554".
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getPortLabel()
		{
			return "Stream Port";
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}
}

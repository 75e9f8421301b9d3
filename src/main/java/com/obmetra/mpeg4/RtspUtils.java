/*
 * Reads RTP packets from a stream: the fixed 12-byte version-2 header, any contributing-source
 * list and the header extension. It then copies a payload whose length is taken from the extension
 * data into a caller buffer. `readHeader` decodes into the fields of one `RtpHeader`, which
 * `readHeaderAndPayload` then checks. The `readPayloadsUntilMarker` overloads call it in a loop,
 * appending payloads until a packet with the marker bit set. The fields are overwritten on every
 * packet and the byte arrays are reused, so each stream needs its own instance.
 */
package com.obmetra.mpeg4;

import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class RtspUtils
{
    /**
     * Fields describe the last header read. Byte arrays are allocated on first use and replaced
     * only when a larger one is needed.
     */
    public static class RtpHeader
    {
        public byte _version, _payloadType;
        public boolean _padding, _extension, _marker;
        public int _contributingSourceIdCount, _sequenceNumber, _timestamp, _sourceId, _extensionDataCount, _extensionProfileId;

        public byte[] _rawRtpHeader, _rawExtensionHeader, _extensionDataBytes, _contributingSourceIdBytes;

        /**
         * Returns true only when all 12 bytes, the version is 2, and any contributing-source and
         * extension blocks are fully read. A short read or another version gives false.
         */
        public boolean readHeader(InputStream is) throws IOException
		{
			boolean bRetVal = false;
			if (_rawRtpHeader == null)
				_rawRtpHeader = new byte[12];
            int iRc = ResourceUtils.readIntoBuffer(is, _rawRtpHeader, 0, 12);
			if (iRc == 12)
			{
				// Version is the top two bits of the first byte; for example, 0x80 gives 2.
				_version = (byte)((_rawRtpHeader[0] >> 6) & 0x3);
				if (_version == 2)
				{
					_padding = ((_rawRtpHeader[0] >> 5) & 0x1) > 0;
					_extension = ((_rawRtpHeader[0] >> 4) & 0x1) > 0;
					_contributingSourceIdCount = (byte)((_rawRtpHeader[0] ) & 0xf);
					_marker = ((_rawRtpHeader[1] >> 7) & 0x1) > 0;
					_payloadType = (byte)((_rawRtpHeader[1]) & 0x7f);
					// Masking with 0xff stops sign extension; for example, bytes 0x01,0x02 give
					// 258. `_timestamp` and `_sourceId` are 32-bit and turn negative when their
					// top bit is set.
					_sequenceNumber = (_rawRtpHeader[2] & 0xff) << 8 | _rawRtpHeader[3] & 0xff;
					_timestamp = (_rawRtpHeader[4] & 0xff) << 24 | (_rawRtpHeader[5] & 0xff) << 16 | (_rawRtpHeader[6] & 0xff) << 8 | (_rawRtpHeader[7] & 0xff);
					_sourceId = (_rawRtpHeader[8] & 0xff) << 24 | (_rawRtpHeader[9] & 0xff) << 16 | (_rawRtpHeader[10] & 0xff) << 8 | (_rawRtpHeader[11] & 0xff);

					// The list of 4-byte ids is read only to keep the stream aligned with the
					// extension header; its contents are unused.
					if (_contributingSourceIdCount > 0)
					{
						int iContributingIdLen = _contributingSourceIdCount * 4;
						if (_contributingSourceIdBytes == null || _contributingSourceIdBytes.length < iContributingIdLen)
							_contributingSourceIdBytes = new byte[iContributingIdLen];
						if (ResourceUtils.readIntoBuffer(is, _contributingSourceIdBytes, 0, iContributingIdLen) != iContributingIdLen)
							return false;
						// don't currently know what to do with this so ignoring for now
					}
					if (!_extension)
					{
						_extensionProfileId = 0;
						_extensionDataCount = 0;
						bRetVal = true;
					}
					else
					{
						if (_rawExtensionHeader == null)
							_rawExtensionHeader = new byte[4];
						if (ResourceUtils.readIntoBuffer(is, _rawExtensionHeader, 0, 4) != 4)
							return false;
						_extensionProfileId = (_rawExtensionHeader[0] & 0xff) << 8 | _rawExtensionHeader[1] & 0xff;
						// The extension length counts 32-bit words; for example, a count of 3
						// means 12 data bytes.
						_extensionDataCount = (_rawExtensionHeader[2] & 0xff) << 8 | _rawExtensionHeader[3] & 0xff;
						int iExtensionDataLen = _extensionDataCount * 4;
						if (_extensionDataBytes == null || _extensionDataBytes.length < iExtensionDataLen)
							_extensionDataBytes = new byte[iExtensionDataLen];
						if (ResourceUtils.readIntoBuffer(is, _extensionDataBytes, 0, iExtensionDataLen) != iExtensionDataLen)
							return false;
						bRetVal = true;
					}
				}
			}
			return bRetVal;
        }

		/**
		 * Returns the bytes read into `abyBuf`. It returns -1 if the header fails, or -9 if there
		 * is no extension, no extension data, or no room for a 4-byte length at
		 * `iOffsetToNalLenBytes`. With 12 data bytes, the largest offset allowed is 8. It returns
		 * -10 if the length won't fit the buffer.
		 */
		public int readHeaderAndPayload(InputStream is, int iOffsetToNalLenBytes, byte[] abyBuf, int iBufOffset) throws IOException
		{
			int iRetVal = -1;
			if (readHeader(is))
			{
				if (!_extension)
					iRetVal = -9; // don't support not _extension
				else if (_extensionDataCount == 0)
					iRetVal = -9; // don't support no data
				else if (iOffsetToNalLenBytes < 0 || iOffsetToNalLenBytes > _extensionDataCount * 4 - 4)
					iRetVal = -9; // extension data too short for length field
				else
				{
					// payload length is stored little-endian in the extension data
					int iNalLen = ((_extensionDataBytes[iOffsetToNalLenBytes + 3] & 0xff) << 24)
							| ((_extensionDataBytes[iOffsetToNalLenBytes + 2] & 0xff) << 16)
							| ((_extensionDataBytes[iOffsetToNalLenBytes + 1] & 0xff) << 8)
							| (_extensionDataBytes[iOffsetToNalLenBytes] & 0xff);
					// Little-endian length bytes 0x10,0,0,0 give 16. A top byte of 0x80 or above
					// makes it negative, and it is rejected here with the other bounds.
					if (iNalLen < 0 || iBufOffset < 0 || iBufOffset > abyBuf.length || iNalLen > abyBuf.length - iBufOffset)
						iRetVal = -10;
					else
						iRetVal = ResourceUtils.readIntoBuffer(is, abyBuf, iBufOffset, iNalLen);
				}
			}
			return iRetVal;
		}
			
		/**
		 * Locks onto the payload type of the first packet read. A packet of another type is still
		 * copied to `iBufOffset`, but the offset isn't advanced, so the next packet overwrites it.
		 * An error returns that packet's negative code and discards the running total.
		 * Interruption returns the total so far.
		 */
		public int readPayloadsUntilMarker(InputStream is, int iOffsetToNalLenBytes, byte[] abyBuf, int iBufOffset) throws IOException
		{
			byte byPayloadType = 0;
			int iRetVal = 0;
			while (!Thread.currentThread().isInterrupted())
			{
				int iRc = readHeaderAndPayload(is, iOffsetToNalLenBytes, abyBuf, iBufOffset);
				if (iRc < 0)
				{
					iRetVal = iRc; // error
					break;
				}
				else
				{
					if (byPayloadType == 0)
						byPayloadType = _payloadType;
					else if (byPayloadType != _payloadType)
						continue;
					
					iBufOffset += iRc;
					iRetVal += iRc;
					if (_marker)
						break;
				}
			}
			return iRetVal;
		}
		
		/**
		 * Same loop, but the payload type is given by the caller, and any error is reported as -1.
		 */
		public int readPayloadsUntilMarker(InputStream is, byte byPayloadType, int iOffsetToNalLenBytes, byte[] abyBuf, int iBufOffset) throws IOException
		{
			int iRetVal = 0;
			while (!Thread.currentThread().isInterrupted())
			{
				int iRc = readHeaderAndPayload(is, iOffsetToNalLenBytes, abyBuf, iBufOffset);
				if (iRc < 0)
				{
					iRetVal = -1; // error
					break;
				}
				else
				{
					if (_payloadType == byPayloadType)
					{
						iBufOffset += iRc;
						iRetVal += iRc;
						if (_marker)
							break;
					}
				}
			}
			return iRetVal;
		}
    }
}

/*
 * Builds the AVI file in one pass. The constructor reserves a zeroed header. Each writeFrame
 * appends a 00dc chunk and adds a 16-byte entry to an in-memory index. close appends that index as
 * idx1, then seeks back and fills in the header with the totals gathered along the way. The rate,
 * scale, size and quality setters only need to run before close, and after close the writer cannot
 * be used.
 */
package com.obmetra.converttoavi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes an AVI file with one MJPEG video stream: each JPEG file handed to writeFrame becomes one
 * frame, as it is. The headers and the index are written by close(), when the frame count, the
 * size and the rate are known.
 */
public class AviWriter {
	public enum VideoFormat {
		JPG
	}

	static final int HEADER_SIZE = 224; // RIFF, hdrl list and the movi list header
	/**
	 * This is the offset of the "movi" fourcc: 212 bytes of headers, then LIST and its size, then
	 * "movi" at 220. Index offsets count from here, so the first frame, written at 224, gets
	 * offset 4.
	 */
	static final int MOVI_FOURCC_POS = 220;
	static final int AVIF_HASINDEX = 0x10;
	static final int AVIIF_KEYFRAME = 0x10;

	RandomAccessFile _out;
	int _iBitsPerPixel;
	float _fQuality = 1f;
	int _iFrameRate = 1;
	int _iTimeScale = 1;
	int _iWidth, _iHeight;
	int _iMaxFrameSize;
	ByteArrayOutputStream _index = new ByteArrayOutputStream();
	int _iFrames;

	public AviWriter(File file, VideoFormat format, int iBitsPerPixel) throws IOException {
		_iBitsPerPixel = iBitsPerPixel;
		_out = new RandomAccessFile(file, "rw");
		// setLength(0) empties any existing file, and the zeroed header keeps the first frame at
		// HEADER_SIZE until close overwrites it.
		_out.setLength(0);
		_out.write(new byte[HEADER_SIZE]);
	}

	/** Kept in the stream header: the frames are written as they were compressed. */
	public void setVideoCompressionQuality(float fQuality) {
		_fQuality = fQuality;
	}

	public void setFrameRate(int iFrameRate) {
		_iFrameRate = iFrameRate;
	}

	/** Frames per second are the frame rate divided by the time scale. */
	public void setTimeScale(int iTimeScale) {
		_iTimeScale = iTimeScale;
	}

	public void setVideoDimension(int iWidth, int iHeight) {
		_iWidth = iWidth;
		_iHeight = iHeight;
	}

	/** Bytes written to the file so far. */
	public long getRelativeStreamPosition() throws IOException {
		return _out.getFilePointer();
	}

	public void writeFrame(File fileJpeg) throws IOException {
		byte[] data = new byte[(int) fileJpeg.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(fileJpeg));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		long lPos = _out.getFilePointer();
		writeFourCC("00dc");
		writeInt(data.length);
		_out.write(data);
		// Chunks must start on even offsets, so an odd-sized frame gets one pad byte; the chunk
		// size and the index entry still give the true length.
		if ((data.length & 1) != 0)
			_out.write(0);
		writeIndexEntry((int) (lPos - MOVI_FOURCC_POS), data.length);
		_iMaxFrameSize = Math.max(_iMaxFrameSize, data.length);
		_iFrames++;
	}

	public void close() throws IOException {
		try {
			long lMoviEnd = _out.getFilePointer();
			writeFourCC("idx1");
			writeInt(_index.size());
			_out.write(_index.toByteArray());
			long lEnd = _out.getFilePointer();

			_out.seek(0);
			writeFourCC("RIFF");
			// The RIFF size leaves out the RIFF tag and its own 4 bytes.
			writeInt((int) (lEnd - 8));
			writeFourCC("AVI ");
			writeFourCC("LIST");
			// 192 covers "hdrl" (4 bytes), the avih chunk (64) and the strl list (8-byte head plus
			// 116).
			writeInt(192);
			writeFourCC("hdrl");
			writeFourCC("avih");
			writeInt(56);
			// Rate 25 over scale 1 gives 40000 microseconds a frame; Math.max keeps a zero rate
			// from dividing by zero.
			writeInt((int) (1000000L * _iTimeScale / Math.max(1, _iFrameRate))); // microseconds a frame
			// The byte rate is the largest frame times whole frames per second, with at least 1
			// frame: rate 1 over scale 2 gives 0, so one frame's size is used.
			writeInt(_iMaxFrameSize * Math.max(1, _iFrameRate / Math.max(1, _iTimeScale)));
			writeInt(0);
			writeInt(AVIF_HASINDEX);
			writeInt(_iFrames);
			writeInt(0);
			writeInt(1); // streams
			writeInt(_iMaxFrameSize);
			writeInt(_iWidth);
			writeInt(_iHeight);
			_out.write(new byte[16]);
			writeFourCC("LIST");
			writeInt(116);
			writeFourCC("strl");
			writeFourCC("strh");
			writeInt(56);
			writeFourCC("vids");
			writeFourCC("MJPG");
			writeInt(0); // flags
			writeInt(0); // priority and language
			writeInt(0); // initial frames
			// Scale comes before rate in the stream header, and frames per second are rate over
			// scale.
			writeInt(_iTimeScale);
			writeInt(_iFrameRate);
			writeInt(0); // start
			writeInt(_iFrames);
			writeInt(_iMaxFrameSize);
			// A quality of 1.0 is stored as 10000.
			writeInt((int) (_fQuality * 10000));
			writeInt(0); // sample size
			writeShort(0);
			writeShort(0);
			writeShort(_iWidth);
			writeShort(_iHeight);
			writeFourCC("strf");
			writeInt(40);
			writeInt(40);
			writeInt(_iWidth);
			writeInt(_iHeight);
			writeShort(1);
			writeShort(_iBitsPerPixel);
			writeFourCC("MJPG");
			// This is the uncompressed image size: 640 x 480 at 24 bits gives 921600.
			writeInt(_iWidth * _iHeight * _iBitsPerPixel / 8);
			writeInt(0);
			writeInt(0);
			writeInt(0);
			writeInt(0);
			writeFourCC("LIST");
			// The movi list size runs from "movi" to the start of idx1.
			writeInt((int) (lMoviEnd - MOVI_FOURCC_POS));
			writeFourCC("movi");
		} finally {
			// The file is closed even when a header write fails.
			_out.close();
		}
	}

	void writeIndexEntry(int iOffset, int iSize) {
		byte[] entry = new byte[16];
		entry[0] = '0'; entry[1] = '0'; entry[2] = 'd'; entry[3] = 'c';
		putInt(entry, 4, AVIIF_KEYFRAME);
		putInt(entry, 8, iOffset);
		putInt(entry, 12, iSize);
		_index.write(entry, 0, entry.length);
	}

	static void putInt(byte[] buf, int iOffset, int value) {
		buf[iOffset] = (byte) value;
		buf[iOffset + 1] = (byte) (value >> 8);
		buf[iOffset + 2] = (byte) (value >> 16);
		buf[iOffset + 3] = (byte) (value >> 24);
	}

	void writeFourCC(String fourcc) throws IOException {
		_out.writeBytes(fourcc);
	}

	void writeInt(int value) throws IOException {
		byte[] buf = new byte[4];
		putInt(buf, 0, value);
		_out.write(buf);
	}

	void writeShort(int value) throws IOException {
		_out.write(value & 0xff);
		_out.write((value >> 8) & 0xff);
	}
}

/*
 * Copies one H.264 fragment from an input stream to an output stream, and manages the temp
 * directory and reusable file names for that output. Each readAndWriteH264StillFragment overload
 * scans reads in the buffer from ResourceUtils.getReadBuf for a 00 00 00 01 start code whose
 * header byte is selected. By default that is an SPS, type 7. It copies from there until the next
 * start code whose header is a coded slice, type 1 or 5, and then appends NAL_END. Two overloads
 * also drop marked byte runs while copying. Callers run initialize before
 * borrowTempCacheBitmapFilename, which hands out paths under the chosen directory; a failed write
 * inside an extractor calls switchTempDirectory, which flips directories and discards the pooled
 * names.
 */
package com.obmetra.h264;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class H264Utils {

    private static final String TAG = H264Utils.class.getSimpleName();
    /**
     * Start code followed by one zero byte; written after the copied bytes whenever an extractor
     * finds the closing start code and returns true.
     */
    public static final byte[] NAL_END = { 0, 0, 0, 1, 0 };
    public static boolean g_bUseNewerQseeCode = false;
    
    /**
     * Uses a 10000-byte search limit and 0 as the header selector, so the fragment must begin with
     * an SPS unit.
     */
    public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os) {
        return readAndWriteH264StillFragment(is, os, 10000, 0);
    }
    /**
     * Returns true only when both the start and the closing start code were found and the fragment
     * written; it returns false at end of stream, past the search limit or on any exception.
     * iMaxBytesBeforeStart of zero or less disables the limit. iStartNalByte of zero accepts any
     * header whose low five bits are 7; otherwise the header byte must equal it exactly.
     */
    public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartNalByte) {
        
        byte[] abyFullBuf = ResourceUtils.getReadBuf();
        // Counts matched zero bytes of a start code (0 to 3); 4 means 00 00 00 01 ended a read and
        // the header byte is the next one read.
        int iState = 0;
        int iTotalSkipped = 0;
        int b;
        int iLen;
        int iLeft;
        int i;
        int iLen2;
        int iLeft2;
        int i2;
        
        while (true) {
            try {
                iLen = is.read(abyFullBuf);
                if (iLen < 0) {return false;}
                iLeft = iLen;
                i = 0;
                while (i < iLen) {
                    b = abyFullBuf[i];
                    switch (iState) {
                        case 0://look for nal marker
                            if (b == 0) {iState = 1;break;}
                            // A start code needs three zeros in a row, so when the current and
                            // next bytes are nonzero, up to three more nonzero bytes are stepped
                            // over untested; iLeft>3 keeps i+3 inside the data read. For example
                            // 5A 7F 20 00 at i=0 moves i to 2, and the loop step lands on the 00.
                            if (iLeft>3 && abyFullBuf[i+1]!=0) {++i;--iLeft; if (abyFullBuf[i+1]!=0) {++i;--iLeft; if (abyFullBuf[i+1]!=0) {++i;--iLeft;}}}
                            break;
                        case 1:if (b==0) {iState = 2;break;} iState = 0;break;
                        case 2:if (b==0) {iState = 3;break;} iState = 0;break;
                        case 3://matching "\x00\x00\x00"
                            // Extra zeros keep state 3, so a run such as 00 00 00 00 01 still
                            // matches; any other byte restarts the search.
                            if (b!=1) {if (b != 0) {iState = 0;}break;}
                            // The header byte may only arrive with the next read.
                            if (iLeft <= 1) {iState = 4;break;}
                            // The header byte is in this read: step onto it and fall through into
                            // case 4 with b holding it.
                            ++i;--iLeft;b = abyFullBuf[i];
                        case 4:// b is the NAL header byte
                            // On a mismatch, a zero header byte is counted as the first zero of a
                            // new start code.
                            if (iStartNalByte == 0 && (b&0x1f)!=7) {iState = (b == 0) ? 1 : 0;break;}// only allow nal unit type = 7, which is SPS
                            if (iStartNalByte != 0 && b!= iStartNalByte) {iState = (b == 0) ? 1 : 0;break;}
                            
                            os.write(0);
                            os.write(0);
                            os.write(0);
                            os.write(1);
                            // Copies everything from the header byte to the end of this read
                            // without scanning it; with 1000 bytes read and the header at 40, that
                            // is 960 bytes.
                            os.write(abyFullBuf, i, iLen-i);
                            // At least 6144 more bytes are copied before the closing start code is
                            // sought, so a slice start code inside them does not end the fragment;
                            // the last read may overshoot that amount.
                            int iRemaining = 1024*6;
                            while(iRemaining >0) {//read in full data
                                iLen2 = is.read(abyFullBuf);
                                if (iLen2 < 0) {return false;}
                                iRemaining-= iLen2;
                                os.write(abyFullBuf, 0, iLen2);
                            }
                            // Reused for the closing start code scan, starting fresh.
                            iState = 0;
                            while (true) {// now look for ending NAL frame
                                iLen2 = is.read(abyFullBuf);
                                if (iLen2 < 0) {return false;}
                                iLeft2 = iLen2;
                                i2 = 0;
                                while (i2 < iLen2) {
                                    b = abyFullBuf[i2];
                                    switch (iState) {
                                        case 0://look for nal marker
                                            if (b == 0) {iState = 1;break;}
                                            if (iLeft2>3 && abyFullBuf[i2+1]!=0) {++i2;--iLeft2; if (abyFullBuf[i2+1]!=0) {++i2;--iLeft2; if (abyFullBuf[i2+1]!=0) {++i2;--iLeft2;}}}
                                            break;
                                        case 1:if (b==0) {iState = 2;break;} iState = 0;break;
                                        case 2:if (b==0) {iState = 3;break;} iState = 0;break;
                                        // State 4 here means 00 00 00 01 matched, and the next
                                        // byte is tested as a header.
                                        case 3:if (b==1) {iState = 4;break;} else if (b==0) {break;} iState = 0;break;
                                        case 4:// match final portion of NAL start tag
                                            // Mask 0x1b keeps bits 0, 1, 3 and 4, so the test
                                            // passes only when the low five bits are 1 or 5, the
                                            // coded slice types; the top three bits are ignored.
                                            if ((b&0x1b) == 1) {
                                                // Writes bytes 0 through i2-4 of this read before
                                                // NAL_END; start-code bytes that came in an earlier
                                                // read were already copied whole.
                                                iLen2 = i2-3;
                                                if (iLen2 > 0) {
                                                    os.write(abyFullBuf, 0, iLen2);
                                                }
                                                os.write(NAL_END);
                                                return true;
                                            }
                                            iState = 0;
                                            break;
                                    }
                                    ++i2;
                                    --iLeft2;
                                }
                                // No closing start code in this read, so all of it is copied and
                                // reading goes on.
                                os.write(abyFullBuf, 0, iLen2);
                            }
                        default:
                    }
                    ++i;
                    --iLeft;
                }
                // Only reads that ended without the start being found reach here; with the default
                // 10000 and reads of 4000 bytes, the third such read brings the total to 12000 and
                // returns false.
                if (iMaxBytesBeforeStart > 0) {
                    iTotalSkipped += iLen;
                    if (iTotalSkipped > iMaxBytesBeforeStart) {return false;}
                }
            } catch (Exception e) {
                Log.e(TAG, "readAndWriteH264StillFragment exception", e);
                // After logging, a one-byte write probes the output; if that also throws
                // IOException the temp directory is switched, and false is returned either way.
                try {os.write(0);}catch (IOException ee){switchTempDirectory();} return false;
            }
        }//end of while(true)
    }

    /**
     * Reads at most 1024 bytes per search read and always applies the search limit, so zero gives
     * up after the first nonempty read without a match. There is no minimum copy length. While
     * copying, each run of iTotalBadByteCount bytes that begins with bBad0, bBad1, bBad2 and bBad3
     * is removed; bBad3 of -1 (0xFF) matches any fourth byte.
     */
    public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartNalByte,
            byte bBad0, byte bBad1, byte bBad2, byte bBad3, int iTotalBadByteCount) {
        
        byte[] abyFullBuf = ResourceUtils.getReadBuf();
        int iState = 0;
        int iTotalSkipped = 0;
        int b;
        int iLen;
        int iLeft;
        int i;
        int iLen2;
        int iLeft2;
        int i2;
        int iStartWrite;
        int iSkipAtStart;
        
        while (true) {
            try {
                iLen = is.read(abyFullBuf, 0, 1024);
                if (iLen < 0) {return false;}
                iLeft = iLen;
                i = 0;
                while (i < iLen) {
                    b = abyFullBuf[i];
                    switch (iState) {
                        case 0://look for nal marker
                            if (b == 0) {iState=1;break;} if (iLeft>3 && abyFullBuf[i+1]!=0) {++i;--iLeft; if (abyFullBuf[i+1]!=0) {++i;--iLeft; if (abyFullBuf[i+1]!=0) {++i;--iLeft;}}}
                            break;
                        case 1:if (b==0) {iState=2;break;} iState=0;break;
                        case 2:if (b==0) {iState=3;break;} iState=0;break;
                        case 3://matching "\x00\x00\x00"
                            if (b==1) {iState=4;break;} else if (b==0) {break;} iState=0;break;
                        case 4:
                            // A zero header byte on a mismatch leaves state 4, so the following
                            // byte is tested as the header again.
                            if (iStartNalByte==0 && (b&0x1f)!=7 || iStartNalByte!=0 && b!=iStartNalByte) {if (b != 0) {iState=0;}break;}

                            // The header byte and the rest of this read are copied without
                            // scanning, so a removable run among them is kept.
                            os.write(0); os.write(0); os.write(0); os.write(1); os.write(abyFullBuf, i, iLen-i);
                            iState = 0;
                            // Bytes at the start of the next read still owed to a removal that ran
                            // past the end of this one.
                            iSkipAtStart = 0;
                            while (true) {// now look for ending NAL frame
                                iLen2 = is.read(abyFullBuf);
                                if (iLen2 < 0) {return false;}
                                // Skipped bytes are neither written nor scanned; iLeft2 counts
                                // bytes from i2 to the end of the read.
                                iStartWrite=iSkipAtStart;
                                iLeft2 = iLen2-iSkipAtStart;
                                iSkipAtStart=0;
                                i2 = iStartWrite;
                                while (i2 < iLen2) {
                                    b = abyFullBuf[i2];
                                    switch (iState) {
                                        // Tested only in state 0, so a run right after a zero byte
                                        // is not seen; iLeft2>=4 keeps the lookahead inside the
                                        // read.
                                        case 0:if (b==bBad0 && iLeft2>=4 && abyFullBuf[i2+1]==bBad1 && abyFullBuf[i2+2]==bBad2 && (bBad3==-1 || abyFullBuf[i2+3]==bBad3)) {
                                            // drop the unwanted bytes, carrying any remainder over to the next read
                                            os.write(abyFullBuf, iStartWrite, i2-iStartWrite);if (iLeft2 < iTotalBadByteCount) {iSkipAtStart=iTotalBadByteCount-iLeft2;}
                                            // Bytes before the run were written, the run is jumped
                                            // over, and writing resumes right after it. With a
                                            // count of 12 and 5 bytes left in the read,
                                            // iSkipAtStart becomes 7 and the next read is handled
                                            // from index 7.
                                            i2 += iTotalBadByteCount;iLeft2 -= iTotalBadByteCount;iStartWrite = i2;break;
                                            }
                                            if (b==0) {iState=1;break;}break;
                                        case 1:if (b==0) {iState=2;break;}iState=0;break;
                                        case 2:if (b==0) {iState=3;break;}iState=0;break;
                                        case 3:if (b==1) {iState=4;break;}else if (b!=0) {iState=0;} break;
                                        case 4:
                                            if ((b&0x1b)==1) {
                                                // Writes from iStartWrite up to index i2-4 of this
                                                // read, then NAL_END.
                                                if (i2-3 > 0) {os.write(abyFullBuf, iStartWrite, i2-3-iStartWrite);}
                                                os.write(NAL_END);
                                                return true;
                                            } else{iState=0;}break;
                                    }
                                    ++i2;
                                    --iLeft2;
                                }
                                // Flushes what follows the last removed run; writes nothing when a
                                // removal ran past the end of the read.
                                if (iStartWrite < iLen2) {os.write(abyFullBuf, iStartWrite, iLen2-iStartWrite);}
                            }
                        default:
                    }
                    ++i;
                    --iLeft;
                }
                iTotalSkipped += iLen;
                if (iTotalSkipped > iMaxBytesBeforeStart) {return false;}
            } catch (Exception e) {
                Log.e(TAG, "readAndWriteH264StillFragment exception", e);
                try {os.write(0);}catch (IOException ee){switchTempDirectory();} return false;
            }
        }//end of while(true)
    }

    /**
     * Same as the previous form except for what is removed. A run starts with the exact four bytes
     * bBad0 to bBad3 and lasts through the first bEnd0 to bEnd3 found in the current read. The end
     * marker is sought from 4 bytes past the run start to 8 bytes before the read's end, so a run
     * never carries into the next read.
     */
    public static boolean readAndWriteH264StillFragment(InputStream is, OutputStream os, int iMaxBytesBeforeStart, int iStartNalByte,
            byte bBad0, byte bBad1, byte bBad2, byte bBad3, byte bEnd0, byte bEnd1, byte bEnd2, byte bEnd3) {
        
        byte[] abyFullBuf = ResourceUtils.getReadBuf();
        int iState = 0;
        int iTotalSkipped = 0;
        int b;
        int iLen;
        int iLeft;
        int i;
        int iLen2;
        int iLeft2;
        int i2;
        int iStartWrite;
        int iSkipAtStart;
        
        while (true) {
            try {
                iLen = is.read(abyFullBuf, 0, 1024);
                if (iLen < 0) {return false;}
                iLeft = iLen;
                i = 0;
                while (i < iLen) {
                    b = abyFullBuf[i];
                    switch (iState) {
                        case 0://look for nal marker
                            if (b == 0) {iState=1;break;} if (iLeft>3 && abyFullBuf[i+1]!=0) {++i;--iLeft; if (abyFullBuf[i+1]!=0) {++i;--iLeft; if (abyFullBuf[i+1]!=0) {++i;--iLeft;}}}
                            break;
                        case 1:if (b==0) {iState=2;break;} iState=0;break;
                        case 2:if (b==0) {iState=3;break;} iState=0;break;
                        case 3://matching "\x00\x00\x00"
                            if (b==1) {iState=4;break;} else if (b==0) {break;} iState=0;break;
                        case 4:
                            if (iStartNalByte==0 && (b&0x1f)!=7 || iStartNalByte!=0 && b!=iStartNalByte) {if (b != 0) {iState=0;}break;}

                            os.write(0); os.write(0); os.write(0); os.write(1); os.write(abyFullBuf, i, iLen-i);
                            iState = 0;
                            iSkipAtStart = 0;
                            while (true) {// now look for ending NAL frame
                                iLen2 = is.read(abyFullBuf);
                                if (iLen2 < 0) {return false;}
                                iStartWrite=iSkipAtStart;
                                iLeft2 = iLen2-iSkipAtStart;
                                iSkipAtStart=0;
                                i2 = iStartWrite;
                                while (i2 < iLen2) {
                                    b = abyFullBuf[i2];
                                    switch (iState) {
                                        case 0:
                                            if (b==bBad0 && iLeft2>=4 && abyFullBuf[i2+1]==bBad1 && abyFullBuf[i2+2]==bBad2 && abyFullBuf[i2+3]==bBad3) {
                                                os.write(abyFullBuf, iStartWrite, i2-iStartWrite);
                                                int iSkip;
                                                // Without an end marker, iSkip stops at iLeft2-8, or
                                                // stays 4 when that is smaller; with 100 bytes left
                                                // and no marker, 92 are dropped and the last 8 kept.
                                                for (iSkip = 4; iSkip < iLeft2-4-4; iSkip++) {// search for the end marker
                                                    b = abyFullBuf[i2+iSkip];
                                                    // A match drops the end marker too, so writing
                                                    // resumes right after its fourth byte.
                                                    if (b==bEnd0 && abyFullBuf[i2+iSkip+1]==bEnd1 && abyFullBuf[i2+iSkip+2]==bEnd2 && abyFullBuf[i2+iSkip+3]==bEnd3) {iSkip+=4;break;}
                                                }
                                                i2 += iSkip;
                                                iLeft2 -= iSkip;
                                                iStartWrite = i2;
                                                break;
                                            } else if (b==0) {iState=1;break;}break;
                                        case 1:if (b==0) {iState=2;break;}iState=0;break;
                                        case 2:if (b==0) {iState=3;break;}iState=0;break;
                                        case 3:if (b==1) {iState=4;break;}else if (b!=0) {iState=0;} break;
                                        case 4:
                                            if ((b&0x1b)==1) {
                                                if (i2-3 > 0) {os.write(abyFullBuf, iStartWrite, i2-3-iStartWrite);}
                                                os.write(NAL_END);
                                                return true;
                                            } else{iState=0;}break;
                                    }
                                    ++i2;
                                    --iLeft2;
                                }
                                if (iStartWrite < iLen2) {os.write(abyFullBuf, iStartWrite, iLen2-iStartWrite);}
                            }
                        default:
                    }
                    ++i;
                    --iLeft;
                }
                iTotalSkipped += iLen;
                if (iTotalSkipped > iMaxBytesBeforeStart) {return false;}
            } catch (Exception e) {
                Log.e(TAG, "readAndWriteH264StillFragment exception", e);
                try {os.write(0);}catch (IOException ee){switchTempDirectory();} return false;
            }
        }//end of while(true)
    }

    /**
     * Directory in use for temp files; one of the two below, or null when neither could be used.
     */
    static File _cacheBitmapDirectoryFile;
    /**
     * External "temp" directory; set by initialize even when it proved unusable.
     */
    static File _cacheBitmapDirectoryFileSdcard;
    static File _cacheBitmapDirectoryFileInternal;
    /**
     * Full paths under the current directory that are free for use; created on the first borrow.
     */
    static ConcurrentLinkedQueue<String> _cacheBitmapFilenames;
    /**
     * Next index for new "image" names; not reset on a directory switch, so numbering keeps
     * rising.
     */
    static int _cacheBitmapFilenameCount;
    
    /**
     * Prefers a writable "temp" folder on external storage, falls back to the app cache directory,
     * and puts an empty .nomedia file there so the Android media scanner skips it. Does nothing
     * while the current directory exists and is writable; the check is repeated inside the lock so
     * concurrent callers pick the directory once.
     */
    public static void initialize(Context context) {
        if (_cacheBitmapDirectoryFile == null || !_cacheBitmapDirectoryFile.exists() || !_cacheBitmapDirectoryFile.canWrite()) {
            synchronized (H264Utils.class) {
                if (_cacheBitmapDirectoryFile == null || !_cacheBitmapDirectoryFile.exists() || !_cacheBitmapDirectoryFile.canWrite()) {
                    String strDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp";
                    _cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileSdcard = new File(strDir);
                    if (!_cacheBitmapDirectoryFile.exists()) {
                        if (!_cacheBitmapDirectoryFile.mkdirs()) {
                            _cacheBitmapDirectoryFile = null;
                        }
                    } else if (!_cacheBitmapDirectoryFile.isDirectory() || !_cacheBitmapDirectoryFile.canWrite()) {
                        _cacheBitmapDirectoryFile = null;
                    }
                    
                    _cacheBitmapDirectoryFileInternal = context.getCacheDir();
                    if (_cacheBitmapDirectoryFile == null) {_cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileInternal;}
                    
                    if (_cacheBitmapDirectoryFile != null) {
                        File f = new File(_cacheBitmapDirectoryFile + "/.nomedia");
                        if (!f.exists()) {
                            // A failure to create the marker file is ignored.
                            try {f.createNewFile();}catch (Exception e) {}
                        }
                    }
                }
            }
        }
    }

    public static File getCacheBitmapDirectoryFile() {
        return _cacheBitmapDirectoryFile;
    }

    /**
     * Flips between the external and internal directory when the other one exists, and clears the
     * pool because its names hold the old path. The count is kept, so after image0 to image9 the
     * next borrow creates image10 to image19 in the new directory. Nothing changes when the
     * current directory is neither or the other is missing.
     */
    public static void switchTempDirectory() {
        synchronized (H264Utils.class) {
            if (_cacheBitmapDirectoryFile == _cacheBitmapDirectoryFileSdcard) {
                if (_cacheBitmapDirectoryFileInternal != null && _cacheBitmapDirectoryFileInternal.exists()) {
                    _cacheBitmapFilenames.clear();
                    _cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileInternal;
                }
            } else if (_cacheBitmapDirectoryFile == _cacheBitmapDirectoryFileInternal) {
                if (_cacheBitmapDirectoryFileSdcard != null && _cacheBitmapDirectoryFileSdcard.exists()) {
                    _cacheBitmapFilenames.clear();
                    _cacheBitmapDirectoryFile = _cacheBitmapDirectoryFileSdcard;
                }
            }
        }
    }
    
    /**
     * Needs initialize to have set a directory, since new names are built from its path. The pool
     * starts with image0 to image9 and gets ten more names each time it is found empty; the head
     * name is removed and returned.
     */
    public static String borrowTempCacheBitmapFilename() {
        String strFilename;
        if (_cacheBitmapFilenames == null) {
            synchronized (H264Utils.class) {
                if (_cacheBitmapFilenames == null) {
                    _cacheBitmapFilenames = new ConcurrentLinkedQueue<String>();
                    _cacheBitmapFilenameCount = 0;
                    for ( ; _cacheBitmapFilenameCount < 10; _cacheBitmapFilenameCount++) {
                        strFilename = _cacheBitmapDirectoryFile.getAbsolutePath()+"/image"+_cacheBitmapFilenameCount;
                        _cacheBitmapFilenames.add(strFilename);
                    }
                }
            }
        }
        if (_cacheBitmapFilenames.size() == 0) {
            synchronized (H264Utils.class) {
                if (_cacheBitmapFilenames.size() == 0) {
                    int n = _cacheBitmapFilenameCount + 10;
                    for ( ; _cacheBitmapFilenameCount < n; _cacheBitmapFilenameCount++) {
                        strFilename = _cacheBitmapDirectoryFile.getAbsolutePath()+"/image"+_cacheBitmapFilenameCount;
                        _cacheBitmapFilenames.add(strFilename);
                    }
                }
            }
        }
        strFilename = _cacheBitmapFilenames.remove();
        return strFilename;
    }
    
    /**
     * Deletes any file left at the name and puts the name back at the tail of the pool. If
     * deletion fails, the file is marked for deletion when the JVM exits and the name is dropped,
     * so it is never handed out again.
     */
    public static void returnTempCacheBitmapFilename(String strFilename) {
        boolean bAddBack = true;
        File f = new File(strFilename);
        if (f.exists()) {
            bAddBack = f.delete();
            if (!bAddBack) {
                f.deleteOnExit();
            }
        }
        if (bAddBack) _cacheBitmapFilenames.add(strFilename);
    }

}

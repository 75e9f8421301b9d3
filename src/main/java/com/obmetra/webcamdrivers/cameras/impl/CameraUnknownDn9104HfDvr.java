/*
 * Pulls video from a DVR over a binary TCP protocol and decodes it to bitmaps with the Mpeg4Utils
 * video decoder. Every message starts with an 8-byte header made of 'T', 'q', a type byte and a
 * big-endian length, which getPacket parses. On first use getBitmap logs in, selects the channel
 * and starts video, and each step is answered by one packet. Later calls gather type 0x62 packets
 * into _bufSrc until one ends a frame, then hand those bytes to _decoder. The socket is dropped
 * through disconnect whenever no frame results or the view is hidden.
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

public class CameraUnknownDn9104HfDvr extends CameraInterface.Stub {
   /**
    * The port label and default port also build the comment text, giving "The default Client Port
    * is 5000."
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub {
      public CameraProvider(String strCategory, String strModel) {
         super(strCategory, strModel, CAPABILITIES);
      }
      public String getComment() {
         return(String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort()));
      }
      public CameraProviderInterface.PROTOCOL getProtocol() {
         return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
      }
      public String getPortLabel() {
         return("Client Port");
      }
      public int getDefaultPort() {
         return DEFAULT_PORT;
      }
   }

   public static final String CAMERA_UNKNOWN_DN9104HF = "DN9104HF DVR";

   /**
    * getBitmap always passes this port to createSocketAndConnect.
    */
   static final int DEFAULT_PORT = 5000;

   /**
    * Login template; getBitmap copies it into the read buffer and overlays the username and
    * password bytes before sending all 28 bytes.
    */
   static final byte[] LOGIN_PACKET;
   static {
      LOGIN_PACKET = new byte[28];
      LOGIN_PACKET[0] = 'T';
      LOGIN_PACKET[1] = 'q';
      LOGIN_PACKET[2] = 2;
      // bytes 3,4,5,6 should be 0
      LOGIN_PACKET[7] = 20;
      LOGIN_PACKET[8] = 9;
      // bytes 9, 10 should be 0
      LOGIN_PACKET[11] = 1;
      // 12 - 19 username
      // 20 - 27 password
   }
   static final byte[] SET_CHANNEL;
   static {
      SET_CHANNEL = new byte[20];
      SET_CHANNEL[0] = 0x54;
      SET_CHANNEL[1] = 0x71;
      SET_CHANNEL[2] = 0x3;
      SET_CHANNEL[3] = 0x1;
      // bytes 4,5,6 should be 0;
      SET_CHANNEL[7] = 12;
      // bytes 8, 9 should be 0
      SET_CHANNEL[11] = 15;
      // bytes 12, 13, 14, 15 should be 0
      SET_CHANNEL[16] = 17;
      // bytes 18 should be 0
      SET_CHANNEL[17] = 2;
      // bytes 10, 11 are set below via iCamInstance
      SET_CHANNEL[19] = 1;
   }
   /**
    * Sent as-is after the channel is selected; its reply packet is read and ignored.
    */
   static final byte[] START_VIDEO;
   static {
      START_VIDEO = new byte[20];
      START_VIDEO[0] = 0x54;
      START_VIDEO[1] = 0x71;
      START_VIDEO[2] = 0x61;
      START_VIDEO[3] = 0x1;
      // bytes 4,5,6 should be 0;
      START_VIDEO[7] = 12;
      // bytes 8,9,10,11,12,13,14,15,16,17 should be 0
      START_VIDEO[19] = 1;
   }


   static final int CAPABILITIES = 17;

   /**
    * Holds one encoded frame; it is allocated with 640*480/2 = 153600 bytes and filled through its
    * backing array.
    */
   ByteBuffer _bufSrc;
   Socket _sData;
   Mpeg4Utils.VideoDecoderWrapper _decoder;


   public CameraUnknownDn9104HfDvr(CameraProviderInterface sfProvider, String strUrlRoot, String strUsername, String strPassword) {
      super(sfProvider, strUrlRoot, strUsername, strPassword);
   }

   /**
    * Reads one packet and copies its payload into bufSrc at iOffset. It returns the payload byte
    * count, -1 for a short header or wrong magic, -8 for a length below 8 or a failed skip, and -9
    * when the payload would run past the end of bufSrc. The header length counts the 8 header
    * bytes themselves.
    */
   int getPacket(InputStream is, byte[] bufSrc, int iOffset, Ptr<Integer> pType, Ptr<Boolean> pEndFrame) throws IOException {
      byte[] buf = ResourceUtils.getReadBuf();

      int iLength = -1;
      if (ResourceUtils.readIntoBuffer(is, buf, 0, 8) < 8 || (buf[0] != 'T') || (buf[1] != 'q'))
         return(iLength);
      int iType = buf[2];
      if (pType != null)
         pType.set(iType);

      int iOrigLength;
      iLength = iOrigLength = ByteUtils.convert4BytesBigEndianToInt(buf, 4);
      iLength -= 8;
      if (iLength < 0)
         iLength = -8;
      else {
         final int EXTRA_DATA = 100;
         int iSkip = 0;
         // Type 0x62 packets carry a 12-byte sub-header. E.g. length 1000 with a non-zero
         // sub-header byte 5 leaves 1000-8-12 = 980 payload bytes and ends the frame, since 1000 <
         // 1450. Length 1500 with byte 5 zero skips 100 more bytes, reads 1380 and does not end
         // the frame.
         if (iType == 0x62) {
            ResourceUtils.readIntoBuffer(is, buf, 0, 12);
            iLength -= 12;
            boolean bEndFrame = false;
            if (buf[5] == 0) {
               iSkip = EXTRA_DATA;
            }else {
               if (iOrigLength < (1500 - 50))
                  bEndFrame = true;
            }
            // pEndFrame is set only for type 0x62, so its value means something only for that
            // type.
            if (pEndFrame != null)
               pEndFrame.set(bEndFrame);
         }

         if (iSkip > 0) {
            if (ResourceUtils.skipBytes(is, iSkip) < iSkip)
               return(-8);
            iLength -= iSkip;
         }

         if ((iOffset + iLength) > bufSrc.length)
            iLength = - 9;
         else {
            int iRead = ResourceUtils.readIntoBuffer(is, bufSrc, iOffset, iLength);
            iLength = iRead;
         }
      }

      return(iLength);
   }

   public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
      Bitmap output = null;
      try {
         if (_sData == null) {
            _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream isData = _sData.getInputStream();
            OutputStream osData = _sData.getOutputStream();

            byte[] buf = ResourceUtils.getReadBuf();

            // Credentials are copied as raw bytes into the 8-byte slots at offsets 12 and 20;
            // shorter values leave the template's zero bytes after them.
            System.arraycopy(LOGIN_PACKET, 0, buf, 0, LOGIN_PACKET.length);
            byte[] field = getUsername().getBytes();
            System.arraycopy(field, 0, buf, 12, field.length);
            field = getPassword().getBytes();
            System.arraycopy(field, 0, buf, 20, field.length);
            osData.write(buf, 0, LOGIN_PACKET.length);
            Ptr<Integer> pType = new Ptr<Integer>();
            // The reply payload lands in buf from offset 0, so the check below sees its first
            // byte; a reply that is not type 2 or has fewer than 77 payload bytes aborts, and
            // finally then disconnects.
            int iRead = getPacket(isData, buf, 0, pType, null);
            if (iRead < 77 || pType.get() != 2)
               return(null);
            // Any of the bits 0x50 set in the first payload byte is recorded as a 401.
            if ((buf[0] & 0x50) > 0) {
               WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
               return(null);
            }

            System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
            int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
            // E.g. instance "3" gives bit 4, written big-endian as 0x00, 0x04 over the template's
            // bytes 10 and 11.
            int iCamBit = 1 << iCamInstance;
            ByteUtils.writeIntTo2BytesBigEndian(iCamBit, buf, 10);
            osData.write(buf, 0, SET_CHANNEL.length);

            // The replies to the channel select and start video requests are read only to consume
            // them; their contents are not checked.
            iRead = getPacket(isData, buf, 0, null, null);

            osData.write(START_VIDEO);
            iRead = getPacket(isData, buf, 0, null, null);


            // The buffer and decoder are created only while _bufSrc is null, not on each
            // reconnect.
            if (_bufSrc == null) {
               _bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(640*480/2);
               _decoder = new Mpeg4Utils.VideoDecoderWrapper(0, 0);
            }
         }


         // Each call reads at most 50 packets; packets of other types count toward that limit but
         // add nothing to the frame.
         int iMaxTries = 50;
         if (_sData != null) {
            InputStream isData = _sData.getInputStream();
            final int iOffsetStart = 0;
            byte[] buf = _bufSrc.array();

            int iTry = 0;
            int iOffset = iOffsetStart;
            Ptr<Integer> pType = new Ptr<Integer>();
            Ptr<Boolean> pEndFrame = new Ptr<Boolean>();
            for(; iTry < iMaxTries; ++iTry) {
               if (Thread.currentThread().isInterrupted())
                  break;
               int iLength = getPacket(isData, buf, iOffset, pType, pEndFrame);
               if (iLength < 0) {
                  iTry = iMaxTries;
                  break;
               }

               // Payloads of consecutive 0x62 packets are appended. When one ends the frame, all
               // iOffset bytes are decoded at the screen size; if decoding fails, collection
               // restarts at offset 0 for the next frame.
               if (pType.get() == 0x62) {
                  iOffset += iLength;
                  if (pEndFrame.get()) {
                     output = _decoder.decodeVideoFrame(_bufSrc, iOffset, iScreenWidth, iScreenHeight);
                     if (output != null)
                        break;

                     iOffset = iOffsetStart;
                  }
               }
            }
            if (iTry >= iMaxTries) {
               int x = 0;
               x++;
            }
         }
      }catch(OutOfMemoryError e) {
         // On out of memory the cached bitmaps are cleared and a collection is requested instead
         // of letting the error propagate.
         LastBitmapCache.clearCache();
         System.gc();
         Log.e(TAG, "OutOfMemoryError", e);
      }catch(Exception e) {
         Log.d(TAG, "failed to get frame", e);
      }finally{
         // A failed or hidden call disconnects here, so the next call connects and logs in again.
         if (output == null || !bIsVisible)
            disconnect();
      }
      return(output);
   }

   /**
    * Closes and clears the socket so getBitmap logs in again, and discards the decoder's state.
    */
   void disconnect() {
      CloseUtils.close(_sData); _sData = null;
      if (_decoder != null) {
         _decoder.discard();
      }
   }

   public void lostFocus() {
      disconnect();
   }
}

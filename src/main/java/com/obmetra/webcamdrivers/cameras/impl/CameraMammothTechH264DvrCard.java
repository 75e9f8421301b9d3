/*
 * Pulls JPEG frames from a DVR card over a plain TCP connection on port 5101, using tab-separated
 * command lines. On first use getBitmap opens the socket and sends, in order, a login line, a
 * channel-select line and a start-video line, reading each reply with getDataPacket. It then reads
 * packets until one carries a frame that decodes. The socket and its input stream stay in fields
 * between calls, and lostFocus closes both whenever a call ends without a bitmap or while not
 * visible, so the next call repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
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

public class CameraMammothTechH264DvrCard extends CameraInterface.Stub
{
	static final String TAG=CameraMammothTechH264DvrCard.class.getSimpleName();
	
	public static final String CAMERA_MAMMOTH_TECH_H264_DVR_CARD="Mammoth Tech h.264 DVR Card";
	public static final String CAMERA_DVR_IE_VIDEO="DVR IE Video";
	public static final String CAMERA_WATCHNET_WTE_DVR="WatchNET WTE DVR Card";
	final static int CAPABILITIES=17;
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "The default Data Port is "+DEFAULT_PORT+".";
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "PDA Port";
		}
		
		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
	}

	static final int DEFAULT_PORT=5101;

	/**
	 * Channel-select command template; the single '0' at index 3 is the channel field that
	 * getBitmap overwrites.
	 */
	static final byte[] SET_CHANNEL={'p','c','\t','0','\t','2','3','0','\t','2','0','0','\t','5','0','\t','2','0','3','.','0','.','1','1','3','.','1','1','\n'};
	static final byte[] START_VIDEO={'d','r','\n'};
	
	Socket socket=null;
	InputStream inputStream=null;
	
	/**
	 * Zero-based channel as decimal text, written by setCamInstance; getBitmap reads it while
	 * selecting the channel, so it must be set before the first connect.
	 */
	String _strFinalCamInstance;
	
	public CameraMammothTechH264DvrCard(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
		getScaleState().setInitialScaleDown(1,1); 
	}

	//the device uses a zero based channel index
	public void setCamInstance(String strCamInstance) 
	{
		super.setCamInstance(strCamInstance);
		
		// Converts the one-based instance to the device index, e.g. "3" becomes "2".
		int iCamInstance=StringUtils.toint(strCamInstance,1)-1;
		_strFinalCamInstance=Integer.toString(iCamInstance);
	}
	
	//reads one packet into bArrSrc and returns its length, or a negative value on error
	int getDataPacket(InputStream inputStream,byte[] bArrSrc,Ptr<Boolean> pVideoFrame) throws IOException
	{
		// Header layout: bytes 0-2 are the tag, byte 3 is not examined, and bytes 4-7 hold the
		// payload length in little-endian order.
		byte[] bArrHeader=ResourceUtils.getReadBuf();
	
		//read the 8 byte header first
		int iRead=ResourceUtils.readIntoBuffer(inputStream,bArrHeader,0,8);
		if (iRead<8)
		{
			return -1;
		}
		
		//"MCM" is a command reply, "MJP" is a jpeg frame
		boolean bIsVideo=false;
		if ((bArrHeader[0]=='M')&&(bArrHeader[1]=='C')&&(bArrHeader[2]=='M'))
		{
			bIsVideo=false;
		}
		else if ((bArrHeader[0]=='M')&&(bArrHeader[1]=='J')&&(bArrHeader[2]=='P'))
		{
			bIsVideo=true;
		}
		else
		{
			return -2;
		}

    	if (pVideoFrame!=null)
    		pVideoFrame.set(bIsVideo);
    		
		//the payload length follows, then the payload itself
		int iLength=ByteUtils.convert4BytesLittleEndianToInt(bArrHeader,4);
    	
    	// An oversized payload is not read, so the stream stays mid-packet; callers react to any
    	// negative result by dropping the connection.
    	if (iLength>bArrSrc.length)
    		return -1;//error
    	
    	iRead=ResourceUtils.readIntoBuffer(inputStream,bArrSrc,0,iLength);
    	if (iRead<iLength)
    		return -10;
    	
    	return iLength;
	}
	
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		Bitmap bitmap=null;
	
		try
		{
			if (socket==null)
			{
				socket=WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
				
				inputStream=socket.getInputStream();
				OutputStream outputStream=socket.getOutputStream();
				
				byte[] bufTemp=ResourceUtils.getReadBuf();
				{
					int iCurr=0;
					bufTemp[iCurr++]='g';
					bufTemp[iCurr++]='c';
					bufTemp[iCurr++]='\t';
					
					{
						// The login line is "gc", tab, user name, tab, password, newline, built in
						// the shared read buffer.
						byte[] bUsername=getUsername().getBytes();
						System.arraycopy(bUsername,0,bufTemp,iCurr,bUsername.length);
						iCurr+=bUsername.length;
					}
					
					bufTemp[iCurr++]='\t';
					
					{
						byte[] bPassword=getPassword().getBytes();
						System.arraycopy(bPassword,0,bufTemp,iCurr,bPassword.length);
						iCurr+=bPassword.length;
					}
	
					bufTemp[iCurr++]='\n';
					
					outputStream.write(bufTemp,0,iCurr);
				}
				
				// Only the reply's payload length decides the outcome: a 6-byte reply means the
				// credentials were refused.
				int iRead=getDataPacket(inputStream,bufTemp,null);
				if (iRead<0)
				{
					return null;
				}
				else if (iRead==6)
				{
					//login rejected
					WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
					return null;
				}
				else
				{
					{
						System.arraycopy(SET_CHANNEL,0,bufTemp,0,SET_CHANNEL.length);
						int iBytesToWrite=SET_CHANNEL.length;

						//put the channel index in place of the '0' channel field
						bufTemp[3]=(byte)_strFinalCamInstance.charAt(0);
						if (_strFinalCamInstance.length()>1)
						{
							iBytesToWrite++;
							bufTemp[4]=(byte)_strFinalCamInstance.charAt(1);
							System.arraycopy(SET_CHANNEL,4,bufTemp,5,SET_CHANNEL.length-4);
						}

						outputStream.write(bufTemp,0,iBytesToWrite);
					}

					// Only the reply's validity is checked; its content is ignored before "dr"
					// starts the video.
					if (getDataPacket(inputStream,bufTemp,null)<0)
					{
						return null;
					}
					else
					{
						System.arraycopy(START_VIDEO,0,bufTemp,0,START_VIDEO.length);
						outputStream.write(bufTemp,0,START_VIDEO.length);
					}
				}
			}
			
			if (socket!=null)
			{
				// Reads at most 20 packets per call, skipping command replies, and keeps the first
				// frame that decodes. A frame longer than the buffer, which holds at least 50 KB,
				// ends the loop with no image.
				int iMaxTries=20;
				byte[] bufImage=ResourceUtils.getArrayMinSize(50*1024);
				Ptr<Boolean> pVideoFrame=new Ptr<Boolean>();
				for (int n=0;n<iMaxTries;n++)
				{
					if (Thread.currentThread().isInterrupted())
						break;
					
					int iLength=getDataPacket(inputStream,bufImage,pVideoFrame);
					if (iLength<0)
					{
						break;//will regain connection for next time
					}
					
				    // Load the bitmap
					if (pVideoFrame.get())
					{
						int iScaleDownLocal=getScaleState().getScaleDown(bIsVisible);
	
						bitmap=WebCamUtils.decodeBitmapFromBuf(bufImage,iScaleDownLocal);
						if (bitmap!=null)
							break;
					}
				}
			}
		}
		catch(java.lang.OutOfMemoryError e)
		{
			// Drops cached bitmaps and requests garbage collection to free memory before the next
			// attempt.
			LastBitmapCache.clearCache();
			java.lang.System.gc();
			Log.e(TAG,"OutOfMemoryError",e);
			bitmap=null;
		}
		catch(Exception e)
		{
			Log.d(TAG,"failed to get pdvr image",e);
			bitmap=null;
		}
		finally
		{
			// The early returns above also pass through here, so a failed handshake closes the
			// socket too. The stream is kept only after a visible call that produced a frame,
			// which lets the next call skip the login.
			if ((bitmap==null)||(!bIsVisible))
			{
				lostFocus();
			}
		}
		
		return bitmap;
	}

	public void lostFocus()
	{
		CloseUtils.close(inputStream);
		inputStream=null;
		
		CloseUtils.close(socket);
		socket=null;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
	{
		// Probes reachability on DEFAULT_PORT, the same port getBitmap connects to.
		return canConnectPort(tcpProbeInfo,DEFAULT_PORT,false,false,true);
	}
}

/*
 * Builds the snapshot URL for a camera that needs a separate login request before it serves
 * images. Login state lives in the per-host HostInfo shared by instances of this class for the
 * same root URL: _miscTime holds the time of the last accepted login, or 0 when none is valid.
 * getJpegUrl logs in again once that time is over ten minutes old. getBitmap clears it whenever
 * the inherited fetch yields no image, so the next URL request logs in anew.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.net.Socket;

public class CameraMaceEdr4011N extends CameraStubMjpeg
{
	final static String URL_PATH_IMAGE="/dms.jpg";
	final static int CAPABILITIES=1;
	
	public static final String CAMERA_MACE_EXXIS_EDR4011N="Mace Exxis EDR4011N";
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory,String strModel)
		{
			super(strCategory,strModel,CAPABILITIES);
		}
	}
	
	public CameraMaceEdr4011N(CameraProviderInterface provider,String strUrlRoot,String strUsername,String strPassword)
	{
		super(provider,strUrlRoot,strUsername,strPassword);
	}
	
	protected String getJpegUrl(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
		
		synchronized(hostInfo)
		{
			// With _miscTime at 0 the difference is the whole clock value, far above the 600000 ms
			// limit, so a cleared state always triggers a login.
			if ((System.currentTimeMillis()-hostInfo._miscTime)>10*60*1000)
			{
				// Cleared before trying, so a login that throws or is rejected leaves the time at
				// 0 and the image URL below null.
				hostInfo._miscTime=0;
				String strUrlLogin=m_strUrlRoot+String.format("/login1?user=%1$s&pw=%2$s",getUsername(),getPassword());
				Socket socket=null; 
				try
				{
					socket=WebCamUtils.createSocketManual(strUrlLogin,null,null,null,15*1000,null);
					final int BUFFER_SIZE=2048;
					String strResponse=ResourceUtils.readAsStringFromInputStream(socket.getInputStream(),-1,BUFFER_SIZE);
					// A reply that still asks for a user name counts as a rejected login and is
					// recorded as HTTP 401.
					if (strResponse.contains("User name"))
					{
						//401 Authorization Required
						WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
					}
					else
					{
						hostInfo._miscTime=System.currentTimeMillis();
					}
				}
				catch(Exception e)
				{
				}
				finally
				{
					CloseUtils.close(socket);
				}
			}
		}
		
		//if it failed to connect
		String strUrlImage=null;
		// A null URL means there is nothing to fetch until a later login succeeds.
		if (hostInfo._miscTime!=0)
			strUrlImage=m_strUrlRoot+String.format(URL_PATH_IMAGE,getUsername(),getPassword());
		
		return strUrlImage;
	}
	
	//if the camera stops delivering images - we'll need to reconnect
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{
		Bitmap bitmap=super.getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
		if (bitmap==null)
		{
			HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
			synchronized(hostInfo)
			{
				hostInfo._miscTime=0;
			}
		}
		
		return bitmap;
	}
}

/*
 * Fetches live JPEG frames for one camera of a networked video server, using an XML method-call
 * protocol over a raw socket. When the plain connect is refused, it retries with a SOAP login
 * token. getCamName finds the camera id and guid in the server's systeminfo.xml. getBitmap then
 * connects, sends the connect and live calls, and reads frames from the kept stream; lostFocus and
 * logout tear it down. System info and login tokens live in static maps keyed by URL root, so
 * every instance aimed at the same server shares them, and a logout by one removes the token for
 * all.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

public class CameraMilestoneXProtect extends CameraInterface.Stub
{
	/**
	 * Passed to the MJPEG frame reader as the end marker for each frame of the live stream.
	 */
	static final byte[] END_MARKER = "Imag".getBytes();
	public static final String CAMERA_MILESTONE_XPROTECT = "Milestone XProtect";
	public static final String CAMERA_ONSSI_NVR = "OnSSI NVR";
	
	Socket m_socket;
	InputStream m_in;
	String _strCamName;
	String _strCamGuid;
	/**
	 * Shared by every instance; a server's systeminfo.xml is stored only once it contains a
	 * <cameras> element, so a reply without one is fetched again next time.
	 */
	static HashMap<String,String> _mapSystemInfo;
	/**
	 * Login tokens per URL root, read and changed only inside blocks synchronized on the class.
	 */
	static HashMap<String,String> _mapConnToken;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strCategory, String strModel)
		{
			super(strCategory, strModel, CAPABILITIES);
		}
	}
	final static int CAPABILITIES = 17;
	
	public CameraMilestoneXProtect(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		if(_mapSystemInfo == null)
		{
			_mapSystemInfo = new HashMap<String,String>();
		}
		if(_mapConnToken == null)
		{
			_mapConnToken = new HashMap<String,String>();
		}
	}
	
	/**
	 * Resolves the camera id sent as cameraid and, as a side effect, the guid used for the token
	 * retry. Both are cached on the instance after the first success; null comes back when the
	 * info can't be loaded or has too few camera entries.
	 */
	String getCamName()
	{
		if(_strCamName != null)
		{
			return _strCamName;
		}
		String strHtml = _mapSystemInfo.get(m_strUrlRoot);
		if(strHtml == null)
		{
			String strUrl = m_strUrlRoot+"/systeminfo.xml";
			strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		}
		if(strHtml == null)
		{
			return null;
		}
		
		int iStart = strHtml.indexOf("<cameras>");
		if(iStart < 0)
		{
			return null;
		}
		_mapSystemInfo.put(m_strUrlRoot, strHtml);
		// getCamInstance is one-based and defaults to 1; for instance "3" the loop skips two
		// <camera cameraid=" matches and stops at the third.
		int iCamInstance = StringUtils.toint(getCamInstance(), 1)-1;
		{
			int iCam = 0;
			while(true)
			{
				// The returned index serves as the start of the id text and as the next search
				// origin, so each pass moves to the next camera entry.
				iStart = StringUtils.indexOf(strHtml, "<camera cameraid=\"",iStart,true);
				if(iStart < 0)
				{
					return null;
				}
				
				if(iCam == iCamInstance)
				{
					break;
				}

				iCam++;
			}
		}
		
		int iEnd = strHtml.indexOf("\"",iStart);
		_strCamName = strHtml.substring(iStart,iEnd);
		// Every non-ASCII character in the id becomes '?' before it is cached and written into the
		// socket request.
		_strCamName = _strCamName.replaceAll("[^\\p{ASCII}]", "?");
		iStart = StringUtils.indexOf(strHtml, "<guid>",iEnd,true);
		iEnd = strHtml.indexOf("<",iStart);
		_strCamGuid = strHtml.substring(iStart,iEnd);

		return _strCamName;
	}
	
	/**
	 * Logs in through the SOAP server command service and caches the token per URL root. The class
	 * lock stops instances sharing a server from logging in at the same time. Null is returned,
	 * and nothing is cached, when the post fails or has no <Token> element.
	 */
	String getConnToken()
	{
		synchronized(CameraMilestoneXProtect.class)
		{
			String output = _mapConnToken.get(m_strUrlRoot);
			if(output == null)
			{
				String strUrl = m_strUrlRoot+"/servercommandservice/servercommandservice.asmx";
				String strPost = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><Login xmlns=\"http://videoos.net/2/XProtectCSServerCommand\"><instanceId>6de0beb7-b785-4959-9a8d-420049591865</instanceId><currentToken /></Login></soap:Body></soap:Envelope>";
				String strHtml = WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strPost);
				if(strHtml == null)
				{
					output = null;
				}
				else
				{
					int iStart = StringUtils.indexOf(strHtml, "<Token>",0,true);
					if(iStart < 0)
					{
						output = null;
					}
					else
					{
						int iEnd = strHtml.indexOf("<",iStart);
						output = strHtml.substring(iStart,iEnd);
						_mapConnToken.put(m_strUrlRoot, output);
					}
				}
			}
			return output;
		}
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible)
	{
		Bitmap output = null;
		
		String strCamName = getCamName();
		if(strCamName == null)
		{
			return null;
		}

		try
		{
			if(m_socket == null)
			{
				URL url = new URL(m_strUrlRoot);
				String strIp = url.getHost();
				int iPort = url.getPort();
				// URL.getPort gives -1 when the root names no port, so HTTP's default 80 is used.
				if(iPort < 0)
				{
					iPort = 80;
				}
				m_socket = WebCamUtils.createSocketAndConnect(strIp, iPort, false, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				m_in = m_socket.getInputStream();
				if(!m_in.markSupported())
				{
					m_in = new BufferedInputStream(m_in,ResourceUtils.READBUF_SIZE);
				}
				
				OutputStream out = m_socket.getOutputStream();
				// User name and password are XML-escaped; the call ends with a blank line, and its
				// reply is taken from a single read.
				out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><methodcall><requestid>0</requestid><methodname>connect</methodname><username>"+xmlEscape(getUsername())+"</username><password>"+xmlEscape(getPassword())+"</password><cameraid>"+strCamName+"</cameraid><alwaysstdjpeg>yes</alwaysstdjpeg><connectparam></connectparam></methodcall>\r\n\r\n").getBytes());
				
				byte[] buf = ResourceUtils.getReadBuf();
				{
					int iRead = m_in.read(buf);
					if(iRead < 0)
					{
						return null;
					}
					String strResponse = new String(buf,0,iRead);
					if(strResponse.contains("Failed to open database"))
					{
						// retry the connect with a connection token from the server command service
						String strConnToken = getConnToken();
						if(strConnToken == null)
						{
							return null;
						}
						// The ampersand is written as &amp; because connectparam sits inside the
						// XML body.
						out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><methodcall><requestid>0</requestid><methodname>connect</methodname><username>"+xmlEscape(getUsername())+"</username><password>"+xmlEscape(getPassword())+"</password><cameraid>"+strCamName+"</cameraid><alwaysstdjpeg>yes</alwaysstdjpeg><connectparam>id="+_strCamGuid+"&amp;connectiontoken="+EncodingUtils.urlEncode(strConnToken)+"</connectparam></methodcall>\r\n\r\n").getBytes());
						iRead = m_in.read(buf);
						if(iRead < 0)
						{
							return null;
						}
						strResponse = new String(buf,0,iRead);
					}
					// Both the plain and the token path must end in a reply containing
					// <connected>yes, or no frames are requested.
					if(!strResponse.contains("<connected>yes"))
					{
						return null;
					}
				}
				
				// Requests the live stream at full frame rate; the single read afterwards discards
				// the first chunk of the reply, so frame reading starts after it.
				out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><methodcall><requestid>1</requestid><methodname>live</methodname><compressionrate>100</compressionrate><attributes framerate=\"full\" motiononly=\"no\"/></methodcall>\r\n\r\n").getBytes());
				if(m_in.read(buf) < 0)
				{
					return null;
				}
			}
			if(m_in != null)
			{
				int iScaleDown = getScaleState().getScaleDown(bIsVisible);
				try
				{
					output = WebCamUtils.readBitmapFromInputStreamMjpeg(m_in,false,iScaleDown,END_MARKER,null,0);
				}
				catch(Exception innerEx)
				{
					output = null;
				}
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			// Closing and logging out whenever the view is hidden, a frame fails or the thread is
			// interrupted leaves m_socket null, so the next call repeats the whole handshake.
			if(!bIsVisible || output == null || Thread.currentThread().isInterrupted())
			{
				lostFocus();
				logout();
			}
		}
		return output;
	}

	/**
	 * The token is removed from the shared map before the Logout post, so a later getConnToken
	 * logs in afresh even if this post fails.
	 */
	@Override
	public void logout()
	{
		synchronized(CameraMilestoneXProtect.class)
		{
			String strConnToken = _mapConnToken.get(m_strUrlRoot);
			if(strConnToken != null)
			{
				_mapConnToken.remove(m_strUrlRoot);
				
				String strUrl = m_strUrlRoot+"/servercommandservice/servercommandservice.asmx";
				String strPost = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><Logout xmlns=\"http://videoos.net/2/XProtectCSServerCommand\"><instanceId>6de0beb7-b785-4959-9a8d-420049591865</instanceId><currentToken>"+strConnToken+"</currentToken></Logout></soap:Body></soap:Envelope>\r\n\r\n";
				WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000, strPost, null);
			}
		}
	}
	
	/**
	 * Replaces the five XML special characters with entity references, e.g. a&b becomes a&amp;b;
	 * null in gives null out.
	 */
	private static String xmlEscape(String s)
	{
		if(s == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Nulling both fields is what makes getBitmap reconnect; the login token is left for logout to
	 * release.
	 */
	@Override
	public void lostFocus()
	{
		CloseUtils.close(m_in);
		m_in = null;
		CloseUtils.close(m_socket);
		m_socket = null;
	}
	
	
}

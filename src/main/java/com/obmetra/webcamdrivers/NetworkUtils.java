/*
 * Probes a host's TCP port to guess which protocols it speaks, and reports whether the device has
 * a usable network connection. tcpProbeHostPort opens two short connections, one sending an HTTP
 * request and one an RTSP request, and grades each protocol YES, MAYBE or NO from the first four
 * bytes of the reply; TcpPortProbeInfo memoizes those results per port for one address. hasNetwork
 * scans the platform's connectivity info at most once a second. It records speed and link type in
 * static flags read by wasHasSpeed and wasWifiOrWired, and sets WebCamUtils.READ_TIMEOUT to suit
 * the link.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.NicUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

public class NetworkUtils 
{
	public static enum YesMaybeNo
	{
		YES,
		MAYBE,
		NO
	}
	/**
	 * Starts as not connectable with every protocol at NO; tcpProbeHostPort fills it in.
	 */
	public static class TcpProtocolProbeInfo
	{
		boolean		_bCanConnect;
		YesMaybeNo  _ymnHttp;
		YesMaybeNo 	_ymnRtspOverHttp;
		YesMaybeNo 	_ymnRtspOverTcpUdp;
	
		public TcpProtocolProbeInfo()
		{
			_bCanConnect = false;
			_ymnHttp = YesMaybeNo.NO;
			_ymnRtspOverHttp = YesMaybeNo.NO;
			_ymnRtspOverTcpUdp = YesMaybeNo.NO;
		}
		public boolean canConnect()
		{
			return( _bCanConnect );
		}
		// no connection means we don't have any info, for all we know these methods
		// work.  But canConnect must be checked first
		public boolean isHttp()
		{
			return( _ymnHttp == YesMaybeNo.YES || _ymnHttp == YesMaybeNo.MAYBE );
		}
		public boolean isRtspOverHttp()
		{
			return( _ymnRtspOverHttp == YesMaybeNo.YES || _ymnRtspOverHttp == YesMaybeNo.MAYBE );
		}
		public boolean isRtspOverTcpUdp()
		{
			return( _ymnRtspOverTcpUdp == YesMaybeNo.YES || _ymnRtspOverTcpUdp == YesMaybeNo.MAYBE );
		}
		/**
		 * A port counts as binary when it connected and no protocol was confirmed YES. MAYBE does
		 * not count, so a port 9000 result, with all three at MAYBE, is binary and also passes
		 * isHttp.
		 */
		public boolean isBinary()
		{
			return( _bCanConnect 
					&& _ymnHttp != YesMaybeNo.YES
					&& _ymnRtspOverHttp != YesMaybeNo.YES
					&& _ymnRtspOverTcpUdp != YesMaybeNo.YES );
		}
	}
	public static class TcpPortProbeInfo
	{
		String 										_strIp;
		boolean										_bSsl;
		HashMap<Integer, TcpProtocolProbeInfo> 		_mapPortInfos;
		
		public TcpPortProbeInfo(String strIp, boolean bSsl)
		{
			_strIp = strIp;
			_bSsl = bSsl;
			_mapPortInfos = new HashMap<Integer, TcpProtocolProbeInfo>();
		}
	
		/**
		 * Repeated calls for one port reuse the first probe result instead of reconnecting; the
		 * address and SSL flag are fixed per instance.
		 */
		public TcpProtocolProbeInfo tcpProbePort(int iPort) 
		{
			TcpProtocolProbeInfo output = _mapPortInfos.get(iPort);
			if( output == null )
			{
				if( (output=NetworkUtils.tcpProbeHostPort(_strIp, iPort, _bSsl)) != null )
					_mapPortInfos.put(iPort, output);
			}
			return( output );
		}
	}
	/**
	 * A minimal RTSP DESCRIBE, sent only to provoke a reply whose first four bytes can be checked
	 * for RTSP.
	 */
	static final String JUNK_RTSP_REQUEST = "DESCRIBE /x RTSP/1.0\r\n" +
											"CSeq: 1\r\n" +
											"Accept: application/sdp\r\n" +
											"User-Agent: x\r\n" +
											"\r\n";
	public static TcpProtocolProbeInfo tcpProbeHostPort(String strIp, int iPort, boolean bSsl) 
	{
		TcpProtocolProbeInfo output = new TcpProtocolProbeInfo();
		byte[] buf;

		Socket s = null;
		try
		{
	        // Any exception here, including a failed connect, is swallowed, so the result keeps
	        // the fields already set and the RTSP probe below still runs.
	        s = WebCamUtils.createSocketAndConnect(-1, strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000, true);
	        InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
		
			output._bCanConnect = s.isConnected();
			if( !output._bCanConnect )
				return( output );
			
			// Returning here also skips the second RTSP connection; the finally block still closes
			// the socket.
			if( iPort == 9000 )
			{
		        // port 9000 is not probed, any protocol may work
		        output._ymnHttp = YesMaybeNo.MAYBE;
		        output._ymnRtspOverHttp = YesMaybeNo.MAYBE;
		        output._ymnRtspOverTcpUdp = YesMaybeNo.MAYBE;
		        return( output );
			}
			
			os.write( "GET /xxxxxxxx.html HTTP/1.0\r\n\r\n".getBytes() );
		
			buf= ResourceUtils.getReadBuf();
			// Only a read that yields exactly four bytes is judged, and a shorter read leaves HTTP
			// at NO. A case-insensitive match on HTTP makes HTTP YES and RTSP over HTTP MAYBE.
			if( is.read(buf, 0, 4) == 4 )
			{
				if( (buf[0] == 'H' || buf[0] == 'h')
						&& (buf[1] == 'T' || buf[1] == 't')
						&& (buf[2] == 'T' || buf[2] == 't')
						&& (buf[3] == 'P' || buf[3] == 'p') )
				{
			        output._ymnHttp = YesMaybeNo.YES;
			        output._ymnRtspOverHttp = YesMaybeNo.MAYBE;
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			CloseUtils.close(s);
			s = null;
		}

		// A fresh connection is used because the first one has already been sent an HTTP request.
		// This runs even when the first probe failed, and only this step can set RTSP over TCP/UDP
		// to YES.
		try
		{
			s = WebCamUtils.createSocketAndConnect(-1, strIp, iPort, bSsl, WebCamUtils.CONN_TIMEOUT, 15000, true);
	        InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
		
			os.write( JUNK_RTSP_REQUEST.getBytes() );		
			buf = ResourceUtils.getReadBuf();
			if( is.read(buf, 0, 4) == 4 )
			{
				if( (buf[0] == 'R' || buf[0] == 'r')
						&& (buf[1] == 'T' || buf[1] == 't')
						&& (buf[2] == 'S' || buf[2] == 's')
						&& (buf[3] == 'P' || buf[3] == 'p') )
				{
			        output._ymnRtspOverTcpUdp = YesMaybeNo.YES;
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			CloseUtils.close(s);
		}
		
		return( output );
	}

	/**
	 * Results of the last full check, reused by hasNetwork within its one-second window and
	 * returned by wasHasSpeed and wasWifiOrWired.
	 */
	static long g_lastNetworkCheck = 0;
	static boolean g_lastHasNetwork = false;
	static boolean g_bWasHighSpeed = false;
	static boolean g_bWasWifiOrWired = false;
	
	static final int ConnectivityManager_TYPE_BLUETOOTH = 7;
	static final int ConnectivityManager_TYPE_ETHERNET = 9;
	
	/**
	 * Order matters: hasNetwork tries the active network first (the -1 entry), then the listed
	 * types in turn, and stops at the first one it accepts.
	 */
	final static int CHECK_NET_TYPES[] = 
	{
    		-1,	// active
			ConnectivityManager.TYPE_WIFI,
			ConnectivityManager_TYPE_ETHERNET,
			ConnectivityManager.TYPE_WIMAX,
			ConnectivityManager.TYPE_MOBILE,
 			ConnectivityManager.TYPE_MOBILE_DUN,
			ConnectivityManager_TYPE_BLUETOOTH,
			ConnectivityManager.TYPE_MOBILE_HIPRI,
			ConnectivityManager.TYPE_MOBILE_MMS,
			ConnectivityManager.TYPE_MOBILE_SUPL
	};
	
	public static boolean wasHasSpeed()
	{
		return( g_bWasHighSpeed );
	}
	public static boolean wasWifiOrWired()
	{
		return( g_bWasWifiOrWired );
	}
    static public synchronized boolean hasNetwork(Context ctx, boolean bAllowRoaming) 
    {
    	boolean bConnected = false;
    	
    	// A null context or g_bDisableNetworkCheck reports connected without touching the timeout
    	// or the speed flags.
    	if( ctx == null || g_bDisableNetworkCheck )
    	{
    		bConnected = true;
    		g_lastHasNetwork = true;
    		return bConnected;
    	}
    	
    	long lNow = System.currentTimeMillis();
    	// Calls within 1000 ms of the last full check return the cached answer; for example, calls
    	// at 0 and 600 ms check once, and a call at 1000 ms checks again.
    	if( lNow - g_lastNetworkCheck >= 1000 )
    	{
    		g_lastNetworkCheck = lNow;
    	
    		// The flags and timeout are reset before the scan, so nothing from a previous check
    		// carries into this one.
    		g_bWasHighSpeed = false;
    		g_bWasWifiOrWired = false;
        	WebCamUtils.READ_TIMEOUT = 20 * 1000; // 15 sec for wired/high, 20 sec for 3G default
    		
          	ConnectivityManager mConnectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
           	if( mConnectivity != null )
    		{
           		for( int i = 0; i < CHECK_NET_TYPES.length; i++ )
           		{
           			int iType = CHECK_NET_TYPES[i];
            	
           			NetworkInfo info;
           			if( iType < 0 )
           				info = mConnectivity.getActiveNetworkInfo();
           			else
           				info = mConnectivity.getNetworkInfo(iType);
           		
           			if( info != null && info.isConnected() )
           			{
           				bConnected = true;
           					
						int iNetType = info.getType();
						// Wi-Fi, Ethernet and WiMAX count as high speed, but only Wi-Fi and
						// Ethernet count as Wi-Fi-or-wired.
						if( iNetType == ConnectivityManager.TYPE_WIFI ||
								iNetType == ConnectivityManager_TYPE_ETHERNET ||
								iNetType == ConnectivityManager.TYPE_WIMAX )
           				{
           					g_bWasHighSpeed = true;
           					if( iNetType == ConnectivityManager.TYPE_WIFI ||
           							iNetType == ConnectivityManager_TYPE_ETHERNET )
                    			g_bWasWifiOrWired = true;
           				}
						else
           				{
           					int iSubtype = info.getSubtype();
           					if( iSubtype == TelephonyManager.NETWORK_TYPE_EDGE || 
           							iSubtype == TelephonyManager.NETWORK_TYPE_GPRS || 
           							iSubtype == TelephonyManager.NETWORK_TYPE_1xRTT || 
           							iSubtype == TelephonyManager.NETWORK_TYPE_IDEN )
           					{
           						// slow mobile data
           					}
           					else
           					{
               					// else assume high speed mobile data
               					g_bWasHighSpeed = true;
           					}
           			
           					// When roaming is not allowed, a mobile link is rejected if either the
           					// NetworkInfo or the TelephonyManager reports roaming. The loop then
           					// goes on to the next type.
           					if( !bAllowRoaming )
           					{
           						if( info.isRoaming() )
           						{
           							bConnected = false;
           							g_bWasHighSpeed = false;
           						}
           						else
           						{
           							TelephonyManager mTelephony = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
           							if( mTelephony != null )
           							{
           								if( mTelephony.isNetworkRoaming() )
           								{
           									bConnected = false;
           									g_bWasHighSpeed = false;
           								}
           							}
           						}
           					}
           				}
           				
           				// The first accepted network ends the scan and picks the read timeout from
           				// its speed.
           				if( bConnected )
           				{
           	            	WebCamUtils.READ_TIMEOUT = g_bWasHighSpeed ? 15 * 1000 : 20 * 1000; 
           					break;
           				}
           			}
           		}

        		// fall back on checking for a non-local IP address
        		if( !bConnected )
        		{
               	    // This fallback marks the link high speed and Wi-Fi-or-wired but leaves
               	    // READ_TIMEOUT at the 20-second value set before the scan.
               	    if (NicUtils.getFirstNonLocalIpAddress() != null)
               	    {
               	    	bConnected = true;
               	    	g_bWasHighSpeed = true;
           				g_bWasWifiOrWired = true;
               	    }
        		}
    		}
    		else // if( mConnectivity == null )
    		{
           	    // The same fallback applies when the connectivity service is unavailable.
           	    if (NicUtils.getFirstNonLocalIpAddress() != null)
           	    {
           	    	bConnected = true;
           	    	g_bWasHighSpeed = true;
       				g_bWasWifiOrWired = true;
           	    }
    		}
    		
    		g_lastHasNetwork = bConnected;
    	}
    	else
    	{
    		bConnected = g_lastHasNetwork;
    	}
   	
    	return bConnected;
    }

    /**
     * When true, hasNetwork always reports a connection.
     */
    static public boolean g_bDisableNetworkCheck = false;
    
}

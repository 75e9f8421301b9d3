/*
 * Lists network interfaces by their first reported address: getNonLocalNicList keeps each
 * interface whose first address exists and is not loopback, and the other methods build on that
 * list. If the interface enumeration throws, the error is logged and an empty list results.
 */
package com.obmetra.common;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NicUtils
{
	public static InetAddress getFirstInetAddress(NetworkInterface nic)
	{
		InetAddress output = null;
		
		Enumeration<InetAddress> e = nic.getInetAddresses();
		if(e.hasMoreElements())
			output = e.nextElement();
		
		return output;
	}
	
	public static ArrayList<NetworkInterface> getNonLocalNicList()
	{
		ArrayList<NetworkInterface> output = new ArrayList<NetworkInterface>();

		Enumeration<NetworkInterface> e = null; 
		try
		{
			e = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException ex) 
		{
			Log.e("rc_commons", "could not get network interfaces", ex);
		}
		
		while(e != null && e.hasMoreElements())
		{
			NetworkInterface nic = e.nextElement();
			InetAddress inet = NicUtils.getFirstInetAddress(nic);
			// Only the first address is tested, so an interface whose first address is loopback is
			// dropped even if it has others.
			if(inet != null && !inet.isLoopbackAddress())
				output.add(nic);
		}
		
		return output;
	}
	
	public static InetAddress getFirstNonLocalIpAddress()
	{
		InetAddress output = null;
		
		ArrayList<NetworkInterface> list = getNonLocalNicList();
		// Each listed interface already had a non-null first address, so this normally returns the
		// first interface's address, or null when the list is empty.
		for(NetworkInterface nic : list)
		{
			InetAddress inet = getFirstInetAddress(nic);
			if(inet != null)
			{
				output = inet;
				break;
			}
		}
		
		return output;
	}
	
	public static void dumpNonLocalNicList()
	{
		ArrayList<NetworkInterface> list = NicUtils.getNonLocalNicList();
		for(NetworkInterface nic : list)
		{
			InetAddress inet = NicUtils.getFirstInetAddress(nic);
			String strInfo = inet.toString();
			
			Log.d("rc_commons", "nic: " + nic.toString() + ", inet: " + strInfo);
		}
	}

}

/*
 * Reuses the Dahua DVR driver unchanged for the ICRealtime MAX DVR. Its provider extends the
 * generic class stub rather than the Dahua provider and passes its own capability value. It asks
 * the user for a custom TCP port that defaults to 32789.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraICRealtimeMaxDvr extends CameraDahuaDvr {
	public static final String		CAMERA_ICREALTIME_MAX_DVR="ICRealtime MAX DVR";
	final static int				DEFAULT_PORT=32789;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel, 17);
		}
		
	    @Override public String getComment() {
	    	// Produces, for example, "The default TCP Port is 32789."
	    	return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
	    }
	    
	    @Override public CameraProviderInterface.PROTOCOL getProtocol() {
	        return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
	    }

	    @Override public String getPortLabel() {
	        return "TCP Port";
	    }

	    @Override public int getDefaultPort() {
	    	return DEFAULT_PORT;
	    }
	}    

	
	public CameraICRealtimeMaxDvr(
			CameraProviderInterface	provider,
			String					strUrlRoot,
			String 					strUsername,
			String 					strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	static final String				TAG=CameraICRealtimeMaxDvr.class.getSimpleName();
}

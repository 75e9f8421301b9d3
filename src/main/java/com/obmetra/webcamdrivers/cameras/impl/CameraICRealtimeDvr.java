/*
 * Configures the ICRealtime Flex DVR as a variant of the Dahua DVR driver. Its provider inherits
 * the Dahua provider but asks for a custom TCP port, defaulting to 32791. The constructor also
 * raises the inherited MAX_BYTES_BEFORE_NAL_START limit.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraICRealtimeDvr extends CameraDahuaDvr {
	public static final String		CAMERA_ICREALTIME="ICRealtime Flex DVR";
	final static int				DEFAULT_PORT=32791;

	public static class CameraProvider extends CameraDahuaDvr.CameraProvider {

		public CameraProvider(String strCategory,
				String strModel) {
			super(strCategory, strModel);
		}
		
	    @Override public String getComment() {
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

	public CameraICRealtimeDvr(
			CameraProviderInterface	provider,
			String					strUrlRoot,
			String 					strUsername,
			String 					strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		// 50*1000 gives 50000 bytes. It is set after super so that it replaces any value the
		// parent assigned during construction.
		MAX_BYTES_BEFORE_NAL_START=50*1000;
	}
}

/*
 * Drives one network camera model over HTTP. Each operation appends a fixed CGI path to the root
 * URL held by the base stub and sends it with the stored username and password through
 * WebCamUtils. Snapshots are requested at the caller's screen size and decoded into a Bitmap,
 * using a scale-down factor taken from the shared scale state. Pan, zoom and focus use
 * continuous-move commands that keep running until a matching zero command is sent, so a key-down
 * call needs its key-up call to stop the motion; iris uses single step commands. Success only
 * means the text reply was not null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSuperCircuitsBlkIps101 extends CameraInterface.Stub {
	public final static String CAMERA_SC_BLK_IPS101 				= "SuperCircuits BLK-IPS101";
	
	/**
	 * Passed unchanged to every provider built by the nested provider class, so all of them report
	 * the same capability set.
	 */
	static final int CAPABILITIES = 269;
	
	// Use this to determine optimal dimensions to fit in display.	
   static final String URL_PATH_IMAGE = "/nvc-cgi/operator/snapshot.fcgi?channel=0&name=snapshot&resolution=CUSTOM&quality=70&width=%1$d&height=%2$d";
   
   /**
    * Registers the category and model names with the shared CAPABILITIES value.
    */
   public static class CameraProvider extends CameraProviderInterface.ClassStub {
      public CameraProvider(String strCategory, String strModel) {
         super(strCategory, strModel,          
        		 CAPABILITIES);
      }
   }   
   
   // Examples:
   // URL cmd: http://192.168.0.3/nvc-cgi/operator/snapshot.fcgi?channel=0&name=snapshot&resolution=LOW&quality=100
   // URL cmd: http://192.168.0.3/nvc-cgi/operator/snapshot.fcgi?channel=0&name=snapshot&resolution=CUSTOM&quality=70&width=320&height=200	   
   public CameraSuperCircuitsBlkIps101(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
   	super (cameraProvider, strUrlRoot, strUsername, strPassword);
   }
	  
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
    
		// String.format puts the width in %1$d and the height in %2$d. For example, 320 and 200
		// give resolution=CUSTOM&…&width=320&height=200, so the camera returns an image already
		// sized for the display.
		final String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iScreenWidth, iScreenHeight);
		
		// The scale-down factor depends on whether the view is visible. It is handed to the
		// loader, which shrinks the decoded bitmap.
		final int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		
		final Bitmap output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	    return output;
	}	

      public boolean gotoPreset(int iPreset) {
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&gotodevicepreset=1
		String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&gotodevicepreset=" + iPreset;		
		
	     final String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				    	        				    
	     // Only a null reply counts as failure; the body of the reply is never inspected.
	     final boolean bOk = str != null;
	     return bOk;	
       } // gotoPreset();
      
      
      public boolean panKeyDown(PanDirection pan) {
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=-100,-100   Continuous pan-tilt command. Must send another stop command.
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,0        Continuous pan-tilt stop command         		
		 String strUrl = null;
		
		 // The pair is horizontal,vertical, and the sign gives the direction: Left sends -100,0
		 // and Up sends 0,100. Any direction outside these four cases leaves strUrl null, so the
		 // method returns false without sending a request.
		 switch(pan) {
			 case Left:	
				 strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=-100,0";
				 break;
			 case Right:	 
				 strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=100,0";				
			 	break;
			 case Up:	 
				 strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,100";				  
			 	break; 
			 case Down:	 
			    strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,-100";				  
			 	break; 	
		 } // switch;

       boolean bOk = false;
       
       if (strUrl != null) {
    	   // The request is bracketed by downCmdStart and downCmdEnd, and downCmdEnd receives the
    	   // same result that this method returns.
    	   downCmdStart();
    	   String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				    	        		    	   
    	   bOk = str != null;
    	   downCmdEnd(bOk);
       } // if;	
       
       return bOk;
      } // panKeyDown()
      
      public boolean panKeyUp(PanDirection pan) {
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=-100,-100   Continuous pan-tilt command. Must send another stop command.
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,0        Continuous pan-tilt stop command         			
   		 String strUrl = null;
   		 // upCmdStart(200) runs before the stop is sent. One 0,0 stop halts movement in every
   		 // direction, so the pan argument is not used here.
   		 upCmdStart(200);
   		    strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cpantiltmove=0,0";				  
   		 	
   		 String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				    	        		  
        return str != null;
      } // panKeyUp()     
      
      
      public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=-100
 		 String strUrl = null;

       boolean bOk = false;
       
       // IN maps to +100 and OUT to -100. Any other value leaves strUrl null, and the method
       // returns false without a request.
       switch (dir) {
		case IN:
			  strUrl =  m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=100"; 
			break;
		case OUT:
			  strUrl =  m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=-100"; 			 
			break;
       }
       	 	 
      
       if (strUrl != null) {
    	   downCmdStart();
    	   String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				    	        		    		   
    	   bOk = str != null;
    	   downCmdEnd(bOk);
       } // if;	
       
       return bOk;
      } // zoomKeyDown();      
      
      public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
     // http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=0				      	 		             
    	 upCmdStart(200);
    	 // A single zero command stops zooming in either direction, so dir is ignored.
    	 String strUrl = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&czoommove=0";				    	 		 

        final String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				    	        
        boolean bOk = str != null;

        return bOk;
      } // zoomKeyUp();
      
      /**
       * The position of each entry decides which label an extra button index receives. For
       * example, index 0 gets FOCUS_DECR and index 3 gets IRIS_INCR, so reordering the array
       * remaps the buttons.
       */
      static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
    	ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
    	ExtraButtons.EXTRA_LABEL.FOCUS_INCR,  
    	ExtraButtons.EXTRA_LABEL.IRIS_DECR,
    	ExtraButtons.EXTRA_LABEL.IRIS_INCR
    };
    
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)  {
      	return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
    } // getExtraButtonLabel();

      public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisopen    iris open
     // URL cmd: http://192.168.0.3/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=-100      Continuous focus command. Must send another zero stop command
   		 String strUrl = null;
   		 // Only the focus cases set a stop command, because continuous focus runs until it gets a
   		 // zero. The iris stepmove commands are single steps and get no stop.
   		 String strUpCmd = null;
       boolean bOk = false;
       
       switch(label) {
       	case FOCUS_DECR:
       		strUrl =  m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=100";
       		strUpCmd = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";
       		break;
       	case FOCUS_INCR:
         	strUrl =  m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=-100";          		
         	strUpCmd = m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&cfocusmove=0";           	
    	   	break;        		
       	case IRIS_DECR:
    		                               
         	strUrl =  m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisclose";                    	
    	   	break;
       	case IRIS_INCR:
    		strUrl =  m_strUrlRoot + "/nvc-cgi/ptz/ptz2.fcgi?ptzid=1&stepmove=irisopen";            	
    	   	break;        		
       } // switch();
       
       if (strUrl != null) {
    	   downCmdStart();
    	   String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);				    	        		    	   
    	   bOk = strHtml != null;
    	   downCmdEnd(bOk);
    	   
    	   // For focus, the stop is sent in the same call, right after upCmdStart(200). Its reply
    	   // is discarded, so bOk reflects only the start command.
    	   if (strUpCmd != null) {
    		   upCmdStart(200);
    		   // delay before sending stop command.
               WebCamUtils.loadWebCamTextManual(strUpCmd, getUsername(), getPassword(), 15000);				    	        		    	       				   
    	   }
    	   
       } // if;	
       
       return bOk;
      } // extraButtonKeyDown;
      
} // CameraSuperCircuitsBlkIps101;

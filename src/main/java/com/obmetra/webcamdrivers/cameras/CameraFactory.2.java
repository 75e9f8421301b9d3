package com.obmetra.webcamdrivers.cameras;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CameraFactory
{
	static volatile CameraFactory g_singleton;

	ArrayList<CameraProviderInterface> m_listProviders = new ArrayList<>();
	
	Map<String, List<String>> _preCategorizedProviders = new HashMap<>();
	
	List<String> _preIpCams = new ArrayList<>();
	List<String> _preWebCams;
	
	Set<String> _preIpCamCategories = new HashSet<>();
	Set<String> _preWebCamCategories;
	
	Map<String, String[]> _categorizedProviders;
	
	String[] _ipCamCategories;
	String[] _webCamCategories;
	
	String[] _ipCameraMakeModels;
	String[] _webCameraMakeModels;
	
	void addProvider(CameraProviderInterface provider)
	{
		m_listProviders.add(provider);
		
		String category = provider.getCategory();
		
		// capability 2048 marks a web cam
		boolean bIsWebCam = provider.hasCapability(2048);
		
		if (bIsWebCam)
		{
			_preWebCams.add(provider.getCameraMakeModel());
			_preWebCamCategories.add(category);
		}
		else
		{
			_preIpCams.add(provider.getCameraMakeModel());
			_preIpCamCategories.add(category);
		}
		
		List<String> cams = _preCategorizedProviders.get(category);
		
		if (cams == null)
		{
			cams = new ArrayList<>();
			_preCategorizedProviders.put(category, cams);
		}
		
		cams.add(provider.getCameraMakeModel());
		
		// clear any prebuilt arrays of providers
		_categorizedProviders = null;
	}
	
	void buildArrayLists()
	{
		// Rebuilds only after addProvider has cleared the cache; otherwise the arrays from the
		// last build are returned as they are, shared by all callers.
		if (_categorizedProviders == null)
		{
			// process lists and build them into sorted arrays
			_categorizedProviders = new HashMap<>();
			
			for (String category: _preCategorizedProviders.keySet())
			{
				List<String> providers = _preCategorizedProviders.get(category);
				
				String[] arrProviders = providers.toArray(new String[0]);
				
				Arrays.sort(arrProviders, String.CASE_INSENSITIVE_ORDER);

				_categorizedProviders.put(category, arrProviders);
			}
		
			// Sorts the pending list in place, so later additions are appended after an already
			// sorted list and a rebuild sorts again.
			Collections.sort(_preIpCams, String.CASE_INSENSITIVE_ORDER);
			
			_ipCameraMakeModels = _preIpCams.toArray(new String[0]);
			_ipCamCategories = _preIpCamCategories.toArray(new String[0]);
			Arrays.sort(_ipCamCategories, String.CASE_INSENSITIVE_ORDER);
			
			Collections.sort(_preWebCams, String.CASE_INSENSITIVE_ORDER);
			
			_webCameraMakeModels = _preWebCams.toArray(new String[0]);
			_webCamCategories = _preWebCamCategories.toArray(new String[0]);
			Arrays.sort(_webCamCategories, String.CASE_INSENSITIVE_ORDER);
		}
	}

    public String[] getCameraMakeModels(boolean bSelectWebCams)
	{
		buildArrayLists();
		
    	return bSelectWebCams ? _webCameraMakeModels : _ipCameraMakeModels;
	}
	
    public String[] getCameraCategories(boolean bSelectWebCams)
	{
		buildArrayLists();
		
    	return bSelectWebCams ? _webCamCategories : _ipCamCategories; 
	}

	public String[] getCategoryMakeModels(String category)
	{
		buildArrayLists();

		// Returns null for a category no provider registered.
		String[] output = _categorizedProviders.get(category);
    	
    	return output; 
	}
	
	public CameraProviderInterface getProvider(String strCameraMakeModel)
	{
		CameraProviderInterface output = null;

		if (strCameraMakeModel != null)
		{
			// The first registered provider whose supportsCamera matches wins, so registration
			// order decides between overlapping providers.
			for (CameraProviderInterface provider: m_listProviders)
			{
				if (provider.supportsCamera(strCameraMakeModel))
				{
					output = provider;
					break;
				}
			}
		}

		return output;
	}

	public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername, String strPassword, String strCamInstance)
	{
		CameraInterface output=null;
		
		if (strCameraMakeModel != null)
		{
			CameraProviderInterface provider = getProvider(strCameraMakeModel);

			if (provider != null)
			{
		        // The camera gets the application context rather than the caller's, so it does not
		        // hold a shorter-lived context; a null context is passed on as null.
		        output = provider.createCamera(context != null ? context.getApplicationContext() : context, strCameraMakeModel, strUrlRoot, strUsername, strPassword, strCamInstance);
		        
		        if (output != null)
		        	output.setCamInstance(strCamInstance);
			}
		}

		return output;
	}
	
	public String getWebCamLocationDescriptions()
	{
		String strTemp;
		String strLastCat=null;
		String strCat;
		
		String[] arr = getSingleton().getCameraMakeModels(true);

		StringBuilder buf = new StringBuilder();

		// Every item needs at least two spaces. A header is written only when the category
		// changes, which relies on the sorted order keeping a category's items together.
		for (String item: arr)
		{
			// category is the text before the second space
			int iStart = item.indexOf(' ');

			iStart = item.indexOf(' ', iStart+1);

			// For example "US CA Sacramento Cam" gives the header "US CA" and the entry
			// "Sacramento Cam".
			strCat = item.substring(0,iStart);

			if (!strCat.equals(strLastCat))
				buf.append('\n').append(strCat).append(":\n");

			strLastCat = strCat;

			buf.append('\t').append(item.substring(iStart+1)).append('\n');
		}

		strTemp = buf.toString();

		return strTemp;
	}
	
	public String getIpCamMakeModelDescriptions()
	{
		String[] arr = CameraFactory.getSingleton().getCameraCategories(false);
		StringBuilder buf = new StringBuilder();
		
		for (String item : arr)
		{			
			buf.append(item);
			buf.append('\n');
		}
		
		String strTemp = buf.toString();
		
		return strTemp;
	}
	
	public String getIpCamMakeModelDescriptionsWithCapabilities()
	{
		String[] arr = CameraFactory.getSingleton().getCameraMakeModels(false);
		
		StringBuilder buf = new StringBuilder();
		
		CameraProviderInterface provider;
		
		for (String item : arr)
		{			
			buf.append("<tr>");
			
			buf.append("<td>" + item + "</td>");
			
			// Each listed model is expected to resolve to a provider here, since the result is
			// used without a null check.
			provider = CameraFactory.getSingleton().getProvider(item);
			
			// Every row always gets all six cells, with &nbsp; for an absent capability, so the
			// columns stay aligned.
			if (provider.hasCapability(8))
				buf.append("<td>PTZ</td>"); else buf.append("<td>&nbsp;</td>");
			
			if (provider.hasCapability(4))
				buf.append("<td>Presets</td>"); else buf.append("<td>&nbsp;</td>");

			if (provider.hasCapability(512))
				buf.append("<td>Relay</td>"); else buf.append("<td>&nbsp;</td>");

			if (provider.hasCapability(4096))
				buf.append("<td>Listen</td>"); else buf.append("<td>&nbsp;</td>");

			if (provider.hasCapability(16384))
				buf.append("<td>Talk</td>"); else buf.append("<td>&nbsp;</td>");

			// The DVR cell needs both capability 16 and isDvr().
			if (provider.hasCapability(16) && provider.isDvr())
				buf.append("<td>DVR</td>"); else buf.append("<td>&nbsp;</td>");
			
			buf.append("</tr>\n");
		}

		String strTemp = buf.toString();
		
		return strTemp;
	}
	

	/**
	 * Double-checked locking: g_singleton is volatile so a thread that skips the lock never sees a
	 * partly built factory.
	 */
	public static CameraFactory getSingleton()
	{
		if (g_singleton == null)
		{
		    synchronized (CameraFactory.class)
		    {
				if (g_singleton == null)
					g_singleton = new CameraFactory();
			}
		}

		return g_singleton;
	}

}

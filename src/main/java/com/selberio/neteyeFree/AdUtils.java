/*
 * Builds a keyword set from a fixed space-separated string and calls View.setLayerType through
 * reflection, so the call degrades to nothing where that method is absent. The keyword set and the
 * method lookup are each built once on first use and kept in static fields.
 */
package com.selberio.neteyeFree;

import android.graphics.Paint;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

//------------------------------------------------------------------------------
public class AdUtils {

	static boolean g_checkedSetLayerType;
	
	static final String KEYWORDS = "network camera dvr nvr ip cam web cam webcam security remote monitoring";
	static HashSet<String> g_hashKeywords;
	public static Set<String> getKeywords() {
		if (g_hashKeywords == null) {
			g_hashKeywords = new HashSet<String>();
			// Splits on single spaces, and the set keeps one entry per distinct word.
			String[] array = AdUtils.KEYWORDS.split(" ");
			for (String key : array) {
				g_hashKeywords.add(key);
			}
		}
		return(g_hashKeywords);
	}

	//--------------------------------------------------------------------------
	static Method g_methodSetLayerType;
	static Method getMethodSetLayerType() {
		if (g_checkedSetLayerType == false) {
			// The flag is set before the lookup, so a failed lookup is not retried and null stays
			// cached.
			g_checkedSetLayerType = true;
			
			try {
				Class<?>[] argTypes = new Class<?>[] {
					int.class,
					Paint.class
				};
				
				g_methodSetLayerType = View.class.getMethod("setLayerType", argTypes);
			} catch (Exception e) {
			}
		}
		return(g_methodSetLayerType);
	}
	
	//--------------------------------------------------------------------------
	public static void setLayerType(View view, int layerType, Paint paint) {
		
		try {
			Method m = getMethodSetLayerType();
			if (m != null) {
				// The layer type is boxed for invoke; when the method is missing nothing happens,
				// and exceptions from the call are dropped.
				m.invoke(view, Integer.valueOf(layerType), paint);
			}
		} catch (Exception e) {
		}
	}
	
}
//------------------------------------------------------------------------------

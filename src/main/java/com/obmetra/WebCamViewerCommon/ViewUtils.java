/*
 * Thin static wrappers over Android platform calls: they read the running SDK level and whether
 * the device has a hardware menu key, and set a view's system UI visibility flags.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;

public class ViewUtils
{
	public static int getSdkInt()
	{
		return Build.VERSION.SDK_INT;
	}

	public static boolean hasPermanentMenuKey(Context ctx)
	{
		return ViewConfiguration.get(ctx).hasPermanentMenuKey();
	}

	public static void setSystemUiVisibility(View view, int iVisibility)
	{
		view.setSystemUiVisibility(iVisibility);
	}
}

/*
 * Shows one web page in a WebView, either the packaged help page or a caller-given URL, with the
 * title, URL and HTTP auth credentials passed in as intent extras that onCreate and the
 * WebViewClient read. A loading dialog is shown before the page loads, and the client callbacks
 * dismiss it when the page finishes or fails. Reflection checks once whether WebSettings offers
 * setBuiltInZoomControls and caches the answer in two static fields. When that method exists the
 * built-in zoom picker is used, and otherwise ZoomControls are added to the zoom container and
 * drive zoomIn and zoomOut.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ZoomControls;

import java.lang.reflect.Method;

public class WebActivity extends Activity {
	public static final String TAG = WebActivity.class.getSimpleName();

	/**
	 * Id passed to showDialog and dismissDialog, and matched in onCreateDialog.
	 */
	static final int DIALOG_LOADING = 1;

	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_USERNAME = "username";
	public static final String EXTRA_KEY_PASSWORD = "password";

	/**
	 * Sends no extras, so onCreate falls back to the help asset and appends the version number to
	 * the title.
	 */
	public static void showAboutActivity(Context ctx) {
    	Intent i = new Intent(ctx, WebActivity.class);
    	ctx.startActivity(i);
	}
	/**
	 * Each value goes in as a string extra as it is, null included.
	 */
	public static void showUrlActivity(Context ctx, String strTitle, String strUrl, String strUsername, String strPassword) {
		Intent i = new Intent(ctx, WebActivity.class);
		i.putExtra(EXTRA_KEY_TITLE, strTitle);
		i.putExtra(EXTRA_KEY_URL, strUrl);
		i.putExtra(EXTRA_KEY_USERNAME, strUsername);
		i.putExtra(EXTRA_KEY_PASSWORD, strPassword);
		ctx.startActivity(i);
	}

	/**
	 * Cached lookup result; the flag below separates "not looked up yet" from "looked up and
	 * missing", which a null Method alone cannot show.
	 */
	static Method g_methodSetBuiltInZoomControls;
	static boolean g_checkedSetBuiltInZoomControls;
	// looked up by reflection only once; null when WebSettings has no such method
	static Method getMethodSetBuiltInZoomControls() {
		if(!g_checkedSetBuiltInZoomControls) {
			g_checkedSetBuiltInZoomControls = true;
			try {
				g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls", boolean.class);
			} catch(Exception e) {
			}
		}
		return g_methodSetBuiltInZoomControls;
	}
	/**
	 * True only when the reflective lookup found the method, and this decides between the built-in
	 * picker and added ZoomControls.
	 */
	public static boolean useBuiltinZoom() {
		boolean output = false;
		try {
			Method m = getMethodSetBuiltInZoomControls();
			output = (m != null);
		} catch(Exception e) {
		}
		return output;
	}
	/**
	 * Calls the setter on this view's settings through reflection; any failure is logged under TAG
	 * and not thrown.
	 */
	public static void setBuiltInZoomControls(WebView viewContent, boolean value) {
		try {
			Method m = getMethodSetBuiltInZoomControls();
			m.invoke(viewContent.getSettings(), value);
		} catch(Exception e) {
			Log.e(TAG, "setBuiltInZoomControls", e);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
        setContentView(R.layout.web_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.camera);

		String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
		if(strTitle != null) {
			setTitle(strTitle);
		}
		
		final WebView viewContent = (WebView) findViewById(R.id.help_content);
		
		// Shown before loading starts; onPageFinished and onReceivedError dismiss it.
		showDialog(DIALOG_LOADING);

		// Final so the anonymous WebViewClient below can read them in its auth callback.
		final String strUsername = getIntent().getStringExtra(EXTRA_KEY_USERNAME);
		final String strPassword = getIntent().getStringExtra(EXTRA_KEY_PASSWORD);
		
		viewContent.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				try {
					// Any exception from dismissing or zooming is swallowed here, so the callback
					// never throws.
					dismissDialog(DIALOG_LOADING);
					if(useBuiltinZoom()) {
						WebView viewContent = (WebView)findViewById(R.id.help_content);
						viewContent.invokeZoomPicker();
					}
				} catch(Exception e) {}
			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean output = false;
				// link:// urls are opened outside as http:// urls
				if(url.startsWith("link://")) {
					output = true;

					String newUrl = url.replace("link://", "http://");
		            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
		            startActivity(i);
				}
				return output;
			}
            public void onReceivedHttpAuthRequest(WebView view,
                    HttpAuthHandler handler, String host, String realm) {
                // The same extras answer every realm of the given URL's host, and are null when the
                // caller sent none. Other hosts are refused.
                String strCamUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
                String strCamHost = (strCamUrl != null) ? Uri.parse(strCamUrl).getHost() : null;
                if(strCamHost != null && strCamHost.equalsIgnoreCase(host)) {
                    handler.proceed(strUsername, strPassword);
                } else {
                    handler.cancel();
                }
            }
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				try {
					// Same handling as onPageFinished, so a failed load doesn't leave the loading
					// dialog up.
					dismissDialog(DIALOG_LOADING);
					if(useBuiltinZoom()) {
						WebView viewContent = (WebView)findViewById(R.id.help_content);
						viewContent.invokeZoomPicker();
					}
				} catch(Exception e) {}
			}
		});

		ViewGroup zoom = (ViewGroup) findViewById(R.id.zoom);
		// Custom buttons are added only when no built-in zoom was found, and they act on the final
		// viewContent captured above.
		if(!useBuiltinZoom()) {
			ZoomControls zoomControls = new ZoomControls(this);
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() { public void onClick(View v) { viewContent.zoomIn(); } });
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() { public void onClick(View v) { viewContent.zoomOut(); } });
			zoom.addView(zoomControls);
		}

		String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);
		// With no URL the help asset is shown, and the added ZoomControls are hidden again.
		if(strUrl == null) {
	    	setTitle(getTitle() + " (v" + Settings.getVersionNumber(this) + ")");
	    	strUrl = "file:///android_asset/main_help.html";
	    	
	    	if(!useBuiltinZoom()) {
	    		zoom.setVisibility(View.GONE);
	    	}
		} else {
			// For a given URL, built-in zoom is switched on and the page starts at 90 percent
			// scale.
			setBuiltInZoomControls(viewContent, true);
			viewContent.setInitialScale(90);
		}
		
		// JavaScript is enabled for both the help asset and a given URL.
		viewContent.getSettings().setJavaScriptEnabled(true); 
		viewContent.loadUrl(strUrl);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog output = null;
		switch(id) {
		case DIALOG_LOADING:
			ProgressDialog playingDialog = new ProgressDialog(this);
			playingDialog.setMessage(getResources().getString(R.string.loading));
			playingDialog.setIndeterminate(true);
			playingDialog.setCancelable(true);
			playingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					WebView viewContent = (WebView)findViewById(R.id.help_content);
					viewContent.invokeZoomPicker();
				}
			});
			output = playingDialog;
			break;
		default:
			output = super.onCreateDialog(id);
			break;
		}
		return output;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Dismissed before state is saved so a recreated activity doesn't reopen the loading
			// dialog, and the catch covers the case where it was never shown.
			dismissDialog(DIALOG_LOADING);
		} catch(Exception e){}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		WebView view = (WebView)findViewById(R.id.help_content);
		// Clears the WebView cache, disk files included, each time the activity pauses.
		view.clearCache(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// Back finishes the activity explicitly, and the default key handling still runs
				// after it.
				finish();
				break;
			}
			default: {
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}

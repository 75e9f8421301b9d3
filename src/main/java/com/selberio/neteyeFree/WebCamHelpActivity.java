/*
 * Shows help text from a raw resource in a TextView with web links made clickable, plus one button
 * that emails that text and another that stores the change-log marker and opens the viewer. A
 * return intent travels through the IntentExtraUtils singleton rather than the launching intent,
 * and Back starts it.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebCamHelpActivity extends Activity {
	public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
	Intent _returnIntent;

	public static void showHelpContent(Context ctx, Intent returnIntent) {
    	Intent i = new Intent(ctx, WebCamHelpActivity.class);
		// Stored in the shared singleton before launch, and onCreate reads it back under the same
		// key.
		IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
    	ctx.startActivity(i);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back starts the return intent when one was handed over, and the default handling runs
    	// either way.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && _returnIntent != null) {
			startActivity(_returnIntent);
    	}
		return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_help);

		// May be null, in which case Back only does the default.
		_returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);
		
		setTitle(getTitle() + " (v" + Settings.getVersionNumber(this) + ")");

		TextView viewContent = (TextView) findViewById(R.id.help_content);
		
		String strContent = getHelpContent();
		viewContent.setText(strContent);
		Linkify.addLinks(viewContent, Linkify.WEB_URLS);
		
		Button btnEmailResources = (Button) findViewById(R.id.btnEmailResources);
		btnEmailResources.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emailResources();
			}
		});
		
		Button btnChangeLog = (Button) findViewById(R.id.btnChangeLog);
		btnChangeLog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeLog();
			}
		});
	}
	
	/**
	 * Reads the whole raw resource into a string, returns a fallback message on IOException, and
	 * closes the stream in finally on both paths.
	 */
	String getHelpContent() {
		String strContent;
		InputStream is = null;
		try {
		    is = getResources().openRawResource(R.raw.main_help);
		    strContent = ResourceUtils.readAsStringFromInputStream(is);
		} catch(IOException e) {
			return "\ncould not load help";
		} finally {
			CloseUtils.close(is);
		}
		return strContent;
	}
	
	void emailResources() {
		String strSubject = "IP Cam Viewer Resources";
		// The same help text becomes the body of a plain-text ACTION_SEND intent, so the user
		// picks the sending app.
		String strBody = getHelpContent();

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, strBody);
		startActivity(sendIntent);
	}
	
	void changeLog() {
		SharedPreferences sharedPreferences = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(sharedPreferences);
		
		// Saves "override" as the last change log seen, then starts the viewer and finishes this
		// screen.
		settings.setLastChangeLogSeen("override");
		settings.saveToSharedPreferences(sharedPreferences);
		
		Intent i = new Intent(this, WebCamViewerActivity.class);
		startActivity(i);
		finish();
	}
}

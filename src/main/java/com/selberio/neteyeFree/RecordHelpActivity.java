/*
 * Shows the recording help text, read from a raw resource, with a checkbox that decides whether
 * the help appears on later starts, then hands off to RecordViewActivity. createIntent lets
 * callers skip straight to the record view when the stored flag is off. Both the close button and
 * the back key go through startRecordMode, which saves the checkbox state before switching
 * screens.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;

public class RecordHelpActivity extends Activity {
	
	RecordSettings _recordSettings;
	CheckBox _cbShowHelpOnStart;

	/**
	 * When bSkipIfNotNeeded is true and the stored flag is false, the intent targets
	 * RecordViewActivity directly; in every other case, including whenever bSkipIfNotNeeded is
	 * false, it targets this help screen.
	 */
	public static Intent createIntent( Context context, boolean bSkipIfNotNeeded ) {
		Intent i;
		if( bSkipIfNotNeeded && ! RecordSettings.getSingleton(context).isShowHelpOnStart() ) {
			i = new Intent( context, RecordViewActivity.class );
		} else {
			i = new Intent( context, RecordHelpActivity.class );
		}
		return i;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.record_help );
		setTitle( getTitle() + " (v" + Settings.getVersionNumber(this) + ")" );

		// Only the first getSingleton call in the process reads preferences through the context;
		// later calls return the same shared instance.
		_recordSettings = RecordSettings.getSingleton(getApplicationContext());

		TextView viewContent = (TextView) findViewById( R.id.help_content );
		String strContent = getHelpContent();
		viewContent.setText( strContent );
		// Linkify scans the text already set, so it must run after setText to make the web URLs in
		// the help clickable.
		Linkify.addLinks( viewContent, Linkify.WEB_URLS );
		
		_cbShowHelpOnStart = (CheckBox) findViewById( R.id.show_help_on_start );
		// The checkbox starts from the stored flag, so leaving it untouched keeps the current
		// setting when startRecordMode saves it.
		_cbShowHelpOnStart.setChecked( _recordSettings.isShowHelpOnStart() );

		Button btnClose = (Button) findViewById( R.id.btn_close );
		btnClose.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				startRecordMode();
				RecordHelpActivity.this.finish();
			}
		});
	}

	/**
	 * Reads the whole raw resource into one string; on IOException the fallback message is shown
	 * instead, and the stream is closed in finally on both paths.
	 */
	String getHelpContent() {
		InputStream is = null;
		String strContent;
		try {
			is = getResources().openRawResource( R.raw.record_help );
			strContent = ResourceUtils.readAsStringFromInputStream( is );
		}
		catch( IOException e ) {
			strContent = "\ncould not load help";
		}
		finally {
			CloseUtils.close(is);
		}

		return strContent;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back behaves like the close button, and super.onKeyDown still runs afterwards and
		// supplies the return value.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			startRecordMode();
			finish();
		}
		return super.onKeyDown( keyCode, event );
	}
	
	/**
	 * The checkbox value is written into the shared singleton and committed before
	 * RecordViewActivity starts, so later createIntent calls see the new choice.
	 */
	void startRecordMode() {
		boolean bShowHelpOnStart = _cbShowHelpOnStart.isChecked();
		_recordSettings.setShowHelpOnStart( bShowHelpOnStart );
		_recordSettings.saveToSharedPreferences(this);
		
		Intent i = RecordViewActivity.createIntent(this);
		startActivity( i );
		finish();
	}
}

/*
 * Shows and edits the app-wide preferences stored in the "SharedPrefs" file. onCreate loads a
 * Settings object and copies each value into a spinner, checkbox or text field. When the screen
 * finishes, onPause has saveSettings write the widgets back into a fresh Settings object, then
 * copies several values into static globals of WebCamUtils, NetworkUtils and H264Utils and opens
 * the next screen. The connection-loss sound is chosen with the system ringtone picker, and its
 * URI travels from updateSound to saveSettings in the sound field's view tag. The back key is held
 * back while the two password fields differ.
 */
package com.selberio.neteyeFree;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.selberio.neteyeFree.background.BackgroundService;
import com.selberio.neteyeFree.background.WidgetCameraProvider;

import java.util.List;

public class SettingsActivity 
	extends ForceFinishActivity 
{
	/**
	 * Assigned in onCreate and replaced in saveSettings; after a save, onPause reads the
	 * just-written values from it.
	 */
	Settings settings;
	
	Spinner selectWidgetFrequency;
	Spinner selectWidgetNameLocation;
	CheckBox cbEnableRotation;
	CheckBox cbHidePtzMessages;
	CheckBox cbAutoHideControls;
	CheckBox cbForceFullBrightness;
	Spinner selectDimDisplayPercent;
	Spinner selectUserAgent;
	Spinner selectConnectTimeoutSec;
	EditText _textAppPassword;
	EditText _textAppPasswordVerify;
	CheckBox cbShowStatusBarGallery;
	CheckBox cbShowStatusBarMatrix;
	CheckBox cbWidgetRoaming;
	CheckBox cbDisableNetworkCheck;
	Spinner selectAutoSequenceRate;
	EditText _textConnLossSound;
	/**
	 * Request code given to startActivityForResult for the ringtone picker and matched again in
	 * onActivityResult.
	 */
	static final int RESULT_CONN_LOSS_SOUND = 1;
	CheckBox cbUseNewerQseeCode;
	CheckBox cbShowWidgetTimestamp;
	
	// If this flag is true, after settings is closed
	// the next activity is CamerasActivity.
	static boolean _bReturnToManageCameras = false;
	/**
	 * The flag is read only in onPause when the activity is finishing, and reset there, so it
	 * affects only the next close of this screen.
	 */
	public static void setReturnToManageCameras() {
		_bReturnToManageCameras = true;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        // saveSettings opens the same preferences file; the two names must match or edits would be
        // saved where onCreate never reads them.
        SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        settings = Settings.createFromSharedPreferences(prefs);
        
        selectWidgetFrequency = (Spinner)findViewById(R.id.widgetFreq);
        // Each spinner follows the same steps: build options from parallel entry and value arrays
        // with Integer values, wrap them in an ArrayAdapter, then select the option whose value
        // equals the stored setting.
        List<SpinnerUtils.Option<Integer>> widgetFreqTypes =
        	SpinnerUtils.loadSpinnerOptions(this, 
        			R.array.widget_frequency_entries, R.array.widget_frequency_values, Integer.class);
        ArrayAdapter<SpinnerUtils.Option<Integer>> widgetFreqAdapter;
        widgetFreqAdapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetFreqTypes);
        widgetFreqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectWidgetFrequency.setAdapter(widgetFreqAdapter);
        SpinnerUtils.selectSpinnerValue(selectWidgetFrequency, 
        	settings.getWidgetFreq());

        
        selectWidgetNameLocation = (Spinner)findViewById(R.id.widgetNameLocation);
        List<SpinnerUtils.Option<Integer>> widgetNameLocationTypes =
        	SpinnerUtils.loadSpinnerOptions(this, 
        			R.array.widget_name_location_entries, R.array.widget_name_location_values, Integer.class);
        ArrayAdapter<SpinnerUtils.Option<Integer>> widgetNameLocationAdapter;
        widgetNameLocationAdapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetNameLocationTypes);
        widgetNameLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectWidgetNameLocation.setAdapter(widgetNameLocationAdapter);
        SpinnerUtils.selectSpinnerValue(selectWidgetNameLocation, 
        		settings.getWidgetNameLocation());

        
        cbEnableRotation = (CheckBox)findViewById(R.id.enableRotation);
        cbEnableRotation.setChecked(settings.getEnableAutoScreenOrientation());

        cbHidePtzMessages = (CheckBox)findViewById(R.id.hidePtzMessages);
        cbHidePtzMessages.setChecked(settings.getHidePtzMessages());

        cbAutoHideControls = (CheckBox)findViewById(R.id.autoHideControls);
        cbAutoHideControls.setChecked(settings.getAutoHideControls());

        cbForceFullBrightness = (CheckBox)findViewById(R.id.forceFullBrightness);
        cbForceFullBrightness.setChecked(settings.getForceFullBrightness());
        
        selectDimDisplayPercent = (Spinner)findViewById(R.id.widgetDimDisplayPercent);
        List<SpinnerUtils.Option<Integer>> widgetDimDisplayPercent =
        	SpinnerUtils.loadSpinnerOptions(this, 
        			R.array.dim_display_percent_entries, R.array.dim_display_percent_values, Integer.class);
        ArrayAdapter<SpinnerUtils.Option<Integer>> dimDisplayPercentAdapter;
        dimDisplayPercentAdapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetDimDisplayPercent);
        dimDisplayPercentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectDimDisplayPercent.setAdapter(dimDisplayPercentAdapter);
        SpinnerUtils.selectSpinnerValue(selectDimDisplayPercent, 
            settings.getDimDisplayPercent());
        
        selectUserAgent = (Spinner)findViewById(R.id.widgetUserAgent);
        List<SpinnerUtils.Option<Integer>> widgetUserAgent =
        	SpinnerUtils.loadSpinnerOptions(this, 
        			R.array.user_agent_entries, R.array.user_agent_values, Integer.class);
        ArrayAdapter<SpinnerUtils.Option<Integer>> userAgentAdapter;
        userAgentAdapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetUserAgent);
        userAgentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectUserAgent.setAdapter(userAgentAdapter);
        SpinnerUtils.selectSpinnerValue(selectUserAgent, 
            settings.getUserAgent());
        
        selectConnectTimeoutSec = (Spinner)findViewById(R.id.widgetConnectTimeoutSec);
        List<SpinnerUtils.Option<Integer>> widgetConnectTimeoutSec =
        	SpinnerUtils.loadSpinnerOptions(this, 
        			R.array.connect_timeout_sec_entries, R.array.connect_timeout_sec_values, Integer.class);
        ArrayAdapter<SpinnerUtils.Option<Integer>> connectTimeoutSecAdapter;
        connectTimeoutSecAdapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this,
                android.R.layout.simple_spinner_item, widgetConnectTimeoutSec);
        connectTimeoutSecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectConnectTimeoutSec.setAdapter(connectTimeoutSecAdapter);
        SpinnerUtils.selectSpinnerValue(selectConnectTimeoutSec, 
            settings.getConnectTimeoutSec());
        
        _textAppPassword = (EditText)findViewById(R.id.app_password);
        _textAppPassword.setText(settings.getAppPassword());
        _textAppPasswordVerify = (EditText)findViewById(R.id.app_password_verify);
        _textAppPasswordVerify.setText(settings.getAppPassword());
        
        if (FragmentationUtils.isAppCanExitWhenLaunchedAfterInitialRun()) {
        	// The app password cannot be edited in this mode.
        	_textAppPassword.setEnabled(false);
        	_textAppPasswordVerify.setEnabled(false);
        }
        
        cbShowStatusBarGallery = (CheckBox)findViewById(R.id.showStatusBarGallery);
        cbShowStatusBarGallery.setChecked(settings.getShowStatusBarGallery());
        
        cbShowStatusBarMatrix = (CheckBox)findViewById(R.id.showStatusBarMatrix);
        cbShowStatusBarMatrix.setChecked(settings.getShowStatusBarMatrix());
        
        cbWidgetRoaming = (CheckBox)findViewById(R.id.widgetRoaming);
        cbWidgetRoaming.setChecked(settings.getWidgetRoaming());
        
        cbDisableNetworkCheck = (CheckBox)findViewById(R.id.disableNetworkCheck);
        cbDisableNetworkCheck.setChecked(settings.getDisableNetworkCheck());
        
        selectAutoSequenceRate = (Spinner)findViewById(R.id.autoSequenceFreq);
        List<SpinnerUtils.Option<Integer>> autoSequenceRate =
        	SpinnerUtils.loadSpinnerOptions(this, 
        			R.array.auto_sequence_rate_entries, R.array.auto_sequence_rate_values, Integer.class);
        ArrayAdapter<SpinnerUtils.Option<Integer>> autoSequenceRateAdapter;
        autoSequenceRateAdapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this,
                android.R.layout.simple_spinner_item, autoSequenceRate);
        autoSequenceRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectAutoSequenceRate.setAdapter(autoSequenceRateAdapter);
        SpinnerUtils.selectSpinnerValue(selectAutoSequenceRate, 
            settings.getAutoSequenceSec());
        
        _textConnLossSound = (EditText)findViewById(R.id.connection_loss_sound);
        updateSound(_textConnLossSound,	settings.getConnLossSound());
        
        // Tapping the sound field opens the ringtone picker instead of editing text.
        _textConnLossSound.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		// Only ACTION_UP opens the picker, so one tap starts it once rather than on every
        		// down or move event.
        		if (event.getAction() == MotionEvent.ACTION_UP) {
					Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					// Preselects the sound held in settings; when that is null the picker opens
					// with nothing preselected.
					if (settings.getConnLossSound() != null) {
						Uri uri = Uri.parse(settings.getConnLossSound());
						i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
					}
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 
							RingtoneManager.TYPE_NOTIFICATION);
					i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
					startActivityForResult(i, RESULT_CONN_LOSS_SOUND);
        		}
				// Returning false leaves the touch to the EditText's normal handling.
				return false;
        	}
        });
        
        cbUseNewerQseeCode = (CheckBox)findViewById(R.id.useNewerQseeCode);
        cbUseNewerQseeCode.setChecked(settings.getUseNewerQseeCode());

        cbShowWidgetTimestamp = (CheckBox)findViewById(R.id.widgetShowTimestamp);
        cbShowWidgetTimestamp.setChecked(settings.getShowWidgetTimestamp());
        
        // Keeps the soft keyboard hidden on entry even though the screen has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }	
	
	/**
	 * Reloads Settings from the preferences first, so values not shown on this screen keep their
	 * stored state, then overwrites each shown value. The Integer casts rely on every spinner
	 * being loaded with Integer.class options.
	 */
	void saveSettings() {
        SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        settings = Settings.createFromSharedPreferences(prefs);

		int iWidgetFreq = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetFrequency);
		settings.setWidgetFreq(iWidgetFreq);
		
		int iWidgetNameLocation = (Integer)SpinnerUtils.getSpinnerValue(selectWidgetNameLocation);
		settings.setWidgetNameLocation(iWidgetNameLocation);
		
		settings.setEnableAutoScreenOrientation(cbEnableRotation.isChecked());
		
		settings.setHidePtzMessages(cbHidePtzMessages.isChecked());

		settings.setAutoHideControls(cbAutoHideControls.isChecked());
		
		settings.setForceFullBrightness(cbForceFullBrightness.isChecked());
		
		int iDimDisplayPercent = (Integer)SpinnerUtils.getSpinnerValue(selectDimDisplayPercent);
		settings.setDimDisplayPercent(iDimDisplayPercent);
		
		int iUserAgent = (Integer)SpinnerUtils.getSpinnerValue(selectUserAgent);
		settings.setUserAgent(iUserAgent);
		// The chosen value is used directly as an index, so every entry of user_agent_values must
		// be a valid position in BROWSER_USERAGENTS.
		WebCamUtils.BROWSER_USERAGENT_DEFAULT = 
			WebCamUtils.BROWSER_USERAGENTS[iUserAgent];
		
		int iConnectTimeoutSec = (Integer)SpinnerUtils.getSpinnerValue(selectConnectTimeoutSec);
		settings.setConnectTimeoutSec(iConnectTimeoutSec);
		// Seconds are stored but the global is in milliseconds, e.g. 10 seconds gives 10000.
		WebCamUtils.CONN_TIMEOUT = (1000 * settings.getConnectTimeoutSec());
		
		// Only the first password field is saved; onKeyDown keeps the back key from closing the
		// screen while it differs from the verify field.
		settings.setAppPassword(_textAppPassword.getText().toString());
		
		settings.setShowStatusBarGallery(cbShowStatusBarGallery.isChecked());
		
		settings.setShowStatusBarMatrix(cbShowStatusBarMatrix.isChecked());
		
		settings.setWidgetRoaming(cbWidgetRoaming.isChecked());
		
		settings.setDisableNetworkCheck(cbDisableNetworkCheck.isChecked());
		NetworkUtils.g_bDisableNetworkCheck = settings.getDisableNetworkCheck();
		
		int iAutoSequenceRate = (Integer)SpinnerUtils.getSpinnerValue(selectAutoSequenceRate);
		settings.setAutoSequenceSec(iAutoSequenceRate);
		
		// The tag is the URI string set by updateSound, or null when the sound is silent.
		String strUri = (String)_textConnLossSound.getTag();
		settings.setConnLossSound(strUri);
		
		settings.setUseNewerQseeCode(cbUseNewerQseeCode.isChecked());

		settings.setShowWidgetTimestamp(cbShowWidgetTimestamp.isChecked());
		
		// Nothing reaches the preferences file until this call.
		settings.saveToSharedPreferences(prefs);
	}
	
    @Override
	protected void onPause() {
    	super.onPause();
    	
    	// Saving happens only when the activity is really closing, not when it is just paused or
    	// recreated. saveSettings runs first so the code below reads the new values.
    	if (isFinishing()) {
    		saveSettings();

			// Re-enable background services if there exists any widget instance
    		int iWidgetProviderInstances = WidgetCameraProvider.getProviderInstances(this);
    		// Services are switched on only when at least one widget instance exists; with zero
    		// nothing is changed here.
    		if (iWidgetProviderInstances > 0) {
    			BackgroundService.setServicesEnabled(this,
    				true, null);
    		}
    		
    		// Apply global settings to non-settings activities
    		WebCamViewerActivity.setupUsingSystemDefaults(getApplicationContext());
    		int iUserAgent = settings.getUserAgent();
    		// Only indices 1 to length-1 are applied here. With three agents, 1 and 2 are set, and
    		// 0 leaves the global as earlier code left it.
    		if (iUserAgent > 0 && iUserAgent < WebCamUtils.BROWSER_USERAGENTS.length) {
    			WebCamUtils.BROWSER_USERAGENT_DEFAULT = 
    				WebCamUtils.BROWSER_USERAGENTS[iUserAgent];
    		}
    		WebCamUtils.CONN_TIMEOUT = (1000 * settings.getConnectTimeoutSec());
    		NetworkUtils.g_bDisableNetworkCheck = settings.getDisableNetworkCheck();
    		// The H264 flag is copied only here, not in saveSettings.
    		H264Utils.g_bUseNewerQseeCode = settings.getUseNewerQseeCode();

			if (_bReturnToManageCameras) {
				// Cleared before use so a later close of settings takes the default path.
				_bReturnToManageCameras = false;
				CamerasActivity.restartActivity(this);
				finish();
			}
			else {
				// Without the flag, the next screen is chosen by WebCamViewerActivity from the
				// saved settings.
				WebCamViewerActivity.startNextActivity(
						this, 
						settings, 
						-1L);
			}
    	}
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning true consumes the back press while the passwords differ, so the activity does
    	// not finish and onPause does not save. Other keys, and a back press with matching fields,
    	// go to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
        	String pwd1 = _textAppPassword.getText().toString();
        	String pwd2 = _textAppPasswordVerify.getText().toString();
        	if (!pwd1.equals(pwd2)) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage(R.string.app_setting_password_mismatch);
                alertbox.setPositiveButton(android.R.string.ok, 
                	null);
                alertbox.create().show();
                
                // Focus moves to the first password field so the user can fix it.
                _textAppPassword.requestFocus();
                
                return true;
        	}
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
	
    /**
     * Shows the ringtone title, or "Silent" when the URI is null or no ringtone resolves from it.
     * The raw URI is stored in the tag even when no title is found, so saveSettings keeps it
     * unchanged.
     */
    void updateSound(EditText textSound, String strSoundUri) {
		String soundText = "Silent";
		if (strSoundUri != null) {
			Uri soundUri = Uri.parse(strSoundUri);
			Ringtone ringtone = RingtoneManager.getRingtone(this, soundUri);
			if (ringtone != null) {
				soundText = ringtone.getTitle(this);
			}
		}
		
		textSound.setText(soundText);
		textSound.setTag(strSoundUri);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		// A cancelled picker returns early, so the previously shown sound stays in place.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		case RESULT_CONN_LOSS_SOUND:
			Uri uri = (Uri)intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI becomes a null string, which updateSound shows as "Silent" and
			// saveSettings stores as no sound.
			String soundUri = null;
			if (uri != null) {
				soundUri = uri.toString();
			}
			updateSound(_textConnLossSound, soundUri);
			break;
		}
	} 	
}

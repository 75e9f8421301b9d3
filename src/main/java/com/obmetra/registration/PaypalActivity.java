/*
 * Runs the upgrade outside the store. startActivity packs a title, a page URL and a return intent,
 * and onCreate shows the page and wires a button to a key dialog. The entered key goes to the
 * licence server on a worker thread. registerKey turns the server's answer into a message and, on
 * success, stores the key and the registered flag. The UI thread then shows the message and, only
 * on success, opens the return intent and closes.
 */
package com.obmetra.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.commons.R;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

/**
 * Offers the upgrade outside the store: shows the payment page and takes the registration key
 * that comes with the payment. A key counts only once the licence server confirms it.
 */
public class PaypalActivity extends Activity
{
	public static final String LOG_TAG = PaypalActivity.class.getSimpleName();

	static final String EXTRA_TITLE = "title";
	static final String EXTRA_URL = "url";
	static final String EXTRA_RETURN_INTENT = "returnIntent";

	/** The licence server, a setting: the system property "licence.server", by default this machine. */
	public static String LICENCE_SERVER = System.getProperty("licence.server", "http://127.0.0.1:8475");

	/**
	 * Built once when the class loads, so a later change to LICENCE_SERVER leaves these URLs
	 * pointing at the old server.
	 */
	public static String REG_KEY_CHECKSUM = LICENCE_SERVER + "/check?";

	public static String APP_CRACKED_URL = LICENCE_SERVER + "/cracked?";

	Intent _returnIntent;

	public static void startActivity(Activity context, Intent returnIntent, String strTitle, String strUrl, RegistrationListener listener)
	{
		Intent intent = new Intent(context, PaypalActivity.class);
		intent.putExtra(EXTRA_TITLE, strTitle);
		intent.putExtra(EXTRA_URL, strUrl);
		intent.putExtra(EXTRA_RETURN_INTENT, returnIntent);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal);

		String strTitle = getIntent().getStringExtra(EXTRA_TITLE);
		if (strTitle != null)
			setTitle(strTitle);
		// May be null, and then a successful registration just closes the screen.
		_returnIntent = getIntent().getParcelableExtra(EXTRA_RETURN_INTENT);

		((TextView) findViewById(R.id.top_description)).setText(R.string.paypal_name);

		String strUrl = getIntent().getStringExtra(EXTRA_URL);
		// Without a URL the web view stays empty.
		if (strUrl != null)
			((WebView) findViewById(R.id.web_content)).loadUrl(strUrl);

		((Button) findViewById(R.id.alternate_button)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				askRegistrationKey();
			}
		});
	}

	void askRegistrationKey()
	{
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
			.setTitle(R.string.enter_regkey_title)
			.setMessage(R.string.enter_regkey_question)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Trimmed, so spaces pasted around the key are not sent.
					checkRegistrationKey(input.getText().toString().trim());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/** Asks the licence server about the key on a background thread; only its "Success" registers this install. */
	void checkRegistrationKey(final String strKey)
	{
		// The blocking network call runs off the UI thread, and only the result comes back through
		// runOnUiThread.
		new Thread()
		{
			@Override
			public void run()
			{
				final int iMessage = registerKey(PaypalActivity.this, strKey);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(PaypalActivity.this, iMessage, Toast.LENGTH_LONG).show();
						if (iMessage == R.string.enter_regkey_successful)
						{
							if (_returnIntent != null)
								startActivity(_returnIntent);
							finish();
						}
					}
				});
			}
		}.start();
	}

	/** Returns the message to show: registered, refused, or the licence server not reached. */
	static int registerKey(Activity context, String strKey)
	{
		// The key and device id are URL-encoded, while the value from getC is appended as it is.
		String strUrl = REG_KEY_CHECKSUM + "key=" + EncodingUtils.urlEncode(strKey)
				+ "&device=" + EncodingUtils.urlEncode(RegistrationManager.getDeviceInstanceId(context))
				+ "&c=" + RegistrationManager.getC(context);
		// Waits up to 15000 ms, and a null result is taken to mean the server was not reached.
		String strResult = WebCamUtils.loadWebCamTextManual(strUrl, RegistrationManager.getRegKeyU(), RegistrationManager.getRegKeyP(), 15 * 1000);
		if (strResult == null)
			return R.string.enter_regkey_server_not_available;
		// Any answer that starts with "Success" counts as accepted; everything else is a refusal.
		if (!strResult.startsWith("Success"))
			return R.string.enter_regkey_failed;
		// The key and the flag are stored on the worker thread, before the UI learns the result.
		RegistrationSettings settings = RegistrationManager.getSingleton(context).getSettings();
		settings.setRegKey(strKey);
		settings.setRegistered(true);
		settings.saveToSharedPreferences();
		return R.string.enter_regkey_successful;
	}
}

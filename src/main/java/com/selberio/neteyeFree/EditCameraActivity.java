/*
 * Lets the user add or edit one camera record, then save it to the camera database and remember
 * its settings as defaults. onCreate builds the working row from the intent: a passed row, a row
 * handed back by the More screen, or a URL shared from a browser. It then wires a chain of
 * spinners: category fills camera type, type fills the root URL list, and the URL fills the camera
 * instance list. Each selection also reshapes which inputs are visible. A background ImageLoader
 * thread and a single-thread test executor fetch preview frames, and both post results to
 * m_handler on the UI thread. updateRowFromUi copies the form back into _row before any preview,
 * test, save or leave-check reads it.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.DemoCams;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.impl.RedirectUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditCameraActivity
	extends Activity
{
	/**
	 * Intent extra key; when true, startLastActivity opens no other screen after this one
	 * finishes.
	 */
	public static final String RETURN_TO_LAST_ACTIVITY = "returnToLastActivity";
	/**
	 * Set only when the row was built from a shared http(s) URL, so leaving opens the viewer
	 * screen instead of the camera list.
	 */
	boolean bAddFromBrowser;
	/**
	 * True when the row's provider reports the web-cam capability; it switches titles and labels,
	 * hides the More button, and lets instance picks rename the camera.
	 */
	boolean _bIsWebCam;
	/**
	 * Set after a new row is inserted, so the camera list can be restarted with the new camera's
	 * name.
	 */
	boolean _bWasAdded;
	private static final String TAG = EditCameraActivity.class.getSimpleName();
	public static final String CAMERA_ROW_KEY = "cameraRow";
	GestureDetector _gestureDetector;
	/**
	 * Records whether the current touch began inside the preview's visible band; flings count only
	 * for such touches.
	 */
	boolean _bDownInsidePreview;
	ProgressDialog _pd;
	ImageView imagePreview;
	ScrollView _scrollView;
	EditText viewName;
	EditText viewUrl;
	TextView labelIp;
	EditText editIp;
	Spinner spinnerPortType;
	TextView labelPort;
	EditText editPort;
	Spinner spinnerUrlType;
	EditText editCamInstance;
	Spinner spinnerCamInstance;
	Spinner spinnerCamType;
	Spinner spinnerCamCategories;
	EditText editUsername;
	EditText editPassword;
	ExecutorService m_executorTest;
	CameraRow _row;
	/**
	 * Hash of the row as it stood before any edits; the Back key compares against it to decide
	 * whether to ask about discarding changes.
	 */
	int _initialRowHash;
	boolean bReturnToLastActivity;
	/**
	 * Static, so the fling tip toast appears at most once per process, not once per screen.
	 */
	static boolean g_spinnerChangeTipShown;

	public static void startActivity(Activity caller, CameraRow row)
	{
		final Intent i = new Intent(caller, EditCameraActivity.class);

		i.putExtra(CAMERA_ROW_KEY, row);
		caller.startActivity(i);

		// Clears any row left by the More screen, so the new screen starts from the passed row
		// rather than adopting a stale one.
		EditCameraMoreActivity._row = null;
	}


	@Override
	protected void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_camera);

		H264Utils.initialize(this);

		final Intent intent = getIntent();

		if(null != intent && null != intent.getExtras())
		{
			// A row is a parcelled CameraRow extra; when present, the URL-sharing path below is
			// skipped.
			_row = (CameraRow)intent.getExtras().get(CAMERA_ROW_KEY);

			// A non-null static row means the More screen returned edits. The baseline hash is
			// taken from the original intent row, so those edits still count as unsaved changes.
			if(null != EditCameraMoreActivity._row)
			{
				_initialRowHash = _row != null ? _row.hashCode() : 0;

				_row = EditCameraMoreActivity._row;
				EditCameraMoreActivity._row = null;
			}
		}




		if(null == _row)
		{
			String strUrl = null;

			// The data URI is tried first, then the shared text. Shared text is kept only if it
			// starts with an http or https scheme, so arbitrary plain text is rejected.
			if(null == strUrl && null != intent)
				strUrl = intent.getDataString();
			if(null == strUrl && null != intent)
			{
				strUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
				if(null != strUrl &&
				   !strUrl.startsWith("http:") &&
				   !strUrl.startsWith("https:"))
				{
					strUrl = null;
				}
			}

			boolean bHandled = false;

			if(null != strUrl)
			{
				// In the non-upgraded edition, adding from a URL is refused once the database
				// already holds 6 cameras; the screen closes with a toast.
				if(!UpgradeUtils.isUpgraded(this))
				{
					final WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
					
					dbHelper.open();

					final int cams = WebCamCamerasDbUtils.getTotalCameraCount(dbHelper);

					dbHelper.close();

					if(cams >= 6)
					{
						final String strMsg = getResources().getString(R.string.max_cameras_reached, 6);
						final Toast t = Toast.makeText(this, strMsg, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();

						finish();
						return;
					}
				}

				// Web links containing ".ipcam?" are rewritten to the ipcam scheme so they take
				// the ipcam branch below instead of becoming a generic image URL.
				if(strUrl.contains(".ipcam?"))
				{
					strUrl = strUrl.replace("https://", "ipcam://");
					strUrl = strUrl.replace("http://", "ipcam://");
				}

				// A plain http(s) link becomes a new generic-URL row with no credentials. The type
				// string must match the generic provider's name so the later provider lookup
				// succeeds.
				if(strUrl.startsWith("http:") || strUrl.startsWith("https:"))
				{
					bHandled = true;

					_row = new CameraRow();
					_row.name = "from browser";
					_row.type = " Generic URL (e.g. http://x.com/image.jpg)";
					_row.url = strUrl;
					_row.username = null;
					_row.password = null;

					bAddFromBrowser = true;
				}

				else if(strUrl.startsWith("ipcam:"))
				{
					// ipcam links are parsed into a row and kept only if DemoCams accepts it;
					// otherwise bHandled stays false and the screen closes with the "not an image"
					// toast.
					_row = CameraRow.createFromIpcamScheme(strUrl);
					if(null != _row)
					{
						if(DemoCams.isValidCameraRow(this, _row))
							bHandled = true;
						else
							_row = null;
					}
				}
			}

			if(!bHandled)
			{
				final Toast t = Toast.makeText(this, R.string.url_is_not_image, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();

				finish();
				return;
			}
		}

		bReturnToLastActivity = getIntent().getBooleanExtra(RETURN_TO_LAST_ACTIVITY, false);

		// The preview thread starts before any listener can call setCamera on it. It sleeps until
		// the first camera is handed over.
		m_currThread = new ImageLoader();
		m_currThread.start();

		imagePreview = (ImageView)findViewById(R.id.preview);

		// Flings over the preview cycle through choices, with wrap-around at both ends. A
		// horizontal fling steps the camera-instance spinner and a vertical fling steps the
		// root-URL spinner; both are ignored while the instance spinner is hidden.
		_gestureDetector =
			new GestureDetector(new GestureDetector.SimpleOnGestureListener()
			{

				@Override
				public boolean
				onFling(
					MotionEvent e1,
					MotionEvent e2,
					float velocityX,
					float velocityY
					)
				{
					if(_bDownInsidePreview &&
					   View.GONE != spinnerCamInstance.getVisibility())
					{
						if(Math.abs(velocityX) > Math.abs(velocityY))
						{
							int iPosition = spinnerCamInstance.getSelectedItemPosition();
							if(velocityX > 0)
							{
								// Example: with 5 items at position 0, a rightward fling (positive
								// velocityX) gives -1, which wraps to 4. A leftward fling at 4
								// gives 5, which wraps to 0.
								--iPosition;
								if(iPosition < 0)
									iPosition = spinnerCamInstance.getCount() - 1;
							}
							else
							{
								++iPosition;
								if(iPosition >= spinnerCamInstance.getCount())
									iPosition = 0;
							}
							spinnerCamInstance.setSelection(iPosition);
							spinnerCamInstance.requestFocusFromTouch();

							// Scrolls toward the bottom so the preview stays in view after the
							// selection changes.
							_scrollView.scrollBy(0, 1000);
						}
						else
						{
							int iPosition = spinnerUrlType.getSelectedItemPosition();
							if(velocityY > 0)
							{
								--iPosition;
								if(iPosition < 0)
									iPosition = spinnerUrlType.getCount() - 1;
							}
							else
							{
								++iPosition;
								if(iPosition >= spinnerUrlType.getCount())
									iPosition = 0;
							}
							spinnerUrlType.setSelection(iPosition);
							spinnerUrlType.requestFocusFromTouch();

							_scrollView.scrollBy(0, 1000);
						}
					}

					return true;
				}
			
				@Override
				public boolean onDown(MotionEvent e)
				{
					// Returning true on down is needed for the detector to keep tracking the
					// gesture and later report onFling.
					return true;
				}
			}
			);
		_scrollView = (ScrollView)findViewById(R.id.scrollView);
		// Touches inside the preview's visible vertical band go to the gesture detector and are
		// consumed. Touches elsewhere return false, so the ScrollView scrolls normally.
		_scrollView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					final Rect r = new Rect();
					imagePreview.getDrawingRect(r);
					// The visible part of the preview, in the scroll view's coordinates, is
					// compared against the event's y, which is relative to the scroll view.
					_scrollView.getChildVisibleRect(imagePreview, r, null);

					final float y = event.getY();
					boolean onTouchEvent = false;
					if(y >= r.top && y <= r.bottom)
					{
						if(event.getAction() == MotionEvent.ACTION_DOWN)
							_bDownInsidePreview  = true;
						onTouchEvent = _gestureDetector.onTouchEvent(event);
					}
					else
					{
						_bDownInsidePreview = false;
					}

					return onTouchEvent;
				}
			}
			);

		viewName = (EditText)findViewById(R.id.name);
		if(null != _row.name)
			viewName.setText(_row.name);

		viewUrl = (EditText)findViewById(R.id.url);
		labelIp = (TextView)findViewById(R.id.ip_label);
		editIp = (EditText)findViewById(R.id.ip);

		spinnerPortType = (Spinner)findViewById(R.id.port_spinner);
		final List<SpinnerUtils.Option<String>> portTypes =
			SpinnerUtils.loadSpinnerOptions(this, R.array.protocol_entries, R.array.protocol_values, String.class);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, portTypes);				
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPortType.setAdapter(adapter);

		// Changing http/https only refreshes the port hint, using the provider of the currently
		// selected camera type.
		spinnerPortType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void
				onItemSelected(
					AdapterView<?> parent,
					View view,
					int position,
					long id
					)
				{
					if(null != spinnerCamType &&
					   null != spinnerCamType.getSelectedItem())
					{
						final String strType = spinnerCamType.getSelectedItem().toString();
						final CameraProviderInterface provider =
							CameraFactory.getSingleton().getProvider(strType);
						if(null != provider)
							setPortHint(provider);
					}
				}
				
				@Override
				public void
				onNothingSelected(AdapterView<?> arg0)
				{
				}
			}
			);

		labelPort = (TextView)findViewById(R.id.port_label);
		editPort = (EditText)findViewById(R.id.port);

		final String strUrl = _row.url;
		if(null != strUrl && strUrl.trim().length() > 0)
			viewUrl.setText(strUrl);

		CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);
		// Called before the spinners exist, to split the row's URL into IP and port fields for
		// host/port providers. A null provider hides all URL inputs.
		enableDisableUiForIpCamUrl(provider, true);

		spinnerUrlType = (Spinner)findViewById(R.id.url_type);
		// A new root URL reloads the camera-instance list from the provider, sorted. It preselects
		// the row's saved instance, or the first entry when none matches.
		spinnerUrlType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void
				onItemSelected(
					AdapterView<?> parent,
					View view,
					int position,
					long id
					)
				{
					final String strType = spinnerCamType.getSelectedItem().toString();
					final CameraProviderInterface provider =
						CameraFactory.getSingleton().getProvider(strType);
					// getRootUrl returns null when the URL spinner has no selection, in which case
					// the instance list is left as it is.
					String strRootUrl = getRootUrl(provider);

					if(null != strRootUrl)
					{
						final String[] camInstances = provider.getSelectableCamInstances(EditCameraActivity.this, strRootUrl);

						Arrays.sort(camInstances);
						final ArrayAdapter adapter =
							new ArrayAdapter(EditCameraActivity.this, android.R.layout.simple_spinner_item, camInstances);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerCamInstance.setAdapter(adapter);

						int iSelectedPosition = 0;
						for(int i=0; i<spinnerCamInstance.getCount(); ++i)
						{
							if(spinnerCamInstance.getItemAtPosition(i).
							   equals(_row.camInstance))
							{
								iSelectedPosition = i;
								break;
							}
						}
						spinnerCamInstance.setSelection(iSelectedPosition);
					}
				}

				@Override
				public void
				onNothingSelected(AdapterView<?> arg0)
				{
					spinnerCamInstance.setAdapter(null);
				}
			}
			);

		editCamInstance = (EditText)findViewById(R.id.camInstance);
		editCamInstance.setText(_row.camInstance != null ? _row.camInstance : "");
		spinnerCamInstance = (Spinner)findViewById(R.id.cam_instance_type);
		spinnerCamInstance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void
				onItemSelected(
					AdapterView<?> parent,
					View view,
					int position,
					long id
					)
				{
					// For web cams, picking an instance renames the camera to that instance,
					// selected so typing replaces it. m_currThread is set once in onCreate, so the
					// rename runs for existing rows too.
					if(_bIsWebCam &&
					   (null != m_currThread || _row._id <= 0))
					{
						viewName.setText(spinnerCamInstance.getSelectedItem().toString());
						viewName.selectAll();
					}

					// getCameraInterface first syncs _row from the form, so the preview uses the
					// current inputs. A cached frame for the same root URL is shown at once;
					// otherwise a placeholder is shown and the loader fetches one.
					final CameraInterface camera = getCameraInterface();
					final Bitmap b = LastBitmapCache.getLastBitmap(camera.getUrlRoot());
					if(null != b)
						imagePreview.setImageBitmap(b);
					else
					{
						imagePreview.setImageBitmap(
							LastBitmapCache.getBitmapLoading(getResources())
							);
						m_currThread.setCamera(camera);
					}
				}

				@Override
				public void
				onNothingSelected(AdapterView<?> arg0)
				{
					stopPreview();
				}
			}
			);

		_bIsWebCam = false;
		// An unknown type string falls back to the generic-URL provider, so provider is non-null
		// from here on.
		if(null == provider)
		{
			_row.type = " Generic URL (e.g. http://x.com/image.jpg)";
			provider = CameraFactory.getSingleton().getProvider(_row.type);
		}

		// 2048: web cam provider
		if(provider.hasCapability(2048))
			_bIsWebCam = true;

		setTitle(_bIsWebCam ? R.string.browse_camera_name : R.string.edit_camera_name);
		if(_bIsWebCam)
		{
			((TextView)findViewById(R.id.cam_category_label)).setText(R.string.edit_webcamera_category_label);
			((TextView)findViewById(R.id.cam_type_label)).setText(R.string.edit_webcamera_type_label);
			((TextView)findViewById(R.id.url_label)).setText(R.string.edit_webcamera_url_label);
			((TextView)findViewById(R.id.camInstance_label)).setText(R.string.edit_webcamera_cam_instance_label);
		}

		spinnerCamType = (Spinner)findViewById(R.id.cam_type);
		// Choosing a camera type reconfigures the whole form from the provider's capability flags:
		// the comment text, the credentials block, URL entry by spinner or by fields, instance
		// entry by spinner or by text, and the Test/help versus preview visibility.
		spinnerCamType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void
				onItemSelected(
					AdapterView<?> parent,
					View view,
					int position,
					long id
					)
				{

					final String strType = spinnerCamType.getSelectedItem().toString();
					final CameraProviderInterface provider =
						CameraFactory.getSingleton().getProvider(strType);

					final boolean bComments = null != provider && null != provider.getComment();

					final TextView comments = (TextView)findViewById(R.id.comments);
					comments.setVisibility(bComments ? View.VISIBLE : View.GONE);
					if(bComments)
						comments.setText(provider.getComment());


					final boolean bNoUserPass =
						provider.hasCapability(128);
					final ViewGroup vg = (ViewGroup)findViewById(R.id.usernameLayout);
					vg.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);

					// Selectable-root-URL providers get a sorted URL spinner preselected to the
					// row's URL, or to the first entry. The free-text URL and IP/port inputs are
					// hidden.
					final boolean bSelectableRootUrl =
						provider.hasCapability(32);
					if(bSelectableRootUrl)
					{
						enableDisableUiForIpCamUrl(provider, false);

						spinnerUrlType.setVisibility(View.VISIBLE);
						final String[] subTypes = provider.getSelectableRootUrls(EditCameraActivity.this);

						Arrays.sort(subTypes);
						final ArrayAdapter adapter =
							new ArrayAdapter(EditCameraActivity.this, android.R.layout.simple_spinner_item, subTypes);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerUrlType.setAdapter(adapter);

						int iSelectedPosition = 0;
						for(int i=0; i<spinnerUrlType.getCount(); ++i)
						{
							if(spinnerUrlType.getItemAtPosition(i).equals(_row.url))
							{
								iSelectedPosition = i;
								break;
							}
						}
						spinnerUrlType.setSelection(iSelectedPosition);
					}
					else
					{
						// When switching away from a selectable-URL type, the URL spinner is still
						// visible. The row's URL is then reset to the saved default URL and the
						// instance to "1", so a list entry is not carried into free-text fields.
						if(View.VISIBLE == spinnerUrlType.getVisibility())
						{
							final Settings settings =
								Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", 0));
							_row.url = settings._strUrl;
							viewUrl.setText(_row.url);
							editCamInstance.setText("1");
						}

						// Rebuilds the IP/port fields from the URL for the new provider's protocol
						// before the URL spinner is hidden.
						enableDisableUiForIpCamUrl(provider, true);

						spinnerUrlType.setVisibility(View.GONE);
					}

					// 16: camera instance supported, 64: instances are selectable from a list
					if(provider.hasCapability(16))
					{
						final TextView label =
							(TextView)findViewById(R.id.camInstance_label);
						label.setVisibility(View.VISIBLE);

						if(provider.hasCapability(64))
						{
							editCamInstance.setVisibility(View.GONE);
							spinnerCamInstance.setVisibility(View.VISIBLE);
						}
						else
						{
							editCamInstance.setVisibility(View.VISIBLE);
							spinnerCamInstance.setVisibility(View.GONE);
						}
					}
					else
					{
						((TextView)findViewById(R.id.camInstance_label)).setVisibility(View.GONE);
						editCamInstance.setVisibility(View.GONE);
						spinnerCamInstance.setVisibility(View.GONE);
					}

					Button btnTest = (Button)findViewById(R.id.btnTest);
					btnTest.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);
					final TextView help = (TextView)findViewById(R.id.help_content);
					help.setVisibility(bNoUserPass ? View.GONE : View.VISIBLE);
					// Types without credentials show the live preview in place of the Test button
					// and help text.
					imagePreview.setVisibility(bNoUserPass ? View.VISIBLE : View.GONE);
					if(bNoUserPass && !g_spinnerChangeTipShown)
					{
						g_spinnerChangeTipShown = true;

						Toast t = Toast.makeText(EditCameraActivity.this, R.string.toast_preview_fling, Toast.LENGTH_LONG);
						t.setGravity(Gravity.BOTTOM, 0, 0);
						t.show();
					}

					Button btnMore = (Button)findViewById(R.id.btnMore);
					btnMore.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);
				}

				@Override
				public void
				onNothingSelected(AdapterView<?> arg0)
				{
					final TextView comments = (TextView)findViewById(R.id.comments);
					comments.setVisibility(View.GONE);
				}
			}
			);

		final String category = provider.getCategory();
		final String[] arrCategories =
			CameraFactory.getSingleton().getCameraCategories(_bIsWebCam);

		int iSelectedCategory = 0;
		spinnerCamCategories = (Spinner)findViewById(R.id.cam_category);
		adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arrCategories);				
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCamCategories.setAdapter(adapter);
		for(int i=0; i<spinnerCamCategories.getCount(); ++i)
		{
			if(spinnerCamCategories.getItemAtPosition(i).equals(category))
			{
				iSelectedCategory = i;
				break;
			}
		}
		// A category selection repopulates the camera-type spinner; " All Brands" lists every
		// make/model. This listener starts the cascade, because setting the category selection
		// below leads to the type, URL and instance spinners being filled in turn.
		spinnerCamCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void
				onItemSelected(
					AdapterView<?> parent,
					View view,
					int position,
					long id
					)
				{
					final String category = spinnerCamCategories.getSelectedItem().toString();

					final String[] arrTypes;
					if(" All Brands".equals(category))
						arrTypes = CameraFactory.getSingleton().getCameraMakeModels(false);
					else
						arrTypes = CameraFactory.getSingleton().getCategoryMakeModels(category);

					final ArrayAdapter<String> adapter =
						new ArrayAdapter<String>(
							EditCameraActivity.this,
							android.R.layout.simple_spinner_item,
							arrTypes
							);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerCamType.setAdapter(adapter);

					int iSelectedPosition = 0;
					// Picks the first type the row's type string ends with, so a stored type
					// carrying extra leading text still matches its list entry. Falls back to
					// position 0 when nothing matches.
					for(int i=0; i<spinnerCamType.getCount(); ++i)
					{
						if(null != _row.type &&
						   _row.type.endsWith((String)spinnerCamType.getItemAtPosition(i)))
						{
							iSelectedPosition = i;
							break;
						}
					}
					spinnerCamType.setSelection(iSelectedPosition);
				}

				@Override
				public void
				onNothingSelected(AdapterView<?> arg0)
				{
				}
			}
			);
		spinnerCamCategories.setSelection(iSelectedCategory);


		editUsername = (EditText)findViewById(R.id.username);
		editUsername.setText(_row.username);
		editPassword = (EditText)findViewById(R.id.password);
		editPassword.setText(_row.password);

		Button btnMore = (Button)findViewById(R.id.btnMore);
		btnMore.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void
				onClick(View v)
				{
					// The current form is copied into _row before it is passed, so the More screen
					// edits the same values. Its result comes back through
					// EditCameraMoreActivity._row on the next onCreate.
					updateRowFromUi();
					final Intent i = EditCameraMoreActivity.createIntent(EditCameraActivity.this, _row);
					startActivity(i);
				}
			}
			);
		btnMore.setVisibility(_bIsWebCam ? View.GONE : View.VISIBLE);


		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void
				onClick(View v)
				{
					finish();
					startLastActivity();
				}
			}
			);

		Button btnTest = (Button)findViewById(R.id.btnTest);
		btnTest.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void
				onClick(View v)
				{
					// hide soft keyboard
					final InputMethodManager imm =
						(InputMethodManager)EditCameraActivity.this.
						getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_scrollView.getWindowToken(), 0);


					// getCameraInterface also syncs _row, so the test uses exactly what is on
					// screen. The host and port are shown in the progress dialog and reused by the
					// reachability check below.
					final CameraInterface camera = getCameraInterface();

					final Ptr<String> pHost = new Ptr<>();
					final Ptr<Integer> pPort = new Ptr<>();
					WebCamUtils.getHostAndPortFromUrl(
						camera.getUrlRoot(),
						camera.getProvider().getDefaultPort(),
						pHost,
						pPort,
						null
						);

					String strDescr = pHost.get() + ":" + pPort.get();

					String strTitle = EditCameraActivity.this.getResources().getString(R.string.testing_title);
					strDescr = EditCameraActivity.this.getResources().getString(R.string.testing_descr, strDescr);

					// The dialog cannot be cancelled; it is dismissed only when the handler
					// receives the test result, or in onPause.
					_pd = ProgressDialog.show(EditCameraActivity.this, strTitle, strDescr, true, false);
					m_executorTest.submit(
						new Runnable()
						{
							@Override
							public void
							run()
							{
								// result carries either a Bitmap for the preview or a String
								// argument for the message; iResMsg picks the message and defaults
								// to a generic failure.
								Object result = null;
								int iResMsg = R.string.alert_test_failed;

								if(!NetworkUtils.hasNetwork(EditCameraActivity.this, true))
								{
									iResMsg = R.string.alert_determine_type_no_network;
								}
								else
								{
									final String strTemp =
										RedirectUtils.getRealUrlBySiteRedirect(camera.getUrlRoot());
									// A URL that redirects to a different site is reported as
									// unsupported, with the redirect target's host and port passed
									// as the message argument.
									if(!strTemp.equals(camera.getUrlRoot()))
									{
										iResMsg = R.string.alert_test_site_redirect_unsupported;

										final Ptr<String> pHost = new Ptr<>();
										final Ptr<Integer> pPort = new Ptr<>();

										WebCamUtils.getHostAndPortFromUrl(strTemp, -1, pHost, pPort, null);
										result = "IP=" + pHost.get() + ", Port=" + pPort.get();
									}
									else if(
										!camera.getProvider().hasCapability(2048) &&
										!WebCamUtils.canConnectToHostPort(pHost.get(), pPort.get(), camera.getTestCameraType())
										)
									{
										iResMsg = R.string.alert_determine_type_no_conn;
									}
									else
									{
										try
										{
											final WebCamUtils.UrlResponse urlResponse =
												WebCamUtils.getUrlResponse(null, -2, -1, null);

											// The cache directory file is captured before the
											// fetch. If a different one is returned afterwards, a
											// failed fetch is reported as a storage write failure.
											final File fH264Temp = H264Utils.getCacheBitmapDirectoryFile();
											Bitmap b = camera.getBitmap(320, 240, false);
											if(null != b)
											{
												if(camera.isOptionSet(64))
													b = WebCamUtils.removeBottomHalfOfFrame(b, true);

												// Frames more than twice as wide as tall are
												// deinterlaced. For example, 640x240 (480 < 640,
												// width ≤ 640) is stretched vertically, while
												// 704x240 (width > 640) is shrunk horizontally.
												if(2 * b.getHeight() < b.getWidth())
													if(b.getWidth() <= 640)
														b = WebCamUtils.deinterlaceByScalingUpVertically(b, true);
													else
														b = WebCamUtils.deinterlaceByScalingDownHorizontally(b, true);

												if(camera.isOptionSet(772))
												{
													b =
														camera.getRotateMirror().rotateAndMirror(b, true);
												}

												// A successful test frame is cached under its root
												// URL, so a later instance selection shows it
												// without refetching.
												LastBitmapCache.setBitmap(camera.getUrlRoot(), b);

												result = b;
												iResMsg = R.string.alert_test_succeeded;
											}
											else
											{
												// With no frame, the HTTP status picks a specific
												// message: 401 means bad credentials, and the two
												// negative codes map to redirect failure and
												// connection limit.
												final int iStatusCode = urlResponse.getStatusCode();
												if(401 == iStatusCode)
													iResMsg = R.string.alert_test_invalid_username_password;
												else if(-9300 == iStatusCode)
													iResMsg = R.string.alert_test_http_redirect_failed;
												else if(-9301 == iStatusCode)
													iResMsg = R.string.alert_test_device_conn_maxed;
												else if(fH264Temp != H264Utils.getCacheBitmapDirectoryFile())
													iResMsg = R.string.alert_test_sdcard_write_failed;
											}
										}
										catch(OutOfMemoryError e)
										{ 
											// On memory exhaustion the bitmap cache is dropped to
											// free space, and the test reports the default
											// failure.
											LastBitmapCache.clearCache();
											System.gc();
											Log.e(TAG, "OutOfMemoryError", e); 
										}
										catch(Exception e)
										{
											Log.e(TAG, "test camera failed", e);
										}
										finally
										{ 
											// Logs out of the camera on every path, including
											// after exceptions.
											CameraUtils.logout(camera);
										}
									}
								}

								// arg1 holds the string resource id and obj holds the result; the
								// handler formats the message on the UI thread.
								final Message msg =
									m_handler.obtainMessage(HANDLER_TEST_DONE, result);
								msg.arg1 = iResMsg;
								m_handler.sendMessage(msg);

								// Runs on the executor thread, so it releases that thread's HTTP
								// client after each test.
								WebCamUtils.shutdownThreadLocalHttpClient();
							}
						}
						);
				}
			}
			);


		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void
				onClick(View v)
				{
					final CameraProviderInterface provider = updateRowFromUi();

					final WebCamCamerasDb dbHelper = new WebCamCamerasDb(
						EditCameraActivity.this
						);
					dbHelper.open();

					// A non-positive id means a new row. It is appended after the highest ordinal,
					// and its new id is stored back, so a second save updates instead of inserting
					// again.
					if(_row._id <= 0)
					{
						_row.ordinal = dbHelper.getMaxOrdinal() + 1;

						_row._id = (int)dbHelper.createRow(_row);
						_bWasAdded = true;
					}
					else
					{
						dbHelper.updateRow(_row);
					}
					dbHelper.close();

					final SharedPreferences prefs =
						getSharedPreferences("SharedPrefs", 0);
					final Settings settings = Settings.createFromSharedPreferences(prefs);

					// The saved type, URL and credentials become the defaults for the next camera.
					// Web-cam and regular types keep separate type/URL defaults, and list-chosen
					// root URLs are not stored as the default URL.
					if(provider.hasCapability(2048))
					{
						settings.setTypeWebCam(_row.type);
						settings.setUrlWebCam(_row.url);
					}
					else
					{
						settings.setType(_row.type);
						final boolean bSelectableRootUrl =
							provider.hasCapability(32);
						if(!bSelectableRootUrl)
							settings.setUrl(_row.url);
					}

					final boolean bNoUserPass =
						provider.hasCapability(128);
					if(!bNoUserPass)
					{
						settings.setUsername(_row.username);
						settings.setPassword(_row.password);
					}

					settings.saveToSharedPreferences(prefs);

					finish();

					startLastActivity();
				}
			});

		final TextView viewHelp = (TextView)findViewById(R.id.help_content);
		// This fallback text remains only if the raw help resource cannot be read.
		String strContent = "\ncould not load help";
		try
		{
			strContent =
				ResourceUtils.readAsStringFromInputStream(
					getResources().openRawResource(R.raw.edit_camera_help)
					);
		}
		catch(IOException e) { }
		viewHelp.setText(strContent);
		Linkify.addLinks(viewHelp, Linkify.WEB_URLS);

		// Created after the listeners, yet all posts to it come from the loader or test threads
		// after selections or clicks.
		m_handler = new Handler()
		{
			@Override
			public void
			handleMessage(
				Message msg
				)
			{
				try
				{
					if(msg.what == HANDLER_TEST_DONE)
					{
						_pd.dismiss();

						final Bitmap b =
							null != msg.obj && msg.obj instanceof Bitmap ?
							(Bitmap)msg.obj :
							null;
						final String strValue =
							null != msg.obj && msg.obj instanceof String ?
							(String)msg.obj :
							null;
						// The resource is formatted with the String result when there is one, such
						// as the redirect target, and with null otherwise.
						final String strMsg = getString(msg.arg1, strValue);

						new AlertDialog.Builder(EditCameraActivity.this).
							setMessage(strMsg).
							setPositiveButton(android.R.string.ok, null).
							create().show();

						((TextView)findViewById(R.id.help_content)).setVisibility(View.GONE);
						imagePreview.setVisibility(View.VISIBLE);

						if(null != b)
							imagePreview.setImageBitmap(b);
						else
							imagePreview.setImageBitmap(
								LastBitmapCache.getBitmapNotAvailable(getResources())
								);
					}
					else if(msg.what == HANDLER_PREVIEW_DONE)
					{
						final Bitmap b = (Bitmap)msg.obj;
						if(null != b)
							imagePreview.setImageBitmap(b);
						else
							imagePreview.setImageBitmap(
								LastBitmapCache.getBitmapNotAvailable(getResources())
								);
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "failed to handle msg " + msg.what, e);
				}
			}
		};

		// Set here only if the More-screen branch did not already record the pre-edit hash.
		if(0 == _initialRowHash)
			_initialRowHash = _row.hashCode();
	}


	CameraProviderInterface
	updateRowFromUi()
	{
		// Reads every input into _row. The type spinner must have a selection, and hidden
		// credential fields yield null rather than stale text. The returned provider matches the
		// stored type.
		_row.name = CameraRow.filterName(viewName.getText() != null ? viewName.getText().toString() : "");
		_row.type = spinnerCamType.getSelectedItem().toString();

		final CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);
		_row.url = getRootUrl(provider);

		_row.camInstance = getCamInstance(provider);
		_row.username =
			editUsername.getVisibility() == View.VISIBLE ?
			editUsername.getText().toString().trim() :
			null;
		_row.password =
			editPassword.getVisibility() == View.VISIBLE ?
			editPassword.getText().toString().trim() :
			null;
		// Keeps an existing enabled value and defaults a new row to the string "true".
		_row.enabled = null != _row.enabled ? _row.enabled : Boolean.toString(true);
		return provider;
	}

	CameraInterface
	getCameraInterface()
	{
		updateRowFromUi();

		final CameraInterface camera =
			CameraFactory.getSingleton().createCamera(
				EditCameraActivity.this,
				_row.type,
				_row.url,
				_row.username,
				_row.password,
				_row.camInstance
				);
		// The factory may return null for an unusable type. Callers such as the instance listener
		// and the Test button use the result without checking.
		if(null != camera)
		{
			camera.setBitOptions(_row.bitOptions);
			camera.getScaleState().setInitialScaleDown(1, 1);
		}

		return camera;
	}


	/**
	 * Single-slot preview loader. setCamera replaces any pending camera and interrupts the thread,
	 * so only the latest request is fetched. Loops until the activity finishes or is destroyed.
	 */
	public class ImageLoader
		extends Thread
	{
		/**
		 * Volatile single slot written by the UI thread and taken by the loader; a newer camera
		 * overwrites an unfetched one.
		 */
		volatile CameraInterface _camera;

		void
		setCamera(
			CameraInterface camera
			)
		{
			_camera = camera;

			// Wakes the loader from its long sleep; during a fetch, the interrupt flag tells it
			// not to post a frame that is already stale.
			interrupt();
		}

		@Override
		public void
		run()
		{
			while(!EditCameraActivity.this.isFinishing() && !_bDestroyed)
			{
				// With nothing queued the thread sleeps until interrupted. The interrupt flag is
				// cleared after waking, so the next loop iteration behaves normally.
				if(null == _camera)
					try{ Thread.sleep(Long.MAX_VALUE); }
					catch(InterruptedException e) { Thread.interrupted(); }
				else
				{
					final CameraInterface camera = _camera;
					// The slot is cleared before fetching, so a camera set during the fetch is
					// seen as newer.
					_camera = null;

					try
					{
						Bitmap b = camera.getBitmap(320, 240, false);
						if(null != b)
						{
							// The cache is pruned before each new frame is added, keeping its size
							// bounded across many previews.
							LastBitmapCache.prune();

							if(2 * b.getHeight() < b.getWidth())
								if(b.getWidth() <= 640)
									b = WebCamUtils.deinterlaceByScalingUpVertically(b, true);
								else
									b = WebCamUtils.deinterlaceByScalingDownHorizontally(b, true);

							LastBitmapCache.setBitmap(camera.getUrlRoot(), b);
						}

						if(EditCameraActivity.this.isFinishing() || _bDestroyed)
							break;

						// Posts only when no newer camera was queued and no interrupt arrived, so
						// an old frame never replaces the placeholder for a newer request. A null
						// frame is still posted and shown as "not available".
						if(null == _camera && !Thread.currentThread().isInterrupted())
						{
							final Message msg = m_handler.obtainMessage(HANDLER_PREVIEW_DONE, b);
							m_handler.sendMessage(msg);
						}
					}
					catch(OutOfMemoryError e)
					{
						LastBitmapCache.clearCache();
						System.gc();
						Log.e(TAG, "OutOfMemoryError", e);
					}
					catch(Exception e)
					{
						Log.e(TAG, "Exception", e);
					}
					finally
					{
						CameraUtils.logout(camera);
					}


					// Clears any interrupt raised during this fetch; a pending camera is then
					// fetched on the next iteration instead of being slept past.
					interrupted();
				}
			}

			Log.d(TAG, "image loader exiting");
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The form is synced first, so the hash reflects on-screen edits. Only an unchanged,
			// already saved row closes without asking; new rows always prompt.
			updateRowFromUi();
			final int iRowHash = _row.hashCode();

			if(iRowHash == _initialRowHash && _row._id > 0)
			{
				finish();
				startLastActivity();
			}
			else
			{
				final AlertDialog dlg = new AlertDialog.Builder(this).
					setTitle(R.string.discard_changes_title).
					setMessage(R.string.discard_changes_desc).
					setPositiveButton(
						android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
							public void
							onClick(
								DialogInterface dialog,
								int whichButton
								)
							{
								finish();
								startLastActivity();
							}
						}
						).

					setNegativeButton(
						android.R.string.no,
						new DialogInterface.OnClickListener()
						{
							public void
							onClick(
								DialogInterface dialog,
								int whichButton
								)
							{
							}
						}
						).
					create();
				dlg.show();

				// Consuming Back here keeps the screen open while the discard dialog is shown.
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For selectable-URL providers the root URL is the spinner's selection, or null when nothing
	 * is selected. Otherwise non-generic types first rebuild the URL from the IP/port fields, and
	 * the text field is normalised by fixUrlRoot.
	 */
	public String
	getRootUrl(CameraProviderInterface provider)
	{
		String strUrlRoot = null;

		final boolean bSelectableRootUrl =
			provider.hasCapability(32);
		if(bSelectableRootUrl)
		{
			if(null != spinnerUrlType.getSelectedItem())
				strUrlRoot = spinnerUrlType.getSelectedItem().toString();
		}
		else
		{
			if(!CameraUtils.isGenericUrl(_row.type))
				setViewUrlFromPartsIfNeeded(provider);
			strUrlRoot =
				CameraUtils.fixUrlRoot(viewUrl.getText().toString().trim());
		}

		return strUrlRoot;
	}

	/**
	 * Returns the spinner's selection, or null when nothing is selected, for list-based instances;
	 * otherwise returns the raw text of the instance field.
	 */
	public String
	getCamInstance(CameraProviderInterface provider)
	{
		String strCamInstance = null;
		final boolean bSelectableCam =
			provider.hasCapability(64);
		if(bSelectableCam)
		{
			if(null != spinnerCamInstance.getSelectedItem())
				strCamInstance = spinnerCamInstance.getSelectedItem().toString();
		}
		else
			strCamInstance = editCamInstance.getText().toString();

		return strCamInstance;
	}

	void
	stopPreview()
	{
		// Interrupting the loader wakes or flags it; the preview image is cleared either way.
		if(null != m_currThread)
			try { m_currThread.interrupt(); }
			catch(Exception e) { }

		imagePreview.setImageBitmap(null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A fresh executor is created on each resume, because onPause shuts the previous one down
		// and a shut-down executor rejects new tests.
		m_executorTest = Executors.newSingleThreadExecutor();
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs only when the screen is really closing, not on a temporary pause.
		if(isFinishing())
		{
			finish();
			// The "More" screen's row belongs to this edit only; a later launch must not adopt it
			EditCameraMoreActivity._row = null;
		}

		if(null != m_executorTest)
			m_executorTest.shutdownNow();
		if(null != _pd)
		{
			_pd.dismiss();
			_pd = null;
		}

		stopPreview();

		// Drops cached frames while paused; previews are fetched again on return.
		LastBitmapCache.clearCache();
	}

	@Override
	protected void onDestroy()
	{
		// Set before the interrupt, so the loader sees the flag when it wakes and leaves its loop.
		_bDestroyed = true;
		if(null != m_currThread)
			m_currThread.interrupt();

		super.onDestroy();
	}

	void
	startLastActivity()
	{
		// Opens the camera list, selecting the new camera's name only after an insert, or the
		// viewer for browser-added rows. Nothing is opened when the caller asked to return to its
		// own screen.
		if(!bReturnToLastActivity)
		{
			if(!bAddFromBrowser)
			{
				CamerasActivity.restartActivity(this, _bWasAdded ? _row.name : null);
			}
			else
			{
				final Intent i = new Intent(this, WebCamViewerActivity.class);
				i.putExtra("forceAppPassword", true);
				startActivity(i);
			}
		}
	}

	void
	setPortHint(CameraProviderInterface provider)
	{
		// Providers without a port label get the hint "Port#"; others show their default port as
		// the hint.
		final String strDefaultPort =
			null == provider.getPortLabel() ?
			"Port#" :
			Integer.toString(provider.getDefaultPort());
		editPort.setHint(strDefaultPort);
	}

	void
	setViewUrlFromPartsIfNeeded(CameraProviderInterface provider)
	{
		// Acts only while the IP field is visible, that is, for host/port providers. The URL text
		// is rebuilt from scheme, host and optional port, so getRootUrl and provider switches see
		// the typed values.
		if(View.VISIBLE == editIp.getVisibility())
		{
			// A visible port label marks a custom-port provider, which always uses http; otherwise
			// the scheme comes from the http/https spinner.
			final String strScheme =
				View.VISIBLE == labelPort.getVisibility() ?
				"http" :
				(String)SpinnerUtils.getSpinnerValue(spinnerPortType);
			String strIp = editIp.getText().toString();
			// A full URL pasted into the IP field is reduced to its host, and its explicit port
			// moves into the port field. Parse failures leave the text unchanged.
			if(strIp.startsWith("http"))
			{
				try
				{
					final URL url = new URL(strIp);
					final String host = null != url ? url.getHost() : null;
					if(null != host && host.length() > 0)
					{
						strIp = host;

						final int iPort = url.getPort();
						if(iPort > 0)
							editPort.setText(Integer.toString(iPort));
					}
				}
				catch(Exception e) {  }
			}
			final String strPort = editPort.getText().toString();

			String strUrl= strScheme + "://" + strIp;
			if(null != strPort && strPort.trim().length() > 0)
			{

				// The port is appended only if it differs from the provider default, or if https
				// uses a port other than 443. With default 80: http:80 gives no suffix, https:80
				// gives ":80", and http:8080 gives ":8080".
				final int iPort = StringUtils.toint(strPort.trim(), provider.getDefaultPort());
				if(iPort != provider.getDefaultPort() ||
				   (strScheme.equals("https") && iPort != 443))
					strUrl += ":" + strPort.trim();
			}
			viewUrl.setText(strUrl);
		}
	}

	void
	enableDisableUiForIpCamUrl(CameraProviderInterface provider, boolean bEnable)
	{
		// Enabling first rebuilds the URL from any visible IP/port fields, so switching types
		// keeps the entered host. Disabling hides every URL input but keeps the URL label, for the
		// URL spinner to sit under.
		if(null != provider && bEnable)
		{
			setViewUrlFromPartsIfNeeded(provider);

			final CameraProviderInterface.PROTOCOL
				protocol = provider.getProtocol();

			switch(protocol)
			{
			// Generic-URL providers edit the whole URL as one text field.
			case GENERIC_URL:
			{
				spinnerPortType.setVisibility(View.GONE);
				labelIp.setVisibility(View.GONE);
				editIp.setVisibility(View.GONE);
				labelPort.setVisibility(View.GONE);
				editPort.setVisibility(View.GONE);

				final String strUrl = viewUrl.getText().toString();

				((TextView)findViewById(R.id.url_label)).setVisibility(View.VISIBLE);
				viewUrl.setVisibility(View.VISIBLE);

				break;
			}

			case WEB_HOST_PORT:
			case CUSTOM_PORT:
			{
				((TextView)findViewById(R.id.url_label)).setVisibility(View.GONE);
				viewUrl.setVisibility(View.GONE);

				final String strUrl = viewUrl.getText().toString();

				// The URL is split with 999999 as the fallback port, so a URL without a port shows
				// an empty port field instead of a default number.
				final Ptr<String> pHost = new Ptr<>();
				final Ptr<Integer> pPort = new Ptr<>();
				final Ptr<Boolean> pSsl = new Ptr<>();
				WebCamUtils.getHostAndPortFromUrl(
					strUrl,
					999999,
					pHost,
					pPort,
					pSsl
					);

				final String strIp = pHost.get();
				final String strPort =
					999999 == pPort.get() ?
					"" :
					Integer.toString(pPort.get());
				final boolean bSsl = pSsl.get();

				final String strPortLabel = provider.getPortLabel();

				// Web host/port providers, and custom-port providers without a label, choose http
				// or https from the spinner, preselected from the URL's scheme. Labelled
				// custom-port providers show their label in place of the spinner.
				if(protocol == CameraProviderInterface.PROTOCOL.WEB_HOST_PORT ||
				   null == strPortLabel)
				{
					spinnerPortType.setVisibility(View.VISIBLE);
					SpinnerUtils.selectSpinnerValue(
						spinnerPortType,
						bSsl ? "https" : "http"
						);
					labelPort.setVisibility(View.GONE);
				}
				else
				{
					spinnerPortType.setVisibility(View.GONE);
					labelPort.setVisibility(View.VISIBLE);
					labelPort.setText(strPortLabel);
				}

				labelIp.setVisibility(View.VISIBLE);
				editIp.setVisibility(View.VISIBLE);
				editIp.setText(strIp);

				editPort.setVisibility(View.VISIBLE);
				editPort.setText(strPort);
				setPortHint(provider);

				break;
			}
			}
		}
		else
		{
			((TextView)findViewById(R.id.url_label)).setVisibility(View.VISIBLE);
			viewUrl.setVisibility(View.GONE);

			labelIp.setVisibility(View.GONE);
			editIp.setVisibility(View.GONE);

			spinnerPortType.setVisibility(View.GONE);
			labelPort.setVisibility(View.GONE);
			editPort.setVisibility(View.GONE);
		}
	}


	private Handler m_handler;

	/**
	 * Volatile because the loader thread and UI listeners both read it; it is set once in
	 * onCreate.
	 */
	volatile ImageLoader m_currThread;

	/**
	 * Read by the loader thread on each loop, so it stops after onDestroy even if the activity is
	 * not marked finishing.
	 */
	private volatile boolean _bDestroyed;

	/**
	 * Message codes that tell test results apart from preview frames in m_handler.
	 */
	private static final int HANDLER_TEST_DONE = 0xDEADBEEF;
	private static final int HANDLER_PREVIEW_DONE = 0xDEADBEF0;

}

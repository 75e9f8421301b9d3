/*
 * Lets the user enter a camera's host, port, SSL flag and credentials, then tries that address
 * against each known camera make/model on a background thread and lists the ones that return an
 * image. The fields start out filled from the saved Settings. The Test button saves the inputs,
 * clears the results and starts a StoppableThread behind a cancelable progress dialog. The thread
 * talks to the UI only by posting messages to m_handler, which updates the dialog, adds matches to
 * _listTypes and their ports to _arrFoundPorts at the same index, or shows an error. The Add
 * button builds a CameraRow from the checked match and opens the camera editor with it.
 */
package com.selberio.neteyeFree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DetermineTypeActivity extends ListActivity
{
    private static final String TAG = DetermineTypeActivity.class.getSimpleName();

    /**
     * Camera instance given to every camera tested here and to every row created here; the scan
     * changes it on the test camera only when the spinner value is above 1.
     */
    static final String DEFAULT_CAM_INSTANCE = "1";

    /**
     * Builds an explicit intent for this activity with no extras.
     */
    public static Intent createIntent(Context context)
    {
        Intent intent = new Intent(context, DetermineTypeActivity.class);
        return(intent);
    }

    /**
     * Message codes sent to m_handler; each picks one branch of handleMessage.
     */
    private static final int HANDLER_TEST_DONE = 0xdeadbeef;
    private static final int HANDLER_UPDATE_STATUS = 0xdeadbef0;
    private static final int HANDLER_ADD_TYPE = 0xdeadbef1;
    private static final int HANDLER_NO_CONNECTION = 0xdeadbef2;

    Button _btnAdd;
    EditText _editIp;
    CheckBox _cbSsl; 
    EditText _editPort;
    EditText _editUsername;
    EditText _editPassword;
    ListView _listView;    
    Spinner _spinnerCamType;
    ArrayAdapter<String> _listAdapter;
    /**
     * Static, so it outlives a single activity instance: onCreate only creates it when null, so a
     * recreated activity still shows the last results. The list adapter wraps this same list, so
     * adding to it and calling notifyDataSetChanged updates the screen.
     */
    static ArrayList<String> _listTypes;
    ProgressDialog _pd;
    Settings _settings;
    /**
     * Name of the last row handed to the editor; the back key passes it to CamerasActivity.
     */
    String _strLastNameCreated;
    PowerManager.WakeLock _wl;
    WifiManager.WifiLock _wifiLock;
    /**
     * Kept in step with _listTypes: entry i is the port that worked for list item i, or -1 meaning
     * the entered port. It is null until the first test.
     */
    ArrayList<Integer> _arrFoundPorts;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.determine_type);
        // The same preferences file that saveToSettings writes, so values saved by a test come
        // back here next time.
        SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        _settings = Settings.createFromSharedPreferences(prefs);
        
        _editIp = (EditText)findViewById(R.id.ip);
        _editPort = (EditText)findViewById(R.id.port);
        _cbSsl = (CheckBox)findViewById(R.id.ssl);
        String strIp = null;
        boolean bSsl = false;
        int iPort = -1;
        try
        {
            URL url = new URL(_settings.getUrl());
            bSsl = url.getProtocol().startsWith("https");
            strIp = url.getHost();
            iPort = url.getPort();
        }
        catch (Exception e)
        {
        }
        _editIp.setText(strIp);
        if(iPort > 0)
        {
            _editPort.setText(Integer.toString(iPort));
        }
        _cbSsl.setChecked(bSsl);
        
        _editUsername = (EditText)findViewById(R.id.username);
        _editUsername.setText(_settings.getUsername());
        _editPassword = (EditText)findViewById(R.id.password);
        _editPassword.setText(_settings.getPassword());
        
        _listView = getListView();
        _listView.setItemsCanFocus(false);
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Add stays disabled after a test until the user picks a row, so createCameraRow then has
        // a checked position to use.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                _btnAdd.setEnabled(true);
            }
        });
        
        if(_listTypes == null)
        {
            _listTypes = new ArrayList<String>();
        }
        _listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, _listTypes);
        setListAdapter(_listAdapter);
        
        // Created on the UI thread, so messages posted by the background thread are handled on the
        // UI thread, where views and the dialog may be touched.
        m_handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Only closes the progress dialog; the collected matches stay in the list.
                if(msg.what == HANDLER_TEST_DONE)
                {
                    if(_pd != null)
                    {
                        _pd.dismiss();
                        _pd = null;
                    }
                }
                else if(msg.what == HANDLER_UPDATE_STATUS)
                {
                    String strMsg = (String)msg.obj;
                    if(_pd != null)
                    {
                        _pd.setMessage(strMsg);
                    }
                }
                else if(msg.what == HANDLER_ADD_TYPE)
                {
                    // The make/model and its port (arg1) are appended together, which keeps
                    // _listTypes and _arrFoundPorts aligned by index.
                    String strMakeModel = (String)msg.obj;
                    _listTypes.add(strMakeModel);
                    _listAdapter.notifyDataSetChanged();
                    
                    int iPort = msg.arg1;
                    _arrFoundPorts.add(iPort);
                }
                else if(msg.what == HANDLER_NO_CONNECTION)
                {
                    // Closes the dialog before showing the alert; a later TEST_DONE then finds _pd
                    // null and does nothing.
                    if(_pd != null)
                    {
                        _pd.dismiss();
                        _pd = null;
                    }

                    String strMsg = (String)msg.obj;
                    AlertDialog ad = new AlertDialog.Builder(DetermineTypeActivity.this).setMessage(strMsg)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                    ad.show();
                }
            }
        };

        _spinnerCamType = (Spinner) findViewById(R.id.cam_type);
        List<SpinnerUtils.Option<Integer>> camTypes = SpinnerUtils.loadSpinnerOptions(this, R.array.cam_type_entries, R.array.cam_type_values, Integer.class);
        ArrayAdapter<SpinnerUtils.Option<Integer>> adapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this, android.R.layout.simple_spinner_item, camTypes);        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        _spinnerCamType.setAdapter(adapter);
        // Asks for the option with value -1. In the scan, 0 skips DVR providers, values above 0
        // skip non-DVR providers, and a negative value skips neither.
        SpinnerUtils.selectSpinnerValue(_spinnerCamType, Integer.valueOf(-1));
        
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns to the camera list with no name to select.
                CamerasActivity.restartActivity(DetermineTypeActivity.this, null);
                finish();
            }
        });
        
        Button btnTest = (Button)findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Uses only the typed port (no found-port override) and saves the inputs, so they
                // prefill the form next time.
                CameraRow row = createCameraRow(false);
                saveToSettings(row);                
                
                // Clears the old results and starts a fresh port list before the scan, and
                // disables Add until a new match is picked.
                _listTypes.clear();
                _arrFoundPorts = new ArrayList<Integer>();

                _listAdapter.notifyDataSetChanged();
                _listView.setVisibility(View.VISIBLE);
                _btnAdd.setEnabled(false);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_listView.getWindowToken(), 0);

                // The title shows the chosen spinner label. Cancelling sets the stop flag,
                // interrupts the thread and clears _threadBackground. The thread compares itself
                // with that field, so it stops posting results, errors and TEST_DONE.
                _pd = ProgressDialog.show(DetermineTypeActivity.this, "Checking " + SpinnerUtils.getSpinnerLabel(_spinnerCamType), "For possible matches...", true, true);
                _pd.setIndeterminate(true);
                _pd.setCancelable(true);
                _pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(_threadBackground != null)
                        {
                            _threadBackground.setStop();
                            _threadBackground.interrupt();
                            _threadBackground = null;
                        }
                    }
                });

                _threadBackground = new StoppableThread();
                // A daemon thread, so it does not keep the process's JVM alive on its own.
                _threadBackground.setDaemon(true);
                _threadBackground.start();
            }
        });
        
        _btnAdd = (Button)findViewById(R.id.btnAdd);
        _btnAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the database only to count the cameras already saved.
                WebCamCamerasDb dbHelper = new WebCamCamerasDb(DetermineTypeActivity.this);
                dbHelper.open();
                int iTotalCount = WebCamCamerasDbUtils.getTotalCameraCount(dbHelper);
                dbHelper.close();
                
                // Without the upgrade, at most 6 cameras may be added: with 6 saved, a centred
                // toast is shown and nothing opens; with 5, the add goes ahead.
                if((UpgradeUtils.isUpgraded(DetermineTypeActivity.this) == false) && (iTotalCount >= 6))
                {
                    String strMsg = getResources().getString(R.string.max_cameras_reached, Integer.valueOf(6));
                    Toast t = Toast.makeText(DetermineTypeActivity.this, strMsg, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    return;
                }

                // Uses the port found for the checked match. The name is kept so the back key can
                // have the list show the new camera.
                CameraRow row = createCameraRow(true);
                _strLastNameCreated = row.name;

                Intent intent = new Intent(DetermineTypeActivity.this, EditCameraActivity.class);
                intent.putExtra("cameraRow", row);
                intent.putExtra("returnToLastActivity", true);

                startActivity(intent);
            }
        });
    }
    
    String getUrlFromParts(boolean bAllowPortOverride)
    {
        StringBuilder bufUrl = new StringBuilder();
        
        boolean bSsl = _cbSsl.isChecked();
        if(bSsl)
        {
            bufUrl.append("https://");
        }
        else
        {
            bufUrl.append("http://");
        }

        bufUrl.append(_editIp.getText().toString().trim());

        int iPort = StringUtils.toint(_editPort.getText().toString(), -1);
        if(bAllowPortOverride && (_arrFoundPorts != null))
        {
            // override port with found port
            int checkedPosition = _listView.getCheckedItemPosition();
            int iOverridePort = _arrFoundPorts.get(checkedPosition);
            if(iOverridePort > 0)
            {
                iPort = iOverridePort;
            }
        }
        if(iPort > 0)
        {
            bufUrl.append(":").append(iPort);
        }
        
        return(bufUrl.toString());
    }
    
    /**
     * Names the row "Camera N+1" from the current total, so with 3 saved it becomes "Camera 4".
     * The type comes from the checked row only when that index is inside _listTypes; otherwise it
     * is null.
     */
    CameraRow createCameraRow(boolean bAllowPortOverride)
    {
        WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
        dbHelper.open();
        
        CameraRow row = new CameraRow();
        
        row.name = "Camera " + (WebCamCamerasDbUtils.getTotalCameraCount(dbHelper) + 1);

        int checkedPosition = _listView.getCheckedItemPosition();
        row.type = (_listTypes.size() > checkedPosition) && (checkedPosition >= 0) ? _listTypes.get(checkedPosition) : null;

        row.url = CameraUtils.fixUrlRoot(getUrlFromParts(bAllowPortOverride));
        row.camInstance = DEFAULT_CAM_INSTANCE;
        row.username = _editUsername.getText().toString();
        row.password = _editPassword.getText().toString();
        row.enabled = null;

        dbHelper.close();

        return(row);
    }
    
    /**
     * Reloads Settings from the preferences rather than using _settings. Type and URL are
     * overwritten only when non-null; username and password are always written.
     */
    void saveToSettings(CameraRow row)
    {
        SharedPreferences prefs = getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        Settings settings = Settings.createFromSharedPreferences(prefs);
        
        if(row.type != null)
        {
            settings.setType(row.type);
        }
        if(row.url != null)
        {
            settings.setUrl(row.url);
        }
        settings.setUsername(row.username);
        settings.setPassword(row.password);
        settings.saveToSharedPreferences(prefs);
    }

    /**
     * Takes a Wi-Fi lock and a bright-screen wake lock while the activity is in front, so a scan
     * keeps its network and screen; onPause releases both.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        _wifiLock = wifiMgr.createWifiLock("wifilock");
        _wifiLock.acquire();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        _wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getSimpleName());
        _wl.acquire();
    }

    @Override
    protected void onPause()
    {
        // Leaving the screen stops any scan and closes its dialog, so the test must be run again
        // after returning.
        if(_threadBackground != null)
        {
            try
            {
                _threadBackground.setStop();
                _threadBackground.interrupt();
            }
            catch (Exception e)
            {
            }
            _threadBackground = null;
        }

        if(_pd != null)
        {
            _pd.dismiss();
            _pd = null;
        }

        if(_wifiLock != null)
        {
            _wifiLock.release();
            _wifiLock = null;
        }
        if(_wl != null)
        {
            _wl.release();
        }
        
        super.onPause();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Goes back to the camera list with the last created name, then finishes; the key event is
        // still passed to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            CamerasActivity.restartActivity(this, _strLastNameCreated);
            finish();
        }
        return(super.onKeyDown(keyCode, event));
    }
    
    /**
     * The current scan thread, or null when none runs. A thread that no longer matches this field
     * has been abandoned and stops reporting.
     */
    StoppableThread _threadBackground;
    
    /**
     * Runs one scan over all make/models and reports through m_handler.
     */
    class StoppableThread extends Thread
    {
        /**
         * Set from the UI thread; checked before each type and each attempt.
         */
        boolean _bStop;
        
        public StoppableThread()
        {
        }
        
        public void setStop()
        {
            _bStop = true;
        }

        @Override
        public void run()
        {
            // Kept so each later check can ask whether this thread is still the activity's current
            // scan.
            Thread currentThread = Thread.currentThread();
            try
            {
                
                // Any break here leaves the scan and goes to the finally block, which posts
                // TEST_DONE.
                do // !!! just use "break" instead of stupid "return" statement
                {
                    if(NetworkUtils.hasNetwork(DetermineTypeActivity.this, true) == false)
                    {
                        String strMsg = getString(R.string.alert_determine_type_no_network);
                        Message msg = m_handler.obtainMessage(HANDLER_NO_CONNECTION, strMsg);
                        m_handler.sendMessage(msg);
                        break;
                    }
                    
                    String strUrl = getUrlFromParts(false);
                    strUrl = CameraUtils.fixUrlRoot(strUrl);
                    // The URL as entered, kept so each type starts from it, since the second
                    // attempt may rewrite strUrl.
                    String strOrig = strUrl;
                    String strUsername = _editUsername.getText().toString();
                    String strPassword = _editPassword.getText().toString();
                    
                    int iCamType = (Integer) SpinnerUtils.getSpinnerValue(_spinnerCamType);
                    
                    Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "Testing connection to " + strUrl);
                    m_handler.sendMessage(msg);
                    
                    Ptr<String> pHost = new Ptr<String>();
                    Ptr<Integer> pPort = new Ptr<Integer>();
                    Ptr<Boolean> pSsl = new Ptr<Boolean>();
                    // Splits the URL into host, port and SSL flag, with -1 given as the default
                    // port. The resulting probe info is shared by every camera through canConnect.
                    WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pHost, pPort, pSsl);
                    final NetworkUtils.TcpPortProbeInfo tcpProbeInfo = new NetworkUtils.TcpPortProbeInfo(pHost.get(), pSsl.get().booleanValue());
                    // port is only probed for auto-detect or when a port was entered
                    if(((iCamType == 0) || (_editPort.getText().toString().length() > 0)) && (tcpProbeInfo.tcpProbePort(pPort.get()).canConnect() == false))
                    {
                        // Only a thread that is still current and not interrupted reports the
                        // failure; either way the scan ends.
                        if((currentThread.isInterrupted() == false) && (currentThread == _threadBackground))
                        {
                            String strMsg = getString(R.string.alert_determine_type_no_conn); 
                            msg = m_handler.obtainMessage(HANDLER_NO_CONNECTION, strMsg);
                            m_handler.sendMessage(msg);
                        }
                        break;
                    }

                    // count is how many types have been handled, for the "(n/total)" progress
                    // text; every skipped type still increments it.
                    String[] strTypes = CameraFactory.getSingleton().getCameraMakeModels(false);
                    int count = 0;

                    // Only the first type of each provider class is tested. Later types of that
                    // class reuse its result: they are listed with the cached port if the class
                    // matched, and skipped otherwise. The class is marked seen before the DVR
                    // filter and before any attempt, so a class skipped or failed on its first
                    // type is never tested again.
                    Set<Class> clzProviderSeen = new HashSet<Class>();
                    HashMap<Class, Integer> clzProviderCompatible = new HashMap<Class, Integer>();
                    for(String strType : strTypes)
                    {
                        if(_bStop)
                        {
                            break;
                        }

                        // A break here ends work on this type and moves on to the next one.
                        do // !!! just use "break" instead of stupid "continue"
                        {
                            // Generic URL types and providers reporting capability 224 are counted
                            // but never tested.
                            if(CameraUtils.isGenericUrl(strType))
                            {
                                count++;
                                break;
                            }

                            CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(strType);
                            if(provider.hasCapability(224))
                            {
                                count++;
                                break;
                            }
                            Class clsProvider = provider.getClass();
                            if(clzProviderSeen.contains(clsProvider) == false)
                            {
                                clzProviderSeen.add(clsProvider);
                            }
                            else
                            {
                                // provider class already tested, reuse its result
                                if(clzProviderCompatible.containsKey(clsProvider))
                                {
                                    msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, strType);
                                    int iPort = clzProviderCompatible.get(clsProvider).intValue();
                                    msg.arg1 = iPort;
                                    m_handler.sendMessage(msg);
                                }
                                count++;
                                break;
                            }

                            if(iCamType == 0)
                            {
                                if(provider.isDvr() == true)
                                {
                                    count++;
                                    break;
                                }
                            }
                            else if(iCamType > 0)
                            {
                                if(provider.isDvr() == false)
                                {
                                    count++;
                                    break;
                                }
                            }

                            // Progress text such as "(5/40) " followed by the type.
                            msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "(" + (count + 1) + "/" + strTypes.length + ") " + strType);
                            m_handler.sendMessage(msg);

                            strUrl = strOrig;
                            // Attempt 0 uses the entered URL. Attempt 1 retries on the provider's
                            // default port, only for http URLs with an explicit port that differs
                            // from that default, and never when the default is 80. Both attempts
                            // may succeed, so one type can be posted twice with different ports.
                            for(int attempt = 0; attempt < 2; attempt++)
                            {
                                if(_bStop)
                                {
                                    break;
                                }
                                
                                int iPortOverride = -1; // -1 == use specified port
                                if(attempt == 1)
                                {
                                    if(strUrl.startsWith("https://"))
                                    {
                                        // no default port retry for https://
                                        continue;
                                    }

                                    int iLastColon = strUrl.lastIndexOf(':');
                                    if(iLastColon > 5) // 5 for "http[s]".length()
                                    {
                                        if(provider.getDefaultPort() == 80)
                                        {
                                            break;
                                        }
                                        String strPort = strUrl.substring(iLastColon + 1);
                                        // A port that cannot be parsed falls back to the default,
                                        // which equals it, so there is no retry. Example: entered
                                        // 8080 with default 81 rewrites the URL to ":81" and
                                        // records 81 as the override.
                                        int iPort = StringUtils.toint(strPort, provider.getDefaultPort());
                                        if(iPort != provider.getDefaultPort())
                                        {
                                            strUrl = strUrl.substring(0, iLastColon) + ":" + provider.getDefaultPort();
                                            iPortOverride = provider.getDefaultPort();
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }

                                // A new camera is created for each attempt, using the URL of that
                                // attempt.
                                CameraInterface camera = provider.createCamera(DetermineTypeActivity.this, strType, strUrl, strUsername, strPassword, DEFAULT_CAM_INSTANCE);
                                Bitmap b = null;
                                try
                                {
                                    try
                                    {
                                        if(iCamType > 1)
                                        {
                                            camera.setCamInstance(iCamType + "");
                                        }

                                        // continue inside the try still runs the finally block, so
                                        // the camera is logged out before the next attempt.
                                        if(camera.canConnect(tcpProbeInfo) == false)
                                        {
                                            continue;
                                        }

                                        // Fetches a 320x240 image. If the camera's foreground
                                        // method differs, it calls lostFocus and fetches again in
                                        // foreground mode, and b takes that result, so a null
                                        // foreground image means no match. If the foreground fetch
                                        // throws, b keeps the background image.
                                        b = camera.getBitmap(320, 240, false);
                                        if(b != null)
                                        {
                                            if(Settings.isPackageInstalled(DetermineTypeActivity.this) == true)
                                            {
                                                Log.i(TAG, "* get background image ok for (" + camera.getClass().getSimpleName() + ") " + provider.getCameraMakeModel());
                                            }

                                            if(camera.isBackgroundForegroundBitmapMethodsDifferent() == true)
                                            {
                                                // test foreground
                                                camera.lostFocus();
                                                System.gc();
                                                b = camera.getBitmap(320, 240, true);
                                                if(b != null)
                                                {
                                                    if(Settings.isPackageInstalled(DetermineTypeActivity.this) == true)
                                                    {
                                                        Log.i(TAG, "** get foreground image ok for (" + camera.getClass().getSimpleName() + ") " + provider.getCameraMakeModel());
                                                    }
                                                }
                                            }
                                            
                                            if((b != null) && (camera.hasCapability(8) == true))
                                            {
                                                Log.i(TAG, "*** has ptz");
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, "exception trying to get bitmap: " + strUrl, e);
                                    }
                                }
                                finally
                                {
                                    // Runs after every attempt, whether it succeeded, failed,
                                    // threw or continued.
                                    CameraUtils.logout(camera);
                                    WebCamUtils.shutdownThreadLocalHttpClient();
                                }
                                // free fairly large bitmap
                                System.gc();

                                // Ends the attempts once the thread is interrupted or has been
                                // replaced, so an abandoned scan posts no more matches.
                                if((currentThread.isInterrupted() == true) || (currentThread != _threadBackground))
                                {
                                    break;
                                }

                                if(b != null)
                                {
                                    // Remembers this class's port for later types of the same
                                    // class, then posts the type with the port override in arg1
                                    // (-1 means keep the entered port).
                                    clzProviderCompatible.put(clsProvider, Integer.valueOf(iPortOverride));
                                    msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, strType);
                                    msg.arg1 = iPortOverride;
                                    m_handler.sendMessage(msg);
                                }
                            }
                            // Counted once per tested type, after its attempts.
                            count++;
                        }
                        while(false);
                    }
                }
                while(false);
            }
            catch (Exception e)
            {
                // Any exception ends the scan; the finally block still runs.
                Log.e(TAG, "determine camera type exceptioned", e);
            }
            finally
            {
                // !!! probably always want to clear the progress dialog

                if((currentThread.isInterrupted() == false) && (currentThread == _threadBackground))
                {
                    Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, null);
                    m_handler.sendMessage(msg);
                }
            }
        }
    }
    
    /**
     * Created in onCreate; the scan thread sends every UI change through it.
     */
    private Handler m_handler;

}

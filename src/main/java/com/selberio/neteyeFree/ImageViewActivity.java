/*
 * Shows a live, draggable and pinch-zoomable frame stream from one stored camera, and sends pan,
 * tilt, zoom, preset, relay, audio and extra-button commands to it. onCreate loads the camera row
 * at the saved position, builds its driver and wires every control. onResume takes Wi-Fi and wake
 * locks and starts a daemon thread (run) that fetches, post-processes and caches frames and hands
 * each one to the UI thread; onPause stops that thread, shuts the one-thread command executor,
 * logs out or disconnects, and releases the locks. Camera commands share a pending-command
 * counter, so a burst of requests collapses to the newest one. One image matrix is edited by drag,
 * pinch, double tap and the zoom buttons, and handler timers dim the screen and hide the
 * navigation bar after idle periods that each user action restarts.
 */
package com.selberio.neteyeFree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obmetra.WebCamViewerCommon.ViewUtils;
import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.common.StringUtils;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.SystemFeatureUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.selberio.neteyeFree.background.BackgroundService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The activity is itself the frame-loop Runnable, the touch listener of the main image view, and
 * the object passed to turnMicrophoneOn and turnSpeakerOn, which receives the audio callbacks at
 * the end of the class.
 */
public class ImageViewActivity extends ForceFinishActivity implements View.OnTouchListener, Runnable, AudioPlaybackListener, AudioRecordListener {
    private static final String TAG = ImageViewActivity.class.getSimpleName();

    ImageView _imageView;
    ImageView _imageDisconnected;
    Settings _settings;
    WebCamUtils.PictureSize _pictureSize;
    Thread _threadImage;
    /**
     * Written by the frame thread and read on the UI thread, hence volatile. It also decides
     * whether run checks for a network before fetching.
     */
    volatile boolean _bLastUpdateWasSuccessful;
    CameraRow _cameraRow;
    CameraInterface _cameraInterface;
    /**
     * Created anew in each onResume, because onPause calls shutdownNow and a shut-down executor
     * rejects further submissions.
     */
    ScheduledExecutorService m_executorPtz;
    private Handler m_handler;
    ViewGroup _layoutTop;
    ViewGroup _layoutZoom;
    ViewGroup _uiPresetLayout;
    ViewGroup _uiPtzLayout;
    ViewGroup _uiExtraLayout;
    ImageView _imageToggleControls;
    WifiManager.WifiLock _wifiLock;
    int _screenWidth;
    int _screenHeight;
    ImageButton _uiMic;
    ImageButton _uiRec;
    /**
     * One toast is reused, so a new message replaces the shown text instead of queuing another
     * toast behind it.
     */
    Toast m_toastPtz;
    RegistrationManager _regMgr;

    /**
     * The live image transform. Drag and pinch rebuild it from savedMatrix on each move; zoom
     * buttons and double tap edit it directly.
     */
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a finger goes down, so each move is applied relative to the
     * gesture start instead of piling up per event.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * The fit-to-screen transform from the last centering; double tap compares against it and
     * resets to it.
     */
    Matrix _centeredMatrix = new Matrix();

    private GestureDetector _gestureDetector;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM_2 = 2;
    /**
     * Current gesture state for onTouch: DRAG after one finger goes down, ZOOM_2 after a second
     * finger lands far enough away, NONE after any finger lifts.
     */
    int mode = NONE;

    /**
     * start holds the first finger position for dragging; mid and oldDist hold the pinch centre
     * and the finger distance when the pinch began.
     */
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Width of the bitmap last centered; a frame with a different width triggers re-centering.
     */
    int _iLastBitmapWidth;

    /**
     * These mirror the MotionEvent values and are used by dumpEvent: 255 masks the action code,
     * and shifting right by 8 gives the pointer bits.
     */
    public static final int ACTION_POINTER_DOWN = 5;
    public static final int ACTION_POINTER_UP = 6;
    public static final int ACTION_POINTER_ID_SHIFT = 8;
    public static final int ACTION_MASK = 255;
    /**
     * Button ids in index order: index i shows the camera's extra label i, so at most ten extra
     * buttons can appear.
     */
    static final int[] g_extraIds = new int[] {
            R.id.extra0,
            R.id.extra1,
            R.id.extra2,
            R.id.extra3,
            R.id.extra4,
            R.id.extra5,
            R.id.extra6,
            R.id.extra7,
            R.id.extra8,
            R.id.extra9
    };
    /**
     * Alpha on the 0 to 255 scale for disabled control images, about 39 percent opaque (100 /
     * 255).
     */
    static final int DISABLED_ALPHA = 100;
    /**
     * Progress dialog shown while an extra-button list loads; onPause dismisses and clears it.
     */
    ProgressDialog _pd;
    /**
     * Stays true unless Back was pressed; onPause then logs out of the camera instead of only
     * disconnecting.
     */
    boolean m_bLogoutOnPause = true;
    /**
     * Screen-bright wake lock, acquired in onResume and released in onPause.
     */
    PowerManager.WakeLock _wl;
    /**
     * Dim timer state: 0 means no timer is pending, a positive value is the time of the last user
     * action while a timer runs, and -1 means the screen is dimmed now.
     */
    long _timeBeforeDimDisplay = 0;
    /**
     * Window brightness captured before the first dim and restored on undim; 0 means nothing has
     * been captured yet.
     */
    float _preDimScreenBrightness = 0f;
    /**
     * Time of the last user action, compared by DelayedHideStatusBar.
     */
    long _timeBeforeHideStatusBar = 0;
    /**
     * Banner view, loaded only when the app is not upgraded.
     */
    AdView m_adview;

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Window window = getWindow();
        // Keeps the screen on for as long as this window is showing.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SharedPreferences prefs = this.getSharedPreferences("SharedPrefs", MODE_PRIVATE);
        _settings = Settings.createFromSharedPreferences(prefs);


        // A screenBrightness of 1.0 overrides the system brightness for this window only.
        if(_settings.getForceFullBrightness()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = 1.0f;
            getWindow().setAttributes(lp);
        }

        _regMgr = RegistrationManager.getSingleton(this);

        if(!_settings.getEnableAutoScreenOrientation()) {
            // Locked to landscape unless auto-orientation is enabled.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // requestWindowFeature must come before setContentView, which the platform requires, and
        // both flags make the window full screen with no title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_view);

        // The reflection lookup runs once per process; its results stay in the static fields.
        if(!g_checkedMultitouch) {
            checkMultitouch(this);
        }

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display size in pixels drives centering, zoom-button pivots and the frame size requested
        // from the camera.
        _screenWidth = display.getWidth();
        _screenHeight = display.getHeight();

        _pictureSize = new WebCamUtils.PictureSize(_screenWidth, _screenHeight);

        _imageView = (ImageView) findViewById(R.id.imageView);
        _imageView.setOnTouchListener(this);

        // Only the double tap does anything here; fling and single tap are accepted and ignored.
        _gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                return true;
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {

                return true;
            }

            public boolean onDoubleTap(MotionEvent e) {

                // Double tap toggles zoom. From the fitted view it doubles the scale about the tap
                // point, which stays fixed on screen; from any other transform it snaps back to
                // the fitted view.
                if(matrix.equals(_centeredMatrix)) {
                    matrix.postScale(2, 2, e.getX(), e.getY());
                    _imageView.setImageMatrix(matrix);
                } else {
                    matrix.set(_centeredMatrix);
                    _imageView.setImageMatrix(matrix);
                }

                return true;
            }
        });

        // The saved position must index a row of the full list, since get throws when it is out of
        // range.
        int lastIndex = _settings.getLastPosition();
        WebCamCamerasDb mDbHelper = new WebCamCamerasDb(this);
        mDbHelper.open();
        List<CameraRow> cams = mDbHelper.fetchAllRows(true);
        mDbHelper.close();
        _cameraRow = cams.get(lastIndex);

        String strCamInstance;
        // A row with no instance value falls back to instance "1".
        if(_cameraRow.camInstance != null) {
            strCamInstance = _cameraRow.camInstance;
        } else {
            strCamInstance = "1";
        }
        _cameraInterface = CameraFactory.getSingleton().createCamera(this, _cameraRow.type, _cameraRow.url, _cameraRow.username, _cameraRow.password, strCamInstance);
        // These bit options feed the isOptionSet checks used by the frame loop and the command
        // methods.
        _cameraInterface.setBitOptions(_cameraRow.bitOptions);

        // show the last cached frame, if any, until a new one arrives
        Bitmap image = LastBitmapCache.getLastBitmap(_cameraInterface.getUrlRoot());
        if(image != null) {
            _imageView.setImageBitmap(image);
            // The on-screen zoom buttons show only when the multitouch methods were not found,
            // since pinch replaces them otherwise. If no cached frame exists, the frame callback
            // in run does this lookup later.
            _layoutZoom = (ViewGroup) findViewById(R.id.layoutZoom);
            _layoutZoom.setVisibility(g_methodGetPointerCount != null ? View.GONE : View.VISIBLE);
            centerImageIfNeeded(image);
        }

        ImageButton btnZoomIn = (ImageButton) findViewById(R.id.digital_in);
        btnZoomIn.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {

                resetDelayDimDisplay();

                // Each tap scales by 1.25 about the screen centre. Zoom out uses 0.75, so one tap
                // in and one tap out gives 1.25 x 0.75 = 0.9375, not the original scale.
                matrix.postScale(1.25f, 1.25f, _screenWidth/2, _screenHeight/2);
                _imageView.setImageMatrix(matrix);
            }
        });

        ImageButton btnZoomOut = (ImageButton) findViewById(R.id.digital_out);
        btnZoomOut.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {

                resetDelayDimDisplay();

                matrix.postScale(0.75f, 0.75f, _screenWidth/2, _screenHeight/2);
                _imageView.setImageMatrix(matrix);
            }
        });

        _layoutTop = (ViewGroup) findViewById(R.id.layoutTop);

        ImageButton btnSnapshot = (ImageButton) findViewById(R.id.snapshot);
        btnSnapshot.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {

                resetDelayDimDisplay();

                // Saves the newest cached frame as fetched and processed, not the zoomed view;
                // nothing is saved before the first frame arrives.
                Bitmap image = LastBitmapCache.getLastBitmap(_cameraInterface.getUrlRoot());
                if(image != null) {
                    SnapshotUtils.saveCurrentBitmap(ImageViewActivity.this, _settings, _cameraRow.name, image);
                }
            }
        });

        _uiPresetLayout = (ViewGroup) findViewById(R.id.layoutPreset);
        _uiPtzLayout = (ViewGroup) findViewById(R.id.layoutPtz);
        _uiExtraLayout = (ViewGroup) findViewById(R.id.layoutExtras);
        setupPresetPtzControls();

        _uiMic = (ImageButton) findViewById(R.id.mic);
        // The mic button is enabled only when the driver reports this capability bit.
        boolean bHasMic = _cameraInterface.hasCapability(4096);
        _uiMic.setEnabled(bHasMic);
        _uiMic.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {

                resetDelayDimDisplay();

                // Turning off is always allowed; turning on needs an upgraded install, and
                // otherwise shows a centered toast and returns with the icon unchanged.
                boolean bCurr = _cameraInterface.isMicrophoneOn();
                if(bCurr) {
                    _cameraInterface.turnMicrophoneOff();
                } else {

                    if(!UpgradeUtils.isUpgraded(ImageViewActivity.this)) {
                        Toast t = Toast.makeText(ImageViewActivity.this, R.string.determine_type_upgrade, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        return;
                    }

                    _cameraInterface.turnMicrophoneOn(ImageViewActivity.this);
                }
                // The state is read again after the toggle, so the icon and the toast follow what
                // the driver reports and not what was asked for.
                bCurr = _cameraInterface.isMicrophoneOn();
                _uiMic.setImageResource(bCurr ? R.drawable.ic_volume_off_small : R.drawable.ic_volume_small);
                if(bCurr) {
                    toastPtz(R.string.mic_on, false);
                }
            }
        });

        _uiRec = (ImageButton) findViewById(R.id.rec);
        boolean bHasRecord = _cameraInterface.hasCapability(16384);
        // The record button needs both the driver capability and a microphone on the device.
        bHasRecord = bHasRecord && SystemFeatureUtils.hasSystemFeature(this, "android.hardware.microphone");
        _uiRec.setEnabled(bHasRecord);
        _uiRec.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {

                resetDelayDimDisplay();

                boolean bCurr = _cameraInterface.isSpeakerOn();
                if(bCurr) {
                    _cameraInterface.turnSpeakerOff();
                } else {
                    _cameraInterface.turnSpeakerOn(ImageViewActivity.this);
                }
                bCurr = _cameraInterface.isSpeakerOn();
                _uiRec.setImageResource(bCurr ? R.drawable.ic_vd_mic_off_small : R.drawable.ic_vd_mic_on_small);
                if(bCurr) {
                    toastPtz(R.string.rec_on, false);
                }
            }
        });
        _imageToggleControls = (ImageView) findViewById(R.id.imageToggleControls);
        _imageToggleControls.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {

                resetDelayDimDisplay();

                // The top bar's visibility is the toggle state, and the other rows follow it. The
                // extras row opens only when the camera has an extra label at index 0.
                boolean bMakeVisible = _layoutTop.getVisibility() == View.INVISIBLE;
                _layoutTop.setVisibility(bMakeVisible ? View.VISIBLE : View.INVISIBLE);
                _uiPresetLayout.setVisibility(bMakeVisible ? View.VISIBLE : View.INVISIBLE);
                _uiExtraLayout.setVisibility(bMakeVisible && _cameraInterface.getExtraButtonLabel(0) != null ? View.VISIBLE : View.INVISIBLE);
                _uiPtzLayout.setVisibility(bMakeVisible ? View.VISIBLE : View.INVISIBLE);
                _imageToggleControls.setImageResource(bMakeVisible ? R.drawable.arrow_up_float : R.drawable.arrow_down_float);
            }
        });

        _imageDisconnected = (ImageView) findViewById(R.id.imageDisconnected);

        // Handler on the main thread. It must exist before resetDelayDimDisplay runs, because that
        // method posts the dim timer to it.
        m_handler = new Handler();
        resetDelayDimDisplay();

        // On API 14 and later, when there is no hardware menu key, the repeating 10 second
        // navigation-hide check is started.
        if(ViewUtils.getSdkInt() >= 14) {

            if(!ViewUtils.hasPermanentMenuKey(this)) {
                DelayedHideStatusBar timer = new DelayedHideStatusBar();
                m_handler.postDelayed(timer, 10000);
            }
        }

        startAdview();
    }

    /**
     * Fits the bitmap inside the screen, keeping its aspect ratio. Example: on a 1280x720 screen a
     * 640x480 frame is moved to (320,120), then scaled by min(2.0, 1.5) = 1.5 about the centre,
     * giving 960x720 with side bars.
     */
    void centerImageIfNeeded(Bitmap image, boolean bForceRecenter) {
        if(image != null) {
            int iWidth = image.getWidth();
            // Only the width is compared, so frames of the same width keep any zoom or pan the
            // user set; bForceRecenter overrides this after a rotation.
            if(iWidth != _iLastBitmapWidth || bForceRecenter) {
                _iLastBitmapWidth = iWidth;
                matrix.reset();

                // center
                int x = _screenWidth /2 - iWidth/2;
                int y = _screenHeight /2 - image.getHeight()/2;
                matrix.postTranslate(x, y);

                // scale on both dimensions
                float xscale = (float)_screenWidth /iWidth;
                float yscale = (float)_screenHeight /image.getHeight();
                // Taking the smaller ratio keeps the whole frame visible on both axes.
                float fScale = xscale < yscale ? xscale : yscale;
                matrix.postScale(fScale, fScale, _screenWidth /2, _screenHeight /2);

                _imageView.setImageMatrix(matrix);

                // Stored so a double tap can tell whether the view is still fitted and can return
                // to it.
                _centeredMatrix.set(matrix);
            }
        }
    }

    void centerImageIfNeeded(Bitmap image) {
        centerImageIfNeeded(image, false);
    }

    /**
     * Besides disabling, image views are dimmed to DISABLED_ALPHA through the int setAlpha.
     */
    @SuppressWarnings("deprecation")
    void setEnabledButton(View v, boolean bEnabled) {
        v.setEnabled(bEnabled);
        if(v instanceof ImageView) {
            ImageView imgView = (ImageView) v;
            imgView.setAlpha(bEnabled ? 255 : DISABLED_ALPHA);
        }
    }

    /**
     * Each control is enabled from the capability bits the driver reports; pan, zoom and extra
     * buttons get touch listeners so they act while pressed and on release.
     */
    void setupPresetPtzControls() {
        boolean bHasHome = _cameraInterface.hasCapability(2);
        boolean bHasPresets = _cameraInterface.hasCapability(4);
        boolean bSetPresets = _cameraInterface.hasCapability(32768);
        boolean bHasPanTilt = _cameraInterface.hasCapability(8);
        boolean bHasZoom = _cameraInterface.hasCapability(256);
        boolean bHasRelays = _cameraInterface.hasCapability(512);

        ImageButton btnImage = (ImageButton) findViewById(R.id.preset_goto);
        btnImage.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // The capabilities are read again at click time for the goto dialog.
                boolean bHasHome = _cameraInterface.hasCapability(2);
                boolean bHasPresets = _cameraInterface.hasCapability(4);
                PresetDialog.askPresetDialog(ImageViewActivity.this, getString(R.string.preset_goto_control), bHasHome, bHasPresets, new PresetDialog.CallbackInterface() {
                    public void notifyPreset(int iPreset) {
                        // The dialog reports 0 for the home position and a preset number
                        // otherwise.
                        if(iPreset == 0) {
                            gotoHome();
                        } else {
                            gotoPreset(iPreset);
                        }
                    }
                });
            }
        });

        setEnabledButton(btnImage, bHasHome | bHasPresets);

        btnImage = (ImageButton) findViewById(R.id.preset_set);
        btnImage.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // The set dialog is opened without the home entry, and only positive numbers are
                // stored.
                PresetDialog.askPresetDialog(ImageViewActivity.this, getString(R.string.preset_set_control), false, true, new PresetDialog.CallbackInterface() {
                    public void notifyPreset(int iPreset) {
                        if(iPreset > 0) {
                            setPreset(iPreset);
                        }
                    }
                });
            }
        });

        setEnabledButton(btnImage, bSetPresets);

        OnClickListener presetClickListener = new OnClickListener(){
            public void onClick(View v) {
                // The button label picks the action: a label longer than one character is the home
                // button, and a single character is passed to StringUtils.toint as the preset
                // number.
                String strText = ((Button) v).getText().toString();

                if(strText.length() > 1) {
                    gotoHome();
                } else {
                    int iPreset = StringUtils.toint(strText, 1);
                    gotoPreset(iPreset);
                }
            }
        };

        Button btn = (Button) findViewById(R.id.p1);
        setEnabledButton(btn, bHasPresets);
        btn.setOnClickListener(presetClickListener);
        btn = (Button) findViewById(R.id.p2);
        setEnabledButton(btn, bHasPresets);
        btn.setOnClickListener(presetClickListener);
        btn = (Button) findViewById(R.id.p3);
        setEnabledButton(btn, bHasPresets);
        btn.setOnClickListener(presetClickListener);
        btn = (Button) findViewById(R.id.p4);
        setEnabledButton(btn, bHasPresets);
        btn.setOnClickListener(presetClickListener);
        btn = (Button) findViewById(R.id.p5);
        setEnabledButton(btn, bHasPresets);
        btn.setOnClickListener(presetClickListener);

        // Registering a click listener makes a view clickable, so the button shows press feedback;
        // the touch listeners do the real work.
        OnClickListener nopClickListener = new OnClickListener(){
            public void onClick(View v) {
            }
        };

        ImageButton ibutton;

        ibutton  = (ImageButton) findViewById(R.id.left);
        setEnabledButton(ibutton, bHasPanTilt);
        ibutton.setOnClickListener(nopClickListener);
        // The pan listener sends DOWN on press and UP on release, so the camera moves while the
        // button is held.
        ibutton.setOnTouchListener(new PanTouchListener(PanDirection.Left));
        ibutton  = (ImageButton) findViewById(R.id.right);
        setEnabledButton(ibutton, bHasPanTilt);
        ibutton.setOnClickListener(nopClickListener);
        ibutton.setOnTouchListener(new PanTouchListener(PanDirection.Right));
        ibutton  = (ImageButton) findViewById(R.id.up);
        setEnabledButton(ibutton, bHasPanTilt);
        ibutton.setOnClickListener(nopClickListener);
        ibutton.setOnTouchListener(new PanTouchListener(PanDirection.Up));
        ibutton  = (ImageButton) findViewById(R.id.down);
        setEnabledButton(ibutton, bHasPanTilt);
        ibutton.setOnClickListener(nopClickListener);
        ibutton.setOnTouchListener(new PanTouchListener(PanDirection.Down));

        ibutton  = (ImageButton) findViewById(R.id.in);
        setEnabledButton(ibutton, bHasZoom);
        ibutton.setOnClickListener(nopClickListener);
        ibutton.setOnTouchListener(new ZoomTouchListener(CameraInterface.ZOOM.IN));
        ibutton  = (ImageButton) findViewById(R.id.out);
        setEnabledButton(ibutton, bHasZoom);
        ibutton.setOnClickListener(nopClickListener);
        ibutton.setOnTouchListener(new ZoomTouchListener(CameraInterface.ZOOM.OUT));

        ibutton  = (ImageButton) findViewById(R.id.off);
        ibutton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {

                // A two-choice dialog whose first entry means on.
                final List<String> arrList = new ArrayList<String>();
                arrList.add(getString(R.string.relay_on));
                arrList.add(getString(R.string.relay_off));

                DialogUtils.askSimpleQuestionDialog(ImageViewActivity.this, getString(R.string.relay_control), null, arrList, new DialogUtils.Stub() {
                    public void notifyOk(String strAnswer) {

                        // An answer equal to the first option switches relay 0 on; any other
                        // answer switches it off.
                        boolean bValue = StringUtils.equals(arrList.get(0), strAnswer);
                        doRelay(0, bValue);
                    }
                });

            }
        });
        setEnabledButton(ibutton, bHasRelays);

        // Only indexes with a non-null label get a visible, wired button.
        for(int i=0; i < g_extraIds.length; i++) {
            EXTRA_LABEL extraLabel = _cameraInterface.getExtraButtonLabel(i);
            if(extraLabel != null) {
                ibutton = (ImageButton) findViewById(g_extraIds[i]);
                ibutton.setImageResource(extraLabel.getResIcon());
                ibutton.setVisibility(View.VISIBLE);
                ibutton.setOnClickListener(nopClickListener);
                ibutton.setOnTouchListener(new ExtraTouchListener(i));
            }

        }
    }

    @SuppressWarnings("deprecation")
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;

        // Handle touch events here...

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshots the transform and the finger position so the drag can be rebuilt from
                // them on each move.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                Log.d(TAG, "mode=DRAG" ); // write to LogCat
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; a finger still down does nothing until a
                // new gesture starts.
                mode = NONE;
                Log.d(TAG, "mode=NONE" );
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                Log.d(TAG, "oldDist=" + oldDist);
                // Two fingers closer than 10 pixels do not start a pinch, because the distance
                // ratio would swing wildly at that size.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM_2;
                    Log.d(TAG, "mode=ZOOM" );
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {
                    // The transform is rebuilt from the snapshot, so the offset is the total
                    // finger travel since the finger went down.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
                } else if (mode == ZOOM_2) {
                    // pinch zooming
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Example: fingers 100 pixels apart at the start and 150 now give a scale
                        // of 1.5 on the pinch-start transform, pivoting on the starting midpoint.
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        }

        view.setImageMatrix(matrix);

        // The gesture detector sees each event after the manual handling, so its double-tap result
        // overwrites what the drag set.
        _gestureDetector.onTouchEvent(event);

        return true; // indicate event was handled
    }

    /** Show an event in the LogCat view, for debugging */
    private void dumpEvent(MotionEvent event) {
        // The names are indexed by action code; the entries after POINTER_UP are placeholders.
        String[] names = { "DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(names[actionCode]);
        if (actionCode == ACTION_POINTER_DOWN
                || actionCode == ACTION_POINTER_UP) {
            // Shifting by 8 drops the action code and leaves the pointer bits.
            sb.append("(pid " ).append(action >> ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        int nPointer = getPointerCount(event);
        for (int i = 0; i < nPointer; i++) {
            sb.append("#" ).append(i);
            int pointerId = getPointerId(event, i);
            sb.append("(pid " ).append(pointerId);
            float x = getX(event, i);
            float y = getY(event, i);
            sb.append(")=" ).append(x);
            sb.append("," ).append(y);
            if (i + 1 < nPointer)
                sb.append(";" );
        }
        sb.append("]" );
        Log.d(TAG, sb.toString());
    }

    /** Determine the space between the first two fingers */
    @SuppressWarnings("deprecation")
    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1. Example: (100,100) and (130,140) give sqrt(30*30 + 40*40) = 50.
        // Without the multitouch methods both reads return the primary pointer, so the distance is
        // 0.
        float x0 = getX(event, 0);

        float x1 = getX(event, 1);
        float y0 = getY(event, 0);
        float y1 = getY(event, 1);
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x0 = getX(event, 0);
        float x1 = getX(event, 1);
        float y0 = getY(event, 0);
        float y1 = getY(event, 1);
        // Example: (100,100) and (130,140) give a midpoint of (115,120).
        float x = x0 + x1;
        float y = y0 + y1;
        point.set(x / 2, y / 2);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the logout flag, so onPause only disconnects, and opens the next activity
        // with -1. The event still reaches super for the normal Back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            m_bLogoutOnPause = false;
            WebCamViewerActivity.startNextActivity(this, _settings, -1);
        }
        return super.onKeyDown(keyCode, event);
    }

    static boolean g_checkedMultitouch;
    /**
     * Cached reflection handles for MotionEvent's per-pointer methods; null when unavailable,
     * which makes the getters below act as single-pointer.
     */
    static Method g_methodGetPointerCount;
    static Method g_methodGetPointerId;
    static Method g_methodGetX;
    static Method g_methodGetY;

    /**
     * Both the feature check and the per-pointer methods are looked up by reflection, so a
     * platform lacking them only loses multitouch. The checked flag is set first, so a failed
     * lookup is not retried; any exception leaves the handles null.
     */
    public static void checkMultitouch(Context context) {
        g_checkedMultitouch = true;
        try {
            Method hasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", String.class);
            if(hasSystemFeature != null) {
                String strMultitouchFeature = "android.hardware.touchscreen.multitouch";
                boolean bHasMultitouch = (Boolean) hasSystemFeature.invoke(context.getPackageManager(), strMultitouchFeature);
                if(bHasMultitouch) {
                    g_methodGetPointerCount = MotionEvent.class.getMethod("getPointerCount");
                    g_methodGetPointerId = MotionEvent.class.getMethod("getPointerId", int.class);
                    g_methodGetX = MotionEvent.class.getMethod("getX", int.class);
                    g_methodGetY = MotionEvent.class.getMethod("getY", int.class);
                }
            }
        } catch(Exception e) { }
    }

    /**
     * Runs the lookup on first use and reports whether the pointer-count method was found.
     */
    public static boolean hasMultitouch(Context context) {
        if(!g_checkedMultitouch) {
            checkMultitouch(context);
        }
        return g_methodGetPointerCount != null;
    }

    /**
     * Returns 1 when there is no reflection handle or the call fails.
     */
    public static int getPointerCount(MotionEvent event) {
        int output = 1;
        if(g_methodGetPointerCount != null) {
            try {
                output = (Integer) g_methodGetPointerCount.invoke(event);
            } catch (Exception e) {
                Log.e(TAG, "g_methodGetPointerCount", e);
            }
        }
        return output;
    }

    /**
     * Returns 0 when there is no handle or the call fails.
     */
    public static int getPointerId(MotionEvent event, int i) {
        int output = 0;
        if(g_methodGetPointerId != null) {
            try {
                output = (Integer) g_methodGetPointerId.invoke(event, i);
            } catch (Exception e) {
                Log.e(TAG, "g_methodGetPointerId", e);
            }
        }
        return output;
    }

    /**
     * Without the handle this returns the primary pointer's coordinate whatever i is; if the
     * reflective call fails it returns 0.
     */
    public static float getX(MotionEvent event, int i) {
        float output = 0.0f;
        if(g_methodGetX != null) {
            try {
                output = (Float) g_methodGetX.invoke(event, i);
            } catch (Exception e) {
                Log.e(TAG, "g_methodGetX", e);
            }
        } else {
            output = event.getX();
        }
        return output;
    }

    /**
     * Same fallback rules as getX, for the vertical coordinate.
     */
    public static float getY(MotionEvent event, int i) {
        float output = 0.0f;
        if(g_methodGetY != null) {
            try {
                output = (Float) g_methodGetY.invoke(event, i);
            } catch (Exception e) {
                Log.e(TAG, "g_methodGetY", e);
            }
        } else {
            output = event.getY();
        }
        return output;
    }

    @Override
    protected void onResume() {
        super.onResume();

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi lock keeps the radio active while frames stream; onPause releases it.
        _wifiLock = wifiManager.createWifiLock("wifilock");
        _wifiLock.acquire();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        _wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
        _wl.acquire();

        // Registers this screen with the background service; onPause clears it again.
        BackgroundService.setAppActivity(this);

        // A fresh thread starts on each resume. Storing it in _threadImage is what lets run tell
        // whether it is still the current loop; daemon status keeps it from holding the process
        // open.
        _threadImage = new Thread(this);
        _threadImage.setDaemon(true);
        _threadImage.start();

        // New executor because onPause shut the previous one down.
        m_executorPtz = Executors.newScheduledThreadPool(1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passes whether the activity is finishing to the HTTP client shutdown.
        WebCamUtils.shutdownHttpClients(isFinishing());

        interruptThread(_threadImage);
        // Clearing the field ends the frame loop at its next check, even if the interrupt arrived
        // while it was not sleeping.
        _threadImage = null;

        // Interrupts the command in flight, then shutdownNow interrupts the pool thread and drops
        // queued commands.
        interruptThread(m_currCmdThread);
        if(m_executorPtz != null) {
            m_executorPtz.shutdownNow();
        }

        // Logout after a normal pause; only a disconnect when leaving through Back.
        if(m_bLogoutOnPause) {
            CameraUtils.logout(_cameraInterface);
        } else {
            CameraUtils.disconnect(_cameraInterface, true, true);
        }

        if(_wifiLock != null) {
            _wifiLock.release();
            _wifiLock = null;
        }

        if(_wl != null) {
            _wl.release();
        }

        // Drops the displayed bitmap while paused; the frame loop refills it after resume.
        _imageView.setImageBitmap(null);
        if(_pd != null) {
            _pd.dismiss();
            _pd = null;
        }

        BackgroundService.setAppActivity(null);
    }

    @Override
    protected void onDestroy() {
        // Removes every pending dim and navigation-hide runnable, since both otherwise post
        // themselves again.
        m_handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void run() {
        // Full screen resolution is used when NetworkUtils reports speed or when the option or
        // capability bits checked here are set; otherwise the speed-capped size is used.
        boolean bHigherScreenResolution = NetworkUtils.wasHasSpeed() || _cameraInterface.isOptionSet(32);

        bHigherScreenResolution = bHigherScreenResolution || _cameraInterface.hasCapability(2048);

        // The size is chosen once per thread start, so a later size change in
        // onConfigurationChanged takes effect at the next resume.
        int iPictureWidth = bHigherScreenResolution ? _pictureSize._pictureWidth : _pictureSize._pictureWidthCappedForSpeed;
        int iPictureHeight = bHigherScreenResolution ? _pictureSize._pictureHeight : _pictureSize._pictureHeightCappedForSpeed;

        final Thread currThread = Thread.currentThread();
        for(;;) {
            Bitmap image = null;
            try {

                // After a success it fetches at once. After a failure it first checks connectivity
                // and waits 1 second when there is none, which keeps a lost network from turning
                // into a tight loop.
                if(_bLastUpdateWasSuccessful || NetworkUtils.hasNetwork(this, true)) {
                    image = _cameraInterface.getBitmap(iPictureWidth, iPictureHeight, true);

                    // A null frame counts as a failure; the result, null or not, is still passed
                    // to the cache below.
                    _bLastUpdateWasSuccessful = image != null;
                    if(image != null) {
                        if(_cameraInterface.isOptionSet(64)) {
                            image = WebCamUtils.removeBottomHalfOfFrame(image, true);
                        }
                        // A frame more than twice as wide as tall is treated as interlaced; for
                        // example 640x240 qualifies because 480 < 640.
                        if(image.getHeight()*2 < image.getWidth()) {
                            image = WebCamUtils.deinterlaceByScalingDownHorizontally(image, true);
                        }

                        if(_cameraInterface.isOptionSet(772)) {
                            image = _cameraInterface.getRotateMirror().rotateAndMirror(image, true);
                        }

                        // Records the frame size against the requested size in the driver's scale
                        // state.
                        _cameraInterface.getScaleState().setLastSize(image, iPictureWidth, iPictureHeight, true);

                    }

                    LastBitmapCache.setBitmap(_cameraInterface.getUrlRoot(), image);

                } else {
                    Thread.sleep(1000);
                }

            } catch(Exception ex) {
                // On any exception the loop logs, disconnects the camera and marks failure, then
                // goes on; image stays null, so only the disconnect indicator changes.
                Log.e(TAG, "failed to get image for camera " + _cameraRow.name, ex);

                CameraUtils.disconnect(_cameraInterface, false, true);

                _bLastUpdateWasSuccessful = false;
            }

            final Bitmap fImage = image;
            // View updates must run on the main thread and are skipped while the activity is
            // paused.
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!_bIsPaused) {
                        if(fImage != null) {
                            _imageView.setImageBitmap(fImage);
                            // Looked up here when onCreate had no cached frame to show.
                            if(_layoutZoom == null) {
                                _layoutZoom = (ViewGroup) findViewById(R.id.layoutZoom);
                                _layoutZoom.setVisibility(g_methodGetPointerCount != null ? View.GONE : View.VISIBLE);
                            }
                            centerImageIfNeeded(fImage);
                        }
                        // Acts only when the indicator disagrees with the last result. Example: a
                        // success with the indicator visible gives false != true, so it is hidden;
                        // a failure with it hidden shows it, plays the connection-loss sound and
                        // wakes a dimmed screen.
                        if((_imageDisconnected.getVisibility() == View.INVISIBLE) != _bLastUpdateWasSuccessful) {
                            _imageDisconnected.setVisibility(!_bLastUpdateWasSuccessful ? View.VISIBLE : View.INVISIBLE);
                            if(!_bLastUpdateWasSuccessful) {
                                SoundUtils.playRingtoneNotification(getApplicationContext(), _settings.getConnLossSound());
                                resetDelayDimDisplay();
                            }
                        }
                    }
                }
            });

            // The loop stops when onPause cleared or replaced _threadImage, or when this thread
            // was interrupted.
            if(_threadImage != currThread || currThread.isInterrupted()) {
                break;
            }
            // 50 ms pause between fetches; an interrupted sleep also ends the loop.
            try { Thread.sleep(50); } catch(Exception ex) { break; }
        }

        // Cleanup runs on this thread, because the thread-local HTTP client belongs to it.
        CameraUtils.disconnect(_cameraInterface, true, true);
        WebCamUtils.shutdownThreadLocalHttpClient();
        Log.i(TAG, "image view thread exiting");
    }

    /**
     * m_currCmdThread is the pool thread running the current command, so a newer command can
     * interrupt it. m_cmdCount counts commands submitted but not yet finished.
     */
    volatile Thread m_currCmdThread;
    volatile int m_cmdCount;

    /**
     * CLICK sends a one-shot command; DOWN and UP mark a button press and its release.
     */
    enum ACTION_TYPE {
        CLICK,
        DOWN,
        UP
    }

    /**
     * Each command method follows one pattern: the info toast shows only when nothing is pending,
     * the running command is interrupted, the counter goes up, and the task skips itself if newer
     * commands are queued. Only the newest command of a burst reaches the camera.
     */
    void gotoHome() {

        if(m_cmdCount == 0 && !_settings.getHidePtzMessages()) {
            toastPtz(R.string.preset_change_initiated, false);
        }

        interruptThread(m_currCmdThread);
        m_cmdCount++;

        m_executorPtz.submit(new Runnable() {
            public void run() {
                try {
                    // Example: three quick calls raise the count to 3. The first task sees 3 and
                    // returns, leaving 2; the second sees 2 and returns, leaving 1; only the third
                    // runs.
                    if(m_cmdCount > 1) {
                        return;
                    }
                    m_currCmdThread = Thread.currentThread();


                    if(_cameraInterface.gotoHomePosition()) {
                        Log.d(getClass().getSimpleName(), "doHome succeeded");
                    } else {
                        if(!_settings.getHidePtzMessages()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    toastPtz(R.string.preset_change_failed, true);
                                }
                            });
                        }
                    }

                } catch(Exception ex) {
                    Log.e(getClass().getSimpleName(), "failed goto home: " + _cameraInterface.getUrlRoot(), ex);
                } finally {
                    // Cleared only if still set to this thread, so a later command's value is
                    // never wiped.
                    if(m_currCmdThread == Thread.currentThread()) {
                        m_currCmdThread = null;
                    }
                    // The finally block also runs on the early return above, so every skipped task
                    // still lowers the count.
                    m_cmdCount--;
                }
            }
        });

    }

    /**
     * Same collapse pattern as gotoHome; a failed move toasts unless PTZ messages are hidden.
     */
    void gotoPreset(final int iPreset) {
        if(m_cmdCount == 0 && !_settings.getHidePtzMessages()) {
            toastPtz(R.string.preset_change_initiated, false);
        }
        interruptThread(m_currCmdThread);
        m_cmdCount++;
        m_executorPtz.submit(new Runnable() {
            public void run() {
                try {
                    if(m_cmdCount > 1) {
                        return;
                    }
                    m_currCmdThread = Thread.currentThread();
                    if(!_cameraInterface.gotoPreset(iPreset) && !_settings.getHidePtzMessages()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                toastPtz(R.string.preset_change_failed, true);
                            }
                        });
                    }
                } catch(Exception ex) {
                    Log.e(getClass().getSimpleName(), "failed preset: " + _cameraInterface.getUrlRoot(), ex);
                } finally {
                    if(m_currCmdThread == Thread.currentThread()) {
                        m_currCmdThread = null;
                    }
                    m_cmdCount--;
                }
            }
        });
    }

    /**
     * Stores the current position as preset iPreset, with the same queueing and failure toast as
     * gotoPreset.
     */
    void setPreset(final int iPreset) {
        if(m_cmdCount == 0 && !_settings.getHidePtzMessages()) {
            toastPtz(R.string.preset_change_initiated, false);
        }
        interruptThread(m_currCmdThread);
        m_cmdCount++;
        m_executorPtz.submit(new Runnable() {
            public void run() {
                try {
                    if(m_cmdCount > 1) {
                        return;
                    }
                    m_currCmdThread = Thread.currentThread();
                    if(!_cameraInterface.setPreset(iPreset) && !_settings.getHidePtzMessages()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                toastPtz(R.string.preset_change_failed, true);
                            }
                        });
                    }
                } catch(Exception ex) {
                    Log.e(getClass().getSimpleName(), "failed preset: " + _cameraInterface.getUrlRoot(), ex);
                } finally {
                    if(m_currCmdThread == Thread.currentThread()) {
                        m_currCmdThread = null;
                    }
                    m_cmdCount--;
                }
            }
        });
    }

    /**
     * Only DOWN interrupts the running command, so a release never cuts short the press it ends.
     * UP shows no start toast and no failure toast.
     */
    void doPan(final ACTION_TYPE type, final PanDirection dir) {
        if(m_cmdCount == 0 && type != ACTION_TYPE.UP && !_settings.getHidePtzMessages()) {
            toastPtz(R.string.pan_tilt_initiated, false);
        }
        if(type == ACTION_TYPE.DOWN) {
            interruptThread(m_currCmdThread);
        }
        m_cmdCount++;
        m_executorPtz.submit(new Runnable() {
            public void run() {
                try {
                    if(m_cmdCount > 1) {
                        return;
                    }

                    m_currCmdThread = Thread.currentThread();
                    // The camera options may swap the pan and tilt axes (the swap variant is
                    // chosen by another option as 1 or 0), then invert pan, then invert tilt, in
                    // that order.
                    PanDirection pan = dir;

                    if(_cameraInterface.isOptionSet(256)) {
                        pan = CameraUtils.swapPanTiltAxis(_cameraInterface.isOptionSet(4) ? 1 : 0, pan);

                    }
                    if(_cameraInterface.isOptionSet(1)) {
                        pan = CameraUtils.invertPan(pan);

                    }
                    if(_cameraInterface.isOptionSet(2)) {
                        pan = CameraUtils.invertTilt(pan);

                    }

                    boolean bOk;
                    // DOWN starts motion, UP stops it, and CLICK sends one step.
                    if(type == ACTION_TYPE.DOWN) {
                        bOk = _cameraInterface.panKeyDown(pan);

                    } else if(type == ACTION_TYPE.UP) {
                        bOk = _cameraInterface.panKeyUp(pan);

                    } else {
                        bOk = _cameraInterface.pan(pan);
                    }

                    if(!bOk) {
                        if(type != ACTION_TYPE.UP  && !_settings.getHidePtzMessages()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    toastPtz(R.string.pan_tilt_failed, true);
                                }
                            });
                        }
                    }
                } catch(Exception ex) {
                    Log.w(getClass().getSimpleName(), "failed pan: " + _cameraInterface.getUrlRoot(), ex);
                } finally {
                    if(m_currCmdThread == Thread.currentThread()) {
                        m_currCmdThread = null;
                    }
                    m_cmdCount--;
                }
            }
        });
    }

    /**
     * Same rules as doPan for press, release and toasts, with no axis changes.
     */
    void doZoom(final ACTION_TYPE type, final CameraInterface.ZOOM dir) {
        if(m_cmdCount == 0 && type != ACTION_TYPE.UP && !_settings.getHidePtzMessages()) {
            toastPtz(R.string.pan_zoom_initiated, false);
        }
        if(type == ACTION_TYPE.DOWN) {
            interruptThread(m_currCmdThread);
        }
        m_cmdCount++;
        m_executorPtz.submit(new Runnable() {
            public void run() {
                try {
                    if(m_cmdCount > 1) {
                        return;
                    }
                    m_currCmdThread = Thread.currentThread();
                    boolean bOk;
                    if(type == ACTION_TYPE.DOWN) {
                        bOk = _cameraInterface.zoomKeyDown(dir);
                    } else if(type == ACTION_TYPE.UP) {
                        bOk = _cameraInterface.zoomKeyUp(dir);
                    } else {
                        bOk = _cameraInterface.zoom(dir);
                    }
                    if(!bOk) {
                        if(type != ACTION_TYPE.UP  && !_settings.getHidePtzMessages()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    toastPtz(R.string.pan_zoom_failed, true);
                                }
                            });
                        }
                    }
                } catch(Exception ex) {
                    Log.w(getClass().getSimpleName(), "failed zoom: " + _cameraInterface.getUrlRoot(), ex);
                } finally {
                    if(m_currCmdThread == Thread.currentThread()) {
                        m_currCmdThread = null;
                    }
                    m_cmdCount--;
                }
            }
        });
    }


    /**
     * Unlike the PTZ methods, the running command is not interrupted.
     */
    void doRelay(final int iRelay, final boolean value) {
        if(m_cmdCount == 0 && !_settings.getHidePtzMessages()) {
            toastPtz(R.string.relay_initiated, false);
        }
        m_cmdCount++;
        m_executorPtz.submit(new Runnable() {
            public void run() {
                try {
                    if(m_cmdCount > 1) {
                        return;
                    }

                    m_currCmdThread = Thread.currentThread();

                    // option 8 inverts the relay state
                    boolean bRelayState = value;
                    if(_cameraInterface.isOptionSet(8)) {
                        bRelayState = !bRelayState;
                    }
                    boolean bSuccess;

                    // option 16: switch on, then switch back off after a short delay
                    if(bRelayState && _cameraInterface.isOptionSet(16)) {

                        bSuccess = _cameraInterface.setRelay(iRelay, bRelayState);
                        // Pulse mode: after switching on, the state is flipped, and after 100 ms
                        // up to three attempts switch it back off. bSuccess then reports the off
                        // step, not the on step.
                        bRelayState = !bRelayState;

                        try { Thread.sleep(100); } catch(Exception ex1) {}

                        for(int i=0; i < 3; i++) {
                            bSuccess = _cameraInterface.setRelay(iRelay, bRelayState);
                            if(bSuccess) {
                                break;
                            }
                        }
                    } else {
                        bSuccess = _cameraInterface.setRelay(iRelay, bRelayState);
                    }
                    if(bSuccess) {
                        Log.d(getClass().getSimpleName(), "doRelay " + iRelay + " succeeded");
                    } else {
                        if(!_settings.getHidePtzMessages()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    toastPtz(R.string.relay_failed, true);
                                }
                            });
                        }
                    }

                } catch(Exception ex) {
                    Log.w(getClass().getSimpleName(), "failed relay: " + _cameraInterface.getUrlRoot(), ex);
                } finally {
                    if(m_currCmdThread == Thread.currentThread()) {
                        m_currCmdThread = null;
                    }
                    m_cmdCount--;
                }
            }
        });
    }

    /**
     * The start toast uses the driver's description of the label when it has one, or a generic
     * message otherwise.
     */
    void doExtra(final ACTION_TYPE type, final EXTRA_LABEL extraLabel) {
        if(m_cmdCount == 0 && type != ACTION_TYPE.UP && !_settings.getHidePtzMessages()) {
            String strDescr = _cameraInterface.getExtraButtonDescription(getApplicationContext(), extraLabel);
            if(strDescr != null) {
                toastPtz(strDescr, false);
            } else {
                toastPtz(R.string.extra_button_initiated, false);
            }
        }
        m_cmdCount++;
        m_executorPtz.submit(new Runnable() {
            public void run() {
                try {
                    if(m_cmdCount > 1) {
                        return;
                    }
                    m_currCmdThread = Thread.currentThread();
                    boolean bOk;
                    if(type == ACTION_TYPE.DOWN) {
                        bOk = _cameraInterface.extraButtonKeyDown(extraLabel);
                    } else if(type == ACTION_TYPE.UP) {
                        bOk = _cameraInterface.extraButtonKeyUp(extraLabel);
                    } else {
                        bOk = _cameraInterface.extraButton(extraLabel);
                    }
                    if(!bOk) {
                        if(type != ACTION_TYPE.UP  && !_settings.getHidePtzMessages()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    toastPtz(R.string.extra_button_failed, true);
                                }
                            });
                        }
                    }
                } catch(Exception ex) {
                    Log.w(getClass().getSimpleName(), "failed extra " + extraLabel + ": " + _cameraInterface.getUrlRoot(), ex);
                } finally {
                    if(m_currCmdThread == Thread.currentThread()) {
                        m_currCmdThread = null;
                    }
                    m_cmdCount--;
                }
            }
        });
    }

    /**
     * List labels open a chooser on press and ignore release; other labels pass straight to the
     * label overload with the same action type.
     */
    void doExtra(final ACTION_TYPE type, final int iButtonIndex) {

        final EXTRA_LABEL extraLabel = _cameraInterface.getExtraButtonLabel(iButtonIndex);
        if(extraLabel != null) {
            if(extraLabel.isList()) {
                if(type != ACTION_TYPE.UP) {
                    // Indeterminate, non-cancelable progress dialog shown while the list loads on
                    // a separate thread.
                    _pd = ProgressDialog.show(ImageViewActivity.this, extraLabel.getDescription(getApplicationContext(), extraLabel), getString(R.string.loading), true, false);

                    Thread listThread = new Thread()  {
                        public void run() {
                            try {
                                final EXTRA_LABEL[] list = _cameraInterface.getExtraButtonList(extraLabel.getLabel());
                                if(list != null) {
                                    final List<String> arrList = new ArrayList<String>();
                                    for(EXTRA_LABEL curr : list) {
                                        arrList.add(curr.getDescription(getApplicationContext(), curr));
                                    }

                                    // No chooser is shown once paused; onPause has already
                                    // dismissed the progress dialog.
                                    if(!_bIsPaused) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                _pd.dismiss();

                                                DialogUtils.askSimpleQuestionDialog(ImageViewActivity.this,
                                                        extraLabel.getDescription(getApplicationContext(), extraLabel),
                                                        null,
                                                        arrList,
                                                        new DialogUtils.Stub() {

                                                            public void notifyOk(String strAnswer) {
                                                                // The chosen text is mapped back by position; if two
                                                                // entries share a description, the first match wins.
                                                                // The chosen label is then sent as a single CLICK.
                                                                int iSelected = arrList.indexOf(strAnswer);
                                                                EXTRA_LABEL extraLabel = list[iSelected];
                                                                doExtra(ACTION_TYPE.CLICK, extraLabel);
                                                            }
                                                        });
                                            }
                                        });
                                    }

                                } else {

                                    // A null list, like an exception, closes the progress dialog
                                    // and shows the failure toast.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(_pd != null) {
                                                _pd.dismiss();
                                            }
                                            toastPtz(R.string.extra_button_failed, true);
                                        }
                                    });
                                }


                            } catch(Exception ex) {
                                Log.e(TAG, "failed to get extra button list", ex);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(_pd != null) {
                                            _pd.dismiss();
                                        }
                                        toastPtz(R.string.extra_button_failed, true);
                                    }
                                });
                            }
                        }
                    };
                    listThread.start();
                }
            } else {
                doExtra(type, extraLabel);
            }
        }
    }

    /**
     * Ignores null and swallows any exception from interrupt.
     */
    static void interruptThread(Thread t) {
        if(t != null) {
            try { t.interrupt(); } catch(Exception ex) {}
        }
    }

    /**
     * Error toasts always show; info toasts show only when no command is pending and PTZ messages
     * are not hidden. Every call counts as user activity for the dim timer.
     */
    void toastPtz(final String strResString, boolean bIsError) {
        resetDelayDimDisplay();

        boolean bShow = bIsError;
        if(!bShow) {
            bShow = m_cmdCount == 0 && !_settings.getHidePtzMessages();
        }

        if(bShow) {
            if(m_toastPtz == null) {
                m_toastPtz = Toast.makeText(this, strResString, Toast.LENGTH_SHORT);
                // Placed at the top right so it does not cover the centre of the image.
                m_toastPtz.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
            } else {
                m_toastPtz.setText(strResString);
            }
            m_toastPtz.show();
        }
    }

    /**
     * Resolves the string resource, then follows the String overload's rules.
     */
    void toastPtz(int iResString, boolean bIsError) {
        String strResString = getString(iResString);
        toastPtz(strResString, bIsError);
    }

    /**
     * The raw getAction is compared, so only single-finger down and up match. Returning false
     * leaves the button's normal press handling in place.
     */
    class PanTouchListener implements OnTouchListener {
        PanDirection _dir;
        PanTouchListener(PanDirection dir) {
            this._dir = dir;
        }
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    doPan(ACTION_TYPE.DOWN, _dir);
                    break;
                case MotionEvent.ACTION_UP:
                    doPan(ACTION_TYPE.UP, _dir);
                    break;
            }
            return false;
        }
    }

    /**
     * Same press and release mapping as PanTouchListener, for zoom in or out.
     */
    class ZoomTouchListener implements OnTouchListener {
        CameraInterface.ZOOM _dir;
        ZoomTouchListener(CameraInterface.ZOOM dir) {
            this._dir = dir;
        }
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    doZoom(ACTION_TYPE.DOWN, _dir);
                    break;
                case MotionEvent.ACTION_UP:
                    doZoom(ACTION_TYPE.UP, _dir);
                    break;
            }
            return false;
        }
    }

    /**
     * Same press and release mapping, keyed by the extra button's index.
     */
    class ExtraTouchListener implements OnTouchListener {
        int _iButtonIndex;
        ExtraTouchListener(int iButtonIndex) {
            this._iButtonIndex = iButtonIndex;
        }
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    doExtra(ACTION_TYPE.DOWN, _iButtonIndex);
                    break;
                case MotionEvent.ACTION_UP:
                    doExtra(ACTION_TYPE.UP, _iButtonIndex);
                    break;
            }
            return false;
        }
    }

    /**
     * Audio callbacks may arrive off the main thread, so icon and toast changes are posted to it.
     * The mic icon returns to its idle image.
     */
    public void playbackFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                _uiMic.setImageResource(R.drawable.ic_volume_small);
                toastPtz(R.string.mic_failed, true);
            }
        });
    }

    /**
     * Stopping quietly only resets the mic icon, with no toast.
     */
    public void playbackStopped() {
        runOnUiThread(new Runnable() {
            public void run() {
                _uiMic.setImageResource(R.drawable.ic_volume_small);
            }
        });
    }

    /**
     * A record failure resets the record icon and shows an error toast.
     */
    public void recordFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                _uiRec.setImageResource(R.drawable.ic_vd_mic_on_small);
                toastPtz(R.string.rec_failed, true);
            }
        });
    }

    /**
     * A stopped recording only resets the record icon.
     */
    public void recordStopped() {
        runOnUiThread(new Runnable() {
            public void run() {
                _uiRec.setImageResource(R.drawable.ic_vd_mic_on_small);
            }
        });
    }

    /**
     * Recomputes the screen size and the picture size, then force-centers the cached frame, since
     * the old fit no longer matches the new shape.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        _screenWidth = display.getWidth();
        _screenHeight = display.getHeight();

        _pictureSize = new WebCamUtils.PictureSize(_screenWidth, _screenHeight);

        if(_cameraInterface != null) {
            Bitmap bitmap = LastBitmapCache.getLastBitmap(_cameraInterface.getUrlRoot());
            centerImageIfNeeded(bitmap, true);
        }

        resetDelayDimDisplay();
    }

    /**
     * Runs only for non-upgraded installs.
     */
    void startAdview() {
        if(!UpgradeUtils.isUpgraded(this)) {
            ViewGroup layoutAdmob = (ViewGroup) findViewById(R.id.layoutAdmob);
            // The ad layer is drawn in software and its children cannot take focus, so it stays
            // out of focus navigation over the viewer.
            AdUtils.setLayerType(layoutAdmob, View.LAYER_TYPE_SOFTWARE, null);
            layoutAdmob.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            // fade the ad layer in to a translucent level
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 0.65f );
            // Fades from invisible to 0.65 over one second, and setFillAfter keeps the end value.
            fadeIn.setDuration(1000);
            fadeIn.setFillAfter(true);
            layoutAdmob.startAnimation(fadeIn);


            m_adview = (AdView) findViewById(R.id.ad);

            AdRequest adRequest = new AdRequest();
            Map<String, Object> extras = new HashMap<String, Object>();
            // Banner colors are passed as six-digit hex RGB strings.
            extras.put("color_bg", "000000");
            extras.put("color_bg_top", "000000");
            extras.put("color_border", "000000");
            extras.put("color_link", "000080");
            extras.put("color_text", "FFFFFF");
            extras.put("color_url", "008000");
            adRequest.setExtras(extras);
            adRequest.setKeywords(AdUtils.getKeywords());

            m_adview.loadAd(adRequest);
        }
    }

    /**
     * Any user action restores a dimmed screen (state -1) to full alpha and its captured
     * brightness. When dimming is enabled it either refreshes the timestamp a pending timer will
     * read, or starts a new 15 second timer when none is pending.
     */
    void resetDelayDimDisplay() {
        if(_timeBeforeDimDisplay < 0) {
            _timeBeforeDimDisplay = 0;

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1.0f;
            lp.screenBrightness = _preDimScreenBrightness;
            getWindow().setAttributes(lp);
        }
        if(_settings.getDimDisplayPercent() > 0) {
            // A timer is already pending, so only the timestamp moves.
            if(_timeBeforeDimDisplay > 0) {
                _timeBeforeDimDisplay = System.currentTimeMillis();
            } else if(_timeBeforeDimDisplay == 0) {
                _timeBeforeDimDisplay = System.currentTimeMillis();

                DelayedDimDisplay timer = new DelayedDimDisplay();
                m_handler.postDelayed(timer, 15000);
            }
        }

        // The navigation-hide idle time restarts on every call, whether dimming is enabled or not.
        _timeBeforeHideStatusBar = System.currentTimeMillis();
    }

    /**
     * Checks every 15 seconds and dims after more than 30 seconds idle. Example: 70 percent gives
     * window alpha 0.3 and brightness 0.3; 100 percent gives alpha 0 and brightness floored at
     * 0.01. After dimming it stops posting; resetDelayDimDisplay starts it again.
     */
    class DelayedDimDisplay implements Runnable {

        DelayedDimDisplay() {
        }

        public void run() {
            if(System.currentTimeMillis() - _timeBeforeDimDisplay > 30000) {
                _timeBeforeDimDisplay = -1;

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = (100 - _settings.getDimDisplayPercent()) / 100.0f;

                // Captured only on the first dim, so the value restored is the one from before any
                // dimming.
                if(_preDimScreenBrightness == 0.0f) {
                    _preDimScreenBrightness = lp.screenBrightness;
                }
                float fBrightness = Math.max((100 - _settings.getDimDisplayPercent()) / 100.0f , 0.01f);
                lp.screenBrightness = fBrightness;

                getWindow().setAttributes(lp);

            } else {
                DelayedDimDisplay timer = new DelayedDimDisplay();
                m_handler.postDelayed(timer, 15000);
            }
        }
    }

    /**
     * Runs every 10 seconds and hides the navigation bar only when the top controls are hidden and
     * more than 10 seconds passed since the last user action. It always posts itself again, until
     * onDestroy removes it.
     */
    class DelayedHideStatusBar implements Runnable {

        DelayedHideStatusBar() {
        }

        public void run() {
            long lDuration = System.currentTimeMillis() - _timeBeforeHideStatusBar;
            if(lDuration > 10000 && _layoutTop.getVisibility() != View.VISIBLE) {

                ViewUtils.setSystemUiVisibility(getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                // Restarting the timestamp spaces the next hide at least 10 seconds after this
                // one.
                _timeBeforeHideStatusBar = System.currentTimeMillis();
            }

            DelayedHideStatusBar timer = new DelayedHideStatusBar();
            m_handler.postDelayed(timer, 10000);
        }
    }
}

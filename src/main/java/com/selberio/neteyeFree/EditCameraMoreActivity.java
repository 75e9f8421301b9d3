/*
 * Edits per-camera display and control options of a CameraRow handed over through a static field,
 * and writes every change straight into that row. createIntent must run before the activity
 * starts, because onCreate reads _row and its type to look up the camera provider. Each checkbox
 * mirrors one bit of the row's options, is written on every toggle, and is disabled when the
 * provider lacks the capability that option depends on. The rotation spinner is read from
 * bitOptions on create and written back only in onPause, which also ends the activity.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.List;

public class EditCameraMoreActivity extends Activity {
  private static final String TAG = EditCameraMoreActivity.class.getSimpleName();

  /**
   * Shared by every instance, and still set after the activity ends. createIntent stores the
   * caller's own object here, so edits reach the caller without a result intent.
   */
  static CameraRow _row;

  /**
   * The returned intent carries no extras; the row travels only through _row, so a second call
   * before this activity runs replaces the row it will edit.
   */
  public static Intent createIntent(Context context, CameraRow row) {
    Intent i = new Intent(context, EditCameraMoreActivity.class);
    _row = row;
    return i;
  }

  Spinner selectRotateImage;
  CheckBox cbMirrorImage;
  CheckBox cbInvertPan, cbInvertTilt, cbInvertRelay, cbPulseRelayOn, cbPreferQuality, cbRemoveBottomHalf;
  CheckBox cbFullDuplexAudio;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_camera_more);

    getIntent();

    // Requires _row to be non-null, or onCreate fails here.
    CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(_row.type);

    selectRotateImage = (Spinner) findViewById(R.id.rotate_image);
    List<SpinnerUtils.Option<Integer>> widgetRotateImage;
    {
      // Labels and values come from two parallel string-array resources and are turned into typed
      // Integer options.
      widgetRotateImage = SpinnerUtils.loadSpinnerOptions(this, R.array.rotation_entries, R.array.rotation_values,
          Integer.class);
    }
    ArrayAdapter<SpinnerUtils.Option<Integer>> adapter = new ArrayAdapter<SpinnerUtils.Option<Integer>>(this,
        android.R.layout.simple_spinner_item, widgetRotateImage);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    selectRotateImage.setAdapter(adapter);

    // Preselects the spinner entry whose value equals the rotation decoded from bitOptions.
    SpinnerUtils.selectSpinnerValue(selectRotateImage, PerCameraBitOptions.getRotateOption(_row.bitOptions));

    cbMirrorImage = (CheckBox) findViewById(R.id.mirror_image);
    // The checked state is set before the listener is attached, so loading the stored bit does not
    // write it back. The same bit value is read here and written in the listener.
    cbMirrorImage.setChecked(_row.isOptionSet(512));
    cbMirrorImage.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(512, isChecked);
      }
    });

    // PTZ capability gates the pan/tilt inversion
    cbInvertPan = (CheckBox) findViewById(R.id.invertPan);
    cbInvertPan.setChecked(_row.isOptionSet(1));
    cbInvertPan.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(1, isChecked);
      }
    });
    // A disabled box still shows the stored bit; only user changes are blocked.
    if (!provider.hasCapability(8))
      cbInvertPan.setEnabled(false);

    cbInvertTilt = (CheckBox) findViewById(R.id.invertTilt);
    cbInvertTilt.setChecked(_row.isOptionSet(2));
    cbInvertTilt.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(2, isChecked);
      }
    });
    if (!provider.hasCapability(8))
      cbInvertTilt.setEnabled(false);

    // relay output capability gates the relay options
    cbInvertRelay = (CheckBox) findViewById(R.id.invertRelay);
    cbInvertRelay.setChecked(_row.isOptionSet(8));
    cbInvertRelay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(8, isChecked);
      }
    });
    if (!provider.hasCapability(512))
      cbInvertRelay.setEnabled(false);

    cbPulseRelayOn = (CheckBox) findViewById(R.id.pulseRelayOn);
    cbPulseRelayOn.setChecked(_row.isOptionSet(16));
    cbPulseRelayOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(16, isChecked);
      }
    });
    if (!provider.hasCapability(512))
      cbPulseRelayOn.setEnabled(false);

    // No capability check here, so this option is always editable.
    cbPreferQuality = (CheckBox) findViewById(R.id.preferQuality);
    cbPreferQuality.setChecked(_row.isOptionSet(32));
    cbPreferQuality.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(32, isChecked);
      }
    });

    cbRemoveBottomHalf = (CheckBox) findViewById(R.id.removeBottomHalf);
    cbRemoveBottomHalf.setChecked(_row.isOptionSet(64));
    cbRemoveBottomHalf.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(64, isChecked);
      }
    });

    // full duplex needs both audio playback and audio sending
    cbFullDuplexAudio = (CheckBox) findViewById(R.id.fullDuplexAudio);
    cbFullDuplexAudio.setChecked(_row.isOptionSet(128));
    cbFullDuplexAudio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _row.setOption(128, isChecked);
      }
    });
    // The box stays enabled only when the provider reports both capabilities.
    if (!provider.hasCapability(4096)
        || !provider.hasCapability(16384))
      cbFullDuplexAudio.setEnabled(false);

    Button btnBack = (Button) findViewById(R.id.btnBack);
    btnBack.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Back only finishes: checkbox edits are already in _row, and onPause stores the rotation.
        finish();
      }

    });

  }

  @Override
  protected void onPause() {
    super.onPause();

    // Rotation is saved here rather than on each spinner change, so it is stored on every way of
    // leaving the screen.
    int iRotate = (Integer) SpinnerUtils.getSpinnerValue(selectRotateImage);
    // setRotateOption returns the updated bit set, which replaces bitOptions; the checkbox bits
    // written earlier are part of the value passed in.
    _row.bitOptions = PerCameraBitOptions.setRotateOption(_row.bitOptions, iRotate);

    // Every pause finishes the activity, so returning to the app never lands back on this screen.
    finish();
  }

}

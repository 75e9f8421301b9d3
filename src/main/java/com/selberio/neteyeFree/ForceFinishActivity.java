/*
 * Finishes the activity on every pause except a pause caused by its own startActivity or
 * startActivityForResult; onResume arms the rule again. isFinishing also reports true whenever the
 * flag is armed.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.content.Intent;

/*
 * Activity that finishes itself when paused, unless it has just started a
 * child activity.
 */

public class ForceFinishActivity extends Activity {
  volatile boolean _bIsPaused;
  private boolean _bDestroyOnPause = true;

  @Override
  protected void onPause() {
    super.onPause();

    _bIsPaused = true;

    if (_bDestroyOnPause)
      finish();
  }

  @Override
  protected void onResume() {
    super.onResume();

    _bIsPaused = false;
    _bDestroyOnPause = true;
  }

  @Override
  public void finish() {
    _bDestroyOnPause = true;
    super.finish();
  }

  @Override
  public void startActivity(Intent intent) {
    // Disarms the flag so the pause caused by opening the child leaves this activity alive.
    _bDestroyOnPause = false;
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    _bDestroyOnPause = false;
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public boolean isFinishing() {
    return (_bDestroyOnPause || super.isFinishing());
  }

}

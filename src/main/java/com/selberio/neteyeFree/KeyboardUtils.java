/*
 * Synthesizes key input. toggleMenu opens or closes the options panel with a made-up menu key-down
 * event. sendKeyPress posts a down event and then an up event to the UI thread, so it can be
 * called from any thread.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;

public class KeyboardUtils {

  public static void toggleMenu(final Activity activity) {
    KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
    activity.getWindow().togglePanel(Window.FEATURE_OPTIONS_PANEL, ke);
  }

  public static void sendKeyPress(final Activity activity, final int keyCode) {
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        KeyEvent backEvtDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        KeyEvent backEvtUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);

        activity.dispatchKeyEvent(backEvtDown);
        activity.dispatchKeyEvent(backEvtUp);
      }

    });

  }
}

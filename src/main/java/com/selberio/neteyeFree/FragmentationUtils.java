/*
 * Decides once per process whether the app can exit when launched after its first run, caching the
 * answer in a static Boolean that a model check or the resume/pause timing can set.
 */
package com.selberio.neteyeFree;

import android.os.Build;

public class FragmentationUtils {
  static Boolean g_bAppCanExitWhenLaunchedAfterInitialRun;
  static long g_lAppCanExitWhenLaunchedAfterInitialRun;

  // VS920 models are always treated as able to exit when launched after the
  // initial run; other devices are detected by a pause within one second of
  // resume
  public static boolean isAppCanExitWhenLaunchedAfterInitialRun() {
    if (g_bAppCanExitWhenLaunchedAfterInitialRun != null)
      return g_bAppCanExitWhenLaunchedAfterInitialRun;

    g_bAppCanExitWhenLaunchedAfterInitialRun = false;
    {
      String strModel = Build.MODEL;
      if (strModel != null && strModel.startsWith("VS920"))
        g_bAppCanExitWhenLaunchedAfterInitialRun = true;
    }
    return g_bAppCanExitWhenLaunchedAfterInitialRun;
  }

  public static void detectAppCanExitWhenLaunchedAfterInitialRunOnResume() {
    g_lAppCanExitWhenLaunchedAfterInitialRun = System.currentTimeMillis();
  }

  public static void detectAppCanExitWhenLaunchedAfterInitialRunOnPause() {
    // Resume at 5000 ms and pause at 5600 ms gives 600 < 1000, so the flag turns true; with no
    // prior resume the stored time is 0 and the gap is far larger.
    if (System.currentTimeMillis() - g_lAppCanExitWhenLaunchedAfterInitialRun < 1000) {
      g_bAppCanExitWhenLaunchedAfterInitialRun = true;
    }
  }
}

/*
 * Builds a new dialog on every call. bHasHome enables or disables the home button, and bHasPresets
 * does the same for all twenty numbered buttons as a group. Every click dismisses the dialog and
 * then reports once; closing it any other way reports nothing, since no cancel listener is set.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

/**
 * Asks for a preset: the home button answers 0, the numbered buttons answer their number.
 */
public class PresetDialog {
	public interface CallbackInterface {
		void notifyPreset(int iPreset);
	}

	/**
	 * Index i holds the button for preset i + 1, so this order must follow p1 to p20.
	 */
	static final int[] PRESET_IDS = new int[] {
		R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5, R.id.p6, R.id.p7, R.id.p8, R.id.p9, R.id.p10,
		R.id.p11, R.id.p12, R.id.p13, R.id.p14, R.id.p15, R.id.p16, R.id.p17, R.id.p18, R.id.p19, R.id.p20,
	};

	public static void askPresetDialog(Activity activity, String strTitle, boolean bHasHome, boolean bHasPresets, final CallbackInterface callback) {
		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(strTitle);
		dialog.setContentView(R.layout.preset_dialog);

		Button btnHome = (Button) dialog.findViewById(R.id.home);
		btnHome.setEnabled(bHasHome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				callback.notifyPreset(0);
			}
		});

		for (int i = 0; i < PRESET_IDS.length; i++) {
			// Copied on each pass into a final local for the listener: index 0 reports 1 and index
			// 19 reports 20.
			final int iPreset = i + 1;
			Button btn = (Button) dialog.findViewById(PRESET_IDS[i]);
			btn.setEnabled(bHasPresets);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					callback.notifyPreset(iPreset);
				}
			});
		}

		dialog.show();
	}
}

package com.selberio.neteyeFree;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for spinners.
 */
public class SpinnerUtils {

	public static class Option<Value> {

		public String label;
		public Value value;

		public Option(String label, Value value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof Option && value.equals(((Option)other).value);
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Names and values come from a XML resource, e.g.:
	 * <code>
	<resources>

	    <string-array name="s_intervals">
	        <item>1 seconds</item>
	        <item>2 seconds</item>
	        <item>3 seconds</item>
	        <item>4 seconds</item>
	        <item>5 seconds*</item>
	        <item>10 seconds</item>
	        <item>15 seconds</item>
	        <item>20 seconds</item>
	        <item>25 seconds</item>
	        <item>30 seconds</item>
	        <item>0 seconds</item>
	    </string-array>

	    <string-array name="s_intervals_val">
	        <item>1000</item>
	        <item>2000</item>
	        <item>3000</item>
	        <item>4000</item>
	        <item>5000</item>
	        <item>10000</item>
	        <item>15000</item>
	        <item>20000</item>
	        <item>25000</item>
	        <item>30000</item>
	        <item>0</item>
	    </string-array>

	</resources>
	 * </code>
	 * @param <Value>
	 * @param iResLabels
	 * @param iResValues
	 * @param clzValue
	 * @return array of Option instances that can be used directly with a SpinnerAdapter.
	 */
	public static <Value>List<Option<Value>> loadSpinnerOptions(Context context, int iResLabels, int iResValues, Class<Value> clzValue) {
		List<Option<Value>> output = new ArrayList<Option<Value>>();

		String[] entries = context.getResources().getStringArray(iResLabels);
		String[] values = context.getResources().getStringArray(iResValues);

		for (int i=0; i<entries.length; i++) {
			String label = entries[i];

			Object o;
			if (clzValue.equals(Integer.class)) {
				o = Integer.valueOf(values[i]);
			} else {
				o = values[i];
			}

			Option<Value> option = new Option<Value>(label, (Value)o);
			output.add(option);
		}
		return output;
	}

	public static int selectSpinnerOption(Spinner spinner, Option key) {
		int nOutput = -1;
		int nLength = spinner.getCount();
		for (int i = 0 ; i < nLength ; ++i) {
			Option so = (Option)spinner.getItemAtPosition(i);
			if (so.equals(key)) {
				nOutput = i;
				spinner.setSelection(nOutput, true);
				break;
			}
		}
		return nOutput;
	}

	public static <Value>int selectSpinnerValue(Spinner spinner, Value key) {
		int nOutput = -1;
		int nLength = spinner.getCount();
		for (int i = 0 ; i < nLength ; ++i) {
			Option<Value> so = (Option<Value>)spinner.getItemAtPosition(i);
			if (so.value.equals(key)) {
				nOutput = i;
				spinner.setSelection(nOutput, true);
				break;
			}
		}
		return nOutput;
	}

	public static String getSpinnerLabel(Spinner spinner) {
		String s = null;
		Option option = (Option)spinner.getSelectedItem();
		if (option != null) {
			s = option.label;
		}
		return s;
	}

	public static <Value>Value getSpinnerValue(Spinner spinner) {
		Value output = null;

		Option<Value> option = (Option<Value>)spinner.getSelectedItem();
		if (option != null) {
			output = option.value;
		}
		return output;
	}
}

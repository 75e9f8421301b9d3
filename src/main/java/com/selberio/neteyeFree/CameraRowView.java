/*
 * A list row that ties a camera id to its child views, finding each child by id on first request
 * and caching it. Checked state goes to the CheckedTextView with id name, so Checkable handling by
 * the list works through it. The separate enabled checkbox writes its state to the database
 * through the owning activity.
 */
package com.selberio.neteyeFree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

//------------------------------------------------------------------------------
public class CameraRowView extends LinearLayout implements Checkable {
	
	CamerasActivity _ctx;
	int _idCamera;
	CheckBox _cbEnabled;
	TextView _tvName;
	TextView _tvGroup;
	CheckedTextView _ctvName;
	
	public CameraRowView(Context context) {
		super(context);
	}
	
	public CameraRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must run before the checkbox is clicked, since the click listener reads both fields.
	 */
	public void setRowInfo(CamerasActivity ctx, int camId) {
		_ctx = ctx;
		_idCamera = camId;
	}
	
	public int getCameraId() {
		return(_idCamera);
	}
	
	public CheckBox getCheckBox() {
		if (_cbEnabled == null) {
			_cbEnabled = (CheckBox)findViewById(R.id.enabled);
			// The listener is attached only when this getter first finds the checkbox, so a
			// checkbox never reached through it has no listener.
			_cbEnabled.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean bEnabled = _cbEnabled.isChecked();
					// Uses the id held at click time, so a row reused for another camera saves to
					// the id set last.
					_ctx.setCameraEnabledInDb(_idCamera, bEnabled);
				}
				
			});
		}
		
		return(_cbEnabled);
	}
	
	public TextView getNameTextView() {
		if (_tvName == null) {
			_tvName = (TextView)findViewById(R.id.realName);
		}
		
		return(_tvName);
	}
	
	public TextView getGroupTextView() {
		if (_tvGroup == null) {
			_tvGroup = (TextView)findViewById(R.id.group);
		}
		
		return(_tvGroup);
	}
	
	public CheckedTextView getSelector() { 
		if (_ctvName == null) {
			_ctvName = (CheckedTextView) findViewById(R.id.name);
		}
		
		return(_ctvName);
	}
	
	public boolean isChecked() {
		return getSelector().isChecked();
	}
	
	public void setChecked(boolean checked) {
		getSelector().setChecked(checked);
	}
	
	public void toggle() {
		getSelector().toggle();
	}
}
//------------------------------------------------------------------------------

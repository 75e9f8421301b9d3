/*
 * Draws a grey box labelled Ad, measured at 320 by 50 dp, once loadAd gets a non-null request.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for the old ad SDK's banner view (that SDK is served by no registry here): once an ad
 * is asked for, it shows a plain placeholder box where the ad would be; no ad server is asked.
 */
public class AdView extends View {
	AdRequest _request;
	Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		_request = request;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec), resolveSize((int) (50 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_request == null)
			return;
		_paint.setColor(Color.rgb(0x40, 0x40, 0x40));
		canvas.drawRect(0, 0, getWidth(), getHeight(), _paint);
		_paint.setColor(Color.WHITE);
		_paint.setTextSize(getHeight() / 3f);
		_paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.6f, _paint);
	}
}

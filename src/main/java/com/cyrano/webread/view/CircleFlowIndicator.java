/*
 * Draws count white dots in a row centred in the view, filling the dot at current and outlining
 * the rest. setPosition stores both values and redraws, and a current outside 0..count-1 leaves
 * every dot outlined.
 */
package com.cyrano.webread.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 轮播图下方的圆点，每项一个，当前项实心
 */
public class CircleFlowIndicator extends View {
	private int current;
	private int count;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
	}

	public void setPosition(int current, int count) {
		this.current = current;
		this.count = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 3f;
		// Each dot gets a slot three radii wide. For example, height 30, width 300 and count 3
		// give radius 10 and centres at 120, 150 and 180.
		float left = (getWidth() - count * radius * 3) / 2 + radius * 1.5f;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(left + i * radius * 3, getHeight() / 2f, radius, paint);
		}
	}
}

/*
 * Shows one adapter item at a time as its only child. It moves by one item on a swipe wider than a
 * fifth of its width, or on each tick of the self-reposting timer, and tells the indicator which
 * dot to fill. Nothing is shown until setAdapter is called.
 */
package com.cyrano.webread.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * 轮播图：一次显示适配器的一项，计时器运行时每隔timeSpan毫秒切到下一项，跟随横向滑动，
 * 并把当前位置告诉指示器
 */
public class ViewFlow extends FrameLayout {
	private Adapter adapter;
	private int position;
	private int sideBuffer = 1;
	private long timeSpan = 3000;
	private CircleFlowIndicator indicator;
	private float downX;
	private Handler handler = new Handler();
	/**
	 * Re-posts itself after each step, so it keeps running until stopAutoFlowTimer removes it.
	 */
	private Runnable flowRunnable = new Runnable() {
		@Override
		public void run() {
			setSelection(position + 1);
			handler.postDelayed(this, timeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		this.adapter = adapter;
		setSelection(initialPosition);
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		this.indicator = indicator;
	}

	/**
	 * 实际的项数，指示器显示这么多个圆点
	 */
	public void setmSideBuffer(int sideBuffer) {
		this.sideBuffer = sideBuffer;
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void setSelection(int position) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		// Positions are clamped, not wrapped: with 5 items, 6 becomes 4 and -1 becomes 0. At the
		// last item the timer keeps reselecting that item.
		this.position = Math.max(0, Math.min(position, adapter.getCount() - 1));
		View old = getChildCount() > 0 ? getChildAt(0) : null;
		// The current child is passed as convertView, and it is swapped only if the adapter
		// returns a different view.
		View view = adapter.getView(this.position, old, this);
		if (view != old) {
			removeAllViews();
			addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (indicator != null) {
			// sideBuffer must be at least 1. For example, with 3 dots, position 7 fills dot 1.
			indicator.setPosition(this.position % sideBuffer, sideBuffer);
		}
	}

	public void startAutoFlowTimer() {
		// Removing the pending runnable first keeps a second start from running two chains at
		// double speed.
		handler.removeCallbacks(flowRunnable);
		handler.postDelayed(flowRunnable, timeSpan);
	}

	public void stopAutoFlowTimer() {
		handler.removeCallbacks(flowRunnable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			if (Math.abs(dx) > getWidth() / 5) {
				setSelection(dx < 0 ? position + 1 : position - 1);
			}
		}
		return true;
	}
}

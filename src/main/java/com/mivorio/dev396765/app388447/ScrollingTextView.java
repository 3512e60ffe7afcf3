/*
 * TextView that always reports itself focused and ignores focus loss, so focus-dependent behaviour
 * such as marquee scrolling keeps running without real focus.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(final Context context) {
		super(context);
	}
	
	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(final Context context, final AttributeSet attrs, 
            final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// Reporting focus regardless of the real state lets the marquee run even when another view
		// holds focus.
		return true;
	}

	@Override
	protected void onFocusChanged(
            final boolean focused,
            final int direction,
            final Rect previouslyFocusedRect) {
		// Only focus gains are forwarded; dropping losses here and in onWindowFocusChanged stops
		// TextView from reacting to losing focus.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}

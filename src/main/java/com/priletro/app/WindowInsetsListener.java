/*
 * Passes each inset dispatch straight to MainActivity.applyPageInsets and returns its result, so
 * that method decides which insets are consumed and which reach child views.
 */
package com.priletro.app;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener
{
	@Override
	public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
	{
		return MainActivity.applyPageInsets(view, insets);
	}
}

/*
 * One-shot global layout listener for MaterialTabs that sets the tabs' side padding from w and x,
 * fills E when it is 0, stores j's current item in l with m at zero, and passes l to the tabs' own
 * methods.
 */
package io.karim;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	final MaterialTabs a;

	FirstLayoutListener(MaterialTabs tabs)
	{
		this.a = tabs;
	}

	@SuppressWarnings({"deprecation", "MagicConstant"})
	public void onGlobalLayout()
	{
		View firstTab = this.a.i.getChildAt(0);
		// Removing itself first makes this run on the first layout only; API levels below 16 only
		// offer the older method name.
		if (Build.VERSION.SDK_INT < 16)
			this.a.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		else
			this.a.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		// Pad both sides so that the first tab is centered
		if (this.a.A)
		{
			// Example: a 1080-wide MaterialTabs with a 200-wide first child gives 540 - 100 = 440
			// on each side.
			int halfTabWidth = firstTab.getWidth() / 2;
			int padding = this.a.getWidth() / 2 - halfTabWidth;
			this.a.x = padding;
			this.a.w = padding;
		}
		this.a.setPadding(this.a.w, this.a.getPaddingTop(), this.a.x, this.a.getPaddingBottom());
		if (this.a.E == 0)
			this.a.E = (this.a.getWidth() / 2 - this.a.w);
		this.a.l = this.a.j.getCurrentItem();
		this.a.m = 0.0F;
		this.a.a(this.a.l, 0);
		MaterialTabs.access$5600(this.a, this.a.l);
	}
}

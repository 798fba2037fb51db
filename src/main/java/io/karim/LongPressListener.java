/*
 * Gesture listener for MaterialRippleLayout that resets B on every down event and, on a long
 * press, stores in B whether p's performLongClick handled it.
 */
package io.karim;

import android.view.GestureDetector;
import android.view.MotionEvent;

class LongPressListener extends GestureDetector.SimpleOnGestureListener
{
	final MaterialRippleLayout a;

	LongPressListener(MaterialRippleLayout layout)
	{
		this.a = layout;
	}

	public boolean onDown(MotionEvent event)
	{
		this.a.B = false;
		return super.onDown(event);
	}

	public void onLongPress(MotionEvent event)
	{
		this.a.B = this.a.p.performLongClick();
		// Only a handled long click goes on to access$2000 with null and then c().
		if (this.a.B)
		{
			MaterialRippleLayout.access$2000(this.a, null);
			this.a.c();
		}
	}
}

/*
 * Runs when a ripple animation ends: unless k_2 is set it resets the radius to zero and the ripple
 * alpha to h, runs the end action only when non-null with i true, then unpresses p and clears the
 * background.
 */
package io.karim;

import android.graphics.Color;

class RippleEndListener extends com.nineoldandroids.animation.AnimatorListenerAdapter
{
	final MaterialRippleLayout b;
	final Runnable a;

	RippleEndListener(MaterialRippleLayout materialRippleLayout, Runnable endAction)
	{
		this.b = materialRippleLayout;
		this.a = endAction;
	}

	@Override
	public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
	{
		if (!this.b.k_2)
		{
			this.b.setRadius(0.0F);
			this.b.setRippleAlphaInt(this.b.h);
		}
		if ((this.a != null) && (this.b.i))
			this.a.run();
		this.b.p.setPressed(false);
		this.b.setBackgroundColor(Color.TRANSPARENT);
	}
}

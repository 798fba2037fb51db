/*
 * Runnable that calls setPressed(false) on member p of the MaterialRippleLayout it was built with.
 */
package io.karim;

class ClearPressedRunnable implements Runnable
{
	final MaterialRippleLayout a;

	ClearPressedRunnable(MaterialRippleLayout materialRippleLayout)
	{
		this.a = materialRippleLayout;
	}

	public void run()
	{
		this.a.p.setPressed(false);
	}
}

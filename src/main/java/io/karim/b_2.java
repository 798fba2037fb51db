package io.karim;

/**
 * When run, this clears the pressed state of a.p.
 */
class b_2 implements Runnable
{
	final MaterialRippleLayout a;

	b_2(MaterialRippleLayout materialRippleLayout)
	{
		this.a = materialRippleLayout;
	}

	public void run()
	{
		this.a.p.setPressed(false);
	}
}

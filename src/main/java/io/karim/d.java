package io.karim;

/**
 * Reads and writes the integer alpha of the layout passed in. A null value fails when it is
 * unboxed.
 */
class d extends b.d.b.c_2<MaterialRippleLayout, Integer>
{
	final MaterialRippleLayout c;

	d(MaterialRippleLayout materialRippleLayout, Class valueType, String name)
	{
		super(valueType, name);
		this.c = materialRippleLayout;
	}

	@Override
	public Integer a(MaterialRippleLayout layout)
	{
		return Integer.valueOf(layout.getRippleAlphaInt());
	}

	@Override
	public void a(MaterialRippleLayout layout, Integer alpha)
	{
		layout.setRippleAlphaInt(alpha.intValue());
	}
}

/*
 * Animatable Integer property over getRippleAlphaInt and setRippleAlphaInt of the layout passed to
 * each call, boxing and unboxing between int and Integer.
 */
package io.karim;

class RippleAlphaProperty extends com.nineoldandroids.util.Property<MaterialRippleLayout, Integer>
{
	final MaterialRippleLayout c;

	RippleAlphaProperty(MaterialRippleLayout materialRippleLayout, Class valueType, String name)
	{
		super(valueType, name);
		this.c = materialRippleLayout;
	}

	@Override
	public Integer get(MaterialRippleLayout layout)
	{
		return Integer.valueOf(layout.getRippleAlphaInt());
	}

	@Override
	public void set(MaterialRippleLayout layout, Integer alpha)
	{
		layout.setRippleAlphaInt(alpha.intValue());
	}
}

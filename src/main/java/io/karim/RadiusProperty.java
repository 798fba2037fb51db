/*
 * Animatable Float property that reads and writes a MaterialRippleLayout's radius through
 * getRadius and setRadius, acting on the layout passed to each call rather than the stored one.
 */
package io.karim;

class RadiusProperty extends com.nineoldandroids.util.Property<MaterialRippleLayout, Float>
{
	final MaterialRippleLayout c;

	RadiusProperty(MaterialRippleLayout materialRippleLayout, Class valueType, String name)
	{
		super(valueType, name);
		this.c = materialRippleLayout;
	}

	@Override
	public Float get(MaterialRippleLayout layout)
	{
		return layout.getRadius();
	}

	@Override
	public void set(MaterialRippleLayout layout, Float radius)
	{
		layout.setRadius(radius.floatValue());
	}
}

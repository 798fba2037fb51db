/*
 * Animates a view's layout width and height linearly from the size it had at construction to the
 * given target. On each frame it writes the layout params and requests a new layout.
 */
package com.prinevia.zips.ui.activitymonitor;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{
	private final View view;
	/**
	 * Start sizes come from getWidth/getHeight in the constructor, so a view that has not been
	 * laid out yet starts from 0.
	 */
	private final int endWidth, startWidth, endHeight, startHeight;

	public ResizeAnimation( View view, int newWidth, int newHeight, long duration )
	{
		this.view = view;
		this.endWidth = newWidth;
		this.startWidth = view.getWidth( );

		this.endHeight = newHeight;
		this.startHeight = view.getHeight( );

		setDuration( duration );
	}

	@Override
	protected void applyTransformation( float interpolatedTime, Transformation transformation )
	{
		// For example, start 100, end 300 and interpolated time 0.5 give 200; the int cast
		// truncates fractions.
		final int newWidth = (int) ( startWidth + ( endWidth - startWidth ) * interpolatedTime );
		final int newHeight = (int) ( startHeight + ( endHeight - startHeight ) * interpolatedTime );

		view.getLayoutParams( ).width = newWidth;
		view.getLayoutParams( ).height = newHeight;
		view.requestLayout( );
	}

	@Override
	public void initialize( int width, int height, int parentWidth, int parentHeight )
	{
		super.initialize( width, height, parentWidth, parentHeight );
	}

	/**
	 * Returning true tells the animation framework that this animation changes the view's bounds.
	 */
	@Override
	public boolean willChangeBounds( )
	{
		return true;
	}
}

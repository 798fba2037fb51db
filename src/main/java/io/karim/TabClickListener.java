/*
 * Click listener for one tab position of MaterialTabs: it calls f.onTabSelected when f exists,
 * then moves j to this position after passing the previously current child of i to access$5100,
 * or, if already current, calls g.onTabReselected.
 */
package io.karim;

import android.view.View;

class TabClickListener implements View.OnClickListener
{
	final MaterialTabs b;
	final int a;

	TabClickListener(MaterialTabs tabs, int position)
	{
		this.b = tabs;
		this.a = position;
	}

	public void onClick(View view)
	{
		if (this.b.f != null)
			this.b.f.onTabSelected(this.a);
		if (this.b.j.getCurrentItem() != this.a)
		{
			View currentTab = this.b.i.getChildAt(this.b.j.getCurrentItem());
			MaterialTabs.access$5100(this.b, currentTab);
			this.b.j.setCurrentItem(this.a);
			return;
		}
		if (this.b.g != null)
			this.b.g.onTabReselected(this.a);
	}
}

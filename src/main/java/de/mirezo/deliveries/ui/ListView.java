/*
 * Subclasses the platform ListView so that each constructor turns on nested scrolling on API 21
 * and later, and a request to become GONE is dropped while the list has no items.
 */
package de.mirezo.deliveries.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView
{
	public ListView(final Context context)
	{
		super(context);
		initNestedScrolling();
	}

	public ListView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initNestedScrolling();
	}

	public ListView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		initNestedScrolling();
	}

	@TargetApi(21)
	public ListView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initNestedScrolling();
	}

	private void initNestedScrolling()
	{
		// View gained setNestedScrollingEnabled in API 21, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= 21)
			setNestedScrollingEnabled(true);
	}

	/**
	 * VISIBLE and INVISIBLE always pass through, but with a count of 0, GONE leaves the current
	 * visibility unchanged.
	 */
	@Override
	public void setVisibility(final int v)
	{
		// An empty list ignores requests to become GONE
		if (v != GONE || getCount() != 0)
			super.setVisibility(v);
	}
}

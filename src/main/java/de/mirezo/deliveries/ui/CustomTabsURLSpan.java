/*
 * A link span whose click opens its URL through ResourceText.open with the clicked view's context.
 */
package de.mirezo.deliveries.ui;

import android.text.style.URLSpan;
import android.view.View;

import helpers.ResourceText;

public class CustomTabsURLSpan extends URLSpan {

	public CustomTabsURLSpan(final String url) {
		super(url);
	}

	@Override
	public void onClick(View widget) {
		ResourceText.open(widget.getContext(), getURL());
	}
}

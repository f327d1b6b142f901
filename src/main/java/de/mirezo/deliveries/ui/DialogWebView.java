/*
 * A WebView that applies the same scrolling, focus, JavaScript and zoom settings from every
 * constructor, whether it is built in code or inflated from layout XML.
 */
package de.mirezo.deliveries.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class DialogWebView extends WebView
{
	public DialogWebView(final Context pContext)
	{
		super(pContext);
		configure();
	}

	public DialogWebView(final Context pContext, final AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		configure();
	}

	public DialogWebView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
		configure();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configure()
	{
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setFocusable(true);
		setFocusableInTouchMode(true);

		final WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Built-in zoom keeps pinch zooming, while this hides the on-screen zoom buttons.
		webSettings.setDisplayZoomControls(false);
	}

	/**
	 * Reporting itself as a text editor lets the system show the soft keyboard for input fields in
	 * the page.
	 */
	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}
}

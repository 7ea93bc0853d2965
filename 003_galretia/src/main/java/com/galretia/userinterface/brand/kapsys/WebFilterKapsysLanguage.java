/*
 * Browser filter that sends the start URL back to the browser with the language parameter
 * appended, and lets every other URL pass unchanged.
 */
package com.galretia.userinterface.brand.kapsys;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.userinterface.webbrowser.WebBrowserUI;
import com.galretia.userinterface.webbrowser.filters.IWebFilter;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Appends the language parameter to the start URL of the browser.
 */
public final class WebFilterKapsysLanguage implements IWebFilter {
	/**
	 * Set through setBrowserUI, and it must be set before isMatchURL or executeBefore run, since
	 * both read its start URL.
	 */
	private WebBrowserUI browser;

	@Override
	public void setFirstUse(boolean first) {
	}
	
	@Override
	public boolean isMatchURL(String url) {
		return url.equals(browser.getStartURL());
	}

	@Override
	public boolean executeBefore(Shell parent, String url) {
		if (!isMatchURL(url)) return true;
		
		// The separator is '&' when the URL already has a query and '?' otherwise.
		String answer = "?";
		if (url.contains("?")) {
			answer = "&";
		}
		String newUrl = url + answer + KapsysUtils.getLanguageParameter();
		browser.getBrowser().setUrl(newUrl);
		// The new URL no longer equals the start URL, so when it comes back through this filter it
		// passes unchanged.
		return false;
	}

	@Override
	public boolean executeAfter(Shell parent, String url) {
		return true;
	}
	
	@Override
	public boolean titleChanged(Shell parent, String title) {
		return true;
	}

	@Override
	public void setBrowserUI(WebBrowserUI browser) {
		this.browser = browser;
	}
	
	@Override
	public void setParam(String param) {
	}

	@Override
	public boolean createToolbarItems(ToolBar toolBar) {
		return false;
	}
}

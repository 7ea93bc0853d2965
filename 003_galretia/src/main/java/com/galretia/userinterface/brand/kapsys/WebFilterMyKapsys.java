/*
 * Browser filter that replaces the start URL with an authenticated address built from the device
 * identifier and the current password. If any prerequisite is missing (ready device, configured
 * server, data directory, identifier, password or digest), it falls back to the start URL with
 * only the language parameter. On first use, or after a language change, it sends the browser to
 * the server's login page; otherwise it appends the id to the start URL.
 */
package com.galretia.userinterface.brand.kapsys;

import com.galretia.datadispatcher.brand.kapsys.KapsysUtils;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.webbrowser.WebBrowserUI;
import com.galretia.userinterface.webbrowser.filters.IWebFilter;
import com.galretia.utils.Base64;
import com.galretia.utils.FileHelper;
import com.galretia.utils.UIProperties;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public final class WebFilterMyKapsys implements IWebFilter {
	private WebBrowserUI browser;
	/**
	 * Starts true and is cleared after the first login navigation; setFirstUse can set it again to
	 * force another login.
	 */
	private boolean firstUse = true;
	/**
	 * Language parameter of the last handled navigation, where a change triggers a fresh login.
	 */
	private String previousLanguage = null;
	
	public WebFilterMyKapsys() {
	}

	@Override
	public void setFirstUse(boolean first) {
		this.firstUse = first;
	}	
	
	@Override
	public boolean isMatchURL(String url) {
		return url.equals(browser.getStartURL());
	}

	@Override
	public boolean executeBefore(Shell parent, String url) {
		if (!isMatchURL(url)) return true;
		
		String strLanguage = "?";
		if (url.contains("?")) {
			strLanguage = "&";
		}
		// Fallback URL used whenever one of the prerequisites below is missing.
		String languageUrl = url + strLanguage + KapsysUtils.getLanguageParameter();

		DeviceInstance di = browser.getTopUI().getCurrentDeviceInstance();
		if (di == null || !di.isReadyToSynchronize()) {
			this.browser.getBrowser().setUrl(languageUrl);
			return false;
		}

		// Get kapserver url
		String kapserver = UIProperties.getInstance().getValue("KapServer");
		if (kapserver == null || kapserver.length() == 0) {
			this.browser.getBrowser().setUrl(languageUrl);
			return false;
		}
		
		// read code from register file
		String datadir = KapsysUtils.getDataDir(di);
		if (datadir == null) {
			this.browser.getBrowser().setUrl(languageUrl);
			return false;
		}
		
		String idSrc2 = KapsysUtils.getKN(datadir);
		if (idSrc2 == null || idSrc2.length() == 0) {
			this.browser.getBrowser().setUrl(languageUrl);
			return false;
		}
		
		// Get the password
		String pwd = KapsysUIUtils.getPassword();
		if (pwd == null) {
			this.browser.getBrowser().setUrl(languageUrl);
			return false;
		}

		// compute the digest
		String digest = FileHelper.md5FromString(idSrc2 + pwd);
		if (digest == null || digest.length() == 0) {
			this.browser.getBrowser().setUrl(languageUrl);
			return false;
		}

		// Encode on base 64
		String base64Digest = Base64.encodeString(digest, null);
		// remove final eventual =
		while (base64Digest != null && base64Digest.length() > 1 && base64Digest.endsWith("=")) {
			base64Digest = base64Digest.substring(0, base64Digest.length() - 1);
		}

		// first use of the web browser, or language changed: log into the kapserver
		String connectUrl = KapsysUtils.getLanguageParameter();
		if (firstUse == true || !connectUrl.equals(previousLanguage)) {
			String kapserverConnectUrl = kapserver + "action/login.php";
			url = kapserverConnectUrl + "?id=" + base64Digest + "&" + connectUrl;
			this.browser.getBrowser().setUrl(url);
			firstUse = false;
		} else {
			url += "?id=" + base64Digest + "&" + connectUrl;
			this.browser.getBrowser().setUrl(url);
		}
		// Recorded on every handled navigation, so the next call compares against it.
		previousLanguage = connectUrl;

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

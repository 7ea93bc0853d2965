/*
 * Hosts an embedded SWT Browser as a main pane. Its start page, popup policy and chain of
 * IWebFilter plug-ins come from the pane's string parameters. initParameters picks a start URL by
 * language and country and loads filter classes by name. The browser is only created and pointed
 * at that URL on the first onTabSwitch. Location and title events from the main browser and from
 * popup browsers pass through the filter list, and each main browser event republishes the active
 * action so the tool bar can update its buttons. The initialized flag records whether the browser
 * has been created, and changeLanguage uses it to decide whether to reload.
 */
package com.galretia.userinterface.webbrowser;

import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.webbrowser.filters.IWebFilter;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class WebBrowserUI extends MainPane {

	private static final String PARAMURL = "startURL";
	private static final String PARAMALLOWPOPUP = "AllowPopup";
	private static final String PARAMFILTERPREFIX = "filter";
	/**
	 * A key "paramfilter" plus a number holds the parameter string for the filter with that same
	 * number.
	 */
	private static final String PARAMPARAMFILTERPREFIX = "paramfilter";
	private Browser browser;
	private String startURL;
	/**
	 * Maps a locale suffix taken from "startURL…" keys, such as "de" or "fr_CA", to a URL. It also
	 * holds the plain startURL value under "default".
	 */
	private HashMap<String, String> startURLsByLang;
	/**
	 * Becomes true once onTabSwitch has drawn the browser. Each initParameters call resets it, so
	 * the next tab switch draws a browser again.
	 */
	private boolean initialized = false;
	/**
	 * True when at least one language-specific start URL exists. Only then does changeLanguage
	 * recompute the start page.
	 */
	private boolean localized = false;
	/**
	 * Indexed by filter number minus one. Gaps stay null, which is why every loop over this list
	 * skips null entries.
	 */
	private Vector<IWebFilter> filters = new Vector<IWebFilter>();
	private boolean popupAllowed = true;
	private boolean sideTabVisible = true;

	/**
	 * Shell data key that holds a Boolean deciding whether a popup shell may be shown. Filters can
	 * set it through setPopupShellVisible.
	 */
	public static final String SHOWPOPUPSHELL = "SHOWPOPUPSHELL";

	public WebBrowserUI() {

	}

	@Override
	public void initObjects() {
		WebBrowserActiveAction activeAction = new WebBrowserActiveAction(this);
		activeAction.setRefreshEnabled(true);
		setActiveAction(activeAction);
	}

	public WebBrowserUI(MainEditorUI topUI, Composite composite) {
		super(topUI, composite);
		initObjects();
	}

	@Override
	public void mainInterface(boolean hasMiniToolbar) {
		getParent().setLayout(new FormLayout());
		addDefaultSideTabIfNeeded(170, 2);
		if (hasMiniToolbar) {
			addToolbarUI(new WebBrowserToolBarUI(getTopUI(), this));
		}

	}

	@Override
	protected void fillSideTab() {

	}

	/**
	 * Runs the filters in list order. The first filter that refuses sets doit to false, which
	 * cancels the navigation, and the remaining filters are not asked. Returns whether navigation
	 * may go ahead.
	 */
	private boolean executeBeforeFilters(LocationEvent event) {
		for (IWebFilter filter : filters) {
			if (filter != null && !filter.executeBefore(
					((Browser) event.widget).getShell(), event.location)) {
				event.doit = false;
				return false;
			}
		}
		return true;
	}

	/**
	 * Same walk after a page has loaded. Nothing can be cancelled here, so the result only tells
	 * the caller that some filter refused, and later filters are skipped.
	 */
	private boolean executeAfterFilters(LocationEvent event) {
		for (IWebFilter filter : filters) {
			if (filter != null && !filter.executeAfter(
					((Browser) event.widget).getShell(), event.location)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every non-null filter is told about the new title; no filter can stop the others.
	 */
	private void titleChangedFilters(TitleEvent event) {
		// a title change of a page still loading may come after close() disposed the browser
		if (event.widget.isDisposed())
			return;
		for (IWebFilter filter : filters) {
			if (filter != null)
				filter.titleChanged(((Browser) event.widget).getShell(),
						event.title);
		}
	}

	private void drawBrowser() {
		browser = new Browser(getParent(), SWT.NONE);
		Skinner.getInstance().skinThis(".browser", browser);
		browser.addLocationListener(new LocationListener() {

			@Override
			public void changing(LocationEvent event) {
				// The result of executeBeforeFilters is not needed here, because a refusal already
				// cancels the load through event.doit.
				WebBrowserUI.this.selectionChange();
				executeBeforeFilters(event);
			}

			@Override
			public void changed(LocationEvent event) {
				WebBrowserUI.this.selectionChange();
				executeAfterFilters(event);
			}
		});
		browser.addTitleListener(new TitleListener() {

			@Override
			public void changed(TitleEvent event) {
				WebBrowserUI.this.selectionChange();
				titleChangedFilters(event);
			}
		});
		browser.addFocusListener(getFocusListenerHelper());
		// popupAllowed is read only here, when the browser is created. Calling setPopupAllowed
		// later has no effect on a browser that already exists.
		if (popupAllowed)
			browser.addOpenWindowListener(new OpenWindowListener() {

				@Override
				public void open(final WindowEvent event) {
					MessageStack.getInstance().addText(
							"Opening popup " + event.location + " "
									+ event.size + " ");
					createPopup(event);
				}
			});
		else
			browser.addOpenWindowListener(new OpenWindowListener() {

				@Override
				public void open(WindowEvent event) {
					MessageStack.getInstance().addText(
							"Forbidding popup " + event.location + " "
									+ event.size + " ");
					// Handing back the main browser as the target makes the requested page load in
					// this pane instead of in a new window.
					event.required = false;
					event.browser = browser; // use instead the current browser
				}
			});
		// Lays out the pane and its children again so the newly created browser gets a size.
		layoutPane();
		getParent().layout(true, true);
	}

	/**
	 * Creates the popup shell and browser but does not open them. SWT loads the page into
	 * event.browser and later fires show, and only that event opens the shell.
	 */
	private void createPopup(final WindowEvent event) {
		final Shell popupShell = new Shell(getShell().getDisplay());
		popupShell.setLayout(new FillLayout());
		UIUtil.setShellIcon(popupShell);

		final Browser popupBrowser = new Browser(popupShell, SWT.NONE);
		popupBrowser.addVisibilityWindowListener(new VisibilityWindowListener() {

			@Override
			public void hide(WindowEvent event) {
				Shell shell = ((Browser) event.widget).getShell();
				// isPopupShellVisible lets a filter keep a popup hidden, so it can load a page
				// without ever showing its shell.
				if (isPopupShellVisible(shell))
					shell.close();
			}

			@Override
			public void show(WindowEvent event) {
				Shell shell = ((Browser) event.widget).getShell();
				if (isPopupShellVisible(shell))
					shell.open();
			}
		});
		popupBrowser.addLocationListener(new LocationListener() {

			@Override
			public void changing(LocationEvent arg0) {
				// After a refusal the popup's shell is closed through asyncExec. The close then
				// happens once this listener has returned, not while the popup browser is still
				// dispatching its own event.
				if (!executeBeforeFilters(arg0))
					if (isPopupShellVisible(popupBrowser.getShell()))
						getShell().getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								popupBrowser.getShell().close();
							}
						});
			}

			@Override
			public void changed(LocationEvent arg0) {
				if (!executeAfterFilters(arg0))
					if (isPopupShellVisible(popupBrowser.getShell()))
						getShell().getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								popupBrowser.getShell().close();
							}
						});
			}
		});
		popupBrowser.addTitleListener(new TitleListener() {

			@Override
			public void changed(TitleEvent arg0) {
				popupShell.setText(arg0.title);
				titleChangedFilters(arg0);
			}
		});
		// Assigning event.browser is how the new popup browser is handed back to SWT.
		event.browser = popupBrowser;
	}

	public void refresh() {
		if (browser != null && !browser.isDisposed())
			browser.refresh();
	}

	public void stop() {

	}

	public Browser getBrowser() {
		return browser;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public void close() {
		// Loading is stopped before the browser is disposed. titleChangedFilters checks for
		// disposal because title events can still arrive afterwards.
		if (browser != null && !browser.isDisposed()) {
			browser.stop();
			browser.dispose();
		}
	}

	/**
	 * Example: the keys startURL=home.html, startURLde=de.html and startURLfr_CA=ca.html give
	 * {de=de.html, fr_CA=ca.html, default=home.html} and set localized. The bare "startURL" key
	 * fails the length test, so it is stored only as the default.
	 */
	private void readStartURLs() {
		startURLsByLang = new HashMap<String, String>();
		for (String param : getParameters().keySet()) {
			if (param.startsWith(PARAMURL)
					&& param.length() > PARAMURL.length()) {
				String language = param.substring(PARAMURL.length());
				startURLsByLang.put(language, getParameters().get(param));
				localized = true;
			}
		}
		startURLsByLang.put("default", getParameters().get(PARAMURL));
	}

	/**
	 * Lookup order is language_country, then language, then "default". For lang "fr" and country
	 * "CA", "fr_CA" wins over "fr". When the language is empty the country stays "", so the first
	 * key tried is "_".
	 */
	public String getStartURL() {
		String language = LocaleMessageManager.getInstance().getLangCode();
		String country = "";
		if (language.length() > 0)
			country = LocaleMessageManager.getInstance().getLocale()
					.getCountry();
		String StartURL = null;
		if (startURLsByLang.containsKey(language + "_" + country))
			StartURL = startURLsByLang.get(language + "_" + country);
		else if (startURLsByLang.containsKey(language))
			StartURL = startURLsByLang.get(language);
		else
			StartURL = startURLsByLang.get("default");

		if (!HTTPUtils.isValidURL(StartURL)) {
			// we suppose this is a local file
			String configPath = SystemProperties.getInstance().getConfigPath()
					.replace('\\', '/');
			StartURL = "file://" + configPath + StartURL;
		}
		return StartURL;
	}

	@Override
	protected void initParameters(Hashtable<String, String> params) {
		// With no parameters, nothing is read and no filters are built; startURL then stays null
		// unless setStartURL supplies one.
		if (getParameters() != null) {
			readStartURLs();
			startURL = getStartURL();
			if (getParameters().containsKey(PARAMALLOWPOPUP)) {
				// Any value other than "false", in any letter case, allows popups.
				popupAllowed = !(getParameters()
						.get(PARAMALLOWPOPUP)).equalsIgnoreCase("false");
			}
			buildFilterList();
		}
		initialized = false;
	}

	/**
	 * A key is a filter key when it starts with "filter", case ignored. "Filter3" maps to slot 2
	 * and takes its parameter from "paramfilter3". When the suffix is not a number, paramNum stays
	 * 0 and the filter goes into slot 0.
	 */
	private void buildFilterList() {
		for (String param : getParameters().keySet()) {
			if (param.toLowerCase().indexOf(PARAMFILTERPREFIX.toLowerCase()) == 0) {
				int paramNum = 0;
				try {
					paramNum = Integer.parseInt(param
							.substring(PARAMFILTERPREFIX.length())) - 1;
				} catch (NumberFormatException e) {
				}
				String className = getParameters().get(param);
				try {
					IWebFilter iWebFilter = (IWebFilter) Class
							.forName(className).newInstance();
					if (iWebFilter != null) {
						iWebFilter.setBrowserUI(this);
						// Pads the list with nulls, so filter numbers can arrive in any order from
						// the parameter key set.
						if (paramNum >= filters.size())
							filters.setSize(paramNum + 1);
						filters.set(paramNum, iWebFilter);
						if (getParameters().containsKey(
								PARAMPARAMFILTERPREFIX + (paramNum + 1))) {
							String filterParam = getParameters().get(
									PARAMPARAMFILTERPREFIX + (paramNum + 1));
							if (filterParam != null)
								iWebFilter.setParam(filterParam);
						}
					}
				} catch (ClassNotFoundException e) {
					MessageStack.getInstance().addException(e);
				} catch (InstantiationException e) {
					MessageStack.getInstance().addException(e);
				} catch (IllegalAccessException e) {
					MessageStack.getInstance().addException(e);
				}

			}
		}

	}

	@Override
	public void changeLanguage() {
		// Only localized panes recompute the start page. The browser is reloaded only if it has
		// already been created.
		if (localized) {
			startURL = getStartURL();
			if (initialized)
				browser.setUrl(startURL);
		}
	}

	@Override
	public void onTabSwitch() {
		// The browser is created lazily on the first switch. Every switch republishes the active
		// action and marks every filter as in first use.
		if (!initialized) {
			updateTab();
			initialized = true;
		}
		selectionChange();
		for (IWebFilter filter : filters) {
			if (filter != null) {
				filter.setFirstUse(true);
			}
		}
	}

	private void updateTab() {
		drawBrowser();
		// The URL is set only after drawBrowser has created the browser it loads into.
		browser.setUrl(startURL);
	}

	@Override
	public Composite getPaneContent() {
		return browser;
	}

	@Override
	public void selectionChange() {
		getTopUI().selectionChange(getActiveAction());
	}

	@Override
	public void playerPause() {

	}

	@Override
	public void playerPlay() {
	}

	@Override
	public void playerStop() {

	}

	protected int getSashPos() {
		return 0;
	}

	public void saveSettings() {
	}

	@Override
	public void deleteCurrent() {

	}

	@Override
	public void renameCurrent() {

	}

	@Override
	public void refreshCurrent() {
		getBrowser().refresh();

	}

	@Override
	public void changeDevice(String shortName) {
	}

	@Override
	public void changeDisk() {
	}

	protected int setSashPos(int sashPos) {
		return 0;
	}

	@Override
	public void selectAll() {

	}

	@Override
	public IMainMenuPart getMainMenuPart() {

		return null;
	}

	public boolean isPopupAllowed() {
		return popupAllowed;
	}

	public void setPopupAllowed(boolean popupAllowed) {
		this.popupAllowed = popupAllowed;
	}

	@Override
	public boolean isSideTabVisible() {
		return sideTabVisible;
	}

	@Override
	public void setSideTabVisible(boolean sideTabVisible) {
		this.sideTabVisible = sideTabVisible;
	}

	/**
	 * Never closes the main browser's own shell. If close leaves the shell undisposed, it is
	 * disposed explicitly.
	 */
	public void closePopup(Shell shell) {
		if (shell != browser.getShell()) {
			shell.close();
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		}
	}

	public boolean isPopupShellVisible(Shell shell) {
		if (shell.getData(SHOWPOPUPSHELL) != null)
			return ((Boolean) shell.getData(SHOWPOPUPSHELL)).booleanValue();
		// A shell with no stored flag counts as visible.
		return true;
	}

	public void setPopupShellVisible(Shell shell, boolean showPopupShell) {
		shell.setData(SHOWPOPUPSHELL, showPopupShell);
	}

	public Vector<IWebFilter> getFilters() {
		return filters;
	}

	@Override
	public boolean isAllowed() {
		return SystemProperties.getInstance().hasFeatureWebTab();
	}

	@Override
	public void copyCurrent() {

	}

	@Override
	public void pasteClipboard() {

	}

	public void setStartURL(String url) {
		startURL = url;

	}

	/**
	 * Passes the flag to every non-null filter, the same way onTabSwitch does with true.
	 */
	public void setFirstUse(boolean firstTime) {
		for (IWebFilter filter : filters) {
			if (filter != null)
				filter.setFirstUse(firstTime);
		}
	}

	@Override
	public void search() {
		
	}

	@Override
	public String getWalletId() {
		return null;
	}
}

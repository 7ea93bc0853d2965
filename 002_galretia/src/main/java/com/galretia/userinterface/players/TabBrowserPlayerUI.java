/*
 * Plays media in an embedded SWT Browser by calling JavaScript functions on a page element named
 * "video", next to a side tab that holds a playlist and, when the media-details feature is on, a
 * details panel. The play, pause, stop, next, previous, jump-to and add-to-play commands move
 * through the PlayQueue, set mediaURL and the status field, then build and run JavaScript calls
 * through callJSFunction. The page reports its state back by setting its document title to STOP,
 * END, PLAY or PAUSE, and the title listener maps each of these onto status. After most state
 * changes, selectionChange copies status, queue position and playlist selection into the active
 * action and tells the top UI. The browser is created lazily, on the first onTabSwitch, inside the
 * compMain composite that mainInterface creates.
 */
package com.galretia.userinterface.players;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.medialibs.mediainfo.MediaDetails;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public final class TabBrowserPlayerUI extends MainPane {

	/**
	 * Key looked up in the parameter table by initParameters; its value becomes the initial
	 * mediaURL.
	 */
	public static final String PARAMMEDIAURL = "mediaURL";

	/**
	 * Fixed height given to the details panel when it is added to the side tab; the playlist is
	 * added with -1 instead.
	 */
	private static final int MEDIADETAILSHEIGHT = 96;

	/**
	 * Property key for the side tab sash position, read with 170 by both mainInterface and
	 * addSideTab.
	 */
	public static final String PLAYERSASHPLAYLIST = "PLAYERSASHPLAYLIST";

	/**
	 * Property key under which setSideTabVisible stores the side tab visibility as the text "true"
	 * or "false".
	 */
	private static final String PLAYERPLAYLISTVISIBLE = "PLAYERLIBPLAYLISTVISIBLE";

	private PlayerPlaylist playerPlaylist;

	private MediaDetails mediaDetails;

	private Composite compMain;

	/**
	 * Set by the first onTabSwitch, so the browser page is built only once per pane.
	 */
	private boolean initialized = false;

	private Browser browser = null;

	/**
	 * Stays null until initParameters or a queue move sets it; while it is null selectionChange
	 * keeps play disabled.
	 */
	private String mediaURL = null;

	// 0 = playing, 1 = stopped, 2 = paused
	private int status = 1;

	/**
	 * Queue of references to play; its emptiness and current index drive the next and previous
	 * flags in selectionChange.
	 */
	private PlayQueue<MediaReference> playQueue;

	/**
	 * Unlike the two-argument constructor, this one does not call initObjects, so no active action
	 * is installed here.
	 */
	public TabBrowserPlayerUI() {
		super();
		playQueue = new PlayQueue<MediaReference>();
	}

	public TabBrowserPlayerUI(MainEditorUI topUI, Composite parent) {
		super(topUI, parent);
		playQueue = new PlayQueue<MediaReference>();
		// Installs the active action that selectionChange and deleteCurrent read, so it has to run
		// before either of them.
		initObjects();
	}

	@Override
	public void initObjects() {
		TabBrowserPlayerActiveAction action = new TabBrowserPlayerActiveAction(
				this);
		action.setRefreshEnabled(true);
		setActiveAction(action);
	}

	@Override
	public void mainInterface(boolean withToolbar) {
		getParent().setLayout(new FormLayout());

		int sash = ApplicationProperties.getInstance().getIntValue(170,
				PLAYERSASHPLAYLIST);

		addDefaultSideTabIfNeeded(sash, 2);

		if (withToolbar) {
			addToolbarUI(new TabBrowserPlayerToolBarUI(getTopUI(), this));
		}

		// Container for the Browser that drawPlayer adds later; FillLayout makes that browser take
		// up the whole area.
		compMain = new Composite(getParent(), SWT.NONE);
		Skinner.getInstance().skinThis("player", compMain);
		compMain.setLayout(new FillLayout());
		layoutPane();
	}

	@Override
	protected void fillSideTab() {
		addPlayerPlaylistToSideTab();
		if (SystemProperties.getInstance().hasFeatureMediaDetails()) {
			addCurrentlyPlayingToSideTab();
		}

		if (getSideTab() != null) {
			getSideTab().addSideBarListener(new SideBarAdapter() {
				@Override
				public void sideTabHidden(SideBarEvent e) {
				}

				@Override
				public void sideTabShown(SideBarEvent e) {
				}
			});
		}

	}

	/**
	 * Creates the side tab only once, so the playlist and the details panel, which both call this,
	 * end up in the same side tab.
	 */
	protected void addSideTab() {
		if (getSideTab() == null) {
			int sash = ApplicationProperties.getInstance().getIntValue(170,
					PLAYERSASHPLAYLIST);
			addSideTab(sash, 2);
		}
	}

	private void addPlayerPlaylistToSideTab() {
		addSideTab();

		Composite composite = new Composite(getSideTab()
				.getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", composite);
		playerPlaylist = new PlayerPlaylist(this, getSideTab());
		playerPlaylist.setControl(composite);
		playerPlaylist.createUI();
		playerPlaylist.initPlayerPlaylist();

		getSideTab().addItem(playerPlaylist, playerPlaylist.getTitle(), null,
				-1);

		// A tree selection reruns selectionChange, which recomputes whether delete is enabled.
		playerPlaylist.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChange();
			}
		});
	}

	private void drawPlayer() {
		browser = new Browser(compMain, SWT.NONE);
		Skinner.getInstance().skinThis(".player", browser);

		// Titles other than the four state words are ignored; each of the four leads to a refresh
		// of the actions and side tab.
		browser.addTitleListener(new TitleListener() {
			public void changed(TitleEvent event) {
				String title = event.title;
				if (title.equals("STOP") || title.equals("END")
						|| title.equals("PLAY") || title.equals("PAUSE")) {

					if (title.equals("STOP")) {
						status = 1;
					} else if (title.equals("END")) {
						// END sets no status here; playerNext sets it to 0 when the queue yields a
						// path, otherwise to 1.
						playerNext();
					} else if (title.equals("PLAY")) {
						status = 0;
					} else if (title.equals("PAUSE")) {
						status = 2;
					}
					selectionChange();
					updateSideTab();
				}
			}
		});

		// Lays the parent out again so the newly added browser gets a size.
		getParent().layout(true, true);
	}

	private void updateTab() {
		if (browser == null) {
			loadPlayer();
		}
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public void changeDevice(String deviceId) {
	}

	@Override
	public void changeDisk() {
	}

	@Override
	public void changeLanguage() {
	}

	@Override
	public void close() {
	}

	@Override
	public void copyCurrent() {
	}

	@Override
	public void deleteCurrent() {
		// Forwards only when selectionChange has enabled delete, which needs the playlist focused
		// with at least one item selected.
		if (playerPlaylist != null && getActiveAction().isDeleteEnabled()) {
			playerPlaylist.deleteCurrent();
		}
	}

	@Override
	public IMainMenuPart getMainMenuPart() {
		return null;
	}

	@Override
	public Composite getPaneContent() {
		return compMain;
	}

	@Override
	protected void initParameters(Hashtable<String, String> parameters) {
		// An absent key or a null table leaves mediaURL as it was; a null value becomes the empty
		// string.
		if (parameters != null && parameters.containsKey(PARAMMEDIAURL)) {
			mediaURL = parameters.get(PARAMMEDIAURL);
			if (mediaURL == null) {
				mediaURL = "";
			}
		}
	}

	@Override
	public boolean isAllowed() {
		return SystemProperties.getInstance().hasFeaturePlayerTab();
	}

	@Override
	public void onTabSwitch() {
		// Only the first switch builds the browser; later switches just refresh the actions and
		// side tab.
		if (!initialized) {
			updateTab();
			initialized = true;
		}
		selectionChange();
		updateSideTab();
	}

	@Override
	public void pasteClipboard() {
	}

	@Override
	public void playerPause() {
		callJSFunction("pause", new String[] { "video" });
		// Pausing changes the status only from playing (0) to paused (2); a stopped player stays
		// at 1.
		if (status == 0) {
			status = 2;
		}
	}

	@Override
	public void playerPlay() {
		// Only a stopped player reloads the source; when paused, play resumes the URL already
		// loaded.
		if (status == 1) {
			callJSFunction("setURL", new Object[] { "video",
					BrowserPlayer.encodeURLJS(mediaURL) });
		}
		callJSFunction("play", new String[] { "video" });
		status = 0;
	}

	@Override
	public void playerStop() {
		callJSFunction("stop", new String[] { "video" });
		status = 1;
	}

	public void playerPrevious() {
		// At index 0 there is nothing earlier in the queue, so the player is only marked stopped.
		if (playQueue.getIndex() > 0) {
			MediaReference pref = playQueue.previous();
			updateCurrentlyPlaying(pref);
			mediaURL = pref.getPath();
			callJSFunction("setURL", new Object[] { "video",
					BrowserPlayer.encodeURLJS(mediaURL) });
			// A reference with no path still goes to setURL but leaves the player stopped instead
			// of starting it.
			if (mediaURL != null) {
				callJSFunction("play", new String[] { "video" });
				status = 0;
			} else {
				status = 1;
			}
		} else {
			status = 1;
		}
	}

	public void playerNext() {
		if (!playQueue.isEmpty()) {
			MediaReference pref = playQueue.next();
			updateCurrentlyPlaying(pref);
			mediaURL = pref.getPath();
			callJSFunction("setURL", new Object[] { "video",
					BrowserPlayer.encodeURLJS(mediaURL) });
			if (mediaURL != null) {
				callJSFunction("play", new String[] { "video" });
				status = 0;
			} else {
				status = 1;
			}
		} else {
			status = 1;
		}
	}

	public void playerJumpTo(int selectedIndex) {
		// Bounds check on the queue: for example, -1 or an index equal to size() leaves the queue
		// untouched and marks the player stopped.
		if (selectedIndex >= 0 && selectedIndex < playQueue.size()) {
			playQueue.setIndex(selectedIndex);
			MediaReference pref = playQueue.getCurrent();
			updateCurrentlyPlaying(pref);
			mediaURL = pref.getPath();
			callJSFunction("setURL", new Object[] { "video",
					BrowserPlayer.encodeURLJS(mediaURL) });
			if (mediaURL != null) {
				callJSFunction("play", new String[] { "video" });
				status = 0;
			} else {
				status = 1;
			}
		} else {
			status = 1;
		}
	}

	public void addToPlay(MediaReference pref) {
		// When stopped, the reference is queued and started at once; playerPlay reloads mediaURL
		// because status is still 1 at that point. Otherwise it is only enqueued while the current
		// item keeps its state.
		if (status == 1) {
			playQueue.enqueueAndJumpTo(pref);
			MediaReference pref2 = playQueue.next();
			updateCurrentlyPlaying(pref2);
			mediaURL = pref2.getPath();
			playerPlay();
		} else {
			playQueue.enqueue(pref);
		}
		selectionChange();
		updateSideTab();
	}

	@Override
	public void refreshCurrent() {
	}

	@Override
	public void renameCurrent() {
	}

	@Override
	public void selectAll() {
	}

	@Override
	public void selectionChange() {
		// Status 0 means playing and 2 means paused; play stays enabled while paused, which lets
		// the user resume.
		getActiveAction().setPlaying(status == 0);
		getActiveAction().setPaused(status == 2);
		getActiveAction().setPlayEnabled(status != 0 && mediaURL != null);

		// Next and previous flags exist only on this action subclass; other actions just get the
		// common flags.
		if (getActiveAction() instanceof TabBrowserPlayerActiveAction) {
			((TabBrowserPlayerActiveAction) getActiveAction())
					.setNextEnabled(!playQueue.isEmpty());
			((TabBrowserPlayerActiveAction) getActiveAction())
					.setPreviousEnabled(playQueue.getIndex() > 0);
		}

		getTopUI().selectionChange(getActiveAction());

		if (playerPlaylist != null) {
			getActiveAction().setDeleteEnabled(
					playerPlaylist.hasFocus()
							&& playerPlaylist.getSelectionCount() > 0);
		}
	}

	private void setHTMLContentWindows() {
		BrowserPlayer.setHTMLContentWindows(browser, mediaURL);
	}

	private void setHTMLContentMac() {
		BrowserPlayer.setHTMLContentMac(browser, mediaURL);
	}

	/**
	 * Windows gets its own page; every other platform gets the WebKit page.
	 */
	private void setHTMLContent() {
		if (SystemProperties.isWindows()) {
			setHTMLContentWindows();
		} else {
			// Mac and Linux: WebKit page
			setHTMLContentMac();
		}
	}

	private void loadPlayer() {
		if (browser == null) {
			drawPlayer();
		}

		setHTMLContent();

		selectionChange();
		updateSideTab();
	}

	/**
	 * Builds the call text from the arguments: strings are wrapped in double quotes and other
	 * values go through String.valueOf, so ("play", {"video"}) runs play("video"). Nothing runs
	 * before the browser exists or after it is disposed.
	 */
	private void callJSFunction(String functionName, Object[] args) {
		if (browser != null && !browser.isDisposed()) {
			String code = functionName + "(";
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					code += ", ";
				}
				if (args[i] instanceof String) {
					code += "\"" + String.valueOf(args[i]) + "\"";
				} else {
					code += String.valueOf(args[i]);
				}
			}
			code += ")";
			browser.execute(code);
		}
	}

	public int getStatus() {
		return status;
	}

	public PlayQueue<MediaReference> getPlayQueue() {
		return playQueue;
	}

	public boolean isPlaying() {
		return false;
	}

	private void addCurrentlyPlayingToSideTab() {
		addSideTab();

		Composite composite = new Composite(getSideTab()
				.getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", composite);
		mediaDetails = new MediaDetails(this, getSideTab());
		mediaDetails.setControl(composite);
		mediaDetails.createUI();
		getSideTab().addItem(mediaDetails, mediaDetails.getTitle(), null,
				MEDIADETAILSHEIGHT);
	}

	/**
	 * Does nothing when the media-details feature is off, because mediaDetails is then never
	 * created.
	 */
	private void updateCurrentlyPlaying(MediaReference mediaReference) {
		if (mediaDetails != null) {
			mediaDetails.fillDetails(mediaReference);
		}
	}

	@Override
	public void search() {
	}

	@Override
	public boolean isSideTabVisible() {
		// Reads the visibility flag that setSideTabVisible writes, passing true with the key.
		return ApplicationProperties.getInstance().getBooleanValue(true,
				PLAYERPLAYLISTVISIBLE);
	}

	@Override
	public void setSideTabVisible(boolean visible) {
		ApplicationProperties.getInstance().setValue(PLAYERPLAYLISTVISIBLE,
				String.valueOf(visible));
	}

	@Override
	public String getWalletId() {
		return null;
	}

}

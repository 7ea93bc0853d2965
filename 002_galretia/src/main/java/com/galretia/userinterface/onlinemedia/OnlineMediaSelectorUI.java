package com.galretia.userinterface.onlinemedia;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.medialibs.audio.AudioLibToolBarUI;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.medialibs.audiovideo.AudioVideoLibToolBarUI;
import com.galretia.userinterface.medialibs.audiovideo.AudioVideoLibUI;
import com.galretia.userinterface.medialibs.photo.PhotoLibToolBarUI;
import com.galretia.userinterface.medialibs.photo.PhotoLibUI;
import com.galretia.userinterface.medialibs.video.VideoLibToolBarUI;
import com.galretia.userinterface.medialibs.video.VideoLibUI;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.podcastselector.PodcastSelectorToolBarUI;
import com.galretia.userinterface.podcastselector.PodcastSelectorUI;
import com.galretia.userinterface.radioselector.RadioSelectorToolBarUI;
import com.galretia.userinterface.radioselector.RadioSelectorUI;
import com.galretia.userinterface.rssselector.RSSSelectorToolBarUI;
import com.galretia.userinterface.rssselector.RSSSelectorUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.ISubTabs;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.MainProgressTrackable;
import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.walleteditor.WalletEditorUI;
import com.galretia.userinterface.walleteditor.WalletToolBarUI;
import com.galretia.userinterface.webbrowser.WebBrowserToolBarUI;
import com.galretia.userinterface.webbrowser.WebBrowserUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Classe representant tout l'onglet Media de la fenetre de mediasmgr
 */
public final class OnlineMediaSelectorUI extends MainPane implements ISubTabs, MainProgressTrackable {
	
	/**
	 * Property key for the saved side tab sash width.
	 */
	private static final String ONLINEMEDIASASHSIDE = "ONLINEMEDIASASHSIDE";
	/**
	 * Property key for the saved visibility of the side tab.
	 */
	protected static final String ONLINEMEDIASIDEVISIBLE = "ONLINEMEDIASIDEVISIBLE";

	// liste des tabs de type MainTab
	private Vector<MainTab> subTabs = null;
	// liste des tabs de type MainPane
	private Vector<MainPane> editors = new Vector<MainPane>();
	/**
	 * Holds one composite per drawn editor, in the order of editors. switchTab uses the same index
	 * for both vectors, so only editors that were drawn line up with a composite.
	 */
	private Vector<Composite> editorsComp = new Vector<Composite>();
	// index dans le side tab de l'item de chaque editor (-1 si aucun)
	private Vector<Integer> editorsSideItem = new Vector<Integer>();
	// index du tab en cours
	private int currentTabInd = -1;
	private boolean initialized = false;

	private Composite compMain;
	private FormData fdFormData;

	/**
	 * Standard constructor needed for instantiation by reflection
	 */
	public OnlineMediaSelectorUI() {
	}

	/**
	 * Constructor
	 * @param topUI
	 * @param parent
	 */
	public OnlineMediaSelectorUI(final MainEditorUI topUI, final Composite parent) {
		super(topUI, parent);
		initObjects();
	}

	public void initObjects() {
	}

	/**
	 * Creation de l'IHM de l'editeur
	 */
	public void mainInterface(final boolean ibWithToolbar) {

		// Layout du parent
		getParent().setLayout(new FormLayout());

		// valeur par defaut pour le side tab
		addDefaultSideTabIfNeeded(ApplicationProperties.getInstance()
				.getIntValue(170, ONLINEMEDIASASHSIDE), 2);

		// si need ajout d'un toolbar ui classique
		if (ibWithToolbar) {
			addToolbarUI(new OnlineMediaSelectorToolBarUI(getTopUI(), this));
		}

		// Composite principal
		compMain = new Composite(getParent(), SWT.NONE);
		Skinner.getInstance().skinThis(null, compMain);
		layoutPane();
		compMain.setLayout(new FormLayout());
		// A single FormData object stretches every editor composite over all of compMain. They are
		// stacked, and visibility decides which one shows. It must exist before drawSubTabs.
		fdFormData = new FormData();
		fdFormData.top = new FormAttachment(0, 0);
		fdFormData.bottom = new FormAttachment(100, 0);
		fdFormData.left = new FormAttachment(0, 0);
		fdFormData.right = new FormAttachment(100, 0);

		// creation des panes (editors)
		drawSubTabs();

		// remplissage du side tab (liste les panes/editors)
		updateSideTab();

	}

	/**
	 * Creates the side tab if none exists yet. Focus on a side item then switches to the matching
	 * editor.
	 */
	protected void fillSideTab() {
		if (getSideTab() == null) {
			addSideTab(ApplicationProperties.getInstance().getIntValue(170, ONLINEMEDIASASHSIDE),
					0);
		}
		if (getSideTab() != null) {

			getSideTab().addSideBarListener(new SideBarAdapter() {

				public void sideTabHidden(final SideBarEvent aoEvent) {
				}

				public void sideTabShown(final SideBarEvent aoEvent) {
				}

				public void itemReceiveFocus(final SideBarEvent aoEvent) {
					// Maps the side item index back to its editor index. An item that belongs to
					// no editor gives -1 and is ignored.
					int ii = editorsSideItem.indexOf(Integer.valueOf(aoEvent.getIndex()));
					if (ii > -1) {
						switchTab(ii);
					}
				}
			});
		}

	}

	/**
	 * Permet de fixer la liste des tabs
	 * @param asSubTabs -> liste des tabs
	 */
	public void setSubTabs(final Vector<MainTab> asSubTabs) {
		// A tab is kept only when its class instantiates and isAllowed() is true. It then goes
		// into subTabs and editors at the same step, so index ii refers to the same tab in both.
		this.subTabs = new Vector<MainTab>();
		for (MainTab ioMT : asSubTabs) {
			MainPane ipePP = null;
			// instanciation de l editeur en fonction du type
			try {
				// The class needs a public no-argument constructor. A class that is not a MainPane
				// throws ClassCastException, which is not caught here.
				ipePP = (MainPane) Class.forName(ioMT.getClassName()).newInstance();
			} catch (InstantiationException e) {
				// A failed instantiation is pushed to the message stack and the tab is skipped, so
				// the other tabs still load.
				MessageStack.getInstance().addException(e);
				continue;
			} catch (IllegalAccessException e) {
				MessageStack.getInstance().addException(e);
				continue;
			} catch (ClassNotFoundException e) {
				MessageStack.getInstance().addException(e);
				continue;
			}

			// ajout du tab dans la liste
			if (ipePP != null) {
				if (ipePP.isAllowed()) {
					this.subTabs.add(ioMT);
					addPaneUI(ioMT, ipePP);
				}
			}
		}
	}

	/**
	 * Ajout d'un editor a la liste
	 */
	private void addPaneUI(final MainTab ioMT, final MainPane ipePP) {
		// ajout de l'editor a la liste
		editors.add(ipePP);
		// The editor gets the top UI, then initObjects, then its parameters. Its widgets are built
		// later, in drawSubTabs.
		ipePP.setTopUI(getTopUI());
		ipePP.initObjects();
		// parametres a lediteur
		ipePP.setParameters(ioMT.getParameters());
	}

	/**
	 * Dessin/creation des ui des editors/panes
	 */
	private void drawSubTabs() {
		Iterator<MainTab> ioMTIter = this.subTabs.iterator();
		Iterator<MainPane> ipePPIter = editors.iterator();
		MainTab ioMT;
		MainPane ipePP;
		// Both iterators advance together, so the tab description and editor at the same position
		// are paired.
		while (ipePPIter.hasNext() && ioMTIter.hasNext()) {
			ioMT = ioMTIter.next();
			ipePP = ipePPIter.next();
			if (ipePP != null && ipePP.isAllowed()) {
				// The first matching type wins. An editor of any other type is not drawn and gets
				// no composite or side item.
				if (ipePP instanceof WalletEditorUI) {
					drawWalletEditorUI(ioMT, (WalletEditorUI) ipePP);
				} else if (ipePP instanceof WebBrowserUI) {
					drawWebBrowserUI(ioMT, (WebBrowserUI) ipePP);
				} else if (ipePP instanceof PodcastSelectorUI) {
					drawPodcastSelectorUI(ioMT, (PodcastSelectorUI) ipePP);
				} else if (ipePP instanceof RSSSelectorUI) {
					drawRSSSelectorUI(ioMT, (RSSSelectorUI) ipePP);
				} else if (ipePP instanceof RadioSelectorUI) {
					drawRadioSelectorUI(ioMT, (RadioSelectorUI) ipePP);
				} else if (ipePP instanceof AudioLibUI) {
					drawAudioLibUI(ioMT, (AudioLibUI) ipePP);
				} else if (ipePP instanceof AudioVideoLibUI) {
					drawAudioVideoLibUI(ioMT, (AudioVideoLibUI) ipePP);
				} else if (ipePP instanceof VideoLibUI) {
					drawVideoLibUI(ioMT, (VideoLibUI) ipePP);
				} else if (ipePP instanceof PhotoLibUI) {
					drawPhotoLibUI(ioMT, (PhotoLibUI) ipePP);
				}
			}
		}
	}

	/**
	 * Dessin d'un tab generique
	 * @param ioMT -> description du tab
	 * @param ipePP -> UI a dessiner
	 */
	private void drawPaneUI(final MainTab ioMT, final MainPane ipePP) {
		Composite ic = new Composite(compMain, SWT.NONE);
		editorsComp.add(ic);
		ic.setLayout(new FillLayout());
		ic.setLayoutData(fdFormData);
		Skinner.getInstance().skinThis(null, ic);
		ipePP.setParent(ic);
		ipePP.setSideTab(getSideTab());
		// The item count is taken before mainInterface so the line below can tell whether the
		// editor added a side item.
		int itemCount = getSideTab().getItemCount();
		ipePP.mainInterface(false);
		// the side item of the editor is the last one it added (a web browser adds none)
		int ii = (getSideTab().getItemCount() > itemCount) ? getSideTab().getItemCount() - 1 : -1;
		// The vector grows to editors.size() and pads with null. An editor not drawn keeps null,
		// which switchTab and changeLanguage treat like -1.
		editorsSideItem.setSize(editors.size());
		editorsSideItem.set(editors.indexOf(ipePP), Integer.valueOf(ii));
		if (ii > -1) {
			getSideTab().setItemTitle(ii,
					LocaleMessageManager.getInstance().getMessage(ioMT.getTitle()));
			if (ioMT.getIcon() != null && ioMT.getIcon().length() > 0) {
				getSideTab().setItemImage(ii, UIUtil.getIcon(getShell().getDisplay(), ioMT.getIcon()));
			}
		}
	}

	/**
	 * Dessin d'un tab gestionairre de portefeuille
	 * @param ioMT -> description du tab
	 * @param ipeWEUI -> UI a dessiner
	 */
	private void drawWalletEditorUI(final MainTab ioMT, final WalletEditorUI ipeWEUI) {
		// A sub toolbar is created only when this pane has its own OnlineMediaSelectorToolBarUI,
		// that is, when mainInterface was called with true.
		drawPaneUI(ioMT, ipeWEUI);
		if (getThisToolbarUI() != null) {
			WalletToolBarUI iwtboBTB = new WalletToolBarUI(getTopUI(), ipeWEUI);
			ipeWEUI.setToolbarUI(iwtboBTB);
			getThisToolbarUI().attachToolbar(ipeWEUI, iwtboBTB);
		}
	}

	/**
	 * Dessin d'un tab navigateur web
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawWebBrowserUI(final MainTab ioMT, final WebBrowserUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			WebBrowserToolBarUI iwbtboBTB = new WebBrowserToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(iwbtboBTB);
			getThisToolbarUI().attachToolbar(ipeWBUI, iwbtboBTB);
		}
	}

	/**
	 * Dessin d'un tab podcast
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawPodcastSelectorUI(final MainTab ioMT, final PodcastSelectorUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			PodcastSelectorToolBarUI ibtboPSTB = new PodcastSelectorToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(ibtboPSTB);
			getThisToolbarUI().attachToolbar(ipeWBUI, ibtboPSTB);
		}
	}

	/**
	 * Dessin d'un tab RSS
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawRSSSelectorUI(final MainTab ioMT, final RSSSelectorUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			RSSSelectorToolBarUI ibtboRSSSTB = new RSSSelectorToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(ibtboRSSSTB);
			getThisToolbarUI().attachToolbar(ipeWBUI, ibtboRSSSTB);
		}
	}

	/**
	 * Dessin d'un tab radio
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawRadioSelectorUI(final MainTab ioMT, final RadioSelectorUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			RadioSelectorToolBarUI ibtboRSTB = new RadioSelectorToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(ibtboRSTB);
			getThisToolbarUI().attachToolbar(ipeWBUI, ibtboRSTB);
		}
	}

	/**
	 * Dessin d'un tab audio
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawAudioLibUI(final MainTab ioMT, final AudioLibUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			AudioLibToolBarUI ibtboALTLBUI = new AudioLibToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(ibtboALTLBUI);
			getThisToolbarUI().attachToolbar(ipeWBUI, ibtboALTLBUI);
		}
	}

	/**
	 * Dessin d'un tab audio/video
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawAudioVideoLibUI(final MainTab ioMT, final AudioVideoLibUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			AudioVideoLibToolBarUI ibtboAVLTLBUI = new AudioVideoLibToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(ibtboAVLTLBUI);
			getThisToolbarUI().attachToolbar(ipeWBUI, ibtboAVLTLBUI);
		}
	}

	/**
	 * Dessin d'un tab video
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawVideoLibUI(final MainTab ioMT, final VideoLibUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			VideoLibToolBarUI ibtboVLTLBUI = new VideoLibToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(ibtboVLTLBUI);
			getThisToolbarUI().attachToolbar(ipeWBUI, ibtboVLTLBUI);
		}
	}

	/**
	 * Dessin d'un tab photo
	 * @param ioMT -> description du tab
	 * @param ipeWBUI -> UI a dessiner
	 */
	private void drawPhotoLibUI(final MainTab ioMT, final PhotoLibUI ipeWBUI) {
		drawPaneUI(ioMT, ipeWBUI);
		if (getThisToolbarUI() != null) {
			PhotoLibToolBarUI ibtboPLTLBUI = new PhotoLibToolBarUI(getTopUI(), ipeWBUI);
			ipeWBUI.setToolbarUI(ibtboPLTLBUI);
			getThisToolbarUI().attachToolbar(ipeWBUI, ibtboPLTLBUI);
		}
	}

	/**
	 * Permet de passer d'un tab a un autre en fonction de son index
	 * @param aiIndex -> index du tab a atteindre
	 */
	private void switchTab(final int aiIndex) {
		// Selecting the current tab again does nothing, so onTabSwitch is not repeated.
		if (currentTabInd != aiIndex) {
			currentTabInd = aiIndex;
			for (int ii = 0; ii < editors.size(); ii++) {
				if (ii == currentTabInd) {
					// Only the newly shown editor is told about the switch. Every composite is
					// then hidden except the one at the current index.
					editors.get(ii).onTabSwitch();
				}
				editorsComp.get(ii).setVisible(ii == currentTabInd);
			}
			if (getThisToolbarUI() != null) {
				getThisToolbarUI().switchTab(editors.get(currentTabInd));
			}
			// This guards the index, since editorsSideItem only grows as editors are drawn.
			Integer sideItem = (aiIndex < editorsSideItem.size()) ? editorsSideItem.get(aiIndex) : null;
			if (sideItem != null && sideItem.intValue() > -1) {
				getSideTab().setExpanded(sideItem.intValue(), true);
			}
		}
	}

	/**
	 * Permet d'indiquer si la fermeture est possible
	 */
	public boolean canClose() {
		boolean lbOK = true;
		Iterator<MainPane> ipeIter = editors.iterator();
		while (ipeIter.hasNext()) {
			// The & form is used so canClose is asked of every editor, even after one has refused.
			lbOK &= (ipeIter.next()).canClose();
		}
		return lbOK;
	}

	/**
	 * Permet de faire la fermeture de lUI
	 */
	public void close() {
		Iterator<MainPane> ipeIter = editors.iterator();
		while (ipeIter.hasNext()) {
			(ipeIter.next()).close();
		}
	}

	protected void initParameters(final Hashtable<String, String> aoParameters) {
	}

	/**
	 * Permet de generer les changements de langues, utilise principalement pour les textes
	 */
	public void changeLanguage() {
		Iterator<MainPane> ipepIter = editors.iterator();
		while (ipepIter.hasNext()) {
			(ipepIter.next()).changeLanguage();
		}
		// the side tab has put back the titles of its items: put back those of the sub tabs
		for (int ii = 0; ii < editorsSideItem.size() && ii < subTabs.size(); ii++) {
			Integer sideItem = editorsSideItem.get(ii);
			if (sideItem != null && sideItem.intValue() > -1) {
				getSideTab().setItemTitle(sideItem.intValue(),
						LocaleMessageManager.getInstance().getMessage(subTabs.get(ii).getTitle()));
			}
		}
	}

	/**
	 * Permet de passer d un tab principal a l'onglet suivant (perte de la main)
	 */
	public void onTabSwitch() {
		Iterator<MainPane> ipepIter = editors.iterator();
		while (ipepIter.hasNext()) {
			(ipepIter.next()).onTabSwitch();
		}
		// The default tab is picked only on the first call. Later calls keep whatever tab the user
		// last selected.
		if (!initialized) {
			// par defaut on se place sur le tab 0, ou sur le tab PodcastSelector (si le premier tab correspond
			// au Wallet editor et que ce Wallet est vide)
			int podSelecDefaultTab = 0;
			if (SystemProperties.getInstance().hasFeatureAutoPodDirOnEmptyWallet()) {
				int positionPodSelec = -1; 
				int positionWallet = -1;
				// The scan stops at the first wallet that has flows, so a podcast selector after
				// it is not recorded. With editors [empty wallet, browser, podcast],
				// positionWallet is 0 and positionPodSelec is 2, so tab 2 is chosen. With [empty
				// wallet, wallet with flows, podcast], the scan breaks at 1 and tab 0 stays.
				for (int ii = 0; ii < editors.size(); ii++) {
					MainPane ipePP = editors.get(ii);
					if (ipePP instanceof WalletEditorUI) {
						if (((WalletEditorUI) ipePP).getWalletModel() == null || ((WalletEditorUI) ipePP).getWalletModel().getFlowCount() <= 0) {
							positionWallet = ii;
						} else {
							break;
						}
					}
					else if (ipePP instanceof PodcastSelectorUI) {
						positionPodSelec = ii;
					}
				}
				// The podcast tab is chosen only when the editor at index 0 is a wallet with no
				// model or no flows. A second empty wallet moves positionWallet off 0 and keeps
				// tab 0.
				if (positionWallet == 0 && positionPodSelec > 0) {
					podSelecDefaultTab = positionPodSelec;	
				}
			}
			switchTab(podSelecDefaultTab);
			initialized = true;
		}
		// Runs on every switch, not only the first.
		selectionChange();
	}

	/**
	 * Permet de recuperer le toolbar classique
	 * @return toolbar
	 */
	private OnlineMediaSelectorToolBarUI getThisToolbarUI() {
		// Any other kind of toolbar gives null, and the editors then get no toolbars of their own.
		if (getToolbarUI() != null && getToolbarUI() instanceof OnlineMediaSelectorToolBarUI) {
			return (OnlineMediaSelectorToolBarUI) getToolbarUI();
		}
		return null;
	}

	/**
	 * Permet de recuperer la zone du content principal
	 * @return zone principal
	 */
	public Composite getPaneContent() {
		return compMain;
	}

	/**
	 * Permet de declencher une action lorsque une selection a ete modifiee
	 */
	public void selectionChange() {
	}

	/**
	 * Permet de declencher une action lorsque l'on fait un Pause dans la barre de progression
	 */
	public void playerPause() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.playerPause();
		}
	}

	/**
	 * Permet de declencher une action lorsque l'on fait un Play dans la barre de progression
	 */
	public void playerPlay() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.playerPlay();
		}
	}

	/**
	 * Permet de declencher une action lorsque l'on fait un Stop dans la barre de progression
	 */
	public void playerStop() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.playerStop();
		}
	}

	/**
	 * Permet de declencher une action lorsque un peripherique est selectionne/deselectionne
	 */
	public void changeDevice(final String asDeviceName) {
		Iterator<MainPane> ipepIter = editors.iterator();
		while (ipepIter.hasNext()) {
			(ipepIter.next()).changeDevice(asDeviceName);
		}
	}

	/**
	 * Permet de declencher une action lorsque le repertoire de travail change
	 */
	public void changeDisk() {
		Iterator<MainPane> ipepIter = editors.iterator();
		while (ipepIter.hasNext()) {
			(ipepIter.next()).changeDisk();
		}
	}

	public void selectAll() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.selectAll();
		}
	}

	public IMainMenuPart getMainMenuPart() {
		// pas de menu propre a ce tab
		return null;
	}

	public void deleteCurrent() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.deleteCurrent();
		}
	}

	public void renameCurrent() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.renameCurrent();
		}
	}

	public void refreshCurrent() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.refreshCurrent();
		}
	}

	/**
	 * The tab is shown when either the podcasts feature or the RSS feature is on.
	 */
	public boolean isAllowed() {
		return (SystemProperties.getInstance().hasFeaturePodcastsTab() || SystemProperties.getInstance().hasFeatureRSSTab());
	}

	public void copyCurrent() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.copyCurrent();
		}
	}

	public void pasteClipboard() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.pasteClipboard();
		}
	}

	public void search() {
		MainPane ipePane = getCurrentEditor();
		if (ipePane != null) {
			ipePane.search();
		}
	}

	/**
	 * Permet de recuperer un editeur en fonction de son id
	 * @param asId -> id de l editeur
	 * @return editeur correspondant
	 */
	public MainPane getEditorFromId(final String asId) {
		int ii = getTabIndex(asId);
		if (ii > -1) {
			return editors.get(ii);
		}
		return null;
	}

	/**
	 * Permet de recuperer l'index du tab en fonction de son id
	 * @param asId -> id du tab
	 * @return index du tab
	 */
	private int getTabIndex(final String asId) {
		int ii = 0;
		Iterator<MainTab> ioMTIter = this.subTabs.iterator();
		while (ioMTIter.hasNext()) {
			// Ids match ignoring case, and the first match wins. A null id throws
			// NullPointerException from compareToIgnoreCase.
			if ((ioMTIter.next()).getId().compareToIgnoreCase(asId) == 0) {
				return ii;
			}
			ii++;
		}
		return -1;
	}

	/**
	 * Permet de passer sur un tab en fonction de son id
	 * @param asId -> id du tab
	 * @param aoParameters -> parametres a passer a l'editeur
	 * @return OK
	 */
	public boolean switchTab(final String asId, final Hashtable<String, String> aoParameters) {
		boolean lbOK = false;
		int ii = getTabIndex(asId);
		if (ii > -1) {
			// Null parameters leave the editor's current parameters unchanged. Parameters are set
			// before the switch so the editor has them when shown.
			if (aoParameters != null) {
				editors.get(ii).setParameters(aoParameters);
			}
			switchTab(ii);
			lbOK = true;
		}
		return lbOK;
	}

	/**
	 * Permet de recuperer le main pane (editor) en cours
	 * @return main pane (editor) en cours
	 */
	public MainPane getCurrentEditor() {
		// The index stays -1 until the first switchTab, so the delegating actions below do nothing
		// before that.
		if (currentTabInd > -1) {
			return editors.get(currentTabInd);
		}
		return null;
	}

	/**
	 * Permet d indiquer si la side tab est visible
	 * @return visiblitee de la side tab
	 */
	public boolean isSideTabVisible() {
		// The side tab is visible when no value has been stored.
		return ApplicationProperties.getInstance().getBooleanValue(true, ONLINEMEDIASIDEVISIBLE);
	}

	/**
	 * Permet de parametrer la visibilite de la side tab
	 * @param abVisible -> visibilitee de la side tab
	 */
	public void setSideTabVisible(final boolean abVisible) {
		ApplicationProperties.getInstance().setValue(ONLINEMEDIASIDEVISIBLE,
				String.valueOf(abVisible));
	}

	/**
	 * Permet de recuperer les descriptions des tabs
	 * @return descriptions des tabs
	 */
	public Vector<MainTab> getSubTabs() {
		return subTabs;
	}

	public Vector<IMainMenuPart> getMenuParts() {
		Vector<IMainMenuPart> iiMMPartList = new Vector<IMainMenuPart>();
		for (MainPane ipep : editors) {
			// The list has one entry per editor, in editor order, and may contain null.
			iiMMPartList.add(ipep.getMainMenuPart());
		}
		return iiMMPartList;
	}

	/**
	 * Method getQueueElement.
	 * @param aoItemId ItemIdentifier
	 * @return QueueElement
	 */
	public QueueElement getQueueElement(final ItemIdentifier aoItemId) {
		QueueElement ioQE;
		for (MainPane ioMP : editors) {
			if (ioMP instanceof MainProgressTrackable) {
				// Editors are asked in order, and the first non-null element is returned.
				ioQE = ((MainProgressTrackable) ioMP).getQueueElement(aoItemId);
				if (ioQE != null) {
					return ioQE;
				}
			}
		}
		return null;
	}

	/**
	 * Permet de transmettre des pieces aux editeurs
	 * @param aoSourceItems -> pieces a traiter
	 */
	public void transferItems(final Vector<ItemIdentifier> aoSourceItems) {
		// Every trackable editor receives the same vector.
		for (MainPane ioMP : editors) {
			if (ioMP instanceof MainProgressTrackable) {
				((MainProgressTrackable) ioMP).transferItems(aoSourceItems);
			}
		}
	}

	@Override
	public String getWalletId() {
		return null;
	}	
}

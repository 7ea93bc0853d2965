package com.galretia.userinterface.uimain;

import com.galretia.userinterface.util.Gradient;
import com.galretia.userinterface.util.IconFilterFactory;
import com.galretia.userinterface.util.Skin;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.MessageStack;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Description of the main window, read once from the uirepository file of the configuration
 * folder (uirepository[_product|_manufacturer][_lang].xml): the main tabs in their order,
 * the skins and the current one, the favorite pane and the top side item.
 */
public final class UIRepository {

	/** Base name of the repository file in the configuration folder */
	public static final String REPOSITORYNAME = "uirepository";

	/** Pane shown when the file gives no tab (always allowed) */
	private static final String DEFAULTPANECLASS = "com.galretia.userinterface.home.HomeUI";

	/** Id of the built-in skin used when the file has none */
	private static final String DEFAULTSKINID = "default";

	private static UIRepository instance = null;

	private Vector<MainTab> mainTabs = new Vector<MainTab>();
	private Hashtable<String, Skin> skins = new Hashtable<String, Skin>();
	private Skin currentSkin = null;
	private Skin firstSkin = null;
	private MainTab favPane = null;
	private String topSideItemClassName = null;

	private UIRepository() {
	}

	/**
	 * @return the repository, loaded from its file on first use
	 */
	public static synchronized UIRepository getInstance() {
		if (instance == null) {
			UIRepository repository = new UIRepository();
			repository.load();
			instance = repository;
		}
		return instance;
	}

	private void load() {
		String path = RepositoryLoader.findRepository(SystemProperties.getInstance().getConfigPath(), REPOSITORYNAME);
		if (path != null) {
			new UIRepositoryLoader(path, this).loadRepository();
		} else {
			MessageStack.getInstance().addText("UIRepository: no " + REPOSITORYNAME + " file in "
					+ SystemProperties.getInstance().getConfigPath());
		}

		// the main window needs at least one pane
		if (mainTabs.isEmpty()) {
			addMainTab(new MainTab("HOME", SystemProperties.getInstance().getProductName(), "", "", "",
					DEFAULTPANECLASS, null, null));
		}

		// a skin is always needed (icons, styles)
		if (currentSkin == null) {
			if (firstSkin != null) {
				// the saved skin id does not exist any more
				currentSkin = firstSkin;
			} else {
				Skin skin = new Skin(DEFAULTSKINID, DEFAULTSKINID);
				skin.setSkinStyles(new Hashtable<String, String>());
				skin.setGradients(new Hashtable<String, Gradient>());
				skin.setIconFilter(IconFilterFactory.newInstance(null));
				addSkin(skin, true);
			}
		}
	}

	/**
	 * Add a main tab at the end of the tabs.
	 */
	public void addMainTab(MainTab tab) {
		if (tab != null) {
			mainTabs.add(tab);
		}
	}

	/**
	 * @return number of main tabs
	 */
	public int mainTabsCount() {
		return mainTabs.size();
	}

	/**
	 * @param index tab position in the repository
	 * @return the tab
	 */
	public MainTab getMainTab(int index) {
		return mainTabs.get(index);
	}

	/**
	 * Add a skin.
	 * 
	 * @param skin the skin
	 * @param isDefault true if it is the skin to use
	 */
	public void addSkin(Skin skin, boolean isDefault) {
		if (skin == null) {
			return;
		}
		if (skin.getSkinStyles() == null) {
			skin.setSkinStyles(new Hashtable<String, String>());
		}
		if (skin.getGradients() == null) {
			skin.setGradients(new Hashtable<String, Gradient>());
		}
		if (skin.getIconFilter() == null) {
			skin.setIconFilter(IconFilterFactory.newInstance(null));
		}
		skins.put(skin.getId(), skin);
		if (firstSkin == null) {
			firstSkin = skin;
		}
		if (isDefault) {
			currentSkin = skin;
		}
	}

	/**
	 * @return the current skin, never null
	 */
	public Skin getSkin() {
		return currentSkin;
	}

	/**
	 * Change the current skin and reload its styles.
	 * 
	 * @param id skin id
	 */
	public void setSkin(String id) {
		Skin skin = skins.get(id);
		if (skin != null && skin != currentSkin) {
			currentSkin = skin;
			Skinner.getInstance().loadSkin();
		}
	}

	/**
	 * @return all the skins by id
	 */
	public Hashtable<String, Skin> getSkins() {
		return skins;
	}

	/**
	 * @return the styles of the current skin (style id + "." + attribute -> value)
	 */
	public Hashtable<String, String> getSkinStyles() {
		return currentSkin.getSkinStyles();
	}

	/**
	 * @return the gradients of the current skin by id
	 */
	public Hashtable<String, Gradient> getGradients() {
		return currentSkin.getGradients();
	}

	public void setFavPane(MainTab favPane) {
		this.favPane = favPane;
	}

	/**
	 * @return the favorite pane description, null if none
	 */
	public MainTab getFavPane() {
		return favPane;
	}

	public void setTopSideItemClassName(String className) {
		if (className != null && className.trim().length() == 0) {
			className = null;
		}
		topSideItemClassName = className;
	}

	/**
	 * @return the class of the item shown on top of every side tab, null if none
	 */
	public String getTopSideItemClassName() {
		return topSideItemClassName;
	}
}

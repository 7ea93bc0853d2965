/*
 * Builds a UIRepository from a UI configuration XML document: main tabs with nested subtabs, skins
 * with their gradients and styles, a favorites pane and the class of the top side item.
 * RepositoryLoader calls the overrides below. initElement turns an element into a MainTab through
 * parseTab, which recurses into subtab elements. initLoad reads every skin, then the favorites
 * pane and the side item, from the root element. All results go into the uiRepo given at
 * construction, and initSave and addElement leave the document unchanged.
 */
package com.galretia.userinterface.uimain;

import com.galretia.userinterface.util.Gradient;
import com.galretia.userinterface.util.IconFilterFactory;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.Skin;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.UIProperties;
import com.galretia.utils.XMLHelper;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UIRepositoryLoader extends RepositoryLoader {

	/**
	 * XML names read by this loader; IDATTRIBUTE and STYLEIDATTRIBUTE are both "id", and
	 * PARAMNAMEATTRIBUTE ("name") is also used as the skin name attribute.
	 */
	private static final String ROOTELEMENT = "uirepository";
	private static final String MAINTABELEMENT = "maintab";
	private static final String SUBTABELEMENT = "subtab";
	private static final String IDATTRIBUTE = "id";
	private static final String TITLEATTRIBUTE = "title";
	private static final String TITLEHIDDENATTRIBUTE = "titlehidden";
	private static final String CLASSATTRIBUTE = "class";
	private static final String ICONATTRIBUTE = "icon";
	private static final String ICONHOVERATTRIBUTE = "iconhover";
	private static final String ICONSELELECTEDATTRIBUTE = "iconselected";
	private static final String PARAMELEMENT = "param";
	private static final String PARAMNAMEATTRIBUTE = "name";
	private static final String PARAMVALUEATTRIBUTE = "value";
	
	private static final String GRADIENTTAGNAME = "gradient";
	private static final String SKINTAGNAME = "skin";
	private static final String FAVPANETAGNAME = "favpane";
	private static final String SIDEITEMTAGNAME = "sideitem";
	private static final String TABSTYLE = "tabstyle";
	private static final String TOOLBARSTYLE = "toolbarstyle";
	private static final String MENUBARSTYLE = "menubarstyle";
	private static final String TABDECORATOR = "tabdecorator";
	private static final String ICONFILTER = "iconfilter";
	private static final String STYLETAGNAME = "style";
	private static final String BGCOLORATTRIBUTE = "bgcolor";
	private static final String BGCOLORSELECTATTRIBUTE = "bgcolorselect";
	private static final String BGMODEATTRIBUTE = "bgmode";
	private static final String BGIMAGEATTRIBUTE = "bgimage";
	private static final String BGIMAGEMODEATTRIBUTE = "bgimagemode";
	private static final String BGIMAGEALPHAATTRIBUTE = "bgimagealpha";
	private static final String FILLODDATTRIBUTE = "fillodd";
	private static final String FILLODDALPHAATTRIBUTE = "filloddalpha";
	private static final String FGCOLORATTRIBUTE = "fgcolor";
	private static final String VISIBLEATTRIBUTE = "visible";
	private static final String BORDERATTRIBUTE = "border";
	private static final String FONTATTRIBUTE = "font";
	private static final String STYLEIDATTRIBUTE = "id";
	private static final String GRADIENTIDATTRIBUTE = "gradientid";
	private static final String FAVORITEPOSATTRIBUTE = "favoritepos";
	private static final String TOOLBARPOSATTRIBUTE = "toolbarpos";
	private static final String DEFAULTATTRIBUTE = "default";
	private static final String SIDETABMINATTRIBUTE = "sidetabmin";
	private static final String SIDETABMAXATTRIBUTE = "sidetabmax";
	private static final String DEVICESUMMARYPOSATTRIBUTE = "devicesummarypos";
	private static final String DEVICESUMMARYSTYLEATTRIBUTE = "devicesummarystyle";
	private static final String WIDTHATTRIBUTE = "width";
	private static final String HEIGHTATTRIBUTE = "height";
	private static final String MARGINTOPATTRIBUTE = "margin-top";
	private static final String MARGINBOTTOMATTRIBUTE = "margin-bottom";
	private static final String MARGINLEFTATTRIBUTE = "margin-left";
	private static final String MARGINRIGHTATTRIBUTE = "margin-right";
	private static final String TEXTALIGNATTRIBUTE = "text-align";
	
	
	/**
	 * Destination for all parsed data, shared by initElement and initLoad; it is set once in the
	 * constructor and never replaced.
	 */
	private UIRepository uiRepo = null;

	/**
	 * Constructor
	 * 
	 * @param inputSource
	 *            path of the configuration file
	 */
	public UIRepositoryLoader(String inputSource, UIRepository uirepository) {
		super(inputSource);
		uiRepo = uirepository;
	}

	/**
	 * @see RepositoryLoader#getRootTag()
	 */
	@Override
	protected String getRootTag() {
		return ROOTELEMENT;
	}

	/**
	 * @see RepositoryLoader#getElementTag()
	 */
	@Override
	protected String getElementTag() {
			return MAINTABELEMENT;
	}

	/**
	 * @see RepositoryLoader#getKeys()
	 */
	@Override
	protected Set<String> getKeys() {
		return null;
	}

	@Override
	protected int initElement(Element e) {
		// Each handled element is parsed as a whole tab tree, subtabs included, before being added
		// to the repository.
		uiRepo.addMainTab (parseTab(e));
		return 1;
	}

	//Parse maintab with subtab....
	private MainTab parseTab(Element e) {
		String tabid = e.getAttribute(IDATTRIBUTE);
		String title = e.getAttribute(TITLEATTRIBUTE);
		String tabclass = e.getAttribute(CLASSATTRIBUTE);
		String icon = e.getAttribute(ICONATTRIBUTE);
		String iconhover = e.getAttribute(ICONHOVERATTRIBUTE);
		String iconselected = e.getAttribute(ICONSELELECTEDATTRIBUTE);
		Hashtable<String, String> param = readParameters(e);
		
		Vector<MainTab> subtabs = null;
		// getElementsByTagName collects subtab elements at any depth below e, and each one is
		// parsed recursively into its own MainTab.
		NodeList nl_st = e.getElementsByTagName(SUBTABELEMENT);
		// With no subtab elements, subtabs stays null rather than an empty Vector, and MainTab
		// receives that null.
		if (nl_st.getLength() > 0) {
			subtabs = new Vector<MainTab>();
			for (int j = 0; j < nl_st.getLength(); j++) {
				Element st = (Element) nl_st.item(j);
				subtabs.add (parseTab(st));
			}
		}
		
		boolean isTitleVisible = true;
		//If titlehidden is set, then do not display the tab title
		String tmp = e.getAttribute(TITLEHIDDENATTRIBUTE);
		// DOM getAttribute returns "" for a missing attribute, so only a non-empty titlehidden
		// counts: titlehidden="Devices" makes the title "Devices" and hides it, while an absent
		// attribute keeps the title attribute and leaves it visible.
		if (tmp != null && tmp.length() > 0) {
			title = tmp;
			isTitleVisible = false;
		}
		
		MainTab tab = new MainTab(tabid, title, icon, iconhover,
				iconselected, tabclass, param, subtabs);
		tab.setTitleVisible(isTitleVisible);
		
		return tab;
	}
	
	//Return parameters of element as hashtable.
	private Hashtable<String, String> readParameters(Element e) {
		Hashtable<String, String> paramitem = new Hashtable<String, String>();
		// This list holds param elements at any depth; the parent check below keeps only those of
		// e, so params of nested subtabs do not leak into the parent tab.
		NodeList nl_param = e.getElementsByTagName(PARAMELEMENT);
		for (int j = 0; j < nl_param.getLength(); j++) {
			Element param = (Element) nl_param.item(j);
			// getElementsByTagName returns all descendants: keep only direct children
			if (param.getParentNode() == e) {
				String name = param.getAttribute(PARAMNAMEATTRIBUTE);
				String value = param.getAttribute(PARAMVALUEATTRIBUTE);
				// A param without a name is dropped; with the same name twice, the later put
				// overwrites the earlier one.
				if (name == null || name.equals(""))
					continue;
				// A value attribute wins over element text: <param name="a" value="x">y</param>
				// gives "x", while <param name="a">y</param> gives "y". A param with neither is
				// dropped.
				if (value == null || value.equals("")) {
					value = param.getTextContent();
					if (value == null || value.equals(""))
						continue;
				}
				// pages of the vendor server go to the server set by VENDOR_SERVER
				paramitem.put(name, UIProperties.replaceServer(value));
			}
		}
		return paramitem;
	}

	/**
	 * @see RepositoryLoader#initSave()
	 */
	@Override
	protected void initSave(Element rootElement) {
		// Do nothing this repository is read only
	}

	/**
	 * @see RepositoryLoader#initLoad(Element)
	 */
	@Override
	protected void initLoad(Element rootElement) {
		// When SKINID is set, it alone picks the default skin by id; otherwise each skin's own
		// default attribute decides.
		String selectedSkinId = ApplicationProperties.getInstance().getValue("SKINID");
		
		NodeList nl_skin = rootElement.getElementsByTagName(SKINTAGNAME);
		for (int j = 0; j < nl_skin.getLength(); j++) {
			Element eskin = (Element) nl_skin.item(j);
			String skinId = eskin.getAttribute(IDATTRIBUTE);
			String skinName = eskin.getAttribute(PARAMNAMEATTRIBUTE);
			Skin newSkin = new Skin(skinId, skinName);
			
			String tabstyle = eskin.getAttribute(TABSTYLE);
			// Only one decimal digit is accepted: "3" sets tab style 3, while "12", "a" or ""
			// leave the Skin's own value. The length check also rejects "", which indexOf would
			// otherwise match at position 0.
			if (tabstyle != null && tabstyle.length() == 1 && "0123456789".indexOf(tabstyle) > -1) {
				newSkin.setTabStyle(Integer.parseInt(tabstyle));
			}
			
			String tabdecorator = eskin.getAttribute(TABDECORATOR);
			// The decorator is kept only if it contains the %1 marker, so a value without it is
			// silently ignored.
			if (tabdecorator != null && tabdecorator.indexOf("%1") >= 0) {
				newSkin.setTabDecor(tabdecorator);
			}
			
			String iconFilter = eskin.getAttribute(ICONFILTER);
			// Because getAttribute yields "" rather than null for a missing attribute, this branch
			// runs for every skin, and IconFilterFactory.newInstance receives "" when iconfilter
			// is absent.
			if (iconFilter != null) {
				newSkin.setIconFilter(IconFilterFactory.newInstance(iconFilter));
			}
			
			String favoritePosition = eskin.getAttribute(FAVORITEPOSATTRIBUTE);
			// As with the icon filter, this check passes for a missing attribute, so
			// PositionType.getId is called with "" in that case; the same holds for the toolbar
			// and device summary positions below.
			if (favoritePosition != null) {
				newSkin.setFavoritePosition(PositionType.getId(favoritePosition));
			}
			
			String toolbarPosition = eskin.getAttribute(TOOLBARPOSATTRIBUTE);
			if (toolbarPosition != null) {
				newSkin.setToolbarPosition(PositionType.getId(toolbarPosition));
			}
			
			String deviceSummaryPosition = eskin.getAttribute(DEVICESUMMARYPOSATTRIBUTE);
			if (deviceSummaryPosition != null) {
				newSkin.setDeviceSummaryPosition(PositionType.getId(deviceSummaryPosition));
			}
			
			// 170 and -1 are passed to XMLHelper.getIntegerAttribute as the fallbacks for
			// sidetabmin and sidetabmax.
			int sizeMin = XMLHelper.getIntegerAttribute(eskin, SIDETABMINATTRIBUTE,
					170);

			newSkin.setMinSideTabWidth (sizeMin);
			
			int sizeMax = XMLHelper.getIntegerAttribute (eskin, SIDETABMAXATTRIBUTE, -1);

			newSkin.setMaxSideTabWidth(sizeMax);
						
			String menubarstyle = eskin.getAttribute(MENUBARSTYLE);
			// Same single-digit rule as tabstyle: only "0" to "9" change the menu bar style, and
			// the toolbar style below follows the same rule.
			if (menubarstyle != null && menubarstyle.length() == 1 && "0123456789".indexOf(menubarstyle) > -1) {
				newSkin.setMenuBarStyle(Integer.parseInt(menubarstyle));
			}
			
			String toolbarstyle = eskin.getAttribute(TOOLBARSTYLE);
			if (toolbarstyle != null && toolbarstyle.length() == 1 && "0123456789".indexOf(toolbarstyle) > -1) {
				newSkin.setToolbarStyle(Integer.parseInt(toolbarstyle));
			}
						
			boolean defaultSkin = false;
			if (selectedSkinId == null) {
				defaultSkin  = XMLHelper.getBooleanAttribute(eskin, DEFAULTATTRIBUTE);
			}
			else {
				// With SKINID set, a skin is the default only when its id equals SKINID exactly; a
				// skin without an id attribute has "" as its id.
				defaultSkin = (selectedSkinId.compareTo(skinId) == 0);
			}
			
			// The skin is registered before its gradients and styles are loaded; loadSkin then
			// fills in that same Skin object.
			uiRepo.addSkin(newSkin, defaultSkin);
			loadSkin(eskin, newSkin);
			
		}
		
		// Load favpane
		NodeList nl_favapane = rootElement.getElementsByTagName(FAVPANETAGNAME);
		// Only the first favpane element found anywhere below the root is used; any others are
		// ignored.
		if (nl_favapane.getLength() > 0) {
			Element favpane = (Element) nl_favapane.item(0);
			String id = favpane.getAttribute (IDATTRIBUTE);
			String title = favpane.getAttribute(TITLEATTRIBUTE);
			String clazz = favpane.getAttribute(CLASSATTRIBUTE);
			Hashtable<String, String> param = readParameters(favpane);
			// The favorites pane becomes a MainTab with empty icon strings and null subtabs,
			// carrying only id, title, class and direct params.
			MainTab tab = new MainTab (id, title, "", "", "", clazz, param, null);
			uiRepo.setFavPane (tab);
		}
		
		// Default top side item
		NodeList nl_sideitem = rootElement.getElementsByTagName(SIDEITEMTAGNAME);
		// As with favpane, only the first sideitem element is read, and only its class attribute.
		if (nl_sideitem.getLength() > 0) {
			Element topitem = (Element) nl_sideitem.item(0);
			String clazz = topitem.getAttribute(CLASSATTRIBUTE);
			uiRepo.setTopSideItemClassName (clazz);
		}

	}
	
	/**
	 * Gradients defined in the skin
	 * @param rootElement skin element
	 * @param newSkin skin
	 */
	private void loadGradients (Element rootElement, Skin newSkin) {
		// Gradients are keyed by their id attribute; a gradient without an id is skipped, and a
		// repeated id keeps the last one parsed.
		Hashtable <String,Gradient> gradients = new Hashtable <String, Gradient> ();
		// The search covers every gradient element at any depth inside the given skin element, so
		// each skin gets only its own gradients.
		NodeList nl_gradTags = rootElement.getElementsByTagName(GRADIENTTAGNAME);
		for (int j = 0; j < nl_gradTags.getLength(); j++) {
			Element grad = (Element) nl_gradTags.item(j);
			String id = grad.getAttribute(IDATTRIBUTE);
			if (id != null && !id.equals("")) {
				Gradient gradient = new Gradient();
				gradient.loadGradient(grad);
				gradients.put (id, gradient);
			}
		}
		newSkin.setGradients(gradients);
	}
	
	/**
	 * Gradients and styles defined in the skin
	 * @param src skin element
	 * @param newSkin skin
	 */
	private void loadSkin(Element src, Skin newSkin) {

		// Given a null element, the method returns at once, so the skin keeps no gradients or
		// styles from here.
		if (src == null)
			return;
		
		loadGradients (src, newSkin);
		
		// Style settings are stored flat as "styleid.attribute" keys: <style id="header"
		// bgcolor="red" margin-top="4"/> yields "header.bgcolor" = "red" and "header.margin-top" =
		// "4".
		Hashtable<String, String> UIStyles = new Hashtable<String, String>();
		NodeList nl_styles = src
				.getElementsByTagName(STYLETAGNAME);
		
		for (int j = 0; j < nl_styles.getLength(); j++) {
			
			Element style = (Element) nl_styles.item(j);
			String id = style.getAttribute(STYLEIDATTRIBUTE);
			// A style without an id is skipped. Two styles with the same id merge attribute by
			// attribute, and the later one wins on each attribute they share.
			if (id != null && !id.equals("")) {
				
				String value;
				
				value = style.getAttribute(BGCOLORATTRIBUTE);
				// Empty attributes are never stored, so a missing key means the attribute was not
				// set, not that it was set to an empty value.
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + BGCOLORATTRIBUTE, value);
				
				value = style.getAttribute(BGCOLORSELECTATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + BGCOLORSELECTATTRIBUTE, value);
				value = style.getAttribute(BGMODEATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + BGMODEATTRIBUTE, value);

				value = style.getAttribute(BGIMAGEATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + BGIMAGEATTRIBUTE, value);

				value = style.getAttribute(BGIMAGEMODEATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + BGIMAGEMODEATTRIBUTE, value);
				
				value = style.getAttribute(BGIMAGEALPHAATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + BGIMAGEALPHAATTRIBUTE, value);

				value = style.getAttribute(FILLODDATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + FILLODDATTRIBUTE, value);

				value = style.getAttribute(FILLODDALPHAATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + FILLODDALPHAATTRIBUTE, value);

				value = style.getAttribute(FGCOLORATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + FGCOLORATTRIBUTE, value);
				
				value = style.getAttribute(FONTATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + FONTATTRIBUTE, value);

				value = style.getAttribute(BORDERATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + BORDERATTRIBUTE, value);

				value = style.getAttribute(VISIBLEATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + VISIBLEATTRIBUTE, value);

				value = style.getAttribute(GRADIENTIDATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + GRADIENTIDATTRIBUTE, value);

				value = style.getAttribute(WIDTHATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + WIDTHATTRIBUTE, value);

				value = style.getAttribute(HEIGHTATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + HEIGHTATTRIBUTE, value);
				
				value = style.getAttribute(MARGINTOPATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + MARGINTOPATTRIBUTE, value);

				value = style.getAttribute(MARGINBOTTOMATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + MARGINBOTTOMATTRIBUTE, value);

				value = style.getAttribute(MARGINLEFTATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + MARGINLEFTATTRIBUTE, value);

				value = style.getAttribute(MARGINRIGHTATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + MARGINRIGHTATTRIBUTE, value);

				value = style.getAttribute(TEXTALIGNATTRIBUTE);
				if (value != null && !value.equals(""))
					UIStyles.put(id + "." + TEXTALIGNATTRIBUTE, value);
			}
		}

		// The table is passed to the skin even when empty, so a skin without style elements still
		// gets an empty table.
		newSkin.setSkinStyles (UIStyles);
	}

	/**
	 * @see RepositoryLoader#addElement(String, Element)
	 */
	@Override
	protected void addElement(String key, Element element) {
		// Do nothing this repository is read only
	}

}

package com.galretia.persistentmodel;

import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.RepositoryLoader;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Catalogue of references (podcasts, RSS feeds, radios) sorted into categories, shared by the
 * podcast, RSS and radio directories.<br>
 * The catalogue shipped with the application is CFG/&lt;name&gt;[_variant].xml (found by
 * RepositoryLoader.findRepository); the user's changes are saved in USR/&lt;name&gt;.xml
 * (USR/&lt;name&gt;_&lt;lang&gt;.xml when the shipped catalogue depends on the language), which is read
 * instead of the shipped one once it exists. File format:
 * <pre>
 * &lt;RootTag&gt;
 *   &lt;Category name="News"&gt;
 *     &lt;EntryTag id="..." url="..." title="..." .../&gt;
 *   &lt;/Category&gt;
 * &lt;/RootTag&gt;
 * </pre>
 * Category names may be message keys ("$ui.x"): they are shown through LocaleMessageManager.
 *
 * @param <R> the type of reference listed
 */
public abstract class CategoryDirectory<R> {

    private static final String CATEGORYTAG = "Category";

    /** base name of the catalogue file */
    private final String name;

    /** references by category, in file order */
    private final LinkedHashMap<String, Vector<R>> categories = new LinkedHashMap<String, Vector<R>>();

    /** references by id, so a reference listed in several categories is one object */
    private final HashMap<String, R> references = new HashMap<String, R>();

    /** the directory holds changes not saved */
    private boolean changed = false;

    /** the shipped catalogue depends on the language */
    private boolean localized = false;

    /** user file the changes are saved to */
    private String userPath;

    /**
     * Loads the catalogue.
     * @param name base name of the catalogue file, e.g. "poddir"
     */
    protected CategoryDirectory(String name) {
        this.name = name;
        load();
    }

    /** @return the root tag of the catalogue file */
    protected abstract String getRootTag();

    /** @return the tag of one reference in the file */
    protected abstract String getEntryTag();

    /** @return the reference described by an element, null if invalid */
    protected abstract R readEntry(Element element);

    /** writes the attributes of a reference into its element */
    protected abstract void writeEntry(R reference, Element element);

    /** @return the id of a reference */
    protected abstract String getEntryId(R reference);

    /** @return the address of a reference (feed or stream) */
    protected abstract String getEntryURL(R reference);

    /** @return a new reference for an address found in an OPML file, null if not wanted */
    protected abstract R newEntry(String url, String title, String description, String htmlURL);

    /** tells a reference the category it is listed in (when it has none yet) */
    protected void setEntryCategory(R reference, String category) {
        // references without category: nothing to do
    }

    /** @return the key decrypting an encrypted (.xmc) shipped catalogue, null if none */
    protected String getCryptKey() {
        return null;
    }

    /**
     * Reads the user catalogue, else the shipped one.
     */
    private void load() {
        categories.clear();
        references.clear();
        String lang = LocaleMessageManager.getInstance().getLangCode();
        String shipped = RepositoryLoader.findRepository(SystemProperties.getInstance().getConfigPath(), name);
        localized = shipped != null && lang != null && lang.length() > 0
                && new File(shipped).getName().indexOf("_" + lang.toLowerCase() + ".xm") > 0;
        userPath = SystemProperties.getInstance().getUserConfigPath() + name
                + (localized ? "_" + lang.toLowerCase() : "") + ".xml";
        String path = FileHelper.fileExist(userPath) ? userPath : shipped;
        if (path != null)
            new Loader(path).loadRepository();
        changed = false;
    }

    /**
     * Reads the catalogue again (user copy, else the one shipped for the current language).
     */
    public void reload() {
        load();
    }

    /**
     * Saves the catalogue into the user file.
     */
    public void save() {
        new Loader(userPath).saveRepository();
        changed = false;
    }

    /**
     * @return true if the shipped catalogue depends on the language
     */
    public boolean isLocalized() {
        return localized;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * @return the category names (keys)
     */
    public Set<String> getCategories() {
        return categories.keySet();
    }

    /**
     * @return the categories holding at least one reference, sorted by displayed name
     */
    public Collection<String> getSortedNonEmptyCategories() {
        Vector<String> sorted = new Vector<String>();
        for (String category : categories.keySet()) {
            if (!categories.get(category).isEmpty())
                sorted.add(category);
        }
        Collections.sort(sorted, new Comparator<String>() {
            public int compare(String cat1, String cat2) {
                LocaleMessageManager lmm = LocaleMessageManager.getInstance();
                return compareText(lmm.getMessage(cat1), lmm.getMessage(cat2));
            }
        });
        return sorted;
    }

    /**
     * Adds an empty category.
     * @param category the category name
     * @param parent parent category ("" for a top category; categories are not nested)
     */
    public void addCategory(String category, String parent) {
        if (category != null && !categories.containsKey(category)) {
            categories.put(category, new Vector<R>());
            changed = true;
        }
    }

    /**
     * Removes a category and its references.
     * @param category the category name
     */
    public void removeCategory(String category) {
        Vector<R> removed = categories.remove(category);
        if (removed != null) {
            for (R reference : removed)
                forgetIfUnlisted(reference);
            changed = true;
        }
    }

    /**
     * @param reference a reference
     * @param category a category name
     * @return true if the reference is listed in the category
     */
    public boolean isInCategory(R reference, String category) {
        Vector<R> list = categories.get(category);
        return list != null && list.contains(reference);
    }

    /**
     * Lists a reference in a category (created if needed). A reference already in the directory
     * (same id) is listed as the object the directory holds.
     * @param category the category name
     * @param reference the reference
     */
    protected void add(String category, R reference) {
        if (category == null || reference == null)
            return;
        R listed = references.get(getEntryId(reference));
        if (listed == null) {
            listed = reference;
            references.put(getEntryId(reference), reference);
        }
        Vector<R> list = categories.get(category);
        if (list == null) {
            list = new Vector<R>();
            categories.put(category, list);
        }
        if (!list.contains(listed))
            list.add(listed);
        setEntryCategory(listed, category);
        changed = true;
    }

    /**
     * Removes a reference from a category.
     * @param category the category name
     * @param reference the reference
     */
    protected void remove(String category, R reference) {
        Vector<R> list = categories.get(category);
        if (list != null && list.remove(reference)) {
            forgetIfUnlisted(reference);
            changed = true;
        }
    }

    private void forgetIfUnlisted(R reference) {
        for (Vector<R> list : categories.values()) {
            if (list.contains(reference))
                return;
        }
        references.remove(getEntryId(reference));
    }

    /**
     * @param url a feed or stream address
     * @return the reference with this address, null if none
     */
    protected R getByURL(String url) {
        if (url == null)
            return null;
        for (R reference : references.values()) {
            if (url.equals(getEntryURL(reference)))
                return reference;
        }
        return null;
    }

    /**
     * @param cats category names
     * @param comparator sort order (null: directory order)
     * @return the references listed in these categories, each once, sorted
     */
    protected Iterator<R> getSortedIterator(String[] cats, Comparator<R> comparator) {
        LinkedHashSet<R> found = new LinkedHashSet<R>();
        if (cats != null) {
            for (int i = 0; i < cats.length; i++) {
                Vector<R> list = categories.get(cats[i]);
                if (list != null)
                    found.addAll(list);
            }
        }
        Vector<R> sorted = new Vector<R>(found);
        if (comparator != null)
            Collections.sort(sorted, comparator);
        return sorted.iterator();
    }

    /**
     * Adds the feeds of an OPML file: nested outlines are categories, outlines with an address
     * (xmlUrl, or url) are references. Feeds outside any category go to a category named after
     * the OPML title (else the file name).
     * @param file the OPML file
     */
    public void importOPML(String file) {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = factory.newDocumentBuilder().parse(new File(file));
        } catch (ParserConfigurationException e) {
            MessageStack.getInstance().addMessage(new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage()));
            return;
        } catch (SAXException e) {
            MessageInfo msg = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", file);
            msg.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(msg);
            return;
        } catch (IOException e) {
            MessageInfo msg = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", file);
            msg.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(msg);
            return;
        }
        String defaultCategory = new File(file).getName();
        if (defaultCategory.lastIndexOf('.') > 0)
            defaultCategory = defaultCategory.substring(0, defaultCategory.lastIndexOf('.'));
        NodeList titles = doc.getElementsByTagName("title");
        if (titles.getLength() > 0 && titles.item(0).getTextContent().trim().length() > 0)
            defaultCategory = titles.item(0).getTextContent().trim();
        NodeList bodies = doc.getElementsByTagName("body");
        importOutlines(bodies.getLength() > 0 ? (Element) bodies.item(0) : doc.getDocumentElement(), defaultCategory);
    }

    private void importOutlines(Element parent, String category) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE || !"outline".equals(node.getNodeName()))
                continue;
            Element outline = (Element) node;
            String text = outline.getAttribute("title");
            if (text.length() == 0)
                text = outline.getAttribute("text");
            String url = outline.getAttribute("xmlUrl");
            if (url.length() == 0)
                url = outline.getAttribute("url");
            if (url.length() > 0) {
                if (getByURL(url.trim()) == null) {
                    R reference = newEntry(url.trim(), text, outline.getAttribute("description"),
                            outline.getAttribute("htmlUrl"));
                    if (reference != null)
                        add(category, reference);
                }
            } else {
                importOutlines(outline, text.length() > 0 ? text : category);
            }
        }
    }

    /**
     * Compares two texts ignoring case, null first.
     */
    protected static int compareText(String text1, String text2) {
        if (text1 == null)
            return (text2 == null) ? 0 : -1;
        if (text2 == null)
            return 1;
        return text1.compareToIgnoreCase(text2);
    }

    /**
     * Compares two numbers.
     */
    protected static int compareNumber(double number1, double number2) {
        return (number1 < number2) ? -1 : ((number1 > number2) ? 1 : 0);
    }

    /**
     * Compares two language codes by displayed language name.
     */
    protected static int compareLanguage(String code1, String code2) {
        LocaleMessageManager lmm = LocaleMessageManager.getInstance();
        return compareText(code1 == null ? null : lmm.getLanguageFromCode(code1),
                code2 == null ? null : lmm.getLanguageFromCode(code2));
    }

    /**
     * Reads and writes the catalogue file.
     */
    private final class Loader extends RepositoryLoader {

        Loader(String path) {
            super(path);
            if (getCryptKey() != null)
                setCryptKey(getCryptKey());
        }

        @Override
        protected String getRootTag() {
            return CategoryDirectory.this.getRootTag();
        }

        @Override
        protected String getElementTag() {
            return CATEGORYTAG;
        }

        @Override
        protected void initLoad(Element rootElement) {
            // nothing on the root element
        }

        @Override
        protected int initElement(Element element) {
            String category = element.getAttribute("name");
            if (category.length() == 0)
                return 0;
            if (!categories.containsKey(category))
                categories.put(category, new Vector<R>());
            int count = 0;
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE || !getEntryTag().equals(node.getNodeName()))
                    continue;
                R reference = readEntry((Element) node);
                if (reference != null) {
                    add(category, reference);
                    count++;
                }
            }
            return count;
        }

        @Override
        protected void initSave(Element rootElement) {
            // nothing on the root element
        }

        @Override
        protected Set<String> getKeys() {
            return new LinkedHashSet<String>(categories.keySet());
        }

        @Override
        protected void addElement(String key, Element rootElement) {
            Element category = rootElement.getOwnerDocument().createElement(CATEGORYTAG);
            category.setAttribute("name", key);
            for (R reference : categories.get(key)) {
                Element entry = rootElement.getOwnerDocument().createElement(getEntryTag());
                writeEntry(reference, entry);
                category.appendChild(entry);
            }
            rootElement.appendChild(category);
        }
    }
}

/*
 * Loads and saves an XML repository file through subclass hooks, keeping a path and an optional
 * encryption key per instance. Loading fetches http or https paths through CacheManager, parses
 * the file and checks the root tag. It then passes the root to initLoad and each matching element
 * to initElement in document order. Saving builds a fresh document, lets initSave fill the root,
 * then calls addElement once per key from getKeys. Files ending in .xmc are decrypted on read and
 * encrypted on write only when a key is set, and failures go to MessageStack instead of being
 * thrown.
 */
package com.galretia.utils;

import com.galretia.exceptions.GalreTiaException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class RepositoryLoader {
	private static final boolean PRINTDEBUG = false;

	/**
	 * Shared by every instance and configured once in the static block; each load and save asks it
	 * for a new DocumentBuilder.
	 */
	private static DocumentBuilderFactory dbFactory;
	private String repoPath;
	/**
	 * Null until setCryptKey is called; while null, .xmc files are read and written as plain XML.
	 */
	private String cryptKey;

	static {
		dbFactory = DocumentBuilderFactory.newInstance();
		// Repository files must not pull in external entities or DTDs
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// features not supported by this parser, its defaults are kept
		}
	}

	/**
	 * The path may be a local file or an http/https URL; a null path is accepted, but load and
	 * save then only post a text message and return.
	 */
	public RepositoryLoader(String repositoryPath) {
		repoPath = repositoryPath;
	}

	/**
	 * On load, initLoad sees the root before any initElement call; on save, initSave fills the new
	 * root before addElement runs for each key. getRootTag is both the root expected on load and
	 * the root created on save.
	 */
	protected abstract String getRootTag();
	protected abstract String getElementTag();
	protected abstract void initLoad(Element rootElement);
	protected abstract int initElement(Element element);
	protected abstract void initSave(Element rootElement);
	protected abstract Set<String> getKeys();
	protected abstract void addElement(String key, Element rootElement);

	protected final void setRepositoryPath(String path) {
		repoPath = path;
	}

	public final String getRepositoryPath() {
		return repoPath;
	}

	public final void loadRepository() {
		if (repoPath == null) {
			MessageStack.getInstance().addText("RepositoryLoader.java:56 null repository path");
			return;
		}			
		if (repoPath.indexOf("http://") == 0 || repoPath.indexOf("https://") == 0) {
			try {
				loadRepository(CacheManager.getInstance().download(repoPath));
			} catch (GalreTiaException e) {
				MessageInfo msg = new MessageInfo(2,
					"ERR-DD-FIL001", "$err.CantOpenFile", repoPath);
				msg.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(msg);
			}
		}
		else {
			loadRepository(repoPath);
		}
	}

	private void loadRepository(String filePath) {
		// A missing file is skipped with no message, leaving the subclass state untouched.
		if (filePath == null || !FileHelper.fileExist(filePath))
			return;

		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			try {
				Document doc = null;						
				// Both conditions are needed: an .xmc file without a key is parsed directly as
				// plain XML.
				if (filePath.endsWith(".xmc") && cryptKey != null) {
					byte[] buf = FileHelper.readCryptedFile(filePath, new Crypter(cryptKey));
					doc = dBuilder.parse(new ByteArrayInputStream(buf));
					buf = null;
				}
				else {
					doc = dBuilder.parse(new File(filePath));			
				}
				Element root = doc.getDocumentElement();
				// On a root mismatch no hook runs, so the subclass receives neither initLoad nor
				// any element.
				if (root.getNodeName().equals(getRootTag())) {
					initLoad(root);

					// getElementsByTagName matches descendants at any depth, not only direct
					// children.
					NodeList entries = root.getElementsByTagName(getElementTag());
					int count = 0;
					for (int i = 0; i < entries.getLength(); i++)
						count += initElement((Element) entries.item(i));
				}
				else {
					MessageStack.getInstance().addMessage(new MessageInfo(2,
						"ERR-DD-XML004", "$err.BadRootTag", filePath));
				}
			} catch (IOException e) {
				MessageInfo msg = new MessageInfo(2,
					"ERR-DD-FIL001", "$err.CantOpenFile", filePath);
				msg.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(msg);
			} catch (SAXException e) {
				MessageInfo msg = new MessageInfo(2,
					"ERR-DD-XML001", "$err.MalformedXML", filePath);
				msg.addDetail(e.getMessage());				
				MessageStack.getInstance().addMessage(msg);
			}
		}
		catch (ParserConfigurationException e) {
			MessageInfo msg = new MessageInfo(2,
				"ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(msg);
		}
	}

	public final void saveRepository() {
		if (repoPath == null) {
			MessageStack.getInstance().addText("RepositoryLoader.java:155 null repository path");
			return;
		}

		// A URL path cannot be written back, so the request only posts a text message.
		if (repoPath.indexOf("http://") == 0 || repoPath.indexOf("https://") == 0)
			MessageStack.getInstance().addText("ERROR: Trying to write repo that is a URL " + repoPath);
		else
			saveRepository(repoPath);
	}

	/**
	 * Writes to outputPath without changing the stored repository path, so a repository can be
	 * written to another file.
	 */
	public final void saveRepository(final String outputPath) {
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
            Element rootElement = doc.createElement(getRootTag());
            doc.appendChild(rootElement);
                        
            initSave(rootElement);
            addAllElements(rootElement);

            // write the content into the output file, encrypted for .xmc
			DOMSource source = new DOMSource(doc);
	
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Encrypted output is first serialized fully into memory, then handed to FileHelper
			// with a Crypter built from the current key.
			if (outputPath.endsWith(".xmc") && cryptKey != null) {
				ByteArrayOutputStream bufOS = new ByteArrayOutputStream();
				transformer.transform(source, new StreamResult(bufOS));
				Crypter crypter = new Crypter(cryptKey);
				FileHelper.writeCryptedFile(outputPath, bufOS.toByteArray(), crypter);
			}
			else {
				File file = new File(outputPath);
				transformer.transform(source, new StreamResult(file));
			}
		}
		catch (ParserConfigurationException e) {
			MessageInfo msg = new MessageInfo(2,
				"ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(msg);
		}
		catch (TransformerException e) {
			MessageInfo msg = new MessageInfo(2,
				"ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
			MessageStack.getInstance().addMessage(msg);
		}
		catch (IOException e) {
			final String msgKey = "ERR-DD-FIL001";
			MessageInfo msg = new MessageInfo(2, msgKey, "$err.CantOpenFile", outputPath);
			msg.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msg);
		}
	}

	protected final void addAllElements(Element rootElement) {
		// A null key set writes no entries; otherwise entries appear in the set's iteration order.
		Set<String> keys = getKeys();
		if (keys != null) {
			for (String key : keys)
				addElement(key, rootElement);
		}
	}

	/**
	 * Must be set before load or save for .xmc encryption to take effect.
	 */
	protected final void setCryptKey(String key) {
		cryptKey = key;
	}

	/**
	 * Appends name to basePath with no separator, then probes suffixes in order _product_lang,
	 * _product, _customer_lang, _customer, _lang, none, lowercasing each value; the first existing
	 * match wins. With base "conf/", name "menus", product "ABC" and lang "EN", conf/menus_abc_en
	 * is tried first.
	 */
	public static final String findRepository(String basePath, String name) {
		String filePath = basePath + name;

		String product = SystemProperties.getInstance().getProductID();
		String customer = SystemProperties.getInstance().getManufacturer();
		String lang = LocaleMessageManager.getInstance().getLangCode();

		if (product != null && lang != null && 
			FileHelper.fileExist(filePath + "_" + product.toLowerCase() + "_" + lang.toLowerCase() + ".xm?"))
			filePath += "_" + product.toLowerCase() + "_" + lang.toLowerCase();
		else if (product != null && FileHelper.fileExist(filePath + "_" + product.toLowerCase() + ".xm?"))
			filePath += "_" + product.toLowerCase();
		else if (customer != null && lang != null && 
			FileHelper.fileExist(filePath + "_" + customer.toLowerCase() + "_" + lang.toLowerCase() + ".xm?"))
			filePath += "_" + customer.toLowerCase() + "_" + lang.toLowerCase();
		else if (customer != null && FileHelper.fileExist(filePath + "_" + customer.toLowerCase() + ".xm?"))
			filePath += "_" + customer.toLowerCase();
		else if (lang != null && FileHelper.fileExist(filePath + "_" + lang.toLowerCase() + ".xm?"))
			filePath += "_" + lang.toLowerCase();
		
		// An .xmc variant is preferred over .xml; null is returned when neither exists.
		if (FileHelper.fileExist(filePath + ".xmc"))
			filePath += ".xmc";
		else
			filePath += ".xml";

		return FileHelper.fileExist(filePath) ? filePath : null;
	}
}

/*
 * Static helpers that read DOM element attributes as typed values, collect direct child elements
 * by name, serialize a Document to a stream and escape XML special characters. The typed readers
 * rely on DOM getAttribute returning an empty string for a missing attribute, so most treat empty
 * as absent and fall back to a default. Numeric readers throw NumberFormatException on non-numeric
 * text, while getDateAttribute returns null instead. Serialization errors are posted to
 * MessageStack instead of being thrown.
 */
package com.galretia.utils;

import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <b>XMLHelper</b> is a set of static methods 
 * that help dealing with XML in GalreTia.
 */
public final class XMLHelper {
	/**
	 * Extra capacity reserved when the first escape is met: each entity's length minus the one
	 * character it replaces, so &lt; is 4 characters for 1, giving 3, and &quot; is 6 for 1,
	 * giving 5.
	 */
	private static final int LTL = 3;
	private static final int GTL = 3;
	private static final int AMPL = 4;
	private static final int APOSL = 5;
	private static final int QUOTL = 5;

	private XMLHelper() {}

	/**
	 * Uses an identity transform with default output settings, so no indentation is added.
	 */
	public static void writeXMLDocument(Document doc, OutputStream file) {		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();			 
			Transformer transformer = tf.newTransformer();
			
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(file);
			
			transformer.transform(source, result);
		}
		catch (TransformerConfigurationException e) {
			MessageInfo msg = new MessageInfo(2,
				"ERR-DD-FIL001", "$err.CantOpenFile");
			msg.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msg);			
		}
		catch (TransformerException e) {
			MessageInfo msg = new MessageInfo(2,
				"ERR-DD-FIL001", "$err.CantOpenFile");
			msg.addDetail(e.getMessage());
			MessageStack.getInstance().addMessage(msg);			
		}		
	}

	public static Vector<Element> getChildElementsByName(Element e, String name) {
		Vector<Element> elements = new Vector<Element>();

		// getChildNodes covers direct children only, so nested elements with the same name are not
		// returned; text and comment nodes fail the type check.
		NodeList nodelst = e.getChildNodes();
		for (int i = 0; i < nodelst.getLength(); i++) {
			Node node = nodelst.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
				if (node.getNodeName().equals(name))
					elements.add((Element)node);
		}
		return elements;
	}

	public static OutputType getOutputTypeAttribute(Element e, String name) {
		return TypeInformation.getOutputType(e.getAttribute(name));
	}

	/**
	 * Type 1 maps an empty string to 0.0f, but type 2 has no such guard and throws on empty. Type
	 * 3 uses Boolean.parseBoolean, which ignores case, and any other type returns the raw string.
	 */
	public static Object getTypedAttribute(String value, int type) {
		switch (type) {
		case 1:
			if (value.length() == 0)
				return new Float(0);
			return Float.parseFloat(value);
		case 2:
			return Integer.parseInt(value);
		case 3:
			return Boolean.parseBoolean(value);
		case 4:
			return TypeInformation.getId(value);
		default:
			return value;
		}
	}
	
	public static Object getTypedAttribute(Element e, String name, int type) {
		return getTypedAttribute(e.getAttribute(name), type);
	}
	
	public static Locale getLocaleAttribute(Element e, String name) {
		String langCountryName = e.getAttribute(name);
		// An absent attribute gives "", which split returns as one empty element, so the result is
		// new Locale(""); Locale.US comes only from a value made solely of underscores. "en_US"
		// gives language en and country US, and parts past the third are ignored.
		String[] langCountryVarArray = langCountryName.split("_");
		
		switch (langCountryVarArray.length) {
		case 0:
			return Locale.US;
		case 1:
			return new Locale(langCountryVarArray[0]);
		case 2:
			return new Locale(langCountryVarArray[0], langCountryVarArray[1]);
		default:
			return new Locale(langCountryVarArray[0], langCountryVarArray[1], langCountryVarArray[2]);
		}
	}

	public static int getTypeAttribute(Element e, String name) {
		return TypeInformation.getId(e.getAttribute(name));
	}

	public static int getIntegerAttribute(Element e, String name) {
		return getIntegerAttribute(e, name, 0);	
	}

	public static int getIntegerAttribute(Element e, String name, int defaultValue) {
		String buf = e.getAttribute(name);
		// Empty or missing falls back to defaultValue; any other non-integer text throws
		// NumberFormatException.
		if (buf == null || buf.length() == 0)
			return defaultValue;
		return Integer.parseInt(e.getAttribute(name));
	}

	public static float getFloatAttribute(Element e, String name) {		
		return getFloatAttribute(e, name, 0);	

	}

	public static float getFloatAttribute(Element e, String name, float defaultValue) {		
		String buf = e.getAttribute(name);
		if (buf == null || buf.length() == 0)
			return defaultValue;
		return Float.parseFloat(e.getAttribute(name));	
	}

	public static boolean getBooleanAttribute(Element e, String name) {
		return getBooleanAttribute(e, name, false);	
	}

	public static boolean getBooleanAttribute(Element e, String name, boolean defaultValue) {
		String buf = e.getAttribute(name);
		if (buf == null || buf.length() == 0)
			return defaultValue;
		// Case-sensitive: "TRUE" yields false here, while getTypedAttribute with type 3 yields
		// true.
		return e.getAttribute(name).equals("true");
	}

	/**
	 * Reads the attribute <b>name</b> as milliseconds since the epoch,
	 * or else as a date formatted MM/dd/yyyy hh:mm:ss.
	 * @param e
	 * @param name
	 * @return Date object, or null if the attribute is empty or cannot be parsed
	 */
	public static Date getDateAttribute(Element e, String name) {
		Date date = null;
		String buf = e.getAttribute(name);
		if (buf == null || buf.length() <= 0)
			return date;
		try {
			// Numeric text is tried first, so "1000" means one second after the epoch rather than
			// a formatted date.
			long timeMilliSecond = Long.parseLong(buf);
			date = new Date(timeMilliSecond);
		}
		catch (NumberFormatException ne) {
			// hh is the 1-12 clock hour with no AM/PM field, parsed in the default locale and time
			// zone; a parse failure leaves date null.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
			try {
				date = dateFormat.parse(buf);
			} catch (ParseException e1) {
			}
		}
		return date;
	}
	

	public static String[] getCSVAttribute(Element e, String name) {
		String values =  e.getAttribute(name);
		if (values == null || values.length() <= 0)
			return new String[0];
		// split drops trailing empty strings and runs before trim, so "a,b," gives [a, b] while
		// "a, " gives [a, ""].
		String valuesArray[] = values.split(","); 
		
		for (int i = 0; i < valuesArray.length; ++i) {
			valuesArray[i] = valuesArray[i].trim();
		}		
		return valuesArray;
	}

	public static String xmlEncode(String segment) {
		if (segment == null)
			return null;

		// Allocated only at the first character that needs escaping, so input without any returns
		// the same String instance.
		StringBuffer encoded = null;
		char[] chars = segment.toCharArray();
		// start of the pending run of plain characters and its length
		int start = 0;
		int count = 0;
		// Trace "a<b": a becomes pending, < appends "a" then &lt; and sets start to 2, and the
		// tail "b" is appended after the loop, giving a&lt;b.
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '"':
				if (encoded == null)
					encoded = new StringBuffer(segment.length() + QUOTL);
				encoded.append(chars, start, count);
				encoded.append("&quot;");
				start = i + 1;
				count = 0;
				break;
			case '&':
				if (encoded == null)
					encoded = new StringBuffer(segment.length() + AMPL);
				encoded.append(chars, start, count);
				encoded.append("&amp;");
				start = i + 1;
				count = 0;
				break;
			case '\'':
				if (encoded == null)
					encoded = new StringBuffer(segment.length() + APOSL);
				encoded.append(chars, start, count);
				encoded.append("&apos;");
				start = i + 1;
				count = 0;
				break;
			case '<':
				if (encoded == null)
					encoded = new StringBuffer(segment.length() + LTL);
				encoded.append(chars, start, count);
				encoded.append("&lt;");
				start = i + 1;
				count = 0;
				break;
			case '>':
				if (encoded == null)
					encoded = new StringBuffer(segment.length() + GTL);
				encoded.append(chars, start, count);
				encoded.append("&gt;");
				start = i + 1;
				count = 0;
				break;
			default:
				count++;
				break;
			}
		}
		// Every escape sets start to at least 1, so start still 0 means nothing was escaped and
		// encoded is still null.
		if (start == 0)
			return segment;
		encoded.append(chars, start, segment.length() - start);
		return encoded.toString();
	}
}

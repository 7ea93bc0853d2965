package com.galretia.utils;

import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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
 * A helper for operating on XML objects without all the messsing about in DOM land.  With this 
 * class you can get attributes with a default and cast them to known types.
 */
public final class XMLHelper {
  // Extra buffer capacity reserved when escaping the different entities
  private static final int LTL = 3;
  private static final int GTL = 3;
  private static final int AMPL = 4;
  private static final int APOSL = 5;
  private static final int QUOTL = 5;
  
  // Private constructor (all methods are static)
  private XMLHelper() {
  }
  
  /**
   * Serializes the whole document with a default identity transformer. Failures go to the
   * MessageStack as ERR-DD-FIL001 and are not thrown, so the caller cannot tell from this call
   * that the write failed. The stream is left open for the caller to close.
   */
  public static void writeXMLDocument(Document document, OutputStream outputStream) {    
    // Write the document to the output stream.
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      factory.newTransformer().transform(new DOMSource(document), new StreamResult(outputStream));
    } catch (TransformerConfigurationException exception) {
      // Inform the user and caller that an error occured saving a file.
      MessageInfo info = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile");
      info.addDetail(exception.getMessage());
      
      MessageStack.getInstance().addMessage(info);
    } catch (TransformerException exception) {
      // Inform the user and caller that an error occured saving a file.
      MessageInfo info = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile");
      info.addDetail(exception.getMessage());
      
      MessageStack.getInstance().addMessage(info);
    }
  }
  
  /**
   * Return the child elements for the parent that have the given name.
   * 
   * @param element The parent elements.
   * @param elementName The elements we care about.
   * @return the child elements with this name. 
   */
  public static Vector<Element> getChildElementsByName(Element element, String elementName) {
    // Only direct children are scanned, in document order. The name match is exact and includes
    // any namespace prefix. Returns an empty vector, never null.
    Vector<Element> childElements = new Vector<Element>();
    NodeList elementNodes = element.getChildNodes();
    
    for (int nodeIndex = 0; nodeIndex < elementNodes.getLength(); ++nodeIndex) {
      Node elementNode = elementNodes.item(nodeIndex);
      
      // If we have an element then look at it.  
      if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
        if (elementNode.getNodeName().equals(elementName)) {
          childElements.add((Element) elementNode);
        }
      }
    }
        
    return childElements;
  }
  
  /**
   * Same scan as getChildElementsByName but stops at the first match. Returns null when no direct
   * child element has this name.
   */
  public static Element getFirstChildElementByName(Element element, String elementName) {
    NodeList elementNodes = element.getChildNodes();
    
    for (int nodeIndex = 0; nodeIndex < elementNodes.getLength(); ++nodeIndex) {
      Node elementNode = elementNodes.item(nodeIndex);
      
      // If we have an element then look at it.  
      if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
        if (elementNode.getNodeName().equals(elementName)) {
          return (Element) elementNode;
        }
      }
    }
    
    return null;
  }
    
  /**
   * Return an OutputType from an element attribute.
   * 
   * @param element The element to find the output from.
   * @param attribute The attribute with the output type.
   * @return The output type identifier.
   */
  public static OutputType getOutputTypeAttribute(Element element, String attribute) {
    return TypeInformation.getOutputType(element.getAttribute(attribute));
  }
  
  /**
   * Type codes: 1 float, 2 integer, 3 boolean, 4 id via TypeInformation. Any other code returns
   * the string unchanged.
   */
  public static Object getTypedAttribute(String stringValue, int type) {
    switch (type) {
      default:
        return stringValue;
        
      case 2:
        // There is no empty-string guard, so a missing attribute makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(stringValue);
        
      case 1:
        // Only the float case maps the empty string, which the DOM returns for a missing
        // attribute, to 0.0.
        if (stringValue.length() == 0) {
          return new Float(0.0);
        } else {
          return Float.parseFloat(stringValue);
        }
        
      case 3:
        // Boolean.parseBoolean ignores case, so "TRUE" is true here but false in
        // getBooleanAttribute.
        return Boolean.parseBoolean(stringValue);
        
      case 4:
          return TypeInformation.getId(stringValue);
    }
  }
  
  public static Object getTypedAttribute(Element element, String attribute, int type) {
    return XMLHelper.getTypedAttribute(element.getAttribute(attribute), type);   
  }
  
  /**
   * Returns a locale for the given element.  This is a helper function for assistance loading
   * locale strings from XML definitions.
   * 
   * @param element The element to locale information from.
   * @param attributeName The name of the attribute with the locale string.
   * @return A locale information for the locale string.  de_DE.
   */
  public static Locale getLocaleAttribute(Element element, String attributeName) {
    // String.split drops trailing empty pieces. "de_DE" gives two pieces. An empty attribute gives
    // one empty piece, which makes a Locale with an empty language. Only underscore-only values
    // such as "_" give zero pieces and fall back to Locale.US. Pieces past the third are ignored.
    String[] localeProperties = element.getAttribute(attributeName).split("_");
    
    switch (localeProperties.length) {
      case 0: 
        return Locale.US;
        
      case 1: 
        return new Locale(localeProperties[0]);
        
      case 2:
        return new Locale(localeProperties[0], localeProperties[1]);
        
      default:
        return new Locale(localeProperties[0], localeProperties[1], localeProperties[2]);
    }
  }
  
  /**
   * Returns an ID for the given type.
   * 
   * @param element This is the element to get the type information from.
   * @param attributeName This is the specific attribute that contains the type information.
   * @return The id of the type.
   */
  public static int getTypeAttribute(Element element, String attributeName) {
    return TypeInformation.getId(element.getAttribute(attributeName));
  }

  /**
   * Return an integer attribute from an element with a default value of 0.
   * 
   * @param element The element to read the attribute from.
   * @param attributeName The attribute name to read.
   * @return The integer equivalent of element[attributeName] or 0 if it cannot be read.
   */
  public static int getIntegerAttribute(Element element, String attributeName) {
    return XMLHelper.getIntegerAttribute(element, attributeName, 0);
  }
  
  /**
   * Return an integer attribute from an element with a user defined default value if the
   * attribute does not exist.
   * 
   * @param element The element to read the attribute from.
   * @param attributeName The attribute name to read.
   * @return The integer equivalent of element[attributeName] or `defaultValue` if it cannot be read.
   */
  public static int getIntegerAttribute(Element element, String attributeName, int defaultValue) {
    String value = element.getAttribute(attributeName);
    
    // If we didn't find a valid string return the default.
    if (value == null || value.length() == 0) {
      return defaultValue;
    }
    
    // Only missing or empty values get the default. Other non-numeric text makes Integer.parseInt
    // throw NumberFormatException.
    return Integer.parseInt(element.getAttribute(attributeName)); 
  }

  /**
   * Return an floating point attribute from an element with a default value of 0.
   * 
   * @param element The element to read the attribute from.
   * @param attributeName The attribute name to read.
   * @return The float equivalent of element[attributeName] or 0 if it cannot be read.
   */
  public static float getFloatAttribute(Element element, String attributeName) {
    return XMLHelper.getFloatAttribute(element, attributeName, 0);
  }
  
  /**
   * Return an float attribute from an element with a user defined default value if the
   * attribute does not exist.
   * 
   * @param element The element to read the attribute from.
   * @param attributeName The attribute name to read.
   * @param defaultValue The value to return if we can't find the attribute.
   * @return The float equivalent of element[attributeName] or `defaultValue` if it cannot be read.
   */
  public static float getFloatAttribute(Element element, String attributeName, float defaultValue) {
    String value = element.getAttribute(attributeName);
    
    // If we didn't find a valid string return the default.
    if (value == null || value.length() == 0) {
      return defaultValue;
    }
    
    // Same rule: text such as "abc" throws NumberFormatException instead of returning the default.
    return Float.parseFloat(element.getAttribute(attributeName)); 
  }

  /**
   * Helper to fetch a boolean value from an element.  To be a `true` value the string must be equal
   * to "true".  All other values evaluate to false.
   * 
   * @param element the element to get the value from.
   * @param attributeName the name of the attribute to get the value from.
   * @return `true` if the attribute value is "true" otherwise `false`.
   */
  public static boolean getBooleanAttribute(Element element, String attributeName) {
    return XMLHelper.getBooleanAttribute(element, attributeName, false);
  }
  
  /**
   * Helper to fetch a boolean value from an element.  To be a `true` value the string must be equal
   * to "true".  All other values evaluate to false.
   * 
   * @param element the element to get the value from.
   * @param attributeName the name of the attribute to get the value from.
   * @param defaultValue The value to return if we can't find the attribute.
   * @return `true` if the attribute value is "true" otherwise `defaultValue`.
   */
  public static boolean getBooleanAttribute(Element element, String attributeName, 
                                            boolean defaultValue) {
    String value = element.getAttribute(attributeName);
    
    // If we didn't find a valid string return the default.
    if (value == null || value.length() == 0) {
      return defaultValue;
    }
    
    // The comparison is exact and case-sensitive, so "True" or "1" give false rather than the
    // default.
    return element.getAttribute(attributeName).equals("true");
  }
  
  public static Date getDateAttribute(Element element, String attributeName) {
    String dateValue = element.getAttribute(attributeName);
    
    if (dateValue == null || dateValue.length() <= 0) {
      return null;
    }
      
    try {
      // First form is milliseconds since the epoch, e.g. "1000" is one second after it.
      long timeInMS = Long.parseLong(dateValue);
      return new Date(timeInMS);
    } catch (NumberFormatException exception) {
      // Try another format.
    }
    
    
    // Second form uses the default time zone and locale. parse reads only a leading match, so text
    // after the seconds is ignored. A new instance is made per call because SimpleDateFormat is
    // not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
    try {
      return format.parse(dateValue);
    } catch (ParseException parseException) {
      // Not a date in either format.
    }
    
    // An empty value, or one unparseable in both forms, gives null and never an exception.
    return null;
  }
  
  /**
   * Return a comma separated string from an attribute as a string array.  An empty array is
   * returned if there are no entries.
   * 
   * @param element The element to search.
   * @param attributeName The attribute to find.
   * @return The parsed attributes or an empty array if there are none.
   */
  public static String[] getCSVAttribute(Element element, String attributeName) {   
    String contents = element.getAttribute(attributeName);
    
    if (contents != null && contents.length() > 0) {
      // split drops trailing empty pieces but keeps inner ones, so "a, b,,c," yields
      // ["a","b","","c"] and " " yields [""].
      String pieces[] = contents.split(",");
      for (int pieceIndex = 0; pieceIndex < pieces.length; ++ pieceIndex) {
        pieces[pieceIndex] = pieces[pieceIndex].trim();
      }
      return pieces;
    }
    
    return new String[0];
  }

  /**
   * Perform XML encoding of a string.  The implementation tracks runs of characters that do
   * not require an escape sequence.
   * 
   * @param string The string to encode in XML
   * @return The xml encoded string.
   */
  public static String xmlEncode(String string) {
    if (string == null) {
      return null;
    }
    
    // The buffer is created only at the first character that needs escaping, so a string with none
    // is returned as the same instance. Capacity is the input length plus that first entity's
    // growth, and StringBuffer grows past it as needed.
    StringBuffer result = null;
    char[] stringArray = string.toCharArray();
    int start = 0;
    int runLength = 0;
    
    // For each character in the string we must perform the correct XML escape
    // if needed.
    for (int index = 0; index < stringArray.length; ++ index) {
      switch(stringArray[index]) {
        case '"': 
          if (result == null) {
            result = new StringBuffer(string.length() + QUOTL);
          }
          // Flush the pending run of plain characters, add the entity, then restart the run after
          // this character. E.g. "a<b": at '<' this appends "a" and "&lt;" and sets start to 2;
          // after the loop "b" is added, giving "a&lt;b".
          result.append(stringArray, start, runLength);
          result.append("&quot;");
          start = index + 1;
          runLength = 0;
          break;
          
        case '&':
          if (result == null) {
            result = new StringBuffer(string.length() + AMPL);
          }
          result.append(stringArray, start, runLength);
          result.append("&amp;");
          start = index + 1;
          runLength = 0;
          break;
          
        case '\'':
          if (result == null) {
            result = new StringBuffer(string.length() + APOSL);
          }
          result.append(stringArray, start, runLength);
          result.append("&apos;");
          start = index + 1;
          runLength = 0;
          break;
          
        case '<':
          if (result == null) {
            result = new StringBuffer(string.length() + GTL);
          } 
          result.append(stringArray, start, runLength);
          result.append("&lt;");
          start = index + 1;
          runLength = 0;
          break;
          
        case '>':
          if (result == null) {
            result = new StringBuffer(string.length() + LTL);
          }
          result.append(stringArray, start, runLength);
          result.append("&gt;");
          start = index + 1; 
          runLength = 0;
          break;          
        
        default: 
          ++ runLength;
          break;
      }
    }
    
    // if we didn't find any special characters then return
    // back the string as it is.
    if (start == 0) {
      return string;
    }

    // Wrap up what ever run we had previously in-process.
    result.append(stringArray, start, string.length() - start);
    
    // Return the result as a string.
    return result.toString();
  }
  
  public static DocumentBuilderFactory newDBFactoryNonValidating() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(false);
    try {
      // If the parser rejects one of these features, setFeature throws and the features after it
      // stay unset. The exception is recorded on the MessageStack and the factory is still
      // returned.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Do not resolve external entities.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      MessageStack.getInstance().addException(e);
    } 
    return factory;
  }

}

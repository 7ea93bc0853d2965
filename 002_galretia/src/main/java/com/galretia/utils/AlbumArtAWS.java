package com.galretia.utils;

import com.galretia.exceptions.ExceptionCantDownloadFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client of the album-art web service (product advertising "ItemSearch" protocol): an album is
 * searched by artist and title, the answer lists the album pictures in three sizes
 * (SmallImage, MediumImage, LargeImage, each with an URL).<br>
 * The service is asked at the UIProperties key "albumArtServer" (base URL ending with "/"):
 * &lt;base&gt;onca/xml for the web service, &lt;base&gt;search for the search page shown in a browser.
 */
public class AlbumArtAWS {

    /** UIProperties key holding the base URL of the album-art service */
    public static final String SERVERKEY = "albumArtServer";

    private static final DocumentBuilderFactory DBFACTORY = DocumentBuilderFactory.newInstance();

    static {
        // answers must not pull in external entities or DTDs
        try {
            DBFACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DBFACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DBFACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // features not supported by this parser, its defaults are kept
        }
    }

    /**
     * Asks the service for the pictures of an album.
     * @param artist the artist (may be empty)
     * @param album the album title (may be empty)
     * @param name additional search keywords (may be null or empty)
     * @return the answer of the service, null when it cannot be asked or answers nothing usable
     */
    public Document queryWS(String artist, String album, String name) {
        String base = getServer();
        if (base == null)
            return null;
        String url = base + "onca/xml?Service=AWSECommerceService&Operation=ItemSearch&SearchIndex=Music"
                + "&ResponseGroup=Images&Artist=" + encode(artist) + "&Title=" + encode(album);
        if (name != null && name.length() > 0)
            url += "&Keywords=" + encode(name);
        try {
            byte[] answer = DownloadFileFromURL.download(url);
            if (answer == null || answer.length == 0)
                return null;
            synchronized (DBFACTORY) {
                return DBFACTORY.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
            }
        } catch (ExceptionCantDownloadFile e) {
            MessageStack.getInstance().addException(e);
        } catch (SAXException e) {
            MessageInfo msg = new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", url);
            msg.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(msg);
        } catch (IOException e) {
            MessageStack.getInstance().addException(e);
        } catch (ParserConfigurationException e) {
            MessageStack.getInstance().addException(e);
        }
        return null;
    }

    /**
     * Lists the picture URLs of one size in an answer of the service.
     * @param doc the answer of queryWS
     * @param imgTag the size: "SmallImage", "MediumImage" or "LargeImage"
     * @return the picture URLs, best match first (empty if none)
     */
    public Vector<String> getAllImg(Document doc, String imgTag) {
        Vector<String> urls = new Vector<String>();
        if (doc == null)
            return urls;
        NodeList images = doc.getElementsByTagName(imgTag);
        for (int i = 0; i < images.getLength(); i++) {
            NodeList urlNodes = ((Element) images.item(i)).getElementsByTagName("URL");
            if (urlNodes.getLength() > 0) {
                String url = urlNodes.item(0).getTextContent().trim();
                if (url.length() > 0 && !urls.contains(url))
                    urls.add(url);
            }
        }
        return urls;
    }

    /**
     * @param artist the artist (may be null)
     * @param album the album title (may be null)
     * @param title a track title (may be null)
     * @return the address of the search page of the service for these words, to open in a browser
     */
    public String getSearchURL(String artist, String album, String title) {
        String base = getServer();
        if (base == null)
            return null;
        String keywords = "";
        String[] words = new String[] { artist, album, title };
        for (int i = 0; i < words.length; i++) {
            if (words[i] != null && words[i].trim().length() > 0)
                keywords += (keywords.length() > 0 ? " " : "") + words[i].trim();
        }
        return base + "search?field-keywords=" + encode(keywords);
    }

    /**
     * @return the base URL of the service (ending with "/"), null when not set
     */
    private static String getServer() {
        String base = UIProperties.getInstance().getValue(SERVERKEY);
        if (base == null || base.trim().length() == 0)
            return null;
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    private static String encode(String value) {
        if (value == null)
            return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

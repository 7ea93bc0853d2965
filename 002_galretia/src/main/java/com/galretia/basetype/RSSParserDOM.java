/*
 * Parses an RSS file into a DOM tree and copies the channel's metadata and items into the
 * RSSChannel given at construction. All instances share one factory, which is configured once, and
 * parse makes a builder from it under a lock. parse reads the first channel element through
 * readChannelMetaData, then builds one RSSItem per item element through readItem. readItem reads
 * the plain RSS tags, then iTunes tags, then Yahoo media tags, so later readers can overwrite the
 * summary, duration and enclosure. Parse and I/O failures are reported through
 * channel.cantLoadFlowHistory rather than thrown, and bad dates or numbers inside items become
 * warnings on the MessageStack.
 */
package com.galretia.basetype;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.utils.DateHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * RSS parser using JAXP
 */
public final class RSSParserDOM implements RSSParser {
	
	/**
	 * Shared by every instance and every thread, so builder creation at the synchronized block
	 * goes through a lock on this object, because JAXP factories are not guaranteed thread-safe.
	 */
	private static DocumentBuilderFactory dbFactory  = DocumentBuilderFactory.newInstance();
	
	static {
		// feeds must not pull in external entities or DTDs
		try {
			// These run once at class initialisation, before any builder is made, so every builder
			// created later inherits them.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
	}
	
	/**
	 * Receives every result of parse; the parser fills this existing object and creates no channel
	 * of its own.
	 */
	private RSSChannel channel;
	
	public RSSParserDOM(RSSChannel channel){
		this.channel = channel;
	}
	
	public void parse(File source, String sender) throws ExceptionCantLoadFlowHistory {
		try {
			

			DocumentBuilder dbBuilder = null;
			
			synchronized (dbFactory) {
				dbBuilder = dbFactory.newDocumentBuilder();
			}
			
			Document xmldoc = dbBuilder.parse(source);
			dbBuilder.reset();
			
			// getElementsByTagName searches all descendants in document order, so the first
			// channel anywhere under the root is used. With none, the failure is reported with a
			// null cause and the channel's items stay untouched.
			NodeList list = xmldoc.getDocumentElement().getElementsByTagName("channel");
			if ((list==null) || (list.getLength()<=0)){
				channel.cantLoadFlowHistory(sender, null);
				return;
			}
			
			Element xmlChannel = (Element) list.item(0);
			readChannelMetaData(xmlChannel);
			
			// When there are no items the method returns before setRssItems, so the channel keeps
			// whatever item list it already had; the list is replaced only when at least one item
			// element exists.
			NodeList items = xmlChannel.getElementsByTagName("item");
			if ((items==null) || (items.getLength()<=0))
				return;
			channel.setRssItems(new ArrayList<RSSItem>());
			
			for (int i=0; i<items.getLength(); i++){
				Element xmlItem = (Element) items.item(i);
				RSSItem itemNews = new RSSItem();
				readItem(itemNews, xmlItem);
				// readItem returns before setting a title when the title is missing or blank, so
				// such items are dropped here.
				if ((itemNews.getTitle()==null) || (itemNews.getTitle().length()<=0))
					continue;
				channel.addItem(itemNews);
				
				// lastDate ends as the newest item date: it takes the first item's date while
				// still null, and afterwards only a later, non-null date replaces it.
				if ((channel.getLastDate()==null) || ((itemNews.getDate()!=null) && (channel.getLastDate().compareTo(itemNews.getDate())<0)))
					channel.setLastDate(itemNews.getDate());
			}
		}
		catch (ParserConfigurationException e) {	
			channel.cantLoadFlowHistory(sender, e);
		}
		catch (SAXException e) {
			channel.cantLoadFlowHistory(sender, e);
		}
		catch (IOException e) {	
			channel.cantLoadFlowHistory(sender, e);
		}
	}
	
	private void readChannelMetaData(Element element) {
		// For each field, XMLHelper.getChildElementsByName must return exactly one element; zero
		// or several leave the channel's current value unchanged.
		Vector<Element> subElement = XMLHelper.getChildElementsByName(element, "title");
		if ((subElement!=null) && (subElement.size()==1))
			channel.setTitle(subElement.elementAt(0).getTextContent().trim());
		
		
		//get (facultative) genre
		subElement = XMLHelper.getChildElementsByName(element, "category");
		// The four custom tags are read only when the podcast custom-tags feature is on, and
		// unlike the other fields their text is stored untrimmed.
		if ( (subElement != null) && (subElement.size() == 1) && (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) ) 
			channel.getCustomTags().setGenre( subElement.elementAt(0).getTextContent() );
		
		//get (facultative) podcastName
		subElement = XMLHelper.getChildElementsByName(element, "podcastName");
		if ( (subElement != null) && (subElement.size() == 1) && (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) ) 
			channel.getCustomTags().setPodcastName( subElement.elementAt(0).getTextContent() );
		
		//get (facultative) artist
		subElement = XMLHelper.getChildElementsByName(element, "tagArtist");
		if ( (subElement != null) && (subElement.size() == 1) && (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) ) 
			channel.getCustomTags().setArtist( subElement.elementAt(0).getTextContent() );
		
		//get (facultative) album
		subElement = XMLHelper.getChildElementsByName(element, "tagAlbum");
		if ( (subElement != null) && (subElement.size() == 1) && (SystemProperties.getInstance().hasFeaturePodcastCustomTags()) ) 
			channel.getCustomTags().setAlbum( subElement.elementAt(0).getTextContent() );
		
		//get link
		subElement = XMLHelper.getChildElementsByName(element, "link");
		if ((subElement!=null) && (subElement.size()==1))
			channel.setLink(subElement.elementAt(0).getTextContent().trim());
		
		subElement = XMLHelper.getChildElementsByName(element, "description");
		if ((subElement!=null) && (subElement.size()==1))
			channel.setDescription(subElement.elementAt(0).getTextContent().trim());
		
		// get language
		subElement = XMLHelper.getChildElementsByName(element, "language");
		if ((subElement!=null) && (subElement.size()==1)){
			String channelLang = subElement.elementAt(0).getTextContent().trim();
			// The raw language text is stored only after conversion by
			// LocaleMessageManager.getLangCodeFromLocale.
			channel.setLanguage( LocaleMessageManager.getLangCodeFromLocale(channelLang) );
		}

		subElement = XMLHelper.getChildElementsByName(element, "copyright");
		if ((subElement!=null) && (subElement.size()==1))
			channel.setCopyright(subElement.elementAt(0).getTextContent().trim());
		
		// The image is looked up in order: image/url, then the href of itunes:image, then a deeper
		// search below; each later step runs only while getImage is still null.
		subElement = XMLHelper.getChildElementsByName(element, "image");
		if ((subElement!=null) && (subElement.size()==1)){
			Element image = subElement.elementAt(0);
			subElement = XMLHelper.getChildElementsByName(image, "url");
			if ((subElement!=null) && (subElement.size()==1))
				channel.setImage(subElement.elementAt(0).getTextContent().trim());
		}
		
		if (channel.getImage()==null){
			// The factory is not made namespace-aware, so prefixed names such as itunes:image
			// match only when the feed uses exactly this prefix.
			subElement = XMLHelper.getChildElementsByName(element, "itunes:image");
			if ((subElement!=null) && (subElement.size()==1))
				channel.setImage(subElement.elementAt(0).getAttribute("href").trim());
		}	
		
		if (channel.getImage()==null){
			// Unlike the child lookups above, this searches every descendant and takes the first
			// match even when there are several.
			NodeList imageElements = element.getElementsByTagName("image"); 
			if ((imageElements!=null) && (imageElements.getLength()>0)){
				Element image = (Element) imageElements.item(0);
				subElement = XMLHelper.getChildElementsByName(image, "url");
				if ((subElement!=null) && (subElement.size()==1))
					channel.setImage(subElement.elementAt(0).getTextContent().trim());
			}
			
			if (channel.getImage()==null){
				imageElements = element.getElementsByTagName("itunes:image");
				if ((imageElements!=null) && (imageElements.getLength()>0)){
					channel.setImage(((Element)imageElements.item(0)).getAttribute("href").trim());
				}	
			}
			
			if (channel.getImage()==null){
				imageElements = element.getElementsByTagName("media:thumbnail");
				if ((imageElements!=null) && (imageElements.getLength()>0)){
					channel.setImage(((Element)imageElements.item(0)).getAttribute("url").trim());
				}	
			}
		}		
		
		subElement = XMLHelper.getChildElementsByName(element, "itunes:keywords");
		if ((subElement!=null) && (subElement.size()==1))
			channel.setKeywords(subElement.elementAt(0).getTextContent().trim());

		subElement = XMLHelper.getChildElementsByName(element, "itunes:explicit");
		if ((subElement!=null) && (subElement.size()==1))
			channel.setExplicit(subElement.elementAt(0).getTextContent().trim());
		
		//date of last modification
		subElement = XMLHelper.getChildElementsByName(element, "pubDate");
		// A date that fails to parse clears pubDate, but an empty pubDate element leaves the
		// previous value.
		if ((subElement!=null) && (subElement.size()==1)){
			String strDate = subElement.elementAt(0).getTextContent();
			if ((strDate!=null) && (strDate.length()>0)){
				try {
					channel.setPubDate(DateHelper.parseDateFromRSS(strDate));
				}
				catch (ParseException e) {
					channel.setPubDate(null);
				}
			}
		}
	}
	
	/**
	 * The title is taken from the first title descendant whatever the count, while every other
	 * field needs exactly one match. Without a non-blank title the method returns at once and
	 * reads nothing else.
	 */
	public void readItem(RSSItem item, Element element) {
		NodeList els;
		
		els = element.getElementsByTagName("title");
		if ((els==null) || (els.getLength()<=0))
			return;
		
		String strTitle = ((Element)els.item(0)).getTextContent().trim();
		if (strTitle.length()==0)
			return;
		item.setTitle(strTitle);
		
		els = element.getElementsByTagName("guid");
		if ((els!=null) && (els.getLength()==1))
			item.setGuid(els.item(0).getTextContent().trim());
		
		// Stored as the summary; a single itunes:summary read later replaces it.
		els = element.getElementsByTagName("description");
		if ((els!=null) && (els.getLength()==1))
			item.setSummary(els.item(0).getTextContent().trim());
		
		els = element.getElementsByTagName("pubDate");
		if ((els!=null) && (els.getLength()==1)){
			String strDate = els.item(0).getTextContent().trim();
			if (strDate.length()>0){
				try {
					item.setDate(DateHelper.parseDateFromRSS(strDate));
				} 
				catch (ParseException e) {
					// The item keeps no date but is still added to the channel, and the bad text
					// is recorded as a warning.
					MessageInfo info = new MessageInfo(0, "WNG-DD-WNG001", "$err.BadDateFormat", strDate);
					info.addDetail(e.getLocalizedMessage());
					MessageStack.getInstance().addMessage(info);
				}
			}
		}
		
		els = element.getElementsByTagName("link");
		if ((els!=null) && (els.getLength()==1))
			item.setLink(els.item(0).getTextContent().trim());
		
		// Order matters: the Yahoo reader runs last, so a media:content duration above zero, or a
		// non-empty media URL, overrides what the enclosure and iTunes tags set.
		readItemItunes(item, element);
		readItemYahoo(item, element);
	}
	
	private void readItemItunes(RSSItem item, Element element) {
		NodeList els;
		els = element.getElementsByTagName("itunes:subtitle");
		if ((els!=null) && (els.getLength()==1)){
			String value = els.item(0).getTextContent().trim();
			item.setSubtitle(value);
		}
		
		els = element.getElementsByTagName("itunes:summary");
		if ((els!=null) && (els.getLength()==1)){
			String value = els.item(0).getTextContent().trim();
			item.setSummary(value);
		}
		
		//read duration
		els = element.getElementsByTagName("itunes:duration");
		if ((els!=null) && (els.getLength()==1)){
			String strDuration = els.item(0).getTextContent();
			if ((strDuration != null) && (strDuration.trim().length() != 0)){
				
				// The value is split on ':' and the part count picks the case, giving
				// milliseconds: "45" gives 45000, and "1:02:03" gives 3600000 + 120000 + 3000 =
				// 3723000. Four or more parts match no case and leave 0.
				String [] split = strDuration.trim().split(":");
				int index = 0;
				
				int duration = 0;
				try{
					switch (split.length) {
						case T_S: duration = Integer.parseInt(split[index++]) * 1000;
							break;
						// No break here, so the hour case falls through into the minute-and-second
						// case.
						case T_HMS: duration += Integer.parseInt(split[index++]) * 3600000;  // add the hour : hms
						case T_MS: duration += Integer.parseInt(split[index++]) * 60000; // add the min
							       duration += Integer.parseInt(split[index++]) * 1000; // add the sec
							break;
					}
				}
				catch(NumberFormatException e){
					// Any non-numeric part resets the whole duration to 0, and it is still stored.
					duration = 0;
				}
				
				item.setDuration(duration);
			}
		}
		
		//the enclosure (attached file)
		els = element.getElementsByTagName("enclosure");
		if ((els!=null) && (els.getLength()==1)){
			Element enclosure = (Element) els.item(0);
			
			item.setEnclosureURL(enclosure.getAttribute("url").trim());
			
			// getAttribute returns an empty string for a missing attribute, so an absent length is
			// skipped silently, while a non-numeric one leaves the length unset and posts a
			// warning.
			String strLong = enclosure.getAttribute("length").trim();
			if (strLong.length()>0){
				try {
					item.setEnclosureLength(Long.parseLong(strLong.trim()));
				} 
				catch (NumberFormatException e) {
					MessageInfo info = new MessageInfo(0, "WNG-DD-WNG001", "$err.BadNumberFormat", strLong);
					info.addDetail(e.getLocalizedMessage());
					MessageStack.getInstance().addMessage(info);
				}
			}
			
			item.setEnclosureTypeString(enclosure.getAttribute("type").trim());
		}
	}
	
	private void readItemYahoo(RSSItem item, Element element) {
		NodeList els;
		
		//only the first <media:content> is read
		els = element.getElementsByTagName("media:content");
		// Only the first media:content descendant is read, and with none the iTunes values stay as
		// they are.
		if ((els==null) || (els.getLength()<1))
			return;
		
		Element media = (Element) els.item(0);
		
		//read the duration
		int duration = 0;
		
		String strDuration = media.getAttribute("duration"); 
		if ((strDuration != null) && (strDuration.trim().length() != 0)){
			
			String [] split = strDuration.trim().split(":");
			int index = 0;
			
			try{
				
				switch (split.length) {
					case T_S: duration += Integer.parseInt(split[index++]) * 1000;
					break;
					case T_HMS: duration += Integer.parseInt(split[index++]) * 3600000;  // add the hour : hms
					case T_MS: duration += Integer.parseInt(split[index++]) * 60000; // add the min
						duration += Integer.parseInt(split[index++]) * 1000; // add the sec
					break;
				}
			}
			catch(NumberFormatException e){
				duration = 0;
			}
			// Only a positive result is stored, so an unparsable or zero media duration keeps the
			// one from itunes:duration.
			if (duration > 0)
				item.setDuration(duration);
		}
		
		//the enclosure (attached file)
		String mediaURL = media.getAttribute("url").trim();
		
		// An empty url attribute leaves the enclosure from the enclosure element intact, including
		// its length and type.
		if ( (mediaURL != null) && (mediaURL.trim().length() != 0) ) {
			item.setEnclosureURL(mediaURL);
			
			// The size comes from the fileSize attribute, and it is parsed and reported the same
			// way as the enclosure length.
			String mediaLengthStr = media.getAttribute("fileSize").trim();
			if (mediaLengthStr.length() > 0){
				try{
					item.setEnclosureLength(Long.parseLong(mediaLengthStr));
				}catch (NumberFormatException e) {
					MessageInfo info = new MessageInfo(0, "WNG-DD-WNG001", "$err.BadNumberFormat", mediaLengthStr);
					info.addDetail(e.getLocalizedMessage());
					MessageStack.getInstance().addMessage(info);
				}
			}
			item.setEnclosureTypeString(media.getAttribute("type").trim());
		}
		
	}
	
	//codes of types of string representing a duration (number of ':'-separated parts)
	private static final int T_S = 1;
	private static final int T_MS = 2;
	private static final int T_HMS = 3;
}

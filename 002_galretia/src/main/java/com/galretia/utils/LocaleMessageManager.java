package com.galretia.utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Manage common messages for localization

public final class LocaleMessageManager {
	/**
	 * Calendar.HOUR reports 0 for both midnight and noon, so this value is shown instead, as on a
	 * 12-hour clock.
	 */
	private static final int MAXHOURAMPM = 12;
	private static final int HUNDRED = 100;
	private static final int DECIMAL = 10;
	public static final boolean SHOWLONGDATE = false;
	/**
	 * Created on the first getInstance call and then reused; setLocale changes its state in place.
	 */
	private static LocaleMessageManager localeMessageManagerInstance = null;
	private HashMap<String, ResourceBundle> defaultMessages = new HashMap<String, ResourceBundle>();
	private HashMap<String, ResourceBundle> currentMessages = new HashMap<String, ResourceBundle>();
	private Locale currentLocale = null;
	private NumberFormat numberFormat;
	private String brand;
	private HashMap<String, String> internalVars = new HashMap<String, String>();
	public static String[] LANG_NAMES = { "$ui.English", "$ui.French",
			"$ui.Spanish", "$ui.Italian", "$ui.German", "$ui.Portugese",
			"$ui.Dutch", "$ui.Polish", "$ui.Hungarian", "$ui.Slovakian",
			"$ui.Romanian" };
	public static String[] LANG_CODES = { "en", "fr", "es", "it", "de",
			"pt", "nl", "pl", "hu", "sk", "ro" };

	/**
	 * Language names cache shared by all callers. getLanguagesMap builds it lazily and setLocale
	 * drops it, so names follow the new locale.
	 */
	private static Map<String, String> mlang = null;

	/**
	 * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so slot 0 is
	 * never used.
	 */
	private static String[] daysofweek = { "", "$ui.Sunday", "$ui.Monday",
			"$ui.Tuesday", "$ui.Wednesday", "$ui.Thursday", "$ui.Friday",
			"$ui.Saturday" };

	/**
	 * Indexed directly by Calendar.MONTH, which is zero-based: 0 is January.
	 */
	private static String[] months = { "$ui.January", "$ui.Febuary",
			"$ui.March", "$ui.April", "$ui.May", "$ui.June", "$ui.July",
			"$ui.August", "$ui.September", "$ui.October", "$ui.November",
			"$ui.December" };

	/**
	 * private constructor for Singleton
	 */
	private LocaleMessageManager() {
		// brand stays null without a manufacturer, which turns off %{...} expansion in
		// replaceInternalParameters.
		if (SystemProperties.getInstance().getManufacturer() != null)
			brand = "mf" + SystemProperties.getInstance().getManufacturer().toLowerCase();
		setLocale(Locale.getDefault());
	}

	/**
	 * Every cache holds text for the old locale, so all are cleared and the number format is
	 * rebuilt; bundles reload on the next lookup.
	 */
	public void setLocale(Locale locale) {
		currentLocale = locale;
		defaultMessages.clear();
		currentMessages.clear();
		internalVars.clear();
		mlang = null;
		numberFormat = NumberFormat.getInstance(currentLocale);
	}

	public Locale getLocale() {
		return currentLocale;
	}

	/**
	 * The getInstance method instanciate the locale message manager if it was
	 * not
	 * 
	 * @return the Locale message manager object
	 */
	public static LocaleMessageManager getInstance() {
		if (localeMessageManagerInstance == null) {
			localeMessageManagerInstance = new LocaleMessageManager();
		}
		return localeMessageManagerInstance;
	}

	ResourceBundle loadBundle(String pkgname) {
		return loadBundle(pkgname, currentMessages, currentLocale);
	}

	ResourceBundle loadDefaultBundle(String pkgname) {
		return loadBundle(pkgname, defaultMessages, new Locale("en"));
	}

	/**
	 * The cache key is package plus language only: "ui" with French gives "uifr", and the country
	 * does not split entries. A missing bundle is stored as null, which reads as a miss, so the
	 * load and its warning repeat on each call.
	 */
	ResourceBundle loadBundle(String pkgname,
			HashMap<String, ResourceBundle> messages, Locale forLocale) {
		ResourceBundle currentMessage = messages.get(pkgname
				+ forLocale.getLanguage());
		if (currentMessage == null) {

			try {
                // Bundles live under the messages/ base name, e.g. package ui loads messages/ui
                // for the locale.
                currentMessage = ResourceBundle.getBundle("messages/" + pkgname, forLocale);
			} catch (MissingResourceException e) {
				MessageInfo mi = new MessageInfo(0,
						"WNG-DD-LMM001", "Invalid resource bundle", pkgname);
				mi.addDetail(e.getMessage());
				MessageStack.getInstance().addMessage(mi);
			}
		}
		messages.put(pkgname + forLocale.getLanguage(), currentMessage);
		return currentMessage;
	}

	/**
	 * The getMessageForModule method return a locale message from a given
	 * package which is the name of the localized messages file loaded and the
	 * name of the string to be translated
	 * 
	 * @param pkgname
	 *            the name of the package/messages files
	 * @param key
	 *            the name of the string to be localized
	 * @param forLocal
	 *            the locale to use, or null for the current locale
	 * @return a localized message
	 */
	String getMessageForModule(String pkgname, String key, Locale forLocal) {
		// Lookup order is the locale bundle, then the English bundle, then the key itself. A brand
		// bundle entry for the same key overrides all of these.
		ResourceBundle currentMessage;
		String retval = key;
		MessageInfo mi = null;
		ResourceBundle defaultMessage = null;

		// An explicit locale caches its bundle in defaultMessages; it does not clash with the
		// English entry because the key carries the language.
		if (forLocal == null) {
			currentMessage = loadBundle(pkgname);
		} else {
			currentMessage = loadBundle(pkgname, defaultMessages, forLocal);
		}

		if (currentMessage == null) {
			return retval;
		}

		try {
			retval = currentMessage.getString(key);
		} catch (Exception e) {
			try {
				defaultMessage = loadDefaultBundle(pkgname);
				if (defaultMessage == null)
					return retval;

				retval = defaultMessage.getString(key);
			} catch (Exception e1) {
				// This warning is queued below only when no brand override is found.
				mi = new MessageInfo(0, "WNG-DD-LMM002",
						"$err.InvalidRessource", pkgname + "." + key);
				mi.addDetail(key);
				mi.addDetail(e.getMessage());
				mi.addDetail(e1.getMessage());
			}

		}

		// pkgname is reused to hold the resolved text before %{...} expansion.
		String thispkg = pkgname;
		pkgname = retval;

		retval = replaceInternalParameters(pkgname, thispkg, forLocal);

		// Reference comparison: getMessageForBrand hands back the same key object when the brand
		// bundle has no entry, so any other result is taken as the brand's override.
		String tmpret = getMessageForBrand(key, forLocal); // look in platform
															// or custom

		if (tmpret != key) {
			return tmpret;
		}

		if (mi != null) {
			MessageStack.getInstance().addMessage(mi);
		}

		return retval;

	}

	/**
	 * Looks up the bare key, without a module, in the bundle named by brand; returns the key when
	 * there is no bundle or no entry.
	 */
	String getMessageForBrand(String key, Locale forLocal) {
		ResourceBundle currentMessage;
		String retval = key;
		String thispkg = brand;

		if (forLocal == null) {
			currentMessage = loadBundle(thispkg);
		} else {
			currentMessage = loadBundle(thispkg, defaultMessages, forLocal);
		}

		if (currentMessage == null) {
			return retval;
		}

		try {
			retval = currentMessage.getString(key);
		} catch (Exception e) {
			// key not defined for this brand
		}

		retval = replaceInternalParameters(retval, thispkg, forLocal);
		return retval;
	}

	/**
	 * The method getMessage localizes the given message id and replaces its
	 * %1, %2, ... parameters with the given tokens
	 * 
	 * @param s
	 *            the message id or plain string
	 * @param tokens
	 *            the values of the parameters
	 * @return the message found
	 */
	public String getMessage(String s, String[] tokens) {
		return getMessage(s, null, tokens);
	}

	public String getMessage(String s) {
		return getMessage(s, (Locale) null);
	}

	public String getMessage(String s, Locale forLocal, String[] tokens) {
		s = getMessage(s, forLocal);
		return replaceParameters(s, tokens);
	}

	/**
	 * Message ids have the form $module.key and are split at the first dot: "$ui.Monday" reads key
	 * Monday from bundle ui. Strings without a leading $ are returned as they are, and a $ with no
	 * dot gives "".
	 */
	public String getMessage(String s, Locale forLocal) {
		if (s == null)
			return null;
		if (s.length() < 1)
			return "";

		if (s.charAt(0) == '$') {
			int pos = s.indexOf('.');
			if (pos < 0)
				return ""; // wrong module
			else
				return getMessageForModule(s.substring(1, pos),
						s.substring(pos + 1), forLocal);
		}

		return s;
	}

	/*
	 * replace custom or platform specific parameters
	 */
	private String replaceInternalParameters(String str, String pkgname,
			Locale forLocal) {
		// Expands %{id} by localizing id with getMessage, so id should itself be a $module.key:
		// "Call %{$ui.Support}" becomes "Call " plus that message. Values are cached by id alone,
		// so the first locale to resolve an id keeps it until setLocale.
		if (brand == null)
			return str;
		if (str.indexOf("%{") < 0)
			return str;
		String retval = "";
		int oldpos = 0;

		int startpos = 0;
		int endpos = 0; // scan the string to extract tokens ex : %{xxx}
		while (endpos != -1) { // while we didn't go through the whole string
			endpos = str.indexOf("%{", oldpos);
			if (endpos != -1) {
				startpos = str.indexOf("}", endpos);
				// A %{ with no later closing brace is copied literally, and scanning resumes after
				// it.
				if (startpos > endpos) {
					String internalvar = str.substring(endpos + 2, startpos);
					String value;
					if (internalVars.containsKey(internalvar)) {
						value = internalVars.get(internalvar);
					} else {
						value = getMessage(internalvar, forLocal);
						internalVars.put(internalvar, value);
					}
					retval = retval + str.substring(oldpos, endpos) + value;
					oldpos = startpos + 1;
				} else {
					retval = retval + str.substring(oldpos, endpos + 2);
					oldpos = endpos + 2;
				}
			}
		}
		if (oldpos < str.length()) {
			retval = retval + str.substring(oldpos, str.length());
		}
		return retval;
	}

	/**
	 * The replaceParameters method replace parameters within a string
	 * 
	 * @param s
	 *            string containing the parameters %1, %2, ...
	 * @param tokens
	 *            string tab containing the parameter values
	 * @return the string with parameters replaced by the corresponding values
	 */
	public static String replaceParameters(String s, String[] tokens) {
		// Tokens are 1-based and every following digit counts: with tokens {"a","b"}, "%2-%1"
		// gives "b-a", and "%12" means token 12, not %1 followed by 2. A % without digits, or a
		// number beyond tokens, stays in the text.
		String retval = "";
		int oldpos = 0;

		int startpos = 0;
		int endpos = 0; // scan the string to extract tokens ex : %1 %2 ...
		while (endpos != -1) { // while we didn't go through the whole string
			endpos = s.indexOf('%', oldpos); // tokens are marked within a string by
												// %1, %2, ...
			if (endpos != -1) {
				startpos = endpos + 1; // get the end of the token
				while (startpos < s.length()
						&& Character.isDigit(s.charAt(startpos))) {
					startpos++;
				}

				if (startpos > endpos + 1) {
					int itoken = Integer.parseInt(s.substring(endpos + 1,
							startpos)) - 1;
					if (itoken < tokens.length) {
						retval += s.substring(oldpos, endpos);
						retval += tokens[itoken];
					} else {
						retval += s.substring(oldpos, endpos + 1);
					}
				} else {
					retval += s.substring(oldpos, endpos + 1);
				}
				oldpos = startpos;
			}
		}
		// After the loop, startpos equals the oldpos of the last token, or 0 when none was found,
		// so this appends the untouched tail.
		if (startpos < s.length()) {
			retval += s.substring(startpos, s.length());
		}

		return retval;
	}

	/**
	 * The integerToString method concert an int to a string with the given
	 * format (added 0 if needed)
	 * 
	 * @param i
	 *            the int to be transformed
	 * @param digits
	 *            the number of required digits
	 * @return the int converted into string with the given format
	 */
	public static String integerToString(int i, int digits) {
		// Pads on the left with zeros only and never cuts: (7, 2) gives "07", and (123, 2) gives
		// "123".
		String s = Integer.toString(i);
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * description This method return a map containing for each key (string
	 * language code) a value (language name)
	 */
	public Map<String, String> getLanguagesMap() {
		// LANG_CODES and LANG_NAMES are parallel arrays and must keep the same length and order.
		// Names are localized once, in the locale that is current at build time.
		if (mlang == null) {
			mlang = new HashMap<String, String>();
			for (int i = 0; i < LANG_CODES.length; i++) {
				mlang.put(LANG_CODES[i], getMessage(LANG_NAMES[i]));
			}
		}
		return mlang;
	}

	/**
	 * This method returns getLanguagesMap's language corresponding to a given
	 * "supported Language code" (given by getSupportedLangCode() for instance)
	 * otherwise it returns ""
	 */
	public String getLanguageFromCode(String code) {
		Map<String, String> lmap = getLanguagesMap();
		// Lowercased so that "FR" and "fr" both match LANG_CODES.
		if (lmap.containsKey(code.toLowerCase())) {
			return lmap.get(code.toLowerCase());
		}
		return "";
	}

	/**
	 * This method translate abc_ABC or aa to aa
	 */
	public static String getLangCodeFromLocale(String cl) {
		// Keeps the first two characters: "fr_FR" gives "fr", and shorter input gives "".
		if (cl == null || cl.length() < 2) {
			return "";
		}
		return cl.substring(0, 2).toLowerCase();
	}

	/**
	 * The getUserDateString method returns the date formated in the user locale
	 * ID format
	 * 
	 * @param date
	 *            the date to be transformed into a string
	 * @return the formated date corresponding to the user locale
	 */
	public String getUserDateTimeString(Date date) {

		return getShortDateString(date, true);

	}

	public String getShortDateString(Date date, boolean showtime) {
		String dateString;
		if (date != null) {
			// Uses the default time zone and locale, not currentLocale.
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);

			int mday = calendar.get(Calendar.DAY_OF_MONTH);
			int mmonth = calendar.get(Calendar.MONTH);
			int myear = calendar.get(Calendar.YEAR);
			// DateShortDesc receives %1 day, %2 month (+1 because Calendar.MONTH is zero-based)
			// and %3 year; the translation sets their order.
			dateString = getMessage("$ui.DateShortDesc", new String[] {
					integerToString(mday, 2),
					integerToString(mmonth + 1, 2), Integer.toString(myear) });

			if (showtime) {
				String amPmDesc = "$ui.AM";
				if (calendar.get(Calendar.AM_PM) == 1) {
					amPmDesc = "$ui.PM";
				}

				int hour = calendar.get(Calendar.HOUR);
				if (hour == 0)
					hour = MAXHOURAMPM;

				// TimeFormat gets %1 as the 24-hour value and %3 as the 12-hour value, plus %4 as
				// the AM/PM text, so each translation picks its own clock.
				String[] timeLabels = {
						integerToString(calendar.get(Calendar.HOUR_OF_DAY), 2),
						integerToString(calendar.get(Calendar.MINUTE), 2),
						integerToString(hour, 2), getMessage(amPmDesc) };

				dateString += " " + getMessage("$ui.TimeFormat", timeLabels);
			}
		} else {
			dateString = "";
		}
		return dateString;

	}

	/**
	 * The getLongDateTimeString method return the given date formated in the
	 * user locale ID format with date as very verbose as possible
	 * 
	 * @param date
	 *            the date to convert into string
	 * @return the converted date with required format
	 */
	public String getLongDateTimeString(Date date) {
		String dateLong;
		if (date != null) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);

			String amPmDesc = "$ui.AM";
			if (calendar.get(Calendar.AM_PM) == 1) {
				amPmDesc = "$ui.PM";
			}

			int hour = calendar.get(Calendar.HOUR);
			if (hour == 0)
				hour = MAXHOURAMPM;
			// DateDesc placeholders are %1 weekday, %2 day, %3 month name, %4 year, %5 24-hour, %6
			// minutes, %7 12-hour and %8 AM/PM.
			String[] timeLabels = {
					getMessage(daysofweek[calendar.get(Calendar.DAY_OF_WEEK)]),
					Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)),
					getMessage(months[calendar.get(Calendar.MONTH)]),
					Integer.toString(calendar.get(Calendar.YEAR)),
					integerToString(calendar.get(Calendar.HOUR_OF_DAY), 2),
					integerToString(calendar.get(Calendar.MINUTE), 2),
					integerToString(hour, 2), getMessage(amPmDesc) };

			dateLong = getMessage("$ui.DateDesc", timeLabels);
			return dateLong;
		}

		return "";
	}

	/**
	 * This method return the code of the current user locale in lower case
	 */
	public String getLangCode() {
		if (currentLocale != null) {
			return getLangCodeFromLocale(currentLocale.toString());
		} else {
			return "";
		}
	}

	/**
	 * This method return "en" or "fr" or "es" or ... (one of LANG_CODES) in the
	 * user locale ID format
	 */
	public String getSupportedLangCode() {
		// Returns "" when the locale language is not one of LANG_CODES.
		String curlg = getLangCode();
		for (int i = 0; i < LANG_CODES.length; i++)
			if (LANG_CODES[i].equals(curlg))
				return curlg;
		return "";
	}

	/**
	 * The getNumber method return the string conversion of the given number
	 * taking into account the current locale.
	 * 
	 * @param nbr
	 *            the float to format in string
	 * @return the formatted number
	 */
	public synchronized String getNumber(int nbr) {
		// NumberFormat instances are not thread-safe, so each format call holds the format's lock.
		synchronized (numberFormat) {
			return numberFormat.format(nbr);
		}
	}

	public synchronized String getNumber(long nbr) {
		synchronized (numberFormat) {
			return numberFormat.format(nbr);
		}
	}

	public synchronized String getNumber(float nbr) {
		synchronized (numberFormat) {
			return numberFormat.format(nbr);
		}
	}

	public synchronized String getNumber(double nbr) {
		synchronized (numberFormat) {
			return numberFormat.format(nbr);
		}
	}

    public final static int KOCTETSIZE = 1000;
	/**
	 * The getShortSize method return the string conversion of the number of
	 * octets taking into account the current locale
	 * (include unit string)
	 * 
	 * @param octetCount
	 *            the number of octets
	 * @return the formated string corresponding to the given number of octet
	 */
	public String getShortSize(long octetCount) {
		// Uses decimal units of 1000 with two truncated decimals: 12,345,678 bytes is 12,345 K,
		// /10 gives 1234, shown as 12.34 Mb. Mb starts above 10,000 K, so sizes up to 10 MB show
		// in Kb.
		long kocteCount = octetCount / KOCTETSIZE;
		if (kocteCount > KOCTETSIZE * KOCTETSIZE) {
			// 1,234,567,890 bytes is 1,234,567 K, /10,000 gives 123, shown as 1.23 Gb.
			kocteCount /= KOCTETSIZE * DECIMAL;
			return getMessage("$ui.SizeGb", new String[] { getNumber((float) kocteCount / HUNDRED) });
		} else if (kocteCount > KOCTETSIZE * DECIMAL) {
			kocteCount /= DECIMAL;
			return getMessage("$ui.SizeMb", new String[] { getNumber((float) kocteCount / HUNDRED) });
		} else {
			return getMessage("$ui.SizeKb", new String[] { getNumber(kocteCount) });
		}
	}

	/**
	 * The getShorterSize method return the string conversion of the number of
	 * octets taking into account the current locale
	 * (include unit string)
	 * 
	 * @param octetCount
	 *            the number of octets
	 * @return the formated string corresponding to the given number of octets
	 */
	public String getShorterSize(long octetCount) {
		// Same thresholds as getShortSize but with one truncated decimal: 12,345,678 bytes gives
		// 123, shown as 12.3 Mb.
		long kocteCount = octetCount / KOCTETSIZE;
		if (kocteCount > KOCTETSIZE * KOCTETSIZE) {
			kocteCount /= KOCTETSIZE * 100;
			return getMessage("$ui.SizeGb", new String[] { getNumber((float) kocteCount / DECIMAL) });
		} else if (kocteCount > KOCTETSIZE * DECIMAL) {
			kocteCount /= 100;
			return getMessage("$ui.SizeMb", new String[] { getNumber((float) kocteCount / DECIMAL) });
		} else {
			return getMessage("$ui.SizeKb", new String[] { getNumber(kocteCount) });
		}
	}

	/**
	 * The getCountryList method return a list of country (ISO country codes
	 * list.
	 * 
	 * @return the list of country
	 */
	public LocaleCodeDisplayPair[] getCountryList() {
		String[] isoCountries = Locale.getISOCountries();

		List<LocaleCodeDisplayPair> list = new ArrayList<LocaleCodeDisplayPair>();

		for (int i = 0; i < isoCountries.length; i++) {
			// Country names are displayed in the current locale.
			Locale loc = new Locale(currentLocale.getLanguage(),
					isoCountries[i]);
			list.add(new LocaleCodeDisplayPair(isoCountries[i], loc
					.getDisplayCountry(currentLocale)));
		}

		// String.compareTo orders by character code, not locale collation, so accented names can
		// sort after Z.
		Collections.sort(list, new Comparator<LocaleCodeDisplayPair>() {
			public int compare(LocaleCodeDisplayPair p1, LocaleCodeDisplayPair p2) {
				return p1.getDisplayName().compareTo(p2.getDisplayName());
			}
		});
		return list.toArray(new LocaleCodeDisplayPair[0]);
	}

	public LocaleCodeDisplayPair[] getLocalizedLanguageList() {
		String[] isoLanguages = Locale.getISOLanguages();

		List<LocaleCodeDisplayPair> list = new ArrayList<LocaleCodeDisplayPair>();

		for (int i = 0; i < isoLanguages.length; i++) {
			Locale loc = new Locale(isoLanguages[i]);
			list.add(new LocaleCodeDisplayPair(isoLanguages[i], loc
					.getDisplayLanguage(currentLocale)));
		}

		Collections.sort(list, new Comparator<LocaleCodeDisplayPair>() {

			public int compare(LocaleCodeDisplayPair p1, LocaleCodeDisplayPair p2) {
				return p1.getDisplayName().compareTo(p2.getDisplayName());
			}

		});
		return list.toArray(new LocaleCodeDisplayPair[0]);
	}

	public LocaleCodeDisplayPair[] getLanguageList() {
		String[] isoLanguages = Locale.getISOLanguages();

		List<LocaleCodeDisplayPair> list = new ArrayList<LocaleCodeDisplayPair>();
		
		for (int i = 0; i < isoLanguages.length; i++) {
			Locale loc = new Locale(isoLanguages[i]);
			// Each language is named in itself, unlike getLocalizedLanguageList, which uses the
			// current locale.
			list.add(new LocaleCodeDisplayPair(isoLanguages[i], loc
					.getDisplayLanguage(loc)));
		}

		Collections.sort(list, new Comparator<LocaleCodeDisplayPair>() {
	
			public int compare(LocaleCodeDisplayPair p1, LocaleCodeDisplayPair p2) {
				return p1.getDisplayName().compareTo(p2.getDisplayName());
			}

		});
		return list.toArray(new LocaleCodeDisplayPair[0]);
	}

	/**
	 * The stripMessageIdPrefix method strip the name of the resource bundle
	 * from the given string
	 * 
	 * Should be used BEFORE localizing the string.
	 * 
	 * @param s
	 *            the string from which the resource bundle name should be
	 *            stripped
	 * @return a corresponding string without the resource bundle name
	 */
	public static String stripMessageIdPrefix(String s) {
		// "$ui.Monday" becomes "Monday"; anything not in $module.key form is returned unchanged.
		if (s != null && s.startsWith("$") && s.indexOf('.') > 0) {
			return s.substring(s.indexOf('.') + 1);
		}
		return s;
	}
}

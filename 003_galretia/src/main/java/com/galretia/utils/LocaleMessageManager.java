/*
 * Turns message keys of the form "$module.key" into localized text loaded from "messages/<module>"
 * resource bundles, and formats numbers, dates, sizes and language or country lists for the
 * current locale. Lookups go from getMessage to getMessageForModule, which tries the requested
 * language, then English, then a brand bundle named after the manufacturer. Resolved text is
 * expanded for "%{...}" internal variables and then "%1"-style call parameters. One shared
 * instance holds per-locale caches of bundles, internal variables and language names, and
 * setLocale empties them all.
 */
package com.galretia.utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class LocaleMessageManager {
    
    /**
     * Decimal thousand used by the size formatters: bytes are divided by it once to get kilo
     * units, and its square is the gigabyte threshold on that kilo value.
     */
    public static final int KOCTETSIZE = 1000;
    private static final int MAXHOURAMPM = 12;
    private static final int HUNDRED = 100;
    private static final int DECIMAL = 10;
    
    public static final boolean SHOWLONGDATE = false;
    
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LocaleMessageManager localeMessageManagerInstance = null;
    
    /**
     * Bundle caches keyed by bundle name plus language code, so "ui" in French is stored as
     * "uifr"; defaultMessages holds the English fallback and also lookups made with an explicit
     * locale.
     */
    private HashMap<String,ResourceBundle> defaultMessages = new HashMap<String,ResourceBundle>();
    private HashMap<String,ResourceBundle> currentMessages = new HashMap<String,ResourceBundle>();
    
    private Locale currentLocale = null;
    private NumberFormat numberFormat;
    private String brand;

    // Cache of resolved internal variable values
    private HashMap<String,String> internalVars = new HashMap<String,String>();  
    
    /**
     * Parallel to LANG_CODES: the entry at each index is the message key naming the language whose
     * code sits at the same index.
     */
    public static String[] LANG_NAMES = {"$ui.English", "$ui.French", "$ui.Spanish", "$ui.Italian",
            "$ui.German", "$ui.Portugese", "$ui.Dutch",
            "$ui.Polish", "$ui.Hungarian", "$ui.Slovakian", "$ui.Romanian"};

    public static String[] LANG_CODES = {"en","fr","es", "it", "de", "pt", "nl", "pl", "hu", "sk", "ro"};
    
    /**
     * Static map from language code to display name, built lazily by getLanguagesMap and set back
     * to null by setLocale so it is rebuilt for the new locale.
     */
    private static Map<String,String> mlang = null;
    
    /**
     * The brand bundle name is "mf" plus the lower-cased manufacturer; when there is no
     * manufacturer, brand stays null and "%{...}" expansion is switched off.
     */
    private LocaleMessageManager() {
        if (SystemProperties.getInstance().getManufacturer() != null) {
            brand = "mf" + SystemProperties.getInstance().getManufacturer().toLowerCase();
        }
        
        setLocale(Locale.getDefault());
    }    
    
    /**
     * Every cache depends on the locale, so all of them are cleared here; the number formatter is
     * rebuilt for the new locale.
     */
    public void setLocale(Locale l) {
        currentLocale = l;
        defaultMessages.clear();
        currentMessages.clear();
        internalVars.clear();
        mlang = null;
        numberFormat = NumberFormat.getInstance(currentLocale);
    }

    public Locale getLocale() {
        return currentLocale;
    }
    
    public static LocaleMessageManager getInstance(){
        if (localeMessageManagerInstance == null){
            localeMessageManagerInstance = new LocaleMessageManager();
        }
        return localeMessageManagerInstance;
    }
    
    ResourceBundle loadBundle(String bname){
        return loadBundle(bname, currentMessages, currentLocale);
    }

    ResourceBundle loadDefaultBundle(String bname){
        return loadBundle(bname, defaultMessages, new Locale("en"));
    }

    /**
     * Looks up the cache first and on a miss loads "messages/<bname>" for locale l. A missing
     * bundle is reported as a warning on the MessageStack and null is returned.
     */
    ResourceBundle loadBundle(String bname, HashMap<String,ResourceBundle> bundleHash, Locale l){
        ResourceBundle mybundle = null;
        mybundle = bundleHash.get(bname+l.getLanguage());
        if (mybundle == null){
            try{
                mybundle  = ResourceBundle.getBundle("messages/" + bname, l);
            }catch(MissingResourceException e){
                MessageInfo mi = new MessageInfo(0, "WNG-DD-LMM001", "Invalid resource bundle", bname);
                mi.addDetail(e.getMessage());
                MessageStack.getInstance().addMessage(mi);
            }
        }
        // Runs on hits and failures alike; a stored null reads as a miss next time, so a missing
        // bundle is retried and warned about on every call.
        bundleHash.put(bname+l.getLanguage(), mybundle);

        return mybundle;
    }

    /**
     * Resolution order is the bundle in the requested language, then the English default bundle,
     * and a brand bundle that can replace the result. When nothing matches, the bare key (without
     * module) comes back.
     */
    String getMessageForModule(String module, String key, Locale l){
        String message = key;
        ResourceBundle mbundle = null;
        MessageInfo mi = null;

        if (l == null){
            // A null locale means the current locale and its cache; an explicit locale goes into
            // defaultMessages under its own language suffix.
            mbundle = loadBundle(module);
        }else{
            mbundle = loadBundle(module, defaultMessages, l);
        }

        if (mbundle == null){
            return message;
        }

        // try to get the language specific message
        try{
            message = mbundle.getString(key);
        } catch (Exception e) {
            // otherwise get the default msg
            try {
                // Only reached when the first bundle lacks the key; a failure here builds a
                // warning but still leaves message equal to the key.
                mbundle = loadDefaultBundle(module);
                if (mbundle == null) {
                    return message;
                }
                message = mbundle.getString(key);
            } catch (Exception e1) {
                // But add a warning
                mi = new MessageInfo(0, "WNG-DD-LMM002", "$err.InvalidRessource", module + "." + key);
                mi.addDetail(key);
                mi.addDetail(e.getMessage());
                mi.addDetail(e1.getMessage());
            }
        }

        //as internal variables are mandatory to be translated for a given language
        //replace internal variables before trying the OEM
        String msg = replaceInternalParameters(message, module, l);

        // let the message be possibly replaced by OEM specific one
        String oemmsg = getMessageForBrand(key, l);
        // The brand text wins whenever getMessageForBrand returns an object other than the key it
        // was given; the pending warning is then dropped.
        if (oemmsg != key) {
            return oemmsg;
        }

        // The warning is pushed only when no brand text replaced the message.
        if (mi != null) {
            // Add the warning message to the stack.
            MessageStack.getInstance().addMessage(mi);
        }


        return msg;
    }

    /**
     * Same lookup as getMessageForModule but in the brand bundle, with no English fallback and no
     * warning; a missing key yields the key back after variable expansion.
     */
    String getMessageForBrand(String key, Locale l){
        String module = brand;
        String message = key;
        ResourceBundle mbundle = null;

        if (l == null){
            mbundle = loadBundle(module);
        }else{
            mbundle = loadBundle(module, defaultMessages, l);
        }

        if (mbundle == null){
            return message;
        }

        // try to get the language specific message
        try{
            message = mbundle.getString(key);
        } catch (Exception e) {
        }

        return replaceInternalParameters(message, module, l);
    }

    public String getMessage(String key, String[] parms){
        return getMessage(key, null, parms);
    }

    public String getMessage(String pid){
        return getMessage(pid, (Locale)null);
    }

    public String getMessage(String key, Locale l, String[] parms){
        return replaceParameters(getMessage(key, l), parms);
    }

    /**
     * Only keys starting with '$' are translated; anything else is returned unchanged. Example:
     * "$ui.Date.Short" splits at the first '.' into module "ui" and key "Date.Short".
     */
    public String getMessage(String key, Locale l){
        int index = -1;
        if (key == null){
            return null;
        }

        if (key.length() < 1 ){
            return "";
        }

        if (key.charAt(0) != '$'){
            return key;
        }else{
            //the module name is before the first '.'; the rest of the key may contain more '.'
            index = key.indexOf('.');
            if (index >= 0){
                return getMessageForModule(key.substring(1, index), key.substring(index + 1), l);
            }
        }
        // Reached for a '$' key with no '.', such as "$ui", which yields "".
        return "";
    }

    /**
     * Replaces each "%{name}" with the text getMessage gives for name, caching it in internalVars.
     * Example: "Hi %{$ui.App}!" becomes "Hi " plus the translation of "$ui.App" plus "!".
     */
    private String replaceInternalParameters(String s, String module, Locale l){

        String val = "";

        if (brand == null) {
            return s;
        }

        if (s.indexOf("%{") < 0) {
            return s;
        }

        int oi = 0;
        int newi = oi;
        int si = 0;
        String keyword;
        while (oi != -1) {
            oi = s.indexOf("%{", si);
            if (oi != -1) {
                newi = s.indexOf("}", oi);
                // A "%{" with no later "}" is copied literally and scanning resumes just after it.
                if (newi > oi) {
                    keyword = s.substring(oi + 2, newi);
                    val += s.substring(si, oi);
                    //get internal variable value from cache or from resource file
                    if (internalVars.containsKey(keyword)) {
                        val = val + internalVars.get(keyword);
                    } else {
                        // Recurses through the full lookup, so name must itself start with '$' to
                        // be translated; otherwise the name text is inserted as is.
                        String resolved = getMessage(keyword, l);
                        val = val + resolved;
                        internalVars.put(keyword, resolved);
                    }
                    si = newi + 1;
                } else {
                    val = val + s.substring(si, oi + 2);
                    si = oi + 2;
                }
            }
        }

        if (si < s.length()){
            val = val + s.substring(si, s.length());
        }
        return val;
    }


    // Each "%1" style marker in a string is replaced with parms[0], "%2" with parms[1], and so on.
    // @param s The string to scan for parameter markers.
    // @param parms The parameter values to insert into 's'
    // @return The scanned and modified string.
    public static String replaceParameters(String s, String[] parms){
        String val = "";
        int first = 0;
        int last = first;
        int len = 1;
        int i = 0;
        while (last != -1) {
            // Example: "%1 of %2" with {"3","7"} gives "3 of 7"; "%5" with two parameters stays
            // "%5", and "100%" keeps its '%'.
            last = s.indexOf('%', first);
            if (last != -1){
                len = 1;
                // Digits are taken greedily, so "%12" refers to parms[11], not parms[0] followed
                // by "2".
                while (((last + len) < s.length()) && (Character.isDigit(s.charAt(last + len)))){
                    len++;
                }
                if (len > 1){
                    //get index of parameter 
                    i = Integer.parseInt(s.substring(last + 1, last + len));
                    // this is a %1 style parameter.
                    if (i-1 < parms.length){
                        val = val + s.substring(first, last);
                        val = val + parms[i-1];
                    }else{
                        // value not found. keep in string
                        val = val + s.substring(first, last+1);
                    }
                }else{
                    // Not a valid parameter name
                    val = val + s.substring(first, last+1);
                }
                // Skips the '%' and its digits; for a bare '%' the '%' itself was already copied
                // above.
                first = last + len;
            }
        }
        // copy the rest of the string in
        if (first < s.length()){
            val = val + s.substring(first, s.length());
        }
        return val;        
    }

    /**
     * Left-pads with zeros up to width without truncating: (5, 2) gives "05", (123, 2) gives
     * "123".
     */
    public static String integerToString(int i, int width) {
        String num = Integer.toString(i);
        while (num.length() < width) {
            num = '0' + num;
        }
        return num;
    }

    /**
     * Display names come from LocaleHelper.getLanguageNameInCurrentLocale for each of the codes in
     * LANG_CODES.
     */
    private Map<String,String> getLanguagesMap(){
        if (mlang == null) {
            mlang = new HashMap<String,String>();
            for(int i = 0; i < LANG_CODES.length; i++){
                Locale l = new Locale(LANG_CODES[i]);
                LocaleHelper mle = new LocaleHelper(l);
                mlang.put(LANG_CODES[i], mle.getLanguageNameInCurrentLocale());
            }
        }
        return mlang;
    }

    /**
     * The code is lower-cased before lookup, so "FR" matches "fr"; unknown codes give "" and a
     * null code is not accepted.
     */
    public String getLanguageFromCode(String langCode) {
        Map<String,String> mLanguages = getLanguagesMap();
        if (mLanguages.containsKey(langCode.toLowerCase())){
            return mLanguages.get(langCode.toLowerCase());
        }
        return "";
    }

    /**
     * Takes the first two characters, lower-cased: "en_US" gives "en"; null or one-character
     * strings give "".
     */
    public static String getLangCodeFromLocale(String locale){
        if (locale == null){
            return "";
        }
        if (locale.length() < 2){
            return "";
        }else{
            return locale.substring(0, 2).toLowerCase();
        }
    }

    public String getUserDateTimeString(java.util.Date thedate) {
        return getShortDateString(thedate,true);
    }

    /**
     * The date template receives day and month zero-padded to two digits (month shifted from
     * Calendar's 0-based value) and the full year; a null date gives "".
     */
    public String getShortDateString(java.util.Date thedate, boolean includeTime) {
        String ret = "";

        if (thedate != null) {
            java.util.Calendar c = new java.util.GregorianCalendar();
            c.setTime(thedate);

            int day = c.get(Calendar.DATE);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            ret = getMessage("$ui.DateShortDesc", new String[] {integerToString(day, 2),
                integerToString(month + 1,2),
                Integer.toString(year)});
            if (includeTime) {
                String strAmPm = "$ui.AM";
                if (c.get(Calendar.AM_PM) == Calendar.PM) {
                    strAmPm = "$ui.PM";
                }
                // Calendar.HOUR runs 0 to 11, so midnight and noon show as 12.
                int hour = c.get(Calendar.HOUR);
                if (hour == 0) {
                    hour = MAXHOURAMPM;
                }

                int minute = c.get(Calendar.MINUTE);
                
                // Both the 24-hour and the 12-hour hour are passed, as %1 and %3, so the
                // "$ui.TimeFormat" text chooses the style. At 13:05 the parameters are "13", "05",
                // "01" and the PM text.
                ret += " " + getMessage("$ui.TimeFormat",
                        new String[] {integerToString(c.get(Calendar.HOUR_OF_DAY),2),
                        integerToString(minute, 2),
                        integerToString(hour, 2),
                        getMessage(strAmPm)});
            }
        }
        return ret;
    }

    public String getLongDateTimeString(java.util.Date thedate) {
        String ret = "";

        if (thedate != null) {
            java.util.Calendar c = new java.util.GregorianCalendar();
            c.setTime(thedate);

            String strAmPm = "$ui.AM";
            if (c.get(Calendar.AM_PM) == Calendar.PM) {
                strAmPm = "$ui.PM";
            }
            int hour = c.get(Calendar.HOUR);
            if (hour == 0) {
                hour = MAXHOURAMPM;
            }

            // DAY_OF_WEEK starts at 1 for Sunday, which is why daysofweek has an empty first
            // entry; MONTH starts at 0, matching months.
            ret = getMessage("$ui.DateDesc", new String[] {getMessage(daysofweek[c.get(Calendar.DAY_OF_WEEK)]),
                Integer.toString(c.get(Calendar.DATE)),
                getMessage(months[c.get(Calendar.MONTH)]),
                Integer.toString(c.get(Calendar.YEAR)),
                    integerToString(c.get(Calendar.HOUR_OF_DAY),2),
                    integerToString(c.get(Calendar.MINUTE), 2),
                    integerToString(hour,2),
                getMessage(strAmPm)});
        }
        return ret;
    }

    public String getLangCode() {
        if (currentLocale != null) {
            return getLangCodeFromLocale(currentLocale.toString());
        }
        return "";
    }
    
    /**
     * Returns the current two-letter code only when it is one of LANG_CODES: "fr_CA" gives "fr",
     * "ja" gives "".
     */
    public String getSupportedLangCode() {
        String langCodeToSearch = getLangCode();
        for (int i = 0; i < LANG_CODES.length; i++) {
            if (LANG_CODES[i].equals(langCodeToSearch)) {
               return langCodeToSearch; 
            }
        }
        return "";
    }

    /**
     * NumberFormat instances are not thread-safe, so every formatting call locks this instance and
     * the formatter.
     */
    public synchronized String getNumber(int value) {
        synchronized (numberFormat) {
            return numberFormat.format(value);
        }
    }

    public synchronized String getNumber(long value) {
        synchronized (numberFormat) {
            return numberFormat.format(value);
        }
    }

    public synchronized String getNumber(float value) {
        synchronized (numberFormat) {
            return numberFormat.format((double) value);
        }
    }

    public synchronized String getNumber(double value) {
        synchronized (numberFormat) {
            return numberFormat.format(value);
        }
    }

    private static String[] daysofweek = {"",
            "$ui.Sunday",
            "$ui.Monday",
            "$ui.Tuesday",
            "$ui.Wednesday",
            "$ui.Thursday",
            "$ui.Friday",
            "$ui.Saturday"};

    private static String[] months = {"$ui.January",
            "$ui.Febuary",
            "$ui.March",
            "$ui.April",
            "$ui.May",
            "$ui.June",
            "$ui.July",
            "$ui.August",
            "$ui.September",
            "$ui.October",
            "$ui.November",
            "$ui.December"};

    /**
     * Sizes go to one decimal-unit scale with two decimals above 10,000 kilo units. Example:
     * 25,000,000 bytes gives div 25,000, which is divided by 10 to 2,500 and printed as 25 via
     * "$ui.SizeMb". 2,000,000,000 bytes gives div 2,000,000, then 200, printed as 2 via
     * "$ui.SizeGb".
     */
    public String getShortSize(long size) {
        long div = size / KOCTETSIZE;
        if (div > KOCTETSIZE * KOCTETSIZE) {
            div /= KOCTETSIZE * DECIMAL;
            return getMessage("$ui.SizeGb", new String[] {getNumber((float) div / (float) HUNDRED)});
        } else if (div > KOCTETSIZE * DECIMAL) {
            div /= DECIMAL;
            return getMessage("$ui.SizeMb", new String[] {getNumber((float) div / (float) HUNDRED)});
        } else {
            return getMessage("$ui.SizeKb", new String[] {getNumber(div)});
        }
    }

    /**
     * Same thresholds as getShortSize with one decimal place: 25,000,000 bytes gives 25,000 / 100
     * = 250, shown as 25 Mb.
     */
    public String getShorterSize(long size) {
        long div = size / KOCTETSIZE;
        if (div > KOCTETSIZE * KOCTETSIZE) {
            div /= (KOCTETSIZE * DECIMAL * DECIMAL);
            return getMessage("$ui.SizeGb", new String[] {getNumber((float) div / (float) DECIMAL)});
        } else if (div > KOCTETSIZE * DECIMAL) {
            div /= HUNDRED;
            return getMessage("$ui.SizeMb", new String[] {getNumber((float) div / (float) DECIMAL)});
        } else {
            return getMessage("$ui.SizeKb", new String[] {getNumber(div)});
        }
    }

    /**
     * Builds one locale per ISO country in the current language and sorts by the country name
     * LocaleHelper returns; needs currentLocale to be set.
     */
    public LocaleHelper[] getCountryList() {
        String[] countryList = Locale.getISOCountries();
        List<LocaleHelper> countries = new ArrayList<LocaleHelper>();
        for (int lCounter = 0; lCounter < countryList.length; lCounter++) {
            Locale current = new Locale(currentLocale.getLanguage(), countryList[lCounter]);
            LocaleHelper localeItem = new LocaleHelper(current);
            countries.add(localeItem);
        }
        Comparator<LocaleHelper> c = new Comparator<LocaleHelper>() {
            public int compare(LocaleHelper o1, LocaleHelper o2) {
                return o1.getCountryNameInCurrentLocale().compareTo(o2.getCountryNameInCurrentLocale());
            }
        };
        Collections.sort(countries, c);
        return countries.toArray((LocaleHelper[]) new LocaleHelper[0]);
    }

    /**
     * Sorts all ISO languages by their names in the current locale; getLanguageList below sorts by
     * each language's name in itself.
     */
    public LocaleHelper[] getLocalizedLanguageList() {
        String[] languagesList = Locale.getISOLanguages();
        List<LocaleHelper> languages = new ArrayList<LocaleHelper>();
        for (int lCounter = 0; lCounter < languagesList.length; lCounter++) {
            Locale current = new Locale(languagesList[lCounter]);
            LocaleHelper localeItem = new LocaleHelper(current);
            languages.add(localeItem);
        }
        Comparator<LocaleHelper> c = new Comparator<LocaleHelper>() {
            public int compare(LocaleHelper o1, LocaleHelper o2) {
                return o1.getLanguageNameInCurrentLocale().compareTo(o2.getLanguageNameInCurrentLocale());
            }
        };
        Collections.sort(languages, c);
        return languages.toArray((LocaleHelper[]) new LocaleHelper[0]);
    }

    public LocaleHelper[] getLanguageList() {
        String[] languagesList = Locale.getISOLanguages();
        List<LocaleHelper> languages = new ArrayList<LocaleHelper>();
        for (int lCounter = 0; lCounter < languagesList.length; lCounter++) {
            Locale current = new Locale(languagesList[lCounter]);
            LocaleHelper localeItem = new LocaleHelper(current);
            languages.add(localeItem);
        }
        Comparator<LocaleHelper> c = new Comparator<LocaleHelper>() {
            public int compare(LocaleHelper o1, LocaleHelper o2) {
                return o1.getLanguageNameInOwnLocale().compareTo(o2.getLanguageNameInOwnLocale());
            }
        };
        Collections.sort(languages, c);
        return languages.toArray((LocaleHelper[]) new LocaleHelper[0]);
    }

    /**
     * Drops the "$module." prefix: "$ui.Sunday" gives "Sunday"; strings without '$' or '.' are
     * returned unchanged.
     */
    public static String stripMessageIdPrefix(String mid){
        if (mid != null ){
            if ((mid.startsWith("$")) && (mid.indexOf('.') > 0)){
                return mid.substring(mid.indexOf('.') + 1);
            }
        }
        return mid;
    }

}

/*
 * Formats and parses dates in the RFC 822 form (with four- or two-digit year) and the ISO 8601
 * form. It also offers a fallback parse that tries these in turn and then a fixed list of other
 * patterns. Each call builds a new SimpleDateFormat, so no formatter instance is shared between
 * callers or threads. The static block builds the French symbol set before the pattern list,
 * because the last list entry refers to it.
 */
package com.galretia.utils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateHelper {
   public static final int MINLENGTH = 3;
   public static final int LASTCOLON = 3;
   public static final int DATEYEAR2DIGIT = 20;
   public static final String ISO8601FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
   public static final String RFC822DATEFORMATY2 = "EEE', 'dd' 'MMM' 'yy' 'HH:mm:ss' 'z";
   public static final String RFC822DATEFORMAT = "EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'z";
   private static DateFormatSymbols dfsFrench;
   private static final DateHelper.ExoticDateFormat[] EXOTICFORMATS;

   private DateHelper() {
   }

   public static SimpleDateFormat getNewDateFormatRFC822Y2() {
      return new SimpleDateFormat("EEE', 'dd' 'MMM' 'yy' 'HH:mm:ss' 'z", Locale.US);
   }

   public static SimpleDateFormat getNewDateFormatRFC822() {
      return new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'z", Locale.US);
   }

   public static String formatRFC822(Date obj) {
      return getNewDateFormatRFC822().format(obj);
   }

   public static SimpleDateFormat getNewDateFormatISO8601() {
      // Uses the default locale, unlike the RFC forms which fix Locale.US; the Z letter writes the
      // offset as +HHMM with no colon.
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
   }

   public static String formatISO8601(Date obj) {
      String formatString = getNewDateFormatISO8601().format(obj);
      // Splits the last two characters of the offset off with a colon, so an offset written +0100
      // comes out as +01:00.
      return formatString.substring(0, formatString.length() - 2) + ":" + formatString.substring(formatString.length() - 2);
   }

   public static Date parseISO8601(String dateStr) throws ParseException {
      // Strings of three characters or fewer are rejected at offset 0, which also keeps the charAt
      // index below from going negative.
      if ((dateStr == null) || (dateStr.length() <= 3))
          throw new ParseException(dateStr, 0);
      // A trailing Z becomes +0000 and a colon third from the end is dropped, so both Z and +01:00
      // reach the parser in the +HHMM form its pattern reads.
      if (dateStr.charAt(dateStr.length() - 1) == 'Z')
         dateStr = dateStr.substring(0, dateStr.length() - 1) + "+0000";
      if (dateStr.charAt(dateStr.length() - 3) == ':')
         dateStr = dateStr.substring(0, dateStr.length() - 3) + dateStr.substring(dateStr.length() - 2);
      return getNewDateFormatISO8601().parse(dateStr);
   }

   public static Date parseRFC822(String dateStr) throws ParseException {
      // 58 is the colon's character code. With HH:mm:ss after a four-digit year the last colon
      // sits at index 22, and after a two-digit year at index 20, so only an index above 20 picks
      // the four-digit pattern. Empty and null strings go to the two-digit one.
      if ((dateStr != null) && (dateStr.length()>0) && dateStr.lastIndexOf(58) > 20) {
         return getNewDateFormatRFC822().parse(dateStr);
      }
      return getNewDateFormatRFC822Y2().parse(dateStr);
   }

   public static Date parseDateFromRSS(String date) throws ParseException {
      // Tries RFC 822, then ISO 8601, then each exotic pattern in list order, returning the first
      // success; if all fail, the exception from the last attempt is thrown.
      try {
         return parseRFC822(date);
      }
      catch (ParseException pe) {
         ParseException lastException = pe;
         try {
            return parseISO8601(date);
         }
         catch (ParseException pe2) {
            lastException = pe2;
         }
         //At this point we must try all date format possible to parse the date correctly..
         for (int i = 0; i < EXOTICFORMATS.length; i++) {
            Locale l = EXOTICFORMATS[i].locale;
            String format = EXOTICFORMATS[i].format;
            DateFormatSymbols dfs = EXOTICFORMATS[i].symbols;
            SimpleDateFormat sdf = null;
            // An entry carries a locale or a symbol set; the locale wins if both are present, and
            // an entry with neither is skipped.
            if (l != null) {
               sdf = new SimpleDateFormat(format, l);
            } else if (dfs != null) {
               sdf = new SimpleDateFormat(format, dfs);
            }
            if (sdf != null) {
               try {
                  return sdf.parse(date);
               }
               catch (ParseException pe2) {
                  lastException = pe2;
               }
            }
         }

         if (lastException != null)
            throw lastException;
      }
      return null;
   }

   static {
      DateHelper.dfsFrench = new DateFormatSymbols(Locale.FRENCH);
      // Weekday arrays are indexed by Calendar's day constants, which start at 1 for Sunday, so
      // slot 0 is left empty.
      DateHelper.dfsFrench.setShortWeekdays(new String[]{"", "dim", "lun", "mar", "mer", "jeu", "ven", "sam"});
      EXOTICFORMATS = new DateHelper.ExoticDateFormat[]{
         new DateHelper.ExoticDateFormat("MMMM' 'dd' 'yyyy' 'HH:mm:ss", Locale.US),
         new DateHelper.ExoticDateFormat("dd/MM/yyyy", Locale.US),
         new DateHelper.ExoticDateFormat("MMM d yyyy, hh:mm a", Locale.US),
         new DateHelper.ExoticDateFormat("EEE, d MMM yyyy", Locale.US),
         new DateHelper.ExoticDateFormat("EEEE d, MMMM yyyy HH:mm:ss z", Locale.US),
         new DateHelper.ExoticDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.US),
         new DateHelper.ExoticDateFormat("d MMM yyyy HH:mm Z", Locale.US),
         new DateHelper.ExoticDateFormat("EEE, d MMM yyyy HH:mm:ss Z", DateHelper.dfsFrench)
      };
   }

   /**
    * Pairs a pattern with either a Locale or a DateFormatSymbols; each constructor sets one and
    * leaves the other null.
    */
   private static class ExoticDateFormat {
      private String format;
      private Locale locale = null;
      private DateFormatSymbols symbols = null;

      public ExoticDateFormat(String aFormat, Locale aLocale) {
         format = aFormat;
         locale = aLocale;
      }
      public ExoticDateFormat(String aFormat, DateFormatSymbols aDateFormatSymbols) {
         format = aFormat;
         symbols = aDateFormatSymbols;
      }

   }
}

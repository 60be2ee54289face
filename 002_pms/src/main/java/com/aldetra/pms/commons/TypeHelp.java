/*
 * Static helpers for converting between MMString wrappers and strings, splitting string arrays
 * into chunks, checking UUID syntax, and converting dates between Calendar, Joda DateTime,
 * XMLGregorianCalendar and "yyyy-MM-dd HH:mm:ss" UTC strings. The string formats and parses go
 * through sdf, which builds a new formatter on each call with its calendar set to UTC, so those
 * strings are always read and written as UTC wall time.
 */
package com.aldetra.pms.commons;

import de.marketmaker.pmweb.exda.MMString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TypeHelp {

    public static MMString makeMMStringFromString( String uuid ) {
        MMString uuidMMString = new MMString();
        uuidMMString.setValue( uuid );
        return uuidMMString;
    }

    /**
     * Keeps list order; a null list or a null element fails with NullPointerException.
     */
    public static List<String> makeStringsFromMMStrings( List<MMString> mmStrings ) {
        List<String> result = new ArrayList<>();
        for ( MMString s : mmStrings ) {
            result.add(s.getValue());
        }
        return result;
    }

    public static String[] makeStringArrayFromMMStrings( List<MMString> mmStrings ) {
        return makeStringsFromMMStrings( mmStrings ).toArray(new String[mmStrings.size()]);
    }

    /**
     * Example: 10 elements with chunkSize 4 gives rest 2 and chunkCount 3; the loop copies [0,4)
     * and [4,8), and the last chunk is [8,10). An empty array gives no chunks, and a chunkSize of
     * 0 fails on the modulo.
     */
    public static String[][] splitArray( String[] array, int chunkSize ){
        int rest = array.length % chunkSize;
        int chunkCount = array.length / chunkSize + (rest > 0 ? 1 : 0);
        String [][] chunks = new String[chunkCount][];
        for ( int i=0; i<(rest > 0 ? chunkCount-1 : chunkCount); i++ ){
            chunks[i] = Arrays.copyOfRange(array, i*chunkSize, i*chunkSize+chunkSize);
        }
        if ( rest > 0 ) {
            chunks[chunkCount-1] = Arrays.copyOfRange(array,
                    (chunkCount-1)*chunkSize, (chunkCount-1)*chunkSize + rest );
        }
        return chunks;
    }

    public static boolean isUUID(String string) {
        try {
            // Only checks that UUID.fromString accepts the text; the parsed value is discarded.
            UUID.fromString(string);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }


    public static String getCurrentDateTimeUTC() {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z.
        return Instant.now().toString();
    }


    /**
     * A fresh SimpleDateFormat on each call, because SimpleDateFormat is not thread-safe and must
     * not be shared between threads.
     */
    private static SimpleDateFormat sdf() {
        return sdf("yyyy-MM-dd HH:mm:ss");
    }

    private static SimpleDateFormat sdf(String pattern) {
        SimpleDateFormat result = new SimpleDateFormat(pattern);
        result.getCalendar().setTimeZone(TimeZone.getTimeZone("UTC"));
        return result;
    }

    public static String convertCalendarToUTCString(Calendar cal) {
        // Formats the calendar's instant in UTC, whatever time zone the calendar itself has.
        return sdf().format(cal.getTime());
    }

    public static String convertCalendarToString(Calendar cal, String pattern) {
        return sdf(pattern).format(cal.getTime());
    }


    public static XMLGregorianCalendar createXMLGregorianCalendar( DateTime date){
        try{

            // A null date gives the current time, because convertUtcDateTimeToCalender leaves the
            // new calendar at now; the method returns null if no DatatypeFactory can be created.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(convertUtcDateTimeToCalender(date));
        } catch (DatatypeConfigurationException exc){
            return null;
        }

    }

    public static DateTime xmlCalendarToDateTime(XMLGregorianCalendar cal){
        // XMLGregorianCalendar months run 1 to 12, like Joda's, so no shift is needed. Passing
        // FIELD_UNDEFINED as the default offset means a calendar without a zone uses the JVM
        // default time zone.
        return new DateTime(
                cal.getYear(),
                cal.getMonth() ,
                cal.getDay(),
                cal.getHour(),
                cal.getMinute(),
                cal.getSecond(),
                cal.getMillisecond(),
                DateTimeZone.forTimeZone(cal.getTimeZone(DatatypeConstants.FIELD_UNDEFINED)));
    }


    private static GregorianCalendar convertUtcStringToCalendarWithTimeZone(
            String s,
            TimeZone tz ) throws ParseException {

        GregorianCalendar localCal = new GregorianCalendar();
        localCal.setTimeZone(tz);
        // The string is parsed as UTC wall time into an instant, and the calendar then shows that
        // instant in tz. For example, 12:00:00 read into a zone at UTC+2 shows hour 14. Text that
        // does not match the pattern throws ParseException.
        localCal.setTime(sdf().parse(s));
        return localCal;
    }


    public static GregorianCalendar convertUtcStringToUtcCalendar(String s) throws ParseException {
        return convertUtcStringToCalendarWithTimeZone(s,TimeZone.getTimeZone("UTC"));
    }

    public static GregorianCalendar convertUtcStringToLocalCalendar(String s) throws ParseException {
        return convertUtcStringToCalendarWithTimeZone(s,TimeZone.getDefault());
    }

    public static GregorianCalendar convertUtcDateTimeToCalender(DateTime utcDate) {
        // Starts at the current time; that value is kept when utcDate is null.
        GregorianCalendar localCal = new GregorianCalendar();
        localCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (utcDate != null) localCal.setTime(utcDate.toDate());
        return localCal;
    }

    public static DateTime convertCalendarToUTCDateTime(Calendar cal) {
        DateTime datetime = new DateTime(cal);
        // Joda takes the calendar's instant, then re-zones it to UTC; the instant itself does not
        // change.
        return datetime.toDateTime(DateTimeZone.UTC);
    }

    /**
     * Returns the earliest calendar instance itself, not a copy. Null elements are skipped,
     * because a leading null leaves result null and the next element replaces it. An empty or
     * all-null list gives null, and on ties the first one wins, since the comparison is strict.
     */
    public static GregorianCalendar getMinimalCalendarFromCalendars(List<GregorianCalendar> calendars) {
        GregorianCalendar result=null;
        for (GregorianCalendar currCal : calendars) {
            if (result == null) {
                result = currCal;
            } else {
                if (currCal != null && result.getTimeInMillis()> currCal.getTimeInMillis()) {
                    result = currCal;
                }
            }
        }
        return result;
    }


}

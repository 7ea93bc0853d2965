package com.galretia.userinterface.models;

import com.galretia.utils.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One planned synchronisation of a wallet: a time of the day, every day or one day of the week.
 * Saved as a &lt;Schedule day hour minute/&gt; element of the wallet.
 */
public final class ScheduleItem {

    public static final String SCHEDULE = "Schedule";

    /** day value for every day */
    public static final int EVERYDAY = 0;

    /** EVERYDAY, or a java.util.Calendar day of the week (Calendar.SUNDAY = 1 ... SATURDAY = 7) */
    private int day;
    private int hour;
    private int minute;

    public ScheduleItem(int day, int hour, int minute) {
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    static ScheduleItem load(Element element) {
        return new ScheduleItem(XMLHelper.getIntegerAttribute(element, "day", EVERYDAY),
                XMLHelper.getIntegerAttribute(element, "hour", 0), XMLHelper.getIntegerAttribute(element, "minute", 0));
    }

    Element save(Document doc) {
        Element element = doc.createElement(SCHEDULE);
        element.setAttribute("day", String.valueOf(day));
        element.setAttribute("hour", String.valueOf(hour));
        element.setAttribute("minute", String.valueOf(minute));
        return element;
    }
}

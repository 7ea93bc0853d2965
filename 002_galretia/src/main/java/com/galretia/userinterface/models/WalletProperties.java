package com.galretia.userinterface.models;

import java.util.Vector;

/**
 * The wallet's own properties: identity, author, device it is made for, last synchronisation, schedule.
 */
public final class WalletProperties {

    private String uid;
    private String name = "";
    private String city = "";
    private String deviceId = "";
    private String author = "";
    private long lastEdit = 0;
    private long lastSyncDate = 0;
    private Vector<ScheduleItem> scheduleList = new Vector<ScheduleItem>();

    public WalletProperties(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (name == null) ? "" : name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = (city == null) ? "" : city;
    }

    /** @return the id of the device the wallet is made for ("" if none) */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = (deviceId == null) ? "" : deviceId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = (author == null) ? "" : author;
    }

    /** @return the date (ms) the wallet was last changed */
    public long getLastEdit() {
        return lastEdit;
    }

    public void setLastEdit(long lastEdit) {
        this.lastEdit = lastEdit;
    }

    /** @return the date (ms) of the last synchronisation of the whole wallet, 0 if never */
    public long getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    /** @return the planned synchronisations */
    public Vector<ScheduleItem> getScheduleList() {
        return scheduleList;
    }
}

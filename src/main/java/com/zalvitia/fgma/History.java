/*
 * History entry: the shared title, URL and id plus a date, which LocalStoreDB fills in as epoch
 * milliseconds.
 */
package com.zalvitia.fgma;

public class History extends HisBkBase {
    private long _date;


    public long getDate() {
        return _date;
    }

    public void setDate(long date) {
        _date = date;
    }

    @Override
    public String toString() {
        return super.getTitle() + " " + super.getUrl();
    }
}

/*
 * Mutable holder of an id, title and URL shared by history and bookmark entries; toString joins
 * title and URL with one space, printing "null" for unset fields.
 */
package com.zalvitia.fgma;

public class HisBkBase {

    private long _id;
    private String _title;
    private String _url;

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    @Override
    public String toString() {
        return _title + " " + _url;
    }

}

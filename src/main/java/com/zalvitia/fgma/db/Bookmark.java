/*
 * A Room row of the bookmark table. The database assigns id on insert, so rows are built from
 * title, date and url.
 */
package com.zalvitia.fgma.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "bookmark")
public class Bookmark {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String title;
    public long date;
    public String url;

    public Bookmark(String title, long date, String url) {
        this.title = title;
        this.date = date;
        this.url = url;
    }
}

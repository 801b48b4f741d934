/*
 * A Room row of the history table. The database assigns id on insert, so rows are built from
 * title, date and url.
 */
package com.zalvitia.fgma.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "history")
public class History {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String title;
    public long date;
    public String url;

    public History(String title, long date, String url) {
        this.title = title;
        this.date = date;
        this.url = url;
    }
}

/*
 * A Room database holding the history and bookmark tables, with one DAO for each.
 */
package com.zalvitia.fgma.db;

import androidx.room.RoomDatabase;

@androidx.room.Database(entities = {History.class, Bookmark.class}, version = 1, exportSchema = false)
public abstract class Database extends RoomDatabase {
    public abstract HistoryDao historyDao();

    public abstract BookmarkDao bookmarkDao();
}

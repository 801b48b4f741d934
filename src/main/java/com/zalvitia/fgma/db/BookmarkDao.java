/*
 * Room access to bookmarks: insert rows, list all of them newest first by date, delete every row
 * with a url, or clear the table.
 */
package com.zalvitia.fgma.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BookmarkDao {
    @Insert
    void insertAll(Bookmark... bookmarks);

    @Query("SELECT * FROM bookmark ORDER BY date DESC")
    List<Bookmark> getAll();

    @Query("DELETE FROM bookmark WHERE url = :url")
    void deleteByUrl(String url);

    @Query("DELETE FROM bookmark")
    void purge();
}

/*
 * Room access to history: insert rows, list all of them newest first by date, delete every row
 * with a url, or clear the table.
 */
package com.zalvitia.fgma.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {
    @Insert
    void insertAll(History... historys);

    @Query("SELECT * FROM history ORDER BY date DESC")
    List<History> getAll();

    @Query("DELETE FROM history WHERE url = :url")
    void deleteByUrl(String url);

    @Query("DELETE FROM history")
    void purge();
}

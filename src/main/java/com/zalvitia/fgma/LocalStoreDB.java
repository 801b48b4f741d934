/*
 * Keeps browsing history and bookmarks in a Room database named "browser-data" and converts its
 * rows to the app's History and Bookmark types. Each insert or delete starts its own thread and
 * returns at once, so writes run in no fixed order with each other or with reads. The two list
 * reads run on the caller's thread and return a snapshot.
 */
package com.zalvitia.fgma;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import com.zalvitia.fgma.db.BookmarkDao;
import com.zalvitia.fgma.db.Database;
import com.zalvitia.fgma.db.HistoryDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalStoreDB {
    HistoryDao historyDao;
    BookmarkDao bookmarkDao;

    /**
     * Each instance builds its own database handle; the builder does not allow main-thread
     * queries, so the read methods need a background thread.
     */
    public LocalStoreDB(Context context) {
        Database db = Room.databaseBuilder(context, Database.class,"browser-data").build();
        historyDao = db.historyDao();
        bookmarkDao = db.bookmarkDao();
    }

    /**
     * The timestamp is taken when the worker thread runs, not when this method is called.
     */
    public void updateHistory(String title, String url) {
        Log.i("DB", "add history [" + url + "] " + title);
        Thread t = new Thread(() -> {
                Date d = new Date();
                com.zalvitia.fgma.db.History his = new com.zalvitia.fgma.db.History(title, d.getTime(), url);
                historyDao.insertAll(his);
            });
        t.start();
    }

    /**
     * Copies date, title and URL of every stored row; the id is left at 0.
     */
    public List<com.zalvitia.fgma.History> getHistory() {
        List<com.zalvitia.fgma.db.History> list = historyDao.getAll();
        List<com.zalvitia.fgma.History> hl = new ArrayList<com.zalvitia.fgma.History>();
        for (com.zalvitia.fgma.db.History his : list) {
            com.zalvitia.fgma.History hist = new com.zalvitia.fgma.History();
            hist.setDate(his.date);
            hist.setTitle(his.title);
            hist.setUrl(his.url);
            hl.add(hist);
        }
        return hl;
    }

    public void deleteHistory(String url) {
        Thread t = new Thread(() -> historyDao.deleteByUrl(url));
        t.start();
    }

    public void deleteAllHistory() {
        Thread t = new Thread(() -> historyDao.purge());
        t.start();
    }

    public void updateBookmark(String title, String url) {
        Thread t = new Thread(() -> {
                Date d = new Date();
                com.zalvitia.fgma.db.Bookmark bm = new com.zalvitia.fgma.db.Bookmark(title, d.getTime(), url);
                bookmarkDao.insertAll(bm);
            });
        t.start();
    }

    /**
     * Copies title, URL and id; the stored timestamp is not carried over, since Bookmark has no
     * date field.
     */
    public List<com.zalvitia.fgma.Bookmark> getBookmark() {
        List<com.zalvitia.fgma.db.Bookmark> list = bookmarkDao.getAll();
        List<com.zalvitia.fgma.Bookmark> bl = new ArrayList<com.zalvitia.fgma.Bookmark>();
        for (com.zalvitia.fgma.db.Bookmark bm : list) {
            com.zalvitia.fgma.Bookmark bkmk = new com.zalvitia.fgma.Bookmark();
            bkmk.setTitle(bm.title);
            bkmk.setUrl(bm.url);
            bkmk.setId(bm.id);
            bl.add(bkmk);
        }
        return bl;
    }

    public void deleteBookmark(String url) {
        Thread t = new Thread(() -> bookmarkDao.deleteByUrl(url));
        t.start();
    }

    public void deleteAllBookmark() {
        Thread t = new Thread(() -> bookmarkDao.purge());
        t.start();
    }
}

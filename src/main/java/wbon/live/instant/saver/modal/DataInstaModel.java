/*
 * Stores saved-post records in a local SQLite database and reads them back on worker threads.
 * Inserts run on the caller's thread. Each fetch method opens the database on the caller's thread
 * and hands it to a new Thread subclass that walks a cursor. Every result is posted to the main
 * looper as onDeliverData or onEmptyFile on a DataFetchListner. InstagramApp holds one row per
 * recorded link, keyed by an autoincrement ItemID: DataFetcherIGCt finds its highest ItemID, and
 * DataFetcherIG scans up to that row for a URL id match.
 */
package wbon.live.instant.saver.modal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import wbon.live.instant.saver.controller.DataFetchListner;

/**
 * SQLite helper for posts.db at schema version 1. onCreate builds only the "post" table.
 * InstaImages and InstagramApp are made by createTableInsta and createTableInstaApp, so those must
 * run before the first insert or fetch on either table.
 */
public class DataInstaModel extends SQLiteOpenHelper {

    public static final String POST_TABLE_NAME = "post";
    public static final String POST_COLUMN_ID = "id";
    public static final String POST_COLUMN_USERNAME = "username";
    public static final String POST_COLUMN_FULL_NAME = "full_name";
    public static final String POST_COLUMN_PIC_URL = "profile_pic_url";
    public static final String POST_COLUMN_DISPLAY_URL = "display_url";
    public static final String POST_COLUMN_LINK = "link";
    public static final String POST_COLUMN_TIME = "timestamp";
    public static final String POST_COLUMN_IS_VIDEO = "is_video";
    public static final String POST_COLUMN_VDO_URL = "video_url";
    public static final String POST_COLUMN_THUMBNAIL = "thumbnail";
    public static final String POST_COLUMN_CAPTION = "caption";

    public static final String DATABASE_NAME = "posts.db";
    public static final String TABLE_INSTA = "InstaImages";
    public static final String TABLE_INSTA_APP = "InstagramApp";
    public static final String GET_IMAGE_QUERY = "SELECT * FROM " + TABLE_INSTA + " ORDER BY id DESC";

    /**
     * Key column name used by both InstaImages and InstagramApp. The fetchers copy it into
     * InstaModel.id, so ids read back are row numbers as strings, for example "3".
     */
    public static final String ID = "ItemID";
    public static final String POST_ID = "PostID";
    public static final String URL_ID = "URL_ID";
    public static final String ITEM_URL = "ITEM_URL";
    public static final String ITEM_TYPE = "ITEM_TYPE";


    /**
     * IF NOT EXISTS lets createTableInsta be called on every open without error. AUTOINCREMENT
     * keeps ItemID rising, so a later insert never reuses the id of a deleted row.
     */
    public static final String CREATE_TABLE_INSTA = "CREATE TABLE IF NOT EXISTS " + TABLE_INSTA + "(" + ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"+ POST_ID +" TEXT not null,"+ ITEM_URL +" TEXT not null,"+ ITEM_TYPE +" TEXT not null)";

    /**
     * Same layout as InstaImages except that URL_ID replaces PostID. DataFetcherIG compares
     * copied-link ids against URL_ID.
     */
    public static final String CREATE_TABLE_INSTA_APP = "CREATE TABLE IF NOT EXISTS " + TABLE_INSTA_APP + "(" + ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"+ URL_ID +" TEXT not null,"+ ITEM_URL +" TEXT not null,"+ ITEM_TYPE +" TEXT not null)";

    public DataInstaModel(Context context) {
        // The version is fixed at 1, so onUpgrade runs only if this number is raised above the
        // version stored in an existing posts.db.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "id integer primary key" makes id an alias of the rowid, so insertContact can leave it
        // out and each row gets the next free number. The other columns have no NOT NULL, so nulls
        // are stored as given.
        db.execSQL("create table post "+
                "(id integer primary key," +
                "username text,"
                + " full_name text,"
                + " is_video text,"
                + " display_url text,"
                + " link text,"
                + " profile_pic_url text,"
                + " video_url text,"
                + " timestamp text,"
                + " thumbnail text,"
                + " caption text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only post is dropped and rebuilt, so its rows are lost on upgrade while InstaImages and
        // InstagramApp keep theirs.
        db.execSQL("DROP TABLE IF EXISTS post");
        onCreate(db);
    }


    public void createTableInsta(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INSTA);
    }
    public void createTableInstaApp(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INSTA_APP);
    }

    public void insertContact (String username, String full_name, String display_url, String is_video, String link, String profile_pic_url, String video_url, String timestamp, String thumbnail, String caption) {
        // Unlike addData and addDataApp, this leaves the database open after the insert.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(POST_COLUMN_USERNAME, username);
        contentValues.put(POST_COLUMN_FULL_NAME, full_name);
        contentValues.put(POST_COLUMN_DISPLAY_URL, display_url);
        contentValues.put(POST_COLUMN_IS_VIDEO, is_video);
        contentValues.put(POST_COLUMN_LINK, link);
        contentValues.put(POST_COLUMN_PIC_URL, profile_pic_url);
        contentValues.put(POST_COLUMN_VDO_URL, video_url);
        contentValues.put(POST_COLUMN_TIME, timestamp);
        contentValues.put(POST_COLUMN_THUMBNAIL, thumbnail);
        contentValues.put(POST_COLUMN_CAPTION, caption);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that result is not
        // checked here.
        db.insert(POST_TABLE_NAME, null, contentValues);
    }

    public void addData(InstaModel dataModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        // PostID is taken from getId, so a model saved here must carry the post id in its id
        // field, not a row number. A null in any of the three values breaks the NOT NULL columns,
        // and no row is written.
        cValues.put(POST_ID, dataModel.getId());
        cValues.put(ITEM_URL, dataModel.getItem_url());
        cValues.put(ITEM_TYPE, dataModel.getItem_type());
        try {
            db.insert(TABLE_INSTA, null, cValues);
        } catch (Exception e) {
        }
        db.close();
    }
    public void addDataApp(InstaModel dataModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        // Only the URL id, URL and type are stored. The model's id is not written, because ItemID
        // is assigned by the table.
        cValues.put(URL_ID, dataModel.getUrl_id());
        cValues.put(ITEM_URL, dataModel.getItem_url());
        cValues.put(ITEM_TYPE, dataModel.getItem_type());
        try {
            db.insert(TABLE_INSTA_APP, null, cValues);
        } catch (Exception e) {
        }
        db.close();
    }


    public void fetchData(DataFetchListner listner,String postId) {
        // The database is opened on the calling thread, so an open or create error surfaces here,
        // while the query itself runs on the new thread.
        SQLiteDatabase db = this.getWritableDatabase();
        new DataFetcher(listner,db,postId).start();
    }
    /**
     * Delivers at most one model, holding only the highest ItemID, or calls onEmptyFile when
     * InstagramApp has no rows.
     */
    public void fetchDataIaAppCt(DataFetchListner listner,String postId) {
        SQLiteDatabase db = this.getWritableDatabase();
        new DataFetcherIGCt(listner,db,postId).start();
    }
    /**
     * PID is the ItemID at which the scan stops, and id is the URL id searched for. InstaService
     * passes the id delivered by fetchDataIaAppCt as PID.
     */
    public void fetchDataIaApp(DataFetchListner listner,String PID,String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        new DataFetcherIG(listner,db,PID,id).start();
    }


    /**
     * Scans InstagramApp by ascending ItemID and delivers the first row whose URL_ID equals
     * url_item. If it reaches the row whose ItemID equals ID_1 without a match, it reports
     * onEmptyFile instead.
     */
    public class DataFetcherIG extends Thread {
        private final DataFetchListner mListener;
        private final SQLiteDatabase mDb;
        private String checkMatch;
        private final String ID_1;
        private final String url_item;

        public DataFetcherIG(DataFetchListner mListener, SQLiteDatabase mDb,String ID1, String id) {
            this.mListener = mListener;
            this.mDb = mDb;
            this.ID_1 = ID1;
            this.url_item = id;
        }

        @Override
        public void run() {
            // Ascending order matters: when ID_1 is the highest ItemID, every older row is checked
            // before the scan gives up.
            String selectQuery = "SELECT * FROM " + TABLE_INSTA_APP + " ORDER BY ItemID ASC";
            Cursor c = mDb.rawQuery(selectQuery, null);
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        InstaModel m = new InstaModel();
                        m.setFromDatabase(true);
                        m.setId(c.getString(c.getColumnIndex(ID)));
                        m.setUrl_id(c.getString(c.getColumnIndex(URL_ID)));
                        m.setItem_type(c.getString(c.getColumnIndex(ITEM_TYPE)));
                        m.setItem_url(c.getString(c.getColumnIndex(ITEM_URL)));
                        // The match test runs before the stop test, so a match on the stop row
                        // itself is still delivered. Example: rows 1, 2, 3 with URL ids a, b, c
                        // and ID_1 "3": searching b delivers row 2, while searching z reaches row
                        // 3 and fires onEmptyFile.
                        checkMatch = c.getString(c.getColumnIndex(URL_ID));
                        // A matching URL id means the post was already saved
                        if(checkMatch.equals(url_item)){
                            // The cursor is closed here because this early return skips the close
                            // at the end of run.
                            c.close();
                            publish(m);
                            return;
                        }
                        // Reached the given last row without a match
                        else if(m.getId().equals(ID_1)){
                            c.close();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onEmptyFile();
                                }
                            });
                            return;
                        }
                    } while (c.moveToNext());
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onEmptyFile();
                    }
                });
            }
            // If rows exist but none has URL_ID url_item and none has ItemID ID_1, the loop ends
            // here and neither listener callback is called.
            c.close();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {}
            });
        }

        /**
         * Posting to the main looper lets the listener touch views. The model is final so the
         * Runnable can capture it.
         */
        public void publish(final InstaModel data) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDeliverData(data);
                }
            });
        }
    }
    public class DataFetcherIGCt extends Thread {
        private final DataFetchListner mListener;
        private final SQLiteDatabase mDb;
        private String checkMatch;

        public DataFetcherIGCt(DataFetchListner mListener, SQLiteDatabase mDb, String id) {
            this.mListener = mListener;
            this.mDb = mDb;
        }

        @Override
        public void run() {
            // DESC with LIMIT 1 returns only the row with the highest ItemID, so the do-while
            // publishes at most once.
            String selectQuery = "SELECT * FROM " + TABLE_INSTA_APP+ " ORDER BY ItemID DESC LIMIT 1";
            Cursor c = mDb.rawQuery(selectQuery, null);

            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        InstaModel m = new InstaModel();
                        // Only the id is filled in; URL, type and the database flag keep their
                        // defaults.
                        m.setId(c.getString(c.getColumnIndex(ID)));
                        publish(m);
                    } while (c.moveToNext());
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onEmptyFile();
                    }
                });
            }
            c.close();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {}
            });
        }

        public void publish(final InstaModel data) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDeliverData(data);
                }
            });
        }
    }

    /**
     * Delivers every InstaImages row whose PostID equals PostId, or calls onEmptyFile when none
     * match.
     */
    public class DataFetcher extends Thread {
        private final DataFetchListner mListener;
        private final SQLiteDatabase mDb;
        private final String PostId;

        public DataFetcher(DataFetchListner mListener, SQLiteDatabase mDb, String postId) {
            this.mListener = mListener;
            this.mDb = mDb;
            this.PostId = postId;
        }

        @Override
        public void run() {
            String selectQuery = "SELECT * FROM " + TABLE_INSTA + " WHERE "+POST_ID+" = ? ORDER BY PostID DESC";
            // The post id is passed as a bound argument, so quote characters in it cannot alter
            // the SQL.
            Cursor c = mDb.rawQuery(selectQuery, new String[]{String.valueOf(PostId)});
            List<InstaModel> imageList = new ArrayList();
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        InstaModel m = new InstaModel();
                        m.setFromDatabase(true);
                        m.setId(c.getString(c.getColumnIndex(ID)));
                        m.setItem_type(c.getString(c.getColumnIndex(ITEM_TYPE)));
                        m.setItem_url(c.getString(c.getColumnIndex(ITEM_URL)));
                        Log.e("VALUE_Got",m.getItem_type());
                        imageList.add(m);
                        // Rows are posted one by one as they are read, so the listener gets one
                        // onDeliverData per item and no call marks the end of the list.
                        publish(m);
                    } while (c.moveToNext());
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onEmptyFile();
                    }
                });
            }
            c.close();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {}
            });
        }

        public void publish(final InstaModel data) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDeliverData(data);
                }
            });
        }
    }
}

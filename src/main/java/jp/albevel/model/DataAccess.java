/*
 * Wraps a local SQLite database with two tables: favorite, which holds article ids with a
 * timestamp, and json, which caches each article's raw JSON by id. Callers get an instance from
 * openWritable or openReadable, call the query methods, and then call close, which releases both
 * the database and its helper. Favorites and cached articles come back as Articles parsed by
 * API.parseArticle.
 */
package jp.albevel.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.albevel.albevel.API;

public class DataAccess implements Closeable {
    final static String DB = "albevel.db";
    final static int DB_VERSION = 1;

    final static  String FAVORITE_TABLE = "favorite";

    // favorite records
    final static String CREATE_TABLE_FAV = "CREATE TABLE favorite (article_id TEXT not null, created_at REAL);";
    /**
     * Neither index is unique, so the tables can hold several rows for the same article id.
     */
    final static String CREATE_INDEX_FAV = "CREATE INDEX idx1 on favorite(article_id) ";

    // json cache
    final static String CREATE_TABLE_JSON = "CREATE TABLE json (" +
            "article_id TEXT not null, " +
            "version INTEGER default 1, " +
            "json BLOB not null, " +
            "created_at REAL" + ");";
    final static String CREATE_INDEX_JSON = "CREATE INDEX idx2 on json(article_id) ";

    private SQLiteDatabase db;
    private AlbeVelSQLiteOpenHelper helper;

    private DataAccess(SQLiteDatabase db, AlbeVelSQLiteOpenHelper helper) {
        this.db = db;
        this.helper = helper;
    }

    public static DataAccess openWritable(Context c) {
        AlbeVelSQLiteOpenHelper helper = new AlbeVelSQLiteOpenHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();

        DataAccess da = new DataAccess(db, helper);
        return da;
    }

    public static DataAccess openReadable(Context c) {
        AlbeVelSQLiteOpenHelper helper = new AlbeVelSQLiteOpenHelper(c);
        SQLiteDatabase db = helper.getReadableDatabase();

        DataAccess da = new DataAccess(db, helper);
        return da;
    }

    public boolean existsFavorite(String articleId) {
        String[] whereArgs = new String[]{articleId};
        // An aggregate count always yields exactly one row, so moveToFirst succeeds even when
        // nothing matches, and the count is then 0.
        Cursor cur = db.rawQuery("select count(article_id) count from " + FAVORITE_TABLE + " where article_id = ?;", whereArgs);
        cur.moveToFirst();

        boolean result = cur.getInt(0) > 0;
        cur.close();
        return result;
    }

    public void addFavorite(String articleId) {
        String[] bindArgs = new String[]{articleId};
        // datetime() stores the current UTC time as text in the form YYYY-MM-DD HH:MM:SS. This
        // text sorts in time order, which the ordering in getFavoriteList relies on. Each call
        // inserts a new row without checking for an existing one.
        db.execSQL("insert into " + FAVORITE_TABLE + " (article_id, created_at) values (?, datetime());", bindArgs);
    }

    public void delFavorite(String articleId) {
        String[] bindArgs = new String[]{articleId};
        // Removes every row for the id, including any repeated rows left by addFavorite.
        db.execSQL("delete from " + FAVORITE_TABLE + " where article_id = ?;", bindArgs);
    }

    public List<Article> getFavoriteList() {
        String[] whereArgs = new String[0];
        // The left join gives a null JSON value for favorites whose article is not cached. The
        // limit of 100 applies before those rows are skipped, so the list can hold fewer than 100
        // articles.
        Cursor cur = db.rawQuery("select f.article_id, v.json from favorite f left join json v on v.article_id = f.article_id order by f.created_at desc limit 100;", whereArgs);

        List<Article> list = new ArrayList<>();
        while (cur.moveToNext()) {
            String json = cur.getString(1);
            if (json != null) {
                Article a = API.parseArticle(json);
                list.add(a);
            }
        }
        cur.close();

        return list;
    }

    static private class AlbeVelSQLiteOpenHelper extends SQLiteOpenHelper {

        public AlbeVelSQLiteOpenHelper(Context c) {
            // DB_VERSION is 1 and onUpgrade does nothing, so the schema in onCreate applies only
            // to a newly created database file.
            super(c, DB, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // favorite
            db.execSQL(CREATE_TABLE_FAV);
            db.execSQL(CREATE_INDEX_FAV);

            // cache
            db.execSQL(CREATE_TABLE_JSON);
            db.execSQL(CREATE_INDEX_JSON);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public Article getArticle(String articleId) {
        String[] whereArgs = new String[]{articleId};
        Cursor cur = db.rawQuery("select json from json where article_id = ? ", whereArgs);

        // When the id is not cached, the method returns null. When several rows exist, only the
        // first is parsed.
        boolean next = cur.moveToFirst();

        if (next == false) {
            cur.close();
            return null;
        }

        String json = cur.getString(0);
        cur.close();

        Article a = API.parseArticle(json);
        return a;
    }

    public void delArticle(String articleId) {
        String[] bindArgs = new String[]{articleId};
        db.execSQL("delete from json where article_id = ?;", bindArgs);
    }

    public void addArticle(Article article) {
        // Any existing cache row is deleted before the insert, so each article id keeps a single
        // cached row. The json column is not null, so the article must carry JSON from the String
        // constructor.
        Article a = getArticle(article.postId);
        if (a != null) {
            delArticle(article.postId);
        }

        String json = article.getJson();
        String[] bindArgs = new String[]{article.postId, json};
        db.execSQL("insert into json (article_id, version, json, created_at) values (?, 1,?,datetime());", bindArgs);
    }

    @Override
    public void close() throws IOException {
        // Each field is set to null after closing, so a second close does nothing. The instance
        // cannot be queried after close.
        if (this.db != null) {
            this.db.close();
            this.db = null;
        }

        if (this.helper != null) {
            this.helper.close();
            helper = null;
        }
    }
}

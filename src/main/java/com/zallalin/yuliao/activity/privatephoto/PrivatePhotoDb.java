/*
 * Records private photos per user pair and whether each was paid for, in one SQLite table reached
 * through a process-wide singleton. Rows are keyed by the myid, userid and priid triple. Inserting
 * always adds a row, replacing deletes every matching row before inserting one, and isPaid reads
 * the ispay column.
 */
package com.zallalin.yuliao.activity.privatephoto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 私密照片记录数据库
 */
public class PrivatePhotoDb extends SQLiteOpenHelper {

    private static PrivatePhotoDb instance = null;

    private PrivatePhotoDb(Context context) {
        // A null database name makes SQLiteOpenHelper keep the database in memory, so the table is
        // created fresh in each process and its rows do not survive a restart.
        super(context, null, null, 1);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context from the
     * first call is the one kept.
     */
    public synchronized static PrivatePhotoDb getInstance(Context context) {
        if (instance == null) {
            instance = new PrivatePhotoDb(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table t_privatephoto_tb(id INTEGER primary key autoincrement, " +
                        "myid text, userid text, priid text, ispay text, " +
                        "ext1 text, ext2 text, ext3 text);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and all its rows before recreating it.
        db.execSQL("DROP TABLE IF EXISTS t_privatephoto_tb");
        onCreate(db);
    }

    public long insertPhoto(String myId, String userId, String priId) {
        // Writes a fixed pay status; insertPhotoWithPayStatus accepts an explicit one, and only
        // "1" makes isPaid return true.
        return insertPhotoWithPayStatus(myId, userId, priId, "");
    }

    public long insertPhotoWithPayStatus(String myId, String userId, String priId, String ispay) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("myid", myId);
        cv.put("userid", userId);
        cv.put("priid", priId);
        cv.put("ispay", ispay);
        // Returns the new row id, or -1 if the insert fails. Nothing here prevents duplicate
        // triples.
        return db.insert("t_privatephoto_tb", null, cv);
    }

    public void deletePhoto(String myId, String userId, String priId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("t_privatephoto_tb", " myid=? and userid=? and priid=? ", new String[]{myId, userId, priId});
    }

    public void replacePhoto(String myId, String userId, String priId) {
        // Deleting first collapses any duplicates for the triple into the single new row.
        deletePhoto(myId, userId, priId);
        insertPhoto(myId, userId, priId);
    }

    public boolean isPaid(String myId, String userId, String priId) {
        boolean paid = false;

        SQLiteDatabase db = getReadableDatabase();
        String sql = "select ispay from t_privatephoto_tb where myid=? and userid=? and priid=?";
        // String.valueOf keeps null arguments matching as the text "null" instead of failing the bind
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(myId), String.valueOf(userId), String.valueOf(priId)});
        
        // With no matching row the photo counts as unpaid; with duplicates, only the first
        // returned row is read.
        if (c.getCount() != 0) {
            c.moveToPosition(0);
            String b = c.getString(c.getColumnIndex("ispay"));
            if ("1".equals(b)) {
                paid = true;
            }
        }
        c.close();

        return paid;
    }

}

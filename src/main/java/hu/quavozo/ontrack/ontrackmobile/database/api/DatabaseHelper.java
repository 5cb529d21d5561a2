/*
 * Opens the SQLite database at TableDescription's version, creating the images table on first use
 * and, on a version increase, adding columns that older tables may lack.
 */
package hu.quavozo.ontrack.ontrackmobile.database.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hu.quavozo.ontrack.ontrackmobile.database.TableDescription;

public class DatabaseHelper  extends SQLiteOpenHelper {
    public DatabaseHelper(Context con, String name) {
        super(con, name, null, TableDescription.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TableDescription.CREATE_IMAGES);
    }

    /**
     * Ignores both version numbers and tries every ALTER in turn, each in its own try, so a column
     * that already exists only logs an error and later ones still run. Example: a table with the
     * GPS and subCode columns but no filename3 fails the first four and gains the last two.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {

        try {
            db.execSQL(TableDescription.ALTER_IMAGES1);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL(TableDescription.ALTER_IMAGES2);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL(TableDescription.ALTER_IMAGES3);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL(TableDescription.ALTER_IMAGES4);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL(TableDescription.ALTER_IMAGES5);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            db.execSQL(TableDescription.ALTER_IMAGES6);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}

/*
 * Holds one SQLite database, named by the constructor, and runs ImageCache's queries and writes
 * against the handle that open() leaves in mDb. Data methods return 0 or null while no handle
 * exists, whereas resetDatabase and deleteAllImages call open() first and then execute.
 */
package hu.quavozo.ontrack.ontrackmobile.database.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.database.TableDescription;

public class DatabaseLoader {
    private Context context;
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase mDb;
    private final String databaseName;

    public DatabaseLoader(Context context, String dbName){
        this.context	= context;
        databaseName    = dbName;
    }

    /**
     * Falls back to Common.context if constructed without one. onCreate runs on every open, which
     * works because CREATE_IMAGES uses IF NOT EXISTS. A helper from an earlier open is closed first.
     */
    public void open(){
        close();
        if (context == null && Common.context != null){
            context = Common.context;
        }
        if(context!=null){
            databaseHelper = new DatabaseHelper(context, databaseName);
        }
        if (databaseHelper!=null){
            mDb = databaseHelper.getWritableDatabase();
        }
        if (mDb!=null){
            databaseHelper.onCreate(mDb);
        }
    }

    /**
     * Closing the helper also closes the database it handed out; the fields keep their references
     * until open() replaces them.
     */
    public void close(){
        if (databaseHelper == null){
            return;
        }
        databaseHelper.close();
    }

    public void resetDatabase() {
        open();
        mDb.execSQL(TableDescription.DROP_IMAGES);
        mDb.execSQL(TableDescription.CREATE_IMAGES);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 on failure, or 0 when no
     * database is held.
     */
    public long insertData(String tableName, ContentValues values){
        if (mDb == null){
            return 0;
        }
        return mDb.insert(tableName, null, values);
    }

    public int deleteData(String tableName, String whereClause){
        if (mDb == null){
            return 0;
        }
        return mDb.delete(tableName, whereClause, null);
    }

    public void deleteAllImages(){
        open();
        mDb.execSQL(TableDescription.DELETE_IMAGES);
    }

    /**
     * An empty selection means no WHERE clause, so every row comes back, sorted by orderBy.
     */
    public Cursor getAllData(String tableName, String[] attributes, String orderBy){
        if (mDb == null){
            return null;
        }
        return mDb.query(tableName, attributes, "", null, null, null, orderBy);
    }

    /**
     * Runs the SQL text as given with no bound arguments; the caller must close the cursor.
     */
    public Cursor getData(String query){
        if (mDb == null){
            return null;
        }
        return mDb.rawQuery(query, null);
    }
}

/*
 * Stores Image records as rows of the images table and reads them back, through one static
 * DatabaseLoader shared by every method. Each method that touches data first calls openDatabase,
 * which creates the loader from Common.context on first use and opens it once, tracked by the
 * static databaseOpened flag. addImage writes one row per Image, getImages rebuilds Images in id
 * order, and imageCountInCache and deleteImageById count or remove rows. If reading fails,
 * getImages clears the whole table and returns the Images it had built before the failure.
 */
package hu.quavozo.ontrack.ontrackmobile.database;

import android.content.ContentValues;
import android.database.Cursor;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.database.api.DatabaseLoader;
import hu.quavozo.ontrack.ontrackmobile.models.Image;

import java.util.ArrayList;

public class ImageCache {
    /**
     * Created lazily by openDatabase; the database it opens is named after the images table.
     */
    private static DatabaseLoader loader;
    /**
     * True from the moment openDatabase has called open() until closeDatabase runs; it prevents
     * reopening, since each open() replaces the loader's helper.
     */
    private static boolean databaseOpened;

    /**
     * Drops and recreates the images table, losing every row; the loader reopens itself, but it
     * must already exist, so a call that goes through openDatabase has to come first.
     */
    public static void resetDatabase() {
        loader.resetDatabase();
    }

    /**
     * Maps each Image field to its column; id is left out so AUTOINCREMENT assigns it. Returns the
     * new row id, -1 if SQLite rejects the insert, or 0 when the loader holds no database.
     */
    public static long addImage(Image image){
        ContentValues values = new ContentValues();
        openDatabase();
        values.put(TableDescription.ATTRIBUTE_IMAGES_SHIPMENT_ID, image.getShipmentId());
        values.put(TableDescription.ATTRIBUTE_IMAGES_SHIPMENT_TASK_ID, image.getShipmentTaskId());
        values.put(TableDescription.ATTRIBUTE_IMAGES_IMAGE_FILENAME1, image.getFilename1());
        values.put(TableDescription.ATTRIBUTE_IMAGES_IMAGE_B64, image.getBinaryData1());
        values.put(TableDescription.ATTRIBUTE_IMAGES_IMAGE_FILENAME2, image.getFilename2());
        values.put(TableDescription.ATTRIBUTE_IMAGES_IMAGE_2_B64, image.getBinaryData2());
        values.put(TableDescription.ATTRIBUTE_IMAGES_IMAGE_FILENAME3, image.getFilename3());
        values.put(TableDescription.ATTRIBUTE_IMAGES_IMAGE_3_B64, image.getBinaryData3());
        values.put(TableDescription.ATTRIBUTE_IMAGES_TYPE, image.getType());
        values.put(TableDescription.ATTRIBUTE_IMAGES_TIMESTAMP, image.getTimestamp());
        values.put(TableDescription.ATTRIBUTE_IMAGES_DEPOT_ID, image.getDepotId());

        values.put(TableDescription.ATTRIBUTE_IMAGES_STATUS_CODE, image.getStatusCode());
        values.put(TableDescription.ATTRIBUTE_IMAGES_STATUS_SUB_CODE, image.getSubCode());
        values.put(TableDescription.ATTRIBUTE_IMAGES_IDENTITY_DOCUMENT_ID, image.getIdentityDocumentId());
        values.put(TableDescription.ATTRIBUTE_IMAGES_GPS_LAT, image.getLat());
        values.put(TableDescription.ATTRIBUTE_IMAGES_GPS_LON, image.getLon());
        values.put(TableDescription.ATTRIBUTE_IMAGES_GPS_DATE, image.getGpsDate());

        return loader.insertData(TableDescription.TABLE_NAME_IMAGES, values);
    }

    /**
     * Reads every row ordered by id into new Images, setting each field from its column. Any
     * exception, including one from a null cursor when no database is held, goes to the outer
     * catch, which clears the table and returns the Images added so far.
     */
    public static ArrayList<Image> getImages(){
        ArrayList<Image> retVal = new ArrayList<>();
        try {
            openDatabase();
            // ATTRIBUTES_IMAGES is the projection, so getColumnIndex finds every column name used
            // below.
            try (Cursor cursor = loader.getAllData(TableDescription.TABLE_NAME_IMAGES,
                    TableDescription.ATTRIBUTES_IMAGES,
                    TableDescription.ATTRIBUTE_IMAGES_ID)) {
                while (cursor.moveToNext()) {
                    // Only the two ids go through the constructor; every other field is set after
                    // the GPS read.
                    Image i = new Image(
                            cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_SHIPMENT_ID)),
                            cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_SHIPMENT_TASK_ID))
                            );
                    String type = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_TYPE));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_TIMESTAMP));
                    String depotId = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_DEPOT_ID));
                    String filename1 = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_IMAGE_FILENAME1));
                    String image_b641 = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_IMAGE_B64));
                    String filename2 = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_IMAGE_FILENAME2));
                    String image_b642 = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_IMAGE_2_B64));
                    String filename3 = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_IMAGE_FILENAME3));
                    String image_b643 = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_IMAGE_3_B64));
                    String statusCode = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_STATUS_CODE));
                    String statusSubCode = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_STATUS_SUB_CODE));
                    String identityDocumentId = cursor.getString(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_IDENTITY_DOCUMENT_ID));

                    Double gpsLat;
                    Double gpsLon;
                    Long gpsDate;

                    // The three GPS values are read together, so a failure on any one of them sets
                    // all three to null without dropping the row. A NULL column stays null.
                    try {
                        int latColumn = cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_GPS_LAT);
                        int lonColumn = cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_GPS_LON);
                        int dateColumn = cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_GPS_DATE);
                        gpsLat = cursor.isNull(latColumn) ? null : cursor.getDouble(latColumn);
                        gpsLon = cursor.isNull(lonColumn) ? null : cursor.getDouble(lonColumn);
                        gpsDate = cursor.isNull(dateColumn) ? null : cursor.getLong(dateColumn);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        gpsLat = null;
                        gpsLon = null;
                        gpsDate = null;
                    }

                    i.setFilename1(filename1);
                    i.setBinaryData1(image_b641);
                    i.setFilename2(filename2);
                    i.setBinaryData2(image_b642);
                    i.setFilename3(filename3);
                    i.setBinaryData3(image_b643);
                    i.setId(cursor.getInt(cursor.getColumnIndex(TableDescription.ATTRIBUTE_IMAGES_ID)));
                    i.setType(type);
                    i.setTimestamp(timestamp);
                    i.setDepotId(depotId);
                    i.setStatusCode(statusCode);
                    i.setSubCode(statusSubCode);
                    i.setIdentityDocumentId(identityDocumentId);
                    i.setLat(gpsLat);
                    i.setLon(gpsLon);
                    i.setGpsDate(gpsDate);
                    retVal.add(i);
                }
                return retVal;
            }
        } catch (Exception e){
            // Deleting runs in its own try so a second failure is only logged and the partial list
            // is still returned.
            e.printStackTrace();
            try {
                deleteAllImages();
            } catch (Exception innerException){
                innerException.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * COUNT(*) yields one row even for an empty table, so 0 is returned only when the cursor has
     * no first row.
     */
    public static int imageCountInCache(){
        openDatabase();
        try (Cursor cursor =
                loader.getData("SELECT COUNT(*) AS count" +
                        " FROM " + TableDescription.TABLE_NAME_IMAGES + ";")) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("count"));
            }
        }
        return 0;
    }

    /**
     * Builds the WHERE clause from the number, e.g. id 42 gives "id=42"; an id with no row deletes
     * nothing, and the deleted count is discarded.
     */
    public static void deleteImageById(long id) {
        openDatabase();
        loader.deleteData(TableDescription.TABLE_NAME_IMAGES, TableDescription.ATTRIBUTE_IMAGES_ID + "=" + id);
    }

    /**
     * Used by getImages after a read failure; the loader reopens itself before deleting all rows.
     */
    private static void deleteAllImages() {
        openDatabase();
        loader.deleteAllImages();
    }

    /**
     * Order matters: the loader must exist before the flag check, and the flag is set only after
     * open() returns, so an open() that throws is tried again on the next call.
     */
    private static void openDatabase(){
        if (loader == null){
            loader = new DatabaseLoader(Common.context, TableDescription.TABLE_NAME_IMAGES);
        }
        if (databaseOpened){
            return;
        }
        loader.open();
        databaseOpened = true;
    }

    /**
     * Closes only a loader that exists and was opened, then clears the flag so the next
     * openDatabase opens it again.
     */
    private static void closeDatabase(){
        if (loader == null){
            return;
        }
        if (!databaseOpened){
            return;
        }
        loader.close();
        databaseOpened = false;
    }
}

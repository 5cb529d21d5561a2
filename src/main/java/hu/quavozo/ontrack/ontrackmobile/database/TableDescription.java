/*
 * Defines the SQLite schema of the single images table: column names, the create statement, column
 * additions for tables made under earlier schema versions, statements to clear or drop the table,
 * and the version handed to SQLiteOpenHelper. Every column constant is read from ATTRIBUTES_IMAGES
 * by index, so the array is the one place the names are spelled.
 */
package hu.quavozo.ontrack.ontrackmobile.database;

public class TableDescription {

    public static final String TABLE_NAME_IMAGES = "images";
    /**
     * Array order fixes which name each index constant below gets and the column order of
     * getAllData results; inserting a name mid-array would shift every later constant, so new
     * names go at the end.
     */
    public static final String[] ATTRIBUTES_IMAGES = {"id", "shipment_id", "shipment_task_id", "filename1",
            "image_b64", "filename2", "image_2_b64", "filename3", "image_3_b64", "type", "statusCode",
            "subCode", "identityDocumentId", "timestamp", "depot_id", "gps_lat", "gps_lon", "gps_date"};
    public static final String ATTRIBUTE_IMAGES_ID = ATTRIBUTES_IMAGES[0];
    public static final String ATTRIBUTE_IMAGES_SHIPMENT_ID = ATTRIBUTES_IMAGES[1];
    public static final String ATTRIBUTE_IMAGES_SHIPMENT_TASK_ID = ATTRIBUTES_IMAGES[2];
    public static final String ATTRIBUTE_IMAGES_IMAGE_FILENAME1 = ATTRIBUTES_IMAGES[3];
    public static final String ATTRIBUTE_IMAGES_IMAGE_B64 = ATTRIBUTES_IMAGES[4];
    public static final String ATTRIBUTE_IMAGES_IMAGE_FILENAME2 = ATTRIBUTES_IMAGES[5];
    public static final String ATTRIBUTE_IMAGES_IMAGE_2_B64 = ATTRIBUTES_IMAGES[6];
    public static final String ATTRIBUTE_IMAGES_IMAGE_FILENAME3 = ATTRIBUTES_IMAGES[7];
    public static final String ATTRIBUTE_IMAGES_IMAGE_3_B64 = ATTRIBUTES_IMAGES[8];
    public static final String ATTRIBUTE_IMAGES_TYPE = ATTRIBUTES_IMAGES[9];
    public static final String ATTRIBUTE_IMAGES_STATUS_CODE = ATTRIBUTES_IMAGES[10];
    public static final String ATTRIBUTE_IMAGES_STATUS_SUB_CODE = ATTRIBUTES_IMAGES[11];
    public static final String ATTRIBUTE_IMAGES_IDENTITY_DOCUMENT_ID = ATTRIBUTES_IMAGES[12];
    public static final String ATTRIBUTE_IMAGES_TIMESTAMP = ATTRIBUTES_IMAGES[13];
    public static final String ATTRIBUTE_IMAGES_DEPOT_ID = ATTRIBUTES_IMAGES[14];
    public static final String ATTRIBUTE_IMAGES_GPS_LAT = ATTRIBUTES_IMAGES[15];
    public static final String ATTRIBUTE_IMAGES_GPS_LON = ATTRIBUTES_IMAGES[16];
    public static final String ATTRIBUTE_IMAGES_GPS_DATE = ATTRIBUTES_IMAGES[17];

    /**
     * IF NOT EXISTS lets this run on every open, as DatabaseLoader does, without error once the
     * table exists. Columns are declared in array order, and id is the only key, assigned by
     * AUTOINCREMENT.
     */
    public static final String CREATE_IMAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_IMAGES + "("
                    + ATTRIBUTE_IMAGES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ATTRIBUTE_IMAGES_SHIPMENT_ID + " TEXT, "
                    + ATTRIBUTE_IMAGES_SHIPMENT_TASK_ID + " TEXT, "
                    + ATTRIBUTE_IMAGES_IMAGE_FILENAME1 + " TEXT,"
                    + ATTRIBUTE_IMAGES_IMAGE_B64 + " TEXT, "
                    + ATTRIBUTE_IMAGES_IMAGE_FILENAME2 + " TEXT,"
                    + ATTRIBUTE_IMAGES_IMAGE_2_B64 + " TEXT, "
                    + ATTRIBUTE_IMAGES_IMAGE_FILENAME3 + " TEXT,"
                    + ATTRIBUTE_IMAGES_IMAGE_3_B64 + " TEXT, "
                    + ATTRIBUTE_IMAGES_TYPE + " TEXT, "
                    + ATTRIBUTE_IMAGES_STATUS_CODE + " TEXT, "
                    + ATTRIBUTE_IMAGES_STATUS_SUB_CODE + " TEXT, "
                    + ATTRIBUTE_IMAGES_IDENTITY_DOCUMENT_ID + " TEXT, "
                    + ATTRIBUTE_IMAGES_TIMESTAMP + " INTEGER, "
                    + ATTRIBUTE_IMAGES_DEPOT_ID + " TEXT, "
                    + ATTRIBUTE_IMAGES_GPS_LAT + " REAL, "
                    + ATTRIBUTE_IMAGES_GPS_LON + " REAL, "
                    + ATTRIBUTE_IMAGES_GPS_DATE + " INTEGER"
                    + ");";

    /**
     * Each statement adds one column that older tables lack; SQLite rejects adding a column that
     * already exists, which is why DatabaseHelper runs each one separately. A new column needs an
     * entry in CREATE_IMAGES, an ALTER here and a call in DatabaseHelper.onUpgrade.
     */
    public static final String ALTER_IMAGES1 = "ALTER TABLE " + TABLE_NAME_IMAGES + " ADD " + ATTRIBUTE_IMAGES_GPS_LAT + " REAL;";
    public static final String ALTER_IMAGES2 = "ALTER TABLE " + TABLE_NAME_IMAGES + " ADD " + ATTRIBUTE_IMAGES_GPS_LON + " REAL;";
    public static final String ALTER_IMAGES3 = "ALTER TABLE " + TABLE_NAME_IMAGES + " ADD " + ATTRIBUTE_IMAGES_GPS_DATE + " INTEGER;";
    public static final String ALTER_IMAGES4 = "ALTER TABLE "+ TABLE_NAME_IMAGES + " ADD " + ATTRIBUTE_IMAGES_STATUS_SUB_CODE + " TEXT;";
    public static final String ALTER_IMAGES5 = "ALTER TABLE "+ TABLE_NAME_IMAGES + " ADD " + ATTRIBUTE_IMAGES_IMAGE_FILENAME3 + " TEXT;";
    public static final String ALTER_IMAGES6 = "ALTER TABLE "+ TABLE_NAME_IMAGES + " ADD " + ATTRIBUTE_IMAGES_IMAGE_3_B64 + " TEXT;";
    /**
     * Removes all rows but keeps the table and its columns.
     */
    public static final String DELETE_IMAGES = "DELETE FROM " + TABLE_NAME_IMAGES + ";";
    /**
     * Run by resetDatabase just before CREATE_IMAGES to rebuild an empty table.
     */
    public static final String DROP_IMAGES = "DROP TABLE IF EXISTS " + TABLE_NAME_IMAGES + ";";
    /**
     * SQLiteOpenHelper calls onUpgrade when a stored database has a lower version than this, so
     * this must rise whenever columns are added.
     */
    public static final int DATABASE_VERSION = 15;

}

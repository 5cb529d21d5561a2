/*
 * A plain data holder. Its shipment and task ids are fixed at construction, and every other field
 * is set afterwards through setters. A signature, for example, fills only the first slot and
 * leaves the other two null. The position and GPS time are boxed so that an unknown position stays
 * null.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

/**
 * An image waiting in ImageCache for upload: up to three files (name and Base64 data) of one
 * shipment task, with the status and position they belong to.
 */
public class Image {
    /**
     * Stays 0 until setId is called.
     */
    private long id;
    private String shipmentId;
    private String shipmentTaskId;
    private String filename1;
    /**
     * File contents as Base64 text. The second and third slots follow the same pattern.
     */
    private String binaryData1;
    private String filename2;
    private String binaryData2;
    private String filename3;
    private String binaryData3;
    private String type;
    /**
     * Set from the chosen run's date in milliseconds when the activity builds a signature image.
     */
    private long timestamp;
    private String depotId;
    private String statusCode;
    private String subCode;
    private String identityDocumentId;
    /**
     * Boxed, so a missing location stays null instead of 0,0.
     */
    private Double lat;
    private Double lon;
    private Long gpsDate;

    /**
     * Only the ids are required; the remaining fields start as null or 0.
     */
    public Image(String shipmentId, String shipmentTaskId) {
        this.shipmentId = shipmentId;
        this.shipmentTaskId = shipmentTaskId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public String getShipmentTaskId() {
        return shipmentTaskId;
    }

    public String getFilename1() {
        return filename1;
    }

    public void setFilename1(String filename1) {
        this.filename1 = filename1;
    }

    public String getBinaryData1() {
        return binaryData1;
    }

    public void setBinaryData1(String binaryData1) {
        this.binaryData1 = binaryData1;
    }

    public String getFilename2() {
        return filename2;
    }

    public void setFilename2(String filename2) {
        this.filename2 = filename2;
    }

    public String getBinaryData2() {
        return binaryData2;
    }

    public void setBinaryData2(String binaryData2) {
        this.binaryData2 = binaryData2;
    }

    public String getFilename3() {
        return filename3;
    }

    public void setFilename3(String filename3) {
        this.filename3 = filename3;
    }

    public String getBinaryData3() {
        return binaryData3;
    }

    public void setBinaryData3(String binaryData3) {
        this.binaryData3 = binaryData3;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDepotId() {
        return depotId;
    }

    public void setDepotId(String depotId) {
        this.depotId = depotId;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getIdentityDocumentId() {
        return identityDocumentId;
    }

    public void setIdentityDocumentId(String identityDocumentId) {
        this.identityDocumentId = identityDocumentId;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Long getGpsDate() {
        return gpsDate;
    }

    public void setGpsDate(Long gpsDate) {
        this.gpsDate = gpsDate;
    }
}

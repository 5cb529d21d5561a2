/*
 * Describes one cargo item by serial, article, stack and waybill identifiers plus a scanned flag,
 * with a copy constructor and value equality.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class CargoItem {
    private String serialId;
    private String articleId;
    private String stackId;
    private String waybill;
    private boolean isScanned;

    public CargoItem(){

    }

    /**
     * Copies all five fields; the strings are immutable, so sharing them is harmless.
     */
    public CargoItem(CargoItem item){
        this.serialId = item.serialId;
        this.articleId = item.articleId;
        this.stackId = item.stackId;
        this.waybill = item.waybill;
        this.isScanned = item.isScanned;
    }

    public String getSerialId() {
        return serialId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getStackId() {
        return stackId;
    }

    public void setStackId(String stackId) {
        this.stackId = stackId;
    }

    public String getWaybill() {
        return waybill;
    }

    public void setWaybill(String waybill) {
        this.waybill = waybill;
    }

    public boolean isScanned() {
        return isScanned;
    }

    public void setScanned(boolean scanned) {
        isScanned = scanned;
    }

    /**
     * Only the four identifiers count, so an item is equal before and after it is scanned.
     * hashCode uses the same four, so toggling isScanned leaves the hash of an item held in a hash
     * set unchanged.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a plain CargoItem, unlike
        // the instanceof test used in Cargo.
        if (o == null || getClass() != o.getClass()) return false;

        CargoItem cargoItem = (CargoItem) o;

        if (serialId != null ? !serialId.equals(cargoItem.serialId) : cargoItem.serialId != null) return false;
        if (articleId != null ? !articleId.equals(cargoItem.articleId) : cargoItem.articleId != null) return false;
        if (stackId != null ? !stackId.equals(cargoItem.stackId) : cargoItem.stackId != null) return false;
        return waybill != null ? waybill.equals(cargoItem.waybill) : cargoItem.waybill == null;
    }

    @Override
    public int hashCode() {
        int result = serialId != null ? serialId.hashCode() : 0;
        result = 31 * result + (articleId != null ? articleId.hashCode() : 0);
        result = 31 * result + (stackId != null ? stackId.hashCode() : 0);
        result = 31 * result + (waybill != null ? waybill.hashCode() : 0);
        return result;
    }
}

/*
 * Type, weight and quantity can change through setters, while size and height stay as constructed.
 * Equality covers all five fields, but ordering looks only at the type. So two entries of one type
 * compare as 0 yet can be unequal, and sorting groups them without removing either.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.Objects;

/**
 * One wrapper line of a cargo: the wrapper type, its size and height, weight and quantity.
 * Compared by value, because Cargo.equals compares lists of these.
 */
public class PackageWrapperEntry implements Comparable<PackageWrapperEntry> {
    private String type;
    private String size;
    private Integer height;
    private Double kg;
    private double quantity;

    /**
     * Leaves every reference field null and quantity at 0.0, for filling by a deserializer or the
     * setters.
     */
    public PackageWrapperEntry() {
    }

    /**
     * Copies field by field. The boxed height and kg are immutable, so the copy shares nothing
     * that a setter on the original could change.
     */
    public PackageWrapperEntry(PackageWrapperEntry other) {
        this(other.type, other.size, other.height, other.kg, other.quantity);
    }

    public PackageWrapperEntry(String type, String size, Integer height, Double kg, double quantity) {
        this.type = type;
        this.size = size;
        this.height = height;
        this.kg = kg;
        this.quantity = quantity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public Integer getHeight() {
        return height;
    }

    public Double getKg() {
        return kg;
    }

    public void setKg(Double kg) {
        this.kg = kg;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Orders by type name, a null type first.
     */
    @Override
    public int compareTo(PackageWrapperEntry other) {
        // A null type sorts first and two nulls tie. For example, null against "box" gives -1,
        // "box" against null gives 1, and "bag" against "box" is negative by String order.
        if (type == null) return other.type == null ? 0 : -1;
        return other.type == null ? 1 : type.compareTo(other.type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PackageWrapperEntry)) return false;
        PackageWrapperEntry that = (PackageWrapperEntry) o;
        // Double.compare counts NaN as equal to NaN and 0.0 as unequal to -0.0. This matches how
        // the boxed quantity hashes, so equals and hashCode stay consistent.
        return Double.compare(quantity, that.quantity) == 0 && Objects.equals(type, that.type)
                && Objects.equals(size, that.size) && Objects.equals(height, that.height)
                && Objects.equals(kg, that.kg);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, with quantity boxed to a Double.
        return Objects.hash(type, size, height, kg, quantity);
    }

    @Override
    public String toString() {
        return "PackageWrapperEntry{type='" + type + "', size='" + size + "', height=" + height
                + ", kg=" + kg + ", quantity=" + quantity + '}';
    }
}

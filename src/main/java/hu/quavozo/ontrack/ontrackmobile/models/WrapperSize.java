/*
 * Names one wrapper size. Equality and hash code use only the name and handle null, so two sizes
 * with the same name act as the same size in sets, maps and list lookups.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class WrapperSize {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WrapperSize)) return false;

        WrapperSize that = (WrapperSize) o;

        // Two null names count as equal; a null name hashes to 0 below, which keeps hashCode
        // consistent with equals.
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "WrapperSize{" +
                "name='" + name + '\'' +
                '}';
    }
}

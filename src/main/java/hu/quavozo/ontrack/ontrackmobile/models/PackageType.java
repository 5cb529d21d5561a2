/*
 * A package type known only by its name, read-only after deserialization.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class PackageType {
    private String name;

    public String getName() {
        return name;
    }

}

/*
 * Describes a wrapper type: its name, ordinal, allowed sizes, default size name, pallet ratio and
 * accounting flags. Its natural order compares names only, so sorting a list of Wrapper ignores
 * ordinal.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.ArrayList;
import java.util.List;

public class Wrapper extends Entity implements Comparable<Wrapper> {
    private String name = "";
    /**
     * Boxed and possibly null, unlike name, which starts as "".
     */
    private Integer ordinal;
    private List<WrapperSize> sizes = new ArrayList<>();
    private String defaultSize;
    private boolean toBeAccounted = false;
    /**
     * Boxed as well, so it can be null when no ratio is set.
     */
    private Double palletRatio;
    private boolean mandatoryHeightIfVolumeIsMissing;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public List<WrapperSize> getSizes() {
        return sizes;
    }

    public void setSizes(List<WrapperSize> sizes) {
        this.sizes = sizes;
    }

    public String getDefaultSize() {
        return defaultSize;
    }

    public void setDefaultSize(String defaultSize) {
        this.defaultSize = defaultSize;
    }

    public boolean isToBeAccounted() {
        return toBeAccounted;
    }

    public void setToBeAccounted(boolean toBeAccounted) {
        this.toBeAccounted = toBeAccounted;
    }

    public Double getPalletRatio() {
        return palletRatio;
    }

    public void setPalletRatio(Double palletRatio) {
        this.palletRatio = palletRatio;
    }

    public boolean isMandatoryHeightIfVolumeIsMissing() {
        return mandatoryHeightIfVolumeIsMissing;
    }

    public void setMandatoryHeightIfVolumeIsMissing(boolean mandatoryHeightIfVolumeIsMissing) {
        this.mandatoryHeightIfVolumeIsMissing = mandatoryHeightIfVolumeIsMissing;
    }

    @Override
    public String toString() {
        return "Wrapper{" +
                "name='" + name + '\'' +
                ", ordinal=" + ordinal +
                ", sizes=" + sizes +
                ", palletRatio=" + palletRatio +
                '}';
    }

    @Override
    public int compareTo(Wrapper other) {
        // String.compareTo orders by UTF-16 code units and is case-sensitive: "Zeta" sorts before
        // "alpha", and "Box" before "Pallet".
        return name.compareTo(other.name);
    }
}

/*
 * Holds cargo data as package, wrapper and return-wrapper lists, a list of items, weight, an ADR
 * score held as text, and volume and pallet-space figures, and derives display text and a count
 * check from them. The three package-list getters and setters replace null with an empty list, so
 * those getters never return null, while itemList is kept as given and may be null.
 * getActualPackages chooses between the wrapper list and the package list, and
 * enumerateActualPackages passes that choice to the static enumerate to build text.
 * isReceivedByCount compares the summed wrapper quantities with the summed package quantities.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Cargo implements Cloneable {
    private List<PackageWrapperEntry> packageList = new ArrayList<>();
    private List<PackageWrapperEntry> wrapperList = new ArrayList<>();
    private List<PackageWrapperEntry> returnWrapperList = new ArrayList<>();
    private List<CargoItem> itemList = new ArrayList<>();
    private double kg;
    private String adrScore;
    private Double cbm;
    private Double ldm;
    private Double actualPalletSpace;
    private Double plannedPalletSpace;

    /**
     * Prints quantities with at most two decimals and no trailing zeros, so 3 prints as "3" and
     * 2.5 as "2.5"; one instance is shared by all cargos.
     */
    private static final DecimalFormat df = new DecimalFormat("#.##");

    public Cargo(){

    }

    /**
     * Copies each list into a new list of new entries, so edits to the copy's entries don't reach
     * the source; a null list stays null here rather than becoming empty. Of the other fields only
     * kg and adrScore are carried over, so cbm, ldm and both pallet spaces start as null.
     */
    public Cargo(Cargo cargo){
        if (cargo.packageList == null){
            this.packageList = null;
        } else {
            this.packageList = new ArrayList<>(cargo.packageList.size());
            for (PackageWrapperEntry entry:cargo.packageList){
                this.packageList.add(new PackageWrapperEntry(entry));
            }
        }

        if (cargo.wrapperList == null){
            this.wrapperList = null;
        } else {
            this.wrapperList = new ArrayList<>(cargo.wrapperList.size());
            for (PackageWrapperEntry entry:cargo.wrapperList){
                this.wrapperList.add(new PackageWrapperEntry(entry));
            }
        }

        if (cargo.returnWrapperList == null){
            this.returnWrapperList = null;
        } else {
            this.returnWrapperList = new ArrayList<>(cargo.returnWrapperList.size());
            for (PackageWrapperEntry entry:cargo.returnWrapperList){
                this.returnWrapperList.add(new PackageWrapperEntry(entry));
            }
        }

        if (cargo.itemList == null){
            this.itemList = null;
        } else {
            this.itemList = new ArrayList<>(cargo.itemList.size());
            for (CargoItem entry:cargo.itemList){
                this.itemList.add(new CargoItem(entry));
            }
        }

        this.kg = cargo.kg;
        this.adrScore = cargo.adrScore;
    }

    /**
     * Only the first wrapper decides: with no wrappers, or a first wrapper whose type is "" or
     * whose quantity is zero, the package list is returned, otherwise the whole wrapper list. A
     * null type doesn't count as empty. The returned list is the live field, so changing it
     * changes this cargo.
     */
    public List<PackageWrapperEntry> getActualPackages(){
        if (wrapperList == null || wrapperList.isEmpty()){
            return getPackageList();
        }
        PackageWrapperEntry wrapper = wrapperList.get(0);
        if ("".equals(wrapper.getType()) || wrapper.getQuantity() == 0){
            return getPackageList();
        } else {
            return getWrapperList();
        }
    }

    /**
     * Creates and stores an empty list when the field is null, so callers can add to the result
     * straight away.
     */
    public List<PackageWrapperEntry> getPackageList() {
        if (packageList == null){
            this.packageList = new ArrayList<>();
        }
        return packageList;
    }

    /**
     * A null argument is stored as a fresh empty list, keeping the non-null rule the getters rely
     * on; the same holds for the wrapper and return-wrapper setters.
     */
    public void setPackageList(List<PackageWrapperEntry> packageList) {
        if (packageList == null){
            packageList = new ArrayList<>();
        }
        this.packageList = packageList;
    }

    public List<PackageWrapperEntry> getWrapperList() {
        if (wrapperList == null){
            this.wrapperList = new ArrayList<>();
        }
        return wrapperList;
    }

    public void setWrapperList(List<PackageWrapperEntry> wrapperList) {
        if (wrapperList == null){
            wrapperList = new ArrayList<>();
        }
        this.wrapperList = wrapperList;
    }

    public List<PackageWrapperEntry> getReturnWrapperList(){
        if (returnWrapperList == null) {
            returnWrapperList = new ArrayList<>();
        }
        return returnWrapperList;
    }

    public void setReturnWrapperList(List<PackageWrapperEntry> returnWrapperList){
        if (returnWrapperList == null){
            returnWrapperList = new ArrayList<>();
        }
        this.returnWrapperList = returnWrapperList;
    }

    /**
     * Unlike the other lists, itemList is returned and set as it is and may be null.
     */
    public List<CargoItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<CargoItem> itemList) {
        this.itemList = itemList;
    }

    public Double getCbm() {
        return cbm;
    }

    public void setCbm(Double cbm) {
        this.cbm = cbm;
    }

    public Double getLdm() {
        return ldm;
    }

    public void setLdm(Double ldm) {
        this.ldm = ldm;
    }

    public double getKg() {
        return kg;
    }

    public void setKg(double kg) {
        this.kg = kg;
    }

    public String getAdrScore(){
        return adrScore;
    }
    /**
     * Parses the text as a float and rounds it, so "2.5" gives 3; any exception, such as null or
     * non-numeric text, gives 0.
     */
    public int getNumericAdrScore(){
        try {
            return Math.round(Float.parseFloat(adrScore));
        } catch (Exception e) {
            return 0;
        }
    }

    public void setAdrScore(String adrScore) {
        this.adrScore = adrScore;
    }

    public Double getActualPalletSpace() {
        return actualPalletSpace;
    }

    public void setActualPalletSpace(Double actualPalletSpace) {
        this.actualPalletSpace = actualPalletSpace;
    }

    public Double getPlannedPalletSpace() {
        return plannedPalletSpace;
    }

    public void setPlannedPalletSpace(Double plannedPalletSpace) {
        this.plannedPalletSpace = plannedPalletSpace;
    }

    /**
     * Sums quantities over all wrappers rather than counting entries, so wrappers of 2 and 3 give
     * 5; an empty list gives 0.
     */
    public int getNumberOfWrappers(){
        int packageNo = 0;
        for (PackageWrapperEntry entry:getWrapperList()) {
            packageNo += entry.getQuantity();
        }
        return packageNo;
    }


    /**
     * With a first wrapper of non-zero quantity it compares rounded totals: no wrapped quantity
     * but some planned gives -2, otherwise -1, 0 or 1 for fewer, equal or more. For example
     * packages 3 and 2 against one wrapper of 4 gives compare(4, 5) = -1. Without such a wrapper
     * it gives -2 if any packages exist and -1 if none do.
     */
    public int isReceivedByCount(){
        if (getWrapperList() != null && !getWrapperList().isEmpty() && getWrapperList().get(0).getQuantity() != 0) {
            double planned = 0;
            double actual = 0;
            for (PackageWrapperEntry entry : getPackageList()) {
                planned += entry.getQuantity();
            }
            for (PackageWrapperEntry entry : getWrapperList()) {
                actual += entry.getQuantity();
            }

            if (actual == 0 && planned != 0) {
                return -2;
            }
            return Integer.compare((int) Math.round(actual), (int) Math.round(planned));
        } else {
            if (getPackageList() != null && !getPackageList().isEmpty()) {
                return -2;
            }
            return -1;
        }
    }

    /**
     * Returns "" when the chosen list is empty.
     */
    public String enumerateActualPackages(boolean withSize) {
        List<PackageWrapperEntry> packages = getActualPackages();
        return packages == null || packages.isEmpty() ? "" : enumerate(packages, withSize);
    }

    /**
     * Joins entries as quantity and type, separated by ", ", with no trailing separator; a null
     * list gives "". With withSize and a non-empty size, the size and any height are added in
     * brackets, so 2 of "box" with size "120x80" and height 100 gives "2 box (120x80x100)".
     */
    public static String enumerate(List<PackageWrapperEntry> packageList, boolean withSize){
        StringBuilder sb = new StringBuilder();
        if (packageList != null) {
            for (Iterator<PackageWrapperEntry> iterator = packageList.iterator(); iterator.hasNext();) {
                PackageWrapperEntry entry = iterator.next();
                sb.append(df.format(entry.getQuantity()));
                sb.append(" ");
                sb.append(entry.getType());

                if (withSize && entry.getSize() != null && !"".equals(entry.getSize())){
                    sb.append(" (");
                    sb.append(entry.getSize());
                    sb.append(entry.getHeight() == null ? "" : ("x" + entry.getHeight()));
                    sb.append(")");
                }

                if (iterator.hasNext()){
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares its lists and entries with this
     * cargo; the copy constructor gives independent entries.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Prints list sizes instead of contents, with "null" for a missing list.
     */
    @Override
    public String toString() {
        return "Cargo{" +
                "packageList=" + (packageList == null ? "null" : packageList.size()) +
                ", wrapperList=" + (wrapperList == null ? "null" : wrapperList.size()) +
                ", returnWrapperList=" + (returnWrapperList == null ? "null" : returnWrapperList.size()) +
                ", kg=" + kg +
                ", adrScore=" + adrScore +
                '}';
    }

    /**
     * Compares kg and the three package lists; itemList, adrScore, cbm, ldm and the pallet spaces
     * are ignored. A null list differs from an empty one, so calling a getter that fills in a null
     * list can change the result.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (!(o instanceof Cargo)){
            return false;
        }

        Cargo cargo = (Cargo) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(cargo.kg, kg) != 0) return false;
        if (packageList != null ? !packageList.equals(cargo.packageList) : cargo.packageList != null) return false;
        if (wrapperList != null ? !wrapperList.equals(cargo.wrapperList) : cargo.wrapperList != null) return false;
        return returnWrapperList != null ? returnWrapperList.equals(cargo.returnWrapperList) : cargo.returnWrapperList == null;
    }

    /**
     * Uses the same four fields as equals, so equal cargos hash alike; the kg bits are folded into
     * an int as Double.hashCode does.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = packageList != null ? packageList.hashCode() : 0;
        result = 31 * result + (wrapperList != null ? wrapperList.hashCode() : 0);
        result = 31 * result + (returnWrapperList != null ? returnWrapperList.hashCode() : 0);
        temp = Double.doubleToLongBits(kg);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}

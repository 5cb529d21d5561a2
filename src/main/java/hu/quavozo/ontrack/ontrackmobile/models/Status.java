package hu.quavozo.ontrack.ontrackmobile.models;

/**
 * A status that the account uses: "st" codes are steps, "re" codes errors and "no" codes success
 * with a remark.
 */
public class Status implements Comparable<Status> {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isError() {
        return STStatus.isError(code);
    }

    /**
     * The number in the code: "re105" gives 105; a code without digits gives 0.
     */
    public int getCodeNumber() {
        String digits = code == null ? "" : code.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    public int compareTo(Status other) {
        return code.compareTo(other.code);
    }

    @Override
    public String toString() {
        return name;
    }
}

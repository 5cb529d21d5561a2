package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.Date;

/**
 * One status change of a shipment task: the status code and when it was set.
 */
public class STStatus {
    private String code;
    private Date date;

    public STStatus() {
    }

    public STStatus(String code, Date date) {
        this.code = code;
        this.date = date;
    }

    public String getCode() {
        return code;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Error codes start with "re" (Data.refreshStatuses).
     */
    public static boolean isError(String code) {
        return code != null && code.toLowerCase().startsWith("re");
    }

    /**
     * A task has reached its end state when it was delivered or closed (st200, st300), when it
     * failed (an error code) or when it succeeded with a remark ("no" codes). Null is no end state.
     */
    public static boolean isEndState(STStatus status) {
        if (status == null || status.getCode() == null) {
            return false;
        }
        String code = status.getCode().toLowerCase();
        return "st200".equals(code) || "st300".equals(code) || isError(code) || code.startsWith("no");
    }
}

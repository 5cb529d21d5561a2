/*
 * A read-only begin and end pair. Only the end is exposed, and the whole window is shown through
 * Utils.formatTime.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import hu.quavozo.ontrack.ontrackmobile.utils.Utils;

public class TimeWindow {
    private Time begin;
    private Time end;

    public Time getEnd() {
        return end;
    }

    /**
     * "08:00 - 12:30"; a missing end gives only the beginning.
     */
    @Override
    public String toString() {
        // begin goes to formatTime even when it is null, so what prints then is up to Utils.
        return Utils.formatTime(begin) + (end == null ? "" : " - " + Utils.formatTime(end));
    }
}

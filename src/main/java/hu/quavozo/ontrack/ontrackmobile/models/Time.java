/*
 * An hour and minute pair with no range check, so values such as 25 and 70 are kept as given.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class Time {
    private int hour;
    private int minute;

    public Time() {
    }

    public Time(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}

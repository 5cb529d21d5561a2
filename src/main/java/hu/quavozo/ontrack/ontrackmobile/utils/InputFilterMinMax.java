/*
 * Keeps an EditText's content an integer within a range by rejecting any edit whose result would
 * fall outside it.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Put the new input in place of the replaced part and check the resulting number
            String newVal = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            // E.g. with min 1 and max 100, the text "12" plus a typed "3" at the end gives "123",
            // which is rejected; empty or non-numeric results fail to parse and are rejected too.
            int input = Integer.parseInt(newVal);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        // An empty replacement makes the framework drop the new characters, while the null
        // returned above keeps the edit as typed.
        return "";
    }

    /**
     * Accepts the bounds in either order, e.g. isInRange(10, 1, 5) is true.
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

}

package hu.quavozo.ontrack.ontrackmobile;

import java.util.Comparator;

/**
 * Compares the <code>toString()</code> forms of objects in natural order:
 * runs of digits are compared by numeric value, leading spaces and zeros
 * are skipped.
 */
public class NaturalOrderComparator<T> implements Comparator<T> {
  /**
   * @param o1
   *          First object.
   * @param o2
   *          Second object.
   * @return negative value if o1 < o2, zero if o1 = o2, and positive value
   * if o1 > o2.
   */
  @Override
  public int compare(T o1, T o2) {
    // Null arguments throw NullPointerException here.
    final String s1 = o1.toString();
    final String s2 = o2.toString();

    int thisMarker = 0;
    int thatMarker = 0;

    while (true) {
      char ca = charAt(s1, thisMarker);
      char cb = charAt(s2, thatMarker);

      // Skip spaces and zeros, counting the zeros in a row
      int s1ZeroCount = 0;
      // Leading spaces and zeros are skipped, so "007" and "7" compare equal on their digits. The
      // zero counts only break the tie once both strings run out.
      while (Character.isSpaceChar(ca) || ca == '0') {
        if (ca == '0') {
          ++s1ZeroCount;
        }
        else {
          // Reset to 0, if another character is found (only 0s are counted in a
          // row)
          s1ZeroCount = 0;
        }
        ca = charAt(s1, ++thisMarker);
      }

      int s2ZeroCount = 0;
      while (Character.isSpaceChar(cb) || cb == '0') {
        if (cb == '0') {
          ++s2ZeroCount;
        }
        else {
          // Reset to 0, if another character is found (only 0s are counted in a
          // row)
          s2ZeroCount = 0;
        }
        cb = charAt(s2, ++thatMarker);
      }

      // If both sides continue with digits, compare them numerically
      if (Character.isDigit(ca) && Character.isDigit(cb)) {
        // Digit runs are compared from the current markers. On a tie, the characters at the
        // markers are compared and the markers then advance.
        int result = compareRight(s1.substring(thisMarker), s2.substring(thatMarker));
        if (result != 0) {
          return result;
        }
      }

      // Example: "a0" vs "a00" ends with counts 1 and 2, giving -1.
      if (ca == 0 && cb == 0) {
        // Some numbers were all 0 characters or spaces
        return (s1ZeroCount - s2ZeroCount);
      }

      if (ca < cb) {
        return -1;
      }
      else if (ca > cb) {
        return 1;
      }

      ++thisMarker;
      ++thatMarker;
    }
  }

  /**
   * The longer digit run wins, e.g. "123" > "99". For equal lengths, the first differing digit
   * decides, e.g. "125" < "129".
   */
  private int compareRight(String a, String b) {
    int bias = 0;
    int ia = 0;
    int ib = 0;

    // The longest run of digits wins. That aside, the greatest
    // value wins, but we can't know that it will until we've scanned
    // both numbers to know that they have the same magnitude, so we
    // remember it in BIAS.
    while (true) {
      char ca = charAt(a, ia);
      char cb = charAt(b, ib);
      if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
        return bias;
      }
      else if (!Character.isDigit(ca)) {
        return -1;
      }
      else if (!Character.isDigit(cb)) {
        return +1;
      }
      else if (ca == 0 && cb == 0) {
        return bias;
      }

      if (bias == 0) {
        if (ca < cb) {
          bias = -1;
        }
        else if (ca > cb) {
          bias = +1;
        }
      }
      ++ia;
      ++ib;
    }
  }

  /**
   * Returns a char at position <i>i</i>, or a null character if nothing has been
   * found.
   *
   * @param s
   *          String to find the char in
   * @param i
   *          Location of the char in the String
   * @return
   *          Char found in the String or null character if nothing has been found.
   */
  private static char charAt(String s, int i) {
    // Char 0 marks the end of the string. A string containing U+0000 looks as if it ended at that
    // point.
    if (i >= s.length()) {
      return 0;
    }
    else {
      return s.charAt(i);
    }
  }
}

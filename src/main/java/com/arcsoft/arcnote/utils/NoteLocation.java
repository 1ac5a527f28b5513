/*
 * Holds a month index and a position within it, both set once by the constructor and only read
 * back.
 */
package com.arcsoft.arcnote.utils;

public class NoteLocation {

  private int monthIndex;
  private int index;

  public NoteLocation(int month, int pos) {
    monthIndex = month;
    index = pos;
  }

  public int getIndex() {
    return index;
  }

  public int getMonthIndex() {
    return monthIndex;
  }

}

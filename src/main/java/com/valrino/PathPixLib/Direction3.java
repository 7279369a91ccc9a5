/*
 * A single, never-valid orientation: its opposite is itself and its mask and index are both zero.
 */
package com.valrino.PathPixLib;

enum Direction3 implements Orientation<Direction3> {
  dirNoWhere;
  @Override
  public Orientation opposite() {
    return dirNoWhere;
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public int mask() {
    return 0;
  }

  @Override
  public int index() { return ordinal(); }
}

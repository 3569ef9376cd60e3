package com.syrorio.jbroker.console;

final class TabInfo {

  /** Title of the tab */
  protected String title;

  /** Number of rows in the tab */
  protected int rows;

  /** Number of columns in the tab */
  protected int columns;

  /** Array of cell info */
  protected CellInfo[] cells;

  protected TabInfo(String title, int rows, int columns) {
    this.title = title;
    this.rows = rows;
    this.columns = columns;
    // One slot per grid cell, e.g. 3 rows by 4 columns give 12 slots; each slot is null until
    // filled in.
    cells = new CellInfo[rows*columns];
  }

}

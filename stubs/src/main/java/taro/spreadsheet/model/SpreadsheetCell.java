// Stand-in of the Taro spreadsheet model: a cell of a tab over a POI cell, giving its font size.
package taro.spreadsheet.model;

import org.apache.poi.ss.usermodel.Cell;

public class SpreadsheetCell {

    private final SpreadsheetWorkbook workbook;
    private final Cell poiCell;

    SpreadsheetCell(SpreadsheetWorkbook workbook, Cell poiCell) {
        this.workbook = workbook;
        this.poiCell = poiCell;
    }

    /**
     * Null when the sheet has no cell at this position.
     */
    public Cell getPoiCell() {
        return poiCell;
    }

    /**
     * The size of the font of the cell's style; a missing cell shows in the workbook's default
     * font.
     */
    public int getFontSizeInPoints() {
        short fontIndex = poiCell != null ? poiCell.getCellStyle().getFontIndex() : 0;
        return workbook.poiWorkbook.getFontAt(fontIndex).getFontHeightInPoints();
    }
}

// Stand-in of the Taro spreadsheet model: a tab over a POI sheet, giving its cells and row heights.
package taro.spreadsheet.model;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class SpreadsheetTab {

    private final SpreadsheetWorkbook workbook;
    private final Sheet poiSheet;

    public SpreadsheetTab(SpreadsheetWorkbook workbook, Sheet poiSheet) {
        this.workbook = workbook;
        this.poiSheet = poiSheet;
    }

    /**
     * Wraps the sheet's cell at the given zero-based position. The sheet is not changed: a
     * missing row or cell gives a cell whose POI cell is null.
     */
    public SpreadsheetCell getCell(int row, int col) {
        Row poiRow = poiSheet.getRow(row);
        return new SpreadsheetCell(workbook, poiRow != null ? poiRow.getCell(col) : null);
    }

    /**
     * The height of numLines lines of text in the given font size: the sheet's default row
     * height holds one line of the workbook's default font, and the height grows in proportion to
     * the font size and the number of lines. For example, with a default of 15 points for 11-point
     * text, two lines of 11-point text give 30 and one line of 22-point text gives 30.
     */
    public float computeRowHeightInPoints(int fontSizeInPoints, int numLines) {
        float defaultLineHeight = poiSheet.getDefaultRowHeightInPoints();
        short defaultFontSize = workbook.poiWorkbook.getFontAt((short) 0).getFontHeightInPoints();
        return defaultLineHeight * fontSizeInPoints / defaultFontSize * numLines;
    }
}

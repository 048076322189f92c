// Stand-in of the Taro spreadsheet model: wraps the POI workbook that AutoSizeTag sizes rows in.
package taro.spreadsheet.model;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SpreadsheetWorkbook {

    final XSSFWorkbook poiWorkbook;

    public SpreadsheetWorkbook(XSSFWorkbook poiWorkbook) {
        this.poiWorkbook = poiWorkbook;
    }
}

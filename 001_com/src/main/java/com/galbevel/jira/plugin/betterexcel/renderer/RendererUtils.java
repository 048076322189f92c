package com.galbevel.jira.plugin.betterexcel.renderer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaError;

public class RendererUtils {

    /**
     * Returns the text the cell shows: numbers and dates as formatted by the cell's style, and for
     * a formula the text of its cached result rather than the formula itself. A null or blank cell
     * gives "".
     */
    public static String getCellStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        DataFormatter dataFormatter = new DataFormatter();
        switch (cell.getCellTypeEnum()) {
            case FORMULA:
                switch (cell.getCachedFormulaResultTypeEnum()) {
                    case STRING:
                        return cell.getStringCellValue();
                    case NUMERIC:
                        CellStyle style = cell.getCellStyle();
                        return dataFormatter.formatRawCellContents(cell.getNumericCellValue(),
                                style.getDataFormat(), style.getDataFormatString());
                    case BOOLEAN:
                        return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                    case ERROR:
                        return FormulaError.forInt(cell.getErrorCellValue()).getString();
                    default:
                        return "";
                }
            default:
                // STRING, NUMERIC, BOOLEAN, ERROR and BLANK ("") are formatted as shown.
                return dataFormatter.formatCellValue(cell);
        }
    }

}

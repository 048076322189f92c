/*
 * Sizes row heights and column widths of the current XLSX sheet when the template tag is
 * processed. validateAttributes must run before process, because it reads the tag attributes into
 * the fields that process uses. process removes the tag text, sizes rows and/or columns, and then
 * writes any leftover cell text back. A row's height comes from the line count of each distinct
 * value in it, passed to the spreadsheet model with that cell's font size. A column's width is the
 * widest distinct value found from the sheet's first row down to the tag's own row. Both scans
 * stop early once a limit of distinct values is reached, and the default limit depends on the
 * table's size.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.taglib;

import com.google.common.collect.Lists;
import com.galbevel.jira.plugin.betterexcel.renderer.RendererUtils;
import com.galbevel.jira.plugin.betterexcel.renderer.taglib.base.SelfRemovingTag;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jett.exception.TagParseException;
import net.sf.jett.util.AttributeUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.SheetUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import taro.spreadsheet.model.SpreadsheetCell;
import taro.spreadsheet.model.SpreadsheetTab;
import taro.spreadsheet.model.SpreadsheetWorkbook;

/**
 * Tag that autosizes the rows and columns in the current sheet,
 * similar to "AutoFit" in Excel.
 */
public class AutoSizeTag extends SelfRemovingTag
{
    private static Logger log = Logger.getLogger(AutoSizeTag.class);

    private static final String ROWS_ATTRIBUTE_NAME = "rows";
    private static final String COLUMNS_ATTRIBUTE_NAME = "columns";
    private static final String ROW_LIMIT_ATTRIBUTE_NAME = "rowLimit";
    private static final String COLUMN_LIMIT_ATTRIBUTE_NAME = "columnLimit";
    private static final String WHITESPACE_ATTRIBUTE_NAME = "whiteSpace";

    private static final boolean ROWS_DEFAULT_VALUE = true;
    private static final boolean COLUMNS_DEFAULT_VALUE = true;

    /**
     * Marks an absent limit attribute, in which case a limit is derived from the table size. A
     * limit of 0 means no limit, and any other negative value makes the scan stop after the first
     * distinct value.
     */
    private static final int LIMIT_NOT_SET = -1;
    private static final int LIMIT_UNLIMITED = 0;

    private static final int ROW_LIMIT_DEFAULT_VALUE = LIMIT_NOT_SET;
    private static final int COLUMN_LIMIT_DEFAULT_VALUE = LIMIT_NOT_SET;

    /**
     * Applies to the row span, which is the last minus the first row index. Up to 300 the per-row
     * limit is 15 distinct values; above it only 5 are checked.
     */
    private static final int ROW_MAX_COUNT_FOR_SHORT_TABLE = 300;
    private static final int DEFAULT_CELL_LIMIT_FOR_SHORT_TABLE = 15;
    private static final int DEFAULT_CELL_LIMIT_FOR_TALL_TABLE = 5;

    /**
     * A table of 10 columns or fewer checks up to 50 distinct values per column, and one of 20 or
     * more checks only 2. Counts in between are interpolated linearly.
     */
    private static final int COLUMN_MAXCOUNT_FOR_NARROW_TABLE = 10;
    private static final int DEFAULT_CELL_LIMIT_FOR_NARROW_TABLE = 50;
    private static final int COLUMN_MINCOUNT_FOR_WIDE_TABLE = 20;
    private static final int DEFAULT_CELL_LIMIT_FOR_WIDE_TABLE = 2;

    /**
     * Extra width, in characters, added to each sized column; negative attribute values are
     * clamped to zero in validateAttributes.
     */
    private static final double WHITESPACE_DEFAULT_VALUE = 1.0;

    private static final List<String> OPTIONAL_ATTRIBUTE_NAMES =
        Lists.newArrayList(ROWS_ATTRIBUTE_NAME, COLUMNS_ATTRIBUTE_NAME,
                ROW_LIMIT_ATTRIBUTE_NAME, COLUMN_LIMIT_ATTRIBUTE_NAME, WHITESPACE_ATTRIBUTE_NAME);

    private boolean rows;
    private boolean columns;
    private int rowLimit;
    private int columnLimit;
    private double whiteSpace;
    /**
     * The tag's own top-left cell, set in process. Its row index bounds the column scan, and its
     * row and column are left out of the blank-row and blank-column log messages.
     */
    private Cell ownCell;

    @Override
    public String getName()
    {
        return "autosize";
    }

    @Override
    protected List<String> getOptionalAttributes()
    {
        List<String> optionalAttributes = super.getOptionalAttributes();
        optionalAttributes.addAll(OPTIONAL_ATTRIBUTE_NAMES);
        return optionalAttributes;
    }

    @Override
    public void validateAttributes() throws TagParseException
    {
        super.validateAttributes();

        Map<String,RichTextString> attributes = getAttributes();
        // Each attribute is evaluated against the context beans, so it may be an expression. An
        // absent attribute falls back to the defaults above.
        this.rows = AttributeUtil.evaluateBoolean(this,
                attributes.get(ROWS_ATTRIBUTE_NAME), getContext().getBeans(),
                ROWS_DEFAULT_VALUE);
        this.columns = AttributeUtil.evaluateBoolean(this,
                attributes.get(COLUMNS_ATTRIBUTE_NAME), getContext().getBeans(),
                COLUMNS_DEFAULT_VALUE);
        this.rowLimit = AttributeUtil.evaluateInt(this,
                attributes.get(ROW_LIMIT_ATTRIBUTE_NAME), getContext().getBeans(),
                ROW_LIMIT_ATTRIBUTE_NAME, ROW_LIMIT_DEFAULT_VALUE);
        this.columnLimit = AttributeUtil.evaluateInt(this,
                attributes.get(COLUMN_LIMIT_ATTRIBUTE_NAME), getContext().getBeans(),
                COLUMN_LIMIT_ATTRIBUTE_NAME, COLUMN_LIMIT_DEFAULT_VALUE);
        this.whiteSpace = AttributeUtil.evaluateDouble(this,
                attributes.get(WHITESPACE_ATTRIBUTE_NAME), getContext().getBeans(),
                WHITESPACE_ATTRIBUTE_NAME, WHITESPACE_DEFAULT_VALUE);
        this.whiteSpace = Math.max(0.0, this.whiteSpace); // domain check
    }

    @Override
    public boolean process()
    {
        Sheet sheet = getSheet();
        log.debug(String.format("Resizing sheet \"%s\"", sheet.getSheetName()));
        // The column scan reads ownCell, so it must be set before autoSize runs.
        ownCell = getTopLeftCell();

        String cellValueWithoutSelfInvocation = removeAllAndGetValueWithoutSelfInvocation();

        autoSize(sheet);

        // The leftover text is written back only after autoSize, so sizing sees the cell as the
        // removal left it. Blank or whitespace-only leftovers are not written.
        if (StringUtils.isNotBlank(cellValueWithoutSelfInvocation))
        {
            ownCell.setCellValue(cellValueWithoutSelfInvocation);
        }

        log.debug(String.format("Sheet \"%s\" resized", sheet.getSheetName()));

        return false;
    }

    private void autoSize(Sheet sheet)
    {
        // Only XLSX workbooks are sized, because the row-height model wraps an XSSFWorkbook. Other
        // formats are logged and left unchanged.
        if (!(sheet.getWorkbook() instanceof XSSFWorkbook))
        {
            log.warn(String.format(
                    "Sheet \"%s\" was not autosized, as <mt:autosize> supports XLSX templates only",
                    sheet.getSheetName()));
            return;
        }

        if (rows)
        {
            autoSizeRows(sheet);
        }
        if (columns)
        {
            autoSizeColumns(sheet);
        }
    }

    /** resize the row height to accommodate multi-line values as well as different font sizes */
    private void autoSizeRows(Sheet sheet)
    {
        // TARO library is used to compute the row heights
        // on our currently active XLSX workbook
        SpreadsheetWorkbook taroWorkbook = new SpreadsheetWorkbook((XSSFWorkbook) sheet.getWorkbook());
        SpreadsheetTab taroTab = new SpreadsheetTab(taroWorkbook, sheet); // our sheet

        // Turns the attribute into a per-row cap on distinct values: -1 takes a default from the
        // row span, a positive value is used as is, 0 means no cap, and any other negative gives
        // 0. A cap of 0 still lets the first distinct value be checked, because the limit test
        // comes after the add.
        final int cellLimit;
        if (rowLimit == LIMIT_NOT_SET)
        {
            // The argument is an index span, not a count: rows 0 to 300 give 300, which still gets
            // the short-table limit of 15.
            cellLimit = getDefaultCellLimitForRows(sheet.getLastRowNum()-sheet.getFirstRowNum());
        }
        else if (rowLimit > 0)
        {
            cellLimit = rowLimit;
        }
        else if (rowLimit == LIMIT_UNLIMITED) // specified "unlimited"
        {
            cellLimit = Integer.MAX_VALUE;
        }
        else
        {
            cellLimit = 0;
        }

        log.debug(String.format(
                "Resizing rows from %d to %d (checking %d leftmost columns for optimal height)",
                sheet.getFirstRowNum(), sheet.getLastRowNum(),
                cellLimit));

        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); ++i)
        {
            Row row = sheet.getRow(i);
            // Rows that are missing, or hold no cells (getFirstCellNum of -1), keep their current
            // height.
            if (row != null && row.getFirstCellNum() > -1)
            {
                autoSizeRow(sheet, taroTab, i, cellLimit);
            }
        }
    }

    private void autoSizeRow(Sheet sheet, SpreadsheetTab taroTab, int row, int cellLimit)
    {
        // getLastCellNum is one past the last cell index, so the loop covers column 0 up to and
        // including the last cell.
        int lastColumnNum = sheet.getRow(row).getLastCellNum();

        float tallestCell = -1; // -1 is "no explicit height, i.e. default"
        // Holds the distinct values already measured. A repeated value is skipped even if its cell
        // uses a different font size, and only distinct non-blank values count toward cellLimit.
        Set<String> uniqueCellValues = new HashSet<String>();

        for (int col = 0; col < lastColumnNum; ++col)
        {
            // we have to create cell replicas for checking
            SpreadsheetCell taroCell = taroTab.getCell(row, col);
            Cell cell = taroCell.getPoiCell();

            String cellStringValue = RendererUtils.getCellStringValue(cell);

            if (StringUtils.isNotBlank(cellStringValue)
                    && !uniqueCellValues.contains(cellStringValue))
            {
                // Lines are counted by newlines: a value holding two newline characters has three
                // lines.
                int numLines = 1;
                for (int i=0; i<cellStringValue.length(); ++i)
                {
                    if (cellStringValue.charAt(i) == '\n')
                        ++numLines;
                }
                int fontSize = taroCell.getFontSizeInPoints();

                float cellHeight = taroTab.computeRowHeightInPoints(fontSize, numLines);

                if (cellHeight > tallestCell)
                {
                    tallestCell = cellHeight;
                }

                uniqueCellValues.add(cellStringValue);
                // The cap counts distinct values, not columns, so a row whose values repeat can be
                // scanned past cellLimit columns.
                if (uniqueCellValues.size() >= cellLimit)
                {
                    log.trace(String.format(
                            "Resizing row %d: early stop at column %d checked %d unique values",
                            row, col, uniqueCellValues.size()));
                    break;
                }
            }

            // This is reached only when no early stop happened, and it logs the result of the full
            // scan. A row with no values is logged as blank unless it is the tag's own row, whose
            // text was removed.
            if (col == lastColumnNum-1)
            {
                if (!uniqueCellValues.isEmpty())
                {
                    log.trace(String.format(
                            "Resizing row %d: full scan on %d columns checked %d unique values",
                            row, col+1, uniqueCellValues.size()));
                }
                else if (ownCell.getRowIndex() != row)
                {
                    // this is a process rule (if your template has empty rows, clean them up)
                    // and not a rule of Apache POI or Excel spec,
                    // so only logging it, no exception
                    log.trace(String.format(
                            "Resizing row %d: clean-up the template as row \"%d\" was completely blank!",
                            row, row+1));
                }
            }
        }

        // Auto sizing rules are a matter of this plugin design,
        // not rules of Apache POI or Excel spec
        float defaultRowHeightInPoints = sheet.getDefaultRowHeightInPoints();
        float rowHeight = tallestCell;
        // A height less than one point above the sheet default becomes -1, which POI treats as the
        // default height. With a 15 pt default, a tallest cell of 15.5 pt becomes -1 and one of 20
        // pt is kept. A row with no measured values (tallest -1) also gets -1.
        if (rowHeight < defaultRowHeightInPoints+1)
        {
            rowHeight = -1;
        }
        sheet.getRow(row).setHeightInPoints(rowHeight);
    }

    /**
     * tall templates (many rows) get a lower cell limit per row
     */
    static int getDefaultCellLimitForRows(int rows)
    {
        // The argument is an index span, and a span of exactly 300 still counts as short.
        return rows <= ROW_MAX_COUNT_FOR_SHORT_TABLE ?
                DEFAULT_CELL_LIMIT_FOR_SHORT_TABLE
                : DEFAULT_CELL_LIMIT_FOR_TALL_TABLE;
    }

    private void autoSizeColumns(Sheet sheet)
    {
        // For a sheet with no cells the range is [Integer.MAX_VALUE, -1], so the sizing loop below
        // runs zero times.
        ColumnRange usedColumnRange = calculateUsedColumnRange(sheet);

        final int cellLimit;
        if (columnLimit == LIMIT_NOT_SET)
        {
            cellLimit = getDefaultCellLimitForColumns(
                1+usedColumnRange.lastColumn-usedColumnRange.firstColumn);
        }
        else if (columnLimit > 0)
        {
            cellLimit = columnLimit;
        }
        else if (columnLimit == LIMIT_UNLIMITED) // specified "unlimited"
        {
            // "Unlimited" uses the sheet's last row index as the cap on distinct values per
            // column.
            cellLimit = sheet.getLastRowNum();
        }
        else
        {
            cellLimit = 0;
        }

        log.debug(String.format(
                "Resizing columns from %d to %d (checking %d topmost non-blank cells for optimal width)",
                usedColumnRange.firstColumn, usedColumnRange.lastColumn,
                cellLimit));

        // The default character width is computed once and shared by every column measurement.
        final int defaultCharWidth = SheetUtil.getDefaultCharWidth(sheet.getWorkbook());

        for (int i = usedColumnRange.firstColumn; i <= usedColumnRange.lastColumn; ++i)
        {
            autoSizeColumn(sheet, i, true, defaultCharWidth, cellLimit);
        }
    }

    /** return the range of columns that have any cells in them */
    private static ColumnRange calculateUsedColumnRange(Sheet sheet)
    {
        int firstColumn = Integer.MAX_VALUE;
        int lastColumn = -1;

        for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); ++i)
        {
            Row row = sheet.getRow(i);

            if (row != null && row.getFirstCellNum() > -1)
            {
                // getLastCellNum is one past the last index, hence the minus one. Rows that are
                // missing or empty do not widen the range.
                firstColumn = Math.min(firstColumn, row.getFirstCellNum());
                lastColumn = Math.max(lastColumn, row.getLastCellNum() - 1);
            }
        }

        return new ColumnRange(firstColumn, lastColumn);
    }

    /**
     * Inclusive bounds of the columns that hold cells, as computed by calculateUsedColumnRange.
     */
    private static class ColumnRange
    {
        int firstColumn, lastColumn;
        public ColumnRange(int firstColumn, int lastColumn)
        {
            this.firstColumn = firstColumn;
            this.lastColumn = lastColumn;
        }
        @Override
        public String toString()
        {
            return String.format("[%d,%d]", firstColumn, lastColumn);
        }
    }

    /**
     * Makes a reasonable guess about the maximum number of cells
     * we'll have to check before deciding the optimal column width.
     * The more columns there are, the fewer cells are checked in each.
     */
    static int getDefaultCellLimitForColumns(int columns)
    {
        final int cellLimit;
        if (columns <= COLUMN_MAXCOUNT_FOR_NARROW_TABLE)
        {
            cellLimit = DEFAULT_CELL_LIMIT_FOR_NARROW_TABLE;
        }
        else if (columns >= COLUMN_MINCOUNT_FOR_WIDE_TABLE)
        {
            cellLimit = DEFAULT_CELL_LIMIT_FOR_WIDE_TABLE;
        }
        else
        {
            // plot a linear interpolation between two points:
            //   COLUMN_MAXCOUNT_FOR_NARROW_TABLE => DEFAULT_CELL_LIMIT_FOR_NARROW_TABLE
            //   COLUMN_MINCOUNT_FOR_WIDE_TABLE => DEFAULT_CELL_LIMIT_FOR_WIDE_TABLE
            double t = DEFAULT_CELL_LIMIT_FOR_NARROW_TABLE
                        - (columns - COLUMN_MAXCOUNT_FOR_NARROW_TABLE)
                        * ((double) (DEFAULT_CELL_LIMIT_FOR_NARROW_TABLE-DEFAULT_CELL_LIMIT_FOR_WIDE_TABLE)
                        / (COLUMN_MINCOUNT_FOR_WIDE_TABLE-COLUMN_MAXCOUNT_FOR_NARROW_TABLE));
            // Truncation toward zero: 15 columns give 50 - 5 * 4.8 = 26, and 19 columns give 6.8,
            // stored as 6.
            cellLimit = (int)t;
        }
        return cellLimit;
    }

    private void autoSizeColumn(Sheet sheet, int column, boolean useMergedCells, int defaultCharWidth, int cellLimit)
    {
        // -1 marks that no value was measured, and in that case the column width is left
        // unchanged.
        double optimalWidth = -1;

        Set<String> uniqueCellValues = new HashSet<String>();

        DataFormatter dataFormatter = new DataFormatter();
        // Only rows from the first down to and including the tag's own row are measured, so
        // content below the tag does not affect the width.
        for (int rowNum = sheet.getFirstRowNum(); rowNum <= ownCell.getRowIndex(); ++rowNum)
        {
            Row row = sheet.getRow(rowNum);

            if (row != null)
            {
                Cell cell = row.getCell(column);
                if (cell != null && cell.getCellTypeEnum() != CellType.BLANK)
                {
                    String cellStringValue = RendererUtils.getCellStringValue(cell);
                    if (StringUtils.isNotBlank(cellStringValue)
                            && !uniqueCellValues.contains(cellStringValue))
                    {
                        // SheetUtil.getCellWidth returns a width in default-character units.
                        // Merged regions are taken into account because the caller passes
                        // useMergedCells as true.
                        optimalWidth = Math.max(SheetUtil.getCellWidth(cell, defaultCharWidth, dataFormatter, useMergedCells), optimalWidth);

                        uniqueCellValues.add(cellStringValue);
                        if (uniqueCellValues.size() >= cellLimit)
                        {
                            log.trace(String.format(
                                    "Resizing column %d: early stop at row %d checked %d unique values",
                                    column, rowNum, uniqueCellValues.size()));
                            break;
                        }
                    }
                }
            }

            // This is reached only without an early stop, on the tag's row. A column with no
            // values is logged as blank unless it is the tag's own column.
            if (rowNum == ownCell.getRowIndex())
            {
                if (!uniqueCellValues.isEmpty())
                {
                    log.trace(String.format(
                            "Resizing column %d: full scan on %d rows checked %d unique values",
                            column, rowNum, uniqueCellValues.size()));
                }
                else if (ownCell.getColumnIndex() != column)
                {
                    // this is a process rule (if your template has empty columns, clean them up)
                    // and not a rule of Apache POI or Excel spec,
                    // so only logging it, no exception
                    log.trace(String.format(
                            "Resizing column %d: clean-up the template as column \"%s\" was completely blank!",
                            column, CellReference.convertNumToColString(column)));
                }
            }
        }

        if (optimalWidth > 0)
        {
            optimalWidth += whiteSpace;
            // POI column widths are in 1/256 of a character. For example, 10.3 characters plus 1.0
            // whitespace gives 11.3 * 256 = 2892.8, stored as 2892.
            optimalWidth *= 256;
            int maxColumnWidth = 255*256; // The maximum column width for an individual cell is 255 characters
            // Widths are capped at 255 * 256 = 65280 units before the cast to int.
            if (optimalWidth > maxColumnWidth)
            {
                optimalWidth = maxColumnWidth;
            }
            sheet.setColumnWidth(column, (int)optimalWidth);
        }
        // else nothing to process: no autosizing needed on this column
    }

}

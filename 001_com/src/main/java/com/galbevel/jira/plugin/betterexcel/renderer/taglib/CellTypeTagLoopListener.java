/*
 * Converts cells produced by a JETT tag loop to the type chosen for their column by the
 * <mt:celltype> tag: string, number, date or hyperlink. After each iteration, onTagLoopProcessed
 * reads the type and format maps the tag left among the beans, takes the block's top-left cell and
 * passes it to setCellType, which rewrites the cell's value and style. Derived styles are cloned
 * from the cell's current style once and cached by index, one per data format plus one for
 * hyperlinks, and later cells reuse them. If the maps are not in the beans when the loop runs,
 * each iteration only logs a warning.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.taglib;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jett.event.TagLoopEvent;
import net.sf.jett.event.TagLoopListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Implementation of TagLoopListener for handling results of <mt:celltype>
 * tag.
 */
public class CellTypeTagLoopListener implements TagLoopListener {
	private static Logger log = Logger.getLogger(CellTypeTagLoopListener.class);
			
	/**
	 * Index of the blue-font hyperlink style, created for the first link cell and reused for every
	 * later link cell of this listener, whatever their own style is.
	 */
	private Short hyperLinkCellStyleIndex = null;
	/**
	 * Maps a data format string to the index of the style made for it; that style is cloned from
	 * the first cell needing the format, so later cells with the same format also get that first
	 * cell's fonts and borders.
	 */
	private Map<String, Short> dataFormatsToCellStyleIndexes = new HashMap<String, Short>();
	
	/**
	 * Link text is split at its last occurrence of this separator into display text and address.
	 */
	private static final String LINK_VALUE_URL_SEPARATOR = "|";

	@Override
	public boolean beforeTagLoopProcessed(TagLoopEvent event) {
		// No pre-processing is done; all conversion happens in onTagLoopProcessed.
		return true;
	}

	@Override
	public void onTagLoopProcessed(TagLoopEvent event) {
		// Both maps are keyed by column index.
		Map<Integer, String> columnCellTypeMap = (Map<Integer, String>)event.getBeans().get(CellTypeTag.COLUM_CELL_TYPE_MAP_BEAN_NAME);
		Map<Integer, String> columnCellFormatMap = (Map<Integer, String>)event.getBeans().get(CellTypeTag.COLUM_CELL_FORMAT_MAP_BEAN_NAME);
		
		if (columnCellTypeMap == null || columnCellFormatMap == null) {
			log.warn("Column cell type and format maps not found (<mt:celltype> tag must be processed prior to using ${cellTypeTagLoopListener})");
			return;
		}
		
		Sheet sheet = event.getSheet();
		// Only the block's top-left cell is converted, and its column index is the key into both
		// maps.
		Cell cell = sheet.getRow(event.getBlock().getTopRowNum()).getCell(event.getBlock().getLeftColNum());
		int columnIndex = event.getBlock().getLeftColNum();
		
		// A column with no type entry is left as it is.
		if (columnCellTypeMap.get(columnIndex) != null) {
			setCellType(sheet, cell, columnCellTypeMap.get(columnIndex), columnCellFormatMap.get(columnIndex));
		}
	}
	
	/**
	 * type must not be null; a null or blank format means no format change for numbers and the
	 * default format for dates. Any type other than the four handled here throws
	 * IllegalArgumentException.
	 */
	private void setCellType(Sheet sheet, Cell cell, String type, String format) {
		if (type.equals("string") && cell.getCellTypeEnum() == CellType.STRING) {
			return; // nothing to do here
		}
		
		if (type.equals("string")) {
			cell.setCellType(CellType.STRING);
		} else if (type.equals("number")) {			
			// A numeric cell is round-tripped through Double.toString, so its value is kept; text
			// "12.5" becomes 12.5, while "12,5" fails parsing and turns the cell into an error
			// cell.
			String oldValue = cell.getCellTypeEnum() != CellType.NUMERIC ? cell.getStringCellValue() : Double.toString(cell.getNumericCellValue());					
			cell.setCellType(CellType.NUMERIC);
			if (StringUtils.isNotBlank(oldValue)) {
				try {
					cell.setCellValue(Double.parseDouble(oldValue));
					if (!StringUtils.isBlank(format)) {					
						cell.setCellStyle(findOrCreateCellStyleByDataFormat(sheet.getWorkbook(), cell.getCellStyle(), format));
					}
				} catch (NumberFormatException ex) {
					makeErrorCell(cell, ex);
				}		
			} else {
				// Blank text gives a blank cell rather than zero.
				cell.setCellType(CellType.BLANK);
			}
		} else if (type.equals("date")) {
			/* Date is formatted using data format. 
			 * Either optional "format" attribute or the default "dd/mmm/yyyy"
			 */
			boolean isEpochValuePassedAsString = cell.getCellTypeEnum() != CellType.NUMERIC;
			
			try {								
				// A numeric cell is taken as a date value already and only gets the date style;
				// text is read as milliseconds since the epoch, so "86400000" becomes one day
				// after the epoch.
				if (isEpochValuePassedAsString) {
					String oldValue = cell.getStringCellValue();
					cell.setCellType(CellType.NUMERIC);
					if (StringUtils.isNotBlank(oldValue)) {
						long time = Long.parseLong(oldValue);
						Date date = new Date(time);
						cell.setCellValue(date);
					} else {
						cell.setCellType(CellType.BLANK);
					}
				}
				String dataFormat = StringUtils.defaultIfBlank(format, "dd/mmm/yyyy");				
				// The date style is applied even when the cell was made blank.
				cell.setCellStyle(findOrCreateCellStyleByDataFormat(sheet.getWorkbook(), cell.getCellStyle(), dataFormat));
			} catch (NumberFormatException ex) {
				makeErrorCell(cell, ex);
			}
				
		} else if (type.equals("link")) {
			String oldValue = cell.getStringCellValue();
			// For text "Report|target" the value is "Report" and the url is "target"; with no
			// separator the url is empty, and when either part is blank the cell is left
			// untouched.
			String value = StringUtils.substringBeforeLast(oldValue, LINK_VALUE_URL_SEPARATOR);
			String url = StringUtils.substringAfterLast(oldValue, LINK_VALUE_URL_SEPARATOR);
			if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(url)) {
				CreationHelper helper = sheet.getWorkbook().getCreationHelper();
				Hyperlink hyperlink = helper.createHyperlink(HyperlinkType.URL);
				hyperlink.setAddress(url);
				cell.setCellValue(value);
				cell.setHyperlink(hyperlink);
				cell.setCellStyle(findOrCreateHyperlinkStyle(cell.getCellStyle(), sheet.getWorkbook()));
			}			
		} else {
			throw new IllegalArgumentException(String.format("\"%s\" is not a valid cell type (use one of \"string\", \"number\", \"date\" or \"link\")",
												type));
		}
	}	
	
	private CellStyle findOrCreateHyperlinkStyle(CellStyle originalCellStyle, Workbook workbook) {
		if (hyperLinkCellStyleIndex == null) {
			/* Use the original font, but change color to blue */
			Font originalFont = workbook.getFontAt(originalCellStyle.getFontIndex());
			Font font = cloneFont(workbook, originalFont);
			font.setColor(IndexedColors.BLUE.getIndex());
			CellStyle cellStyle = cloneCellStyle(workbook, originalCellStyle);
			cellStyle.setFont(font);
			hyperLinkCellStyleIndex = cellStyle.getIndex();
		}
		return workbook.getCellStyleAt(hyperLinkCellStyleIndex);
	}
	
	private CellStyle findOrCreateCellStyleByDataFormat(Workbook workbook, CellStyle originalCellStyle, String dataFormatString) {		
		if (!dataFormatsToCellStyleIndexes.containsKey(dataFormatString)) {
			CellStyle cellStyle = cloneCellStyle(workbook, originalCellStyle);		
			short dataFormat = workbook.createDataFormat().getFormat(dataFormatString);
			cellStyle.setDataFormat(dataFormat);
			// Every format style is also top-aligned.
			cellStyle.setVerticalAlignment(VerticalAlignment.TOP);			
			dataFormatsToCellStyleIndexes.put(dataFormatString, cellStyle.getIndex());
		}
		return workbook.getCellStyleAt(dataFormatsToCellStyleIndexes.get(dataFormatString));
	}	

	// Create a new cell style in the workbook as a copy of the given one
	private static CellStyle cloneCellStyle(Workbook workbook, CellStyle source)	{
		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.cloneStyleFrom(source);
		return cellStyle;
	}

	// Create a new font in the workbook as a copy of the given one
	private static Font cloneFont(Workbook destWorkbook, Font srcFont)	{
		Font destFont = destWorkbook.createFont();
		destFont.setFontName(srcFont.getFontName());
		destFont.setFontHeight(srcFont.getFontHeight());
		destFont.setFontHeightInPoints(srcFont.getFontHeightInPoints());
		destFont.setItalic(srcFont.getItalic());
		destFont.setStrikeout(srcFont.getStrikeout());
		destFont.setColor(srcFont.getColor());
		destFont.setTypeOffset(srcFont.getTypeOffset());
		destFont.setUnderline(srcFont.getUnderline());
		destFont.setCharSet(srcFont.getCharSet());
		destFont.setBold(srcFont.getBold());
		return destFont;
	}
	
	/**
	 * Used when parsing fails, so one bad value marks its cell instead of stopping the export; the
	 * message names the exception class.
	 */
	private static void makeErrorCell(Cell cell, Exception ex) {
		cell.setCellType(CellType.ERROR);
		cell.setCellValue(String.format("%s: %s", ex.getClass().getSimpleName(), ex.getMessage()));		
	}

}

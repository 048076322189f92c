/*
 * Indents the summary column and groups rows into outlines for a hierarchy rendered by a JETT loop
 * over structure items, each a map holding an integer depth. On each iteration onTagLoopProcessed
 * sets the summary cells' indentation to the item's depth; on the first iteration it also records
 * the loop's top row and the summary column positions. On the last iteration it groups rows by
 * depth and clears that state so the listener can serve another loop. Iterations without the
 * structureItem bean are ignored.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.taglib;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.jett.event.TagLoopEvent;
import net.sf.jett.event.TagLoopListener;
import net.sf.jett.model.Block;
import net.sf.jett.util.SheetUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

public class StructureItemTagLoopListener implements TagLoopListener {
    /**
     * Limit on nested row groups: a group is created only while fewer than seven groups remain
     * open around it.
     */
    private static final int MAX_DEPTH = 8;
	public static final String STRUCTURE_ITEM_LOOP_VARIABLE_NAME = "structureItem";
	public static final String STRUCTURE_ITEM_LOOP_VARIABLE_NAMES = "structureItems";
	public static final String STRUCTURE_COLUMNS_VARIABLE_NAME = "structureColumns";

	private Integer loopStartRow = null;
	/**
	 * Positions of columns whose id is "summary", counted from the block's left column.
	 */
	private Set<Integer> summaryColumnIndexes = new LinkedHashSet<>();
	
	/**
	 * Keyed by original style index and indentation, e.g. "12/3", so each pair is cloned only
	 * once.
	 */
	private Map<String, CellStyle> indentedCellStyles = new HashMap<String, CellStyle>();

	@Override
	public boolean beforeTagLoopProcessed(TagLoopEvent event) {
		return true;
	}

	@Override
	public void onTagLoopProcessed(TagLoopEvent event) {
		if (!event.getBeans().containsKey(STRUCTURE_ITEM_LOOP_VARIABLE_NAME)) {
			return;
		}

		if (loopStartRow == null) {
			loopStartRow = event.getBlock().getTopRowNum();
			List<ColumnLayoutItem> columns = (List<ColumnLayoutItem>) event
					.getBeans().get(STRUCTURE_COLUMNS_VARIABLE_NAME);
			if (columns != null) {
				for (ColumnLayoutItem column : columns) {
					if ("summary".equals(column.getId())) {
						summaryColumnIndexes.add(column.getPosition());
					}
				}
			}
		}
		
		Sheet sheet = event.getSheet();
		
		for (Integer summaryColumnIndex : summaryColumnIndexes) {
			Cell cell = getCell(sheet, event.getBlock(), summaryColumnIndex);
			Map<String, Object> structureItem = getStructureItem(event);
			short depth = getDepth(structureItem);
			setCellIndentation(sheet, cell, depth);
		}
		
		List<Map<String, Object>> structureItems = getStructureItems(event);
		
		// The last iteration is found by comparing the loop index with the list size, so the
		// structureItems bean must hold the full list being looped over.
		if (event.getLoopIndex() == structureItems.size() - 1) {
			groupRows(sheet, structureItems);
			
			loopStartRow = null;
			summaryColumnIndexes = new LinkedHashSet<>();
		}
	}
	
	private static Map<String, Object> getStructureItem(TagLoopEvent event) {
		return (Map<String, Object>)event.getBeans().get(STRUCTURE_ITEM_LOOP_VARIABLE_NAME);
	}
	
	private static List<Map<String, Object>> getStructureItems(TagLoopEvent event) {
		return (List<Map<String, Object>>)event.getBeans().get(STRUCTURE_ITEM_LOOP_VARIABLE_NAMES);
	}
	
	private static Cell getCell(Sheet sheet, Block block, int columnIndex) {
		return sheet.getRow(block.getTopRowNum()).getCell(block.getLeftColNum() + columnIndex);
	}
	
	private static Short getDepth(Map<String, Object> structureItem) {
		// The depth entry must be an Integer; it is narrowed to short for the indentation and
		// outline logic.
		return ((Integer)structureItem.get("depth")).shortValue();
	}
	
	private void setCellIndentation(Sheet sheet, Cell cell, short indentation) {
		// Copy and modify original cell style and save it in map for future re-use, one per
		// original style and indentation
		String key = cell.getCellStyle().getIndex() + "/" + indentation;
		if (!indentedCellStyles.containsKey(key)) {
	        CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
	        cellStyle.cloneStyleFrom(cell.getCellStyle());
	        cellStyle.setIndention(indentation);
	        indentedCellStyles.put(key, cellStyle);
		}
		cell.setCellStyle(indentedCellStyles.get(key));
	}
	
	/**
	 * Row numbers are item indexes offset by loopStartRow. With depths 0,1,1,0 and loopStartRow 5,
	 * index 1 pushes start 1, and index 3 pops it and groups rows 6 to 7, the two depth-1 rows
	 * under the first item.
	 */
	private void groupRows(Sheet sheet, List<Map<String, Object>> structureItems) {
		// Group rows
		short prevDepth = 0;
		final Stack<Integer> blockStarts = new Stack<Integer>();
		int index = 0;
		for (Map<String, Object> structureItem : structureItems) {
			short depth = getDepth(structureItem);
			
			if (depth > prevDepth) {
				// Block starts
				blockStarts.push(index);
			}
			
			if (depth < prevDepth) {
				// Block ends
				for (int i = 0; i < prevDepth - depth; i++) {
					int start = blockStarts.pop();
					if (blockStarts.size() < MAX_DEPTH - 1) {
						// Skip groups nested deeper than the outline level limit
						SheetUtil.groupRows(sheet, loopStartRow + start, loopStartRow + index - 1, false);
					}
				}
			}
			
			// At the last item all groups still open are closed, each running through the last row
			// inclusive.
			if (index == structureItems.size() - 1) {
				// Last item
				while (!blockStarts.empty()) {
					int start = blockStarts.pop();
					if (blockStarts.size() < MAX_DEPTH - 1) {
						// Skip groups nested deeper than the outline level limit
						SheetUtil.groupRows(sheet, loopStartRow + start, loopStartRow + index, false);
					}
				}
			}
			
			prevDepth = depth;
			index++;
		}
	}

}

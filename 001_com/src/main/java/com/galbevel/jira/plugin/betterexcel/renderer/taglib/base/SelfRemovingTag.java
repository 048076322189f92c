/*
 * Locates the cell at the top-left corner of the tag's block and strips the tag's own opening
 * markup from that cell's string value: "<mt:" plus the tag name, up to the first ">" that follows
 * it. Subclasses either write the remaining text back into the cell, or blank the cell and take
 * the remainder for themselves.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.taglib.base;

import net.sf.jett.model.Block;
import net.sf.jett.tag.TagContext;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class SelfRemovingTag extends ProfilingTag {

    /**
     * Row and column come from the block in the current tag context, so this reads the cell where
     * the tag was written.
     */
    protected Cell getTopLeftCell()
    {
        TagContext context = getContext();
        Block block = context.getBlock();

        return context.getSheet().getRow(block.getTopRowNum()).getCell(block.getLeftColNum());
    }

    protected Sheet getSheet()
    {
        Cell cell = getTopLeftCell();
        // A null cell gives a null sheet instead of a dereference.
        return cell != null ? cell.getSheet() : null;
    }

    protected void removeSelfInvocation()
    {
        Cell cell = getTopLeftCell();
        String valueWithoutSelfInvocation = getValueWithoutSelfInvocation();
        
        if (valueWithoutSelfInvocation != null) {
        	cell.setCellValue(valueWithoutSelfInvocation);
        }
    }
    
    protected String removeAllAndGetValueWithoutSelfInvocation()
    {
        Cell cell = getTopLeftCell();
        String valueWithoutSelfInvocation = getValueWithoutSelfInvocation();
        
        if (valueWithoutSelfInvocation != null) {
        	// The cell is blanked only when the tag markup was found, so a cell without it keeps
        	// its value and the caller gets null.
        	cell.setCellType(CellType.BLANK);
        }
        
        return valueWithoutSelfInvocation;
    }
    
    /**
     * Example: name "foo" and cell "<mt:foo x="1">Total" give "Total". The result is null unless
     * both the opening text and a later ">" are found, and both callers then leave the cell alone.
     */
    private String getValueWithoutSelfInvocation() {
        Cell cell = getTopLeftCell();
        String oldValue = cell.getStringCellValue();
        String fullTagName = "mt:" + getName();

        int start = StringUtils.indexOf(oldValue, "<" + fullTagName);
        int end = StringUtils.indexOf(oldValue, ">", start);

        String valueWithoutSelfInvocation = null;        
        if (start != -1 && end != -1) {
        	valueWithoutSelfInvocation = StringUtils.remove(oldValue, StringUtils.substring(oldValue, start, end + 1));
        }
        
        return valueWithoutSelfInvocation;
    }
}

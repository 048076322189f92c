/*
 * Declares the data type, and optionally a format, for the column that holds the tag.
 * validateAttributes checks that the tag has no body and that type is one of four accepted values.
 * It then records the type and format in two maps stored in the context beans under the public
 * bean names, keyed by the block's left column index. The maps are created on first use and shared
 * by every such tag using the same bean map, and process only removes the tag text.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.taglib;

import com.google.common.collect.Lists;
import com.galbevel.jira.plugin.betterexcel.renderer.taglib.base.SelfRemovingTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jett.exception.TagParseException;
import net.sf.jett.util.AttributeUtil;

import org.apache.poi.ss.usermodel.RichTextString;

/**
 * &lt;mt:celltype type="xxxxxx" format="xxxxxx" /&gt;
 * 
 * Indicates the data type (and optionally the format) which will be present
 * in the cells of the column this tag is placed in.
 */
public class CellTypeTag extends SelfRemovingTag
{
    /** Context property for map of Column Index => Cell Type */
    public static final String COLUM_CELL_TYPE_MAP_BEAN_NAME = "mt-columnCellTypeMap";

    /**
     * Context property for the map of column index to cell format. Only columns whose tag gives a
     * format get an entry.
     */
    public static final String COLUM_CELL_FORMAT_MAP_BEAN_NAME = "mt-columnCellFormatMap";

    private static final String TYPE_ATTRIBUTE_NAME = "type";
    private static final String FORMAT_ATTRIBUTE_NAME = "format";

    private static final List<String> REQUIRED_ATTRIBUTE_NAMES =
        Lists.newArrayList(TYPE_ATTRIBUTE_NAME);

    private static final List<String> OPTIONAL_ATTRIBUTE_NAMES =
        Lists.newArrayList(FORMAT_ATTRIBUTE_NAME);

    private String type;
    private String format;

    @Override
    public String getName()
    {
        return "celltype";
    }

    @Override
    protected List<String> getRequiredAttributes()
    {
        List<String> requiredAttributes = super.getRequiredAttributes();
        requiredAttributes.addAll(REQUIRED_ATTRIBUTE_NAMES);
        return requiredAttributes;
    }

    @Override
    protected List<String> getOptionalAttributes()
    {
        List<String> optionalAttributes = super.getOptionalAttributes();
        optionalAttributes.addAll(OPTIONAL_ATTRIBUTE_NAMES);
        return optionalAttributes;
    }

    @Override
    public void validateAttributes() 
    {
        super.validateAttributes();

        Map<String,RichTextString> attributes = getAttributes();

        if (!isBodiless())
        {
            // A tag with a body is rejected before any attribute is evaluated.
            throw new TagParseException("<mt:celltype> tags must not have a body.");
        }

        this.type = AttributeUtil.evaluateString(this, attributes.get(TYPE_ATTRIBUTE_NAME),
            getContext().getBeans(), null);

        // Anything but the listed types is rejected here, before the loop listener meets it.
        if (!Lists.newArrayList("string", "number", "date", "link").contains(this.type))
        {
            // A missing type evaluates to null, which is not in the list and so is rejected as
            // well.
            throw new TagParseException("<mt:celltype type=\"...\"> requires one of"
                    + " \"string\", \"number\", \"date\" or \"link\" passed.");
        }

        this.format = AttributeUtil.evaluateString(this, attributes.get(FORMAT_ATTRIBUTE_NAME),
            getContext().getBeans(), null);

        Map<Integer, String> columnCellTypeMap =
            getOrCreateColumnIndexKeyedMap(COLUM_CELL_TYPE_MAP_BEAN_NAME);

        Map<Integer, String> columnCellFormatMap =
            getOrCreateColumnIndexKeyedMap(COLUM_CELL_FORMAT_MAP_BEAN_NAME);

        // A later celltype tag in the same column overwrites the type. A later tag without a
        // format leaves any earlier format in place.
        columnCellTypeMap.put(getContext().getBlock().getLeftColNum(), this.type);
        if (this.format != null)
        {
            columnCellFormatMap.put(getContext().getBlock().getLeftColNum(), this.format);
        }
    }

    @Override
    public boolean process()
    {
        // All the work was done during validation, so processing only strips the tag's own text
        // from its cell.
        removeSelfInvocation();

        return false;
    }

    /**
     *
     * @param key
     * @return Map created at "key" in the context map
     */
    @SuppressWarnings("unchecked")
    private Map<Integer,String> getOrCreateColumnIndexKeyedMap(String key)
    {
        Map<String, Object> beans = getContext().getBeans();
        // The unchecked cast assumes that any existing bean under this key is such a map. A newly
        // created map is stored back, so later tags share it.
        Map<Integer, String> map = (Map<Integer, String>) beans.get(key);
        if (null == map)
        {
            map = new HashMap<Integer, String>();
            beans.put(key, map);
        }
        return map;
    }
}

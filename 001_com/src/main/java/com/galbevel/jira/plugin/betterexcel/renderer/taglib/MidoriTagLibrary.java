/*
 * Holds the single tag library for the "mt" namespace, mapping each tag name used in templates to
 * the JETT tag class that implements it.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.taglib;

import java.util.HashMap;
import java.util.Map;

import net.sf.jett.tag.Tag;
import net.sf.jett.tag.TagLibrary;

/**
 * Implementation of JETT TagLibrary interface providing all tags available.
 */
public class MidoriTagLibrary implements TagLibrary {
    public static final String MIDORI_TAGLIB_NAMESPACE = "mt";
	/**
	 * Created when the class loads; getInstance always returns this object, and getTagMap hands
	 * out its map directly.
	 */
	private static MidoriTagLibrary instance = new MidoriTagLibrary();
	private Map<String, Class<? extends Tag>> tagMap;
	
	private MidoriTagLibrary() {
		tagMap = new HashMap<String, Class<? extends Tag>>(1);
		tagMap.put("autosize", AutoSizeTag.class);
		tagMap.put("celltype", CellTypeTag.class);
		tagMap.put("class", ClassTag.class);
		tagMap.put("execute", ExecuteTag.class);
	}
	
	public static MidoriTagLibrary getInstance() {
		return instance;
	}
	
	@Override
	public Map<String, Class<? extends Tag>> getTagMap() {
		return tagMap;
	}

}

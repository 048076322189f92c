/*
 * Stores named template resources as ActiveObjects rows, keeping text content as is and binary
 * content as a Base64 string, with each database step in its own transaction. Reads go through
 * findAll, which reseeds the table from classpath defaults whenever it is empty, so name lookups,
 * validation and content reads can all trigger a reset. Public writes first check that the trimmed
 * name is non-blank and unique; the reset path skips that check because it has just cleared the
 * table. Whether a resource counts as binary depends only on its file extension.
 */
package com.galbevel.jira.plugin.betterexcel.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.galbevel.jira.plugin.betterexcel.model.XlsResource;
import com.galbevel.jira.plugin.betterexcel.model.XlsResourceComparator;
import com.galbevel.jira.plugin.betterexcel.model.ao.XlsResourceAo;
import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class XlsResourceManagerImpl implements XlsResourceManager {

	private static Logger log = Logger.getLogger(XlsResourceManagerImpl.class);
	
	/**
	 * Entity manager for the resource rows; every read and write below goes through
	 * executeInTransaction.
	 */
	private ActiveObjects ao;

	public XlsResourceManagerImpl(ActiveObjects ao) {
		this.ao = ao;
	}

 	/**
	 * Return all entities.
	 */
    public SortedSet<XlsResource> findAll() {

    	// if empty, first restore the defaults
    	SortedSet<XlsResource> resources = findAllLow();
    	// An empty table is treated as never seeded, so deleting every resource brings the
    	// defaults back on the next read; the second query picks up the rows the reset created.
    	if (resources.isEmpty()) {
        	resetResources();
        	resources = findAllLow();
    	}
    	
    	return resources;
    }
 
	/**
	 * Returns all entities matching the search term.
	 */
    public SortedSet<XlsResource> findAllMatching(final String term) {
    	
		// A fresh sorted copy is built because Sets.filter returns a live view over findAll's set.
		// Matching is a case-sensitive substring test on the name.
		SortedSet<XlsResource> resources = new TreeSet<XlsResource>(new XlsResourceComparator());
		resources.addAll(Sets.filter(findAll(), new ResourceNameMatchingPredicate(term)));
		
		return resources;
    }
    
	/**
	 * Return all entities.
	 */
    private SortedSet<XlsResource> findAllLow() {

    	// Sorted by XlsResourceComparator; when the comparator ranks two resources equal, only the
    	// first one added is kept.
    	final SortedSet<XlsResource> resources = new TreeSet<XlsResource>(new XlsResourceComparator());

    	this.ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				for (XlsResourceAo resource : ao.find(XlsResourceAo.class)) {
					resources.add(XlsResource.fromAo(resource));
				}
				
				return null;
			}
    	});
    	
    	return resources;
    }
    
	/**
	 * Returns the entity by ID.
	 */
	public XlsResource findById(final int id) {
    	
    	XlsResourceAo xlsResource = this.ao.executeInTransaction(new TransactionCallback<XlsResourceAo>() {
			@Override
			public XlsResourceAo doInTransaction() {
				return ao.get(XlsResourceAo.class, id);
			}
    	});
		
		return XlsResource.fromAo(xlsResource);
	}
    
	/**
	 * Returns the entity by name.
	 */
	public XlsResource findByName(String name) {

    	// Linear, case-sensitive exact match over all resources; name must not be null, because
    	// equals is called on it. Stored names are trimmed, so a padded lookup name does not
    	// match.
    	for (XlsResource xlsResource : findAll()) {
    		if (name.equals(xlsResource.getName())) {
    			return xlsResource;
    		}
    	}
    		
    	return null;
	}
    
    /**
     * Create new XLS Resource.
     */
	public int createResource(String name, String description, byte[] content)
	{
		// Encoded to Base64 here so the binary and text paths share one string-based create and
		// validation.
		return createResource(name, description, Base64.encodeBase64String(content), true);
	}
    
    /**
     * Create new XLS Resource.
     */
    public int createResource(String name, String description, String content)
    {
    	return createResource(name, description, content, true);
    }
	
    /**
     * Create new XLS Resource.
     */
    private int createResource(String name, String description, byte[] content, boolean validate)
    {
    	// Used by resetResources with validate false.
    	return createResource(name, description, Base64.encodeBase64String(content), validate);
    }

    /**
     * Create new XLS Resource.
     */
    private int createResource(final String name, final String description, final String content, final boolean validate)
    {
    	if (validate) {
    		// Id 0 means any existing resource with the same trimmed name counts as a clash.
    		validateResource(0, name, description, content);
    	}
    	
    	final XlsResource xlsResource = XlsResource.fromAo(ao.executeInTransaction(new TransactionCallback<XlsResourceAo>() {
			@Override
			public XlsResourceAo doInTransaction() {
				// The row is created with its name and timestamp, then setResource fills in
				// description and content, and save writes them.
				XlsResourceAo xlsResource = ao.create(XlsResourceAo.class,
						new DBParam("NAME", StringUtils.trim(name)),
						new DBParam("UPDATED", new java.util.Date()));
				
				setResource(xlsResource, name, description, content);
				xlsResource.save();

				return xlsResource;
			}
    	}));

    	// Returns 0 if the converted resource is null, otherwise the new row's id.
    	return xlsResource != null ? xlsResource.getId() : 0;
    }
    
    /**
     * Update XLS Resource.
     */
    public void updateResouce(final int id, final String name, final String description, byte content[])
    {
    	// Same Base64 encoding as createResource, then the string update, which validates.
    	updateResouce(id, name, description, Base64.encodeBase64String(content));
    }
    
    /**
     * Update XLS Resource.
     */
    public void updateResouce(final int id, final String name, final String description, final String content)
    {
    	// Passing the resource's own id lets it keep its current name, while a name held by
    	// another resource is refused.
    	validateResource(id, name, description, content);

    	ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				XlsResourceAo xlsResource = ao.get(XlsResourceAo.class, id);
				setResource(xlsResource, name, description, content);
				xlsResource.save();
				
				return null;
			}
    	});
    }
            
    /**
     * Delete XLS Resource.
     */
    public void deleteResource(final int id)
    {
    	ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				XlsResourceAo entity = ao.get(XlsResourceAo.class, id);
		    	ao.delete(entity);
					
				return null;
			}
    	});
    }

    /**
     * Returns resource content as a byte array.
     */
    public byte[] getResourceContentBinary(String name)
    {
    	String content = getResourceContent(name);
    	// Meaningful only for resources stored as Base64, i.e. those isBinary accepts; text
    	// content is stored raw.
    	return Base64.decodeBase64(content);
    }
 
    /**
     * Returns resource contents as a string.
     */
	public String getResourceContent(String name) {
		
		XlsResource xlsResource = findByName(name);
		return xlsResource != null ? xlsResource.getContent() : null;
	}
	
    /**
     * Returns classpath resource content as a byte array.
     */
	public byte[] getClassPathResourceContentBinary(String name)
	{
		byte[] content = null;
		
		// Looked up under the resources/ prefix. If the resource is missing, the failed read is
		// caught and logged, and the method returns null.
		InputStream in = ClassLoaderUtils.getResourceAsStream("resources/" + name, this.getClass());
		
		try {
            content = IOUtils.toByteArray(in);
		} catch (Exception ex) {
			log.error(String.format("Failed to load classpath resource <%s>", name));
		} finally {
            IOUtils.closeQuietly(in);
		}
		
		return content;
	}
	
    /**
     * Returns classpath content as a string.
     */
	public String getClassPathResourceContent(String name) {
		String content = null;
		try {
			byte[] bytes = getClassPathResourceContentBinary(name);
			if (bytes != null) {
				// Bytes are decoded as UTF-8; a missing resource stays null.
				content = new String(bytes, "UTF-8");
			}
		} catch (UnsupportedEncodingException ex) {
			log.error(String.format("Failed to convert classpath resource <%s> to text", name), ex);
		}
		
		return content;
	}
    
    /**
     * Reset default resources from classpath.
     */
    public synchronized void resetResources()
    {
    	log.info("Resetting to default XLS resources");
    	
    	// clear resources
    	ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
		    	for (XlsResourceAo resource : ao.find(XlsResourceAo.class)) {
		            ao.delete(resource);
		    	}
		    	
				return null;
			}
    	});
        
        try {
        	// load meta data properties
			Properties props = PropertiesLoaderUtils.loadAllProperties("resources/metadata.properties", 
					XlsResourceManagerImpl.class.getClassLoader());
			
			// create resources
			for (Object key : props.keySet()) {
				String name = key.toString();
				
				// Binary files go through the byte overload and end up Base64-encoded; text files
				// are read as UTF-8 and stored raw. Validation is off because the table was just
				// emptied.
				if (isBinary(name)) {
					createResource(name, props.getProperty(name), getClassPathResourceContentBinary(name), false);
				} else {
					createResource(name, props.getProperty(name), getClassPathResourceContent(name), false);
				}
			}
		} catch (IOException ex) {
			// A failure to read the metadata leaves the table empty after the clear above, so the
			// next findAll tries the reset again.
			log.error("Failed to load default XLS resources", ex);
		}
    }
    
    private void validateResource(int id, String name, String description, String content)
    {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Name cannot be blank");
		}
    	
    	// Blank names are refused before this uniqueness check, which compares trimmed names.
    	XlsResource other = findByName(StringUtils.trim(name));
    	
    	if (other != null && other.getId() != id) {
    		throw new IllegalArgumentException(String.format("Resource with the name <%s> already exists", name));
    	}
    }
    
    /**
     * Name and description are trimmed and the updated timestamp is refreshed on every create and
     * update; content is stored unchanged.
     */
    private XlsResourceAo setResource(XlsResourceAo xlsResource, String name, String description, String content)
    {
        xlsResource.setName(StringUtils.trim(name));
        xlsResource.setDescription(StringUtils.trim(description));
        xlsResource.setContent(content);
        xlsResource.setUpdated(new java.util.Date());
        
        return xlsResource;
    }
    
    private static class ResourceNameMatchingPredicate implements Predicate<XlsResource> {

    	private String term;
    	
    	ResourceNameMatchingPredicate(String term) {
    		this.term = term;
    	}

        @Override
        public boolean apply(XlsResource input) {
            // StringUtils.contains returns false when either the name or the term is null, so a
            // null term matches nothing.
            return StringUtils.contains(input.getName(), term);
        }
		
        @Override
        public boolean test(XlsResource input) {
            // Delegates to apply, so both predicate entry points give the same answer.
            return apply(input);
        }
    }
    
    public boolean isBinary(String name) {
    	String normalizedName = name.toLowerCase().trim();
    	// Only .groovy and .properties names count as text, in any letter case and ignoring
    	// surrounding spaces: "Report.XLSX " is binary, "calc.Groovy" is text.
    	return !(normalizedName.endsWith(".groovy") || normalizedName.endsWith(".properties"));
    }    
}

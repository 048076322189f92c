package com.galbevel.jira.plugin.betterexcel.service;

import com.galbevel.jira.plugin.betterexcel.model.XlsResource;

import java.util.SortedSet;

/**
 * The byte[] overloads and getResourceContentBinary go through Base64 storage, while the String
 * variants store text as given. isBinary tells which form a resource name uses.
 */
public interface XlsResourceManager {

	/**
	 * Return all entities.
	 */
	SortedSet<XlsResource> findAll();

	/**
	 * Returns all entities matching the search term.
	 */
    SortedSet<XlsResource> findAllMatching(final String term);
	
	/**
	 * Returns the entity by ID.
	 */
    XlsResource findById(int id);
    
	/**
	 * Returns the entity by name.
	 */
    XlsResource findByName(String name);
     
    /**
     * Create new XLS Resource.
     */
    int createResource(String name, String description, byte[] content);
    
    /**
     * Create new XLS Resource.
     */
    int createResource(String name, String description, String content);
	
    /**
     * Update XLS Resource.
     */
    void updateResouce(int id, String name, String description, byte[] content);
    
    /**
     * Update XLS Resource.
     */
    void updateResouce(int id, String name, String description, String content);
    
    /**
     * Delete XLS Resource.
     */
    void deleteResource(int id);
    
    /**
     * Returns resource content as a byte array.
     */
    byte[] getResourceContentBinary(String name);
    
    /**
     * Returns resource contents as a string.
     */
    String getResourceContent(String name);
    
    /**
     * Returns classpath resource content as a byte array.
     */
    byte[] getClassPathResourceContentBinary(String name);
    
    /**
     * Returns classpath content as a string.
     */
    String getClassPathResourceContent(String name);
    
    /**
     * Reset default resources from classpath.
     */
    void resetResources();
    
    /**
     * Check if the resource file is binary (otherwise treated as text)
     */
    boolean isBinary(String name);
}

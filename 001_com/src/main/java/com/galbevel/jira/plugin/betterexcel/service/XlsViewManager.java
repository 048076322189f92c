package com.galbevel.jira.plugin.betterexcel.service;

import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;

import java.util.Set;
import java.util.SortedSet;

/**
 * Views carry a position, index. The four move methods shift a view by id within that ordering, and
 * resetViews restores the defaults.
 */
public interface XlsViewManager {
	
	/**
	 * Return all entities.
	 */
    SortedSet<XlsView> findAll();
    
	/**
	 * Returns the entity by ID.
	 */
    XlsView findById(int id);
    
    /**
     * Create new XLS view.
     */
    int createView(String name, int index, Set<XlsViewContext> contexts, String description, String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql);
    
    /**
     * Update XLS view.
     */
    void updateView(int id, String name, int index, Set<XlsViewContext> contexts, String description, String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql);
    
    /**
     * Delete XLS view.
     */
    void deleteView(int id);
    
    /**
     * Move view on top of list.
     */
    void moveViewFirst(int id);
    
    /**
     * Move view one position up.
     */
    void moveViewUp(int id);
    
    /**
     * Move view one position down.
     */
    void moveViewDown(int id);
    
    /**
     * Move view on the bottom of the list.
     */
    void moveViewLast(int id);
      
    /**
     * Reset default views.
     */
    void resetViews();
}

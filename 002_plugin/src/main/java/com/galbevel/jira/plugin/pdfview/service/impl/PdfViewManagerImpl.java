/*
 * Stores PDF views (name, position index, contexts, description, template name and visibility
 * settings) through Active Objects, and reloads defaults from views.properties whenever the table
 * is found empty. Position is kept as an integer index on each row. Appending a view and moving a
 * view both renumber every view to its list position 0..n-1 by calling updateView once per view.
 * NEW_INDEX works as the "append" sentinel in createView, as the largest index validation accepts,
 * and as an oversized step that the move methods clamp to the first or last position. Each
 * database step runs in its own transaction, so a renumbering is not atomic across views.
 */
package com.galbevel.jira.plugin.pdfview.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.galbevel.jira.plugin.commons.util.ModelUtils;
import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewComparator;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.model.ao.PdfViewAo;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.java.ao.DBParam;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * A manager for creating, updating and deleting PdfViews.
 */
public class PdfViewManagerImpl implements PdfViewManager {

    private static Logger log = Logger.getLogger(PdfViewManagerImpl.class);

    /**
     * Sentinel meaning "append at the end" for createView. It is also the highest index
     * validateView allows.
     */
    private static int NEW_INDEX = 10000;

    private ActiveObjects ao;

    public PdfViewManagerImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public SortedSet<PdfView> findAll() {
        // An empty table is refilled with the defaults and read again, so callers see the default
        // views on first use.
        SortedSet<PdfView> views = findAllLow();
        if (views.isEmpty()) {
            // Set values if there are none:
            resetViews();
            views = findAllLow();
        }
        return views;
    }

    private SortedSet<PdfView> findAllLow() {
        final SortedSet<PdfView> views = new TreeSet<PdfView>(new PdfViewComparator());
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                for (PdfViewAo view : ao.find(PdfViewAo.class)) {
                    views.add(PdfView.fromAo(view));
                }
                return null;
            }
        });
        return views;
    }

    @Override
    public PdfView findById(final int id) {
        PdfViewAo pdfViewAo = ao.executeInTransaction(new TransactionCallback<PdfViewAo>() {
            @Override
            public PdfViewAo doInTransaction() {
                return ao.get(PdfViewAo.class, id);
            }
        });
        // Returns null when no row has this id.
        return pdfViewAo != null ? PdfView.fromAo(pdfViewAo) : null;
    }

    @Override
    public int createView(final String name, int index, final Set<PdfViewContext> contexts, final String description, final String templateName,
            Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql) {
        validateView(0, name, index, contexts, description, templateName);
        // Appending first renumbers the existing views to 0..n-1 and then gives the new view index
        // n. For example, three views indexed 0, 4 and 9 become 0, 1 and 2, and the new view gets
        // 3.
        if (index == NEW_INDEX) {
            // findAllLow is used, not findAll, so an empty table during resetViews does not start
            // another reset.
            List<PdfView> viewList = new ArrayList<PdfView>(findAllLow());
            updateViewOrder(viewList);
            index = viewList.size();
        }
        final int indexToInsert = index;
        PdfViewAo pdfViewAo = ao.executeInTransaction(new TransactionCallback<PdfViewAo>() {
            @Override
            public PdfViewAo doInTransaction() {
                // Only NAME is supplied at creation. setView then writes every field before the
                // save.
                PdfViewAo pdfViewAo = ao.create(PdfViewAo.class,
                        new DBParam("NAME", StringUtils.trim(name)));
                setView(pdfViewAo, name, indexToInsert, contexts, description, templateName,
                        visibleForGroups, visibleForUsers, visibleForJql);
                pdfViewAo.save();
                return pdfViewAo;
            }
        });
        // 0 is returned if the transaction yields no row.
        return pdfViewAo != null ? pdfViewAo.getID() : 0;
    }

    @Override
    public void updateView(final int id, final String name, final int index, final Set<PdfViewContext> contexts, final String description,
            final String templateName,
            final Set<String> visibleForGroups, final Set<String> visibleForUsers, final String visibleForJql) {
        // Validation does not check for duplicate names. Every field is overwritten, so callers
        // must pass the full current values, not only the changed ones.
        validateView(id, name, index, contexts, description, templateName);
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                PdfViewAo pdfView = ao.get(PdfViewAo.class, id);
                setView(pdfView, name, index, contexts, description, templateName, visibleForGroups, visibleForUsers, visibleForJql);
                pdfView.save();
                return null;
            }
        });
    }

    @Override
    public void deleteView(final int id) {
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                PdfViewAo pdfView = ao.get(PdfViewAo.class, id);
                ao.delete(pdfView);
                return null;
            }
        });
    }

    @Override
    public void moveViewFirst(int id) {
        // A step of -NEW_INDEX is clamped to position 0.
        moveView(id, -NEW_INDEX);
    }

    @Override
    public void moveViewUp(int id) {
        moveView(id, -1);
    }

    @Override
    public void moveViewDown(int id) {
        moveView(id, 1);
    }

    @Override
    public void moveViewLast(int id) {
        // A step of NEW_INDEX is clamped to the last position.
        moveView(id, NEW_INDEX);
    }

    private void moveView(int id, int indexAdder) {
        List<PdfView> viewList = new ArrayList<PdfView>(findAll());
        // The id must belong to an existing view. Otherwise indexOf returns -1 and the remove
        // below throws IndexOutOfBoundsException.
        int oldIndex = Iterables.indexOf(viewList, new PdfViewByIdPredicate(id));
        // The target position is clamped to [0, size-1]. With 5 views, moving position 0 up gives
        // max(-1, 0) = 0, and moving position 4 down gives min(5, 4) = 4.
        int newIndex = Math.min(Math.max(oldIndex + indexAdder, 0), viewList.size() - 1);
        // The view is removed before it is reinserted, so newIndex counts positions in the list
        // without it.
        viewList.add(newIndex, viewList.remove(oldIndex));
        updateViewOrder(viewList);
    }

    private void updateViewOrder(List<PdfView> viewList) {
        log.info("Updating PDF view order");
        for (int i = 0; i < viewList.size(); i++) {
            PdfView view = viewList.get(i);
            // Each view is saved with its list position as the index, one validated transaction
            // per view.
            updateView(view.getId(), view.getName(), i, view.getContexts(), view.getDescription(), view.getTemplateName(),
                    view.getVisibleForGroups(), view.getVisibleForUsers(), view.getVisibleForJql());
        }
    }


    @Override
    public synchronized void resetViews() {
        log.info("Resetting to default PDF views");
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // All existing views are deleted before the defaults are loaded.
                for (PdfViewAo view : ao.find(PdfViewAo.class)) {
                    ao.delete(view);
                }
                return null;
            }
        });
        try {
            Properties props = PropertiesLoaderUtils.loadAllProperties("resources/views.properties",
                    PdfViewManagerImpl.class.getClassLoader());
            for (Object key : props.keySet()) {
                String name = key.toString();
                // Each value has the form "index;contexts;description;template".
                // splitPreserveAllTokens keeps empty fields, so "2;;Desc;tpl" gives ["2", "",
                // "Desc", "tpl"]. Fewer than four fields, or a non-numeric index, throws here, and
                // only IOException is caught below.
                String[] values = StringUtils.splitPreserveAllTokens(props.getProperty(name), ';');
                int index = Integer.parseInt(values[0]);
                Set<PdfViewContext> contexts = PdfView.decodeContexts(values[1]);
                String description = values[2];
                String templateName = values[3];
                // Default views start with no group or user restrictions and an empty JQL filter.
                createView(name, index, contexts, description, templateName, Collections.<String> emptySet(), Collections.<String> emptySet(), "");
            }
        } catch (IOException ex) {
            // If views.properties cannot be read, the table stays empty after the deletion above.
            log.error("Failed to load default PDF views", ex);
        }
    }

    private void validateView(int id, String name, int index, Set<PdfViewContext> contexts, String description, String templateName) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name cannot be blank");
        }
        // Accepted indexes run from 0 to NEW_INDEX inclusive. Description and the visibility
        // settings are not validated.
        if (index < 0 || index > NEW_INDEX) {
            throw new IllegalArgumentException(String.format("Index %d is out of range", index));
        }
        if (contexts == null) {
            throw new IllegalArgumentException("Context set cannot be null");
        }
        if (StringUtils.isBlank(templateName)) {
            throw new IllegalArgumentException("Template name cannot be blank");
        }
    }

    private PdfViewAo setView(PdfViewAo pdfViewAo, String name, int index, Set<PdfViewContext> contexts, String description, String templateName,
            Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql) {
        pdfViewAo.setName(StringUtils.trim(name));
        pdfViewAo.setIndex(index);
        // The context set is encoded by PdfView into the single string the row stores.
        pdfViewAo.setContexts(PdfView.encodeContexts(contexts));
        pdfViewAo.setDescription(StringUtils.trim(description));
        pdfViewAo.setTemplateName(StringUtils.trim(templateName));
        // The group and user sets are each stored as one delimited string.
        pdfViewAo.setVisibleForGroups(ModelUtils.joinDelimitedStringList(visibleForGroups));
        pdfViewAo.setVisibleForUsers(ModelUtils.joinDelimitedStringList(visibleForUsers));
        pdfViewAo.setVisibleForJql(StringUtils.trim(visibleForJql));
        return pdfViewAo;
    }

    private static class PdfViewByIdPredicate implements Predicate<PdfView> {

        private int id;

        PdfViewByIdPredicate(int id) {
            this.id = id;
        }

        @Override
        public boolean apply(PdfView input) {
            // Matches on id only, and is used to find a view's current position in the ordered
            // list.
            return input.getId() == id;
        }

    }

}

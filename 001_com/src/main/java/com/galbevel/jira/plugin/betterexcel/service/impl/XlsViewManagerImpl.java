/*
 * Manages the stored list of Excel views through ActiveObjects, keeping each view's position as an
 * explicit index column. Reads go through findAllLow, which loads every row in one transaction
 * into a set ordered by XlsViewComparator. findAll seeds the defaults from a properties file the
 * first time the table is empty. Create and update both pass validateView and then setView, which
 * writes every column. Reordering loads the whole list, moves one entry, and rewrites every index
 * as 0..n-1, each view in its own updateView transaction.
 */
package com.galbevel.jira.plugin.betterexcel.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewComparator;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;
import com.galbevel.jira.plugin.betterexcel.model.ao.XlsViewAo;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewManager;
import com.galbevel.jira.plugin.commons.util.ModelUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class XlsViewManagerImpl implements XlsViewManager {

    private static Logger log = Logger.getLogger(XlsViewManagerImpl.class);

    /**
     * A magic index to relocate the Excel view to the end of the list without
     * computing the actual size of the list.
     */
    private static int NEW_INDEX = 10000;

    private ActiveObjects ao;

    public XlsViewManagerImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public SortedSet<XlsView> findAll() {
        SortedSet<XlsView> views = findAllLow();
        if (views.isEmpty()) {
            // So we just loaded the Excel views the first time.
            // Resetting to the default set of views.
            resetViews();
            views = findAllLow();
        }
        return views;
    }

    private SortedSet<XlsView> findAllLow() {
        // Views that the comparator ranks as equal collapse into one entry, because a TreeSet
        // keeps only one of them.
        final SortedSet<XlsView> views = new TreeSet<XlsView>(
                new XlsViewComparator());
        ao.executeInTransaction(new TransactionCallback<Void>() {

            public Void doInTransaction() {
                for (XlsViewAo view : ao.find(XlsViewAo.class)) {
                    views.add(XlsView.fromAo(view));
                }
                return null;
            }
        });
        return views;
    }

    @Override
    public XlsView findById(final int id) {
        XlsViewAo xlsViewAo = ao.executeInTransaction(new TransactionCallback<XlsViewAo>() {

            public XlsViewAo doInTransaction() {
                return ao.get(XlsViewAo.class, id);
            }

        });
        return xlsViewAo != null ? XlsView.fromAo(xlsViewAo) : null;
    }

    /**
     * Returns the new row's ID, or 0 when the transaction yields no entity.
     */
    @Override
    public int createView(final String name, int index,
            final Set<XlsViewContext> contexts, final String description,
            final String templateName, final Set<String> visibleForGroups, final Set<String> visibleForUsers, final String visibleForJql) {
        validateView(0, name, index, contexts, description, templateName);
        final int indexToInsert;
        // Appending first renumbers the existing views to 0..n-1 so the new view lands at n. For
        // example, stored indexes 0, 3 and 7 become 0, 1 and 2, and the new view gets 3 rather
        // than 10000.
        if (index == NEW_INDEX) {
            List<XlsView> viewList = new ArrayList<XlsView>(findAllLow());
            updateViewOrder(viewList);
            indexToInsert = viewList.size();
        } else {
            indexToInsert = index;
        }
        XlsViewAo xlsViewAo = ao.executeInTransaction(new TransactionCallback<XlsViewAo>() {

            public XlsViewAo doInTransaction() {
                // The NAME column is supplied at creation time and then written again, trimmed, by
                // setView together with all the other columns.
                XlsViewAo xlsViewAo = ao.create(XlsViewAo.class, new DBParam(
                        "NAME", StringUtils.trim(name)));
                setView(xlsViewAo, name, indexToInsert, contexts, description, templateName, visibleForGroups, visibleForUsers, visibleForJql);
                xlsViewAo.save();
                return xlsViewAo;
            }

        });
        return xlsViewAo != null ? xlsViewAo.getID() : 0;
    }

    @Override
    public void updateView(final int id, final String name, final int index,
            final Set<XlsViewContext> contexts, final String description,
            final String templateName, final Set<String> visibleForGroups, final Set<String> visibleForUsers, final String visibleForJql) {
        // Every column is overwritten, so callers must pass the full current state of the view, as
        // updateViewOrder does, and not only the changed fields.
        validateView(id, name, index, contexts, description, templateName);
        ao.executeInTransaction(new TransactionCallback<Void>() {

            public Void doInTransaction() {
                XlsViewAo xlsView = ao.get(XlsViewAo.class, id);
                setView(xlsView, name, index, contexts, description,
                        templateName, visibleForGroups, visibleForUsers, visibleForJql);
                xlsView.save();
                return null;
            }
        });
    }

    @Override
    public void deleteView(final int id) {
        ao.executeInTransaction(new TransactionCallback<Void>() {

            public Void doInTransaction() {
                XlsViewAo xlsView = ao.get(XlsViewAo.class, id);
                ao.delete(new RawEntity[]{xlsView});
                return null;
            }
        });
    }

    @Override
    public void moveViewFirst(int id) {
        // A negative offset of NEW_INDEX always clamps to 0, so the view moves to the front.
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
        // An offset of NEW_INDEX always clamps to the last position.
        moveView(id, NEW_INDEX);
    }

    private void moveView(int id, int indexAdder) {
        // findAll is used rather than findAllLow, so an empty table is seeded before the move is
        // computed.
        List<XlsView> viewList = new ArrayList<XlsView>(findAll());
        // If no view has the id, indexOf returns -1 and the remove call below throws
        // IndexOutOfBoundsException.
        final int oldIndex = Iterables.indexOf(viewList,
                new XlsViewByIdPredicate(id));
        // The target is clamped to [0, size-1]. With 5 views and the view at 3: up gives 2, down
        // gives 4, first gives max(3-10000, 0) = 0, and last gives min(10003, 4) = 4.
        final int newIndex = Math.min(
                Math.max(oldIndex + indexAdder, 0),
                viewList.size() - 1);
        // Removing and then inserting shifts the views in between by one, and the renumbering
        // below persists that shift.
        viewList.add(newIndex, viewList.remove(oldIndex));
        updateViewOrder(viewList);
    }

    private void updateViewOrder(List<XlsView> viewList) {
        log.info("Updating Excel view order");
        // Each view's stored index becomes its list position. Each call is a separate updateView
        // transaction that is validated again.
        for (int i = 0; i < viewList.size(); i++) {
            XlsView view = viewList.get(i);
            updateView(view.getId(), view.getName(), i, view.getContexts(),
                    view.getDescription(), view.getTemplateName(),
                    view.getVisibleForGroups(), view.getVisibleForUsers(),
                    view.getVisibleForJql());
        }
    }

    /**
     * Synchronized so that concurrent first-time findAll calls do not wipe and reseed the defaults
     * on top of each other.
     */
    @Override
    public synchronized void resetViews() {
        log.info("Resetting to default Excel views");
        ao.executeInTransaction(new TransactionCallback<Void>() {

            public Void doInTransaction() {
                // All existing rows are deleted in one transaction before any defaults are
                // created.
                for (XlsViewAo view : ao.find(XlsViewAo.class)) {
                    ao.delete(new RawEntity[]{view});
                }
                return null;
            }
        });
        try {
            // loadAllProperties merges every classpath resource with this name. Each key is a view
            // name.
            Properties props = PropertiesLoaderUtils.loadAllProperties(
                    "resources/views.properties",
                    XlsViewManagerImpl.class.getClassLoader());
            for (Object key : props.keySet()) {
                final String name = key.toString();
                // Value format: index;contexts;description;templateName
                String[] values = StringUtils.splitPreserveAllTokens(
                        props.getProperty(name), ';');
                // Key iteration order is not defined, so each view's position comes only from the
                // index field. A value of 10000 appends the view through createView's renumbering
                // path.
                int index = Integer.parseInt(values[0]);
                Set<XlsViewContext> contexts = XlsView.decodeContexts(values[1]);
                String description = values[2];
                String templateName = values[3];
                // Default views carry no group, user or JQL restriction.
                createView(name, index, contexts, description, templateName, Collections.<String>emptySet(), 
                        Collections.<String>emptySet(), "");
            }
        } catch (IOException ex) {
            // On a read failure the table stays empty, and the next findAll will try seeding
            // again.
            log.error("Failed to load default Excel views", ex);
        }
    }

    private void validateView(int id, String name, int index,
            Set<XlsViewContext> contexts, String description, String templateName) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name cannot be blank");
        }
        // The upper bound NEW_INDEX is allowed, because it is the append marker. Description is
        // not checked and may be blank or null.
        if (index < 0 || index > NEW_INDEX) {
            throw new IllegalArgumentException(String.format(
                    "Index %d is out of range", index));
        }
        if (contexts == null) {
            throw new IllegalArgumentException("Context set cannot be null");
        }
        if (StringUtils.isBlank(templateName)) {
            throw new IllegalArgumentException("Template name cannot be blank");
        }
    }

    private XlsViewAo setView(XlsViewAo xlsViewAo, String name, int index,
            Set<XlsViewContext> contexts, String description,
            String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql) {
        xlsViewAo.setName(StringUtils.trim(name));
        xlsViewAo.setIndex(index);
        // Contexts and the group and user sets are stored as encoded strings and decoded again by
        // XlsView.fromAo.
        xlsViewAo.setContexts(XlsView.encodeContexts(contexts));
        xlsViewAo.setDescription(StringUtils.trim(description));
        xlsViewAo.setTemplateName(StringUtils.trim(templateName));
        xlsViewAo.setVisibleForGroups(ModelUtils.joinDelimitedStringList(visibleForGroups));
        xlsViewAo.setVisibleForUsers(ModelUtils.joinDelimitedStringList(visibleForUsers));
        xlsViewAo.setVisibleForJql(StringUtils.trim(visibleForJql));
        return xlsViewAo;
    }

    /**
     * Matches a view by ID so that moveView can find its position in the sorted list.
     */
    private static class XlsViewByIdPredicate implements Predicate<XlsView> {

        private int id;

        XlsViewByIdPredicate(int id) {
            this.id = id;
        }

        @Override
        public boolean apply(XlsView input) {
            return input.getId() == id;
        }

      /**
       * Delegates to apply, so callers going through either predicate interface get the same
       * match.
       */
      @Override
      public boolean test(XlsView input) {
        return apply(input);
      }
    }

}

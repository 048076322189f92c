/*
 * Stores named PDF resources (name, description, text content and update time) through Active
 * Objects, and rebuilds them from default files on the classpath whenever the table is found
 * empty. Every read goes through findAll, which fills an empty table by calling resetResources
 * before returning, so lookups by name, searches and duplicate-name checks all trigger that refill
 * on first use. Each database step runs in its own Active Objects transaction. Create and update
 * first check that the name is not blank and not already used by a different resource. The reset
 * path skips this check.
 */
package com.galbevel.jira.plugin.pdfview.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.galbevel.jira.plugin.pdfview.model.PdfResource;
import com.galbevel.jira.plugin.pdfview.model.PdfResourceComparator;
import com.galbevel.jira.plugin.pdfview.model.ao.PdfResourceAo;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import net.java.ao.DBParam;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * A manager for creating, updating and deleting PdfResources.
 */
public class PdfResourceManagerImpl implements PdfResourceManager {

    private static Logger log = Logger.getLogger(PdfResourceManagerImpl.class);

    private ActiveObjects ao;

    public PdfResourceManagerImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public SortedSet<PdfResource> findAll() {
        // Loads the rows without triggering a reset, so the empty case can be detected here.
        SortedSet<PdfResource> resources = findAllLow();
        if (resources.isEmpty()) {
            // Set values if there are none:
            resetResources();
            resources = findAllLow();
        }
        return resources;
    }

    @Override
    public SortedSet<PdfResource> findAllMatching(String term) {
        SortedSet<PdfResource> resources = new TreeSet<PdfResource>(new PdfResourceComparator());
        // Sets.filter returns a live view, so the matches are copied into a new sorted set with
        // the same comparator.
        resources.addAll(Sets.filter(findAll(), new ResourceNameMatchingPredicate(term)));
        return resources;
    }

    private SortedSet<PdfResource> findAllLow() {
        final SortedSet<PdfResource> resources = new TreeSet<PdfResource>(new PdfResourceComparator());
        // The rows are converted inside the transaction and collected into the outer set, because
        // the callback's return value is not used.
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                for (PdfResourceAo resource : ao.find(PdfResourceAo.class)) {
                    resources.add(PdfResource.fromAo(resource));
                }
                return null;
            }
        });
        return resources;
    }

    @Override
    public PdfResource findById(final int id) {
        return PdfResource.fromAo(ao.executeInTransaction(new TransactionCallback<PdfResourceAo>() {
            @Override
            public PdfResourceAo doInTransaction() {
                return ao.get(PdfResourceAo.class, id);
            }
        }));
    }

    @Override
    public PdfResource findByName(String name) {
        for (PdfResource pdfResource : findAll()) {
            // Exact, case-sensitive match on the stored name, which is trimmed on save. Each call
            // scans the full list from findAll.
            if (name.equals(pdfResource.getName())) {
                return pdfResource;
            }
        }
        return null;
    }

    @Override
    public int createResource(final String name, final String description, final String content) {
        return createResource(name, description, content, true);
    }

    private int createResource(final String name, final String description, final String content, final boolean validate) {
        if (validate) {
            // New resources are checked with id 0, so any existing resource with the same trimmed
            // name is rejected.
            validateResource(0, name, description, content);
        }
        PdfResource pdfResource = PdfResource.fromAo(ao.executeInTransaction(new TransactionCallback<PdfResourceAo>() {
            @Override
            public PdfResourceAo doInTransaction() {
                // NAME and UPDATED are supplied at creation time. setResource then writes all
                // fields, including a fresh update time.
                PdfResourceAo pdfResourceAo = ao.create(PdfResourceAo.class,
                        new DBParam("NAME", StringUtils.trim(name)),
                        new DBParam("UPDATED", new Date()));
                setResource(pdfResourceAo, name, description, content);
                pdfResourceAo.save();
                return pdfResourceAo;
            }
        }));
        // 0 is returned when the created row cannot be turned into a PdfResource.
        return pdfResource != null ? pdfResource.getId() : 0;
    }

    @Override
    public void updateResouce(final int id, final String name, final String description, final String content) {
        // Passing the resource's own id lets it keep its current name. For example, renaming id 5
        // to a name held by id 7 fails, while a name held by id 5 passes.
        validateResource(id, name, description, content);
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                PdfResourceAo pdfResource = ao.get(PdfResourceAo.class, id);
                setResource(pdfResource, name, description, content);
                pdfResource.save();
                return null;
            }
        });
    }

    @Override
    public void deleteResource(final int id) {
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                PdfResourceAo pdfResource = ao.get(PdfResourceAo.class, id);
                ao.delete(pdfResource);
                return null;
            }
        });
    }

    @Override
    public String getResourceContent(String name) {
        PdfResource pdfResource = findByName(name);
        // Null when no resource has exactly this name.
        return pdfResource != null ? pdfResource.getContent() : null;
    }

    private String getClassPathResourceContent(String name) {
        String content = null;
        InputStream in = ClassLoaderUtils.getResourceAsStream("resources/" + name, getClass());
        try {
            // Any exception while reading the resource is logged, the stream is closed, and null
            // is returned as the content.
            content = IOUtils.toString(in, "UTF-8");
        } catch (Exception ex) {
            log.error(String.format("Failed to load classpath resource <%s>", name));
        } finally {
            IOUtils.closeQuietly(in);
        }
        return content;
    }

    @Override
    public synchronized void resetResources() {
        log.info("Resetting to default PDF resources");
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // All existing rows are deleted in one transaction before the defaults are loaded.
                for (PdfResourceAo resource : ao.find(PdfResourceAo.class)) {
                    ao.delete(resource);
                }
                return null;
            }
        });
        try {
            Properties props = PropertiesLoaderUtils.loadAllProperties("resources/metadata.properties",
                    PdfResourceManagerImpl.class.getClassLoader());
            // Each key in metadata.properties is a resource name and its value is the description.
            // The content is read from the classpath file of the same name under "resources/".
            for (Object key : props.keySet()) {
                String name = key.toString();
                // Validation is off here because validateResource calls findByName, which calls
                // findAll. With the table just emptied, findAll would call resetResources again.
                createResource(name, props.getProperty(name), getClassPathResourceContent(name), false);
            }
        } catch (IOException ex) {
            // If the properties file cannot be read, the table stays empty after the deletion
            // above.
            log.error("Failed to load default PDF resources", ex);
        }
    }

    private void validateResource(int id, String name, String description, String content) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name cannot be blank");
        }
        // The name is trimmed before the lookup because stored names are trimmed. " a.css "
        // therefore clashes with "a.css". Description and content are not checked.
        PdfResource other = findByName(StringUtils.trim(name));
        if (other != null && other.getId() != id) {
            throw new IllegalArgumentException(String.format("Resource with the name <%s> already exists", name));
        }
    }

    private PdfResourceAo setResource(PdfResourceAo pdfResource, String name, String description, String content) {
        pdfResource.setName(StringUtils.trim(name));
        pdfResource.setDescription(StringUtils.trim(description));
        // Content is stored as given, without trimming.
        pdfResource.setContent(content);
        pdfResource.setUpdated(new Date());
        return pdfResource;
    }

    private static class ResourceNameMatchingPredicate implements Predicate<PdfResource> {

        private String term;

        ResourceNameMatchingPredicate(String term) {
            this.term = term;
        }

        @Override
        public boolean apply(PdfResource input) {
            // Case-sensitive substring test. StringUtils.contains returns false when either the
            // name or the term is null.
            return StringUtils.contains(input.getName(), term);
        }

    }

}

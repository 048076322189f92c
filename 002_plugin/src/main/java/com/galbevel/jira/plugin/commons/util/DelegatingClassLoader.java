package com.galbevel.jira.plugin.commons.util;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds classes and resources in each of the given class loaders in turn; the first loader that
 * knows a name wins. Its own parent is the bootstrap loader, so JDK classes are found first.
 */
public class DelegatingClassLoader extends ClassLoader {

    private final ClassLoader[] delegates;

    public DelegatingClassLoader(ClassLoader... delegates) {
        super(null);

        this.delegates = delegates;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (ClassLoader delegate : delegates) {
            try {
                return delegate.loadClass(name);
            } catch (ClassNotFoundException ex) {
                // try the next loader
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        for (ClassLoader delegate : delegates) {
            URL url = delegate.getResource(name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    /**
     * Gives the resources of every loader, in loader order; a URL that two loaders share (e.g.
     * through a common parent) is given once.
     */
    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        Set<URL> urls = new LinkedHashSet<URL>();
        for (ClassLoader delegate : delegates) {
            urls.addAll(Collections.list(delegate.getResources(name)));
        }
        return Collections.enumeration(urls);
    }
}

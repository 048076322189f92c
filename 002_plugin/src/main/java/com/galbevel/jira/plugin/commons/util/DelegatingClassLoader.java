package com.galbevel.jira.plugin.commons.util;

import com.atlassian.plugin.util.ChainingClassLoader;

/**
 * Finds classes and resources in each of the given class loaders in turn; the first loader that
 * knows a name wins.
 */
public class DelegatingClassLoader extends ChainingClassLoader {

    public DelegatingClassLoader(ClassLoader... delegates) {
        super(delegates);
    }
}

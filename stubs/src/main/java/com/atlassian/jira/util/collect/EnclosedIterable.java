// Stand-in of Jira's enclosed iterable: a collection that hands its elements to a consumer.
package com.atlassian.jira.util.collect;

import com.atlassian.jira.util.Consumer;

public interface EnclosedIterable<T> {
    void foreach(Consumer<T> sink);
}

// Stand-in of Jira's consumer: a callback handed each element in turn.
package com.atlassian.jira.util;

public interface Consumer<T> {
    void consume(T element);
}

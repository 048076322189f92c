// Stand-in: the unit of work that ActiveObjects.executeInTransaction runs for the plugins' managers.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}

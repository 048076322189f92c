// Stand-in: an upgrade task of a plugin's ActiveObjects model, run by the host above the stored model version.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {

    /** The model version the data has once this task has run. */
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}

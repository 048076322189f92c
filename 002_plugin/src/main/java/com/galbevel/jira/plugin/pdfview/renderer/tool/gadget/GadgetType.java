/*
 * Maps a gadget's short name to the i18n keys for its title when configured and when not
 * configured, and to the user-preference key that names its filter or project. Lookup is a linear
 * scan over the constants with an exact comparison of the short name.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool.gadget;

/**
 * Enumerates the known Jira gadget types.
 */
public enum GadgetType {

    AVERAGE_AGE("average-age", "gadget.average.age.title.specific", "gadget.average.age.title", "projectOrFilterId"),
    PIECHART("piechart", "gadget.piechart.title.specific", "gadget.piechart.title", "projectOrFilterId"),
    CREATED_VS_RESOLVED("createdvsresolved", "gadget.created.vs.resolved.title.specific", "gadget.created.vs.resolved.title", "projectOrFilterId"),
    TIME_SINCE("timesince", "gadget.time.since.title.specific", "gadget.time.since.title", "projectOrFilterId"),
    RECENTLY_CREATED("recently-created", "gadget.recently.created.title.specific", "gadget.recently.created.title", "projectOrFilterId"),
    RESOLUTION_TIME("resolution-time", "gadget.resolutiontime.title.specific", "gadget.resolutiontime.title", "projectOrFilterId"),
    /**
     * The filter-based gadgets read a filterId preference, whereas the gadgets above read
     * projectOrFilterId.
     */
    FILTER_RESULTS("filter-results", "gadget.filter.results.specific.title", "gadget.filter.results.title", "filterId"),
    TWO_DIMENSIONAL_STATS("two-dimensional-stats", "gadget.twodimensionalfilterstats.title.specific", "gadget.twodimensionalfilterstats.title", "filterId"),
    /**
     * The text gadget uses one key for both title states and has no filter or project preference,
     * so getUserPrefKeyForFilterOrProject returns null for it.
     */
    TEXT("text", "gadget.text.title", "gadget.text.title", null);


    private final String name;
    private final String configuredI18nKey;
    private final String notConfiguredI18nKey;
    private final String userPrefKeyForFilterOrProject;

    GadgetType(String name, String configuredI18nKey, String notConfiguredI18nKey, String userPrefKeyForFilterOrProject) {
        this.name = name;
        this.configuredI18nKey = configuredI18nKey;
        this.notConfiguredI18nKey = notConfiguredI18nKey;
        this.userPrefKeyForFilterOrProject = userPrefKeyForFilterOrProject;
    }

    public String getConfiguredI18nKey() {
        return configuredI18nKey;
    }

    public String getNotConfiguredI18nKey() {
        return notConfiguredI18nKey;
    }

    public String getUserPrefKeyForFilterOrProject() {
        return userPrefKeyForFilterOrProject;
    }

    /**
     * Returns null rather than throwing when nothing matches, including for a null search name.
     * Matching is case-sensitive: "piechart" yields PIECHART, but "PieChart" yields null.
     */
    public static GadgetType valueByName(String searchName) {
        for (GadgetType gadgetType : GadgetType.values()) {
            if (gadgetType.name.equals(searchName)) {
                return gadgetType;
            }
        }
        return null;
    }
}

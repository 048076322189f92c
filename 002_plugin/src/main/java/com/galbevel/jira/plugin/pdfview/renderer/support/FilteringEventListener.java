/*
 * FOP event listener that lowers a fixed set of WARN events to INFO, then hands every event to the
 * inherited logging listener. The logging therefore sees the lowered severity.
 */
package com.galbevel.jira.plugin.pdfview.renderer.support;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.LoggingEventListener;
import org.apache.fop.events.model.EventSeverity;
import org.apache.log4j.Logger;

/**
 * Downgrades selected FOP warning events to INFO level before they are logged.
 */
public class FilteringEventListener extends LoggingEventListener implements EventListener {
    private static Logger log = Logger.getLogger(FilteringEventListener.class);

    @Override
    public void processEvent(Event event) {
        if (EventSeverity.WARN.equals(event.getSeverity())) {
            final String key = event.getEventKey();
            final String message = EventFormatter.format(event);
            // An unimplementedFeature event for any other feature keeps its WARN level, and events
            // that are not WARN are never altered.
            if ("fontSubstituted".equals(key) || "lineOverflows".equals(key) || "regionOverflow".equals(key) ||
                    ("unimplementedFeature".equals(key) && "table-layout=\"auto\"".equals(event.getParams().get("feature"))) || "viewportBPDOverflow".equals(key)) {
                log.trace(String.format("Hiding FOP event: %s \"%s\" - %s", event.getSeverity().getName(), key, message));
                // Must happen before super.processEvent, which logs using the event's current
                // severity.
                event.setSeverity(EventSeverity.INFO);
            }
        }
        super.processEvent(event);
    }
}

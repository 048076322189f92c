/*
 * Loads POI's PackagePropertiesMarshaller once, while the thread context classloader is the
 * plugin's own and the JVM-wide XMLEventFactory property names the Woodstox factory. Afterwards it
 * restores both settings to their saved values.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.impl;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.opc.internal.marshallers.PackagePropertiesMarshaller;

public class PoiFixer {
    private static final String XML_EVENT_FACTORY_PROPERTY_NAME = "javax.xml.stream.XMLEventFactory";
    private static final String WOODSTOX_XML_EVENT_FACTORY_CLASS_NAME = "com.ctc.wstx.stax.WstxEventFactory";

    private static Logger log = Logger.getLogger(PoiFixer.class);
    /**
     * Set to true only after a successful instantiation, so a failed attempt is tried again on the
     * next call; the synchronized method guards every read and write of it.
     */
    private static boolean poiFixed = false;

    public static synchronized void fix() {
        if (poiFixed) {
            log.debug("POI was already fixed");
            return;
        }

        log.debug("Fixing POI");

        // Both settings are saved first so the finally block can put them back even if loading
        // fails.
        final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        log.debug(String.format("Original thread classloader saved: %s", originalClassLoader));

        // The property is JVM-wide, so other threads can see the Woodstox value until it is
        // restored.
        final String originalXmlEventFactorySystemProperty = System.getProperty(XML_EVENT_FACTORY_PROPERTY_NAME);
        log.debug(String.format("Original system property saved: \"%s\"", originalXmlEventFactorySystemProperty));

        try {
            // Forcing the Woodstox event factory and the plugin classloader while POI's marshaller gets loaded
            Thread.currentThread().setContextClassLoader(PoiFixer.class.getClassLoader());
            log.debug(String.format("Thread classloader set to: %s", Thread.currentThread().getContextClassLoader()));
            System.setProperty(XML_EVENT_FACTORY_PROPERTY_NAME, WOODSTOX_XML_EVENT_FACTORY_CLASS_NAME);
            log.debug(String.format("System property set to: \"%s\"", System.getProperty(XML_EVENT_FACTORY_PROPERTY_NAME)));

            log.debug("Instantiating PackagePropertiesMarshaller");
            // Creating the instance forces the marshaller class to load and initialize under the
            // settings above.
            Object dummyPackagePropertiesMarshaller = new PackagePropertiesMarshaller();
            poiFixed = dummyPackagePropertiesMarshaller != null;
            log.debug(String.format("PackagePropertiesMarshaller instantiated: %s", dummyPackagePropertiesMarshaller));
        } catch (Throwable t) {
            log.error("Failed to fix POI", t);
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
            log.debug(String.format("Thread classloader restored to: %s", Thread.currentThread().getContextClassLoader()));
            // A property that was originally absent is cleared rather than set, because
            // System.setProperty rejects a null value.
            if (originalXmlEventFactorySystemProperty != null) {
                System.setProperty(XML_EVENT_FACTORY_PROPERTY_NAME, originalXmlEventFactorySystemProperty);
            } else {
                System.clearProperty(XML_EVENT_FACTORY_PROPERTY_NAME);
            }
            log.debug(String.format("System property restored to: \"%s\"", System.getProperty(XML_EVENT_FACTORY_PROPERTY_NAME)));
            log.debug("POI fixing completed");
        }
    }
}

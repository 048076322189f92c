/*
 * Checks that ClassHelper returns a component instance looked up by class name, with or without a
 * plugin key. This works for this plugin, and for the PDF plugin once startPdfPlugin has loaded
 * it; an unknown plugin key fails with IllegalStateException.
 */
package com.galbevel.jira.plugin.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galbevel.jira.plugin.betterexcel.api.XlsApi;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import jirahost.JiraData;
import jirahost.PluginContainer;
import jirahost.TestHost;
import org.junit.Test;

/**
 * A script reaches a public component of either plugin by class name.
 */
public class ClassHelperTest {

    @Test
    public void findsPublicComponentsOfEitherPluginByClassName() throws Exception {
        XlsApi xlsApi = TestHost.plugin().component(XlsApi.class);
        // assertSame shows that the lookup returns the very instance the plugin container holds,
        // not a new object.
        assertSame(xlsApi, ClassHelper.getOSGiComponentInstanceOfType(XlsApi.class.getName()));
        assertSame(xlsApi, ClassHelper.getOSGiComponentInstanceOfType("com.galbevel.jira.plugin.betterexcel", XlsApi.class.getName()));

        startPdfPlugin();
        // The PDF plugin's classes are not on this module's class path, so the interface is named
        // as a string and only the class name of the returned object is compared.
        Object pdfApi = ClassHelper.getOSGiComponentInstanceOfType("com.galbevel.jira.plugin.pdfview", "com.galbevel.jira.plugin.pdfview.api.PdfApi");
        assertEquals("com.galbevel.jira.plugin.pdfview.api.impl.PdfApiImpl", pdfApi.getClass().getName());

        try {
            ClassHelper.getOSGiComponentInstanceOfType("com.example.missing", XlsApi.class.getName());
            fail("an unknown plugin key must be refused");
        } catch (IllegalStateException e) {
            assertEquals("Failed to find enabled plugin with key <com.example.missing>", e.getMessage());
        }
    }

    /** Starts the PDF plugin, built before this module, from its jar and libraries as the host does. */
    public static void startPdfPlugin() throws Exception {
        TestHost.get();
        File jar = new File("../002_plugin/target/pdfview.jar");
        List<URL> urls = new ArrayList<>();
        urls.add(jar.toURI().toURL());
        // The jar is expected in ../002_plugin/target with its libraries in a lib folder beside
        // it. listFiles returns null if that folder is missing, and the loop then fails with
        // NullPointerException.
        for (File library : new File(jar.getParentFile(), "lib").listFiles()) {
            urls.add(library.toURI().toURL());
        }
        // This test's class loader is the parent, so classes it can see are resolved through it
        // first. Only classes it lacks are taken from the PDF jar and libraries.
        new PluginContainer(new URLClassLoader(urls.toArray(new URL[0]), ClassHelperTest.class.getClassLoader())).start(JiraData.get());
    }
}

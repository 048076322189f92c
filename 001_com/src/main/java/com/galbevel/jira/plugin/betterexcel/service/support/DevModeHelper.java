/*
 * Serves resource files straight from a local directory when the jxls.dev.resourceDir system
 * property is set; dev mode counts as on exactly when that property has a value. Callers are
 * expected to check isDevMode before loading, because the loaders resolve the name against that
 * directory. The text loader reads the bytes through the binary loader and decodes them as UTF-8.
 */
package com.galbevel.jira.plugin.betterexcel.service.support;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

public abstract class DevModeHelper {
    private static Logger log = Logger.getLogger(DevModeHelper.class);
    
    public static boolean isDevMode() {
        return getDevModeResourceDir() != null;
    }
    
    private static String getDevModeResourceDir() {
        return System.getProperty("jxls.dev.resourceDir");
    }
        
    public static byte[] getDevModeResourceContentBinary(String name) {
        log.warn("Better Excel Exporter is running in DevMode (see https://docs.example/dev-mode)");
        log.debug(String.format("Loading DevMode resource <%s> from <%s>", name, getDevModeResourceDir()));
        File resourceFile = new File(getDevModeResourceDir(), name);
        try {
            // A missing or unreadable file becomes an IllegalStateException carrying the absolute
            // path it tried, so the caller sees where the lookup went.
            return FileCopyUtils.copyToByteArray(resourceFile);
        } catch (IOException ex) {
            throw new IllegalStateException(String.format("DevMode resource <%s> not found", resourceFile.getAbsolutePath()), ex);
        }  
    }
    
    public static String getDevModeResourceContent(String name) {        
        byte[] resourceBytes = getDevModeResourceContentBinary(name);
        try {
            return new String(resourceBytes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {                
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            return ex.getMessage();
        }
    }
}

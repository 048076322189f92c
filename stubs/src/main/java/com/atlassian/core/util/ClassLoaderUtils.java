// Stand-in of the class loading helpers: the calling class's own loader first, then the thread's and the host's.
package com.atlassian.core.util;

import java.io.InputStream;

public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
    }

    public static Class<?> loadClass(String name, Class<?> callingClass) throws ClassNotFoundException {
        for (ClassLoader loader : loaders(callingClass)) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // try the next loader
            }
        }
        throw new ClassNotFoundException(name);
    }

    public static InputStream getResourceAsStream(String name, Class<?> callingClass) {
        for (ClassLoader loader : loaders(callingClass)) {
            InputStream in = loader.getResourceAsStream(name);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    private static ClassLoader[] loaders(Class<?> callingClass) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The calling class's loader is tried first here, unlike the library, which starts with
        // the thread's context loader.
        return new ClassLoader[]{callingClass.getClassLoader(), context != null ? context : ClassLoaderUtils.class.getClassLoader(),
                ClassLoaderUtils.class.getClassLoader()};
    }
}

// Stand-in: the column length annotation on the plugins' entities (missing from activeobjects 0.8.2).
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {

    /** Length of a text column without a limit. */
    int UNLIMITED = -1;

    int value();
}

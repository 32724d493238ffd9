// Stand-in for Capacitor's Android bridge: names a plugin and its permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    /**
     * In this stub name must be given, whereas in Capacitor it has a default and the annotation
     * also takes request codes.
     */
    String name();

    Permission[] permissions() default {};
}

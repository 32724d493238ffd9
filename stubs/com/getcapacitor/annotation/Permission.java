// Stand-in for Capacitor's Android bridge: an alias for one or more Android permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * Both elements are required in this stub, whereas in Capacitor each has a default.
     */
    String alias();

    String[] strings();
}

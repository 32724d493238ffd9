package com.norlalor.family.store;

import com.getcapacitor.Plugin;

import java.util.Collections;
import java.util.List;

/**
 * This flavor's plugin extension.
 */
public final class StoreFlavor {

    private StoreFlavor() {}

    /** Plugins this flavor contributes; none. */
    public static List<Class<? extends Plugin>> plugins() {
        // An immutable empty list; callers must not add to it.
        return Collections.emptyList();
    }
}

// Stand-in for Capacitor's Android bridge: a JSON array passed to or from the renderer.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Only the empty constructor exists here, whereas Capacitor's JSArray can also be built from JSON
 * text or a collection.
 */
public class JSArray extends JSONArray {}

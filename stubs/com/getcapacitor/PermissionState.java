// Stand-in for Capacitor's Android bridge: the state of a permission alias.
package com.getcapacitor;

/**
 * This stub has only GRANTED and PROMPT, whereas Capacitor's enum also has DENIED and
 * PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}

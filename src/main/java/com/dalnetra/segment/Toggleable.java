/*
 * Lets a caller ask whether an implementer is ready, as a boolean.
 */
package com.dalnetra.segment;

public interface Toggleable {

    boolean isReady();

}

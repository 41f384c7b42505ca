/*
 * Holds the single FixManager, created when this holder class is first used.
 */
package com.welretia.mhotfix;

final class FixManagerHolder {

    static final FixManager instance = new FixManager();

    private FixManagerHolder() {
    }
}

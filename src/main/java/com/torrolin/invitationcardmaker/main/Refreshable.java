/*
 * Implementers redraw their item lists when purchase state changes.
 */
package com.torrolin.invitationcardmaker.main;

/**
 * Told by the billing helpers that a purchase changed, so locked items can be shown again.
 */
public interface Refreshable {
    void refresh();
}

/*
 * Declares one callback, doBack, which takes no arguments and returns nothing.
 */
package es.zenravia.daga.interfaces;

public interface OnBackPressedListener {
    void doBack();
}

/*
 * Declares a final class with no fields or methods.
 */
package net.dalbero.iris.ui.activity;

public final class MainActivityBackport {
}

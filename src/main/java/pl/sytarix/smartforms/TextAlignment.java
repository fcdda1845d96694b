/*
 * Horizontal alignment for SmartDialog messages and text.
 */
package pl.sytarix.smartforms;

public enum TextAlignment {
	LEFT, CENTER, RIGHT
}

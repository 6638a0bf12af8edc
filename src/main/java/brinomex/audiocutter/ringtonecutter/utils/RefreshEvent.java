/*
 * Marker class with no fields, so its type alone is what a receiver sees.
 */
package brinomex.audiocutter.ringtonecutter.utils;

public class RefreshEvent {
}

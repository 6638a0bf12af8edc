/*
 * Event that carries a single int, set once by the constructor.
 */
package brinomex.audiocutter.ringtonecutter.utils;

public class MediaChangedEvent {
    public int value;
    public MediaChangedEvent(int value)
    {
        this.value = value;
    }
}

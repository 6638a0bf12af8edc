/*
 * Event that carries an InterstitialAdHelper in a public field set by the constructor.
 */
package brinomex.audiocutter.ringtonecutter.utils;

import brinomex.audiocutter.ringtonecutter.proapp.InterstitialAdHelper;

public class ProStatusEvent {

    public InterstitialAdHelper product;

    public ProStatusEvent(InterstitialAdHelper product) {
        this.product = product;
    }
}

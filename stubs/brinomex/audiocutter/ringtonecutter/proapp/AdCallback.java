// Stand-in for the app's ad-service callback (the ad service is not rebuilt; no ad ever loads, so it
// is never called).
package brinomex.audiocutter.ringtonecutter.proapp;

public interface AdCallback {
    void onAdClosed();
}

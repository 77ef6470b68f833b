/*
 * Callback contract through which ad events reach the game side; AdsCloudX hands one
 * implementation to each native controller and banner it creates. Every method carries an int
 * type, a message and the ad unit id, plus whichever network, error, price or revenue-precision
 * values apply to that event.
 */
package mygame.plugin.myads.adscloudx;

public interface AdsCloudXIF {
    void onLoaded(int type, String msg, String adUnitId, String network, double price);
    void onClick(int type, String msg, String adUnitId, String network);
    void onLoadFail(int type, String msg, String adUnitId, String error);
    void onShowed(int type, String msg, String adUnitId, String network);
    void onDismissed(int type, String msg, String adUnitId, String network);
    void onDesTroyAd(int type, String msg, String adUnitId);
    void onShowFail(int type, String msg, String adUnitId, String network, String error);
    void onImpresstion(int type, String msg, String adUnitId, String network);
    void onRewarded(int type, String msg, String adUnitId, String network);
    void onPaidEvent(int type, String msg, String adUnitId, String network, String revenuePrecision, double price);
}

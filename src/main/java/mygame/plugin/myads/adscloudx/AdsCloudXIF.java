package mygame.plugin.myads.adscloudx;

/**
 * Listener handed to each NativeAdBanner and NativeFullController that AdsCloudX creates. Price is
 * passed only with load and paid events.
 */
public interface AdsCloudXIF {
    void onLoaded(int type, String msg, String net, String src, double price);
    void onClick(int type, String msg, String net, String src);
    void onLoadFail(int type, String msg, String stringReal, String adNet);
    void onShowed(int type, String msg, String stringReal, String adNet);
    void onDismissed(int type, String msg, String stringReal, String adNet);
    void onDesTroyAd(int type, String msg, String stringReal);
    void onShowFail(int type, String msg, String stringReal, String adNet, String error);
    void onImpresstion(int type, String msg, String stringReal, String adNet);
    void onRewarded(int type, String msg, String stringReal, String adNet);
    void onPaidEvent(int type, String msg, String stringReal, String adNewLs,String adMobAdUnitId, double price);
}

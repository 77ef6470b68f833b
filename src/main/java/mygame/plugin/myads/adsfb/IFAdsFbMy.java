package mygame.plugin.myads.adsfb;

/**
 * What the game hears from a Facebook ad: type is the ad's code, msg its placement as the game
 * named it, and adUnit the placement id that was loaded.
 */
public interface IFAdsFbMy {
    void onLoaded(int type, String msg, String adUnit);

    void onLoadFail(int type, String msg, String adUnit, String error);

    void onClick(int type, String msg, String adUnit);

    void onImpresstion(int type, String msg, String adUnit);

    void onShowed(int type, String msg, String adUnit);

    void onShowFail(int type, String msg, String adUnit, String error);

    void onDismissed(int type, String msg, String adUnit);
}

package ads.common;

/**
 * A full-screen ad whose close button can be hidden again behind its countdown.
 */
public interface CountdownTarget {
    void startCountdown();
}

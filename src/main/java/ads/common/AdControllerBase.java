package ads.common;

/**
 * The slot shared by every full-screen ad: the first one on screen holds it and may close at once;
 * one shown while it is taken counts down first.
 */
public class AdControllerBase {
    public static CountdownTarget current;
}

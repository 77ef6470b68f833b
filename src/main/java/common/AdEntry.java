package common;

/**
 * Load state of one ad unit id in a slot's queue. The slot shows its loaded entry with the lowest
 * order.
 */
public class AdEntry {
    public String id;
    public int order;
    public boolean loading, loaded;
    public long loadTime;
    public int failCount;
    public long lastFailTime;
    public String netName = "";
    private Object data;

    public AdEntry(String id, int order) {
        this.id = id;
        this.order = order;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    /**
     * A shown entry no longer counts as loaded, so the next load of its id requests a new ad.
     */
    public void markUsed() {
        loaded = false;
    }
}

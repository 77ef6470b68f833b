package mygame.plugin.myads.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer over a native ad, split into rows x columns cells. It swallows the touches on
 * the outer ring of cells, so that taps at the ad's edges are not taken as clicks, and lets the inner
 * cells' touches through to the ad. Its owner shows it only for the networks in its filter list.
 */
public class GridForExcludeTouch extends View {
    public int rows = 4, columns = 4;
    public boolean allCells;

    public GridForExcludeTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridSize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    /**
     * The owner decides visibility from networks; allCells makes every cell swallow touches.
     */
    public void setNetworkFilter(String networks, boolean allCells) {
        this.allCells = allCells;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int row = (int) (event.getY() * rows / getHeight());
        int column = (int) (event.getX() * columns / getWidth());
        return allCells || row <= 0 || row >= rows - 1 || column <= 0 || column >= columns - 1;
    }
}

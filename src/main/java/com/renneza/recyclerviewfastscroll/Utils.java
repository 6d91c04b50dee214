/*
 * Static view helpers that clamp a float and turn a view's position inside its parent into window
 * coordinates.
 */
package com.renneza.recyclerviewfastscroll;

import android.graphics.drawable.Drawable;
import android.view.View;

public class Utils {

    /**
     * Takes max before min; for example, value 5, max 3 and min 0 give min(max(5, 0), 3) = 3.
     */
    public static float getValueInRange(float value, float max, float min) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Adds the view's Y inside its parent, truncated to int, to the parent's Y in the window; the
     * parent must be a View.
     */
    public static float getViewRawY(View view) {
        int location[] = new int[2];
        location[0] = 0;
        location[1] = (int) view.getY();
        int parent[] = new int[2];
        ((View) view.getParent()).getLocationInWindow(parent);
        return location[1] + parent[1];
    }

    /**
     * Works like getViewRawY, but along X.
     */
    public static float getViewRawX(View view) {
        int location[] = new int[2];
        location[0] = (int) view.getX();
        location[1] = 0;
        int parent[] = new int[2];
        ((View) view.getParent()).getLocationInWindow(parent);
        return location[0] + parent[0];
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}

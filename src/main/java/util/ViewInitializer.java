/*
 * Makes a screen's root view take the system bars into account when it is laid out.
 */
package util;

import android.app.Activity;
import android.view.View;

public class ViewInitializer {
    /** Lays out a screen's root view inside the window's system bars. */
    public void initialize(View root, Activity activity) {
        root.setFitsSystemWindows(true);
    }
}

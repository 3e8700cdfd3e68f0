// A stand-in for the unserved library SwipeMenuListView (com.baoyz.swipemenulistview), written from this app's callers.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's menu: its icon is drawn centred on its background, at its width. */
public class SwipeMenuItem {
    Drawable background;
    int width, icon;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) { this.background = background; }

    public void setWidth(int width) { this.width = width; }

    public void setIcon(int icon) { this.icon = icon; }
}

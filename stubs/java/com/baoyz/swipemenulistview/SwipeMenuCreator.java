// A stand-in for the unserved library SwipeMenuListView (com.baoyz.swipemenulistview), written from this app's callers.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

// Stand-in for the scroll listener of the app's AmazingListView fork (obfuscated name kept):
// told on every scroll whether the first and the last row are in view.
package com.foound.widget;

public interface b_2 {

    void a(int firstVisibleItem, int visibleItemCount, boolean hasTopItem, boolean hasBottomItem);
}

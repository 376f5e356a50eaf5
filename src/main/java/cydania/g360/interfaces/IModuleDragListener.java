/*
 * Declares drag callbacks: start and stop with the dragged View, and a move from one index to
 * another within a ListView.
 */
package cydania.g360.interfaces;

import android.view.View;
import android.widget.ListView;

public interface IModuleDragListener {
    void onDrag(int from, int to, ListView listView);

    void onStartDrag(View view);

    void onStopDrag(View view);
}

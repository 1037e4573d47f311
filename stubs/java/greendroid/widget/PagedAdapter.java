/*
 * Stand-in for the GreenDroid UI library's paged adapter (no registry serves the library).
 * The base adapter that the ad carousel's PhotoSwipeAdapter extends.
 */
package greendroid.widget;

import android.widget.BaseAdapter;

public abstract class PagedAdapter extends BaseAdapter {
}

/*
 * ViewPager that supports right-to-left layouts by mirroring: in RTL it rotates itself 180 degrees
 * around the Y axis and rotates each child the same way, so page order appears reversed while
 * child content reads normally. pageLeft and pageRight swap their meaning in RTL to follow the
 * visual direction, and both arrowScroll and ALT with left or right use them. arrowScroll moves
 * focus within a page and turns a page only when the next focusable view does not lie on the
 * requested side.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {
    /**
     * Scratch rectangle reused by arrowScroll for both the next and the current focus position.
     */
    private final Rect tempRect = new Rect();

    public RtlViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the left, top, right and bottom of each ancestor below the pager to the child's own
     * bounds; for example a child at left 10 in a group at left 300 gives left 310. A null child
     * yields an empty rectangle.
     */
    private Rect getChildRectInPagerCoordinates(Rect outRect, View child) {
        if (outRect == null) outRect = new Rect();
        if (child == null) {
            outRect.set(0, 0, 0, 0);
            return outRect;
        } else {
            outRect.left = child.getLeft();
            outRect.right = child.getRight();
            outRect.top = child.getTop();
            outRect.bottom = child.getBottom();
            ViewParent parent = child.getParent();

            for(; parent instanceof ViewGroup && parent != this; parent = parent.getParent()) {
                ViewGroup group = (ViewGroup)parent;
                outRect.left += group.getLeft();
                outRect.right += group.getRight();
                outRect.top += group.getTop();
                outRect.bottom += group.getBottom();
            }

            return outRect;
        }
    }

    /**
     * Advances one page unless on the last; with three pages and item 2 showing, it returns false.
     */
    boolean pageNext() {
        int nextItem = getCurrentItem();
        PagerAdapter adapter = getAdapter();
        if (adapter != null && nextItem < adapter.getCount() - 1) {
            setCurrentItem(nextItem + 1, true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean arrowScroll(int direction) {
        // Focus that is the pager itself or lies outside it counts as no current focus.
        View currentFocused = this.findFocus();
        if (currentFocused == this) {
            currentFocused = null;
        } else if (currentFocused != null) {
            boolean isChild = false;
            ViewParent parent;
            for(parent = currentFocused.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
                if (parent == this) {
                    isChild = true;
                    break;
                }
            }

            if (!isChild) {
                currentFocused = null;
            }
        }

        boolean handled = false;
        View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (nextFocused != null && nextFocused != currentFocused) {
            if (direction == 17) {
                // Each left is read out at once because both calls fill the same tempRect.
                int nextLeft = this.getChildRectInPagerCoordinates(this.tempRect, nextFocused).left;
                int currLeft = this.getChildRectInPagerCoordinates(this.tempRect, currentFocused).left;
                // If the view found is not actually left of the current one (say current left 40,
                // found left 500), the page is turned instead of moving focus there.
                if (currentFocused != null && nextLeft >= currLeft) {
                    handled = pageLeft();
                } else {
                    handled = nextFocused.requestFocus();
                }
            } else if (direction == 66) {
                int nextLeft = this.getChildRectInPagerCoordinates(this.tempRect, nextFocused).left;
                int currLeft = this.getChildRectInPagerCoordinates(this.tempRect, currentFocused).left;
                // Mirror of the direction 17 case: a found view not to the right of the current
                // one turns the page instead.
                if (currentFocused != null && nextLeft <= currLeft) {
                    handled = pageRight();
                } else {
                    handled = nextFocused.requestFocus();
                }
            }
        } else if (direction == 17 || direction == 1) {
            // With no other focusable view, directions 17 and 1 page left, and 66 and 2 page
            // right.
            handled = pageLeft();
        } else if (direction == 66 || direction == 2) {
            handled = pageRight();
        }

        if (handled) {
            this.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        }

        return handled;
    }

    /**
     * Переопределяем, чтобы ALT + стрелки влево/вправо листали пейджер.
     */
    @Override
    public boolean executeKeyEvent(@NonNull KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // ALT with left or right pages directly and returns without passing the event to
            // ViewPager.
            if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        return pageLeft();
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        return pageRight();
                }
            }
        }

        return handled || super.executeKeyEvent(event);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);

        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // Rotating the pager mirrors page order; rotating each child again restores its
            // content's orientation.
            setRotationY(180);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setRotationY(180);
            }
        } else {
            setRotationY(0);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setRotationY(0);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        // Children added later are rotated here, since onRtlPropertiesChanged only reaches the
        // children present at that time.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            child.setRotationY(180);
        }
        super.onViewAdded(child);
    }

    boolean pageLeft() {
        // In RTL the next page lies visually to the left, so paging left advances; otherwise it
        // goes back one page, stopping at item 0.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return pageNext();
        } else {
            int nextItem = getCurrentItem();
            if (nextItem > 0) {
                setCurrentItem(nextItem - 1, true);
                return true;
            } else {
                return false;
            }
        }
    }

    boolean pageRight() {
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            int nextItem = getCurrentItem();
            if (nextItem > 0) {
                setCurrentItem(nextItem - 1, true);
                return true;
            } else {
                return false;
            }
        } else {
            return pageNext();
        }
    }
}

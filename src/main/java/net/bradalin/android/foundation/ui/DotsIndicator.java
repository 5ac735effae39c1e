/*
 * Keeps a row of ImageView dots in step with a ViewPager. setViewPager stores the pager and its
 * current page and listens for page changes. setIndicators stores the two drawables. Both then
 * call update, which grows or trims the children to the adapter's count and marks the current dot.
 * update does nothing until a pager is set, so the two setters may be called in either order.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager; the current page's dot is selected and drawn with the selected
 * drawable, the others with the other one.
 */
public class DotsIndicator extends LinearLayout {
    /**
     * Both are 0 until setIndicators is called.
     */
    private int selectedRes, otherRes;
    private ViewPager pager;
    /**
     * Index of the selected page, kept current by onPageSelected.
     */
    private int current;

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setIndicators(int selectedRes, int otherRes) {
        this.selectedRes = selectedRes;
        this.otherRes = otherRes;
        update();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        current = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                update();
            }
        });
        update();
    }

    private void update() {
        if (pager == null)
            return;

        // The pager must already have an adapter when setViewPager is called, because its count is
        // read here.
        int count = pager.getAdapter().getCount();
        // Converts 4 dp to pixels; at density 2 the padding is 8 px.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        // Existing dots are reused and only missing ones are appended. Extra dots are cut from the
        // end, so a count of 3 with 5 children removes children 3 and 4.
        while (getChildCount() < count) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(padding, padding, padding, padding);
            addView(dot);
        }
        if (getChildCount() > count)
            removeViews(count, getChildCount() - count);

        for (int i = 0; i < count; i++) {
            ImageView dot = (ImageView) getChildAt(i);
            dot.setImageResource(i == current ? selectedRes : otherRes);
            // The selected state is set as well as the drawable, so selectors and isSelected()
            // also reflect the current page.
            dot.setSelected(i == current);
        }
    }
}

/*
 * Draws one dot per page of the ViewPager found by id on attach, darkening the current item's dot
 * and redrawing on each page selection, with fixed colours and radius.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for com.rd's PageIndicatorView (pageindicatorview, not served by any reachable
 * registry): one dot per page of the ViewPager it is bound to, the current page's dot dark, the
 * others light. The layout binds it with the attribute piv_viewPager, the pager's id.
 */
public class PageIndicatorView extends View {
    private static final int DOT_COLOR = Color.rgb(0xBD, 0xBD, 0xBD);
    private static final int CURRENT_DOT_COLOR = Color.rgb(0x42, 0x42, 0x42);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private int viewPagerId = View.NO_ID;
    private ViewPager pager;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("piv_viewPager".equals(attrs.getAttributeName(i))) {
                // Only piv_viewPager is read; library attributes such as piv_radius and
                // piv_selectedColor are ignored in this stub.
                viewPagerId = attrs.getAttributeResourceValue(i, View.NO_ID);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = getRootView().findViewById(viewPagerId);
        if (view instanceof ViewPager) {
            pager = (ViewPager) view;
            pager.addOnPageChangeListener(pageListener);
            requestLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
            pager = null;
        }
        super.onDetachedFromWindow();
    }

    private int getCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int width = (int) Math.ceil(count == 0 ? 0 : (count * 4 - 2) * radius) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        // Dots of diameter 2r with gaps of 2r, centred in the view.
        float x = (getWidth() - (count * 4 - 2) * radius) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == pager.getCurrentItem() ? CURRENT_DOT_COLOR : DOT_COLOR);
            canvas.drawCircle(x + i * 4 * radius, y, radius, paint);
        }
    }
}

/*
 * Inflates the layout a subclass names in getLayout() during construction and adds it as a child,
 * so subclasses reach their widgets through getContentView().
 */
package com.lorbelix.lorbelix_android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseView extends FrameLayout {

    private View view;

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        view = LayoutInflater.from(getContext()).inflate(getLayout(), null);
        addView(view);
    }

    protected String getString(int key) {
        return getContext().getString(key);
    }

    /**
     * Runs from the superclass constructor, before subclass fields are set, so it must not read
     * them.
     */
    abstract protected int getLayout();

    protected View getContentView() {
        return view;
    }

}

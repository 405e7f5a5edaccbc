package com.wenchao.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

/**
 * Stand-in for com.wenchao.cardstack's CardStack (not served by any reachable registry): shows
 * the adapter's cards from the current index as a stack, the next ones peeking out below. The
 * top card follows a drag; on release the listener's swipeEnd decides whether it is thrown off
 * (the index moves on and discarded is called) or springs back. A tap that no card's own control
 * takes is topCardTapped. A drag's section is its quadrant: 0 up-left, 1 up-right, 2 down-left,
 * 3 down-right.
 */
public class CardStack extends RelativeLayout {
    private static final int VISIBLE_CARDS = 3;

    private ArrayAdapter<?> adapter;
    private CardEventListener listener;
    private int index;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            loadCards();
        }

        @Override
        public void onInvalidated() {
            loadCards();
        }
    };

    public interface CardEventListener {
        boolean swipeEnd(int section, float distance);

        boolean swipeStart(int section, float distance);

        boolean swipeContinue(int section, float distanceX, float distanceY);

        void discarded(int mIndex, int direction);

        void topCardTapped();
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        loadCards();
    }

    public ArrayAdapter getAdapter() {
        return adapter;
    }

    public void setListener(CardEventListener listener) {
        this.listener = listener;
    }

    /** The adapter position of the top card; equals the count once every card is thrown. */
    public int getCurrIndex() {
        return index;
    }

    /** Shows the cards again, from the first one when resetIndex is true. */
    public void reset(boolean resetIndex) {
        if (resetIndex) {
            index = 0;
        }
        loadCards();
    }

    public View getTopView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void loadCards() {
        removeAllViews();
        float step = 8 * getResources().getDisplayMetrics().density;
        int last = Math.min(adapter.getCount(), index + VISIBLE_CARDS) - 1;
        for (int position = last; position >= index; position--) {
            View card = adapter.getView(position, null, this);
            int depth = position - index;
            card.setTranslationY(depth * step);
            card.setScaleX(1 - depth * 0.05f);
            card.setScaleY(1 - depth * 0.05f);
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleTouch(event, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event, true);
        return getTopView() != null;
    }

    /**
     * Returns whether the gesture is a drag of the top card, which the stack then takes over from
     * the card's own controls. A tap counts only when no control took it (untouched).
     */
    private boolean handleTouch(MotionEvent event, boolean untouched) {
        View top = getTopView();
        if (top == null || listener == null) {
            return false;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        int section = (dy < 0 ? 0 : 2) + (dx < 0 ? 0 : 1);
        float distance = (float) Math.hypot(dx, dy);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && distance > touchSlop) {
                    dragging = listener.swipeStart(section, distance);
                    getParent().requestDisallowInterceptTouchEvent(dragging);
                }
                if (dragging && listener.swipeContinue(section, dx, dy)) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (listener.swipeEnd(section, distance)) {
                        index++;
                        loadCards();
                        listener.discarded(index, section);
                    } else {
                        top.animate().translationX(0).translationY(0);
                    }
                } else if (untouched && distance <= touchSlop) {
                    listener.topCardTapped();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                top.animate().translationX(0).translationY(0);
                break;
        }
        return dragging;
    }
}

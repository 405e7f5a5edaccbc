package com.lorbelix.lorbelix_android.views.android;

import android.content.Context;
import android.view.KeyEvent;

/**
 * A MediaController that tells a listener when it hides and when back is pressed while it shows
 * (the controller's window takes that key from the activity).
 */
public class MediaController extends android.widget.MediaController {

    public interface ControllerEventListener {
        void onHideControllerEvent();
        void onBackButtonClicked();
    }

    private ControllerEventListener controllerEventListener;

    public MediaController(Context context) {
        super(context);
    }

    public void setControllerEventListener(ControllerEventListener controllerEventListener) {
        this.controllerEventListener = controllerEventListener;
    }

    @Override
    public void hide() {
        // The listener is called on every hide, even when the controller was not showing, and only
        // after the base has hidden it.
        super.hide();
        if (controllerEventListener != null) {
            controllerEventListener.onHideControllerEvent();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The base class handles the key first. The listener is told afterwards, on key up only,
        // so one press gives one call.
        boolean handled = super.dispatchKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && controllerEventListener != null) {
            controllerEventListener.onBackButtonClicked();
        }
        return handled;
    }
}

/*
 * Wraps child views in a FrameLayout that tells one listener when a touch starts and ends, then
 * passes every event on through the superclass, so the wrapper never consumes a touch itself.
 */
package com.garronia.manager.mapstate;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    private OnTouchListener onTouchListener ;

    public TouchableWrapper( Context context ) {
        super(context) ;
    }

    public void setTouchListener(OnTouchListener listener) {
        this.onTouchListener = listener ;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: onTouchListener.onTouch() ; break;
            // A cancel is handled like a lift so that onRelease still fires when a parent takes
            // over the gesture.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: onTouchListener.onRelease() ; break;
        }

        return super.dispatchTouchEvent(event) ;
    }

    public interface OnTouchListener {
        public void onTouch() ;
        public void onRelease() ;
    }
}

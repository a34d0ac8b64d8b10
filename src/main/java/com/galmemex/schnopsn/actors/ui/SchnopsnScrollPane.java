package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * ScrollPane with public scroll amounts, public scrollX/scrollY, touch start/end hooks and a pan
 * listener.
 */
public class SchnopsnScrollPane extends ScrollPane {

    /** Target and shown vertical scroll amount, refreshed every frame. */
    public float amountY;
    public float visualAmountY;

    private SchnopsnScrollPaneListener schnopsnScrollPaneListener;
    private String diagName = "";
    private float lastPanX, lastPanY;

    public SchnopsnScrollPane(Actor widget) {
        super(widget);
        addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                    isTouched(event, x, y);
                }
                return pointer == 0;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                touchEnd(event, x, y);
            }
        });
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        amountY = getScrollY();
        visualAmountY = getVisualScrollY();
        // the listener hears about scrolling done by the user's finger, not by code or flings
        if (schnopsnScrollPaneListener != null && isPanning()
                && (getScrollX() != lastPanX || getScrollY() != lastPanY)) {
            schnopsnScrollPaneListener.pan(getScrollX(), getScrollY());
        }
        lastPanX = getScrollX();
        lastPanY = getScrollY();
    }

    /** Called when a touch on the pane starts. */
    public void isTouched(InputEvent event, float x, float y) {
        amountY = getScrollY();
        visualAmountY = getVisualScrollY();
    }

    /** Called when the touch on the pane ends. */
    public void touchEnd(InputEvent event, float x, float y) {
        if (diagName.length() > 0) {
            SchnopsnLog.v(diagName + " touch end at scroll " + getScrollX() + "," + getScrollY());
        }
    }

    @Override
    public void scrollX(float pixelsX) {
        super.scrollX(pixelsX);
    }

    @Override
    public void scrollY(float pixelsY) {
        super.scrollY(pixelsY);
        amountY = pixelsY;
    }

    public void setSchnopsnScrollPaneListener(SchnopsnScrollPaneListener listener) {
        this.schnopsnScrollPaneListener = listener;
    }

    /** Name used in diagnostic log lines of this pane. */
    public void setDiagName(String diagName) {
        this.diagName = diagName == null ? "" : diagName;
    }
}

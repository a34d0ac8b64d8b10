/*
 * A dialog with one confirm button that shows queued messages one at a time. Each add call appends
 * an InfoBoxQueueElement and calls fadeIn, which shows the box and takes the first element unless
 * the box is already showing. fadeOut takes the next element instead of closing, and hides the box
 * only when the queue is empty. The listener and tag of the element on screen are copied into
 * fields, so onYes, isShowing and getTag refer to that message. An element can also answer itself
 * after autoFadeOutDelay seconds.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.LinkedList;

/**
 * Box with one yes button and one box text
 */
public class YesBox extends Box {
    /**
     * FIFO order: adds append at the end, and polling removes from the front.
     */
    protected LinkedList<InfoBoxQueueElement> infoBoxQueueElements = new LinkedList<InfoBoxQueueElement>();

    protected InfoBoxListener infoBoxListener;

    private InfoBoxQueueElement currentInfoBoxQueueElement;

    /**
     * Seconds before an element answers itself; a change affects only elements taken after it.
     */
    private int autoFadeOutDelay = 8;

    private String tag;

    public YesBox(GameDelegate gameDelegate, float width, float height) {
        super(gameDelegate, width, height, Globals.BOX_ROUND);

        addBoxText();
        addYes();

        // With an empty queue, this call hides the box. It also runs any subclass fadeOut override
        // before the subclass fields are set.
        fadeOut();
    }

    public void addBoxTextQueueAndFadeIn(String titleText, String bodyText, InfoBoxListener infoBoxListener, String tag) {
        addBoxTextQueueAndFadeIn(titleText, bodyText, null, infoBoxListener, 0, tag);
    }

    public void addBoxTextQueueAndFadeIn(String titleText, String bodyText, String imagePath, InfoBoxListener infoBoxListener, String tag) {
        addBoxTextQueueAndFadeIn(titleText, bodyText, imagePath, infoBoxListener, 0, tag);
    }

    public void addBoxTextQueueAndFadeIn(String titleText, String bodyText, InfoBoxListener infoBoxListener, int isAutoFadeOut, String tag) {
        addBoxTextQueueAndFadeIn(titleText, bodyText, null, infoBoxListener, isAutoFadeOut, tag);
    }

    public void addBoxTextQueueAndFadeIn(String titleText, String bodyText, String imagePath, InfoBoxListener infoBoxListener, int isAutoFadeOut, String tag) {
        SchnopsnLog.i("add box to queue " + titleText + ", is auto " + isAutoFadeOut + " queue size " + infoBoxQueueElements.size());
        infoBoxQueueElements.add(new InfoBoxQueueElement(titleText, bodyText, imagePath, infoBoxListener, isAutoFadeOut, tag));
        // If the box is already visible, fadeIn only logs, so the new element waits until fadeOut
        // takes it.
        fadeIn();
    }

    // returns true if next box has been shown
    public boolean pollInfoBoxQueueElement() {
        // When the queue is empty, nothing changes, including the element on screen.
        if (infoBoxQueueElements.size() != 0) {
            SchnopsnLog.v("infoBoxQueueElements Size is " + infoBoxQueueElements.size());
            currentInfoBoxQueueElement = infoBoxQueueElements.removeFirst();
            setTag(currentInfoBoxQueueElement.getTag());
            setBoxText(currentInfoBoxQueueElement.getTitle(), currentInfoBoxQueueElement.getBody(),
                    currentInfoBoxQueueElement.getImagePath());
            infoBoxListener = currentInfoBoxQueueElement.getInfoBoxListener();
            // A timer of the message shown before must not answer this one.
            clearActions();
            if (currentInfoBoxQueueElement.getAutoFadeOut() != 0) {
                addAction(Actions.sequence(Actions.delay(autoFadeOutDelay), new RunAction() {
                    @Override
                    public void run() {
                        SchnopsnLog.i("trigger auto " + currentInfoBoxQueueElement.getTitle()
                                + " with " + currentInfoBoxQueueElement.getAutoFadeOut()
                                + " after " + autoFadeOutDelay);
                        // A value of 1 answers yes; any other non-zero value, such as 2, answers
                        // no. Every poll clears the old timer, so the element read here is the one
                        // that started this timer.
                        if (currentInfoBoxQueueElement.getAutoFadeOut() == 1) {
                            triggerYes();
                        } else {
                            triggerNo();
                        }
                    }
                }));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onYes() {
        super.onYes();
        SchnopsnLog.i("on yes ");
        // This is the listener of the message on screen, or one set through setInfoBoxListener;
        // null skips the callback.
        if (infoBoxListener != null) {
            infoBoxListener.yes();
        }
    }

    @Override
    public void fadeOut() {
        // Answering with two messages queued shows the second at once. Answering that one empties
        // the queue and closes the box.
        boolean isDone = !pollInfoBoxQueueElement();
        if (isDone) {
            clearActions();
            currentInfoBoxQueueElement = null;
            super.fadeOut();
        }
    }

    /**
     * Only the button's look changes to decline; pressing it still runs the yes path.
     */
    public void changeToNoButton() {
        yesButton.getStyle().up = getAssetManager().getDrawable("png/ui/button_decline_up");
        yesButton.getStyle().down = getAssetManager().getDrawable("png/ui/button_decline_down");
    }

    public YesBox(GameDelegate gameDelegate) {
        this(gameDelegate, 900, 650);
    }

    public void setInfoBoxListener(InfoBoxListener infoBoxListener) {
        this.infoBoxListener = infoBoxListener;
    }

    @Override
    public void addLoading() {
        changeToNoButton();
        addLoading(getWidthH(), 240, Align.bottom);
    }

    /**
     * Only waiting elements are dropped; the message on screen stays.
     */
    public void clearMessageQueue() {
        infoBoxQueueElements.clear();
    }

    /**
     * The message on screen is moved to the end of the queue before filtering. Example: A with L1
     * on screen, queue B with L2 then C with L1, whitelist L1. The queue becomes [B, C, A], B is
     * removed, C is shown, and A waits behind it.
     */
    public void clearMessageQueueWhitlist(LinkedList<InfoBoxListener> whitelist) {
        LinkedList<InfoBoxQueueElement> toRemove = new LinkedList<InfoBoxQueueElement>();
        if (currentInfoBoxQueueElement != null) {
            infoBoxQueueElements.add(currentInfoBoxQueueElement);
        }
        for (InfoBoxQueueElement infoBoxQueueElement : infoBoxQueueElements) {
            if (!whitelist.contains(infoBoxQueueElement.getInfoBoxListener())) {
                SchnopsnLog.i("add on remove list " + infoBoxQueueElement.getTitle());
                toRemove.add(infoBoxQueueElement);
            } else {
                SchnopsnLog.i("NOT add on remove list " + infoBoxQueueElement.getTitle());
            }
        }
        for (InfoBoxQueueElement infoBoxQueueElement : toRemove) {
            infoBoxQueueElements.remove(infoBoxQueueElement);
        }
        // This shows the first message that survived the filter; when the one on screen was
        // removed and none is left, the box closes.
        if (!pollInfoBoxQueueElement() && currentInfoBoxQueueElement != null) {
            fadeOut();
        }
    }

    public void setAutoFadeOutDelay(int autoFadeOutDelay) {
        this.autoFadeOutDelay = autoFadeOutDelay;
    }

    @Override
    public void fadeIn() {
        // A box in the middle of fading out counts as not shown, so it is faded in again and takes
        // the next element.
        if (isVisible() && !fadingOut) {
            SchnopsnLog.i("Box with tag " + tag + " is already visible");
        } else {
            super.fadeIn();
            if (uid != null) {
                uid.setVisible(false);
            }
            boolean isDone = !pollInfoBoxQueueElement();

            SchnopsnLog.i("fade in yes box with tag " + tag + ", fadingOut is " + fadingOut);
            if (isDone) {
                SchnopsnLog.i("queue empty");
            }
        }
    }

    public boolean isShowing(String tag) {
        // Returns false when the tag is null or no message is on screen.
        return currentInfoBoxQueueElement != null && tag != null && tag.equals(currentInfoBoxQueueElement.getTag());
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

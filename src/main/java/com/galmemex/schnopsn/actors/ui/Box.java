package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Modal dialog: a rounded box of the given size over the black backdrop, with an optional title
 * and body text (boxText) and an optional yes button. The yes button runs triggerYes(): onYes(),
 * then the box closes unless auto fade-out was switched off.
 */
public class Box extends FrontActor {

    private static final float TEXT_MARGIN = 80f;
    private static final float TEXT_TOP_PAD = 40f;
    /** Room between the top edge of the text block and the title. */
    private static final float TITLE_PAD = 30f;

    protected Image box;
    protected Button yesButton;
    protected BoxText boxText;
    protected TabBar tabBar;
    protected SchnopsnLabel uid;
    protected boolean smallText = false;

    /** Space kept free at the bottom for buttons; the body text shrinks to stay above it. */
    private float padBottom = 0;
    private float boxMargin = TEXT_MARGIN;
    private boolean autoFadeOut = true;

    public Box(GameDelegate gameDelegate) {
        this(gameDelegate, 900, 650, Globals.BOX_ROUND);
    }

    public Box(GameDelegate gameDelegate, float width, float height, int boxType) {
        super(gameDelegate);
        setSize(width, height);
        box = getAssetManager().getBoxRound(width, height, boxType);
        // Taps on the box itself must not fall through to the backdrop's cancel listener.
        box.setTouchable(Touchable.enabled);
        addActor(box);
        alignToCenter(box);
        if (blackBg != null) {
            alignToCenter(blackBg);
        }
    }

    // ---------------------------------------------------------------- text

    public void addBoxText() {
        String title = null;
        String body = null;
        if (boxText != null) {
            title = boxText.titleText;
            body = boxText.bodyText;
            boxText.remove();
        }
        boxText = new BoxText(smallText);
        addActor(boxText);
        boxText.setPosition(getWidthH(), getHeight() - TEXT_TOP_PAD, Align.top);
        if (title != null || body != null) {
            boxText.setText(title, body);
        }
    }

    public BoxText getBoxText() {
        if (boxText == null) {
            addBoxText();
        }
        return boxText;
    }

    public void setBoxText(String title, String body) {
        getBoxText().setText(title, body, null);
    }

    /** small selects the small text size for this text. */
    public void setBoxText(String title, String body, boolean small) {
        if (boxText == null || boxText.small != small) {
            boolean keep = smallText;
            smallText = small;
            addBoxText();
            smallText = keep;
        }
        boxText.setText(title, body, null);
    }

    /** Shows the image (asset name) between title and body; null shows none. */
    public void setBoxText(String title, String body, String imagePath) {
        getBoxText().setText(title, body, imagePath);
    }

    /** Left inset of the text, e.g. to leave room for an image on the left. */
    public void setBoxMargin(int margin) {
        this.boxMargin = margin;
        if (boxText != null) {
            boxText.layoutText();
        }
    }

    // ---------------------------------------------------------------- buttons

    public void addYes() {
        if (yesButton != null) {
            yesButton.remove();
        }
        yesButton = getAssetManager().getBoxButton("png/ui/button_accept_up", "png/ui/button_accept_down", 20, 40, 60);
        yesButton.setPosition(getWidthH(), 100, Align.bottom);
        yesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerYes();
            }
        });
        addActor(yesButton);
    }

    public Button getYesButton() {
        return yesButton;
    }

    public void triggerYes() {
        SchnopsnLog.i("on yes " + getClass().getSimpleName());
        onYes();
        if (autoFadeOut) {
            fadeOut();
        }
    }

    public void triggerNo() {
        if (isCancelBlocked()) {
            return;
        }
        fadeOut();
        onCancel();
    }

    /** The back key closes the box like "no". */
    public void onBack() {
        triggerNo();
    }

    /** Runs when yes was pressed; subclasses add their action and call super. */
    public void onYes() {
        fadeOutLoading();
    }

    /** Shows the spinner while the box waits for an answer. */
    public void onLoading() {
        fadeInLoading();
    }

    /** With false the box stays open after yes; the subclass closes it itself. */
    public void setAutoFadeOut(boolean autoFadeOut) {
        this.autoFadeOut = autoFadeOut;
    }

    /** Shows the player's user id small in the lower right corner (for support). */
    public void addUserID() {
        if (uid == null) {
            uid = getAssetManager().getVerySmallLabel(Globals.C_DARK);
            uid.setAlignment(Align.bottomRight);
            addActor(uid);
        }
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        uid.setText(me != null ? "ID " + me.getId() : "");
        uid.pack();
        uid.setPosition(getWidth() - 30, 20, Align.bottomRight);
        uid.setVisible(true);
        uid.toFront();
    }

    /**
     * Title and body of a box, hanging down from its top edge: the group has height 0, so
     * setPosition(x, y, align) always anchors the top of the text at y.
     */
    public class BoxText extends Group {
        private final boolean small;
        private final SchnopsnLabel title;
        private final SchnopsnLabel body;
        private Image image;
        private String titleText;
        private String bodyText;

        BoxText(boolean small) {
            this.small = small;
            setTouchable(Touchable.disabled);
            title = small ? getAssetManager().getMediumLabel(Globals.C_BLACK) : getAssetManager().getBigLabel(Globals.C_BLACK);
            body = small ? getAssetManager().getSmallLabel(Globals.C_DARK) : getAssetManager().getMediumLabel(Globals.C_DARK);
            title.setAlignment(Align.center);
            body.setAlignment(Align.center);
            title.setWrap(true);
            body.setWrap(true);
            addActor(title);
            addActor(body);
            setWidth(Math.max(100, Box.this.getWidth() - boxMargin - TEXT_MARGIN));
        }

        public SchnopsnLabel getTitle() {
            return title;
        }

        public SchnopsnLabel getBody() {
            return body;
        }

        public void setText(String titleText, String bodyText) {
            setText(titleText, bodyText, null);
        }

        public void setText(String titleText, String bodyText, String imagePath) {
            this.titleText = titleText == null ? "" : titleText;
            this.bodyText = bodyText == null ? "" : bodyText;
            title.setText(this.titleText);
            body.setText(this.bodyText);
            if (image != null) {
                image.remove();
                image = null;
            }
            if (imagePath != null && !imagePath.isEmpty()) {
                image = getAssetManager().getImage(imagePath);
                float h = Math.min(image.getHeight(), 200f);
                float scale = image.getHeight() > 0 ? h / image.getHeight() : 1f;
                image.setSize(image.getWidth() * scale, h);
                addActor(image);
            }
            layoutText();
        }

        /** Stacks title, image and body downward; shrinks the body to stay above padBottom. */
        void layoutText() {
            float width = Math.max(100, Box.this.getWidth() - boxMargin - TEXT_MARGIN);
            if (width != getWidth()) {
                // keeps the horizontal centre the caller chose
                float centerX = getX() + getWidth() / 2f;
                setWidth(width);
                setX(centerX - width / 2f);
            }
            title.fontScaleWithRatio(1f);
            body.fontScaleWithRatio(1f);
            title.setWidth(width);
            title.setHeight(title.getText().length() == 0 ? 0 : title.getPrefHeight());
            float y = -TITLE_PAD - title.getHeight();
            title.setPosition(0, y);
            if (image != null) {
                y -= 20 + image.getHeight();
                image.setPosition(width / 2f, y, Align.bottom);
            }
            body.setWidth(width);
            // room between the top of the body and padBottom (or the yes button), in box coordinates
            float bottom = padBottom;
            if (yesButton != null && yesButton.getParent() == Box.this && yesButton.isVisible()
                    && yesButton.getY() < getY() + y) {
                bottom = Math.max(bottom, yesButton.getY() + yesButton.getHeight() + 10);
            }
            float available = getY() + y - 20 - bottom;
            float bodyHeight = body.getText().length() == 0 ? 0 : body.getPrefHeight();
            float scale = 1f;
            while (bodyHeight > available && available > 0 && scale > 0.6f) {
                scale -= 0.05f;
                body.fontScaleWithRatio(scale);
                bodyHeight = body.getPrefHeight();
            }
            body.setHeight(bodyHeight);
            body.setPosition(0, y - 20 - bodyHeight);
        }

        @Override
        protected void positionChanged() {
            super.positionChanged();
            // the space above padBottom depends on where the caller puts the text
            if (body != null && body.getHeight() > 0) {
                layoutText();
            }
        }
    }
}

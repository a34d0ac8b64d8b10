/*
 * Builds a clickable card with a tinted background, a one-line title, wrapped body text and an
 * optional square icon loaded from a web address; a click opens the stored link in the platform
 * browser. The constructor lays out the fixed parts and reserves the icon slot. updateContent
 * later fills in the text, link and icon, and marks the widget initialized. show switches touch
 * input and child visibility together through visibleState, which both the click listener and
 * newly created icons read, and it starts the entrance animation when showing.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class LinkWidget extends SchnopsnActor {

    private final Image background;
    private final SchnopsnLabel titleLabel;
    private final SchnopsnLabel textLabel;
    /**
     * Null until updateContent receives an http or https icon address; it is replaced or cleared
     * on every later update.
     */
    private URLImage iconURLImage;
    /**
     * Registered on the whole widget, so a click on any part of the card reaches it.
     */
    ClickListener list;

    private String link;
    private float iconSize;
    private float iconX;
    private float iconY;
    /**
     * Mirrors the last show call and is false until show(true), so clicks are ignored and new
     * icons start hidden before the widget is first shown.
     */
    private boolean visibleState;

    /**
     * Only updateContent or setInitialized change it, so a widget that has only been constructed
     * reports false.
     */
    private boolean initialized = false;

    public LinkWidget(final GameDelegate gameDelegate, String title, String text, String plink, float width, float height) {
        super(gameDelegate);
        link = plink;
        setSize(width, height);

        // Background
        background = new Image(gameDelegate.getAssetManager().getDrawable("png/ui/white"));
        background.setSize(width, height);
        background.setColor(Globals.C_TRANSPARENT_LIGHT);
        addActor(background);

        // Square Icon
        iconSize = Math.min(height * 0.6f, width * 0.4f);
        iconX = Globals.EXIT_PAD_X;
        iconY = (height / 2) - (iconSize / 2) - Globals.EXIT_PAD_X;

        // Title Label
        titleLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        titleLabel.setText(title);
        titleLabel.setWrap(false);
        titleLabel.setPosition(Globals.EXIT_PAD_X, height * 0.88f, Align.center);
        titleLabel.setWidth(width - Globals.EXIT_PAD_X * 2);
        addActor(titleLabel);

        // Text Label
        textLabel = gameDelegate.getAssetManager().getSmallLabel(Globals.C_WHITE);
        textLabel.setText(text);
        textLabel.setAlignment(Align.left);
        textLabel.setWrap(true);
        // The text starts one pad right of the icon slot, and its width subtracts the icon and two
        // pads, so it leaves room for the icon even before one is loaded.
        textLabel.setPosition(iconX + iconSize + Globals.EXIT_PAD_X, height * 0.3f, Align.left);
        textLabel.setWidth(width - iconX - iconSize - Globals.EXIT_PAD_X * 2);
        textLabel.setHeight(height * 0.3f);
        addActor(textLabel);

        list = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Besides the disabled touch state, this check stops the link opening while the
                // widget is marked hidden.
                if (visibleState) {
                    //action of link
                    SchnopsnLog.v("LinkWidget clicked, opening link: " + link);
                    JSONObject ob = new JSONObject();
                    ob.put("link", link);
                    // The click is reported as a screen event carrying the target link before the
                    // URI is handed to the platform.
                    SchnopsnLog.logScreen("LINK_WIDGET_CLICKED", ob);
                    Gdx.net.openURI(link);
                }
            }
        };
        addListener(list);
    }

    public void updateContent(String iconUrl, String title, String text, String link) {
        SchnopsnLog.v("LinkWidget updating content - Icon URL: " + iconUrl + ", Title: " + title);

        initialized = true;
        // Update title
        titleLabel.setText(title != null ? title : "");

        // Update text
        textLabel.setText(text != null ? text : "");

        // Update link
        this.link = link;

        // Only http(s) URLs get an icon; otherwise any old icon is removed
        if (iconUrl != null && !iconUrl.isEmpty() && (iconUrl.startsWith("http://") || iconUrl.startsWith("https://"))) {
            // Create and load URL image for icon
            SchnopsnLog.v("Loading icon from URL: " + iconUrl);

            // The earlier icon is disposed and detached before it is replaced, so repeated updates
            // do not stack icons on the card.
            if (iconURLImage != null) {
                iconURLImage.dispose();
                iconURLImage.remove();
            }
            iconURLImage = new URLImage() {

                @Override
                public void onLoaded() {
                    SchnopsnLog.v("LinkWidget icon loaded from URL successfully");
                }
            };
            // Size and position are set before load is called, using the slot computed in the
            // constructor.
            iconURLImage.forceSize(iconSize, iconSize);
            iconURLImage.setPosition(iconX, iconY, Align.left);
            addActor(iconURLImage);
            // A new icon follows the current visibleState, so updating while hidden does not
            // reveal it.
            iconURLImage.setVisible(visibleState);
            iconURLImage.load(iconUrl);
        } else {
            SchnopsnLog.v("No valid icon URL provided - hiding icon");
            if (iconURLImage != null) {
                iconURLImage.dispose();
                iconURLImage.remove();
                iconURLImage = null;
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }


    public void setLink(String link) {
        this.link = link;
    }

    public void setBackgroundColor(Color color) {
        background.setColor(color);

    }


    public void playEntranceAnimation() {
        SchnopsnLog.v("LinkWidget playing spectacular entrance animation");

        // 1. Slide in from right
        float originalX = getX();
        // The card jumps right by its own width and slides back to its starting x over 0.8 s. The
        // fade and scale actions below run alongside it, not after it.
        setX(originalX + getWidth());
        addAction(Actions.moveTo(originalX, getY(), 0.8f, Interpolation.swingOut));

        // 2. Fade in
        setColor(1f, 1f, 1f, 0f);
        addAction(Actions.fadeIn(0.6f, Interpolation.fade));

        // 3. Scale bounce effect
        setScale(0.3f);
        addAction(Actions.scaleTo(1f, 1f, 0.7f, Interpolation.bounceOut));

        // 4. Icon rotation celebration
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (iconURLImage != null && iconURLImage.isVisible()) {
                    iconURLImage.addAction(Actions.sequence(
                            Actions.rotateBy(360f, 0.8f, Interpolation.swing),
                            Actions.rotateBy(-5f, 0.2f),
                            Actions.rotateBy(5f, 0.2f),
                            Actions.rotateBy(-5f, 0.2f),
                            Actions.rotateTo(0f, 0.1f)
                    ));
                }
            }
        }, 0.3f);

        // 5. Delayed scale-up of the texts
        titleLabel.setScale(0.5f);
        // The title and text start at half size and grow back after delays of 0.5 s and 0.7 s, so
        // they pop in after the card has mostly arrived.
        titleLabel.addAction(Actions.delay(0.5f, Actions.scaleTo(1f, 1f, 0.5f, Interpolation.bounceOut)));

        textLabel.setScale(0.5f);
        textLabel.addAction(Actions.delay(0.7f, Actions.scaleTo(1f, 1f, 0.5f, Interpolation.bounceOut)));

        // 6. Final shake for emphasis
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                addAction(Actions.sequence(
                        Actions.moveBy(3f, 0f, 0.05f),
                        Actions.moveBy(-6f, 0f, 0.1f),
                        Actions.moveBy(6f, 0f, 0.1f),
                        Actions.moveBy(-3f, 0f, 0.05f)
                ));
            }
        }, 1.2f);
    }

    /**
     * Changes only touch input and the visibility of the children; the actor's own visibility is
     * left as it is.
     */
    public void show(boolean bShow) {
        if (bShow) {
            setTouchable(Touchable.enabled);
        } else {
            setTouchable(Touchable.disabled);
        }
        visibleState = bShow;
        background.setVisible(bShow);
        if (iconURLImage != null) {
            iconURLImage.setVisible(bShow);
        }
        titleLabel.setVisible(bShow);
        textLabel.setVisible(bShow);

        // Play animation when showing
        if (bShow) {
            playEntranceAnimation();
        }
    }

    /**
     * Only the icon is released here, and the reference is dropped so that show and the delayed
     * rotation task skip it.
     */
    public void dispose() {
        if (iconURLImage != null) {
            iconURLImage.dispose();
            iconURLImage = null;
        }
    }
}

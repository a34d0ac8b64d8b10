/*
 * Shows the current custom offer as a clickable icon with a countdown below it, driven by the
 * CustomOfferController singleton. A registered listener calls refreshVisibility when an offer
 * arrives or its countdown starts. refreshVisibility picks an icon base name, loads the pressed
 * and unpressed images from the multiplayer server and shows the actor; dismissal only hides it.
 * While the actor is visible, act polls the remaining seconds each frame, rewrites the labels once
 * per second, switches between MM:SS and HH:MM:SS layouts at one hour and dismisses the offer when
 * time runs out. Clicking reshows the offer, and disposeActor unregisters the listener and
 * releases the loaders.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.customoffer.CustomOfferController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Offer icon button with countdown timer text on the home table. */
public class LimitedOfferHomeButton extends SchnopsnActor {

    private static final String ICON_DIR = "/app/img/customoffers/";

    private final Button button;
    private URLImage upIconLoader;
    private URLImage downIconLoader;
    private String loadedIconBase = null;
    private final SchnopsnLabel minutesLabel;
    private final SchnopsnLabel colonLabel;
    private final SchnopsnLabel secondsLabel;
    /**
     * Second last written to the labels; -1 forces the next act to redraw them.
     */
    private int lastShownSecond = -1;
    /** 0 = MM:SS layout, 1 = HH:MM:SS (single label). */
    private int lastFormatMode = -1;
    private final CustomOfferController.Listener offerListener;

    private static final int HOURS_FORMAT_THRESHOLD_SECONDS = 60 * 60;

    /** Px between icon bottom and nearest timer line (MM:SS); negative pulls text toward the icon. */
    private static final float TEXT_GAP_BELOW_ICON = -24f;

    public LimitedOfferHomeButton(GameDelegate gameDelegate) {
        super(gameDelegate);

        button = new Button(new Button.ButtonStyle());

        minutesLabel = getAssetManager().getMediumLabelBlackShadowWhiteText();
        colonLabel = getAssetManager().getMediumLabelBlackShadowWhiteText();
        secondsLabel = getAssetManager().getMediumLabelBlackShadowWhiteText();
        minutesLabel.setText("00");
        colonLabel.setText(":");
        secondsLabel.setText("00");

        minutesLabel.setAlignment(Align.bottom);
        colonLabel.setAlignment(Align.bottom);
        secondsLabel.setAlignment(Align.bottom);

        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                CustomOfferController.getInstance().reshowCurrent();
            }
        });

        addActor(button);
        addActor(minutesLabel);
        addActor(colonLabel);
        addActor(secondsLabel);

        // Held in a field so disposeActor can remove this same instance from the controller.
        offerListener = new CustomOfferController.Listener() {
            @Override
            public void onOfferReceived(XMPPCustomOffer offer) {
                refreshVisibility();
            }

            @Override
            public void onOfferCountdownStarted() {
                refreshVisibility();
            }

            @Override
            public void onOfferDismissed() {
                setVisible(false);
            }
        };
        CustomOfferController.getInstance().addListener(offerListener);

        refreshVisibility();
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        // The button covers the whole actor, and the timer is laid out again because its centering
        // depends on the width.
        button.setSize(getWidth(), getHeight());
        button.setPosition(0, 0);
        applyTimerLayout();
    }

    /** Splits timer width for MM:SS so ":" stays centered (equal slots for MM and SS). */
    private void applyTimerLayout() {
        float labelH = minutesLabel.getPrefHeight();
        // Labels sit below the actor's origin. With the gap of -24, y = 24 - labelH, so their top
        // overlaps the icon's bottom by 24 px.
        float y = -TEXT_GAP_BELOW_ICON - labelH;
        // Mode 1 uses minutesLabel alone, across the full width, for the whole HH:MM:SS text. The
        // unset value -1 falls through to the MM:SS layout.
        if (lastFormatMode == 1) {
            colonLabel.setVisible(false);
            secondsLabel.setVisible(false);
            minutesLabel.setVisible(true);
            minutesLabel.setAlignment(Align.bottom);
            minutesLabel.setBounds(0, y, getWidth(), labelH);
            return;
        }

        colonLabel.setVisible(true);
        secondsLabel.setVisible(true);
        minutesLabel.setVisible(true);

        // Both number slots take the wider of the two labels, with gaps of 12% of that width.
        // Example: w2 30, wc 10 and width 100 give gap 3.6, total 77.2 and startX 11.4, so the
        // colon starts at 45.0 and the seconds at 58.6.
        float w2 = Math.max(minutesLabel.getPrefWidth(), secondsLabel.getPrefWidth());
        float wc = colonLabel.getPrefWidth();
        float gap = w2 * 0.12f;
        float totalW = w2 + gap + wc + gap + w2;
        float startX = (getWidth() - totalW) / 2f;

        minutesLabel.setBounds(startX, y, w2, labelH);
        startX += w2 + gap;
        colonLabel.setBounds(startX, y, wc, labelH);
        startX += wc + gap;
        secondsLabel.setBounds(startX, y, w2, labelH);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Hidden actors skip the countdown, so an expired offer is dismissed only once.
        if (!isVisible()) {
            return;
        }
        CustomOfferController controller = CustomOfferController.getInstance();
        int remaining = controller.getRemainingSeconds();
        // At zero or below, the actor hides first, so later frames return above, and then asks the
        // controller to dismiss the offer.
        if (remaining <= 0) {
            setVisible(false);
            controller.dismiss();
            return;
        }
        // Labels and layout change only when the whole second changes, not on every frame.
        if (remaining == lastShownSecond) {
            return;
        }
        lastShownSecond = remaining;

        // Example: 3725 s gives 01:02:05 in one label, and 754 s gives 12 and 34 in the two number
        // labels. %02d only sets a minimum width, so 100 hours or more prints three or more hour
        // digits.
        int mode = (remaining >= HOURS_FORMAT_THRESHOLD_SECONDS) ? 1 : 0;
        if (mode == 1) {
            int h = remaining / 3600;
            int m = (remaining % 3600) / 60;
            int s = remaining % 60;
            minutesLabel.setText(String.format("%02d:%02d:%02d", h, m, s));
        } else {
            int m = remaining / 60;
            int s = remaining % 60;
            minutesLabel.setText(String.format("%02d", m));
            secondsLabel.setText(String.format("%02d", s));
        }
        // Layout is redone only when the mode flips, for instance when the countdown drops from
        // 3600 to 3599 seconds.
        if (mode != lastFormatMode) {
            lastFormatMode = mode;
            applyTimerLayout();
        }
    }

    public void refreshVisibility() {
        CustomOfferController controller = CustomOfferController.getInstance();
        if (!controller.hasActiveOffer()) {
            setVisible(false);
            return;
        }
        String iconBase = resolveIconBase(controller.getCurrentOffer());
        if (iconBase == null) {
            setVisible(false);
            return;
        }
        ensureIconLoaded(iconBase);
        setVisible(true);
        // Resetting both caches makes the next act rewrite the text and reapply the layout, even
        // if the second and mode match those shown before.
        lastShownSecond = -1;
        lastFormatMode = -1;
    }

    private static final Set<String> ICON_BASES;
    private static final Set<String> SWAPPED_ICON_BASES;

    static {
        ICON_BASES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "special_offer",
                "birthday_offer",
                "christmas_offer",
                "easter_offer",
                "halloween_offer",
                "may_first_offer",
                "new_year_offer",
                "summer_offer",
                "black_friday_offer",
                "world_cup_offer",
                "world_cup_austria_offer")));
        // Bases in this set swap their images: the pressed file is used for the up state and the
        // unpressed file for down.
        SWAPPED_ICON_BASES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "special_offer")));
    }

    private static final String DEFAULT_ICON_BASE = "special_offer";

    /**
     * Base filename for app/img/customoffers/ (no suffix). Uses offer name (lowercased);
     * optional trailing numeric segment ("name_id") is stripped when the known base matches.
     */
    private static String resolveIconBase(XMPPCustomOffer offer) {
        if (offer == null) {
            return DEFAULT_ICON_BASE;
        }
        String name = offer.getName();
        if (name == null || name.isEmpty()) {
            return DEFAULT_ICON_BASE;
        }
        name = name.toLowerCase(Locale.ROOT);
        if (ICON_BASES.contains(name)) {
            return name;
        }
        // Example: Halloween_Offer_42 lowercases to halloween_offer_42, whose part after the last
        // underscore is all digits, so halloween_offer is returned. summer_offer_x or an unknown
        // base falls back to the default. The bounds check rules out a leading underscore and an
        // empty trailing part, which isAllDigits would accept.
        int us = name.lastIndexOf('_');
        if (us > 0 && us < name.length() - 1 && isAllDigits(name.substring(us + 1))) {
            String base = name.substring(0, us);
            if (ICON_BASES.contains(base)) {
                return base;
            }
        }
        return DEFAULT_ICON_BASE;
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, and an empty string returns true.
     */
    private static boolean isAllDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void ensureIconLoaded(String iconBase) {
        // Re-showing the same offer keeps its loaders and images instead of loading them again.
        if (iconBase.equals(loadedIconBase)) {
            return;
        }
        loadedIconBase = iconBase;
        disposeIconLoaders();

        String server = MessageManager.getInstance().getMpServer();
        if (server == null) {
            server = "";
        }
        // A trailing slash is cut because ICON_DIR already starts with one. A null server leaves a
        // path that starts at ICON_DIR.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        String basePath = server + ICON_DIR + iconBase;

        boolean swapped = SWAPPED_ICON_BASES.contains(iconBase);
        String upSuffix = swapped ? "_pressed.png" : "_unpressed.png";
        String downSuffix = swapped ? "_unpressed.png" : "_pressed.png";

        upIconLoader = newIconLoader(true);
        downIconLoader = newIconLoader(false);
        upIconLoader.loadWithCache(basePath + upSuffix);
        downIconLoader.loadWithCache(basePath + downSuffix);
    }

    private URLImage newIconLoader(boolean up) {
        URLImage loader = new URLImage() {
            @Override
            public void onLoaded() {
                TextureRegionDrawable drawable = getTextureRegionDrawable();
                // A load that yields no drawable leaves that style slot null, as
                // disposeIconLoaders set it, so the button draws nothing for that state.
                if (drawable == null) {
                    return;
                }
                if (up) {
                    button.getStyle().up = drawable;
                } else {
                    button.getStyle().down = drawable;
                }
            }
        };
        loader.setGameDelegate(gameDelegate);
        return loader;
    }

    private void disposeIconLoaders() {
        // Style slots are cleared before the loaders are disposed, so the button keeps no drawable
        // from a released loader.
        button.getStyle().up = null;
        button.getStyle().down = null;
        if (upIconLoader != null) {
            upIconLoader.dispose();
            upIconLoader = null;
        }
        if (downIconLoader != null) {
            downIconLoader.dispose();
            downIconLoader = null;
        }
    }

    @Override
    public int disposeActor() {
        // Unregistering stops the singleton controller from calling back into this actor.
        // loadedIconBase is cleared so a later refreshVisibility would load the icons anew.
        CustomOfferController.getInstance().removeListener(offerListener);
        disposeIconLoaders();
        loadedIconBase = null;
        return 0;
    }
}

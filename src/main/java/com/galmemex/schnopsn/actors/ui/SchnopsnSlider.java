/*
 * Lets the player pick one entry of a string list by tapping or dragging along a track. The touch
 * x is turned into the nearest index, and setToIndex clamps it to 0..maxIndex and places the knob
 * and the value label at that index's position. The constructor fixes the layout from the bottom
 * up: the knob and track, then the value label above the knob, then the title on top.
 * updateMaxIndex narrows the range that can be chosen and redraws the optional green/red split
 * that addRedGreen creates.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

import java.util.LinkedList;

/**
 * Slider over a list of values (e.g. the stakes): a title, a track with a knob that snaps to the
 * value positions, and the chosen value above the knob. Values above the maximum index cannot be
 * chosen; addRedGreen() colours the allowed part of the track green and the rest red.
 */
public class SchnopsnSlider extends SchnopsnActor {

    /**
     * Thickness of the track and of the green and red overlays, which are all centred vertically
     * on trackY.
     */
    private static final float TRACK_HEIGHT = 16f;

    private final LinkedList<String> values;
    private final SchnopsnLabel title;
    private final SchnopsnLabel valueLabel;
    private final Image track;
    private final Image knob;
    private Image green;
    private Image red;

    /**
     * The track starts half a knob in from the left and is one knob narrower than the slider, so a
     * knob centred on either end stays inside the actor; for example, width 600 and knob width 80
     * give a track from 40 to 560.
     */
    private final float trackX;
    private final float trackWidth;
    private final float trackY;

    /**
     * After any setToIndex, index lies within 0..maxIndex; maxIndex starts at the last index, or
     * at 0 for an empty list.
     */
    private int index = 0;
    private int maxIndex;

    public SchnopsnSlider(GameDelegate gameDelegate, String titleText, int width, LinkedList<String> values, String knobImage) {
        super(gameDelegate);
        this.values = values;
        this.maxIndex = Math.max(0, values.size() - 1);

        knob = getAssetManager().getImage(knobImage);
        // Knobs longer than 120 on their longer side are scaled down with their aspect ratio kept;
        // for example, 240x160 becomes 120x80.
        float knobSize = Math.max(knob.getWidth(), knob.getHeight());
        if (knobSize > 120) {
            knob.setSize(knob.getWidth() * 120 / knobSize, knob.getHeight() * 120 / knobSize);
        }

        trackX = knob.getWidth() / 2f;
        trackWidth = width - knob.getWidth();
        trackY = knob.getHeight() / 2f;

        title = getAssetManager().getMediumLabel(Globals.C_DARK);
        title.setText(titleText);
        title.setAlignment(Align.center);
        title.setSize(width, 70);

        valueLabel = getAssetManager().getBigLabel(Globals.C_BLACK);
        valueLabel.setAlignment(Align.center);
        valueLabel.setSize(300, 80);

        track = getAssetManager().getBoxRect(trackWidth, TRACK_HEIGHT, Globals.C_TRANSPARENT_MEDIUM);
        track.setPosition(trackX, trackY, Align.left);

        // The height stacks the knob, the value label (80) and the title (70), so the title's top
        // edge is the actor's top.
        float height = knob.getHeight() + valueLabel.getHeight() + title.getHeight();
        setSize(width, height);
        valueLabel.setPosition(trackX, knob.getHeight(), Align.bottom);
        title.setPosition(0, height, Align.topLeft);

        addActor(title);
        addActor(track);
        addActor(valueLabel);
        addActor(knob);

        // The knob takes no touches itself, so presses on it are handled by the slider's own
        // listener.
        knob.setTouchable(Touchable.disabled);
        setTouchable(Touchable.enabled);
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Touches on the title strip above the knob and label are declined, so they
                // neither move the knob nor start a drag.
                if (y > knob.getHeight() + valueLabel.getHeight()) {
                    return false;
                }
                moveTo(x);
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                moveTo(x);
            }
        });
        // Fills the value label and places the knob before the first frame.
        setToIndex(0);
    }

    /**
     * Linear mapping from index to x; with 5 values on the track 40..560, index 2 gives 40 +
     * 520*2/4 = 300. With one or no value, everything sits at the left end.
     */
    private float positionOf(int i) {
        if (values.size() <= 1) {
            return trackX;
        }
        return trackX + trackWidth * i / (values.size() - 1);
    }

    private void moveTo(float x) {
        if (values.size() <= 1) {
            return;
        }
        // Inverse of positionOf, rounded to the nearest value: x = 200 on that track gives
        // 160/520*4 = 1.23, so index 1. Positions past either end are clamped by setToIndex.
        int i = Math.round((x - trackX) / trackWidth * (values.size() - 1));
        setToIndex(i);
    }

    /** Moves the knob to value i, within 0..max index. */
    public void setToIndex(int i) {
        // Clamping to maxIndex rather than to the list's end keeps a drag into the red part at the
        // limit.
        index = Math.max(0, Math.min(maxIndex, i));
        float x = positionOf(index);
        knob.setPosition(x, trackY, Align.center);
        // For an empty list, index is 0 but there is nothing to show.
        valueLabel.setText(values.isEmpty() ? "" : values.get(index));
        valueLabel.setPosition(x, knob.getHeight(), Align.bottom);
    }

    /** Highest index that may be chosen; the knob moves down when it stands above it. */
    public void updateMaxIndex(int max) {
        // For an empty list, size - 1 is -1, and the outer max turns the result into 0.
        maxIndex = Math.max(0, Math.min(values.size() - 1, max));
        if (index > maxIndex) {
            setToIndex(maxIndex);
        }
        updateRedGreen();
    }

    /** The chosen index. */
    public int getMinIndex() {
        return index;
    }

    public void addRedGreen() {
        if (green == null) {
            green = getAssetManager().getBoxRect(1, TRACK_HEIGHT, new Color(0.2f, 0.7f, 0.2f, 1f));
            red = getAssetManager().getBoxRect(1, TRACK_HEIGHT, new Color(0.8f, 0.2f, 0.2f, 1f));
            addActorAfter(track, green);
            addActorAfter(green, red);
        }
        updateRedGreen();
    }

    private void updateRedGreen() {
        if (green == null) {
            return;
        }
        // The split sits at the x of maxIndex; with 5 values, maxIndex 2 and the track 40..560,
        // green covers 40..300 and red covers 300..560.
        float split = positionOf(maxIndex);
        green.setBounds(trackX, trackY - TRACK_HEIGHT / 2f, Math.max(0, split - trackX), TRACK_HEIGHT);
        red.setBounds(split, trackY - TRACK_HEIGHT / 2f, Math.max(0, trackX + trackWidth - split), TRACK_HEIGHT);
        // A part with zero width is hidden; red vanishes when maxIndex is the last index, and
        // green vanishes when it is 0.
        red.setVisible(red.getWidth() > 0);
        green.setVisible(green.getWidth() > 0);
    }
}

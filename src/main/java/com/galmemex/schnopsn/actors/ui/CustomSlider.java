/*
 * A horizontal slider actor with one or two draggable knob images over a background bar, and a
 * coloured bar marking the selected span. Dragging a knob, or a positioning or lock call, goes
 * through setSliderPosition, which clamps the knob, resizes the coloured bar, recomputes the
 * selection and moves the knob's label. A knob's x is turned into a percentage of the usable
 * track: in list mode that percentage picks list indices, and in value mode it interpolates
 * between valueStart and valueEnd. The result is sent to the callback if one is set; call
 * setListMode before any move in list mode, because updateSelectedValues reads values there.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

import java.util.List;

public class CustomSlider extends SchnopsnActor {
    // Callback-Interface
    public interface SliderValueCallback {
        /**
         * Called by updateSelectedValues in value mode after optional rounding; with a single knob
         * rightValue is always valueEnd.
         */
        void onValueChanged(float leftValue, float rightValue);        // Für valueMode
        /**
         * Called in list mode; with a single knob the right index is always the last list index.
         */
        void onListElementChanged(int leftIndex, String leftValue, int rightIndex, String rightValue); // Für listMode
    }

    // Callback-Variable
    private SliderValueCallback valueCallback;

    // Methode zum Setzen des Callbacks
    public void setValueCallback(SliderValueCallback callback) {
        this.valueCallback = callback;
    }

    // UI Elements
    private Image backgroundBar;
    private Image selectedBar;
    private Image leftSlider;
    private Image rightSlider;
    private boolean isSingleSlider;
    private float sliderWidth;
    /**
     * Smallest x gap kept between the two knobs, set equal to the knob width of 120.
     */
    private float minDistance;
    /**
     * Added to a knob's x to get its distance along the track, so (x + leftOffset) / track width
     * gives its fraction.
     */
    private float leftOffset;
    /**
     * Share of the bar width the knobs travel over; the remainder is split as equal margins on
     * both ends.
     */
    private float widthFraction = 0.975f;
    private float barX;

    // Modus: List or value mode
    private List<String> values;
    private float valueStart = 0f;
    private float valueEnd = 100f;
    private boolean isListMode;
    /**
     * Zero, the default, disables rounding in value mode.
     */
    private float roundFactor;

    // Selected range
    private int leftIndex;
    private int rightIndex;
    private float leftValue;
    private float rightValue;

    // Labels
    private SchnopsnLabel leftLabel;
    private SchnopsnLabel rightLabel;

    // Flags für Locks
    private boolean isLeftLocked = false;
    private boolean isRightLocked = false;

    private float lockedLeftValue;
    private float lockedRightValue;
    private int lockedLeftIndex;
    private int lockedRightIndex;

    /**
     * Uses the same value-to-x mapping as setValuePosition but without its range check, e.g. range
     * 0..200 and value 50 give 25% of the track width minus leftOffset.
     */
    public void lockAtValue(boolean lockLeft, boolean isLocked, float value) {
        // Wert in Position umrechnen
        float percentage = (value - valueStart) / (valueEnd - valueStart) * 100f;
        float newX = (percentage / 100f) * (backgroundBar.getWidth() * widthFraction) - leftOffset;

        lockSlider(lockLeft, isLocked, newX);
    }

    public void lockAtIndex(boolean lockLeft, boolean isLocked, int index) {
        // Index in Position umrechnen
        float percentage = (index / (float) (values.size() - 1)) * 100f;
        float newX = (percentage / 100f) * (backgroundBar.getWidth() * widthFraction) - leftOffset;

        lockSlider(lockLeft, isLocked, newX);
    }

    /**
     * The knob is moved before the flag is set, because setSliderPosition returns early for a
     * locked knob; unlocking only restores full opacity and leaves the knob where it is. The right
     * branch uses rightSlider, which exists only in two-knob mode.
     */
    private void lockSlider(boolean lockLeft, boolean isLocked, float newX) {
        if (lockLeft) {
            if (isLocked) {
                setSliderPosition(newX, true);
                // Half alpha marks the knob as locked.
                leftSlider.setColor(leftSlider.getColor().r, leftSlider.getColor().g, leftSlider.getColor().b, .5f);
            } else {
                leftSlider.setColor(leftSlider.getColor().r, leftSlider.getColor().g, leftSlider.getColor().b, 1f);
            }
            isLeftLocked = isLocked;
        } else {
            if (isLocked) {
                setSliderPosition(newX, false);
                rightSlider.setColor(rightSlider.getColor().r, rightSlider.getColor().g, rightSlider.getColor().b, .5f);
            } else {
                rightSlider.setColor(rightSlider.getColor().r, rightSlider.getColor().g, rightSlider.getColor().b, 1f);
            }
            isRightLocked = isLocked;
        }
    }

    public CustomSlider(GameDelegate gameDelegate, float sliderWidth, boolean singleSlider) {
        // Both knobs get the same default image.
        this(gameDelegate, sliderWidth, singleSlider, "png/ui/roundbutton_v2", "png/ui/roundbutton_v2");
    }

    public CustomSlider(GameDelegate gameDelegate, float sliderWidth, boolean singleSlider, String LeftSlider, String rightSlider) {
        super(gameDelegate);

        this.sliderWidth = sliderWidth;
        this.isSingleSlider = singleSlider;
        minDistance = 120;

        backgroundBar = getAssetManager().getImage("png/ui/bar_trans");
        backgroundBar.setSize(sliderWidth, backgroundBar.getHeight());
        // With a bar width of 400, the margins total 10, so this is 25 - 5 = 20, and a knob at x =
        // -20 sits at 0%.
        leftOffset = 25 - (backgroundBar.getWidth() * (1 - widthFraction) / 2);
        selectedBar = getAssetManager().getImage("png/ui/color_green");
        selectedBar.setSize(backgroundBar.getWidth() * widthFraction, backgroundBar.getHeight() / 3);
        barX = backgroundBar.getX() + backgroundBar.getWidth() * (1 - widthFraction) / 2;
        // The coloured bar is one third of the bar height and is raised by one third, which
        // centres it vertically.
        selectedBar.setPosition(backgroundBar.getX() + backgroundBar.getWidth() * (1 - widthFraction) / 2, backgroundBar.getY() + backgroundBar.getHeight() / 3);
        // Added before the background bar, so scene2d draws it underneath.
        addActor(selectedBar);
        addActor(backgroundBar);

        // 1. Slider-Position und Größe setzen
        // leftSlider an backgroundBar.getX() ausrichten
        this.leftSlider = getAssetManager().getImage(LeftSlider);
        this.leftSlider.setSize(120, 111);
        // With Align.left the y given is the knob's vertical centre, which places it on the bar's
        // middle line.
        this.leftSlider.setPosition(backgroundBar.getX() - leftOffset, backgroundBar.getY() + backgroundBar.getHeight() / 2, Align.left);
        addSliderListener(leftSlider, true);
        addActor(leftSlider);

        if (!singleSlider) {
            // rightSlider: Position an backgroundBar.getX() + (backgroundBar.getWidth() * widthFraction) - leftOffset
            this.rightSlider = getAssetManager().getImage(rightSlider);
            this.rightSlider.setSize(120, 111);
            // The right knob starts at the end of the track, which is 100%.
            this.rightSlider.setPosition(backgroundBar.getX() + (backgroundBar.getWidth() * widthFraction) - leftOffset, backgroundBar.getY() + backgroundBar.getHeight() / 2, Align.left);
            addSliderListener(this.rightSlider, false);
            addActor(this.rightSlider);

            // Before any mode is set this runs in value mode with 0..100, and no callback exists
            // yet.
            updateSelectedValues();
        }
    }

    // Methode zum Setzen der Listenwerte
    public void setListMode(List<String> values) {
        this.values = values;
        this.isListMode = true;
    }

    // Methode für Zahlenbereich
    public void setValueMode(float start, float end, int roundFactor) {
        this.valueStart = start;
        this.valueEnd = end;
        this.roundFactor = roundFactor;
        this.isListMode = false;
    }

    // Labels hinzufügen
    public void setLeftLabel(String text) {
        // Centred horizontally on the knob; setSliderPosition keeps it following the left knob.
        leftLabel = gameDelegate.getAssetManager().getVerySmallAlignLabel(text, Align.center);
        leftLabel.setPosition(
                leftSlider.getX() + leftSlider.getWidth() / 2 - leftLabel.getWidth() / 2,
                leftSlider.getY() + leftSlider.getHeight() / 2
        );
        addActor(leftLabel);
    }

    public void setRightLabel(String text) {
        // A single-knob slider gets no right label.
        if (rightSlider != null) {
            rightLabel = gameDelegate.getAssetManager().getVerySmallAlignLabel(text, Align.center);
            rightLabel.setPosition(
                    rightSlider.getX() + rightSlider.getWidth() / 2 - rightLabel.getWidth() / 2,
                    rightSlider.getY() + rightSlider.getHeight() / 2
            );
            addActor(rightLabel);
        }
    }

    // Berechne die ausgewählten Werte basierend auf der Slider-Position
    public void updateSelectedValues() {
        // Example: track width 390, leftOffset 20 and x 175 give (175 + 20) / 390 * 100 = 50%.
        float leftSliderPercentage = ((leftSlider.getX() + leftOffset) / (backgroundBar.getWidth() * widthFraction)) * 100;
        float rightSliderPercentage = isSingleSlider ? 100 : ((rightSlider.getX() + leftOffset) / (backgroundBar.getWidth() * widthFraction)) * 100;

        if (isListMode) {
            // List mode: Berechne Indizes
            leftIndex = Math.max(0, Math.min((int) (leftSliderPercentage / (100f / values.size())), values.size() - 1));
            rightIndex = isSingleSlider
                    ? values.size() - 1
                    : Math.max(0, Math.min((int) (rightSliderPercentage / (100f / values.size())), values.size() - 1));
            System.out.println("Left Value: " + values.get(leftIndex) + ", Right Value: " + values.get(rightIndex));

            if (valueCallback != null) {
                valueCallback.onListElementChanged(leftIndex, values.get(leftIndex), rightIndex, values.get(rightIndex));
            }
        } else {
            // Value mode: Berechne Werte
            leftValue = valueStart + (leftSliderPercentage / 100) * (valueEnd - valueStart);
            rightValue = isSingleSlider
                    ? valueEnd
                    : valueStart + (rightSliderPercentage / 100) * (valueEnd - valueStart);

            // Example: roundFactor 5 turns 47.3 into round(9.46) = 9, then 45.
            if (this.roundFactor > 0) {
                leftValue = Math.round(leftValue / this.roundFactor) * roundFactor; // auf Vielfache von roundFactor runden
                rightValue = Math.round(rightValue / this.roundFactor) * roundFactor;
            }

            if (valueCallback != null) {
                valueCallback.onValueChanged(leftValue, rightValue);
            }

            System.out.println("Left Value: " + leftValue + ", Right Value: " + rightValue + " left percent: " + leftSliderPercentage + " right percent: " + rightSliderPercentage);
        }
    }

    // Methode zum Setzen der Slider-Position
    private void setSliderPosition(float newX, boolean isLeftSlider) {
        // A locked knob ignores every move, from drags and from the positioning methods alike.
        if (isLeftSlider && isLeftLocked || !isLeftSlider && isRightLocked) return; // Kein Bewegen, wenn gesperrt

        if (isLeftSlider) {
            // The left knob stays between the track start and either the track end (single knob)
            // or minDistance left of the right knob.
            newX = Math.max(backgroundBar.getX() - leftOffset, Math.min(newX, isSingleSlider
                            ? backgroundBar.getWidth() * widthFraction - leftOffset : rightSlider.getX() - minDistance));
            leftSlider.setPosition(newX, leftSlider.getY());
        } else {
            // The right knob stays at least minDistance right of the left knob and no further than
            // the track end.
            newX = Math.max(leftSlider.getX() + minDistance, Math.min(newX, backgroundBar.getWidth() * widthFraction - leftOffset));
            rightSlider.setPosition(newX, rightSlider.getY());
        }

        // The coloured bar and the values are refreshed only after the knob has moved, since both
        // read the knob positions.
        updateSelectedBar();
        updateSelectedValues();

        // Position der Labels aktualisieren
        if (isLeftSlider && leftLabel != null) {
            leftLabel.setPosition(leftSlider.getX() + leftSlider.getWidth() / 2 - leftLabel.getWidth() / 2, leftSlider.getY() + leftSlider.getHeight() / 2);
        } else if (!isLeftSlider && rightLabel != null) {
            rightLabel.setPosition(rightSlider.getX() + rightSlider.getWidth() / 2 - rightLabel.getWidth() / 2, rightSlider.getY() + rightSlider.getHeight() / 2);
        }
    }

    public void setListPosition(int index, boolean isLeftSlider) {
        // Calls that are not in list mode, or that have an index outside the list, are ignored.
        if (!isListMode || values == null || index < 0 || index >= values.size()) return;

        // Indices are spread over size - 1 steps, so index 3 of 5 lands at 75%, which
        // updateSelectedValues maps back to 75 / 20 = 3.75, index 3.
        float percentage = (index / (float) (values.size() - 1)) * 100f;
        float newX = (percentage / 100f) * (backgroundBar.getWidth() * widthFraction) - leftOffset;

        setSliderPosition(newX, isLeftSlider);
    }

    public void setValuePosition(float value, boolean isLeftSlider) {
        // Finds the list entry numerically closest to value. Entries that do not parse are
        // skipped, ties keep the earlier index, and if nothing parses index 0 is used.
        if (isListMode) {
            if (values != null && !values.isEmpty()) {
                int index = 0; // Standardindex
                float minDiff = Float.MAX_VALUE;
                for (int i = 0; i < values.size(); i++) {
                    try {
                        float listValue = Float.parseFloat(values.get(i));
                        float diff = Math.abs(listValue - value);
                        if (diff < minDiff) {
                            minDiff = diff;
                            index = i;
                        }
                    } catch (NumberFormatException ignored) {
                        // Ignoriere ungültige Werte in der Liste
                    }
                }
                setListPosition(index, isLeftSlider);
            }
            return;
        }

        // Wert muss im Bereich liegen
        if (value < valueStart || value > valueEnd) return;

        // Wert in Position umrechnen
        float percentage = (value - valueStart) / (valueEnd - valueStart) * 100f;
        float newX = (percentage / 100f) * (backgroundBar.getWidth() * widthFraction) - leftOffset;

        setSliderPosition(newX, isLeftSlider);
    }

    // Füge Pan-Listener für einzelne Slider hinzu
    private void addSliderListener(Image slider, boolean left) {
        slider.addListener(new ActorGestureListener() {
            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                // Adds the drag delta to the current x; setSliderPosition does the clamping.
                float newX = slider.getX() + deltaX;

                setSliderPosition(newX, left);
            }
        });
    }

    private void updateSelectedBar() {
        // The coloured bar runs between the two knob centres; with a single knob it runs from the
        // track start to the knob centre.
        float selectedBarLeftX = leftSlider.getX() + leftSlider.getWidth() / 2;
        float widthFractionInverse = (1 - widthFraction);
        float selectedBarRightX;
        if (isSingleSlider) {
            selectedBarRightX = selectedBarLeftX;
            selectedBarLeftX = backgroundBar.getX() + backgroundBar.getWidth() * widthFractionInverse / 2;
        } else {
            selectedBarRightX = rightSlider.getX() + rightSlider.getWidth() / 2;
        }

        selectedBar.setPosition(selectedBarLeftX, selectedBar.getY());
        selectedBar.setWidth(selectedBarRightX - selectedBarLeftX);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }
}

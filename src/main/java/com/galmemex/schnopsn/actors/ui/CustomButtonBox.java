package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Custom message box that can display custom buttons.
 */
public class CustomButtonBox extends Box {
    protected LinkedList<CustomBoxQueueElement> queueElements = new LinkedList<>();
    private CustomBoxQueueElement currentQueueElement;
    private int autoFadeOutDelay = 8;
    private String tag; // Tag field to identify the state

    /**
     * Insertion order of auto-positioned buttons decides left-to-right placement in repositionButtons.
     */
    private List<Button> customButtons = new ArrayList<>();
    private List<Button> autoButtons = new ArrayList<>();
    private float buttonPadBottom = 80f;
    private float buttonPadLeftRight = 130f;

    public CustomButtonBox(GameDelegate screen) {
        this(screen, 980, 650);
    }

    public CustomButtonBox(GameDelegate screen, float width, float height) {
        super(screen, width, height, Globals.BOX_ROUND);
        addBoxText();
        fadeOutPromtly(); // manages state
    }

    /**
     * Adds a custom button to the box at specified position with alignment
     */
    public Button addCustomButton(String upAsset, String downAsset, float xPosition, float yPosition, int alignment, ButtonAction action) {
        Button button = getAssetManager().getButton(upAsset, downAsset);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.i("Custom button pressed");
                if (action != null) {
                    action.onButtonClick();
                }
            }
        });
        button.setPosition(xPosition, yPosition, alignment);
        addActor(button);
        customButtons.add(button);
        return button;
    }

    /**
     * Adds a custom button with automatic horizontal positioning at the bottom of the box
     */
    public Button addCustomButtonAuto(String upAsset, String downAsset, ButtonAction action) {
        return addCustomButtonAuto(upAsset, downAsset, null, action);
    }

    /**
     * Adds a custom button with a text label, automatically sized to its preferred width
     */
    public Button addCustomButtonAuto(String upAsset, String downAsset, String label, ButtonAction action) {
        Button button;
        if (label == null) {
            button = getAssetManager().getButton(upAsset, downAsset);
        } else {
            SchnopsnTextButton textButton = getAssetManager().getSmallTextButton(label, upAsset, downAsset);
            textButton.setToPrefWidth();
            button = textButton;
        }

        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.i("Custom button pressed (auto position)");
                if (action != null) {
                    action.onButtonClick();
                }
            }
        });

        // The button must be in the list before repositioning so that it is counted.
        customButtons.add(button);
        autoButtons.add(button);
        addActor(button);

        // Recalculate positions for all buttons
        repositionButtons();
        return button;
    }

    /**
     * Repositions all custom buttons based on their count.
     */
    private void repositionButtons() {
        if (autoButtons.isEmpty()) {
            return;
        }

        // Single button: anchor at bottom padding.
        if (autoButtons.size() == 1) {
            Button button = autoButtons.get(0);
            // Center horizontally in the box content area, bottom edge at padding y.
            button.setPosition(getWidthH(), buttonPadBottom, 4);
            return;
        }

        // Two buttons: place left and right aligned
        if (autoButtons.size() == 2) {
            Button leftButton = autoButtons.get(0);
            Button rightButton = autoButtons.get(1);
            // libGDX Align bits: 12 is bottom|left and 20 is bottom|right. With the default 980
            // width, the left button's left edge sits at x=130 and the right button's right edge
            // at x=850.
            leftButton.setPosition(buttonPadLeftRight, buttonPadBottom, 12);
            rightButton.setPosition(getWidth() - buttonPadLeftRight, buttonPadBottom, 20);
            return;
        }

        // More buttons: distribute across the width with equal spacing
        float totalWidth = 0;
        for (Button b : autoButtons) {
            totalWidth += b.getWidth();
        }

        // Splits the free width into size+1 equal gaps so both margins match the gaps. Example:
        // width 980 with three 200-wide buttons gives 380/4 = 95.
        float gap = (getWidth() - totalWidth) / (autoButtons.size() + 1);
        float minGap = 5f;
        if (gap < minGap) {
            gap = minGap;
        }
        // When gap is not clamped, x equals gap (95 in the example). When gap is clamped to 5, the
        // row is centred and can start at a negative x, reaching past both edges equally.
        float x = (getWidth() - totalWidth - gap * (autoButtons.size() - 1)) / 2;

        for (Button b : autoButtons) {
            b.setPosition(x, buttonPadBottom, 12);
            x += b.getWidth() + gap;
        }
    }

    /**
     * Clears all custom buttons
     */
    public void clearCustomButtons() {
        for (Button button : customButtons) {
            button.remove();
        }
        customButtons.clear();
        autoButtons.clear();
    }

    /**
     * Adds a Queue Element, polls the first one directly and fades In
     *
     * @param titleText
     * @param bodyText
     * @param imagePath
     * @param buttonConfigs
     * @param isAutoFadeOut
     * @param tag
     */
    public void addBoxTextQueueAndFadeIn(String titleText, String bodyText, String imagePath, List<ButtonConfig> buttonConfigs, int isAutoFadeOut, String tag) {
        SchnopsnLog.i("add custom box to queue " + titleText + ", is auto " + isAutoFadeOut + " queue size " + queueElements.size());
        // The button config list is stored as given, not copied.
        queueElements.add(new CustomBoxQueueElement(titleText, bodyText, imagePath, buttonConfigs, isAutoFadeOut, tag));
        fadeIn();
    }

    /**
     * Convenience method to add a Queue Element with a default auto fade out to NO
     *
     * @param titleText
     * @param bodyText
     * @param buttonConfigs
     * @param tag
     */
    public void addBoxTextQueueAndFadeIn(String titleText, String bodyText, List<ButtonConfig> buttonConfigs, String tag) {
        addBoxTextQueueAndFadeIn(titleText, bodyText, null, buttonConfigs, CustomBoxQueueElement.AUTO_FADE_OUT_NONE, tag);
    }

    /**
     * Convenience method to add a Queue Element with a default auto fade out to NO, including an image
     *
     * @param titleText
     * @param bodyText
     * @param imagePath
     * @param buttonConfigs
     * @param tag
     */
    public void addBoxTextQueueAndFadeIn(String titleText, String bodyText, String imagePath, List<ButtonConfig> buttonConfigs, String tag) {
        addBoxTextQueueAndFadeIn(titleText, bodyText, imagePath, buttonConfigs, CustomBoxQueueElement.AUTO_FADE_OUT_NONE, tag);
    }

    /**
     * Sets the bottom padding of the box. Accesses parent's private padBottom field via reflection.
     */
    private void setParentPadBottom(float value) {
        try {
            // The field name must match Box's private field exactly. On failure the error is only
            // logged and the padding stays unchanged.
            Field padBottomField = Box.class.getDeclaredField("padBottom");
            padBottomField.setAccessible(true);
            padBottomField.setFloat(this, value);
        } catch (Exception e) {
            SchnopsnLog.e("Failed to set padBottom: " + e.getMessage());
        }
    }

    /**
     * Sets currentQueueElement to first one in List and updates box. Returns true if successful, false if empty
     */
    private boolean pollQueueElement() {
        if (queueElements.size() != 0) {
            SchnopsnLog.v("queueElements Size is " + queueElements.size());
            // Elements are shown first in, first out. getTag always reflects the element on
            // screen.
            currentQueueElement = queueElements.removeFirst();
            setTag(currentQueueElement.getTag());

            // Clear previous custom buttons
            clearCustomButtons();

            // Add custom buttons if any
            List<ButtonConfig> buttonConfigs = currentQueueElement.getButtonConfigs();
            if (buttonConfigs != null && !buttonConfigs.isEmpty()) {
                // Reserve space at the bottom of the box for the buttons so the
                // body text does not render behind them.
                setParentPadBottom(270f);
                for (ButtonConfig config : buttonConfigs) {
                    if (config.useAutoPosition) {
                        addCustomButtonAuto(config.upAsset, config.downAsset, config.label, config.action);
                    } else {
                        addCustomButton(config.upAsset, config.downAsset, config.xPosition, config.yPosition, config.alignment, config.action);
                    }
                }
            } else {
                // No custom buttons, reset padBottom to default
                setParentPadBottom(0f);
            }

            setBoxText(currentQueueElement.getTitle(), currentQueueElement.getBody(), currentQueueElement.getImagePath());

            if (currentQueueElement.getAutoFadeOut() != CustomBoxQueueElement.AUTO_FADE_OUT_NONE) {
                // Removes every action on this actor, including an auto fade-out timer started for
                // an earlier element. The delay therefore restarts for this element.
                clearActions();
                final CustomBoxQueueElement shownElement = currentQueueElement;
                // Actions.delay takes seconds, so the default is 8 seconds.
                addAction(Actions.sequence(Actions.delay(autoFadeOutDelay), new RunAction() {
                    @Override
                    public void run() {
                        if (currentQueueElement != shownElement) {
                            return;
                        }
                        SchnopsnLog.i("trigger auto fadeout " + currentQueueElement.getTitle() + " after " + autoFadeOutDelay);
                        fadeOut();
                    }
                }));
            }

            return true;
        }
        return false;
    }

    @Override
    public void fadeOut() {
        // fadeOut advances the queue. The box only fades out once no element is left. Otherwise
        // the next element replaces the current one on screen.
        boolean isDone = !pollQueueElement();
        if (isDone) {
            clearActions();
            clearCustomButtons(); // Clean up buttons on fade out
            currentQueueElement = null;
            super.fadeOut();
        }
    }

    @Override
    public void fadeIn() {
        // While shown and not fading out, a new element just waits in the queue. It appears when
        // fadeOut is next called.
        if (isVisible() && !fadingOut) {
            SchnopsnLog.i("CustomButtonBox with tag " + tag + " is already visible");
        } else {
            super.fadeIn();
            if (uid != null) {
                uid.setVisible(false);
            }

            // The queue head is shown immediately on fade-in, including the element just added.
            boolean isDone = !pollQueueElement();
            SchnopsnLog.i("fade in custom button box with tag " + tag + ", fadingOut is " + fadingOut);
            if (isDone) {
                SchnopsnLog.i("queue empty");
            }
        }
    }

    /**
     * Only pending elements are dropped. The element on screen stays until fadeOut.
     */
    public void clearMessageQueue() {
        queueElements.clear();
    }

    public void setAutoFadeOutDelay(int autoFadeOutDelay) {
        this.autoFadeOutDelay = autoFadeOutDelay;
    }

    // Getter for the tag
    public String getTag() {
        return this.tag;
    }

    // Setter for the tag
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Configuration class for custom buttons
     */
    public static class ButtonConfig {
        public String upAsset;
        public String downAsset;
        public float xPosition;
        public float yPosition;
        public int alignment;
        public ButtonAction action;
        public boolean useAutoPosition;
        public String label;

        public ButtonConfig(String upAsset, String downAsset, float xPosition, float yPosition, int alignment, ButtonAction action) {
            this.upAsset = upAsset;
            this.downAsset = downAsset;
            this.xPosition = xPosition;
            this.yPosition = yPosition;
            this.alignment = alignment;
            this.action = action;
            this.useAutoPosition = false;
        }

        public ButtonConfig(String upAsset, String downAsset, ButtonAction action) {
            this(upAsset, downAsset, null, action);
        }

        public ButtonConfig(String upAsset, String downAsset, String label, ButtonAction action) {
            this.upAsset = upAsset;
            this.downAsset = downAsset;
            this.label = label;
            this.action = action;
            this.useAutoPosition = true; // Use automatic positioning
            this.alignment = 4; // Bottom alignment for auto position
        }
    }

    /**
     * Functional interface for button actions
     */
    public interface ButtonAction {
        void onButtonClick();
    }

    private static class CustomBoxQueueElement {
        /**
         * Any value other than AUTO_FADE_OUT_NONE enables the timed fade-out.
         */
        public static final int AUTO_FADE_OUT_NONE = 0;
        public static final int AUTO_FADE_OUT_YES = 1;

        private String title;
        private String body;
        private String imagePath;
        private List<ButtonConfig> buttonConfigs;
        private int autoFadeOut;
        private String tag;

        public CustomBoxQueueElement(String title, String body, String imagePath, List<ButtonConfig> buttonConfigs, int autoFadeOut, String tag) {
            this.title = title;
            this.body = body;
            this.imagePath = imagePath;
            this.buttonConfigs = buttonConfigs;
            this.autoFadeOut = autoFadeOut;
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getImagePath() {
            return imagePath;
        }

        public List<ButtonConfig> getButtonConfigs() {
            return buttonConfigs;
        }

        public int getAutoFadeOut() {
            return autoFadeOut;
        }

        public String getTag() {
            return tag;
        }
    }
}

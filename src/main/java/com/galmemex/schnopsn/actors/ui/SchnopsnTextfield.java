/*
 * Wraps a native-keyboard text field, or a multi-row text area, in an actor and passes typing,
 * enter and click events to one SchnopsnTextFieldListener. Each act() frame first enforces the
 * forced letter case and then runs a focus state machine. Gaining stage keyboard focus starts a
 * wait for a nonzero keyboard height; once that height arrives and the tap is released, the field
 * counts as focused and can slide a chosen moveActor up so the field sits on the keyboard. Losing
 * focus, or a keyboard height of 0, reports done, slides the actor back and hides the keyboard.
 * Rest positions of moved actors are kept in a static map shared by every instance.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.Map;
import java.util.WeakHashMap;

public class SchnopsnTextfield extends SchnopsnActor {

    private final CalTextField textField;
    private SchnopsnTextFieldListener schnopsnTextFieldListener;

    private final float moveY = 0f;

    private boolean isFocus;
    /**
     * -1 means no rest position is captured yet; set on the first move and put back to -1 only
     * after the return animation ends.
     */
    private float originalY = -1;
    private boolean isMoveParent;
    private Actor moveActor;
    /**
     * Set when focus arrives and cleared when a usable keyboard height is seen or focus is lost
     * before it appears.
     */
    private boolean waitForKeyboardHeight = false;
    private boolean gotKeyboardHeight = false;
    private float pad = 20f;
    static float delay = -1f;

    /**
     * When false, enter on non-blank text clears the field and keeps the keyboard open, so
     * messages can be sent one after another.
     */
    private boolean isEnterClosePossible = true;
    private boolean isCloseKeyboard = true;
    private boolean isEnter = false;
    /**
     * Keyboard height at the last move, used to detect the keyboard growing while open; 0 while
     * not focused.
     */
    private float keyboardHeightGotten = 0;
    /**
     * Kept so act() can delay the move until the pointer is released.
     */
    private ClickListener pressListener;
    
    // Map to remember originalY for each moveActor
    private static final Map<Actor, Float> rememberedOriginalY = 
        new WeakHashMap<>();

    public SchnopsnTextfield(GameDelegate gameDelegate, String initText, String font, Color messageColor) {
        this(gameDelegate, initText, font, messageColor, 1);
    }

    public SchnopsnTextfield(GameDelegate gameDelegate, String initText, String font, Color messageColor, int rows) {
        super(gameDelegate);

        // A rows value of 1 or less gives a single-line field.
        if (rows > 1) {
            ExtendedSchnopsnTextArea area = gameDelegate.getAssetManager().getTextArea(font, 1, messageColor, gameDelegate.getAndroidTextInputInterface(), gameDelegate.getIOSTextFieldInterface());
            area.setPrefRows(rows);
            this.textField = area;
        } else {
            this.textField = gameDelegate.getAssetManager().getTextField(font, 1, messageColor, gameDelegate.getAndroidTextInputInterface(), gameDelegate.getIOSTextFieldInterface());
        }

        textField.setTextFieldListener(new CalTextField.TextFieldListener() {

            @Override
            public void keyTyped(CalTextField textField, char c) {
                if (schnopsnTextFieldListener != null)
                    schnopsnTextFieldListener.typed();

                if (c == '\r' || c == '\n') {
                    SchnopsnLog.v("ENTER PRESSED");
                    // Text is read before the listener runs, so the blank check uses what was
                    // typed even if enter() changes the field. Example: with close disabled, "hi"
                    // is cleared and the keyboard stays, while "  " trims to empty and hides the
                    // keyboard.
                    String pretext = textField.getText();
                    isEnter = true;
                    if (schnopsnTextFieldListener != null)
                        schnopsnTextFieldListener.enter();
                    if (!isEnterClosePossible && pretext.trim().length() != 0) {
                        textField.clear();
                    } else {
                        SchnopsnLog.v("Hiding keyboard");
                        getStage().unfocusAll();
                        gameDelegate.hideKeyboard(false);
                    }
                }
            }

            @Override
            public void androidKey() {
                if (schnopsnTextFieldListener != null)
                    schnopsnTextFieldListener.typed();

            }

            @Override
            public void androidEnter() {
                SchnopsnLog.v("androidEnter");
                isEnter = true;
                if (schnopsnTextFieldListener != null)
                    schnopsnTextFieldListener.enter();
                if (!isEnterClosePossible)
                    textField.clear();
            }
        });

        textField.addListener(pressListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (schnopsnTextFieldListener != null)
                    schnopsnTextFieldListener.clicked();
            }
        });

        textField.setMessageText(initText);
        this.addActor(textField);

        updateTime = 0.4f;
        isFocus = false;
        isMoveParent = false;
    }

    /**
     * Controls a forced letter case for the text field ('none' = no change).
     */
    public enum ForcedCase { NONE, UPPER, LOWER }
    private ForcedCase forcedCase = ForcedCase.NONE;

    public void setForcedCase(ForcedCase forcedCase) {
        // null falls back to NONE, so applyForcedCase never sees null.
        this.forcedCase = (forcedCase == null) ? ForcedCase.NONE : forcedCase;
    }

    /**
     * If forcedCase is set, keeps the text PERMANENTLY in upper/lowercase.
     */
    private void applyForcedCase() {
        if (forcedCase == ForcedCase.NONE) return;
        String t = textField.getText();
        if (t == null || t.isEmpty()) return;

        // setText runs only when the case actually changes, so the caret is not reset every frame.
        // For "abc" with the caret at 3, the field becomes "ABC" and the caret stays at 3; the
        // min() guards against case changes that shorten the text.
        String n = (forcedCase == ForcedCase.UPPER) ? t.toUpperCase() : t.toLowerCase();
        if (!n.equals(t)) {
            int cursor = textField.getCursorPosition();
            textField.setText(n);
            // keep caret position roughly
            textField.setCursorPosition(Math.min(cursor, n.length()));
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        applyForcedCase();  // forcibly force letter case live

        float kbheight = gameDelegate.getKeyboardHeight();

        // ON: text field got keyboard focus, wait for the keyboard height
        if (waitForKeyboardHeight == false) {
            // The isFocus check makes this fire once per focus gain, not every frame while
            // focused.
            if (getStage().getKeyboardFocus() == textField && isFocus == false) {
                waitForKeyboardHeight = true;
                gotKeyboardHeight = false;
                keyboardHeightGotten = 0;
            }

            // OFF: unfocus / unfocusAll / setKeyboardFocus(null)
            // Also OFF if kb height drops to 0 (closed per back key!)
            if (getStage().getKeyboardFocus() != textField || kbheight == 0) {
                // The isFocus guard makes done() fire once per editing session, passing whether
                // enter ended it; isEnter is then cleared for the next session.
                if (isFocus == true) {
                    waitForKeyboardHeight = false;
                    gotKeyboardHeight = false;

                    if (schnopsnTextFieldListener != null)
                        schnopsnTextFieldListener.done(isEnter);

                    isEnter = false;
                    keyboardHeightGotten = 0;

                    // Focus is cleared before hiding, so the next frame does not re-enter the
                    // waiting state; a focus that moved on to another field is kept.
                    if (getStage().getKeyboardFocus() == textField) {
                        getStage().setKeyboardFocus(null);
                    }
                    isFocus = false;

                    SchnopsnLog.i("AK: hiding keyboard isMoveParent " + isMoveParent + " isCloseKeyboard " + isCloseKeyboard);
                    if (isMoveParent && isCloseKeyboard) {
                        resetMoveActor();
                    }
                    gameDelegate.hideKeyboard(true);

                }
            }
        }

        // Focus lost before any keyboard height arrived: stop waiting for this field.
        if (waitForKeyboardHeight == true && getStage().getKeyboardFocus() != textField) {
            waitForKeyboardHeight = false;
        }

        // The move waits for the tap's release: a field moved under the pointer would fail the
        // tap-outside test in SystemScreen and lose its focus again.
        if (waitForKeyboardHeight == true && kbheight != 0 && !pressListener.isPressed()) {
            waitForKeyboardHeight = false;
            gotKeyboardHeight = true;
        }

        // Keyboard height increased while the keyboard is shown
        if (kbheight > 0) {
            // Growth is honoured only after a first height was taken and only while the new height
            // stays below Globals.HEIGHT. Example: 600 then 700 moves the panel again, while a
            // drop from 700 to 600 does not.
            if (keyboardHeightGotten > 0
                    && kbheight > keyboardHeightGotten
                    && kbheight < Globals.HEIGHT
            ) {
                SchnopsnLog.i("AK: Keyboard height increased" + " from " + keyboardHeightGotten + " to " + kbheight);
                gotKeyboardHeight = true;
            }
        }

        if (gotKeyboardHeight) {
            isFocus = true;
            SchnopsnLog.i("AK: gotKeyboardHeight" + " " + kbheight);
            gotKeyboardHeight = false;
            // Recording the height lets the growth check above compare against the last value
            // acted on.
            keyboardHeightGotten = kbheight;

            this.toFront();

            if (isMoveParent) {
                // The rest position is taken only once per session, so a second move after
                // keyboard growth still measures from the true rest Y.
                if (originalY == -1) {
                    // Check if we've moved this actor before and have a remembered position
                    if (!rememberedOriginalY.containsKey(moveActor)) {
                        originalY = moveActor.getY();
                        rememberedOriginalY.put(moveActor, originalY);
                        SchnopsnLog.v("OriginalY set for actor '" + moveActor.getName() + "': " + originalY);
                    } else {
                        originalY = rememberedOriginalY.get(moveActor);
                        SchnopsnLog.v("OriginalY from memory et for actor '" + moveActor.getName() + "': " + originalY);
                    }
                }
                SchnopsnLog.v("AK: MoveActor " + moveActor.getName() + " originalY " + originalY);

                // The keyboard's top edge is Globals.HEIGHT minus its height in y-down screen
                // coordinates. Subtracting the field's stage offset from moveActor's origin gives
                // where that origin must go for the field's bottom to meet the keyboard. The
                // result is then turned into the parent's local coordinates for moveTo.
                Vector2 stageVector = getStage().screenToStageCoordinates(new Vector2(0, Globals.HEIGHT - kbheight));
                stageVector.sub(textField.localToStageCoordinates(new Vector2(0, 0)).sub(moveActor.localToStageCoordinates(new Vector2(0, 0))));
                Vector2 pos = moveActor.getParent().stageToLocalCoordinates(stageVector);

                // The actor only moves up; if the field already clears the keyboard, it stays put.
                if (pos.y > originalY) {
                    moveActor.addAction(Actions.moveTo(moveActor.getX(), pos.y, 0.15f, Interpolation.fade));
                }

            }

        }

    }//act

    /**
     * Needs setMoveActor to have been called. originalY is cleared only when the animation
     * finishes, so a refocus mid-slide still aims at the same rest Y.
     */
    public void resetMoveActor() {
        SchnopsnLog.v("AK: Start resetMoveActor to OriginalY " + originalY);

        moveActor.addAction(Actions.sequence(
                Actions.moveTo(moveActor.getX(), originalY, 0.15f, Interpolation.fade),
                Actions.run(() -> {
                    originalY = -1;
                    SchnopsnLog.v("AK: originalY reset to -1 after animation");
                })
        ));
    }

    public void setInitText(String text) {
        textField.setMessageText(text);
    }

    public float getFieldPrefHeight() {
        return textField.getPrefHeight();
    }

    public CalTextField.TextFieldStyle getStyle() {
        return textField.getStyle();
    }

    private void doWithDelay(RunAction runAction) {
        // The static delay is shared: the first call by any instance waits 0.1 s on iOS and 2.0 s
        // elsewhere, and every later call waits 0.1 s.
        if (delay == -1) {
            if (Globals.isIOS())
                delay = 0.1f;
            else
                delay = 2.0f;
        } else {
            delay = 0.1f;
        }

        addAction(Actions.sequence(Actions.delay(delay), runAction));
    }


    public void popupKeyboard() {
        // Focus is set before the popup, so the next act() frame starts waiting for the keyboard
        // height.
        keyboardFocus(getStage());
        textField.popup();
    }

    public boolean isEmptyText() {
        String text = textField.getText();
        return textField.getText().equals("");
    }

    public void reset() {
        // Dropping focus here lets the next act() frame report done and slide the panel back if
        // the field was focused.
        textField.setText("");
        getStage().setKeyboardFocus(null);
        gameDelegate.hideKeyboard(false);
    }

    public void setSchnopsnTextFieldListener(SchnopsnTextFieldListener schnopsnTextFieldListener) {
        this.schnopsnTextFieldListener = schnopsnTextFieldListener;
    }

    public String getText() {
        // Case is applied here too, so text read before the next act() frame already has the
        // forced case.
        String t = textField.getText();
        if (t != null) {
            if (forcedCase == ForcedCase.UPPER) return t.toUpperCase();
            if (forcedCase == ForcedCase.LOWER) return t.toLowerCase();
        }
        return t;
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public void setLabelText(String text) {
        textField.setMessageText(text);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The wrapped field is sized to match, so it fills this actor.
        textField.setSize(width, height);
    }

    public float getMoveY() {
        return this.moveY;
    }

    public void setMoveActor(Actor moveActor) {
        // Once set, moving stays on for this field; there is no call that turns it off.
        this.isMoveParent = true;
        this.moveActor = moveActor;
    }

    public void closeKeyboard() {
        gameDelegate.hideKeyboard(false);
        if (getStage() != null) {
            getStage().setKeyboardFocus(null);
        }
    }

    public void setFocusTraversal(boolean focusTraversal) {
        textField.setFocusTraversal(focusTraversal);
    }

    public void showOnscreenKeyboard(boolean show) {
        textField.getOnscreenKeyboard().show(show);
    }

    public void setAlignment(int type) {
        textField.setAlignment(type);
    }

    public void setTextFieldFilter(CalTextField.TextFieldFilter textFieldFilter) {
        textField.setTextFieldFilter(textFieldFilter);
    }

    public void setMaxLength(int maxLength) {
        textField.setMaxLength(maxLength);
    }

    public void setPad(float pad) {
        this.pad = pad;
    }

    public void setMessageText(String text) {
        textField.setMessageText(text);
    }

    public void setEnterClosePossible(boolean enterClosePossible) {
        isEnterClosePossible = enterClosePossible;

        if (textField != null) {
            if (textField.getStyle() != null) {
                // The flag is mirrored into the field's style so the wrapped field follows the
                // same enter rule.
                textField.getStyle().isEnterClosePossible = enterClosePossible;
            }
        }
    }

    public void setCloseKeyboard(boolean closeKeyboard) {
        // When false, losing focus leaves the moved panel where it is.
        this.isCloseKeyboard = closeKeyboard;
    }

    public boolean isFocus() {
        return isFocus;
    }

    public void keyboardFocus(Stage stage) {
        textField.keyboardFocus(stage, textField);
    }

}

/*
 * Runs an animated hint inside a tutorial box: a finger presses the queen card, drags it right and
 * up, picks up the king card on the way, then both cards fade, and the cycle loops until the box
 * closes. The cards and finger are created on the first showBonusTutorial and reused after that. A
 * forever action sequence on the finger drives the motion, while act moves the cards after the
 * finger whenever the isGrabQueen or isGrabKing flag is set. fadeOut stops the loop and puts
 * everything back at its start position.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.coregame.CardActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.TranslationManager;

public class TutorialBox extends YesBox{

    private CardActor queen;
    private CardActor king;
    private Image finger;

    private Vector2 initFingerPos;
    private Vector2 initQueenPos;
    private Vector2 initKingPos;

    /**
     * Finger-minus-card offsets taken at the start positions; act subtracts them from the finger's
     * position, so a grabbed card keeps its starting distance to the finger.
     */
    private Vector2 offsetFingerQueen;
    private Vector2 offsetFingerKing;

    boolean isGrabQueen;
    boolean isGrabKing;

    /**
     * kingAddOffset is how far in px the finger rises before grabbing the king card, velocity the
     * finger speed in px per second, and moveY its total rise; each duration is distance /
     * velocity, e.g. 150 / 250 = 0.6 s, a float division since velocity is a float.
     */
    private float kingAddOffset = 70;
    private float velocity = 250;
    private float moveY = 180;

    public TutorialBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1200, 1000);
    }

    public void showBonusTutorial() {
        fadeIn();

        // Built only on the first call; later calls reuse the actors and stored start positions.
        if (queen == null) {
            queen = new CardActor(gameDelegate);
            queen.initCard(new Card(3, 0));
            queen.setToFront();
            queen.getColor().a = 0;
            king = new CardActor(gameDelegate);
            king.initCard(new Card(2, 0));
            king.setToFront();

            // Both cards sit 70 px below the box centre, 120 px to either side, so their centres
            // are 240 px apart.
            queen.setPosition(getWidthH() - 120, getHeightH() - 70, Align.center);
            king.setPosition(getWidthH() + 120, getHeightH() - 70, Align.center);

            king.getColor().a = 0;

            finger = getAssetManager().getImage("png/ui/pointingfinger");
            finger.setSize(finger.getWidth() * 1.25f, finger.getHeight() * 1.25f);
            // The finger's top edge is placed 50 px below the queen card's centre; an origin at
            // its top centre makes scaling pivot on the fingertip.
            finger.setPosition(queen.getX() + queen.getWidthH(), queen.getY() + queen.getHeightH() - 50, Align.top);
            finger.getColor().a = 0;
            finger.setOrigin(finger.getWidth() / 2, finger.getHeight());

            initFingerPos = new Vector2(finger.getX(), finger.getY());
            initQueenPos = new Vector2(queen.getX(), queen.getY());
            initKingPos = new Vector2(king.getX(), king.getY());
            
            offsetFingerQueen = new Vector2(initFingerPos).sub(initQueenPos);
            offsetFingerKing = new Vector2(initFingerPos).sub(initKingPos);

            // Add order draws the finger above the queen card and the queen above the king.
            addActor(king);
            addActor(queen);
            addActor(finger);
        }

        // Old actions are cleared so a repeated call does not stack a second forever loop.
        queen.clearActions();
        king.clearActions();
        finger.clearActions();

        // Group transform must be on for scale actions on the queen card to show when it is drawn.
        queen.setTransform(true);
        // One cycle: reset; 1 s with the finger fading in; a 0.4 s press that grabs the queen; 150
        // px right in 0.6 s; 70 px up in 0.28 s; king grab; 110 px more up in 0.44 s; 0.2 s fade;
        // 1 s pause; 0.3 s card fade; 0.5 s pause.
        finger.addAction(Actions.forever(Actions.sequence(
                new RunAction() {
                    @Override
                    public void run() {
                        // Loop start: both grabs are dropped, the cards snap to their start
                        // positions and fade in over 0.1 s.
                        isGrabQueen = false;
                        isGrabKing = false;

                        queen.setPosition(initQueenPos.x, initQueenPos.y);
                        king.setPosition(initKingPos.x, initKingPos.y);

                        queen.addAction(Actions.fadeIn(0.1f));
                        king.addAction(Actions.fadeIn(0.1f));
                    }
                },
                Actions.moveTo(initFingerPos.x, initFingerPos.y),
                Actions.scaleTo(1, 1),
                Actions.parallel(
                        Actions.fadeIn(0.2f),
                        Actions.delay(1)
                ),
                Actions.parallel(
                        Actions.scaleTo(0.8f, 0.8f, 0.4f, Interpolation.fade),
                        new RunAction() {
                            @Override
                            public void run() {
                                // From here act makes the queen card follow the finger, and it
                                // grows to 1.1 after 0.3 s.
                                isGrabQueen = true;

                                queen.addAction(Actions.sequence(
                                        Actions.delay(0.3f),
                                        Actions.scaleTo(1.1f, 1.1f, 0.2f, Interpolation.fade))
                                );
                            }
                        }
                ),
                Actions.moveTo(initFingerPos.x + 150, initFingerPos.y, 150 / velocity, Interpolation.linear),
                Actions.moveTo(initFingerPos.x + 150, initFingerPos.y + kingAddOffset, kingAddOffset / velocity, Interpolation.linear),
                new RunAction() {
                    @Override
                    public void run() {
                        // Grabbed after the finger has risen kingAddOffset, so act's extra -
                        // kingAddOffset puts the king exactly at its start y: a finger y of start
                        // + 70 gives a king y equal to its start, and the king then rises the
                        // remaining 110 px with the finger.
                        isGrabKing = true;
                    }
                },
                Actions.moveTo(initFingerPos.x + 150, initFingerPos.y + moveY,  (moveY - kingAddOffset) / velocity, Interpolation.linear),
                Actions.fadeOut(0.2f),
                new RunAction() {
                    @Override
                    public void run() {
                        // The queen card shrinks back after the finger fades, while the grab flags
                        // stay set until the next loop start.
                        queen.addAction(Actions.scaleTo(1, 1, 0.1f, Interpolation.fade));
                    }
                },

                Actions.delay(1),
                Actions.parallel(
                        Actions.delay(0.3f),
                        new RunAction() {
                            @Override
                            public void run() {
                                queen.addAction(Actions.fadeOut(0.3f));
                                king.addAction(Actions.fadeOut(0.3f));
                            }
                        }
                ),
                Actions.delay(0.5f)
        )));


        setBoxText(TranslationManager.translate("textTutorialBonus"), "", false);
    }

    @Override
    public void fadeOut() {
        super.fadeOut();

        // Reset runs after the parent's fade-out, so the loop stops and the cards and finger are
        // back at their start positions for the next showing.
        resetBonusTutorial();
    }

    private void resetBonusTutorial() {
        // A null queen means the tutorial was never shown, so there is nothing to reset.
        if (queen != null) {
            queen.clearActions();
            king.clearActions();
            finger.clearActions();

            queen.setPosition(initQueenPos.x, initQueenPos.y);
            king.setPosition(initKingPos.x, initKingPos.y);
            finger.setPosition(initFingerPos.x, initFingerPos.y);
            queen.setScale(1);

            isGrabQueen = false;
            isGrabKing = false;
        }
    }

    @Override
    public void act(float delta) {
        // Parent act runs first so the finger's actions have already moved it this frame before
        // the cards copy its position, avoiding a one-frame lag.
        super.act(delta);

        if (isGrabQueen) {
            queen.setPosition(finger.getX() - offsetFingerQueen.x, finger.getY() - offsetFingerQueen.y);
        }
        if (isGrabKing) {
            // Only y follows the finger for the king card; its x stays at its start.
            king.setY(finger.getY() - offsetFingerKing.y - kingAddOffset);
        }
    }
}

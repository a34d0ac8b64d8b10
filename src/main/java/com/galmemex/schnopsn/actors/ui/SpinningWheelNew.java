/*
 * A wheel-of-fortune actor shown over a dark backdrop that closes it when tapped. It builds a
 * rotating group of per-slice icons, labels, tickets and special markers over a wheel image, plus
 * a side panel with a spin button and a row of five lights, and it starts hidden. A spin starts
 * from the button, a tap or a circular fling on the wheel. startSpin picks a random landing slice
 * and runs a three-phase rotation with overshoot, while act ticks the pointer at each slice
 * boundary it passes. When the rotation ends, wheelStopped finds the slice under the pointer,
 * reports it to the SpinningWheelListener, plays a credit burst and raises the light level, then
 * after a delay either re-arms the button in spin or ad mode or closes the wheel. The shared flags
 * spinning, allowSpin, blockSpin and waitingForAd decide whether input starts a spin, asks the
 * listener for an ad, or is ignored.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.WheelSegment;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SpinningWheelNew extends SchnopsnActor {

    // ── Asset folder of the wheel graphics
    private static final String ASSETS = "png/ui/wheeloffortune_v2/";

    // ── Spin animation timing: accelerate / coast / decelerate with overshoot
    private static final float ACCEL_TIME_FRAC      = 0.12f;
    private static final float COAST_TIME_FRAC      = 0.38f;
    private static final float ACCEL_ROT_FRAC       = 0.06f;
    private static final float COAST_ROT_FRAC       = 0.566f; // decelRot derived as remaining
    private static final float OVERSHOOT_DEGREES    = 14f;
    private static final float OVERSHOOT_SETTLE_TIME = 0.28f;
    private static final boolean ANIM_THREE_PHASE   = true;
    private static final boolean ANIM_POINTER_BOUNCE = true;
    private static final boolean ANIM_OVERSHOOT     = true;
    private static final boolean ANIM_SCALE_PUNCH   = true;

    // Pointer tick when a segment boundary passes under it
    private static final float POINTER_BOUNCE_DEGREES     = 12f;
    /**
     * The out swing takes 0.6 of this time and the return takes all of it, so one pointer bounce
     * lasts 0.06 + 0.10 = 0.16 seconds.
     */
    private static final float POINTER_BOUNCE_HALF_PERIOD = 0.10f;

    // Manual swipe tuning
    private static final float MIN_SWIPE_VELOCITY   = 200f;
    private static final float MIN_SWIPE_ARC_DEGREES = 10f;  // min circular motion of a swipe
    /**
     * Fling speed at which onSwipeSpin reaches the most extra turns and the shortest duration;
     * faster flings are clamped to it.
     */
    private static final float MAX_SPIN_VELOCITY     = 2000f;
    private static final float MIN_SPIN_DURATION     = 2.5f;
    private static final float MAX_SPIN_DURATION     = 6.5f;
    private static final int   MIN_SPIN_ROTATIONS    = 2;    // slow swipe: fewer extra loops
    private static final int   MAX_SPIN_ROTATIONS    = 7;    // fast swipe: more extra loops
    /**
     * Used by the spin button and by taps on the wheel; swipes compute their own duration instead.
     */
    private static final float DEFAULT_SPIN_DURATION  = 5f;
    private static final int   DEFAULT_SPIN_ROTATIONS = 4;

    // Scale punch
    private static final float SCALE_PUNCH_AMOUNT   = 1.06f;
    private static final float SCALE_PUNCH_IN_TIME  = 0.10f;
    private static final float SCALE_PUNCH_OUT_TIME = 0.14f;

    // Placement tweaks
    private static final float WHEEL_OFFSET_Y          = 68f;
    private static final float WHEEL_IMG_SCALE         = 1.82f; // wheel/border/pointer upscale from source assets
    private static final float BUTTONS_PANEL_OFFSET_X  = 30f;
    private static final float BUTTONS_PANEL_SCALE     = 2.0f;
    private static final float SEGMENT_ICON_SCALE      = 0.82f;
    private static final float SEGMENT_CREDIT_ICON_SCALE = 0.92f;
    private static final float SEGMENT_BORDER_SCALE    = 1.8f;
    private static final float SEGMENT_TICKET_SCALE    = 0.74f;
    private static final float SPECIAL_SEGMENT_OVERLAY_SCALE = 1.82f;
    /**
     * Rotating container for the wheel image and every per-slice decoration, so turning this group
     * is what spins the wheel. Only resetWheel and the constructor set it back to OFFSET_ANGLE;
     * otherwise each spin adds its travel to the rotation.
     */
    private final Group wheelGroup;
    private final Image wheelImage;
    private final Image outerBorder;
    /**
     * Added to this actor rather than to wheelGroup, so it stays fixed while the wheel turns; only
     * triggerPointerTick rotates it, and stopPointerBounce sets it back to zero.
     */
    private final Image pointer;
    private final Image premiumButtonOverlay;
    /**
     * initializeSegmentIcons fills the five per-slice lists in step, one entry per slice at the
     * same index, and updateSegmentTexts reads them by that shared index.
     */
    private final List<Image> segmentIcons = new ArrayList<>();
    private final List<Image> segmentSpecialBorders = new ArrayList<>();
    private final List<Image> segmentTicketImages = new ArrayList<>();
    private final List<Image> segmentSpecialOverlays = new ArrayList<>();
    private final List<SchnopsnLabel> segmentLabels = new ArrayList<>();
    /**
     * Credit amount per slice in wheel order; after setSegmentValues or setTypedSegments its
     * length matches the number of built slices, padded with zeros or trimmed.
     */
    private List<Integer> segmentValues;
    /**
     * Set by setTypedSegments and cleared by setSegmentValues; when non-null, wheelStopped and
     * updateSegmentTexts use it instead of the plain values for the indices it covers.
     */
    private List<WheelSegment> typedSegments;
    /**
     * Random slice offset chosen by startSpin, in 0..n-1; the spin turns the wheel by this many
     * slices plus whole turns.
     */
    private int pointsAtSegment = 0;
    /**
     * Index of the slice under the pointer, kept across spins; wheelStopped derives the next index
     * from it, and resetWheel sets it back to 1 together with the wheel rotation.
     */
    private int currentSegment = 1;
    /**
     * True from startSpin until the task scheduled by wheelStopped finishes; while it is set,
     * taps, swipes, the button and the backdrop close tap are all ignored.
     */
    private boolean spinning = false;

    // Pointer bounce tracking
    private float lastTrackedRotation = 0f;
    /**
     * Keeps triggerPointerTick from stacking bounces: set while a bounce sequence runs, cleared by
     * that sequence's last action or by stopPointerBounce.
     */
    private boolean pointerBouncing = false;

    // Spin direction: +1 for counter-clockwise (default), -1 for clockwise
    private int spinDirection = 1;
    /**
     * Extra whole turns for the next spin; the button and a tap set it to DEFAULT_SPIN_ROTATIONS,
     * and a swipe sets it from the fling speed.
     */
    private int spinExtraRotations = 4;

    /**
     * Starts true so that the setDaily(false) call at the end of the constructor sees a change and
     * applies it.
     */
    private boolean daily = true;
    List<Image> lights = new ArrayList<>();
    Button redButton;
    /**
     * Spins since the wheel was last faded in or since the last fifth spin, 0..5; the first
     * lightLevel lights are shown lit, and reaching 5 closes the wheel after that spin.
     */
    int lightLevel = 0;

    public int getLightLevel() {
        return lightLevel;
    }
    /**
     * When false, the button, a tap or a swipe calls the listener's adClicked instead of spinning;
     * spinButton, spinButtonPremium and setDaily change it.
     */
    boolean allowSpin = true;
    /**
     * Set between beginSpecialOfferWait and endSpecialOfferWait; startSpin and beginAdWait refuse
     * to run while it is set.
     */
    private boolean blockSpin = false;
    private Timer.Task specialOfferWaitTimeout;
    /**
     * True between beginAdWait and endAdWait; the timeout task checks it, so a wait that has
     * already ended is not ended again.
     */
    private boolean waitingForAd = false;
    private Timer.Task adWaitTimeout;
    private Image adWaitSpinner; // overlay spinner shown on the spin button while waiting for an ad
    /**
     * Longest time the ad-wait spinner stays up before the timeout task calls endAdWait.
     */
    private static final float AD_WAIT_TIMEOUT_SECONDS = 10f;

    private SpinningWheelListener li;
    /**
     * Resting rotation of wheelGroup and the base angle of slice 0; slice i's decorations sit at i
     * * 360 / n + OFFSET_ANGLE degrees in wheel-local coordinates.
     */
    private static final float OFFSET_ANGLE = 22.5f;
    /**
     * Fly-to target of the credit burst, given in the parent's coordinates; animateCredits
     * subtracts this actor's position to turn it into local coordinates.
     */
    private float animationX = 1300f;
    private float animationY = 100f;
    private float textStageX = -1f;
    private float textStageY = -1f;
    /**
     * Chooses which extra arguments animateCredits passes to PathAnimationAction; the shop case
     * uses values of opposite sign.
     */
    private boolean fromShop;

    /**
     * Builds the whole scene once: slice decorations inside wheelGroup, then glow, wheel, pointer
     * and ring in drawing order, then the button panel and the lights. The slice count is fixed
     * here by segmentValues.size(), and later value updates are padded or trimmed to it. The actor
     * ends up hidden and in ad mode, because setDaily(false) sets allowSpin to false.
     */
    public SpinningWheelNew(GameDelegate gameDelegate, List<Integer> segmentValues, SpinningWheelListener li) {
        super(gameDelegate);

        this.li = li;

        addBlackBackground();
        // Tapping the dark backdrop closes the wheel and notifies the listener, but only when no
        // spin is running, so the wheel cannot be dismissed before wheelStopped and its follow-up
        // task have run.
        blackBg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (spinning) {
                    return; // ignore taps to close while wheel is still moving
                }
                fadeOut();
                SpinningWheelNew.this.li.wheelHidden();
            }
        });

        enableFontCacheDraw();

        this.segmentValues = segmentValues;

        wheelGroup = new Group();
        wheelImage = getAssetManager().getImage(ASSETS + "wheel");
        // The image's size is scaled rather than the actor's scale, so the positions that
        // initializeSegmentIcons computes from getWidth use the enlarged size.
        wheelImage.setSize(wheelImage.getWidth() * WHEEL_IMG_SCALE, wheelImage.getHeight() * WHEEL_IMG_SCALE);
        outerBorder = getAssetManager().getImage(ASSETS + "ring");
        outerBorder.setSize(outerBorder.getWidth() * WHEEL_IMG_SCALE, outerBorder.getHeight() * WHEEL_IMG_SCALE);
        pointer = getAssetManager().getImage(ASSETS + "pointer");
        pointer.setSize(pointer.getWidth() * WHEEL_IMG_SCALE, pointer.getHeight() * WHEEL_IMG_SCALE);

        wheelImage.setOrigin(Align.center);
        // The group takes the wheel image's size, so the group centre is the wheel centre and
        // rotation about Align.center turns the wheel in place.
        wheelGroup.setSize(wheelImage.getWidth(), wheelImage.getHeight());
        wheelGroup.setOrigin(Align.center);
        wheelImage.setPosition(0, 0);
        wheelGroup.addActor(wheelImage);

        // Add segment icons using polar placement on the wheel
        initializeSegmentIcons();

        // Glow behind the wheel, centered on the wheel center (0, WHEEL_OFFSET_Y).
        // Touchable.disabled ensures the glow never steals wheel taps from wheelGroup.
        com.galmemex.schnopsn.actors.ui.GlowEffect wheelGlow =
                new com.galmemex.schnopsn.actors.ui.GlowEffect(gameDelegate, 1.96f);
        wheelGlow.setRaysAlpha(0.40f);
        wheelGlow.setStarsAlpha(0.80f);
        wheelGlow.centerOn(0, WHEEL_OFFSET_Y);
        wheelGlow.setTouchable(Touchable.disabled);
        addActor(wheelGlow);

        // Centres the group on (0, WHEEL_OFFSET_Y) in this actor's coordinates; the pointer and
        // the ring below are centred on the same point.
        wheelGroup.setPosition(-wheelGroup.getWidth() / 2, -wheelGroup.getHeight() / 2 + WHEEL_OFFSET_Y);
        // wheelGroup and outerBorder each get their own listener instance, because the listener
        // keeps per-gesture state. Each one measures angles from its own actor's centre, and both
        // centres are the shared wheel centre.
        wheelGroup.addListener(createWheelSwipeListener());
        addActor(wheelGroup);

        pointer.setOrigin(Align.center);
        pointer.setPosition(-pointer.getWidth() / 2, -pointer.getHeight() / 2 + WHEEL_OFFSET_Y);
        addActor(pointer);

        outerBorder.setOrigin(Align.center);
        outerBorder.setPosition(-outerBorder.getWidth() / 2, -outerBorder.getHeight() / 2 + WHEEL_OFFSET_Y);
        outerBorder.addListener(createWheelSwipeListener());
        // Added after the pointer, so the ring is drawn over both the wheel and the pointer, and
        // swipes that start on the ring also spin the wheel.
        addActor(outerBorder);

        // Buttons panel: background + spin button + 5 lights, positioned to the right of the wheel
        Image buttonsBg = getAssetManager().getImage(ASSETS + "buttons_bg");
        buttonsBg.setSize(buttonsBg.getWidth() * BUTTONS_PANEL_SCALE, buttonsBg.getHeight() * BUTTONS_PANEL_SCALE);
        // The panel starts BUTTONS_PANEL_OFFSET_X to the right of the ring's right edge and is
        // centred vertically on the wheel centre.
        float panelX = outerBorder.getWidth() / 2f + BUTTONS_PANEL_OFFSET_X;
        float panelY = WHEEL_OFFSET_Y - buttonsBg.getHeight() / 2f;
        buttonsBg.setPosition(panelX, panelY);
        addActor(buttonsBg);

        // Spin button positioned in upper portion of the panel
        redButton = gameDelegate.getAssetManager().getButton(ASSETS + "rbspin", ASSETS + "rbspin_pressed");
        // The button width becomes three quarters of the panel width, and the height follows the
        // asset's aspect ratio; the button is centred horizontally and placed with its centre at
        // 62% of the panel height.
        float btnAspect = redButton.getWidth() / redButton.getHeight();
        redButton.setWidth(buttonsBg.getWidth() * 0.75f);
        redButton.setHeight(redButton.getWidth() / btnAspect);
        redButton.setPosition(panelX + (buttonsBg.getWidth() - redButton.getWidth()) / 2f,
                panelY + buttonsBg.getHeight() * 0.62f - redButton.getHeight() / 2f);
        // Same rules as a tap on the wheel: ignored while spinning; otherwise it uses the default
        // direction and turns, then either requests an ad or spins for DEFAULT_SPIN_DURATION.
        redButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (spinning) {
                    return; // wheel is still moving; wait for it to stop
                }
                // Button always spins in the default direction
                spinDirection = 1;
                spinExtraRotations = DEFAULT_SPIN_ROTATIONS;
                if (allowSpin == false) {
                    li.adClicked();
                } else {
                    startSpin(DEFAULT_SPIN_DURATION);
                }
            }
        });
        addActor(redButton);
        Drawable spinButtonDrawable = getAssetManager().getDrawable(ASSETS + "rbspin");
        Drawable premiumOverlayDrawable = getAssetManager().getDrawable(ASSETS + "button_premium_overlay");
        premiumButtonOverlay = new Image(premiumOverlayDrawable);
        // The overlay is scaled by the same factor the button got from its drawable: a 100-wide
        // drawable shown 150 wide gives 1.5, so a 60 by 40 overlay becomes 90 by 60. Without a
        // usable button drawable width, the overlay keeps its own size.
        if (premiumOverlayDrawable != null && spinButtonDrawable != null && spinButtonDrawable.getMinWidth() > 0) {
            float buttonScale = redButton.getWidth() / spinButtonDrawable.getMinWidth();
            premiumButtonOverlay.setSize(premiumOverlayDrawable.getMinWidth() * buttonScale,
                    premiumOverlayDrawable.getMinHeight() * buttonScale);
        } else if (premiumOverlayDrawable != null) {
            premiumButtonOverlay.setSize(premiumOverlayDrawable.getMinWidth(), premiumOverlayDrawable.getMinHeight());
        }
        premiumButtonOverlay.setOrigin(Align.center);
        // Centred on the button; Touchable.disabled keeps the overlay from taking the button's
        // clicks.
        premiumButtonOverlay.setPosition(redButton.getX() + (redButton.getWidth() - premiumButtonOverlay.getWidth()) / 2f,
                redButton.getY() + (redButton.getHeight() - premiumButtonOverlay.getHeight()) / 2f);
        premiumButtonOverlay.setTouchable(Touchable.disabled);
        premiumButtonOverlay.setVisible(false);
        addActor(premiumButtonOverlay);
        // Applies the initial allowSpin of true to the button look; the setDaily(false) call
        // further down then switches it to the ad look.
        spinButton(allowSpin);

        // 5 lights in a row below the button
        Image firstLight = getAssetManager().getImage(ASSETS + "lightbig_off");
        float lightsStep = firstLight.getWidth() * 0.62f; // tighter pitch for a compact row
        // The lights overlap because the step is smaller than a light's width. With a 50-wide
        // light the step is 31 and the row is 50 + 4 * 31 = 174 wide, centred in the panel with
        // its centre at 20% of the panel height.
        float lightsRowWidth = firstLight.getWidth() + 4f * lightsStep;
        float lightsStartX = panelX + (buttonsBg.getWidth() - lightsRowWidth) / 2f;
        float lightsY = panelY + buttonsBg.getHeight() * 0.20f - firstLight.getHeight() / 2f;

        firstLight.setOrigin(Align.center);
        firstLight.setPosition(lightsStartX, lightsY);
        addActor(firstLight);
        lights.add(firstLight);
        // Four more lights make five in total, matching the spin count of 5 at which wheelStopped
        // closes the wheel.
        for (int i = 1; i < 5; i++) {
            Image light = getAssetManager().getImage(ASSETS + "lightbig_off");
            light.setOrigin(Align.center);
            light.setPosition(lightsStartX + i * lightsStep, lightsY);
            addActor(light);
            lights.add(light);
        }

        // The wheel rests at OFFSET_ANGLE, the same value resetWheel restores.
        wheelGroup.setRotation(OFFSET_ANGLE);
        daily = true;
        setDaily(false);

        // Hidden until shown; startSpin returns early while the actor is not visible.
        setVisible(false);
    }

    public void setHeadingText() {
    }

    /**
     * Lights 0..b-1 get the lit drawable and the rest get the unlit one; a b of 0 or less turns
     * all of them off, and 5 or more turns all of them on.
     */
    public void makelightLevel(int b) {
        for (int i = 0; i < lights.size(); i++) {
            boolean bOn = i < b;

            Image light = lights.get(i);
            if (bOn) {
                light.setDrawable(getAssetManager().getDrawable(ASSETS + "lightbig_on"));
            } else {
                light.setDrawable(getAssetManager().getDrawable(ASSETS + "lightbig_off"));
            }
        }
    }

    /**
     * Turns a fling into a spin. The turning sense comes from the angle swept during the drag.
     * When that angle is under MIN_SWIPE_ARC_DEGREES, it comes instead from the sign of the cross
     * product of the last touch offset and the fling velocity. A fling with no turning component
     * is dropped, and the fling speed sets both the extra turns and the duration.
     */
    private void onSwipeSpin(float velocityX, float velocityY, float accumulatedSwipeAngle,
                             float lastRelX, float lastRelY) {
        if (spinning) {
            return;
        }

        // Example: a velocity of (600, 800) has magnitude 1000, which passes the 200 minimum.
        float velMag = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        if (velMag < MIN_SWIPE_VELOCITY) {
            return;
        }

        float signedMotion = accumulatedSwipeAngle;
        if (Math.abs(signedMotion) < MIN_SWIPE_ARC_DEGREES) {
            // Fallback for cases where rounded touch coords under-report angular movement.
            // Cross product of position and velocity: positive for counter-clockwise motion.
            signedMotion = lastRelX * velocityY - lastRelY * velocityX;
        }
        if (Math.abs(signedMotion) < 0.001f) {
            return; // true linear fling — no circular motion to read
        }

        // Spin follows the swipe's rotational direction
        spinDirection = (signedMotion > 0f) ? 1 : -1;

        // When spins need an ad, a fling only asks the listener for one and starts no spin.
        if (allowSpin == false) {
            li.adClicked();
            return;
        }

        // Faster fling -> more rotations and a shorter spin runtime.
        float t = Math.min(1f, (velMag - MIN_SWIPE_VELOCITY) / (MAX_SPIN_VELOCITY - MIN_SWIPE_VELOCITY));
        spinExtraRotations = MIN_SPIN_ROTATIONS + Math.round(t * (MAX_SPIN_ROTATIONS - MIN_SPIN_ROTATIONS));
        // Slow swipes stay at MAX duration, fast swipes approach MIN duration.
        float duration = MAX_SPIN_DURATION - t * (MAX_SPIN_DURATION - MIN_SPIN_DURATION);

        startSpin(duration);
    }

    /**
     * Builds a fresh gesture listener that tracks how far a touch sweeps around the centre of the
     * actor it is attached to. pan adds up the angle changes, fling hands the sweep to
     * onSwipeSpin, and tap starts a default spin.
     */
    private ActorGestureListener createWheelSwipeListener() {
        return new ActorGestureListener() {
            private float lastAngleDeg;
            private float accumulatedAngleDeg;
            private float lastRelX;
            private float lastRelY;
            private boolean tracking;

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Offsets are taken from the actor's centre, so the atan2 angle is measured around
                // the wheel centre.
                float relX = x - event.getListenerActor().getWidth() / 2f;
                float relY = y - event.getListenerActor().getHeight() / 2f;
                lastRelX = relX;
                lastRelY = relY;
                lastAngleDeg = getAngleDegrees(relX, relY);
                // Each new touch starts a fresh sweep at zero.
                accumulatedAngleDeg = 0f;
                tracking = true;
                super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                // Pan events count only between touchDown and the end of the gesture, which fling
                // and touchUp mark by clearing tracking.
                if (!tracking) {
                    return;
                }
                float relX = x - event.getListenerActor().getWidth() / 2f;
                float relY = y - event.getListenerActor().getHeight() / 2f;
                float angleDeg = getAngleDegrees(relX, relY);
                // Wrapping each step into (-180, 180] keeps a move across the atan2 seam from
                // counting as almost a full turn: going from 170 to -170 degrees adds +20, not
                // -340.
                accumulatedAngleDeg += normalizeAngleDelta(angleDeg - lastAngleDeg);
                lastAngleDeg = angleDeg;
                lastRelX = relX;
                lastRelY = relY;
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                onSwipeSpin(velocityX, velocityY, accumulatedAngleDeg, lastRelX, lastRelY);
                tracking = false;
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if (spinning) {
                    return;
                }
                // Tap always spins in the default direction
                spinDirection = 1;
                spinExtraRotations = DEFAULT_SPIN_ROTATIONS;
                if (allowSpin == false) {
                    li.adClicked();
                } else {
                    startSpin(DEFAULT_SPIN_DURATION);
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                tracking = false;
                super.touchUp(event, x, y, pointer, button);
            }
        };
    }

    /**
     * Angle of the point (x, y) around the origin, in degrees from -180 to 180, counter-clockwise
     * from the positive x axis.
     */
    private float getAngleDegrees(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Brings an angle difference into (-180, 180]; for example -190 becomes 170 and 200 becomes
     * -160.
     */
    private float normalizeAngleDelta(float deltaDeg) {
        while (deltaDeg <= -180f) {
            deltaDeg += 360f;
        }
        while (deltaDeg > 180f) {
            deltaDeg -= 360f;
        }
        return deltaDeg;
    }

    /**
     * Starts a spin lasting about duractionSec seconds. It does nothing while hidden, while
     * already spinning, or while blocked for a special offer. It locks the button, picks a random
     * landing slice, and queues the scale punch and the rotation sequence on wheelGroup. These two
     * actions run side by side, and the last step of the rotation calls wheelStopped.
     */
    public void startSpin(float duractionSec) {
        if (!isVisible()) {
            return;
        }
        if (spinning) {
            return;
        }
        if (blockSpin) {
            return;
        }

        JSONObject logData = new JSONObject();
        logData.put("lightLevel", lightLevel);
        logData.put("daily", daily);
        logData.put("segments", (Object) segmentValues);
        SchnopsnLog.logScreen("SPIN_WHEEL", logData);

        spinning = true;
        spinButtonLocked();
        // Uniform pick of the landing offset in 0..n-1.
        pointsAtSegment = (int) (Math.random() * segmentValues.size());

        // Extra full spins + segment offset so the wheel lands on the chosen slice.
        // The landing angle is the same in both directions; only the path differs.
        float segmentAngle = pointsAtSegment * (360f / segmentValues.size());
        // Both directions end on the same angle modulo 360. With 8 slices, offset 3 and 4 extra
        // turns, segmentAngle is 135: counter-clockwise travel is 1440 + 135 = 1575, and clockwise
        // travel is -(5 * 360 - 135) = -1665. Both equal 135 modulo 360.
        float totalRotation;
        if (spinDirection > 0) {
            // Counter-clockwise: travel positive
            totalRotation = spinExtraRotations * 360f + segmentAngle;
        } else {
            // Clockwise: travel negative over (N+1) turns, ending on the same angle
            totalRotation = -((spinExtraRotations + 1) * 360f - segmentAngle);
        }

        // Scale punch on spin start
        wheelGroup.addAction(Actions.sequence(
                Actions.scaleTo(SCALE_PUNCH_AMOUNT, SCALE_PUNCH_AMOUNT, SCALE_PUNCH_IN_TIME, Interpolation.pow2Out),
                Actions.scaleTo(1f, 1f, SCALE_PUNCH_OUT_TIME, Interpolation.pow2In)
        ));

        // Reset pointer tracking
        startPointerBounce();

        // Spin in 3 phases:
        //   1) accelerate (pow3In)
        //   2) constant-velocity coast (linear)
        //   3) decelerate (pow2Out) past the landing position by OVERSHOOT_DEGREES,
        //      then snap back (pow3Out) within OVERSHOOT_SETTLE_TIME
        float accelTime = duractionSec * 0.12f;
        // Time split: 12% speeding up, 38% coasting, 50% slowing down; for 5 seconds that is 0.6,
        // 1.9 and 2.5 seconds.
        float coastTime = duractionSec * 0.38f;
        float decelTime = duractionSec * 0.5f;
        // Rotation split: 6% and 56.6% of the travel, with the rest left to the slowing phase so
        // the three always add up to exactly totalRotation. For 1575 degrees that is 94.5, 891.45
        // and 589.05.
        float accelRot = totalRotation * 0.06f;
        float coastRot = totalRotation * 0.566f;
        float decelRot = totalRotation - accelRot - coastRot;

        // The slowing step runs OVERSHOOT_DEGREES past the target in the spin direction, and the
        // settle step turns back by the same amount, so the net rotation stays totalRotation. The
        // slowing step gets decelTime minus the settle time; at the shortest swipe duration of 2.5
        // seconds that is 1.25 - 0.28 = 0.97 seconds.
        float overshootRot = spinDirection * OVERSHOOT_DEGREES;
        wheelGroup.addAction(Actions.sequence(
                Actions.rotateBy(accelRot, accelTime, Interpolation.pow3In),
                Actions.rotateBy(coastRot, coastTime, Interpolation.linear),
                Actions.rotateBy(decelRot + overshootRot, decelTime - OVERSHOOT_SETTLE_TIME, Interpolation.pow2Out),
                Actions.rotateBy(-overshootRot, OVERSHOOT_SETTLE_TIME, Interpolation.pow3Out),
                Actions.run(this::wheelStopped)
        ));
    }

    /**
     * Called at spin start so that act compares against the current rotation rather than a value
     * left over from an earlier spin, and no tick fires on the first frame.
     */
    private void startPointerBounce() {
        pointerBouncing = false;
        lastTrackedRotation = wheelGroup.getRotation();
    }

    /**
     * Deflects the pointer POINTER_BOUNCE_DEGREES in the spin direction and back again. Boundaries
     * crossed while a bounce is still running are skipped, so at most one tick starts per bounce
     * period.
     */
    private void triggerPointerTick() {
        if (pointerBouncing) {
            return;
        }
        pointerBouncing = true;
        float deflect = spinDirection * POINTER_BOUNCE_DEGREES;
        pointer.addAction(Actions.sequence(
                Actions.rotateBy(deflect, POINTER_BOUNCE_HALF_PERIOD * 0.6f, Interpolation.pow2Out),
                Actions.rotateBy(-deflect, POINTER_BOUNCE_HALF_PERIOD, Interpolation.pow2In),
                Actions.run(() -> pointerBouncing = false)
        ));
    }

    /**
     * Clears any running bounce and sets the pointer back to zero, so an interrupted bounce cannot
     * leave it tilted after the wheel stops.
     */
    private void stopPointerBounce() {
        pointer.clearActions();
        pointer.setRotation(0f);
        pointerBouncing = false;
    }

    /**
     * Ticks the pointer whenever the wheel rotation enters a new slice-sized band. Bands are
     * counted with floor over the unwrapped rotation, so clockwise spins with negative rotation
     * work too. With 8 slices of 45 degrees, going from 44 to 46 moves from band 0 to band 1, and
     * going from 1 to -1 moves from band 0 to band -1.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (spinning && segmentValues != null && !segmentValues.isEmpty()) {
            float currentRot = wheelGroup.getRotation();
            float segmentSize = 360f / segmentValues.size();
            int lastSeg = (int) Math.floor(lastTrackedRotation / segmentSize);
            int currSeg = (int) Math.floor(currentRot / segmentSize);
            if (currSeg != lastSeg) {
                triggerPointerTick();
            }
            lastTrackedRotation = currentRot;
        }
    }

    /**
     * Plays the reward effect. A panel with sunray, stars and a big coin pops up above the pointer
     * and then flies to (animationX, animationY). A "+credits" caption sits below the wheel for
     * 2.5 seconds, and three smaller coins follow the panel to the same target on staggered
     * timers. Each piece removes itself when its sequence ends.
     */
    private void animateCredits(int credits) {
        // Shifting by this actor's position puts the target, for an unscaled and unrotated actor,
        // into the local coordinates that rewardGroup and the trail coins use.
        final float xTarget = -this.getX() + animationX; // actor x & y are at the lower left, not center
        final float yTarget = -this.getY() + animationY;

        // Burst origin just above the pointer
        float burstCenterX = pointer.getX() + pointer.getWidth() / 2f;
        // 75 units above the pointer's top edge; the panel and the trail coins are centred on this
        // point.
        float burstCenterY = pointer.getY() + pointer.getHeight() + 75f;
        float panelWidth = 340f;
        float panelHeight = 230f;

        Group rewardGroup = new Group();
        rewardGroup.setSize(panelWidth, panelHeight);
        // Transform must be on for the group's scale to apply to its children.
        rewardGroup.setTransform(true);
        rewardGroup.setOrigin(Align.center);
        // Starts invisible at 35% scale; the first step of its sequence fades it in and grows it
        // to 1.08.
        rewardGroup.getColor().a = 0f;
        rewardGroup.setScale(0.35f);
        rewardGroup.setPosition(burstCenterX - panelWidth / 2f, burstCenterY - panelHeight / 2f);
        addActor(rewardGroup);

        Image sunray = getAssetManager().getImage("png/ui/effects_sunray");
        sunray.setSize(sunray.getWidth() * 1.05f, sunray.getHeight() * 1.05f);
        sunray.setOrigin(Align.center);
        sunray.setColor(1f, 1f, 1f, 0f);
        sunray.setPosition(panelWidth / 2f - sunray.getWidth() / 2f,
                panelHeight / 2f - sunray.getHeight() / 2f + 8f);
        rewardGroup.addActor(sunray);

        Image stars = getAssetManager().getImage("png/ui/effects_stars");
        stars.setSize(stars.getWidth() * 0.82f, stars.getHeight() * 0.82f);
        stars.setOrigin(Align.center);
        stars.setColor(1f, 1f, 1f, 0f);
        stars.setPosition(panelWidth / 2f - stars.getWidth() / 2f,
                panelHeight / 2f - stars.getHeight() / 2f + 8f);
        rewardGroup.addActor(stars);

        Image coin = getAssetManager().getImage("png/ui/credit");
        coin.setSize(coin.getWidth() * 2.7f, coin.getHeight() * 2.7f);
        coin.setOrigin(Align.center);
        coin.setPosition(panelWidth / 2f - coin.getWidth() / 2f,
                panelHeight / 2f - coin.getHeight() / 2f + 36f);
        rewardGroup.addActor(coin);

        // Turns a quarter turn every 1.8 seconds for as long as the panel exists; the forever
        // actions on the sunray and the stars end when rewardGroup removes itself.
        sunray.addAction(Actions.forever(Actions.rotateBy(90f, 1.8f)));
        sunray.addAction(Actions.sequence(
                Actions.alpha(0f),
                Actions.parallel(
                        Actions.alpha(0.2f, 0.12f, Interpolation.fade),
                        Actions.scaleTo(1.14f, 1.14f, 0.22f, Interpolation.pow3Out)
                ),
                Actions.parallel(
                        Actions.alpha(0.2f, 0.3f, Interpolation.sine),
                        Actions.scaleTo(1.02f, 1.02f, 0.3f, Interpolation.sine)
                )
        ));

        stars.addAction(Actions.sequence(
                Actions.delay(0.05f),
                Actions.parallel(
                        Actions.fadeIn(0.1f, Interpolation.fade),
                        Actions.scaleTo(0.92f, 0.92f, 0.22f, Interpolation.pow2Out)
                ),
                Actions.forever(Actions.sequence(
                        Actions.parallel(
                                Actions.alpha(0.95f, 0.2f, Interpolation.sine),
                                Actions.scaleTo(1.02f, 1.02f, 0.2f, Interpolation.sine)
                        ),
                        Actions.parallel(
                                Actions.alpha(0.7f, 0.28f, Interpolation.sine),
                                Actions.scaleTo(0.9f, 0.9f, 0.28f, Interpolation.sine)
                        )
                ))
        ));

        coin.addAction(Actions.sequence(
                Actions.scaleTo(0.72f, 0.72f),
                Actions.parallel(
                        Actions.scaleTo(1.15f, 1.15f, 0.18f, Interpolation.pow3Out),
                        Actions.rotateBy(10f, 0.12f, Interpolation.sine)
                ),
                Actions.parallel(
                        Actions.scaleTo(1f, 1f, 0.16f, Interpolation.pow2In),
                        Actions.rotateTo(0f, 0.16f, Interpolation.sine)
                )
        ));
        // Timeline: pop up and rise 24 over 0.16 s, settle and drop 10 over 0.16 s, hold for 0.28
        // s, then fly to the target in 0.95 s while shrinking to 0.62 from 0.65 s and fading out
        // from 0.8 s, then remove the group. About 1.55 s in all.
        rewardGroup.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.fadeIn(0.1f, Interpolation.fade),
                        Actions.scaleTo(1.08f, 1.08f, 0.16f, Interpolation.pow3Out),
                        Actions.moveBy(0f, 24f, 0.16f, Interpolation.pow2Out)
                ),
                Actions.parallel(
                        Actions.scaleTo(1f, 1f, 0.16f, Interpolation.sine),
                        Actions.moveBy(0f, -10f, 0.16f, Interpolation.sine)
                ),
                Actions.delay(0.28f),
                Actions.parallel(
                        new PathAnimationAction(
                                rewardGroup.getX() + rewardGroup.getWidth() / 2f,
                                rewardGroup.getY() + rewardGroup.getHeight() / 2f,
                                xTarget,
                                yTarget,
                                fromShop ? 700f : -1000f,
                                fromShop ? -900f : 700f,
                                0.95f,
                                Interpolation.pow2In
                        ),
                        Actions.sequence(Actions.delay(0.65f), Actions.scaleTo(0.62f, 0.62f, 0.3f, Interpolation.pow2In)),
                        Actions.sequence(Actions.delay(0.8f), Actions.fadeOut(0.15f, Interpolation.fade))
                ),
                Actions.run(rewardGroup::remove)
        ));

        // Caption group with "+credits" above a "CREDITS" line, both 220 wide; transform stays off
        // because the group is never scaled or rotated.
        Group textGroup = new Group();
        textGroup.setTransform(false);
        SchnopsnLabel creditLabel = getAssetManager().getBigLabelBlackShadowYellowText();
        creditLabel.setText("+" + credits);
        creditLabel.setWidth(220f);
        creditLabel.setHeight(72f);
        creditLabel.setAlignment(Align.center);
        creditLabel.setPosition(0f, 38f);
        textGroup.addActor(creditLabel);

        SchnopsnLabel captionLabel = getAssetManager().getSmallLabelBlackShadowWhiteText();
        captionLabel.setText("CREDITS");
        captionLabel.setWidth(220f);
        captionLabel.setHeight(38f);
        captionLabel.setAlignment(Align.center);
        captionLabel.getColor().a = 0.9f;
        captionLabel.setPosition(0f, 0f);
        textGroup.addActor(captionLabel);

        textGroup.setSize(220f, 110f);
        float wheelRadius = wheelGroup.getWidth() / 2f;
        // Placed half a radius to the right of the wheel centre and 30 below the wheel's bottom
        // edge.
        textGroup.setPosition(wheelRadius * 0.5f, WHEEL_OFFSET_Y - wheelRadius - 30f);
        addActor(textGroup);
        textGroup.addAction(Actions.sequence(
                Actions.delay(2.5f),
                Actions.run(textGroup::remove)
        ));

        // Three trail coins start 0.10, 0.17 and 0.24 seconds after the burst through Timer tasks.
        // Coin i is offset (i - 1) * 16 sideways and i * 14 down, starts at scale 0.55 + 0.08 i,
        // grows to 0.92 + 0.05 i, and flies for 0.82 + 0.08 i seconds: 0.82, 0.90 and 0.98.
        for (int i = 0; i < 3; i++) {
            // Copied into a final local so that each task sees its own index.
            final int particleIndex = i;
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    Image trailCoin = getAssetManager().getImage("png/ui/credit");
                    trailCoin.setSize(trailCoin.getWidth() * 0.78f, trailCoin.getHeight() * 0.78f);
                    trailCoin.setOrigin(Align.center);
                    trailCoin.getColor().a = 0f;

                    Group trailGroup = new Group();
                    trailGroup.setSize(trailCoin.getWidth(), trailCoin.getHeight());
                    trailGroup.setTransform(true);
                    trailGroup.setOrigin(Align.center);
                    trailGroup.addActor(trailCoin);
                    trailCoin.setPosition(0f, 0f);
                    trailGroup.setPosition(burstCenterX - trailGroup.getWidth() / 2f + (particleIndex - 1) * 16f,
                            burstCenterY - trailGroup.getHeight() / 2f - particleIndex * 14f);
                    trailGroup.setScale(0.55f + particleIndex * 0.08f);
                    trailGroup.getColor().a = 0f;
                    addActor(trailGroup);

                    // Each trail coin fades out from 0.45 s into its flight and spins 180 + 70 i
                    // degrees before it removes itself.
                    trailGroup.addAction(Actions.sequence(
                            Actions.parallel(
                                    Actions.fadeIn(0.08f, Interpolation.fade),
                                    Actions.scaleTo(0.92f + particleIndex * 0.05f, 0.92f + particleIndex * 0.05f, 0.12f, Interpolation.pow2Out)
                            ),
                            Actions.parallel(
                                    new PathAnimationAction(
                                            trailGroup.getX() + trailGroup.getWidth() / 2f,
                                            trailGroup.getY() + trailGroup.getHeight() / 2f,
                                            xTarget,
                                            yTarget,
                                            fromShop ? 500f + particleIndex * 80f : -650f - particleIndex * 70f,
                                            fromShop ? -600f - particleIndex * 120f : 500f + particleIndex * 120f,
                                            0.82f + particleIndex * 0.08f,
                                            Interpolation.pow2In
                                    ),
                                    Actions.rotateBy(180f + particleIndex * 70f, 0.9f, Interpolation.sine),
                                    Actions.sequence(Actions.delay(0.45f), Actions.fadeOut(0.30f, Interpolation.fade))
                            ),
                            Actions.run(trailGroup::remove)
                    ));
                }
            }, 0.10f + i * 0.07f);
        }
    }

    /**
     * Runs as the last action of the spin. It finds the slice now under the pointer, reports it to
     * the listener, starts the credit effect for credit slices, raises the light level and
     * schedules the end of the spin; spinning stays true until that scheduled task runs.
     */
    private void wheelStopped() {
        // Ensure pointer is at rest once animation ends
        stopPointerBounce();

        // Segment now under the pointer, derived from the previous one and the chosen offset
        currentSegment = (currentSegment - pointsAtSegment) % segmentValues.size();
        // The new index is the old one minus the chosen offset. Java's % keeps the sign of its
        // left side, so a negative result is wrapped: with 8 slices, previous index 1 and offset
        // 3, (1 - 3) % 8 = -2, which becomes 8 - 2 = 6.
        if (currentSegment < 0) {
            currentSegment = segmentValues.size() + currentSegment;
        }

        // Check if we have typed segments
        WheelSegment hitSegment = null;
        SchnopsnLog.i("WHEEL_DEBUG: wheelStopped currentSegment=" + currentSegment + " typedSegments=" + (typedSegments != null ? typedSegments.size() : "null") + " segmentValues=" + segmentValues);
        // Typed data is used when it covers this index; otherwise the plain value is reported
        // through segmentHit.
        if (typedSegments != null && currentSegment < typedSegments.size()) {
            hitSegment = typedSegments.get(currentSegment);
            SchnopsnLog.i("WHEEL_DEBUG: Hit TYPED segment: " + hitSegment);
            li.typedSegmentHit(currentSegment, hitSegment);
        } else {
            SchnopsnLog.i("WHEEL_DEBUG: Hit PLAIN segment: " + segmentValues.get(currentSegment));
            li.segmentHit(currentSegment, segmentValues.get(currentSegment));
        }

        lightLevel++;

        // The fifth spin waits longer before its follow-up task: 2.5 seconds instead of 1.2.
        float interval = 1.2f;

        if(lightLevel>=5){
            interval = 2.5f;
        }

        // Show credit animation for Credit segments
        if (hitSegment != null && hitSegment.isCredit()) {
            // Typed credit slices play the effect with their credit value and plain slices with
            // their value; typed slices of other kinds play none.
            animateCredits(hitSegment.getCreditValue());
        } else if (hitSegment == null) {
            animateCredits(segmentValues.get(currentSegment)); // plain segments
        }

        // Small pause after the animation finishes before allowing the next spin ("lock" effect on the button).
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                // After the fifth spin the counter restarts at 0, and the wheel closes 1.5 seconds
                // later. spinning is cleared only then, so no spin or close tap is accepted in
                // between.
                if(lightLevel>=5){
                    lightLevel = 0;

                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {

                            spinning = false;
                            fadeOut();
                            li.wheelHidden();


                        }
                    }, 1.5f);

                }else{

                    // Otherwise the spin ends here: the lights show the new level and the button
                    // flips mode. A spin made while spins were allowed leaves the button in ad
                    // mode, and one made in ad mode leaves it in spin mode.
                    spinning = false;
                    makelightLevel(lightLevel);

                    spinButton(!allowSpin);

                    // if the spin button can be pressed, nothing to do
                    // if the spin button displays "see ad", check whether an ad is available
                    boolean bReady = true;
                    if (!allowSpin) {
                        // A negative result means no rewarded ad is ready; any value of 0 or above
                        // counts as ready.
                        int ready = InterstitialManager.getInstance().anyRewardedReady();
                        SchnopsnLog.v("Any Rewarded Ready:" + ready);

                        bReady = ready >= 0;
                    }

                    // With no ad to offer, the wheel closes 2.5 seconds later unless something
                    // sets allowSpin again in the meantime, such as adDone or endSpecialOfferWait.
                    if (!bReady) {
                        // no ad to show
                        // after a short delay, close the wheel
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                if (allowSpin) { // if watched ad and wheel spun just in this short time
                                    return;
                                }

                                fadeOut();
                                li.wheelHidden();
                            }
                        }, 2.5f);
                    }

                }

            }
        }, interval);
    }

    /**
     * Assigns icon01..icon04 to the segments in ascending order of their values,
     * spreading the segments as evenly as possible over the icons.
     */
    public static List<String> distributeIcons(List<Integer> segmentValues) {
        // Example with values [5, 50, 10, 20]: four slices get one icon each, and sorted by value
        // the indices are 0, 2, 3, 1, so the result is icon01, icon04, icon02, icon03. An empty
        // list gives an empty result.
        int segmentCount = segmentValues.size();
        List<String> icons = Arrays.asList("icon01", "icon02", "icon03", "icon04");
        int iconRange = icons.size();

        // 1. Pair each value with its original index
        List<Map.Entry<Integer, Integer>> indexedValues = new ArrayList<>();
        for (int i = 0; i < segmentValues.size(); i++) {
            indexedValues.add(new AbstractMap.SimpleEntry<>(segmentValues.get(i), i));
        }

        // Sort by value (smallest first)
        Collections.sort(indexedValues, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                // Collections.sort is stable, so equal values keep their original order and the
                // earlier slice gets the lower icon.
                return o1.getKey() - o2.getKey();
            }
        });

        // 2. Even distribution of segments over the icons
        int[] iconDistribution = new int[iconRange];
        int baseCount = segmentCount / iconRange;
        // The first remainder icons take one extra slice: 10 slices give a base of 2 with
        // remainder 2, so the counts are 3, 3, 2, 2.
        int remainder = segmentCount % iconRange;

        for (int i = 0; i < iconRange; i++) {
            iconDistribution[i] = baseCount + (i < remainder ? 1 : 0);
        }

        // 3. Result keeps the original segment order
        List<String> result = new ArrayList<>(Collections.nCopies(segmentCount, ""));
        // Walks the sorted list once; the counts add up to segmentCount, so each index is read
        // exactly once and each slot in result is filled.
        int currentIndex = 0;

        // 4. Fill icons in sorted value order
        for (int i = 0; i < iconRange; i++) {
            for (int j = 0; j < iconDistribution[i]; j++) {
                Map.Entry<Integer, Integer> entry = indexedValues.get(currentIndex++);
                // Put the icon at the segment's original index
                result.set(entry.getValue(), icons.get(i));
            }
        }

        return result;
    }


    /**
     * Builds five decorations per slice inside wheelGroup, each placed by angle around the wheel
     * centre so they turn with the wheel: a hidden special overlay, a hidden special border, the
     * icon, the value label and a hidden ticket. Radii are proportional to the wheel width: width
     * / 2.88 for the icon and border, / 4.5 for the label and / 4.95 for the ticket.
     */
    private void initializeSegmentIcons() {
        List<String> icons = distributeIcons(segmentValues);

        for (int i = 0; i < segmentValues.size(); i++) {
            // Example with 8 slices: slice 2 sits at 2 * 45 + 22.5 = 112.5 degrees
            // counter-clockwise from the positive x axis.
            float angle = i * (360f / segmentValues.size()) + OFFSET_ANGLE;

            float wCX = wheelImage.getWidth() / 2f;
            float wCY = wheelImage.getHeight() / 2f;
            float iconRadius = wheelImage.getWidth() / 2.88f;
            float iconCX = wCX + (float) Math.cos(Math.toRadians(angle)) * iconRadius;
            float iconCY = wCY + (float) Math.sin(Math.toRadians(angle)) * iconRadius;

            // Overlay marking special segments, hidden by default.
            Image specialOverlay = getAssetManager().getImage("png/ui/wheeloffortune_v2/wheel_special_segment");
            specialOverlay.setSize(
                    specialOverlay.getWidth() * SPECIAL_SEGMENT_OVERLAY_SCALE,
                    specialOverlay.getHeight() * SPECIAL_SEGMENT_OVERLAY_SCALE
            );
            // The overlay rotates about its top-left corner, and the next line puts that corner on
            // the wheel centre, so its rotation swings it around the centre.
            specialOverlay.setOrigin(0f, specialOverlay.getHeight());
            specialOverlay.setPosition(wCX, wCY - specialOverlay.getHeight());
            specialOverlay.setRotation(angle + OFFSET_ANGLE);
            specialOverlay.setVisible(false);
            segmentSpecialOverlays.add(specialOverlay);
            wheelGroup.addActor(specialOverlay);

            // Border decoration centered on the icon position.
            Image border = getAssetManager().getImage(ASSETS + "border_special");
            border.setSize(border.getWidth() * SEGMENT_BORDER_SCALE, border.getHeight() * SEGMENT_BORDER_SCALE);
            border.setOrigin(Align.center);
            border.setPosition(iconCX - border.getWidth() / 2f, iconCY - border.getHeight() / 2f);
            // A rotation of angle + 270, which is angle - 90, turns an upright image so its top
            // points outward along its radius; the icon, label and ticket use the same rotation.
            border.setRotation(angle + 270);
            border.setVisible(false);
            segmentSpecialBorders.add(border);
            wheelGroup.addActor(border);

            // Add icon for this segment
            Image icon = getAssetManager().getImage(ASSETS + icons.get(i));
            // Scale is set instead of size, so centring uses the unscaled width, and the centre
            // origin keeps the scaled icon centred on the same point.
            icon.setScale(SEGMENT_ICON_SCALE);
            icon.setOrigin(Align.center);
            icon.setPosition(iconCX - icon.getWidth() / 2f, iconCY - icon.getHeight() / 2f);
            // Rotate icons to align with their segment.
            icon.setRotation(angle + 270);
            segmentIcons.add(icon);
            wheelGroup.addActor(icon);

            // Position for text label, between icon and center
            float labelRadius = wheelImage.getWidth() / 4.5f;
            float lx = wCX + (float) Math.cos(Math.toRadians(angle)) * labelRadius;
            float ly = wCY + (float) Math.sin(Math.toRadians(angle)) * labelRadius;

            SchnopsnLabel label = getAssetManager().getBigLabelBrownWhiteShadow();
            label.setText(String.valueOf(segmentValues.get(i)));
            label.setWidth(160f);
            label.setHeight(50f);
            label.setAlignment(Align.center);
            label.setRotatable(true);
            label.layout();
            label.setPosition(lx - label.getWidth() / 2f, ly - label.getHeight() / 2f);
            label.setRotation(angle + 270);
            segmentLabels.add(label);
            wheelGroup.addActor(label);

            float ticketRadius = wheelImage.getWidth() / 4.95f;
            float tx = wCX + (float) Math.cos(Math.toRadians(angle)) * ticketRadius;
            float ty = wCY + (float) Math.sin(Math.toRadians(angle)) * ticketRadius;
            Image ticket = getAssetManager().getImage(ASSETS + "ticket");
            ticket.setSize(ticket.getWidth() * SEGMENT_TICKET_SCALE, ticket.getHeight() * SEGMENT_TICKET_SCALE);
            ticket.setOrigin(Align.center);
            ticket.setPosition(tx - ticket.getWidth() / 2f, ty - ticket.getHeight() / 2f);
            ticket.setRotation(angle + 270);
            ticket.setVisible(false);
            segmentTicketImages.add(ticket);
            wheelGroup.addActor(ticket);
        }
    }

    /**
     * Shows the locked look in both button states and stops touches; only spinButton and
     * spinButtonPremium enable touches again.
     */
    public void spinButtonLocked(){
        redButton.getStyle().down = getAssetManager().getDrawable(ASSETS + "b_locked");
        redButton.getStyle().up = getAssetManager().getDrawable(ASSETS + "b_locked");

        redButton.setTouchable(Touchable.disabled);
    }

    /**
     * Sets whether the next press spins (true) or asks for an ad (false), swaps the button
     * drawables to match, hides the premium overlay and enables touches. The drawables are changed
     * in place on the button's style object.
     */
    public void spinButton(boolean bSpin){
        allowSpin = bSpin;
        setPremiumButtonOverlayVisible(false);

        // update right side button look

        if (bSpin) {
            redButton.getStyle().down = getAssetManager().getDrawable(ASSETS + "rbspin_pressed");
            redButton.getStyle().up = getAssetManager().getDrawable(ASSETS + "rbspin");
        } else {
            redButton.getStyle().down = getAssetManager().getDrawable(ASSETS + "rbad_pressed");
            redButton.getStyle().up = getAssetManager().getDrawable(ASSETS + "rbad");
        }

        redButton.setTouchable(Touchable.enabled);
    }

    /**
     * Blocks spinning while a special offer is being prepared: sets blockSpin, locks the button
     * and shows the loading indicator. A 5 second timeout ends the wait if endSpecialOfferWait is
     * not called first, and a repeat call while already blocked does nothing.
     */
    public void beginSpecialOfferWait() {
        if (blockSpin) {
            return;
        }
        blockSpin = true;
        spinButtonLocked();
        addLoading(getWidthH(), getHeightH(), Align.center);
        fadeInLoading();

        if (specialOfferWaitTimeout != null) {
            specialOfferWaitTimeout.cancel();
        }
        specialOfferWaitTimeout = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                endSpecialOfferWait();
            }
        }, 5);
    }

    /**
     * Ends the special offer wait once, whether called directly or by the timeout: cancels the
     * timeout, hides the loading indicator and puts the button in spin mode, which also sets
     * allowSpin to true.
     */
    public void endSpecialOfferWait() {
        if (!blockSpin) {
            return;
        }
        blockSpin = false;
        if (specialOfferWaitTimeout != null) {
            specialOfferWaitTimeout.cancel();
            specialOfferWaitTimeout = null;
        }
        fadeOutLoading();
        spinButton(true);
    }

    /** Spinner overlay on the spin button while waiting for an ad, with timeout. */
    public void beginAdWait() {
        // Ignored while already waiting, or during a special offer wait, which shows its own
        // loading indicator.
        if (waitingForAd || blockSpin) {
            return;
        }
        waitingForAd = true;
        redButton.setTouchable(Touchable.disabled);
        redButton.setColor(0.55f, 0.55f, 0.55f, 1f);
        // The spinner is created once, centred on the button and added on first use, then reused
        // by later waits.
        if (adWaitSpinner == null) {
            adWaitSpinner = getAssetManager().getImage("png/ui/loading");
            adWaitSpinner.setColor(Color.WHITE);
            float s = redButton.getHeight() * 0.7f;
            adWaitSpinner.setSize(s, s);
            adWaitSpinner.setOrigin(s / 2f, s / 2f);
            adWaitSpinner.setTouchable(Touchable.disabled);
            adWaitSpinner.setPosition(
                    redButton.getX() + redButton.getWidth() / 2f,
                    redButton.getY() + redButton.getHeight() / 2f,
                    Align.center);
            addActor(adWaitSpinner);
        }
        // Actions are cleared before the forever rotation is added, so repeated waits do not stack
        // rotations; -360 degrees per second turns it clockwise.
        adWaitSpinner.clearActions();
        adWaitSpinner.addAction(Actions.forever(Actions.rotateBy(-360f, 1f)));
        adWaitSpinner.toFront();
        adWaitSpinner.setVisible(true);
        if (adWaitTimeout != null) {
            adWaitTimeout.cancel();
        }
        adWaitTimeout = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                if (waitingForAd) {
                    SchnopsnLog.logScreen("WHEEL_AD_WAIT_TIMEOUT");
                    endAdWait();
                }
            }
        }, AD_WAIT_TIMEOUT_SECONDS);
    }

    public boolean isWaitingForAd() {
        return waitingForAd;
    }

    /**
     * Ends an ad wait once: cancels the timeout, hides the spinner and restores the button colour.
     * Unless a special offer wait holds the button, it puts the button back in ad mode, so a call
     * after adDone sets allowSpin back to false.
     */
    public void endAdWait() {
        if (!waitingForAd) {
            return;
        }
        waitingForAd = false;
        if (adWaitTimeout != null) {
            adWaitTimeout.cancel();
            adWaitTimeout = null;
        }
        if (adWaitSpinner != null) {
            adWaitSpinner.clearActions();
            adWaitSpinner.setVisible(false);
        }
        redButton.setColor(1f, 1f, 1f, 1f);
        if (!blockSpin) {
            spinButton(false);
        }
    }

    /**
     * Spin mode with the premium overlay brought to the front; the overlay stays visible until the
     * next spinButton call hides it.
     */
    public void spinButtonPremium() {
        allowSpin = true;
        setPremiumButtonOverlayVisible(true);
        redButton.getStyle().down = getAssetManager().getDrawable(ASSETS + "rbspin_pressed");
        redButton.getStyle().up = getAssetManager().getDrawable(ASSETS + "rbspin");
        redButton.setTouchable(Touchable.enabled);
    }

    private void setPremiumButtonOverlayVisible(boolean visible) {
        premiumButtonOverlay.setVisible(visible);
        if (visible) {
            premiumButtonOverlay.toFront();
        }
    }


    /**
     * Puts the wheel back at its resting angle and sets currentSegment to 1, the index
     * wheelStopped counts from at that angle. Icon rotations go back to their build-time values
     * and their tint to white.
     */
    public void resetWheel(){
        wheelGroup.setRotation(OFFSET_ANGLE);
        currentSegment = 1;

        for (int i = 0; i < segmentIcons.size(); i++) {
            Image icon = segmentIcons.get(i);
            icon.setRotation(i * (360f / segmentIcons.size()) + OFFSET_ANGLE + 270);
            icon.setColor(1f, 1f, 1f, 1f);
        }
    }


    /**
     * Called after an ad has been watched: switches the button to spin mode so the next press
     * spins.
     */
    public void adDone(){
        spinButton(true);
    }

    public List<Integer> getSegmentValues() {
        return segmentValues;
    }

    /**
     * Replaces the plain values, drops any typed data and redraws the slices. The copy is padded
     * with zeros or trimmed to the built slice count: with 8 slices, 10 values keep the first 8, 6
     * values get two zeros, and null gives 8 zeros.
     */
    public void setSegmentValues(List<Integer> segmentValues) {
        this.segmentValues = normalizeSegmentValues(segmentValues);
        this.typedSegments = null;
        updateSegmentTexts();
    }

    /**
     * Non-credit slices are stored as 0 in segmentValues, the list that supplies the slice count
     * for startSpin, the logged values and the fallback for indices the typed list does not cover.
     */
    public void setTypedSegments(List<WheelSegment> segments) {
        this.typedSegments = segments;
        this.segmentValues = new ArrayList<>();
        for (WheelSegment seg : segments) {
            segmentValues.add(seg.isCredit() ? seg.getCreditValue() : 0);
        }
        this.segmentValues = normalizeSegmentValues(this.segmentValues);
        updateSegmentTexts();
    }

    /**
     * Each opening ends any leftover ad wait and clears the lights, so the five-spin count starts
     * again from zero.
     */
    @Override
    public void fadeIn() {
        super.fadeIn();

        SchnopsnLog.v("Fade In Wheel");

        endAdWait();

        lightLevel = 0;
        makelightLevel(lightLevel);
    }

    /**
     * Redraws every slice from the current data. slotCount is the smallest of all the list sizes,
     * so no list is read past its end. Typed slices take their icon and label from their type, and
     * plain slices show their value with the icon from distributeIcons.
     */
    public void updateSegmentTexts() {
        List<String> icons = distributeIcons(segmentValues);
        int slotCount = Math.min(segmentValues.size(), segmentIcons.size());
        slotCount = Math.min(slotCount, segmentSpecialBorders.size());
        slotCount = Math.min(slotCount, segmentSpecialOverlays.size());
        slotCount = Math.min(slotCount, segmentTicketImages.size());
        slotCount = Math.min(slotCount, segmentLabels.size());
        slotCount = Math.min(slotCount, icons.size());

        for (int i = 0; i < slotCount; i++) {
            Image img = segmentIcons.get(i);
            Image border = segmentSpecialBorders.get(i);
            Image overlay = segmentSpecialOverlays.get(i);
            Image ticket = segmentTicketImages.get(i);
            SchnopsnLabel lab = segmentLabels.get(i);

            // Special types get the smaller icon scale and show their border and overlay; tourney
            // types show a ticket instead of a label; credit and other types show their label at
            // the credit icon scale.
            if (typedSegments != null && i < typedSegments.size()) {
                WheelSegment seg = typedSegments.get(i);
                boolean special = isSpecialSegment(seg);
                boolean tourney = isTourneySegment(seg);

                img.setDrawable(getWheelIconDrawable(getIconForSegment(seg)));
                img.setScale(special ? SEGMENT_ICON_SCALE : SEGMENT_CREDIT_ICON_SCALE);
                border.setVisible(special);
                overlay.setVisible(special);
                lab.setVisible(!tourney);
                ticket.setVisible(tourney);
                if (!tourney) {
                    String labelText = getLabelForSegment(seg);
                    lab.setText(labelText);
                    applyWheelLabelScale(lab, labelText);
                }
            } else {
                String labelText = String.valueOf(segmentValues.get(i));
                lab.setText(labelText);
                applyWheelLabelScale(lab, labelText);
                lab.setVisible(true);
                ticket.setVisible(false);
                img.setDrawable(getWheelIconDrawable(icons.get(i)));
                img.setScale(SEGMENT_CREDIT_ICON_SCALE);
                border.setVisible(false);
                overlay.setVisible(false);
            }
        }
    }

    /**
     * Returns a copy sized to the built slice count, padded with zeros or trimmed from the end.
     * Before any slice is built, the target count is the list's own size, so the copy comes back
     * unchanged.
     */
    private List<Integer> normalizeSegmentValues(List<Integer> values) {
        List<Integer> normalized = values != null ? new ArrayList<>(values) : new ArrayList<Integer>();
        int expectedSize = segmentIcons.isEmpty() ? normalized.size() : segmentIcons.size();
        while (normalized.size() < expectedSize) {
            normalized.add(0);
        }
        while (normalized.size() > expectedSize && expectedSize > 0) {
            normalized.remove(normalized.size() - 1);
        }
        return normalized;
    }

    /**
     * Text made only of digits keeps full size; other text shrinks to 0.50, or to 0.42 when longer
     * than 8 characters. For example, "250" gives 1.0, "%" gives 0.50 and a 10-letter word gives
     * 0.42.
     */
    private void applyWheelLabelScale(SchnopsnLabel label, String text) {
        boolean numeric = text != null && text.matches("\\d+");
        if (numeric) {
            label.fontScaleWithRatio(1f);
            return;
        }

        if (text != null && text.length() > 8) {
            label.fontScaleWithRatio(0.42f);
        } else {
            label.fontScaleWithRatio(0.50f);
        }
    }

    private boolean isSpecialSegment(WheelSegment seg) {
        switch (seg.getType()) {
            case PREMIUM:
            case TOURNEY_DAILY:
            case TOURNEY_WEEKLY:
            case TOURNEY_MONTHLY:
            case SPECIAL_OFFER:
                return true;
            default:
                return false;
        }
    }

    private boolean isTourneySegment(WheelSegment seg) {
        switch (seg.getType()) {
            case TOURNEY_DAILY:
            case TOURNEY_WEEKLY:
            case TOURNEY_MONTHLY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Names that already start with the png/ prefix are full asset paths, and other names are
     * looked up under the wheel folder. If the lookup throws, the first wheel icon is used
     * instead.
     */
    private Drawable getWheelIconDrawable(String iconName) {
        try {
            if (iconName != null && iconName.startsWith("png/")) {
                return getAssetManager().getDrawable(iconName);
            }
            return getAssetManager().getDrawable(ASSETS + iconName);
        } catch (Exception e) {
            SchnopsnLog.v("Wheel icon missing: " + iconName + ", fallback to icon01");
            return getAssetManager().getDrawable(ASSETS + "icon01");
        }
    }

    private String getLabelForSegment(WheelSegment seg) {
        switch (seg.getType()) {
            case PREMIUM:
                return String.valueOf(seg.getPremiumDays());
            case TOURNEY_DAILY:
                return TranslationManager.translate("wheelTourneyTypeDaily");
            case TOURNEY_WEEKLY:
                return TranslationManager.translate("wheelTourneyTypeWeekly");
            case TOURNEY_MONTHLY:
                return TranslationManager.translate("wheelTourneyTypeMonthly");
            case SPECIAL_OFFER:
                return "%"; // Symbol for special offer
            default:
                return seg.getDisplayLabel();
        }
    }

    /**
     * Fixed icons for premium, tourney and special offer slices; any other type is ranked by its
     * credit value.
     */
    private String getIconForSegment(WheelSegment seg) {
        switch (seg.getType()) {
            case PREMIUM:
                return "png/ui/crown_v2_flat";
            case TOURNEY_DAILY:
                return "png/ui/daily";
            case TOURNEY_WEEKLY:
                return "png/ui/weekly";
            case TOURNEY_MONTHLY:
                return "png/ui/monthly";
            case SPECIAL_OFFER:
                return "png/ui/icon_special_offer";
            default:
                return getIconByCreditRank(seg.getCreditValue());
        }
    }

    /**
     * Absolute thresholds: 5 gives icon01, 10 gives icon02, 25 gives icon03, and 50 or more gives
     * icon04. Plain values use the relative ranking of distributeIcons instead.
     */
    private String getIconByCreditRank(int value) {
        if (value >= 50) {
            return "icon04";
        }
        if (value >= 20) {
            return "icon03";
        }
        if (value >= 10) {
            return "icon02";
        }
        return "icon01";
    }

    public boolean isDaily() {
        return daily;
    }

    public boolean isSpinning() {
        return spinning;
    }

    /**
     * Only a change takes effect. It sets allowSpin to the new flag and updates the button, so a
     * daily wheel can be spun at once and a non-daily one starts in ad mode.
     */
    public void setDaily(boolean daily) {
        if (this.daily != daily) {
            allowSpin = daily;
            this.daily = daily;
            setHeadingText();
            spinButton(allowSpin);
        }
    }

    public float getAnimationX() {
        return animationX;
    }

    public void setAnimationX(float animationX) {
        this.animationX = animationX;
    }

    public float getAnimationY() {
        return animationY;
    }

    public void setAnimationY(float animationY) {
        this.animationY = animationY;
    }

    public boolean isFromShop() {
        return fromShop;
    }

    public void setFromShop(boolean fromShop) {
        this.fromShop = fromShop;
    }

    public void setTextStagePosition(float stageX, float stageY) {
        this.textStageX = stageX;
        this.textStageY = stageY;
    }
}

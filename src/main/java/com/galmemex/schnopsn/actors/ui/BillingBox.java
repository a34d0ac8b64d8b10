/*
 * Shows a scoreboard box for a running match and keeps its history of per-round rows, which are
 * saved to and restored from settings as JSON. update() appends one row per finished round and
 * moves a crown onto the avatar of whichever side has reached 7 rounds won. fadeIn() and show()
 * rebuild the scrollable list from those rows and switch the header between a result view (banner,
 * "+n" badge, reason text) and a plain title view. They scroll to the newest row and, if asked,
 * schedule an automatic fade-out; fadeOut() calls the listener once for a box opened at round end.
 * The external invoke button stays hidden and untouchable from construction until rows first
 * exist, through rendering, recall() or recallArray().
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.BillingBoxRow;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedList;

public class BillingBox extends Box {

    /**
     * Inset applied on every side of the box; content width is box width minus twice this, e.g.
     * 820 - 98 = 722.
     */
    private final float tablePad = 49;
    private String myName;
    private String yourName;
    private final ProfileImage yourImage;
    private final ProfileImage myImage;
    private final SchnopsnScrollPane scrollPane;
    private final Table bummerlTable;
    private final SchnopsnActor myImageGroup;
    private final SchnopsnActor yourImageGroup;
    private final Image crown;

    /**
     * Holds my rounds won from the latest update(), not card points, despite the name.
     */
    private int lastMyScore = 0;
    private int lastYourScore = 0;

    /**
     * Set by show() and used by fadeOut() to fire listener.yes() exactly once for a box shown at
     * round end.
     */
    private boolean roundEnd;

    /**
     * Oldest round first, so the last element is the newest round. It can be swapped for a new
     * list by recall() or recallArray(), which is why most methods check it for null.
     */
    private LinkedList<BillingBoxRow> rows;
    private final InfoBoxListener listener;
    private final Gson gson;
    private final boolean autoFadeOut;
    /**
     * Kept so a pending automatic fade-out can be cancelled when the box is shown again or closed
     * by hand.
     */
    private Action fadeOutSequence;
    private final Button invokeButton;
    /**
     * Touchable state of the invoke button before the constructor sets it to null, restored when
     * the button is enabled.
     */
    private final Touchable buttonTouchable;

    private static final float AVATAR = 70f;
    private static final float ROW_HEIGHT = 112f;
    /**
     * Header heights for the two header modes; the scroll pane gets whatever is left of
     * scrollBaseHeight.
     */
    private static final float HEADER_RESULT = 330f;
    private static final float HEADER_LIST = 170f;

    private static final Color WIN_COLOR = new Color(0.18039216f, 0.49019608f, 0.19607843f, 0.97f);
    private static final Color LOSE_COLOR = new Color(0.6901961f, 0.16470589f, 0.14117648f, 0.97f);
    private static final Color NEUTRAL_COLOR = new Color(0.43137255f, 0.24313726f, 0.10980392f, 0.95f);
    private static final Color BADGE_COLOR = new Color(1f, 0.80784315f, 0.2509804f, 1f);
    private static final Color REASON_BG = new Color(1f, 0.972549f, 0.9098039f, 0.92f);
    private static final Color LATEST_FRAME = new Color(0.8392157f, 0.627451f, 0.15686275f, 1f);

    private final SchnopsnActor headerGroup;
    private final Cell<SchnopsnActor> headerCell;
    private final Cell<SchnopsnScrollPane> scrollCell;
    /**
     * Vertical space shared by the header and the scroll pane; layoutHeader() subtracts the
     * current header height from it.
     */
    private final float scrollBaseHeight;
    private final float rowWidth;

    private final Image resultBanner;
    private final SchnopsnLabel resultLabel;
    private final Image pointsBadge;
    private final SchnopsnLabel pointsLabel;
    private final Image reasonBg;
    private final SchnopsnLabel reasonLabel;
    private final SchnopsnLabel titleLabel;

    private final SchnopsnLabel myNameLabel;
    private final SchnopsnLabel yourNameLabel;

    public BillingBox(GameDelegate gameDelegate, XMPPUser me, XMPPUser you, InfoBoxListener listener, boolean autoFadeOut, Button invokeButton) {
        super(gameDelegate, 820f, 1050f, Globals.BOX_ROUND);
        addCancel();

        this.autoFadeOut = autoFadeOut;
        this.invokeButton = invokeButton;

        Table billingTable = new Table();
        billingTable.setSize(getWidth() - 2 * tablePad, getHeight() - 2 * tablePad);

        float width = getWidth() - 2 * tablePad;

        rows = new LinkedList<>();
        gson = new Gson();

        this.listener = listener;

        rowWidth = getWidth() - 2 * tablePad;

        headerGroup = new SchnopsnActor(gameDelegate);
        headerGroup.setSize(rowWidth, HEADER_RESULT);

        // Banner height is fixed at 100; its y position is set in layoutHeader() relative to the
        // header top.
        resultBanner = getAssetManager().getNinePatchImage("png/ui/ninePatch_bg", rowWidth, 100f, 50, 50, 50, 50);
        headerGroup.addActor(resultBanner);

        // remember() records each label's starting font scale so later shrinking in fitLabel() and
        // fitWrapped() always starts from it.
        resultLabel = remember(getAssetManager().getMediumLabel(Color.WHITE));
        resultLabel.setAlignment(Align.left);
        headerGroup.addActor(resultLabel);

        pointsBadge = getAssetManager().getNinePatchImage("png/ui/ninePatch_bg", 86f, 86f, 42, 42, 42, 42);
        pointsBadge.setColor(BADGE_COLOR);
        headerGroup.addActor(pointsBadge);

        pointsLabel = remember(getAssetManager().getMediumLabel(Globals.C_BROWN));
        pointsLabel.setAlignment(Align.center);
        headerGroup.addActor(pointsLabel);

        reasonBg = getAssetManager().getNinePatchImage("png/ui/ninePatch_bg", rowWidth, 100f, 30, 30, 30, 30);
        reasonBg.setColor(REASON_BG);
        headerGroup.addActor(reasonBg);

        reasonLabel = remember(getAssetManager().getSmallLabel(Globals.C_BROWN));
        reasonLabel.setAlignment(Align.center);
        reasonLabel.setWrap(true);
        headerGroup.addActor(reasonLabel);

        titleLabel = remember(getAssetManager().getMediumLabel(Globals.C_BROWN));
        titleLabel.setAlignment(Align.center);
        titleLabel.setText(TranslationManager.translate("billingTitleScore"));
        headerGroup.addActor(titleLabel);

        myImageGroup = new SchnopsnActor(gameDelegate);
        yourImageGroup = new SchnopsnActor(gameDelegate);
        myImageGroup.setSize(AVATAR, AVATAR);
        yourImageGroup.setSize(AVATAR, AVATAR);

        myImage = new ProfileImage(gameDelegate, null, AVATAR, "BillingBox.getMyImage");
        myImage.update(me);
        myImageGroup.addActor(myImage);

        yourImage = new ProfileImage(gameDelegate, null, AVATAR, "BillingBox.getYourImage");
        yourImage.update(you);
        yourImageGroup.addActor(yourImage);

        // Missing users give empty names so the name labels never receive null here.
        myName = (me != null ? me.getName() : "");
        yourName = (you != null ? you.getName() : "");

        myNameLabel = remember(getAssetManager().getSmallLabel(Globals.C_BROWN));
        yourNameLabel = remember(getAssetManager().getSmallLabel(Globals.C_BROWN));

        headerGroup.addActor(myImageGroup);
        headerGroup.addActor(yourImageGroup);
        headerGroup.addActor(myNameLabel);
        headerGroup.addActor(yourNameLabel);

        crown = getAssetManager().getImage("png/ui/crown");
        crown.setSize(56.0f, 56.0f);

        // The header cell is sized for result mode first; layoutHeader(true) at the end of the
        // constructor sets the same sizes through the shared path.
        headerCell = billingTable.add(headerGroup).size(rowWidth, HEADER_RESULT).padTop(6.125f);
        crown.toFront();
        // The crown is not yet attached to any avatar group; update() adds it to one once a side
        // reaches 7 rounds won.
        crown.setVisible(false);
        billingTable.row();

        Button yesButton = getAssetManager().getBoxButton("png/ui/button_accept_up", "png/ui/button_accept_down", 20f, 12f, 45f);
        yesButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        });

        bummerlTable = new Table();
        bummerlTable.setWidth(width);
        bummerlTable.align(Align.top);

        scrollPane = new SchnopsnScrollPane(null);
        float scrollViewTopPad = 16f;
        // Space left under the table for header plus list: table height, minus 11, the accept
        // button, tablePad and the scroll top pad. As an example, with a table height of 1050 - 98
        // = 952 and a 100-high button, this is 952 - 11 - 100 - 49 - 16 = 776, so the list gets
        // 446 in result mode and 606 in list mode.
        scrollBaseHeight = billingTable.getHeight() - 11f - yesButton.getHeight() - tablePad - scrollViewTopPad;
        float scrollHeight = scrollBaseHeight - HEADER_RESULT;
        scrollPane.setSize(width, scrollHeight);
        scrollPane.setActor(bummerlTable);

        scrollCell = billingTable.add(scrollPane).size(scrollPane.getWidth(), scrollPane.getHeight()).align(Align.top).padTop(scrollViewTopPad);

        billingTable.row();
        billingTable.add(yesButton).align(Align.center);

        alignToCenter(billingTable);
        addActor(billingTable);
        layoutHeader(true);

        // The invoke button is made transparent, disabled and untouchable until there is a history
        // to show; the saved touchable value lets the enabling paths restore it.
        invokeButton.addAction(Actions.fadeOut(0.0f));
        invokeButton.setDisabled(true);
        buttonTouchable = invokeButton.getTouchable();
        invokeButton.setTouchable(null);
    }

    /**
     * Switches the header between result mode (330 high) and list mode (170 high). It resizes both
     * the header cell and the scroll cell so that together they always fill scrollBaseHeight.
     * Since scene2d y grows upward, every element is placed as an offset below the header top. The
     * points badge is only hidden here; in result mode setResult() decides whether it shows.
     */
    private void layoutHeader(boolean resultVisible) {
        float headerHeight = resultVisible ? HEADER_RESULT : HEADER_LIST;

        headerGroup.setSize(rowWidth, headerHeight);
        headerCell.size(rowWidth, headerHeight);

        scrollCell.size(scrollPane.getWidth(), scrollBaseHeight - headerHeight);
        scrollPane.setSize(scrollPane.getWidth(), scrollBaseHeight - headerHeight);

        resultBanner.setVisible(resultVisible);
        resultLabel.setVisible(resultVisible);
        reasonBg.setVisible(resultVisible);
        reasonLabel.setVisible(resultVisible);

        titleLabel.setVisible(!resultVisible);
        if (!resultVisible) {
            pointsBadge.setVisible(false);
            pointsLabel.setVisible(false);
        }

        // With a 330 header the banner covers y 230 to 330 and the badge sits at 237, inside the
        // banner's right end.
        resultBanner.setPosition(0, headerHeight - 100f);
        pointsBadge.setPosition(rowWidth - 96f, headerHeight - 93f);

        float reasonH = 130f;
        reasonBg.setSize(rowWidth, reasonH);
        // The 130-high reason box starts 110 below the top; with a 330 header its bottom is at y
        // 90, above the avatars, which reach from 4 to 74.
        reasonBg.setPosition(0, headerHeight - 110f - reasonH);
        reasonLabel.setSize(rowWidth - 40f, reasonH - 10f);
        reasonLabel.setPosition(20f, headerHeight - 105f - reasonH);

        titleLabel.setSize(rowWidth, 80f);
        titleLabel.setPosition(0, headerHeight - 90f);

        // Avatars sit left of the quarter and three-quarter points by 95 (half the 70 avatar plus
        // 60). With rowWidth 722 that is x 85.5 and x 446.5.
        myImageGroup.setPosition((rowWidth / 4) - (AVATAR / 2 + 60), 4f);
        yourImageGroup.setPosition((rowWidth * 3 / 4) - (AVATAR / 2 + 60), 4f);
        setNameLabels();

        // Once headerGroup is inside billingTable, the table must be invalidated so the changed
        // cell sizes take effect on the next layout.
        Table parent = (Table) headerGroup.getParent();
        if (parent != null) {
            parent.invalidate();
        }
    }

    /**
     * Writes both names into their labels, turning a null name into an empty one, and shrinks each
     * to fit half the row. With rowWidth 722 each label may be up to 251 wide. Each label starts
     * 15 left of the quarter point, which is just right of its avatar, whose right edge is 60 left
     * of the quarter point.
     */
    private void setNameLabels() {
        if (myName == null) {
            myName = "";
        }
        if (yourName == null) {
            yourName = "";
        }
        myNameLabel.setText(myName);
        yourNameLabel.setText(yourName);

        float labelMaxW = rowWidth / 2f - 110f;
        fitLabel(myNameLabel, labelMaxW);
        fitLabel(yourNameLabel, labelMaxW);

        myNameLabel.setPosition((rowWidth / 4) - 15f, 39f, Align.left);
        yourNameLabel.setPosition((rowWidth * 3 / 4) - 15f, 39f, Align.left);
    }

    /**
     * Keyed by label instance, not by equals(), so each label keeps its own starting scale.
     */
    private final IdentityHashMap<SchnopsnLabel, Float> baseScale = new IdentityHashMap<>();

    private SchnopsnLabel remember(SchnopsnLabel label) {
        baseScale.put(label, label.getFontScaleX());
        return label;
    }

    /**
     * Labels never passed to remember() fall back to their current scale.
     */
    private float base(SchnopsnLabel label) {
        Float b = baseScale.get(label);
        return b != null ? b : label.getFontScaleX();
    }

    /**
     * Fits text on one line: it resets to the base scale, then scales down in proportion if the
     * preferred width is too large. Example: base 1.0, preferred width 500, max 251 gives scale
     * 0.502. The pw > 0 check keeps empty text from dividing by zero, and the final width is
     * clamped to maxWidth.
     */
    private void fitLabel(SchnopsnLabel label, float maxWidth) {
        float base = base(label);
        label.setWrap(false);
        label.setFontScale(base);
        float pw = label.getPrefWidth();
        if (pw > maxWidth && pw > 0) {
            label.setFontScale(base * maxWidth / pw);
        }
        label.setSize(Math.min(label.getPrefWidth(), maxWidth), label.getPrefHeight());
    }

    /**
     * Shrinks wrapped text until its preferred height fits maxHeight, trying up to 12 scales that
     * each drop by 8%. The smallest scale tried is base * 0.92^11, about 0.40 of base. If none
     * fits, that last scale stays in place.
     */
    private void fitWrapped(SchnopsnLabel label, float width, float maxHeight) {
        float base = base(label);
        label.setWrap(true);
        float s = base;
        for (int i = 0; i < 12; i++) {
            label.setFontScale(s);
            label.setSize(width, maxHeight);
            if (label.getPrefHeight() <= maxHeight) {
                break;
            }
            s *= 0.92f;
        }
    }

    /**
     * Short form for rows without Zudreh points; it passes -1 for both sides.
     */
    public void update(int myScore, int yourScore, int myRoundsWon, int yourRoundsWon, boolean myStackClose, boolean yourStackClose, boolean myFold, boolean yourFold, boolean myWin) {
        update(myScore, yourScore, myRoundsWon, yourRoundsWon, myStackClose, yourStackClose, myFold, yourFold, myWin, -1, -1);
    }

    /**
     * Appends the round as a new row; it does nothing while rows is null. My side is checked
     * first, so if both sides show 7 or more, the crown goes to me. addActor moves the crown from
     * any earlier group, and the position is relative to the 70-wide avatar group, above and to
     * the left of it.
     */
    public void update(int myScore, int yourScore, int myRoundsWon, int yourRoundsWon, boolean myStackClose, boolean yourStackClose, boolean myFold, boolean yourFold, boolean myWin, int myZudrehPoints, int yourZudrehPoints) {
        if (rows != null) {
            lastMyScore = myRoundsWon;
            lastYourScore = yourRoundsWon;

            BillingBoxRow row = new BillingBoxRow(myScore, yourScore, myRoundsWon, yourRoundsWon, myStackClose, yourStackClose, myFold, yourFold, myWin);
            row.setZudrehPoints(myZudrehPoints, yourZudrehPoints);
            rows.add(row);

            if (myRoundsWon >= 7) {
                myImageGroup.addActor(crown);
                crown.setPosition(-30.0f, 60.0f, Align.center);
                crown.setVisible(true);
            } else if (yourRoundsWon >= 7) {
                yourImageGroup.addActor(crown);
                crown.setPosition(-30.0f, 60.0f, Align.center);
                crown.setVisible(true);
            }
        }
    }

    /**
     * For games against the computer: the opponent's avatar and name come from the AI settings
     * instead of an XMPPUser.
     */
    public void updateComputer() {
        yourImage.updateComputer();
        yourName = SchnopsnSettingsData.getInstance().getAIName();
        setNameLabels();
    }

    /**
     * Both images are updated even for null users, but a null user keeps its previous name.
     */
    public void updateImages(XMPPUser me, XMPPUser you) {
        myImage.update(me);
        yourImage.update(you);
        if (me != null) {
            myName = me.getName();
        }
        if (you != null) {
            yourName = you.getName();
        }
        setNameLabels();
    }

    /**
     * Builds the actor for row number in rows. As a side effect it enables and fades in the invoke
     * button the first time any row is rendered. The newest row gets a framed background and a
     * 5-unit inset, so its cells are 112 - 10 = 102 high.
     */
    private SchnopsnActor getGameCell(int number) {
        if (invokeButton.isDisabled()) {
            invokeButton.setDisabled(false);
            invokeButton.setTouchable(buttonTouchable);
            invokeButton.addAction(Actions.fadeIn(1.0f));
        }

        boolean latest = (number == rows.size() - 1);
        float inset = latest ? 5f : 0f;

        SchnopsnActor mainGroup = new SchnopsnActor(gameDelegate);
        mainGroup.setSize(getWidth() - 2 * tablePad, ROW_HEIGHT);

        if (latest) {
            Image frame = getAssetManager().getNinePatchImage("png/ui/ninePatch_bg", mainGroup.getWidth(), mainGroup.getHeight(), 50, 50, 50, 50);
            frame.setColor(LATEST_FRAME);
            mainGroup.addActor(frame);
        }

        Table mainTable = new Table();
        mainTable.setSize(mainGroup.getWidth() - 2f * inset, Globals.BAR_HEIGHT);
        float width = mainTable.getWidth();

        Image myImage = null;
        // Stack-close takes priority over fold when choosing a side's icon; with neither, the side
        // shows no icon.
        if (rows.get(number).isMyStackClose()) {
            myImage = getAssetManager().getImage("png/ui/icon_stack_close");
        } else if (rows.get(number).isMyFold()) {
            myImage = getAssetManager().getImage("png/ui/icon_fold");
        }

        Image yourImage = null;
        if (rows.get(number).isYourStackClose()) {
            yourImage = getAssetManager().getImage("png/ui/icon_stack_close");
        } else if (rows.get(number).isYourFold()) {
            yourImage = getAssetManager().getImage("png/ui/icon_fold");
        }

        Color myCombinedColor;
        Color yourCombinedColor;
        // Only the round winner's half gets the highlight colour; the loser's half is grey.
        if (rows.get(number).isMyWin()) {
            myCombinedColor = Globals.C_GREEN_DARK_TRANSPARENT;
            yourCombinedColor = Globals.C_TRANSPARENT_LIGHTGREY;
        } else {
            yourCombinedColor = Globals.C_GREEN_DARK_TRANSPARENT;
            myCombinedColor = Globals.C_TRANSPARENT_LIGHTGREY;
        }

        String myNumber;
        String yourNumber;
        // When counting down, each side shows rounds still missing to 7, floored at 0. Example: 5
        // won shows "2", and 9 won shows "0". When counting up, it shows rounds won.
        if (!SchnopsnSettingsData.getInstance().isCountDirectionUp()) {
            myNumber = Integer.toString(Math.max(7 - rows.get(number).getMyRoundsWon(), 0));
            yourNumber = Integer.toString(Math.max(7 - rows.get(number).getYourRoundsWon(), 0));
        } else {
            myNumber = Integer.toString(rows.get(number).getMyRoundsWon());
            yourNumber = Integer.toString(rows.get(number).getYourRoundsWon());
        }

        float cellH = ROW_HEIGHT - 2f * inset;
        // The bracketed card points use C_RED below 60 and C_GREEN from 60 up.
        mainTable.add(getSubCell(myNumber, "(" + rows.get(number).getMyScore() + ")", myImage, (rows.get(number).getMyScore() < 60 ? Globals.C_RED : Globals.C_GREEN), myCombinedColor, width / 2f, cellH, latest)).align(Align.center).width(width / 2f).fill();
        mainTable.add(getSubCell(yourNumber, "(" + rows.get(number).getYourScore() + ")", yourImage, (rows.get(number).getYourScore() < 60 ? Globals.C_RED : Globals.C_GREEN), yourCombinedColor, width / 2f, cellH, latest)).align(Align.center).width(width / 2f).fill();

        mainGroup.addActor(mainTable);
        // Left edge at the inset, vertically centered in the row group.
        mainTable.setPosition(inset, mainGroup.getHeight() / 2f, Align.left);
        return mainGroup;
    }

    /**
     * Builds one half of a row: an optional light frame for the newest row, a tinted background,
     * an optional 60x60 icon at the left, the big centered rounds number, and the bracketed score
     * right-aligned 45 from the right edge.
     */
    private SchnopsnActor getSubCell(String number, String extra, Image infoImage, Color extraColor, Color combinedColor, float width, float height, boolean latest) {
        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(width, height);

        if (latest) {
            Image frame = getAssetManager().getNinePatchImage("png/ui/ninePatch_bg", width, height, 50, 50, 50, 50);
            frame.setColor(REASON_BG);
            group.addActor(frame);
        }

        Image imageCombined = getAssetManager().getNinePatchImage("png/ui/ninePatch_bg", width, height, 50, 50, 50, 50);
        imageCombined.setColor(combinedColor);
        group.addActor(imageCombined);

        // Content is centered on a height 8 taller than the background, so it sits 4 higher. For a
        // 112 cell the center becomes 60 instead of 56.
        height += 8;

        if (infoImage != null) {
            infoImage.setSize(60f, 60f);
            infoImage.setPosition(45f, height / 2f, Align.left);
            group.addActor(infoImage);
        }

        SchnopsnLabel labelCombined = getAssetManager().getBigLabelBrownWhiteShadow();
        labelCombined.setText(number);
        labelCombined.setAlignment(Align.center);
        labelCombined.setPosition(width / 2f, height / 2f, Align.center);
        group.addActor(labelCombined);

        SchnopsnLabel labelExtra = getAssetManager().getMediumLabel(extraColor);
        labelExtra.setText(extra);
        labelExtra.setAlignment(Align.right);
        labelExtra.setSize(width / 3f, height);
        labelExtra.setPosition(width - 45f, height / 2f, Align.right);
        group.addActor(labelExtra);

        return group;
    }

    /**
     * bummerlEnd serves as the "show result" flag with no replay text, so the header text is built
     * from the last row.
     */
    public void fadeIn(boolean roundEnd, boolean bummerlEnd) {
        show(roundEnd, bummerlEnd, null);
    }

    /**
     * A non-empty replayText shows a result header with that text; a null or empty one shows the
     * plain list header.
     */
    public void fadeIn(boolean roundEnd, String replayText) {
        boolean withResult = replayText != null && !replayText.equals("");
        show(roundEnd, withResult, withResult ? replayText : null);
    }

    /**
     * Rebuilds the whole list from rows on every call, first cancelling any pending auto fade-out.
     * The game counts as ended when the last row has either side at 7 or more rounds won; that
     * case passes 1.0 to the base fadeIn, otherwise 0.88. With no rows, it shows an info text
     * instead of rows and schedules no auto fade-out.
     */
    private void show(boolean roundEnd, boolean withResult, String replayText) {
        if (rows != null) {
            if (fadeOutSequence != null) {
                SchnopsnLog.v("Remvoing old fade Out Sequence");
                removeAction(fadeOutSequence);
            }

            boolean gameEnded = false;
            if (rows.size() > 0) {
                BillingBoxRow lastRow = rows.get(rows.size() - 1);
                gameEnded = lastRow.getMyRoundsWon() >= 7 || lastRow.getYourRoundsWon() >= 7;
            }
            super.fadeIn(gameEnded ? 1.0f : 0.88f);
            bummerlTable.clear();
            this.roundEnd = roundEnd;

            // The result header needs a last row, so an empty history falls back to list mode even
            // when a result was asked for.
            boolean showResultHeader = withResult && rows.size() > 0;
            layoutHeader(showResultHeader);
            if (showResultHeader) {
                setResult(replayText, gameEnded);
            }

            float totalHeight = 0.0f;
            if (rows.size() == 0) {
                SchnopsnLabel txt = getAssetManager().getSmallLabelBrownWhiteShadow();
                txt.setAlignment(Align.center);
                txt.setText(TranslationManager.translate("txtBillingBoxInfo"));
                txt.setSize(getWidth() - 2 * tablePad, 200);
                txt.setWrap(true);
                bummerlTable.add(txt).align(Align.center).width(getWidth() - 2 * tablePad).height(200).fill();
            } else {
                for (int i = 0; i < rows.size(); i++) {
                    SchnopsnActor cell = getGameCell(i);
                    bummerlTable.add(cell);
                    bummerlTable.row();
                    totalHeight += cell.getHeight();
                }

                // The pane is laid out first so it knows the content height. Then it scrolls by
                // the summed row heights, clamped to the bottom, and the visual scroll jumps there
                // without animating, so the newest row is visible at once.
                scrollPane.layout();
                scrollPane.scrollY(totalHeight);
                scrollPane.updateVisualScroll();

                if (autoFadeOut) {
                    int autoFadeOutDelay = 8; // sec
                    // After 8 seconds the box closes itself through fadeOut(), which also fires
                    // the round-end listener.
                    fadeOutSequence = Actions.sequence(Actions.delay(autoFadeOutDelay), new RunAction() {
                        @Override
                        public void run() {
                            BillingBox.this.fadeOut();
                        }
                    });
                    addAction(fadeOutSequence);
                }
            }
        } else {
            // rows is only null before recall() or recallArray() has supplied a list; then nothing
            // is shown.
            SchnopsnLog.iStrange("NO ROWS TO FADE IN?");
        }
    }

    /**
     * Fills the result header from the last row; show() calls it only when rows is non-empty.
     * delta is how many rounds the round's winner gained over the previous row, or the winner's
     * whole count on the first row. Example: previous 3 and last 5 shows a "+2" badge. A delta of
     * 0 or less hides the badge.
     */
    private void setResult(String replayText, boolean gameEnded) {
        BillingBoxRow last = rows.get(rows.size() - 1);
        BillingBoxRow prev = (rows.size() > 1) ? rows.get(rows.size() - 2) : null;
        boolean myWin = last.isMyWin();
        int delta = myWin ? last.getMyRoundsWon() - (prev != null ? prev.getMyRoundsWon() : 0) : last.getYourRoundsWon() - (prev != null ? prev.getYourRoundsWon() : 0);

        String headline;
        String reason;
        // Replay text is split at its first newline: the part before it is the headline, and the
        // rest becomes the reason text, under a neutral banner.
        if (replayText != null) {
            int newline = replayText.indexOf('\n');
            headline = (newline >= 0 ? replayText.substring(0, newline) : replayText).trim();
            reason = (newline >= 0 ? replayText.substring(newline + 1) : "").trim();
            resultBanner.setColor(NEUTRAL_COLOR);
        } else {
            String key;
            if (gameEnded) {
                key = myWin ? "billingHeadBummerlMe" : "billingHeadBummerlOpp";
            } else {
                key = myWin ? "billingHeadRoundMe" : "billingHeadRoundOpp";
            }
            headline = TranslationManager.translate(key, yourName);
            reason = reasonText(last, delta);
            resultBanner.setColor(myWin ? WIN_COLOR : LOSE_COLOR);
        }

        float h = headerGroup.getHeight();

        boolean badgeVisible = delta > 0;
        pointsBadge.setVisible(badgeVisible);
        pointsLabel.setVisible(badgeVisible);
        if (badgeVisible) {
            pointsLabel.setText("+" + delta);
            pointsLabel.setSize(86f, 86f);
            pointsLabel.setPosition(rowWidth - 96f, h - 93f);
        }

        resultLabel.setText(headline);
        // The headline gets less width when the badge is shown, keeping room for the 86-wide badge
        // at the right.
        fitLabel(resultLabel, rowWidth - (badgeVisible ? 150 : 60));
        resultLabel.setPosition(30f, h - 50f, Align.left);

        boolean reasonVisible = reason != null && !reason.equals("");
        reasonBg.setVisible(reasonVisible);
        reasonLabel.setVisible(reasonVisible);
        reasonLabel.setText(reasonVisible ? reason : "");
        if (reasonVisible) {
            fitWrapped(reasonLabel, rowWidth - 40f, 106f);
            // Centers the wrapped reason text vertically inside the 130-high reason box.
            reasonLabel.setY(reasonBg.getY() + (130f - reasonLabel.getHeight()) / 2f);
        }
    }

    /**
     * Picks the translated reason in a fixed order. A fold wins first, keyed by who folded, with
     * my fold checked first. Next comes a stack closed by the winner, then by the loser, then a
     * winner below 66 (last trick), then a loser with 0 points and delta 3 or more, then delta 2
     * with the loser under 33, else the 66 text. Example: winner 70, loser 20, delta 2 gives
     * "billingReasonUnder33" plus the loser's suffix, with 20 passed in.
     */
    private String reasonText(BillingBoxRow row, int delta) {
        boolean myWin = row.isMyWin();
        int score = myWin ? row.getMyScore() : row.getYourScore();
        int loserScore = myWin ? row.getYourScore() : row.getMyScore();
        String w = myWin ? "Me" : "Opp";
        String l = myWin ? "Opp" : "Me";

        if (row.isMyFold() || row.isYourFold()) {
            return t("billingReasonFold" + (row.isMyFold() ? "Me" : "Opp"), 0);
        }
        boolean winnerClosed = myWin ? row.isMyStackClose() : row.isYourStackClose();
        boolean loserClosed = myWin ? row.isYourStackClose() : row.isMyStackClose();
        if (winnerClosed) {
            // When the winner closed, the opponent's Zudreh points and the 33 threshold decide
            // between the one- and two-point texts; a null value skips both checks.
            Integer opponentTrickPoints = myWin ? row.getYourZudrehPoints() : row.getMyZudrehPoints();
            if (delta >= 3) {
                return t("billingReasonCloseWon3" + w, 0);
            }
            if (opponentTrickPoints != null && delta == 2 && opponentTrickPoints < 33) {
                return t("billingReasonCloseWon2" + w, opponentTrickPoints);
            }
            if (opponentTrickPoints != null && delta == 1 && opponentTrickPoints >= 33) {
                return t("billingReasonCloseWon1" + w, opponentTrickPoints);
            }
            return t("billingReasonCloseWon" + w, 0);
        }
        if (loserClosed) {
            if (delta >= 3) {
                return t("billingReasonCloseFail3" + l, 0);
            }
            return t("billingReasonCloseFail" + l, 0);
        }
        if (score < 66) {
            return t("billingReasonLastTrick" + w, 0);
        }
        if (delta >= 3 && loserScore == 0) {
            return t("billingReasonNoTrick" + l, 0);
        }
        if (delta == 2 && loserScore < 33) {
            return t("billingReasonUnder33" + l, loserScore);
        }
        return t("billingReason66" + w, loserScore);
    }

    /**
     * Every reason text is translated with the opponent's name and the points as a string.
     */
    private String t(String key, int points) {
        return TranslationManager.translate(key, yourName, Integer.toString(points));
    }

    /**
     * Clears the history, the list, the stored scores and the crown, then saves, so the stored
     * data is empty too.
     */
    public void reset() {
        SchnopsnLog.v("Resetting Billing Box");
        if (rows != null) {
            rows.clear();
        }
        bummerlTable.clear();
        setLastMyScore(0);
        setLastYourScore(0);
        crown.setVisible(false);
        save();
    }

    /**
     * Serializes the whole row list and writes the preferences at once, not just on a later save.
     */
    public void save() {
        String jsonData = gson.toJson(rows);
        SchnopsnSettingsData.getInstance().setBillingBoxData(jsonData);
        SchnopsnSettingsData.getInstance().savePreferences();
    }

    /**
     * Restores rows from settings. Any exception during parsing or copying leaves an empty list.
     * Any parsed array, even an empty one, also enables the invoke button. With no stored data,
     * existing rows are kept, or a new empty list is created if there were none.
     */
    public void recall() {
        String jsonData = SchnopsnSettingsData.getInstance().getBillingBoxData();
        if (jsonData != null) {
            try {
                BillingBoxRow[] rowsArray = gson.fromJson(jsonData, BillingBoxRow[].class);
                rows = new LinkedList<>(Arrays.asList(rowsArray));
                if (invokeButton.isDisabled()) {
                    invokeButton.setDisabled(false);
                    invokeButton.setTouchable(buttonTouchable);
                    invokeButton.addAction(Actions.fadeIn(1.0f));
                }
            } catch (Exception e) {
                SchnopsnLog.v("Error in recall(), setting rows to empty list");
                rows = new LinkedList<>();
            }
        }
        if (rows == null) {
            rows = new LinkedList<>();
        }
    }

    /**
     * Clears the current list, then holds the caller's list by reference instead of copying it. A
     * null argument leaves the cleared old list in place and does not enable the button.
     */
    public void recallArray(LinkedList<BillingBoxRow> rows) {
        if (this.rows != null) {
            this.rows.clear();
        }
        if (rows != null) {
            this.rows = rows;
            if (invokeButton.isDisabled()) {
                invokeButton.setDisabled(false);
                invokeButton.setTouchable(buttonTouchable);
                invokeButton.addAction(Actions.fadeIn(1.0f));
            }
        }
    }

    /**
     * Cancels a pending auto fade so it cannot fire again after a manual close. It calls the
     * listener only for a box opened at round end, then clears the flag, so the timer and the
     * accept button together still trigger listener.yes() once.
     */
    @Override
    public void fadeOut() {
        super.fadeOut();

        if (fadeOutSequence != null) {
            removeAction(fadeOutSequence);
        }

        if (roundEnd) {
            listener.yes();
            roundEnd = false;
        }
    }

    /**
     * These values are rounds won as passed to update(), reset to 0 by reset().
     */
    public int getLastMyScore() {
        return lastMyScore;
    }

    public void setLastMyScore(int lastMyScore) {
        this.lastMyScore = lastMyScore;
    }

    public int getLastYourScore() {
        return lastYourScore;
    }

    public void setLastYourScore(int lastYourScore) {
        this.lastYourScore = lastYourScore;
    }
}

/*
 * Builds a modal form for a new tournament. The duration, participant and games rows are
 * ButtonBars whose selected index maps into the static value arrays. create checks the name, sets
 * isCreating, shows the wait box and sends the chosen values. A receiver for action 370 ends a
 * pending request with an error message, and fadeInInviteFriends hides the form and opens
 * inviteBox with the id stored in MessageReceiver. The inviteBox subclass closes this actor
 * whenever the invite step ends. fadeIn resets everything only when coming from hidden or fading
 * out.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;

/**
 * Form for creating a private tournament: name, duration, participant limit, games per player and
 * whether players may invite others. Create sends the request and shows the wait box; the owner
 * calls fadeInInviteFriends once the tournament exists (action 170), which switches to inviting
 * friends. Closing the invite step closes this actor too.
 */
public class CreateTournamentActor extends FrontActor {

    /**
     * Button i of the duration bar stands for DURATION_DAYS[i] days; the button labels are these
     * numbers.
     */
    private static final int[] DURATION_DAYS = {1, 3, 7};
    /** 0 means no limit. */
    private static final int[] MAX_PARTICIPANTS = {10, 20, 50, 0};
    /**
     * Button i of the games bar stands for MAX_MATCHES[i] games per player.
     */
    private static final int[] MAX_MATCHES = {5, 10, 20};

    /**
     * These are button indices, not values: index 1 is 3 days, index 3 is value 0 (no limit),
     * index 1 is 10 games.
     */
    private static final int DEFAULT_DURATION = 1, DEFAULT_PARTICIPANTS = 3, DEFAULT_MATCHES = 1;

    /**
     * Holds every form control, so a single setVisible(false) hides them all when the invite step
     * starts; inviteBox sits outside it and stays visible.
     */
    private final Group form;
    private final SchnopsnTextfield nameTextField;
    private final ButtonBar durationBar, participantsBar, matchesBar;
    private final OnOffButtonBar invitesBar;
    private final InviteFriendsTournamentBox inviteBox;

    /** True between sending the create request and its answer. */
    private boolean isCreating;

    public CreateTournamentActor(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.menuScreenDelegate = menuScreenDelegate;

        setSize(1400, 1080);

        form = new Group();
        form.setSize(getWidth(), getHeight());
        // With transform off, the group skips its own transform when drawing, so rotation and
        // scale of the group would not be applied to its children.
        form.setTransform(false);

        Image box = getAssetManager().getBoxRound(getWidth(), getHeight(), Globals.BOX_ROUND);
        // Taps on the form must not reach the backdrop, which cancels.
        box.setTouchable(Touchable.enabled);
        form.addActor(box);

        SchnopsnLabel title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setAlignment(Align.center);
        title.setSize(getWidth() - 100, 100);
        title.setText(TranslationManager.translate("txtCreateTournamentTitle"));
        title.setPosition(getWidthH(), getHeight() - 40, Align.top);
        form.addActor(title);

        nameTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtCreateTournamentName"),
                Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        nameTextField.setSize(getWidth() - 200, 100);
        nameTextField.setMaxLength(30);
        nameTextField.setMoveActor(this);
        alignToTop(title, nameTextField, 30);
        form.addActor(nameTextField);

        // Rows start 90 px below the name field's bottom and step down 130 px each: with the field
        // at y = Y, the rows sit at Y - 90, Y - 220, Y - 350 and Y - 480.
        float labelX = 100, rowGap = 130;
        float rowY = nameTextField.getY() - 90;

        ArrayList<String> durations = new ArrayList<>();
        for (int days : DURATION_DAYS) {
            durations.add(String.valueOf(days));
        }
        durationBar = addRow("txtCreateTournamentDuration", durations, labelX, rowY);

        rowY -= rowGap;
        ArrayList<String> participants = new ArrayList<>();
        for (int max : MAX_PARTICIPANTS) {
            // The 0 entry is shown as the translated "no limit" text instead of "0".
            participants.add(max > 0 ? String.valueOf(max) : TranslationManager.translate("txtCreateTournamentNoLimit"));
        }
        participantsBar = addRow("txtCreateTournamentParticipants", participants, labelX, rowY);

        rowY -= rowGap;
        ArrayList<String> matches = new ArrayList<>();
        for (int max : MAX_MATCHES) {
            matches.add(String.valueOf(max));
        }
        matchesBar = addRow("txtCreateTournamentGames", matches, labelX, rowY);

        rowY -= rowGap;
        invitesBar = new OnOffButtonBar(gameDelegate);
        // The invites row uses an on/off bar rather than a ButtonBar of values, so it goes
        // straight to addRowLabel.
        addRowLabel("txtCreateTournamentInvites", labelX, rowY, invitesBar);

        Button cancelButton = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
        cancelButton.setPosition(130, 80, Align.bottomLeft);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
                onCancel();
            }
        });
        form.addActor(cancelButton);

        Button createButton = getAssetManager().getBigTextButton(TranslationManager.translate("btCreate"),
                "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        createButton.setPosition(getWidth() - 130, 80, Align.bottomRight);
        createButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                create();
            }
        });
        form.addActor(createButton);

        addActor(form);
        addCancel();

        // Second step: inviting friends to the new tournament. Closing it in any way closes this
        // actor as well.
        inviteBox = new InviteFriendsTournamentBox(gameDelegate, menuScreenDelegate) {
            @Override
            public void exitDone() {
                super.exitDone();
                CreateTournamentActor.this.fadeOut();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                CreateTournamentActor.this.fadeOut();
            }
        };
        inviteBox.setPosition(getWidthH(), getHeightH(), Align.center);
        // Added after the form, so it draws above the form area and takes touches first.
        addActor(inviteBox);

        // A refused create request (action 370) ends the wait with an error message.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "CreateTournamentActor";
            }

            @Override
            public int[] getReactions() {
                return new int[]{370};
            }

            @Override
            public void actionReceived(int action) {
                if (action == 370 && isCreating) {
                    isCreating = false;
                    // The wait box shown by create is closed before the error message is queued.
                    CreateTournamentActor.this.menuScreenDelegate.getWaitBox().fadeOut();
                    String error = MessageReceiver.getInstance().getLastTournamentError();
                    SchnopsnLog.v("CreateTournament: error " + error);
                    CreateTournamentActor.this.menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(
                            TranslationManager.translate("txtCreateTournamentErrorTitle"),
                            TranslationManager.translate("txtCreateTournamentErrorText"),
                            null, "CreateTournament.error");
                }
            }
        });

        // Called here as well as on fadeIn, so the bars already have a selection before the first
        // showing.
        selectDefaults();
    }

    /**
     * Creates the bar with one button per value in list order, so button i lines up with index i
     * of the matching static array.
     */
    private ButtonBar addRow(String labelKey, ArrayList<String> values, float x, float y) {
        ButtonBar bar = new ButtonBar(gameDelegate);
        bar.addButtons(values, "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        addRowLabel(labelKey, x, y, bar);
        return bar;
    }

    /** A label at the left of the row and the given bar right of it. */
    private void addRowLabel(String labelKey, float x, float y, Actor bar) {
        SchnopsnLabel label = getAssetManager().getSmallLabel(Globals.C_DARK);
        label.setAlignment(Align.left);
        label.setSize(450, 100);
        label.setText(TranslationManager.translate(labelKey));
        label.setPosition(x, y, Align.left);
        alignToLeft(label, bar, 20);
        form.addActor(label);
        form.addActor(bar);
    }

    /**
     * Clears the name and restores the default selections; fadeIn calls this before a fresh
     * showing.
     */
    private void resetForm() {
        nameTextField.reset();
        selectDefaults();
    }

    /** The form's default choices (the name field starts empty; reset() needs the field on a stage). */
    private void selectDefaults() {
        durationBar.select(DEFAULT_DURATION);
        participantsBar.select(DEFAULT_PARTICIPANTS);
        matchesBar.select(DEFAULT_MATCHES);
        invitesBar.select(true);
    }

    /**
     * Clamps the index into the array before reading it: -1 becomes 0 and gives the first value, 5
     * on a three-element array becomes 2 and gives the last.
     */
    private static int valueAt(int[] values, int index) {
        return values[Math.max(0, Math.min(values.length - 1, index))];
    }

    private void create() {
        String name = nameTextField.getText().trim();
        // The keyboard is closed even when the name is missing, so the error message is not
        // covered.
        nameTextField.closeKeyboard();
        if (name.isEmpty()) {
            menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(
                    TranslationManager.translate("txtCreateTournamentNoNameTitle"),
                    TranslationManager.translate("txtCreateTournamentNoNameText"),
                    null, "CreateTournament.noName");
            return;
        }
        // Set before sending, so a refusal that arrives right away still finds the request marked
        // as pending.
        isCreating = true;
        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"),
                TranslationManager.translate("txtCreateTournamentWait"));
        // Sends the chosen values rather than the indices; a participant value of 0 stands for no
        // limit.
        MessageManager.getInstance().sendTournamentCreate(name,
                valueAt(DURATION_DAYS, durationBar.getSelectedIndex()),
                valueAt(MAX_PARTICIPANTS, participantsBar.getSelectedIndex()),
                valueAt(MAX_MATCHES, matchesBar.getSelectedIndex()),
                invitesBar.isOn());
    }

    /**
     * The tournament was created: the form gives way to the friend list, which invites to the
     * tournament just created.
     */
    public void fadeInInviteFriends() {
        // Clearing the flag makes any later 370 no longer count as a refusal of this request.
        isCreating = false;
        form.setVisible(false);
        // The id is read from MessageReceiver at the moment of the call, so the call must come
        // after the receiver has stored the new tournament's id.
        inviteBox.setTournamentId(MessageReceiver.getInstance().getLastCreatedTournamentId());
        inviteBox.fadeIn();
    }

    @Override
    public void fadeIn() {
        // Only a showing from hidden or while fading out resets the form; calling fadeIn while the
        // actor is shown keeps the typed name and the current step.
        if (!isVisible() || fadingOut) {
            resetForm();
            form.setVisible(true);
            // Closes the invite step at once, so each new showing starts on the form.
            inviteBox.fadeOutPromtly();
        }
        super.fadeIn();
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // The keyboard is closed on every closing path, including the two through inviteBox.
        nameTextField.closeKeyboard();
    }
}

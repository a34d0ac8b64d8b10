/*
 * Collects a name and a list of friends for a new group chat and sends the create request through
 * MessageManager. The members button opens the embedded SelectGroupChatMembersBox over this box.
 * Its selection listener appends the picked users to members and refreshes the label. onYes checks
 * that both the name and the members are given. It then sends the members' ids, or, with either
 * one missing, queues a message on the shared YesBox and leaves this box open. clearFields resets
 * the name, the members and the list between uses.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a group chat: a name and the friends to add (picked in a SelectGroupChatMembersBox).
 * Yes sends the request when both are given; the new group arrives with the next group chat list
 * (action 30). No, back or a tap outside close the box.
 */
public class CreateGroupChatBox extends YesNoBox {

    /**
     * Passed to setMaxLength, so the field accepts at most 30 characters.
     */
    private static final int MAX_NAME_LENGTH = 30;

    private final SchnopsnTextfield nameTextField;
    private final SchnopsnLabel membersLabel;
    private final SelectGroupChatMembersBox selectMembersBox;
    /**
     * Chosen users in the order they were added; the label lists them and the request sends their
     * ids in this same order. Only clearFields empties it.
     */
    private final List<XMPPUser> members = new ArrayList<>();

    public CreateGroupChatBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1200, 900);
        this.menuScreenDelegate = menuScreenDelegate;

        setBoxText(TranslationManager.translate("txtCreateGroupChatTitle"), TranslationManager.translate("txtCreateGroupChatText"), true);
        // The title text's top edge sits 50 px below the box's top edge.
        getBoxText().setPosition(getWidthH(), getHeight() - 50, Align.top);

        nameTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtGroupChatName"),
                Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        nameTextField.setSize(getWidth() - 200, 100);
        nameTextField.setMaxLength(MAX_NAME_LENGTH);
        nameTextField.setPosition(getWidthH(), 520, Align.bottom);
        nameTextField.setMoveActor(this);

        Button selectMembersButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btnSelectGroupMembers"),
                "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        selectMembersButton.setPosition(100, 400, Align.left);
        selectMembersButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The text field's keyboard is closed before the member list opens over the box.
                nameTextField.closeKeyboard();
                selectMembersBox.fadeIn(members);
            }
        });

        membersLabel = getAssetManager().getSmallLabel(Globals.C_DARK);
        membersLabel.setAlignment(Align.left);
        membersLabel.setWrap(true);
        // The label starts 30 px right of the button and runs to 100 px short of the box's right
        // edge; with a 300 px wide button, labelX = 100 + 300 + 30 = 430 and the width is 1200 -
        // 100 - 430 = 670.
        float labelX = selectMembersButton.getX() + selectMembersButton.getWidth() + 30;
        membersLabel.setSize(getWidth() - 100 - labelX, 160);
        membersLabel.setPosition(labelX, 400, Align.left);

        // Friends chosen in the list are added to the ones already chosen.
        selectMembersBox = new SelectGroupChatMembersBox(gameDelegate, menuScreenDelegate);
        // Centred on this box, so it opens over the form.
        selectMembersBox.setPosition(getWidthH(), getHeightH(), Align.center);
        selectMembersBox.setSelectionListener(new SelectGroupChatMembersBox.GroupChatMembersSelectionListener() {
            @Override
            public void onMembersSelected(List<XMPPUser> users) {
                members.addAll(users);
                updateMembersLabel();
            }
        });

        addActor(nameTextField);
        addActor(selectMembersButton);
        addActor(membersLabel);
        // Added last, so scene2d draws the member list above the other children and it takes
        // touches first.
        addActor(selectMembersBox);

        // Yes with a field missing keeps the box open.
        setAutoFadeOut(false);
        addCancel();
        // Starts with the "no members" text until friends are chosen.
        updateMembersLabel();
    }

    /** Empties the name and the chosen members, for a new group. */
    public void clearFields() {
        nameTextField.reset();
        members.clear();
        updateMembersLabel();
        // Closes the member list at once if it is open, so a new group starts without it.
        selectMembersBox.fadeOutPromtly();
    }

    /**
     * Shows the names comma-separated in the order chosen, for example users X and Y give "X, Y";
     * an empty list shows the translated placeholder instead.
     */
    private void updateMembersLabel() {
        if (members.isEmpty()) {
            membersLabel.setText(TranslationManager.translate("txtGroupChatNoMembers"));
            return;
        }
        StringBuilder names = new StringBuilder();
        for (XMPPUser user : members) {
            // The separator goes before every name except the first.
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(user.getName());
        }
        membersLabel.setText(names.toString());
    }

    @Override
    public void onYes() {
        super.onYes();
        nameTextField.closeKeyboard();
        // Trimmed so that a name of only spaces counts as empty.
        String name = nameTextField.getText().trim();
        if (name.isEmpty() || members.isEmpty()) {
            // The message goes to the shared YesBox queue; because auto fade out is off, this box
            // stays open with its input kept.
            menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("txtCreateGroupChatMissingTitle"),
                    TranslationManager.translate("txtCreateGroupChatMissingText"), null, "CreateGroupChat.missing");
            return;
        }
        // Only the ids of the chosen users are sent, not their names.
        JSONArray memberIds = new JSONArray();
        for (XMPPUser user : members) {
            memberIds.put(user.getId());
        }
        SchnopsnLog.i("create group chat " + name + " with " + members.size() + " members");
        MessageManager.getInstance().sendGroupChatCreate(name, memberIds);
        // Needed because the base box no longer closes itself on yes; this override also closes
        // the keyboard.
        fadeOut();
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // The YesBox constructor calls fadeOut() before the text field exists.
        if (nameTextField != null) {
            nameTextField.closeKeyboard();
        }
    }
}

/*
 * Builds a fixed three-row panel that counts a group chat's members as online, in game or offline.
 * Each member's status comes from the login state if the member is the local user, otherwise from
 * the message receiver's user info when that exists, otherwise from the member object itself. The
 * counts are laid out top to bottom, each row an icon at the left edge followed by a left-aligned
 * white label. The labels are set only in the constructor, so they show the statuses as they were
 * when the panel was built.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Displays how many members of a group chat are online, in-game or offline.
 */
public class GroupChatMemberStatusDisplay extends SchnopsnActor {
    private SchnopsnLabel onlineCountLabel;
    private SchnopsnLabel ingameCountLabel;
    private SchnopsnLabel offlineCountLabel;

    private Image onlineIcon;
    private Image ingameIcon;
    private Image offlineIcon;

    public GroupChatMemberStatusDisplay(final GameDelegate gameDelegate, final GroupChatConversation groupConversation) {
        super(gameDelegate);

        float iconSize = 40;
        float labelWidth = 40;
        float lineHeight = 55;
        float padding = 20;

        // Width is 40 + 20 + 40 = 100 and height is 3 × 55 = 165, one row per status.
        float w = iconSize + padding + labelWidth;
        float h = 3 * lineHeight;
        setSize(w, h);

        // Count members by status
        int onlineCount = 0;
        int ingameCount = 0;
        int offlineCount = 0;

        // With a null member list all three counts stay 0, and the rows still show "0".
        if (groupConversation.getMembers() != null) {
            SchnopsnLog.i("GroupChatMemberStatusDisplay: Counting statuses for " + groupConversation.getMembers().size() + " members");

            // Get current user ID for special handling
            Long currentUserId = null;
            // currentUserId stays null when the receiver has no own user, so then no member takes
            // the login-state branch.
            if (MessageReceiver.getInstance().getMyUser() != null) {
                currentUserId = MessageReceiver.getInstance().getMyUser().getId();
            }

            for (XMPPUser member : groupConversation.getMembers()) {
                // Prefer the user info known to the message receiver
                XMPPUser cachedUser = MessageReceiver.getInstance().getUserInfo(member.getId());

                int status;
                // The local user counts as 1 when logged on and 0 otherwise, so the switch places
                // them as online or offline whatever the cached or stored status says.
                if (currentUserId != null && currentUserId.equals(member.getId())) {
                    // The current user's status follows the login state
                    status = MessageManager.getInstance().isLoggedOn() ? 1 : 0;
                } else if (cachedUser != null) {
                    status = cachedUser.getStatus();
                } else {
                    // Fallback to stored status
                    status = member.getStatus();
                }

                SchnopsnLog.i("  Member: " + member.getName() + " - Status: " + status);

                // Status 2 counts as in game; 0, -1 and 3 count as offline; any other value, such
                // as 1 or 4, falls to default and counts as online.
                switch (status) {
                    case 2: // IN_GAME
                        ingameCount++;
                        break;
                    case 0: // OFFLINE
                    case -1:
                    case 3:
                        offlineCount++;
                        break;
                    default:
                        onlineCount++;
                        break;
                }
            }

            SchnopsnLog.i("  Online: " + onlineCount + ", In-game: " + ingameCount + ", Offline: " + offlineCount);
        }

        // Position from top to bottom

        // Online status
        float y = h - lineHeight;
        // Rows run downward from the top: online spans y 110 to 165, in game 55 to 110, offline 0
        // to 55. The icon offset (55 - 40) / 2 = 7.5 centres each 40-pixel icon vertically in its
        // row.
        onlineIcon = getAssetManager().getImage("png/ui/badge/status/online");
        onlineIcon.setSize(iconSize, iconSize);
        onlineIcon.setPosition(0, y + (lineHeight - iconSize) / 2, Align.bottomLeft);

        onlineCountLabel = getAssetManager().getVerySmallLabel(Globals.C_WHITE);
        onlineCountLabel.setSize(labelWidth, lineHeight);
        onlineCountLabel.setText(String.valueOf(onlineCount));
        onlineCountLabel.setAlignment(Align.left);
        // The label starts at x = 60, right after the icon and padding, and fills the full
        // 55-pixel row height, so left alignment keeps the number next to the icon.
        onlineCountLabel.setPosition(iconSize + padding, y, Align.bottomLeft);

        // In-game status
        y -= lineHeight;
        ingameIcon = getAssetManager().getImage("png/ui/badge/status/busy");
        ingameIcon.setSize(iconSize, iconSize);
        ingameIcon.setPosition(0, y + (lineHeight - iconSize) / 2, Align.bottomLeft);

        ingameCountLabel = getAssetManager().getVerySmallLabel(Globals.C_WHITE);
        ingameCountLabel.setSize(labelWidth, lineHeight);
        ingameCountLabel.setText(String.valueOf(ingameCount));
        ingameCountLabel.setAlignment(Align.left);
        ingameCountLabel.setPosition(iconSize + padding, y, Align.bottomLeft);

        // Offline status
        y -= lineHeight;
        offlineIcon = getAssetManager().getImage("png/ui/badge/status/offline");
        offlineIcon.setSize(iconSize, iconSize);
        offlineIcon.setPosition(0, y + (lineHeight - iconSize) / 2, Align.bottomLeft);

        offlineCountLabel = getAssetManager().getVerySmallLabel(Globals.C_WHITE);
        offlineCountLabel.setSize(labelWidth, lineHeight);
        offlineCountLabel.setText(String.valueOf(offlineCount));
        offlineCountLabel.setAlignment(Align.left);
        offlineCountLabel.setPosition(iconSize + padding, y, Align.bottomLeft);

        // Add all actors
        addActor(onlineIcon);
        addActor(onlineCountLabel);
        addActor(ingameIcon);
        addActor(ingameCountLabel);
        addActor(offlineIcon);
        addActor(offlineCountLabel);
    }

}

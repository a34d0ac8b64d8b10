/*
 * Builds a fixed-size card for one chat member, stacking a profile image at the top, a name label
 * below it and a remove button at the bottom. Clicking the button passes the user stored at
 * construction to the RemoveListener. Layout depends only on the local constants, not on the
 * user's data.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;

/**
 * A compact group chat member display with remove button.
 */
public class CompactGroupChatMemberDisplay extends SchnopsnActor {

    public interface RemoveListener {
        void onRemove(XMPPUser user);
    }

    private ProfileImage profileImage;
    private SchnopsnLabel nameLabel;
    private Button removeButton;
    private XMPPUser user;

    public CompactGroupChatMemberDisplay(GameDelegate gameDelegate, XMPPUser user, RemoveListener removeListener) {
        super(gameDelegate);
        this.user = user;

        float groupChatItemSize = 160f;
        float nameLabelHeight = 35f;
        float removeButtonSize = 72f;
        float padding = 5f;
        
        // Height stacks the three parts plus two paddings: 160 + 35 + 72 + 5 * 2 = 277, while the
        // width is the image size of 160.
        setSize(groupChatItemSize, groupChatItemSize + nameLabelHeight + removeButtonSize + padding * 2);

        // Profile image at top
        profileImage = new ProfileImage(gameDelegate, null, (int) groupChatItemSize, "CompactGroupChatMemberDisplay");
        profileImage.update(user);
        // Anchored by its top edge at 277 - 5 = 272, so the image sits just under the card's upper
        // border.
        profileImage.setPosition(getWidthH(), 
                getHeight() - padding, Align.top);

        // Name label below profile image
        nameLabel = getAssetManager().getVerySmallLabel(Globals.C_DARK);
        nameLabel.setSize(getWidth(), nameLabelHeight);
        nameLabel.setText(user.getName());
        nameLabel.setAlignment(Align.center);
        // Bottom edge at 72 + 5 = 77, so the label covers 77 to 112, between the button and the
        // image.
        nameLabel.setPosition(0, removeButtonSize + padding, Align.bottomLeft);
        nameLabel.setEllipsis(true);

        // Remove button at bottom
        removeButton = getAssetManager().getButton(
                "png/ui/dailyChallenge_challengeWindow_closeButton_unpressed",
                "png/ui/dailyChallenge_challengeWindow_closeButton_pressed");

        removeButton.setSize(removeButtonSize, removeButtonSize);
        removeButton.setPosition(getWidthH(), 0, Align.bottom);
        removeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With a null listener the button does nothing. The user reported is always the
                // one passed to the constructor.
                if (removeListener != null) {
                    removeListener.onRemove(CompactGroupChatMemberDisplay.this.user);
                }
            }
        });

        addActor(profileImage);
        addActor(nameLabel);
        addActor(removeButton);
    }

    public XMPPUser getUser() {
        return user;
    }
}

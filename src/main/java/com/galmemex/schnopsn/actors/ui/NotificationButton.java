/*
 * A home-screen button with a NotificationBadge near its top-right corner, and art chosen by key.
 * It registers a MessageReceiver action receiver. For CHAT, actions 40, 30, 840 and 850 refresh
 * the badge with the unread message count; for FRIENDS, actions 20 and 50 refresh it with the
 * online friend count. For SUPPORT or any other key, neither the receiver nor update ever sets
 * text, so the badge stays hidden. The key is fixed at construction.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;

//button with notification number

public class NotificationButton extends SchnopsnActor {

    public static int CHAT = 0;
    public static int FRIENDS = 1;
    public static int SUPPORT = 3;

    private Button button;
    private NotificationBadge badge;

    private int key;

    public NotificationButton(GameDelegate gameDelegate, final int key) {
        super(gameDelegate);

        this.key = key;

        // Any key other than CHAT or SUPPORT, including FRIENDS, gets the friends art.
        if (key == CHAT) {
            button = getAssetManager().getButton("png/ui/button_home_chat_up", "png/ui/button_home_chat_down");
        } else if (key == SUPPORT){
            button = getAssetManager().getButton("png/ui/button_home_help_up", "png/ui/button_home_help_down");
        } else {
            button = getAssetManager().getButton("png/ui/button_home_friends_up", "png/ui/button_home_friends_down");
        }

        badge = new NotificationBadge(gameDelegate);

        setSize(button.getWidth(), button.getHeight());

        float pad = -12.0f;
        // A pad of -12 puts the badge's centre 12 px inside the button's top-right corner.
        badge.setPosition(getWidth() + pad, getHeight() + pad, Align.center);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "NotificationButton";
            }

            @Override
            public int[] getReactions() {
                return new int[]{40,
                        30,
                        20,
                        50,
                        840, 850};
            }

            @Override
            public void actionReceived(int actionNumber) {
                // Each key reacts only to its own actions from the shared list. CHAT ignores 20
                // and 50, and FRIENDS ignores 40, 30, 840 and 850.
                if(key == CHAT){
                    if(actionNumber == 40) {
                        update();
                    }
                    if(actionNumber == 30) {
                        update();
                    }
                    if(actionNumber == 840 || actionNumber == 850) {
                        update();
                    }
                }else if(key == FRIENDS) {
                    if (actionNumber == 20 || actionNumber == 50) {
                        update();
                    }
                }
            }
        });

        addActor(button);
        addActor(badge);

        // The first update shows the current count as soon as the button is built.
        update();
    }

    public void update() {
        if (key == CHAT) {
            updateMail();
        } else if(key == FRIENDS) {
            updateFriends();
        }
    }

    public void updateMail() {
        // Concatenating with "" turns the count into text, so a count of 0 becomes "0" and hides
        // the badge.
        setText("" + MessageReceiver.getInstance().getUnreadMessages());
    }

    public void updateFriends() {
        setText("" + MessageReceiver.getInstance().countOnlineFriends());
    }

    public void setText(String text) {
        badge.setText(text);
    }
}

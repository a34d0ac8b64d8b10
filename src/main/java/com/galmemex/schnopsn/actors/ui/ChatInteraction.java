/*
 * Row of accept and decline buttons under a chat message, with accept and decline icons that take
 * their place once the message is answered. The constructor picks listeners by messageKey. Friend
 * requests and image permission requests answer the user through MessageManager, and tournament
 * invites send a redeem reply for messageId. Result, team-action and stats messages only call
 * onInteraction, and any other key gets a single accept button that redeems. answerKey then sets
 * the starting state, and onInteraction is an empty hook that receives YES or NO.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.TranslationManager;

public class ChatInteraction extends SchnopsnActor {

	/**
	 * Answer states compared against answerKey. Any other value leaves both buttons and both icons
	 * hidden.
	 */
	public static int MESSAGE_OPEN = 1;
	public static int MESSAGE_ACCEPTED = 2;
	public static int MESSAGE_DECLINED = 3;

    /**
     * Message kinds for messageKey. COUPON_REQUEST and TOURNAMENT_REQUEST have no branch of their
     * own and get the default single-accept button that redeems.
     */
    public static int FRIEND_REQUEST = 0;
    public static int TOURNAMENT_REQUEST = 1;
    public static int COUPON_REQUEST = 2;
    public static int TOURNAMENT_RESULT = 3;
	public static int TOURNAMENT_INVITE = 4;
	public static int IMAGE_PERMISSION_REQUEST = 5;
	public static int EXTSTATS = 6;
	public static int TEAM_ACTION = 7;

	/**
	 * Values passed to onInteraction.
	 */
	public static int YES = 0;
	public static int NO = 1;

	/**
	 * Set only for friend requests, image permission requests and tournament invites, which is why
	 * it is attached only when not null.
	 */
	private ClickListener noListener;
	private Image accepted;
    private Image declined;

	private SchnopsnTextButton no;
	private SchnopsnTextButton yes;

	/**
	 * The friend-request and image-permission listeners read these, so the setters must be called
	 * before those buttons can be tapped.
	 */
	private UserConversationMessage friendRequest;
	private XMPPUser user;

	public ChatInteraction(final GameDelegate gameDelegate, int messageKey, long answerKey, final long messageId) {
		super(gameDelegate);

		setSize(600, 128);

		accepted = getAssetManager().getImage("png/ui/accept");
		declined = getAssetManager().getImage("png/ui/decline");

		// Both icons sit on the right edge where the yes button is, so after an answer an icon
		// takes the button's place.
		accepted.setPosition(getWidth(), getHeightH(), Align.right);
		declined.setPosition(getWidth(), getHeightH(), Align.right);

		accepted.setVisible(false);
		declined.setVisible(false);

		String btNo = TranslationManager.translate("btnDecline");
		String btYes = TranslationManager.translate("btnAccept");

		no = gameDelegate.getAssetManager().getSmallTextButton(btNo, "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
		no.setPosition(0, getHeightH(), Align.left);
		no.setVisible(false);
		yes = gameDelegate.getAssetManager().getSmallTextButton(btYes, "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
		yes.setPosition(getWidth(), getHeightH(), Align.right);
		yes.setVisible(false);
        // A loading indicator is added near the right edge and hidden at once.
        addLoading(getWidth() - 52.5f, getHeightH(), Align.center);
        fadeOutLoading();

		addActor(declined);
		addActor(accepted);
		addActor(yes);
		addActor(no);

        ClickListener yesListener;

		if(messageKey == FRIEND_REQUEST){
            yesListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    MessageManager.getInstance().sendFriendInvitationResponse(user.getId(), friendRequest.getFriendrequest(), true);
                    accept();
                    onInteraction(YES);
                }
            };
            noListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    MessageManager.getInstance().sendFriendInvitationResponse(user.getId(), friendRequest.getFriendrequest(), false);
                    decline();
                    onInteraction(NO);
				}
			};
        }else if(messageKey == IMAGE_PERMISSION_REQUEST){
            yesListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    MessageManager.getInstance().sendImagePermissionResponse(user.getId(), true);
                    accept();
					onInteraction(YES);
                }
            };
            noListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    MessageManager.getInstance().sendImagePermissionResponse(user.getId(), false);
                    decline();
					onInteraction(NO);
                }
            };
        }else if(messageKey == TOURNAMENT_INVITE) {
            yesListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
					MessageManager.getInstance().sendRedeemMessage(messageId,true);
                    accept();
					onInteraction(YES);
                }
            };
            noListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
					MessageManager.getInstance().sendRedeemMessage(messageId,false);
                    decline();
					onInteraction(NO);
                }
            };
        }else if(messageKey == TOURNAMENT_RESULT){
            // Single-button kinds remove the decline button from this actor, and no listener is
            // created for it.
            no.remove();
            yes.setText(TranslationManager.translate("tournamentMessageResult"));
            yesListener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
					onInteraction(YES);
                }
            };
		}else if(messageKey == TEAM_ACTION){
			no.remove();
			yesListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					onInteraction(YES);
				}
			};
		}else if(messageKey == EXTSTATS){
			no.remove();
			yes.setText(TranslationManager.translate("extStatsMessageOpen"));
			yesListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					onInteraction(YES);
				}
			};
        } else {
			no.remove();

			yesListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					MessageManager.getInstance().sendRedeemMessage(messageId,true);
					accept();
					onInteraction(YES);
				}
			};
		}

        // answerKey is a long compared with the int constants. An open message shows both buttons,
        // and an answered one shows its icon instead.
        if(MESSAGE_OPEN == answerKey){
        	open();
        }else if(MESSAGE_ACCEPTED == answerKey){
            accept();
        }else if(MESSAGE_DECLINED == answerKey){
            decline();
        }

        if(noListener != null){
            no.addListener(noListener);
        }

        yes.addListener(yesListener);
	}

	/**
	 * accept and decline only change visibility. The listeners send the response before calling
	 * them.
	 */
	public void accept() {
		accepted.setVisible(true);
		no.setVisible(false);
		yes.setVisible(false);
	}

	public void decline() {
		declined.setVisible(true);
		no.setVisible(false);
		yes.setVisible(false);
	}

	/**
	 * open does not hide the icons, so it assumes neither has been shown yet.
	 */
	public void open() {
		no.setVisible(true);
		yes.setVisible(true);
	}

	public void setUser(XMPPUser user) {
		this.user = user;
	}

	public void setFriendRequest(UserConversationMessage friendInvitation) {
		this.friendRequest = friendInvitation;
	}

	/**
	 * Empty by default. Each listener calls it last, after any message is sent and the icons are
	 * updated.
	 */
	public void onInteraction(int interaction){

	}

	/**
	 * Replaces the yes label with text fitted to the button.
	 */
	public void setYesText(String text) {
		yes.setTextFitted(text);
	}
}

/*
 * The contract a menu screen fulfils so UI actors can reach its shared dialog boxes, switch views,
 * open chats, and start games or replays. The SOURCE_ constants are distinct long values from 1 to
 * 7, the same type as the source argument of startReplayGame. Only switchToMyExtendedStats and
 * friendsListShown have default bodies, so every other method must be implemented.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPUser;

import java.util.LinkedList;

public interface MenuScreenDelegate {

    /**
     * Seven distinct ids; a new one needs a value not used by the other six.
     */
    long SOURCE_GAMEHIST = 1;
    long SOURCE_GAMEHISTVS = 2;
    long SOURCE_GAMEHIST_ONLINE = 3;
    long SOURCE_GAMEHISTVS_ONLINE = 4;
    long SOURCE_GAMEHIST_TOURNAMENT = 5;
    long SOURCE_GAMEHISTVS_TOURNAMENT = 6;
    long SOURCE_AIHISTORY = 7;

    WaitBox getWaitBox();

    YesBox getYesBox();
    YesNoBox getYesNoBox();
    public YesBox getLoadingBox();


    void updateMessageCenter();
    void switchToMessageCenter();
    void switchToChat(XMPPUser User);
    void switchToGroupChat(GroupChatConversation conversation);
    LinkedList<Actor> getAllVisibleActors();

    void fadeInIAP();
    boolean checkFreeCredits(int type, int startingPoints);

    void fadeInLoadingBox();

    void fadeInLoadingBoxAi();

    void fadeInChallengeWaitingBox(XMPPUser user);

    void fadeInLigaBox();

    void fadeInFindTeam();

    void consentBox(final ConsentResultListener consentResultListener);

    void fadeInAchievement(XMPPArchievement xmppArchievement, XMPPUser user);

    void fadeOutBoxes();

    void fadeInHiscore(String s);

    TournamentInfo getTournamentInfo();

    ChatImageFullScreen getChatImageFullScreen();

    /**
     * source is a long, the same type as the SOURCE_ constants above.
     */
    void startReplayGame(XMPPFinishedBummerl xmppFinishedBummerl, XMPPUser MystryUser, long source);

    LoginDialog getLoginDialog();

    void showTeamProfile(Team team);

    void createGame(int AI_PLAYER, int WINPOINTS_1000, int NUMBER_OF_PACKS_0, boolean online);

    /**
     * Both defaults do nothing, so implementers override them only when they need the hook.
     */
    default void switchToMyExtendedStats() {}
    default void friendsListShown(final int friendCount) {}
}

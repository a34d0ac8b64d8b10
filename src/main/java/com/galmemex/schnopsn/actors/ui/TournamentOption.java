package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * One row of the tournament list: logo, name with the time left, the own rank, played games and
 * participants (under the column headers of TournamentScreenActor) and a join or play button.
 * Rows are reused; updateTournament puts a new tournament into the row.
 */
public class TournamentOption extends SchnopsnActor {

    private static final float ROW_HEIGHT = 150f;
    /**
     * Centres of the rank, games and participants columns. The headers sit at 1170, 1400 and
     * 1630 on the screen; the row is placed 10 in from the left by the list's cell padding.
     */
    private static final float COLUMN_RANK = 1160f, COLUMN_GAMES = 1390f, COLUMN_PLAYERS = 1620f;

    private final TournamentOptionListener tournamentOptionListener;
    private final MenuScreenDelegate menuScreenDelegate;

    private XMPPTournament tournament;

    private final ProfileImage logo;
    private final SchnopsnLabel nameLabel, timeLabel, rankLabel, gamesLabel, participantsLabel;
    private final CreditButton startButton;

    public TournamentOption(GameDelegate gameDelegate, TournamentOptionListener tournamentOptionListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.tournamentOptionListener = tournamentOptionListener;
        this.menuScreenDelegate = menuScreenDelegate;

        setSize(Globals.WORLD_WIDTH - 20f, ROW_HEIGHT);

        Image background = getAssetManager().getBoxRect(getWidth(), getHeight(), Globals.C_TRANSPARENT_LIGHT);
        // A tap anywhere on the row but the button opens the details, like the logo.
        background.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                openDetails();
            }
        });
        addActor(background);

        logo = new ProfileImage(gameDelegate, null, ROW_HEIGHT - 30f, "TournamentOption");
        logo.setPosition(20f, getHeightH(), Align.left);
        logo.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                openDetails();
            }
        });
        addActor(logo);

        float textX = logo.getX() + logo.getWidth() + 30f;
        float textWidth = COLUMN_RANK - 120f - textX;

        nameLabel = getAssetManager().getMediumLabel(Color.WHITE);
        nameLabel.setAlignment(Align.left);
        nameLabel.setEllipsis(true);
        nameLabel.setSize(textWidth, ROW_HEIGHT / 2f);
        nameLabel.setPosition(textX, getHeightH(), Align.bottomLeft);
        nameLabel.setTouchable(Touchable.disabled);

        timeLabel = getAssetManager().getSmallLabelWhite();
        timeLabel.setAlignment(Align.left);
        timeLabel.setEllipsis(true);
        timeLabel.setSize(textWidth, ROW_HEIGHT / 2f);
        timeLabel.setPosition(textX, getHeightH(), Align.topLeft);
        timeLabel.setTouchable(Touchable.disabled);

        rankLabel = createColumnLabel(COLUMN_RANK);
        gamesLabel = createColumnLabel(COLUMN_GAMES);
        participantsLabel = createColumnLabel(COLUMN_PLAYERS);

        startButton = new CreditButton(gameDelegate, null);
        startButton.setPosition(getWidth() - 20f, getHeightH(), Align.right);
        startButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                clickStartButton();
            }
        });

        addActor(nameLabel);
        addActor(timeLabel);
        addActor(rankLabel);
        addActor(gamesLabel);
        addActor(participantsLabel);
        addActor(startButton);
    }

    private SchnopsnLabel createColumnLabel(float centerX) {
        SchnopsnLabel label = getAssetManager().getMediumLabel(Color.WHITE);
        label.setAlignment(Align.center);
        label.setSize(220f, ROW_HEIGHT);
        label.setPosition(centerX, getHeightH(), Align.center);
        label.setTouchable(Touchable.disabled);
        return label;
    }

    /**
     * Shows the given tournament in this row.
     */
    public void updateTournament(XMPPTournament tournament) {
        this.tournament = tournament;

        logo.updateTournament(tournament);
        nameLabel.setText(tournament.getName());
        timeLabel.setText(tournamentDistanceString(tournament.getlEnd()));

        // rank -1 means the player has no rank in this tournament yet.
        rankLabel.setText(tournament.getRank() > 0 ? tournament.getRank() + "." : "-");
        if (tournament.getMaxBummerl() > 0) {
            gamesLabel.setText(tournament.getPlayedBummerl() + "/" + tournament.getMaxBummerl());
        } else {
            gamesLabel.setText(String.valueOf(tournament.getPlayedBummerl()));
        }
        participantsLabel.setText(String.valueOf(tournament.getParticipants()));

        if (tournament.isJoined()) {
            startButton.setText(TranslationManager.translate("btPlay"));
        } else {
            startButton.update((int) tournament.getCost());
        }
    }

    public XMPPTournament getTournament() {
        return tournament;
    }

    private void openDetails() {
        if (tournament != null && tournamentOptionListener != null) {
            tournamentOptionListener.logoPressed(tournament);
        }
    }

    /**
     * A joined tournament is played at once. Otherwise the join goes to the listener, but only with
     * enough credits for the fee; without them the free-credits offer or the shop opens.
     */
    private void clickStartButton() {
        if (tournament == null) {
            return;
        }
        if (tournament.isJoined()) {
            MessageManager.getInstance().sendTournamentPlay(tournament);
            menuScreenDelegate.fadeInLoadingBox();
            return;
        }
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        if (me != null && me.getCredits() < tournament.getCost()) {
            SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_TOURNAMENT");
            if (!menuScreenDelegate.checkFreeCredits((int) me.getCredits(), (int) tournament.getCost())) {
                menuScreenDelegate.fadeInIAP();
            }
            return;
        }
        if (tournamentOptionListener != null) {
            tournamentOptionListener.startTournamentPressed(tournament);
        }
    }

    /**
     * The time left until lEnd (ms since the epoch), in days, hours or minutes, whichever is the
     * largest whole unit; "ended" once it is past.
     */
    public static String tournamentDistanceString(long lEnd) {
        long left = lEnd - System.currentTimeMillis();
        if (left <= 0) {
            return TranslationManager.translate("txtTournamentEnded");
        }
        long minutes = left / (60 * 1000L);
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) {
            return TranslationManager.translate("txtTournamentEndsInDays", days);
        }
        if (hours > 0) {
            return TranslationManager.translate("txtTournamentEndsInHours", hours);
        }
        return TranslationManager.translate("txtTournamentEndsInMinutes", Math.max(1, minutes));
    }
}

/*
 * Draws a strip of B and S result badges inside a horizontally scrolling table. For offline play
 * the history string comes from the settings, chosen by the current AI difficulty and by side.
 * initBummerl rebuilds the table from a history string and then scrolls to its right end. BUMMERL
 * and SCHNEIDER are the numeric states put into the badge image path.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnScrollPane;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

public class BummerlCounter extends SchnopsnActor {

    public static int BUMMERL = 0;
    public static int SCHNEIDER = 1;
    private Table table;
    private SchnopsnScrollPane schnopsnScrollPane;

    public BummerlCounter(GameDelegate gameDelegate) {
        super(gameDelegate);

        table = new Table();
        schnopsnScrollPane = new SchnopsnScrollPane(table);

        setSize(600f, 100f);
        schnopsnScrollPane.setSize(getWidth(), getHeight());
        addActor(schnopsnScrollPane);
    }

    /**
     * The state number is appended straight to the badge path, so BUMMERL loads badge 0 and
     * SCHNEIDER loads badge 1.
     */
    private Image getBummerlImage(int state) {
        return gameDelegate.getAssetManager().getImage("png/ui/badge/bummerl/" + state);
    }

    /**
     * Picks the player's or the AI's stored history for the active difficulty. If the difficulty
     * matches none of the four constants, it returns the empty string, and initBummerl then
     * changes nothing.
     */
    public String getOfflineHistory(boolean isMe) {
        String history = "";
        if (SchnopsnSettingsData.getInstance().getAiDifficulty() == SchnopsnSettingsData.AI_MAX) {
            if (isMe) {
                history = SchnopsnSettingsData.getInstance().getBummerlMyMax();
            } else {
                history = SchnopsnSettingsData.getInstance().getBummerlAIMax();
            }
        } else if (SchnopsnSettingsData.getInstance().getAiDifficulty() == SchnopsnSettingsData.AI_HARD) {
            if (isMe) {
                history = SchnopsnSettingsData.getInstance().getBummerlMyHard();
            } else {
                history = SchnopsnSettingsData.getInstance().getBummerlAIHard();
            }
        } else if (SchnopsnSettingsData.getInstance().getAiDifficulty() == SchnopsnSettingsData.AI_MEDIUM) {
            if (isMe) {
                history = SchnopsnSettingsData.getInstance().getBummerlMyMedium();
            } else {
                history = SchnopsnSettingsData.getInstance().getBummerlAIMedium();
            }
        } else if (SchnopsnSettingsData.getInstance().getAiDifficulty() == SchnopsnSettingsData.AI_EASY) {
            if (isMe) {
                history = SchnopsnSettingsData.getInstance().getBummerlMyEasy();
            } else {
                history = SchnopsnSettingsData.getInstance().getBummerlAIEasy();
            }
        }

        return history;
    }

    public void initOffline(boolean isMe) {
        initBummerl(getOfflineHistory(isMe));
    }

    /**
     * Null or empty history leaves the current badges in place, because the table is only cleared
     * inside this check.
     */
    public void initBummerl(String history) {
        if (history != null && history.length() > 0) {
            table.clearChildren();
            LinkedList<Image> bummerls = new LinkedList<>();
            float sumW = 0;
            for (int i = 0; i < history.length(); i++) {
                // Each character is upper-cased, so "b" and "B" both give a bummerl badge; any
                // character other than B or S is skipped.
                String result = history.substring(i, i + 1).toUpperCase();

                Image bummerl = null;
                if (result.equals("B")) {
                    bummerl = getBummerlImage(BUMMERL);
                } else if (result.equals("S")) {
                    bummerl = getBummerlImage(SCHNEIDER);
                }
                if (bummerl != null) {
                    sumW += bummerl.getWidth();
                    bummerls.add(bummerl);
                }
            }
            // A blank spacer fills the width the badges don't use, so the badges end at the right
            // edge. With a 600 wide counter and three badges of 50 each, the spacer is 450 wide.
            // If the badges are wider than the counter, the spacer is 0 and the strip overflows to
            // scroll.
            float restSize = Math.max(getWidth() - sumW, 0);
            Actor actor = new Actor();
            actor.setWidth(restSize);
            table.add(actor);


            for (Image bummerl : bummerls) {
                table.add(bummerl);
            }
            table.layout();
            // The scroll is posted to run on a later frame rather than at once, after the new
            // table content is in place. Setting it to 1 shows the rightmost, newest badges.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    schnopsnScrollPane.setScrollPercentX(1);
                }
            });
        }
    }
}

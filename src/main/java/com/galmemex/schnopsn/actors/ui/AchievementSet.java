/*
 * Shows a user's achievements as a row of badges, one per type (WON, ELO, CREDIT, TOURNAMENT),
 * inside an inner table nested in an outer table. Badges are created once by getArchievement and
 * cached per type, and the constructor builds all four, so update only has to refresh, show or
 * hide them. update keeps only records with a non-zero level, refreshes the matching badges and
 * rebuilds the inner table in a fixed order. Clicking a badge asks the menu delegate to show that
 * badge's current record for the user set by the last update.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPUser;

import java.util.HashMap;

public class AchievementSet extends SchnopsnActor {

    /**
     * Latest non-null, non-zero-level record per type; a later record of the same type replaces an
     * earlier one.
     */
    private HashMap<Integer, XMPPArchievement> achievementsMapCache = new HashMap<>();

    private Achievement eloAchievement;
    private Achievement wonAchievment;
    private Achievement tournamentAchievment;
    private Achievement creditAchievment;

    /**
     * One badge per type, filled lazily by getArchievement.
     */
    private HashMap<Integer, Achievement> achievementHashMap = new HashMap<>();

    private Table innerTable;
    private int achievementSizeKey;
    private XMPPUser user;
    private boolean hasAchievement = false;
    MenuScreenDelegate menuScreenDelegate;
    private float size;
    /**
     * When true every badge takes a table cell even while hidden, so positions stay fixed; when
     * false only badges with a record are added.
     */
    private boolean addAll = true;

    /**
     * Returns the cached badge for a type, creating it on first use with this set's size key. The
     * click listeners read getArchievement() and the user field at click time, so they follow
     * later updates. Types other than the four known ones yield null.
     */
    public Achievement getArchievement(int type) {
        Achievement arch = achievementHashMap.get(type);
        if (arch == null) {
            if (type == XMPPArchievement.CREDIT) {
                creditAchievment = new Achievement(gameDelegate,
                        achievementSizeKey, Achievement.REACHED,
                        Achievement.ACHIEVEMENT);
                creditAchievment.addListener(new ClickListener() {

                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        menuScreenDelegate.fadeInAchievement(creditAchievment.getArchievement(), user);
                    }
                });
                achievementHashMap.put(XMPPArchievement.CREDIT, creditAchievment);
                arch = creditAchievment;
            }
            if (type == XMPPArchievement.ELO) {
                eloAchievement = new Achievement(gameDelegate,
                        achievementSizeKey, Achievement.REACHED,
                        Achievement.ACHIEVEMENT);
                eloAchievement.addListener(new ClickListener() {

                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        menuScreenDelegate.fadeInAchievement(eloAchievement.getArchievement(), user);
                    }
                });
                arch = eloAchievement;
            }
            if (type == XMPPArchievement.TOURNAMENT) {
                tournamentAchievment = new Achievement(gameDelegate,
                        achievementSizeKey, Achievement.REACHED,
                        Achievement.ACHIEVEMENT);
                tournamentAchievment.addListener(new ClickListener() {

                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        menuScreenDelegate.fadeInAchievement(tournamentAchievment.getArchievement(), user);
                    }
                });
                arch = tournamentAchievment;
            }
            if (type == XMPPArchievement.WON) {
                wonAchievment = new Achievement(gameDelegate,
                        achievementSizeKey, Achievement.REACHED,
                        Achievement.ACHIEVEMENT);
                wonAchievment.addListener(new ClickListener() {

                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        menuScreenDelegate.fadeInAchievement(wonAchievment.getArchievement(), user);
                    }
                });
                arch = wonAchievment;
            }
            // Stores the new badge; the CREDIT branch has already stored it, so for that type this
            // put writes the same value again.
            achievementHashMap.put(type, arch);
        }
        return arch;

    }

    public AchievementSet(int achievementSizeKey, GameDelegate gameDelegate,
                          MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.menuScreenDelegate = menuScreenDelegate;
        this.achievementSizeKey = achievementSizeKey;
        Table table = new Table();
        // size must be set before getPadding is called on the next line, because TINY padding is
        // derived from it.
        size = Achievement.getScale(achievementSizeKey) * Achievement.BASE_SIZE;
        // Room for four badges plus six paddings; for TINY, size 127.5 and padding -22.95 give a
        // width of 510 - 137.7 = 372.3.
        table.setSize(size * 4 + 6 * getPadding(), size);
        innerTable = new Table();
        innerTable.setSize(0, size);
        table.add(innerTable).row();
        setSize(table.getWidth(), table.getHeight());
        if (achievementSizeKey == Achievement.TINY)
            table.setY(-15f);
        addActor(table);
        // populate AchievementsMap with empty Achievement objects
        getArchievement(XMPPArchievement.WON);
        getArchievement(XMPPArchievement.ELO);
        getArchievement(XMPPArchievement.CREDIT);
        getArchievement(XMPPArchievement.TOURNAMENT);
    }

    /**
     * Only TINY gets padding: a negative 18 % of the badge size, so neighbouring badges overlap;
     * every other size uses 0.
     */
    private float getPadding() {
        float pad = 0;
        if (achievementSizeKey == Achievement.TINY)
            pad = -size * 0.18f;
        return pad;
    }

    public void clearAchievements() {
        innerTable.clearChildren();
    }

    /**
     * Clears the row and rebuilds it. With a null user or a null record list the row stays empty,
     * its width becomes 0, hasAchievement stays false and the record cache keeps its old contents.
     */
    public void update(XMPPUser user) {
        this.user = user;
        clearAchievements();
        float w = 0;
        hasAchievement = false;
        if (user != null) {
            if (user.getArchievements() != null) {
                achievementsMapCache.clear();
                for (XMPPArchievement a : user.getArchievements()) {
                    // ignore achievements with level 0
                    if (a != null && a.getLevel() != 0) {
                        achievementsMapCache.put(a.getType(), a);
                    }
                }
                // Display order is fixed here, independent of the order of the user's record list.
                int types[] = new int[]{XMPPArchievement.WON,
                        XMPPArchievement.ELO, XMPPArchievement.CREDIT,
                        XMPPArchievement.TOURNAMENT};
                for (int type : types) {
                    XMPPArchievement arch = achievementsMapCache.get(type);
                    Achievement achievement = getArchievement(type);
                    // set achievement visible if achievement is available
                    if (arch != null && arch.getLevel() != 0) {
                        hasAchievement = true;
                        if (achievement != null) {
                            achievement.setVisible(true);
                            achievement.update(arch);
                            // In compact mode only badges with a record take a cell, and w sums
                            // just their widths.
                            if (!addAll) {
                                innerTable.add(achievement).pad(getPadding());
                                w += achievement.getWidth();
                            }
                        }
                    } else {
                        // hide unavailable achievement
                        achievement.setVisible(false);
                    }
                    // With addAll the hidden badges are added too, so w covers all four badges.
                    if (addAll) {
                        innerTable.add(achievement).pad(getPadding());
                        w += achievement.getWidth();
                    }
                }
            }
        }
        // Inner table width follows the added badges; four MEDIUM badges give 4 × 192.5 = 770.
        innerTable.setWidth(w);
    }

    /**
     * True when the last update found at least one type with a non-zero level.
     */
    public boolean isHasAchievement() {
        return hasAchievement;
    }

    public boolean isAddAll() {
        return addAll;
    }

    public void setAddAll(boolean addAll) {
        this.addAll = addAll;
    }
}

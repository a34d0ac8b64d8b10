/*
 * Collects the cells of one table row in separate maps, one per cell kind, each keyed by the
 * column key, plus per-column formats, per-column tap listeners and one listener for the whole
 * row. Callers fill a row through the add methods, and the table reads it back through the
 * getters. The getters hand out the live maps, not copies, so changes made through them reach the
 * row. Only the string map is read by SchnopsnTableRowSorter, which is why addTeam copies the team
 * name into it.
 */
package com.galmemex.schnopsn.actors.ui.schnopsntable;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Data of one SchnopsnTable row: per column key a string, user (profile, badge, achievements),
 * team, image, button or actor cell, an optional format and optional tap listeners.
 */
public class SchnopsnTableRow {

    /**
     * Text per column, and the only map the sorter reads; like every map here, a second put for
     * the same key replaces the earlier value.
     */
    private final Map<String, String> stringColumns = new HashMap<>();
    private final Map<String, SchnopsnTableRowFormat> rowFormat = new HashMap<>();
    private final Map<String, XMPPUser> profileColumns = new HashMap<>();
    private final Map<String, XMPPUser> badgeColumns = new HashMap<>();
    private final Map<String, XMPPUser> achievementColumns = new HashMap<>();
    private final Map<String, Team> teamColumns = new HashMap<>();
    private final Map<String, Button> buttonColumns = new HashMap<>();
    private final Map<String, Image> imageColumns = new HashMap<>();
    private final Map<String, Actor> actorColumns = new HashMap<>();
    private final Map<String, SchnopsnTableTapListener> listeners = new HashMap<>();
    /**
     * Tap listener for the whole row, kept apart from the per-column listeners in listeners; null
     * until set.
     */
    private SchnopsnTableTapListener rowListener;

    public void addString(String key, String value) {
        stringColumns.put(key, value);
    }

    public void addString(String key, String value, SchnopsnTableRowFormat format) {
        stringColumns.put(key, value);
        rowFormat.put(key, format);
    }

    /**
     * Sets only the format and leaves any text of that column as it is.
     */
    public void addFormat(String key, SchnopsnTableRowFormat format) {
        rowFormat.put(key, format);
    }

    public void addProfile(String key, XMPPUser user) {
        profileColumns.put(key, user);
    }

    public void addBadge(String key, XMPPUser user) {
        badgeColumns.put(key, user);
    }

    public void addAchievement(String key, XMPPUser user) {
        achievementColumns.put(key, user);
    }

    public void addTeam(String key, Team team) {
        teamColumns.put(key, team);
        // The name is copied only when the column has no text yet, so an addString called before
        // addTeam wins, while a later addString replaces the copied name. A null team or a null
        // name is still stored in teamColumns but gives the column no sort text.
        if (team != null && team.getTeamName() != null && !stringColumns.containsKey(key)) {
            // lets the column sort by team name
            stringColumns.put(key, team.getTeamName());
        }
    }

    /** A team known only by id, logo url and name. */
    public void addTeam(String key, Long id, String profileUrl, String name) {
        // Builds a bare Team holding just these three fields; with a null name the column gets no
        // sort text.
        Team team = new Team();
        team.setId(id);
        team.setProfileURL(profileUrl);
        team.setTeamName(name);
        addTeam(key, team);
    }

    public void addButton(String key, Button button) {
        buttonColumns.put(key, button);
    }

    public void addImage(String key, Image image) {
        imageColumns.put(key, image);
    }

    public void addActorCell(String key, Actor actor) {
        actorColumns.put(key, actor);
    }

    public void addListener(String key, SchnopsnTableTapListener listener) {
        listeners.put(key, listener);
    }

    public void setRowListener(SchnopsnTableTapListener rowListener) {
        this.rowListener = rowListener;
    }

    public SchnopsnTableTapListener getRowListener() {
        return rowListener;
    }

    public Map<String, String> getStringColumns() {
        return stringColumns;
    }

    public Map<String, SchnopsnTableRowFormat> getRowFormat() {
        return rowFormat;
    }

    public Map<String, XMPPUser> getProfileColumns() {
        return profileColumns;
    }

    public Map<String, XMPPUser> getBadgeColumns() {
        return badgeColumns;
    }

    public Map<String, XMPPUser> getAchievementColumns() {
        return achievementColumns;
    }

    public Map<String, Team> getTeamColumns() {
        return teamColumns;
    }

    public Map<String, Button> getButtonColumns() {
        return buttonColumns;
    }

    public Map<String, Image> getImageColumns() {
        return imageColumns;
    }

    public Map<String, Actor> getActorColumns() {
        return actorColumns;
    }

    public Map<String, SchnopsnTableTapListener> getListeners() {
        return listeners;
    }
}

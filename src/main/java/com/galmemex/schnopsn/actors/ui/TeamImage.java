/*
 * Shows a team's logo in a URLImage, with the default logo standing in while loading and whenever
 * there is no url. update(team) stores the team, refreshes the name label and requests its profile
 * url. imageUrl remembers the last url requested, so repeat calls with the same url do nothing.
 * The name label is created on first need by initNameLabelMedium/Large, labelBelow or getLabel.
 * updateName shortens the name, and placeLabel puts the label outside the actor's own bounds. A
 * tap reports the stored team to the listener with where set to 0.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * A team's logo (loaded from its profile url, the default logo until then) with an optional name
 * label beside or below it. A tap tells the listener.
 */
public class TeamImage extends SchnopsnActor {

    /**
     * Asset used as the loading placeholder, for a missing url, and while a new url loads.
     */
    private static final String DEFAULT_LOGO = "png/ui/teams_logo_new";

    private final TeamImageListener listener;
    private final URLImage image;
    private SchnopsnLabel label;
    private boolean labelBelow = false;
    /**
     * Default cut length for names; see setNameLimit.
     */
    private int nameLimit = 20;
    private Team team;
    /**
     * The url last requested; it is null while the default logo or a local image is shown, so the
     * next request for any url loads again.
     */
    private String imageUrl;

    public TeamImage(GameDelegate gameDelegate, float width, float height, TeamImageListener listener) {
        super(gameDelegate);
        this.listener = listener;
        setSize(width, height);

        image = new URLImage();
        image.setGameDelegate(gameDelegate);
        image.forceSize(width, height);
        image.setLoadingPlaceholder(getAssetManager().getDrawable(DEFAULT_LOGO));
        image.setSize(width, height);
        image.setTouchable(Touchable.disabled);
        addActor(image);

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Nothing is reported without a listener or before a team was set.
                if (TeamImage.this.listener != null && team != null) {
                    TeamImage.this.listener.clicked(team, 0);
                }
            }
        });
    }

    public void update(Team team) {
        this.team = team;
        // A null team hides the logo and its label; a later non-null update does not show it
        // again, so show() is needed.
        if (team == null) {
            hide();
            return;
        }
        updateName();
        // Neither reload nor keepCurrent: an unchanged url is skipped, and a new one shows the
        // default logo until it has loaded.
        updateImageUrl(team.getProfileURL(), false, false);
    }

    /**
     * Shows the logo at url. reload fetches it again even when it is the one already shown;
     * keepCurrent keeps the current picture instead of the default logo while loading.
     */
    public void updateImageUrl(String url, boolean reload, boolean keepCurrent) {
        // A null or empty url falls back to the default logo and forgets the last url.
        if (url == null || url.isEmpty()) {
            imageUrl = null;
            image.setDrawable(getAssetManager().getDrawable(DEFAULT_LOGO));
            image.setSize(getWidth(), getHeight());
            return;
        }
        // The same url again is ignored unless reload asks for it.
        if (!reload && url.equals(imageUrl)) {
            return;
        }
        imageUrl = url;
        if (!keepCurrent) {
            image.setDrawable(getAssetManager().getDrawable(DEFAULT_LOGO));
            image.setSize(getWidth(), getHeight());
        }
        // reload calls load; otherwise loadWithCache is used.
        if (reload) {
            image.load(url);
        } else {
            image.loadWithCache(url);
        }
    }

    /** Shows a logo the user just picked, before the upload is confirmed. */
    public void setLocalImage(byte[] data, long teamId) {
        // Bytes for another team are dropped; with no team or no team id they are shown.
        if (team != null && team.getId() != null && team.getId() != teamId) {
            SchnopsnLog.v("local team image for " + teamId + " ignored, showing team " + team.getId());
            return;
        }
        image.setupImage(data);
        // Forgetting the url makes a later update with the team's profile url load it instead of
        // skipping it.
        imageUrl = null;
    }

    public void initNameLabelMedium(Color color) {
        initLabel(getAssetManager().getMediumLabel(color));
    }

    public void initNameLabelLarge(Color color) {
        initLabel(getAssetManager().getBigLabel(color));
    }

    private void initLabel(SchnopsnLabel newLabel) {
        // Replaces any earlier name label, so at most one is attached.
        if (label != null) {
            label.remove();
        }
        label = newLabel;
        label.setTouchable(Touchable.disabled);
        addActor(label);
        updateName();
    }

    /** Puts the name centred under the logo instead of to its right. */
    public void labelBelow() {
        // labelBelow and getLabel both create a white medium label when none exists yet.
        if (label == null) {
            initNameLabelMedium(Color.WHITE);
        }
        labelBelow = true;
        placeLabel();
    }

    public SchnopsnLabel getLabel() {
        if (label == null) {
            initNameLabelMedium(Color.WHITE);
        }
        return label;
    }

    /** Names longer than limit characters are cut; 0 shows no name. */
    public void setNameLimit(int limit) {
        this.nameLimit = limit;
        updateName();
    }

    private void updateName() {
        if (label == null) {
            return;
        }
        // A missing team or team name shows as empty text.
        String name = team != null && team.getTeamName() != null ? team.getTeamName() : "";
        if (nameLimit <= 0) {
            name = "";
        } else if (name.length() > nameLimit) {
            // Cuts to limit - 1 characters plus an ellipsis, so the result is exactly limit long;
            // with limit 20, a 25-character name becomes 19 characters and "…", and limit 1 leaves
            // only "…".
            name = name.substring(0, Math.max(0, nameLimit - 1)) + "\u2026";
        }
        label.setText(name);
        // Sizing the label to its text makes the aligned positions below refer to the text's own
        // box.
        label.pack();
        placeLabel();
    }

    private void placeLabel() {
        // A label that is no longer a child of this actor is left where it is.
        if (label == null || label.getParent() != this) {
            return;
        }
        if (labelBelow) {
            label.setAlignment(Align.center);
            // Below: centred horizontally, with its top 8 under the logo's bottom edge. Beside:
            // left edge 20 right of the logo, centred vertically.
            label.setPosition(getWidthH(), -8, Align.top);
        } else {
            label.setAlignment(Align.left);
            label.setPosition(getWidth() + 20, getHeightH(), Align.left);
        }
    }

    /**
     * The label is hidden as well, since it can be set visible on its own.
     */
    public void hide() {
        setVisible(false);
        if (label != null) {
            label.setVisible(false);
        }
    }

    public void show() {
        setVisible(true);
        if (label != null) {
            label.setVisible(true);
        }
    }

    public Team getTeam() {
        return team;
    }
}

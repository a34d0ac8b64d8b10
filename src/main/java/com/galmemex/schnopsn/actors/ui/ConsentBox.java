package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Asks for a consent: title and text, a link to the full terms (opened in the browser) and accept
 * or decline. The answer goes to the InfoBoxListener set by the owner (yes = accepted, no =
 * declined). Back and a tap outside count as decline, because this is a YesNoBox.
 */
public class ConsentBox extends YesNoBox {

    private final SchnopsnLabel linkLabel;
    private String url;

    public ConsentBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1300, 900, true);

        getBoxText().setPosition(getWidthH(), getHeight() - 60, Align.top);

        linkLabel = getAssetManager().getSmallLabel(Globals.C_BROWN);
        linkLabel.setAlignment(Align.center);
        linkLabel.setSize(getWidth() - 300, 80);
        // Above the buttons, which sit 100 from the bottom.
        linkLabel.setPosition(getWidthH(), 100 + yesButton.getHeight() + 30, Align.bottom);
        linkLabel.setVisible(false);
        linkLabel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (url != null && !url.isEmpty()) {
                    SchnopsnLog.logScreen("CONSENT_LINK");
                    Gdx.net.openURI(url);
                }
            }
        });
        addActor(linkLabel);

        setVisible(false);
    }

    /** The text of the link; null or empty hides the link. */
    public void setLinkText(String linkText) {
        boolean show = linkText != null && !linkText.isEmpty();
        linkLabel.setText(show ? linkText : "");
        linkLabel.setVisible(show);
    }

    /** Where the link leads. */
    public void setUrl(String url) {
        this.url = url;
    }
}

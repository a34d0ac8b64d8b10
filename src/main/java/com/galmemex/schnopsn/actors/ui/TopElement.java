/*
 * Builds the online lobby's top bar once, in the constructor, over a translucent background as
 * wide as the world. Each control is placed with alignToLeft against the control before it, with a
 * gap. User input becomes calls to four abstract methods that a subclass implements: search,
 * toggleCreditsonly, setupGameClicked and tournamentClicked. The search button and both text
 * buttons close the search field's keyboard before calling on.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Top bar of the online lobby, from left to right: the player search field with its button, the
 * credits-only toggle, "set up a game" and "tournaments". The owner decides what each of them does.
 */
public abstract class TopElement extends SchnopsnActor {

    /**
     * Kept for subclasses; nothing in this class reads it.
     */
    protected MenuScreenDelegate menuScreenDelegate;

    private final SchnopsnTextfield searchTextField;
    private final Button creditsOnlyButton;
    private final Button tournamentButton;

    public TopElement(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        this.menuScreenDelegate = menuScreenDelegate;

        // Full world width; every control is centred on half of this height or aligned to its
        // neighbour.
        setSize(Globals.WORLD_WIDTH, Globals.EXIT_HEIGHT_PLUS);

        Image background = getAssetManager().getImage("png/ui/white");
        background.setSize(getWidth(), getHeight());
        background.setColor(Globals.C_TRANSPARENT_LIGHT);
        addActor(background);

        // Gaps: pad / 2 = 10 between paired controls (field and button, box and label), pad * 2 =
        // 40 between groups, and pad = 20 between the two text buttons.
        float pad = 20f;

        searchTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtOnlineSearchPlayer"),
                Globals.F_SMALL, Globals.C_TRANSPARENT_LIGHT);
        searchTextField.setSize(520f, 100f);
        // The field's left edge sits at EXIT_PAD_X, centred vertically in the bar.
        searchTextField.setPosition(Globals.EXIT_PAD_X, getHeightH(), Align.left);
        // Every keystroke filters the list; the list filters locally, so no request is sent.
        searchTextField.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void typed() {
                search(searchTextField.getText().trim());
            }

            @Override
            public void enter() {
                // Enter searches like typing does and also closes the keyboard.
                search(searchTextField.getText().trim());
                searchTextField.closeKeyboard();
            }

            // Taps into the field and done events need no action here.
            @Override
            public void clicked() {
            }

            @Override
            public void done(boolean isEnterPressed) {
            }
        });

        Button searchButton = getAssetManager().getButton("png/ui/button_search_up", "png/ui/button_search_down");
        alignToLeft(searchTextField, searchButton, pad / 2f);
        searchButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Unlike typing, the button closes the keyboard before searching.
                searchTextField.closeKeyboard();
                search(searchTextField.getText().trim());
            }
        });

        // Starts checked: the lobby filters on credit games until the user turns it off.
        creditsOnlyButton = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        creditsOnlyButton.setChecked(true);
        alignToLeft(searchButton, creditsOnlyButton, pad * 2f);
        // The listener is added after setChecked(true), so the initial checked state causes no
        // toggleCreditsonly call.
        creditsOnlyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SchnopsnLog.v("TopElement: credits only " + creditsOnlyButton.isChecked());
                // Fires both for taps on the box and for toggles made by the label, each time with
                // the new checked state.
                toggleCreditsonly(creditsOnlyButton.isChecked());
            }
        });

        SchnopsnLabel creditsOnlyLabel = getAssetManager().getSmallLabelWhite();
        creditsOnlyLabel.setText(TranslationManager.translate("txtOnlineCreditsOnly"));
        // The label is as high as the box, so the two line up vertically.
        creditsOnlyLabel.setSize(creditsOnlyLabel.getPrefWidth(), creditsOnlyButton.getHeight());
        alignToLeft(creditsOnlyButton, creditsOnlyLabel, pad / 2f);
        // The label toggles the box as well.
        creditsOnlyLabel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // toggle() goes through the box's ChangeListener, so the owner hears the change
                // once.
                creditsOnlyButton.toggle();
            }
        });

        Button setupGameButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btSetupGame"),
                "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        alignToLeft(creditsOnlyLabel, setupGameButton, pad * 2f);
        setupGameButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                searchTextField.closeKeyboard();
                setupGameClicked();
            }
        });

        tournamentButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btTextTournament"),
                "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        alignToLeft(setupGameButton, tournamentButton, pad);
        tournamentButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                searchTextField.closeKeyboard();
                tournamentClicked();
            }
        });

        // Added after positioning; the background was added first and is drawn below everything.
        addActor(searchTextField);
        addActor(searchButton);
        addActor(creditsOnlyButton);
        addActor(creditsOnlyLabel);
        addActor(setupGameButton);
        addActor(tournamentButton);
    }

    /**
     * Right edge of the last element of the bar; the owner places further elements after it.
     */
    public float getEndX() {
        // The positions are fixed in the constructor, so this value is valid right after
        // construction.
        return tournamentButton.getX() + tournamentButton.getWidth();
    }

    /** The search text changed or was confirmed; text is trimmed and may be empty. */
    public abstract void search(String text);

    /**
     * Called with the box's new state on each change, never for the initial checked state.
     */
    public abstract void toggleCreditsonly(boolean creditsOnly);

    /**
     * Called after the keyboard is closed.
     */
    public abstract void setupGameClicked();

    /**
     * Called after the keyboard is closed.
     */
    public abstract void tournamentClicked();
}

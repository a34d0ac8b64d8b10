/*
 * Builds a rounded dialog box with a title, a subtitle, an email text field and a scroll pane
 * holding a SchnopsnTable, plus the yes and cancel buttons supplied by Box. The text field's typed
 * and enter callbacks, the yes button, and the confirmation listener stored in exitListener each
 * route into a hook method (typedTextfield, enterTextfield, clickedSend, exitDone) that does
 * nothing here, so subclasses supply the behaviour. Positions are computed top-down, and the
 * scroll pane's height depends on where the text field ends up. Each fadeIn empties the table and
 * fades out the menu screen's shared yes box.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class InviteFriendBox extends Box {

    protected SchnopsnTextfield schnopsnTextfield;
    protected SchnopsnScrollPane scrollPane;
    protected SchnopsnTable table;

    protected InfoBoxListener exitListener;
    protected MenuScreenDelegate menuScreenDelegate;
    protected SchnopsnLabel title, info;

    public InviteFriendBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, float width, float height) {
        super(gameDelegate, width, height, Globals.BOX_ROUND);

        this.menuScreenDelegate = menuScreenDelegate;

        title = getAssetManager().getMediumLabel(Globals.C_DARK);
        info = getAssetManager().getSmallLabel(Globals.C_DARK);

        title.setSize(getWidth() - 200, 100);
        title.setText(TranslationManager.translate("txtInviteFriendsFacebookHeadline"));
        info.setSize(getWidth() - 200, 100);
        info.setText(TranslationManager.translate("txtInviteFriendsFacebookSubHeadline", "5"));

        schnopsnTextfield = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("emailAdress"), Globals.F_SMALL, Globals.C_TRANSPARENT_LIGHT);
        schnopsnTextfield.getStyle().isEmail = true;
        schnopsnTextfield.setMoveActor(this);

        schnopsnTextfield.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
            @Override
            public void clicked() {
            }

            @Override
            public void typed() {
                typedTextfield();
            }

            @Override
            public void enter() {
                enterTextfield();
            }

            @Override
            public void done(boolean isEnter) {
            }
        });

        schnopsnTextfield.setSize(getWidth() * 0.85f, 120);

        // Layout runs from the top down, so the scroll pane below can read the text field's final
        // Y.
        title.setPosition(getWidthH(), getHeight() - 80, Align.top);
        alignToTop(title, info, 0);
        alignToTop(info, schnopsnTextfield, 0);

        table = new SchnopsnTable(gameDelegate);

        scrollPane = new SchnopsnScrollPane(table);
        final float pad = 10;
        final float y = 200;

        // The pane fills the space between y plus pad and the text field minus pad; for example, a
        // text field at Y 700 gives height 700 - 200 - 20 = 480, spanning 210 to 690.
        scrollPane.setSize(800, schnopsnTextfield.getY() - y - 2 * pad);
        scrollPane.setPosition(getWidthH(), y + pad, Align.bottom);
        scrollPane.setDebug(false);

        // Its yes() fades the box out, closes the keyboard and then runs the exitDone hook;
        // subclasses pass it to the yes box as the confirmation callback.
        exitListener = new InfoBoxListener() {
            @Override
            public void yes() {
                InviteFriendBox.this.fadeOut();
                schnopsnTextfield.closeKeyboard();
                exitDone();
            }
        };

        addActor(title);
        addActor(info);
        addActor(schnopsnTextfield);
        addYes();
        addCancel();
        addActor(scrollPane);
    }

    @Override
    public void onYes() {
        // Base yes handling runs first, then the clickedSend hook.
        super.onYes();
        clickedSend();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // The keyboard is closed so it does not stay open after the box is dismissed.
        schnopsnTextfield.closeKeyboard();
    }

    /**
     * These hooks are no-ops here; InviteFriendsTournamentBox overrides typedTextfield and
     * clickedSend.
     */
    public void typedTextfield() {

    }

    public void enterTextfield() {

    }

    public void clickedSend() {

    }

    public void exitDone() {

    }

    @Override
    public void fadeIn() {
        super.fadeIn();

        // Entries from an earlier showing are removed every time the box opens.
        table.clearChildren();
        // The shared yes box is hidden so it does not remain over this box.
        menuScreenDelegate.getYesBox().fadeOut();
    }
}

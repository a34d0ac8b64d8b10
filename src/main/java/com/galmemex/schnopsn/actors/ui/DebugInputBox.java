/*
 * A yes/no dialog with one text field for a user ID, used to ask the server to impersonate that
 * user. Pressing yes sends the entered ID, fires the onCodeYes hook and registers a debug listener
 * on the message receiver. When the impersonation reply reports success, that listener switches
 * the current user and closes the box. Every close path through fadeOut clears the field and hides
 * its keyboard.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.DebugListener;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class DebugInputBox extends YesNoBox {

    private final SchnopsnTextfield textField;

    private boolean isCodeCheck;

    /**
     * Create a new edit box
     *
     * @param gameDelegate gameDelegate
     */
    public DebugInputBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000, 700);
        this.textField = new SchnopsnTextfield(gameDelegate, "User ID",
                Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        this.textField.getStyle().isSimple = true;
        this.textField.setSize(this.getWidth() - 150, 100);
        // Centred horizontally on the box and anchored by its bottom edge at y = 300, below the
        // title text that is set further down.
        this.textField.setPosition(this.getWidthH(), 300, Align.bottom);
        this.textField.setMoveActor(this);

        setBoxText("User Impersonation", "Please enter User ID", false);
        getBoxText().setPosition(getWidthH(), this.getHeight() - 100, Align.top);

        addActor(this.textField);

        setAutoFadeOut(false);
        addCancel();
    }

    @Override
    public void onYes() {
        textField.closeKeyboard();

        // An empty field does nothing, and the box stays open with no request sent.
        if (!textField.getText().equals("")) {
            SchnopsnLog.v("Entered:" + textField.getText());
            MessageManager.getInstance().sendImpersonate(textField.getText());
            onCodeYes();
            // The listener is registered only after the request goes out, and each press with text
            // installs a fresh one.
            MessageReceiver.getInstance().setDebugListener(new DebugListener() {
                @Override
                public void impersonationDone(JSONObject ob) {
                    SchnopsnLog.v("Impersonation DONE");
                    String success = ob.getString("success");
                    // Only a reply whose success value is exactly "success" switches the user and
                    // closes the box; any other value leaves the box open.
                    if (success.equals("success")) {
                        XMPPUser usr = new XMPPUser(ob.getJSONObject("userInfo"));
                        String localref = ob.getString("localref");

                        MessageManager.getInstance().changeUser(usr, localref, 3, true);
                        fadeOut();
                    }
                }
            });
        }
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // textField is assigned only after super() returns, so a fadeOut reached during the parent
        // constructor would see null here.
        if (textField != null) {
            textField.reset();
            textField.closeKeyboard();
        }
    }

    /**
     * Empty hooks meant to be overridden; of the three, only onCodeYes is called in this class,
     * right after the request is sent.
     */
    public void onLoading() {

    }

    public void onCodeYes() {

    }

    public void onCodeError() {

    }
}

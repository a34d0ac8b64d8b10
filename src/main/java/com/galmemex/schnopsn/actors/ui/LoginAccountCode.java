/*
 * Shows a dialog where the user enters an account code, either to recover an account or to switch
 * to an existing one. Pressing OK passes the trimmed code to MessageManager.checkAccountCode and
 * turns the JSON reply into a status: 0 for no reply, 1 for a blank or rejected code, 2 for a
 * reply without a success flag, and 3 for success. On success the server settings, the user and
 * the code are stored, quickLogon runs, and HomeScreen opens. bChangeUsers chooses the texts and
 * decides whether tapping the dark backdrop closes the box, which the constructor leaves hidden.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Login via an account code
 */
public class LoginAccountCode extends Box {

    private final SchnopsnLabel title;
    private final SchnopsnLabel topLabel;
    private final SchnopsnTextfield codeField;
    private final SchnopsnTextButton button;
    // When true, we are changing to an existing account
    private final boolean bChangeUsers;

    public LoginAccountCode(final GameDelegate gameDelegate, float width, float height, int boxType, boolean bChangeUsers) {
        super(gameDelegate, width, height, boxType);
        this.bChangeUsers = bChangeUsers;

        // The labels are 130 px narrower than the box. The code field takes 45% of the width and
        // is centred by starting at (1 - 0.45) / 2 = 27.5% of it.
        float margin = 130f;
        float textFieldWidth = 0.45f;

        title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setSize(getWidth() - margin, 100);
        title.setPosition(getWidthH(), getHeight() - 70, Align.top);

        if (bChangeUsers) {
            title.setText(TranslationManager.translate("accountCodeChangeTitle"));
        } else {
            title.setText(TranslationManager.translate("accountCodeTitle"));
        }
        addActor(title);

        topLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
        topLabel.setSize(getWidth() - margin, 100);
        topLabel.setPosition(getWidthH(), getHeight() - 220, Align.top);
        if (bChangeUsers) {
            topLabel.setText(TranslationManager.translate("accountCodeChangeDetails"));
        } else {
            topLabel.setText(TranslationManager.translate("accountCodeDetails"));
        }
        addActor(topLabel);

        codeField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("code"), Globals.F_BIG, Globals.C_TRANSPARENT_LIGHT);
        codeField.getStyle().isSimple = true;
        // Input is forced to upper case, which matches the upper-cased code stored on success.
        codeField.setForcedCase(SchnopsnTextfield.ForcedCase.UPPER);
        codeField.setPosition(getWidth() * ((1 - textFieldWidth) / 2), getHeight() - 565, Align.top);
        codeField.setSize(getWidth() * textFieldWidth, 125);
        codeField.setAlignment(Align.center);
        addActor(codeField);

        button = getAssetManager().getBigTextButton(TranslationManager.translate("btnOK"), "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");

        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // testValid returns its status directly, so all of its work, including the
                // MessageManager call and the saving of settings, runs inside this click handler.
                int i = testValid(codeField.getText());
                //test code

                switch (i) {
                    case 0: //no connection
                        gameDelegate.getMenuScreenDelegate().getYesBox().setBoxText(TranslationManager.translate("textTitleError"), TranslationManager.translate("txtNoInternet"));
                        gameDelegate.getMenuScreenDelegate().getYesBox().fadeIn();
                        break;
                    // A blank or rejected code (1) falls through to the same handling as a reply
                    // without a success flag (2): the field is cleared and its hint shows the
                    // wrong-code message.
                    case 1: //code not valid

                    case 2: //wrong answer

                        codeField.reset();
                        codeField.setInitText(TranslationManager.translate("accountCodeWrongCode"));
                        break;
                    // By this point testValid has already saved the settings, user and code and
                    // called quickLogon; all that is left is to close the box and open the home
                    // screen.
                    case 3: //success
                        fadeOut();
                        gameDelegate.setScreen(new HomeScreen(gameDelegate));
                        break;
                    default:
                        break;
                }
            }
        });

        // Cancel button
        SchnopsnTextButton cancelButton = getAssetManager().getBigTextButton(TranslationManager.translate("btnCancel"), "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
            }
        });

        // Position two buttons centered
        float pairGap = 30f;
        // Cancel and OK are centred as one row. With both buttons 300 wide and a 30 gap, the row
        // is 630 wide and starts 315 left of the centre, with cancel first.
        float pairWidth = cancelButton.getWidth() + pairGap + button.getWidth();
        float pairLeftX = getWidthH() - pairWidth / 2f;
        cancelButton.setPosition(pairLeftX, getHeight() - 600, Align.topLeft);
        button.setPosition(pairLeftX + cancelButton.getWidth() + pairGap, getHeight() - 600, Align.topLeft);

        addActor(cancelButton);

        addActor(button);

        // Only in change-user mode does a tap on the dark backdrop dismiss the box.
        if (bChangeUsers) {
            blackBg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    fadeOut();
                }
            });
        }

        // Ends hidden, so building the dialog does not display it.
        fadeOut();
    }


    private int testValid(String code) {
        // Blank input returns 1 before checkAccountCode is called, so no failure event is logged
        // for it.
        if (code == null || code.trim().isEmpty()) {
            return 1;
        }
        JSONObject o = MessageManager.getInstance().checkAccountCode(code.trim());
        int returnVal = parseJson(o);
        SchnopsnLog.v("ACCOUNTCODE RETURN VALUE: " + returnVal);
        // On success the mode is logged, the trimmed code is stored in upper case, and then
        // quickLogon is called; parseJson has already applied changeUser before logon starts.
        if (returnVal == 3) {
            // Log event
            try {
                // Logging errors are caught and ignored so they cannot change the returned status
                // or skip storing the code.
                JSONObject ev = new JSONObject();
                ev.put("mode", bChangeUsers ? "change_user" : "recover");
                SchnopsnLog.logEvent("account_code_login", ev);
            } catch (Exception ignored) {
            }
            // Persist code
            SchnopsnSettingsData.getInstance().setAccountCode(code.trim().toUpperCase());
            MessageManager.getInstance().quickLogon();
        } else {
            // Log failure
            try {
                JSONObject ev = new JSONObject();
                ev.put("mode", bChangeUsers ? "change_user" : "recover");
                // The reason maps 0 to no_connection, 1 to invalid_code, and anything else, which
                // here can only be 2, to unknown_error.
                ev.put("reason", returnVal == 0 ? "no_connection" : (returnVal == 1 ? "invalid_code" : "unknown_error"));
                SchnopsnLog.logEvent("account_code_login_failed", ev);
            } catch (Exception ignored) {
            }
        }
        return returnVal;
    }

    /**
     * A null reply gives 0. A success flag of true gives 3 after saving, false gives 1, and a
     * reply with no success key gives 2.
     */
    private int parseJson(JSONObject j) {
        if (j == null) return 0;

        if (j.has("success")) {
            boolean success = j.getBoolean("success");
            if (success) {
                // Defensive: only parse settings if present
                if (j.has("settings")) {
                    saveSettingsFromJSON(j.getJSONObject("settings"));
                }
                // A missing or empty localid falls back to the fingerprint from settings, and that
                // value is then stored as the local reference.
                String localid = j.optString("localid", null);
                if (localid == null || localid.isEmpty()) {
                    localid = SchnopsnSettingsData.getInstance().getFingerprint();
                    SchnopsnLog.v("localid missing from response, using fingerprint: " + localid);
                }
                // Without a user object the reply still counts as success and returns 3, but
                // changeUser is not called.
                if (j.has("user")) {
                    saveUserFromJSON(j.getJSONObject("user"), localid);
                }
                return 3;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    private void saveSettingsFromJSON(JSONObject j) {
        try {
            SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();

            // Sounds and music default to off when their keys are absent. challengeenabled is
            // changed only when its key is present, so otherwise the earlier value is kept.
            d.setSoundsOn(j.optBoolean("soundsOn", false));
            d.setMusicOn(j.optBoolean("musicOn", false));
            d.setDoubleTap(j.optBoolean("doubleTap"));
            d.setShowRestCards(j.optBoolean("showRestCards"));
            d.setAutoSwitch(j.optBoolean("autoSwitch"));
            if (j.has("challengeenabled")) {
                d.setChallengeenabled(j.optBoolean("challengeenabled", true));
            }
        } catch (Exception e) {
            // Any failure is logged and ignored; setters that ran before it keep their new values,
            // and parseJson still goes on to the user.
            SchnopsnLog.e(e);
        }
    }

    private void saveUserFromJSON(JSONObject j, String localid) {
        SchnopsnLog.v("Save user from JSON");
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();

        // The server id and local reference are stored first; the user object is then built from
        // the same JSON.
        d.setServerUserID(j.getLong("id"));
        d.setLocalref(localid);
        XMPPUser user = new XMPPUser(j);

        // Update the images:
        SchnopsnSettingsData.deleteImage();

        SchnopsnSettingsData.getInstance().setShowImage(true);
        SchnopsnSettingsData.getInstance().setMyImageCached(null);

        MessageManager.getInstance().changeUser(user, localid, 3, true);
    }
}

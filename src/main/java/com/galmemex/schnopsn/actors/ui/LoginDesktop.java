/*
 * Shows a dialog for logging in with a desktop code, and checkCode can also retry a stored code
 * without user input. testValid passes the code to MessageManager.checkDesktopCode and maps the
 * JSON reply to 0 (no reply), 1 (rejected), 2 (no success key) or 3 (accepted). On 3 the settings
 * and user from the reply are saved, the code is stored and quickLogon runs. Depending on the
 * status, the OK button shows an error box, resets the field or opens HomeScreen. The constructor
 * leaves the box hidden, and checkCode shows it only when the stored code fails.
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
 * Login via a desktop code
 */
public class LoginDesktop extends Box {
    private final SchnopsnLabel title;
    private final SchnopsnLabel topLabel;
    private final SchnopsnTextfield codeField;
    private final SchnopsnTextButton button;

    public LoginDesktop(final GameDelegate gameDelegate, float width, float height, int boxType, boolean bChangeUsers) {
        super(gameDelegate, width, height, boxType);

        float margin = 130f;
        // The code field takes 45% of the box width and starts at 27.5% of it, which centres it.
        float textFieldWidth = 0.45f;

        title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setSize(getWidth() - margin, 100);
        title.setPosition(getWidthH(), getHeight() - 70, Align.top);
        if (bChangeUsers) {
            title.setText(TranslationManager.translate("desktopCodeChangeTitle"));
        } else {
            title.setText(TranslationManager.translate("desktopCodeTitle"));
        }
        addActor(title);

        topLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
        topLabel.setSize(getWidth() - margin, 100);
        topLabel.setPosition(getWidthH(), getHeight() - 220, Align.top);
        if (bChangeUsers) {
            topLabel.setText(TranslationManager.translate("desktopCodeChangeDetails"));
        } else {
            topLabel.setText(TranslationManager.translate("desktopCodeDetails"));
        }
        addActor(topLabel);

        codeField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("code"), Globals.F_BIG, Globals.C_TRANSPARENT_LIGHT);
        codeField.getStyle().isSimple = true;
        codeField.setForcedCase(SchnopsnTextfield.ForcedCase.UPPER);
        codeField.setPosition(getWidth() * ((1 - textFieldWidth) / 2), getHeight() - 565, Align.top);
        codeField.setSize(getWidth() * textFieldWidth, 125);
        codeField.setAlignment(Align.center);
        addActor(codeField);

        button = getAssetManager().getBigTextButton(TranslationManager.translate("btnOK"), "png/ui/button_21_v2_up", "png/ui/button_21_v2_down");
        // There is only one button, centred on the box's horizontal middle, below the field.
        button.setPosition(getWidthH(), getHeight() - 600, Align.top);

        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The status comes back directly, so the whole check and any saving run inside
                // this click handler.
                int i = testValid(codeField.getText());
                //test code

                switch (i) {
                    case 0: //no connection
                        gameDelegate.getMenuScreenDelegate().getYesBox().setBoxText(TranslationManager.translate("textTitleError"), TranslationManager.translate("txtNoInternet"));
                        gameDelegate.getMenuScreenDelegate().getYesBox().fadeIn();
                        break;
                    // Rejected (1) and flagless (2) replies both clear the field and show the
                    // wrong-code hint.
                    case 1: //code not valid
                    case 2: //wrong answer
                        codeField.reset();
                        codeField.setInitText(TranslationManager.translate("desktopWrongCode"));
                        break;
                    // testValid has already stored the code and called quickLogon, so the box just
                    // closes and the home screen opens.
                    case 3: //success
                        fadeOut();
                        gameDelegate.setScreen(new HomeScreen(gameDelegate));
                        break;

                    default:
                        break;
                }
            }
        });
        addActor(button);

        // The dark backdrop closes the box only in change-user mode.
        if (bChangeUsers) {
            blackBg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    fadeOut();
                }
            });
        }

        // Starts hidden, so it appears only through a later fadeIn such as the one in checkCode.
        fadeOut();
    }

    /**
     * Checks the stored desktop code behind a loading indicator. On any status other than 3 the
     * field hint is reset and the box is shown for manual entry; on success the loader is hidden
     * and the screen is not changed.
     */
    public void checkCode() {
        fadeInLoading();
        String code = SchnopsnSettingsData.getInstance().getDesktopCode();
        SchnopsnLog.v("DESKTOP CODE IS " + (code != null ? "set" : "not set"));
        if (testValid(code) != 3) {
            codeField.setInitText(TranslationManager.translate("code"));
            fadeIn();
            fadeOutLoading();
        } else {
            fadeOutLoading();
        }
    }

    private int testValid(String code) {
        // The code is passed on and later stored exactly as given, without the trimming or blank
        // check used by the account-code dialog.
        JSONObject o = MessageManager.getInstance().checkDesktopCode(code);
        int returnVal = parseJson(o);
        System.out.println("RETURN VALUE: " + returnVal);
        // On success the code is saved for later checkCode calls before quickLogon runs.
        if (returnVal == 3) {
            SchnopsnLog.v("Setting Desktop Code");
            SchnopsnSettingsData.getInstance().setDesktopCode(code);
            MessageManager.getInstance().quickLogon();
        }
        return returnVal;
    }

    /**
     * A null reply gives 0, success true gives 3, success false gives 1, and a reply without a
     * success key gives 2. On success both the settings and the user objects are read from the
     * reply.
     */
    private int parseJson(JSONObject j) {
        if (j == null) return 0;

        if (j.has("success")) {
            boolean success = j.getBoolean("success");
            if (success) {
                saveSettingsFromJSON(j.getJSONObject("settings"));
                // Prefer server-provided localid/fingerprint if present
                String localid = j.optString("localid", null);
                // A missing or empty localid falls back to the fingerprint from settings.
                if (localid == null || localid.isEmpty()) {
                    localid = SchnopsnSettingsData.getInstance().getFingerprint();
                    SchnopsnLog.v("localid missing from response, using fingerprint: " + localid);
                }
                saveUserFromJSON(j.getJSONObject("user"), localid);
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

            // Sounds and music default to off when absent, and challengeenabled changes only when
            // its key is present.
            d.setSoundsOn(j.optBoolean("soundsOn", false));
            d.setMusicOn(j.optBoolean("musicOn", false));
            d.setDoubleTap(j.optBoolean("doubleTap"));
            d.setShowRestCards(j.optBoolean("showRestCards"));
            d.setAutoSwitch(j.optBoolean("autoSwitch"));
            if (j.has("challengeenabled")) {
                d.setChallengeenabled(j.optBoolean("challengeenabled", true));
            }
        } catch (Exception e) {
            // Errors are logged and ignored; any setters that already ran keep their values.
            SchnopsnLog.e(e);
        }
    }

    private void saveUserFromJSON(JSONObject j, String localid) {
        SchnopsnLog.v("Save user from JSON");
        SchnopsnSettingsData d = SchnopsnSettingsData.getInstance();

        // The server id and local reference are stored before the user object is built from the
        // same JSON.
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

/*
 * Shows one small icon for a chat user, chosen by a key fixed at construction. The OS key picks a
 * platform image from the user's version number when coupons are enabled in settings. GENDER picks
 * a gender image, and STATUS picks an online-state image plus a translated status text. Every
 * other key gets a flag or regional badge from flagPath. The image starts hidden and only becomes
 * visible once update receives a non-null user, after which the onBadgeUpdate hook runs; STATUS
 * badges also refetch their user by id from MessageReceiver on each user-update notification and
 * run update again.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IUserUpdateReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.data.Country;
import com.galmemex.schnopsn.utility.data.State;

public class Badge extends SchnopsnActor implements IUserUpdateReceiver {

    /**
     * Keys for the constructor. FLAG, COUNTRY and REGION all take the flag branch, and the key is
     * then passed to flagPath as its mode, where only COUNTRY and REGION get special handling.
     */
    public static final int OS = 0, GENDER = 1, FLAG = 2, STATUS = 3, COUNTRY = 4, REGION = 5;
    private Image image = new Image();
    private int key;

    private XMPPUser user;

    public static int STATUS_ONLINE = 0, STATUS_OFFLINE = 1, STATUS_BUSY = 2, STATUS_NONE = 3;
    private int status;
    private String statusText;

    /**
     * Loads a placeholder image for the key and hides it; for OS with coupons disabled the plain
     * empty Image is kept. statusText stays null for every key other than STATUS.
     */
    public Badge(GameDelegate gameDelegate, int key) {
        super(gameDelegate);
        this.key = key;

        if (key == OS) {
            if (SchnopsnSettingsData.getInstance().isCouponEnabled())
                image = getAssetManager().getImage("png/ui/badge/platform/ios");
        } else if (key == GENDER) {
            image = getAssetManager().getImage("png/ui/badge/gender/male");
        } else if (key == STATUS) {
            statusText = "";
            image = getAssetManager().getImage("png/ui/badge/status/offline");
        } else {
            image = getAssetManager().getImage("png/ui/badge/flags/at");
        }

        image.setVisible(false);
        setSize(image.getWidth(), image.getWidth());
        addActor(image);

        updateTime = 10;
    }

    @Override
    public void userUpdated() {
        // Only STATUS badges that already hold a user refresh, and the user is looked up again by
        // id so the newest status from MessageReceiver is shown.
        if (key == STATUS && user != null) {
            user = MessageReceiver.getInstance().getUserInfo(user.getId());
            update(user);
        }
    }

    public Badge(GameDelegate gameDelegate, int key, XMPPUser user) {
        this(gameDelegate, key);

        update(user);
    }

    /**
     * Multiplies the current size, so calls compound: a 64 px badge scaled by 0.5 twice ends at 16
     * px.
     */
    public void scaleSize(float current) {
        setSize(getWidth() * current, getHeight() * current);
        image.setSize(getWidth(), getHeight());
    }

    public void update(XMPPUser user) {
        this.user = user;
        // A null user is stored but changes nothing else: visibility stays as it was and
        // onBadgeUpdate is not called.
        if (user != null) {
            image.setVisible(true);

            if (key == OS) {
                if (SchnopsnSettingsData.getInstance().isCouponEnabled()) {
                    String path;
                    String platformSrc;
                    // Thresholds are strict, so a version of exactly 3000 maps to fb, exactly 1000
                    // maps to android, and 2500 gives fb.
                    if (user.getVersion() > 3000) {
                        platformSrc = "pc";
                    } else if (user.getVersion() > 2000) {
                        platformSrc = "fb";
                    } else if (user.getVersion() > 1000) {
                        platformSrc = "ios";
                    } else {
                        platformSrc = "android";
                    }
                    path = "png/ui/badge/platform/" + platformSrc;
                    image.setDrawable(getAssetManager().getDrawable(path));
                }
            } else if (key == GENDER) {
                // Comparison is exact and case-sensitive, and any other gender value hides the
                // badge.
                if (user.getGender().equals("FEMALE"))
                    image.setDrawable(getAssetManager().getDrawable("png/ui/badge/gender/female"));
                else if (user.getGender().equals("MALE"))
                    image.setDrawable(getAssetManager().getDrawable("png/ui/badge/gender/male"));
                else
                    image.setVisible(false);
            } else if (key == STATUS) {

                // Raw statuses 0 and 3 collapse to offline, 1, 4 and 5 to online, 2 to busy, and
                // anything else to none.
                if (user.getStatus() == 0) {
                    status = STATUS_OFFLINE;
                } else if (user.getStatus() == 1) {
                    status = STATUS_ONLINE;
                } else if (user.getStatus() == 2) {
                    status = STATUS_BUSY;
                } else if (user.getStatus() == 3) {
                    status = STATUS_OFFLINE;
                } else if (user.getStatus() == 4) {
                    status = STATUS_ONLINE;
                } else if (user.getStatus() == 5) {
                    status = STATUS_ONLINE;
                } else {
                    status = STATUS_NONE;
                }

                if (status == STATUS_OFFLINE) {
                    image.setDrawable(getAssetManager().getDrawable("png/ui/badge/status/offline"));
                    statusText = TranslationManager.translate("statusOffline");
                } else if (status == STATUS_ONLINE) {
                    image.setDrawable(getAssetManager().getDrawable("png/ui/badge/status/online"));
                    statusText = TranslationManager.translate("statusOnline");
                } else if (status == STATUS_BUSY) {
                    image.setDrawable(getAssetManager().getDrawable("png/ui/badge/status/busy"));
                    statusText = TranslationManager.translate("statusPlaying");
                } else if (status == STATUS_NONE) {
                    // STATUS_NONE hides the icon and clears the text, so getStatusText then
                    // returns an empty string.
                    image.setVisible(false);
                    statusText = "";
                }
            } else {
                String path = flagPath(user.getCountry(), user.getState(), key);
                if (path != null) {
                    // A missing drawable is logged and swallowed, and the badge stays visible with
                    // its previous drawable.
                    try {
                        image.setDrawable(getAssetManager().getDrawable(path));
                    } catch (Exception e) {
                        SchnopsnLog.iStrange("no flag found " + path);
                    }
                } else {
                    image.setVisible(false);
                }
            }

            onBadgeUpdate();
        }
    }

    public boolean isImageVisible() {
        return image.isVisible();
    }

    public void onBadgeUpdate() {
    }

    /**
     * Select the right flag-path for the requested display mode.
     *
     * @param country raw country code from the user object (may be null)
     * @param state   raw state string from the user object (may be null; surrounding whitespace is trimmed)
     * @param mode    Badge.REGION returns the regional badge, Badge.COUNTRY the country flag; any other
     *                mode returns the regional badge when the country is the viewer's own, else the country flag
     * @return        the asset path, or null when no flag must be shown
     */
    public String flagPath(String country, String state, int mode) {
        // Null becomes an empty code; a value such as " at " becomes "AT", which is also the form
        // compared against the viewer's country below.
        String code = country != null ? country.trim().toUpperCase() : "";

        // badge path the user's state maps to, and only the flags that really exist are used
        String badge = State.badgePath(code, state != null ? state.trim() : null);
        // hasImageQuiet discards a regional path whose asset is not available, so REGION mode and
        // the own-country case yield null or the country flag instead of a path that getDrawable
        // cannot resolve.
        if (badge != null && !getAssetManager().hasImageQuiet(badge)) {
            badge = null;
        }

        if (mode == Badge.REGION) {
            return badge;
        }

        // unknown countries get no flag
        String flag = Country.fromCode(code).getCode();
        String flagPath = Country.isUnknownCountry(flag) ? null : "png/ui/badge/flags/" + flag.toLowerCase();

        if (mode == Badge.COUNTRY) {
            return flagPath;
        }

        // for the viewer's own country the regional badge replaces the country flag
        String own = SchnopsnSettingsData.getInstance().getCountry();
        // Example: code AT with settings country " at " and an existing badge returns the badge,
        // while settings country DE returns the country flag path.
        if (badge != null && own != null && own.trim().equalsIgnoreCase(code)) {
            return badge;
        }

        return flagPath;
    }

    @Override
    public void setSize(float width, float height) {
        // Keeping the image the same size as the actor means every size change, including
        // scaleSize, resizes the icon too.
        super.setSize(width, height);
        image.setSize(width, height);
    }

    public String getStatusText() {
        return statusText;
    }

    public int getStatus() {
        return status;
    }
}

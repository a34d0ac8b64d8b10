package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.HouseAdText;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Shows the server's own ads (house ads). A received ad (action 630) is shown as its creative
 * picture with the ad's texts laid over it; a tap on the picture opens the ad's link. The link is
 * read at the tap, so a URL that arrives later (action 640, set on the same ad) is used too. A tap
 * outside or back closes the box.
 */
public class SchnopsnHouseAdBox extends Box {

    private static final float AD_WIDTH = 1400f, AD_HEIGHT = 900f;

    private HouseAd houseAd;
    private final Group adGroup;
    private URLImage creativeImage;

    public SchnopsnHouseAdBox(GameDelegate gameDelegate) {
        super(gameDelegate, AD_WIDTH + 60, AD_HEIGHT + 60, Globals.BOX_ROUND);

        adGroup = new Group();
        adGroup.setSize(AD_WIDTH, AD_HEIGHT);
        adGroup.setPosition(getWidthH(), getHeightH(), Align.center);
        adGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedAd();
            }
        });
        addActor(adGroup);
        addLoading(getWidthH(), getHeightH(), Align.center);
        addCancel();

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public String getReceiverName() {
                return "SchnopsnHouseAdBox";
            }

            @Override
            public int[] getReactions() {
                return new int[]{630};
            }

            @Override
            public void actionReceived(int action) {
                // Receivers of screens that were left stay registered; only a box on screen acts.
                if (getStage() == null) {
                    return;
                }
                if (action == 630) {
                    showAd(MessageReceiver.getInstance().getLastHouseAd());
                }
            }
        });

        setVisible(false);
    }

    /**
     * Shows the ad unless it has expired or has no picture.
     */
    public void showAd(HouseAd ad) {
        if (ad == null || ad.getCreative() == null || ad.getCreative().isEmpty()) {
            return;
        }
        // expireTime is in ms since the epoch; -1 (missing) never expires.
        if (ad.getExpireTime() != null && ad.getExpireTime() > 0 && ad.getExpireTime() < System.currentTimeMillis()) {
            SchnopsnLog.v("HOUSEAD: ad expired, not shown");
            return;
        }
        houseAd = ad;
        adGroup.clearChildren();
        if (creativeImage != null) {
            creativeImage.dispose();
        }
        creativeImage = new URLImage() {
            @Override
            public void onLoaded() {
                forceFit(this);
                fadeOutLoading();
            }

            @Override
            public void onLoadFailed() {
                SchnopsnLog.v("HOUSEAD: creative could not be loaded");
                fadeOutLoading();
                fadeOut();
            }
        };
        creativeImage.setGameDelegate(gameDelegate);
        creativeImage.setTouchable(Touchable.disabled);
        adGroup.addActor(creativeImage);

        for (HouseAdText text : ad.getText()) {
            if (text.getText() == null) {
                continue;
            }
            SchnopsnLabel label = getAssetManager().getMediumLabel(toColor(text.getTextcolor()));
            // textsize 5 is the normal medium size.
            label.setFontScale(label.getFontScaleX() * text.getTextsize() / 5f);
            label.setText(text.getText());
            label.pack();
            label.setTouchable(Touchable.disabled);
            // The fractions are percent of the ad's width and height, measured from its top left.
            label.setPosition(AD_WIDTH * text.getTextfractionx() / 100f,
                    AD_HEIGHT * (1f - text.getTextfractiony() / 100f), Align.topLeft);
            adGroup.addActor(label);
        }

        JSONObject ev = new JSONObject();
        ev.put("type", String.valueOf(ad.getType()));
        ev.put("funnel", String.valueOf(ad.getFunnelcode()));
        SchnopsnLog.logScreen("HOUSEAD_SHOW", ev);

        fadeIn();
        fadeInLoading();
        creativeImage.loadWithCache(ad.getCreative());
    }

    private void forceFit(URLImage image) {
        image.setSize(AD_WIDTH, AD_HEIGHT);
        image.setPosition(0, 0);
        image.toBack();
    }

    private void clickedAd() {
        if (houseAd == null) {
            return;
        }
        String url = houseAd.getUrl() != null ? houseAd.getUrl() : houseAd.getNamedAdURL();
        JSONObject ev = new JSONObject();
        ev.put("type", String.valueOf(houseAd.getType()));
        ev.put("funnel", String.valueOf(houseAd.getFunnelcode()));
        SchnopsnLog.logScreen("HOUSEAD_CLICK", ev);
        if (url != null && !url.isEmpty()) {
            Gdx.net.openURI(url);
        }
        fadeOut();
    }

    /** textcolor is 0xRRGGBB; 0 (the default) is black. */
    private static Color toColor(long rgb) {
        Color c = new Color();
        Color.rgb888ToColor(c, (int) rgb);
        c.a = 1f;
        return c;
    }
}

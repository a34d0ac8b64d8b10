/*
 * Shows a premium offer: show() puts the product's price on the buy button and its description in
 * the text, swaps in a fresh URL picture and fades the box in with a loading indicator until the
 * picture arrives. Once loaded, the picture is scaled to fit the free area above the text. The buy
 * button hands the product to the game listener's purchase flow behind a wait box, and a
 * successful premium purchase records premium as bought and closes the promo.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Date;

/**
 * Premium promotion: a promo picture loaded from a URL, the product's price and a buy button that
 * starts the store purchase. Decline, back or a tap outside close it.
 */
public class SchnopsnPremiumPromoBox extends Box {

    private static final float IMAGE_TOP_PAD = 60f;

    private final SchnopsnTextButton buyButton;
    private final SchnopsnLabel descriptionLabel;
    private URLImage promoImage;
    private IAPProduct product;
    /**
     * Computed once in the constructor from the box and label layout; onLoaded scales the picture
     * into this area.
     */
    private final float imageMaxWidth, imageMaxHeight;

    public SchnopsnPremiumPromoBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1300, 1000, Globals.BOX_ROUND);
        this.menuScreenDelegate = menuScreenDelegate;

        float padButtons = 90f;

        Button declineButton = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
        declineButton.setPosition(130, padButtons, Align.bottomLeft);
        declineButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.logScreen("PREMIUM_PROMO_NO");
                fadeOut();
                onCancel();
            }
        });

        buyButton = getAssetManager().getBigTextButton("", "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
        buyButton.setPosition(getWidth() - 130, padButtons, Align.bottomRight);
        buyButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                buy();
            }
        });

        descriptionLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
        descriptionLabel.setAlignment(Align.center);
        descriptionLabel.setWrap(true);
        descriptionLabel.setSize(getWidth() - 200, 120);
        descriptionLabel.setPosition(getWidthH(), padButtons + buyButton.getHeight() + 20, Align.bottom);

        imageMaxWidth = getWidth() - 160;
        // The height left between the top pad and the description's top plus a 20 gap; in this
        // 1000-high box with a 100-high buy button the label sits at 210 and the picture gets 1000
        // - 60 - 210 - 120 - 20 = 590.
        imageMaxHeight = getHeight() - IMAGE_TOP_PAD - descriptionLabel.getY() - descriptionLabel.getHeight() - 20;

        addActor(declineButton);
        addActor(buyButton);
        addActor(descriptionLabel);
        addCancel();

        // Stays hidden until show() is called.
        setVisible(false);
    }

    /**
     * Loads the promo picture and shows the box for the given premium product.
     */
    public void show(String imageUrl, IAPProduct premium) {
        this.product = premium;
        SchnopsnLog.logScreen("PREMIUM_PROMO_SHOW");

        // The price is the argument of the translated button text; a missing description falls
        // back to the title.
        buyButton.setText(TranslationManager.translate("btPremiumPromoBuy", premium.getStrPrice()));
        descriptionLabel.setText(premium.getDescription() != null ? premium.getDescription() : premium.getTitle());

        // A picture from an earlier show() is taken off the box and disposed before the new one is
        // made, so repeated calls keep only one picture.
        if (promoImage != null) {
            promoImage.remove();
            promoImage.dispose();
        }
        promoImage = new URLImage() {
            @Override
            public void onLoaded() {
                // Fits the picture into the free area above the text, keeping its aspect ratio.
                float w = getWidth(), h = getHeight();
                // A picture whose size is still 0 is left unscaled, which also avoids dividing by
                // zero.
                if (w > 0 && h > 0) {
                    // Example: a 1600x800 picture in a 1140x590 area gives min(0.7125, 0.7375) =
                    // 0.7125, so 1140x570; a smaller picture is scaled up the same way.
                    float scale = Math.min(imageMaxWidth / w, imageMaxHeight / h);
                    setSize(w * scale, h * scale);
                }
                setPosition(SchnopsnPremiumPromoBox.this.getWidthH(), SchnopsnPremiumPromoBox.this.getHeight() - IMAGE_TOP_PAD, Align.top);
                fadeOutLoading();
            }

            @Override
            public void onLoadFailed() {
                SchnopsnLog.v("PREMIUM PROMO: image could not be loaded " + imageUrl);
                fadeOutLoading();
            }
        };
        promoImage.setGameDelegate(gameDelegate);
        addActor(promoImage);
        // The loading indicator sits in the middle of the picture area.
        addLoading(getWidthH(), getHeight() - IMAGE_TOP_PAD - imageMaxHeight / 2, Align.center);
        fadeIn();
        fadeInLoading();
        promoImage.loadWithCache(imageUrl);
    }

    private void buy() {
        // Before the first show() there is no product, so a tap does nothing.
        if (product == null) {
            return;
        }
        SchnopsnLog.logScreen("PREMIUM_PROMO_BUY_" + product.getProductID());
        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyShop"));
        // Starting a purchase counts as an interstitial having been shown now.
        InterstitialManager.getInstance().setLastInterstitialShown(new Date());
        gameDelegate.getGameListener().purchaseProduct(product, new IAPPurchaseFlowListener() {
            @Override
            public void purchaseFinished(IAPProduct productFinished, int purchaseResult) {
                // Only result 1 for one of the two premium types ends the offer: the purchase is
                // recorded, the product marked hidden and the box closed.
                if (purchaseResult == 1 && (productFinished.getType() == IAPProduct.TYPE_PREMIUM30
                        || productFinished.getType() == IAPProduct.TYPE_PREMIUM360)) {
                    SchnopsnSettingsData.getInstance().premiumPurchased();
                    productFinished.setHidden(true);
                    SchnopsnLog.logScreen("PREMIUM_PROMO_BOUGHT");
                    fadeOut();
                }
                // The wait box is closed on success and on failure; after a failure the promo stays
                // open for another try.
                menuScreenDelegate.getWaitBox().fadeOut();
            }
        });
    }
}

/*
 * Builds an in-app shop panel: products from the game listener are filtered, sorted and split into
 * credit, account and giveaway tables that sit side by side in one horizontal scroll pane, with a
 * credit balance display beside the exit button. The tab bar and the scroll position are kept in
 * step both ways: a tab scrolls to its section, and panning picks the tab whose section is in
 * view. fadeIn rebuilds the tables and registers a receiver for action 190, which refreshes the
 * balance and plays a counting animation, and fadeOut removes that receiver again. Each paid
 * product opens a purchase flow, and some free products open a voucher, a rewarded video or an
 * invite.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InviteTracking;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShopBoxNew extends Info {

    /**
     * The three section tables are nested in scrollTable in the order credits, account, giveaways;
     * the tab scroll offsets and tabPositionCheck rely on that left-to-right order.
     */
    private final Table creditsShopTable;
    private final Table scrollTable;
    private final Table giveawaysShopTable;
    private final Table accountShopTable;
    private SchnopsnScrollPane scrollPane;
    private SchnopsnLabel balanceLabel;
    private SchnopsnActor addCredit;
    private Image credit;

    /**
     * Width of one shop column used to turn a column count into a scroll offset; starts at 100 and
     * is overwritten by every addElement call with the last item's width.
     */
    private float shopItemWidth = 100;

    IMessageActionReceiver rcv;
    /**
     * When true, the next credit animation hides its "+" label; the receiver resets it to false
     * after each action 190.
     */
    private boolean skipNextCreditAnimation = false;

    @Override
    public void fadeIn(){
        super.fadeIn();
        SchnopsnLog.logScreen("SHOW_SHOP_NEW");
        // Tables are rebuilt on every show so products hidden or filtered since the last show
        // disappear.
        fillTables();
        MessageReceiver.getInstance().addActionReceiver(rcv);
        // Needs balanceLabel, which exists only after the constructor has run getBalanceView.
        updateCreditsVal();
    }

    public ShopBoxNew(GameDelegate gameDelegate, ProfileImageListener profileImageListener,
                      MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);

        // Created before fillInitialContent but registered only in fadeIn, so credit updates are
        // handled only while the shop is shown.
        rcv = new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{190};
            }

            @Override
            public String getReceiverName() {
                return "MenuScreenActor";
            }

            @Override
            public void actionReceived(int action) {
                // getReactions already limits delivery to 190, the check keeps the handler narrow
                // if the list grows.
                if(action == 190) {
                    updateCreditsVal();
                    // updateCreditsVal first shows the final balance, then addLabelAnimation
                    // resets it to the start value and counts up to it.
                    addLabelAnimation(MessageReceiver.getInstance().getLastCreditChange(), addCredit);
                    skipNextCreditAnimation = false;
                }
            }
        };

        creditsShopTable = new Table();
        giveawaysShopTable = new Table();
        accountShopTable = new Table();
        scrollTable = new Table();
        // exit is added before the scroll pane, and fillInitialContent positions the balance view
        // relative to exit, so exit must be laid out by the super constructor.
        addActor(exit);

        fillInitialContent();
        fadeOutLoading();
    }

    /**
     * Tab callbacks read scrollPane lazily, so they are safe to register before the pane is
     * created below.
     */
    private void fillInitialContent() {
        tabBar.addButton("png/ui/tab_shop_credits_up", "png/ui/tab_shop_credits_down",
                new TabBarListener() {
                    @Override
                    public void onTab() {
                        scrollPane.scrollX(0);
                    }
                });
        tabBar.addButton("png/ui/tab_shop_account_up", "png/ui/tab_shop_account_down",
                new TabBarListener() {
                    @Override
                    public void onTab() {
                        // Each section table splits its items over two rows, so its column count
                        // is the item count divided by two, rounded up: 5 credit items give 3
                        // columns and a scroll of 3 * shopItemWidth.
                        int rows = (creditsShopTable.getChildren().size + 1) / 2;
                        float scroll = rows * shopItemWidth;
                        SchnopsnLog.v("Rows is " + rows + " scroll is " + scroll);

                        scrollPane.scrollX(scroll);
                    }
                });
        tabBar.addButton("png/ui/tab_shop_present_up", "png/ui/tab_shop_present_down",
                new TabBarListener() {
                    @Override
                    public void onTab() {
                        // Skips the credit columns plus the account columns; with 5 credit and 4
                        // account items that is 3 + 2 = 5 columns.
                        int rows = (creditsShopTable.getChildren().size + 1) / 2 + (accountShopTable.getChildren().size + 1) / 2;
                        float scroll = rows * shopItemWidth;
                        SchnopsnLog.v("Rows is " + rows + " scroll is " + scroll);

                        scrollPane.scrollX(scroll);
                    }
                });

        tabBar.activateIndex(0);

        String creditsVal = "0";
        // Falls back to "0" when no user is logged in yet.
        XMPPUser user = MessageReceiver.getInstance().getMyUser();
        if (user != null) {
            creditsVal = String.valueOf(user.getCredits());
        }

        scrollPane = new SchnopsnScrollPane(null);
        // The pane fills the box below the tab bar.
        scrollPane.setSize(getWidth(), getHeight() - tabBar.getHeight());
        scrollPane.setPosition(0, 0);
        scrollPane.setSchnopsnScrollPaneListener(new SchnopsnScrollPaneListener() {
            @Override
            public void pan(float x, float y) {
                // Keeps the highlighted tab in step while the user drags.
                tabPositionCheck();
            }
        });

        float topPad = padElement / 4f;

        scrollTable.add(creditsShopTable).padTop(topPad).align(Align.topLeft);
        scrollTable.add(accountShopTable).padTop(topPad).padLeft(padElement * 3f / 2f).align(Align.topLeft);
        scrollTable.add(giveawaysShopTable).padTop(topPad).padLeft(padElement * 3f / 2f).align(Align.topLeft);
        scrollPane.setWidget(scrollTable);

        Group balanceView = getBalanceView(creditsVal);

        float exitCenterY = exit.getY() + exit.getHeight() / 2f;
        // Places the balance view 400 units left of a point one exit width left of the button,
        // vertically centred on the exit button.
        balanceView.setPosition(exit.getX() - exit.getWidth() - 400, exitCenterY - balanceView.getHeight() / 2f);

        addActor(scrollPane);
        addActor(balanceView);
        // Tables are filled only after the pane and balance view exist, because fillTables ends
        // with tabPositionCheck, which reads scrollPane.
        fillTables();
    }

    // Activates the tab whose section is currently scrolled into view
    private void tabPositionCheck() {
        // A section counts as visible once the scroll position is within 750 units of its left
        // edge; with giveaways at x = 2000, any scrollX above 1250 selects tab 2.
        float changeOffset = 750;

        if (scrollPane != null) {
            // Sections are checked from the rightmost back, so the furthest reached one wins; the
            // second condition ignores a table that starts within the first 750 units.
            if (scrollPane.getScrollX() > giveawaysShopTable.getX() - changeOffset
                    && giveawaysShopTable.getX() > changeOffset) {
                tabBar.activateIndex(2);

            } else if (scrollPane.getScrollX() > accountShopTable.getX() - changeOffset
                    && accountShopTable.getX() > changeOffset) {
                tabBar.activateIndex(1);

            } else {
                tabBar.activateIndex(0);
            }
        }
    }

    private void fillTables() {
        // Rows are cleared too, so a rebuild starts from an empty layout.
        giveawaysShopTable.clearChildren();
        creditsShopTable.clearChildren();
        accountShopTable.clearChildren();

        List<IAPProduct> list = new ArrayList<>();
        // The product list is locked while it is trimmed and copied, since the game listener owns
        // and may refill it.
        synchronized (gameDelegate.getGameListener().getIAPProducts()) {
            IAPProduct.trimProducts(gameDelegate.getGameListener().getIAPProducts());

            for (IAPProduct p : gameDelegate.getGameListener().getIAPProducts()) {
                if (p != null) {
                    // Type 10008 is offered only when the user is unknown or has an ELO below
                    // 1000.
                    if (p.getType() == 10008) {
                        XMPPUser me = MessageReceiver.getInstance().getMyUser();
                        if(me != null && me.getElo() >= 1000){
                            SchnopsnLog.v("More than 1000 ELO");
                        }else {
                            SchnopsnLog.v("Adding ELORESET");
                            list.add(p);
                        }
                    } else if (p.getType() == 10007) {
                        // Types 10007 and 10017 are dropped while premium days remain, so a
                        // premium user never sees them.
                        if(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() > 0){
                            SchnopsnLog.v("Already premium");
                        }else {
                            list.add(p);
                        }
                    } else if (p.getType() == 10017) {
                        if(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() > 0){
                            SchnopsnLog.v("Already premium");
                        }else {
                            list.add(p);
                        }
                    } else{
                        list.add(p);
                    }
                }
            }
        }

        SchnopsnLog.v("IAP Products gotten: " + list.size());
        // An empty paid catalogue outside the desktop build triggers a refresh request; any
        // exception from it is ignored and the shop shows only free products this time.
        if (list.isEmpty() && !Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
            SchnopsnLog.logScreen("SHOP_EMPTY_CATALOGUE");
            try{
                gameDelegate.getGameListener().refreshIAPProducts();
            }catch (Exception e){
            }
        }

        // On desktop getFreeProducts is asked for all products, not only those for the current
        // platform.
        boolean bAllProducts = Gdx.app.getType().equals(Application.ApplicationType.Desktop);
        list.addAll(IAPProduct.getFreeProducts(bAllProducts));

        IAPProduct.sortProducts(list);

        List<IAPProduct> credits = new ArrayList<>();
        List<IAPProduct> account = new ArrayList<>();
        List<IAPProduct> giveaway = new ArrayList<>();
        // Hidden products are dropped here; free ones go to giveaways, the premium, ELO and ticket
        // types 10007, 10017, 10008 and 10021 to account, and all others to credits.
        for (IAPProduct iapProduct : list) {
            if (!iapProduct.isHidden()) {
                if (iapProduct.isFree()) {
                    giveaway.add(iapProduct);
                } else if (iapProduct.getType() == 10007 || iapProduct.getType() == 10017
                            || iapProduct.getType() == 10008 || iapProduct.getType() == 10021) {
                    account.add(iapProduct);
                } else {
                    credits.add(iapProduct);
                }
            }
        }

        formatTable(creditsShopTable, credits);
        formatTable(giveawaysShopTable, giveaway);
        formatTable(accountShopTable, account);

        // Table widths changed, so the active tab is recomputed for the current scroll position.
        tabPositionCheck();
    }

    /**
     * Lays products out in two rows, breaking after the middle item, and adds nothing for an empty
     * list.
     */
    public void formatTable(Table table, List<IAPProduct> contents){
        // Counted from contents before hidden items are removed; from fillTables the list is
        // already free of hidden items, so both counts agree.
        int productCount =contents.size();
        int index=0;

        List<IAPProduct> toShow = new ArrayList<>();
        for (IAPProduct iapProduct : contents) {
            if (!iapProduct.isHidden()) {
                toShow.add(iapProduct);
            }
        }

        for (IAPProduct p : toShow) {
            index++;
            boolean listHalf=false;
            // Breaks after item (count + 1) / 2: with 5 items the first row gets 3 and the second
            // 2; a single item breaks after itself, leaving an empty second row.
            if(index == (productCount + 1) / 2){
                listHalf=true;
            }
            addElement(table, p, listHalf);
        }
    }

    public void addElement(Table table, IAPProduct iapProduct, Boolean newRow){

        float topPad = padElement;
        float sidePad = padElement/3;
        // Small screens get less vertical gap and wider side padding between items.
        if(Globals.isSmall()){
            topPad = padElement/5f;
            sidePad = padElement/2f;
        }

        // Item height is derived from the space under the tab bar, so two rows fill the pane.
        SchnopsnActor shopItem = new ShopItem(gameDelegate, iapProduct, getHeight() - tabBar.getHeight());
        // Overwritten per item, so the tab offsets use the width of the last item built.
        shopItemWidth = shopItem.getWidth() + (sidePad / 2f);
        table.add(shopItem).padLeft(sidePad).padRight(sidePad);

        // The padding applies to the new row, giving the gap between the two rows.
        if(newRow)
            table.row().padTop(topPad);
    }

    /**
     * Shows the current user's credits in suffix form, or "0" when no user is known; must not run
     * before getBalanceView has created balanceLabel.
     */
    public void updateCreditsVal() {
        XMPPUser user = MessageReceiver.getInstance().getMyUser();
        String creditsVal = "0";

        if (user != null) {
            creditsVal = Globals.getSuffixNum(user.getCredits(), 5);
        }

        balanceLabel.setText(creditsVal);
    }

    /**
     * Builds the balance display and sets the fields credit, balanceLabel and addCredit, which
     * updateCreditsVal and addLabelAnimation later use.
     */
    protected Group getBalanceView(String balance) {
        Group view = new Group();
        view.setTransform(false);
        Image valueFieldB = getAssetManager().getImage("png/ui/teamMenue_ValueFieldB");
        credit = getAssetManager().getImage("png/ui/credit");
        valueFieldB.setSize(valueFieldB.getWidth() * 2f, valueFieldB.getHeight() * 2f);
        // The credit icon scales with the tab bar: a 150 high tab bar gives 1.8 times its asset
        // size.
        credit.setSize(credit.getWidth() * 1.8f * tabBar.getHeight() / 150f, credit.getHeight() * 1.8f * tabBar.getHeight() / 150f);
        balanceLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);

        balanceLabel.setText(balance);
        balanceLabel.setWrap(false);
        valueFieldB.setPosition(0, 0);
        float creditY = valueFieldB.getHeight() / 2f - credit.getHeight() / 2f;
        // The icon sits 10 units from the right edge of the value field, vertically centred.
        credit.setPosition(valueFieldB.getWidth() - credit.getWidth() - 10, creditY);
        float labelPadding = 15;
        float labelX = valueFieldB.getWidth() - credit.getWidth() - labelPadding;
        float labelY = valueFieldB.getHeight() / 2f;
        // The label's right edge ends 15 units left of the icon, so the number grows leftwards
        // away from it.
        balanceLabel.setPosition(labelX, labelY + 2, Align.right | Align.center);
        balanceLabel.setAlignment(16);

        view.setSize(valueFieldB.getWidth(), valueFieldB.getHeight());

        addCredit = setupAddLabel(valueFieldB.getWidth());
        // The "+" label group is placed relative to the balance label, then moved 220 units left.
        alignToTop(balanceLabel, addCredit, 29);
        addCredit.setPosition(addCredit.getX() - 220, addCredit.getY());
        // Added before the value field, so the animated label is drawn behind the field.
        view.addActor(addCredit);

        view.addActor(valueFieldB);
        view.addActor(credit);
        view.addActor(balanceLabel);

        return view;
    }

    /**
     * One shop card: background, product image, title, description and a price button whose click
     * behaviour depends on the product type.
     */
    class ShopItem extends SchnopsnActor {
        public ShopItem(GameDelegate gameDelegate, IAPProduct iapProduct, float totalHeight) {
            super(gameDelegate);

            float fact = 0.46f;
            float imageFactHe = 0.62f;
            // Each card takes 46% of the available height so two rows fit with padding.
            float thisHeight = totalHeight * fact;
            setHeight(thisHeight);

            // Free products other than type 10010 show a credit icon on their button.
            boolean bShowCredits = (iapProduct.isFree() && iapProduct.getType()!=10010);

            SchnopsnTextButton button = getAssetManager().getBigTextButton(iapProduct.getStrPrice(),
                    "png/ui/button_shop_up",
                    "png/ui/button_shop_down");

            Image bg = getAssetManager().getImage("png/ui/shop_window");
            float bgRatio = bg.getWidth() / bg.getHeight();
            // Card width follows the background image's aspect ratio at the chosen height.
            setWidth(getHeight() * bgRatio);
            bg.setSize(getHeight() * bgRatio, getHeight());
            bg.setPosition(0, 0);

            float itemPad = getWidth()*0.06f;

            Image image = getAssetManager().getImage("png/ui/badge/shop_new/" +
                    IAPProduct.convertTypeToImageName(iapProduct.getType()) );

            // The image aims for 62% of the card height, but its width is capped at 4/5 of that
            // height.
            float desiredHeight = thisHeight * imageFactHe;
            float desiredWidth = desiredHeight * 4f / 5f;
            float imageRatio = image.getWidth() / image.getHeight();

            image.setHeight(desiredHeight);
            image.setWidth(desiredHeight * imageRatio);

            // Keeps the aspect ratio while capping: for a 400 high card the cap is 198.4, so a 300
            // by 200 image first becomes 372 by 248 and is then reduced to 198.4 by about 132.3.
            if(image.getWidth() > desiredWidth){
                image.setWidth(desiredWidth);
                image.setHeight(desiredWidth / imageRatio);
            }


            float imageMarginFact = 1.15f;
            // Right-aligned with a margin of 15% of the image width, 25 units above the card
            // bottom.
            image.setPosition(bg.getWidth() - image.getWidth()*imageMarginFact, 25);

            SchnopsnLabel title = getAssetManager().getBigLabelBrownWhiteShadow();

            // font scale is based on the width of a reference text
            GlyphLayout gl =new GlyphLayout();
            String textText = "Kleines Credit Paket";
            gl.setText(title.getBitmapFontCache().getFont(), textText);
            float wi =gl.width;

            gl.setText(title.getBitmapFontCache().getFont(), iapProduct.getTitle());
            gl.setText(title.getBitmapFontCache().getFont(), iapProduct.getDescription());

            // Text may use the card width left of the image and its margin, minus the left
            // padding.
            float titleWidth = getWidth() - image.getWidth()*imageMarginFact - itemPad;
            // The scale makes the reference text exactly fill titleWidth, so all cards share one
            // font size regardless of their own title length.
            float desiredFontSize = titleWidth/wi;


            title.setAlignment(Align.left);
            title.setSize(titleWidth, Globals.ELEMENT_HEIGHT * 0.52f);

            SchnopsnLabel info = getAssetManager().getBigLabelBrownWhiteShadow();

            title.setText(iapProduct.getTitle());
            info.setText(iapProduct.getDescription());
            info.setAlignment(Align.topLeft);
            info.setSize(titleWidth, Globals.ELEMENT_HEIGHT * 0.8f);
            if(Globals.isSmall()){
                title.setPosition(itemPad, getHeight()*0.71f, Align.topLeft);
            }else {
                title.setPosition(itemPad, getHeight() * 0.69f, Align.topLeft);
            }
            float infoPad = 8;
            if(Globals.isSmall()){
                infoPad = 1;
            }
            // Description is placed directly under the title with a small gap, tighter on small
            // screens.
            alignToTop(title, info, infoPad);

            float titleCorr = 0;

            info.setPosition(title.getX(), info.getY() - titleCorr*2.5f);
            title.setPosition(title.getX(), title.getY() - titleCorr);

            // Scales the button so its height becomes 1/4.6 of the card height; a 400 high card
            // gives a button about 87 high.
            float bScale = (float) (thisHeight / (4.6 * button.getHeight()));

            button.setWidth(button.getWidth()*bScale);
            button.setHeight(button.getHeight()*bScale);
            button.getLabel().fontScaleWithRatio(bScale * 0.9f);

            title.fontScaleWithRatio(desiredFontSize);
            // The description uses 72% of the title scale.
            info.fontScaleWithRatio(desiredFontSize * 0.72f);

            button.setPosition(itemPad, button.getHeight()-10-12, Align.left);

            if (bShowCredits) {
                // Trailing spaces make room on the button for the credit icon added at its right
                // end.
                button.setText(button.getText() + "    ");
                Image credit = gameDelegate.getAssetManager().getImage("png/ui/credit");
                credit.setPosition(button.getWidth() - 22, button.getHeight() / 2f, Align.right);
                button.addActor(credit);
            }

            addActor(bg);
            addActor(image);
            addActor(title);
            addActor(info);
            addActor(button);

            // Only paid products start a store purchase; free types get a listener only for 10010,
            // 10011 and 10009, any other free type has an inert button.
            if (!iapProduct.isFree()) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {

                        // The wait box stays up until the purchase callback fades it out.
                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"),
                                TranslationManager.translate("textBodyShop"));

                        SchnopsnLog.logScreen("CLICK_SHOP_BUY_" + iapProduct.getProductID());

                        // Marks an interstitial as just shown, so the purchase counts toward the
                        // interstitial pacing in InterstitialManager.
                        InterstitialManager.getInstance().setLastInterstitialShown(new Date());

                        gameDelegate.getGameListener().purchaseProduct(iapProduct, new IAPPurchaseFlowListener() {
                            @Override
                            public void purchaseFinished(IAPProduct product, int status) {
                                // Only status 1 is handled as success; the wait box is faded out
                                // for every status.
                                if (status == 1) {
                                    if(product.getType() == 10007) {
                                        SchnopsnSettingsData.getInstance().premiumPurchased();
                                        // Hidden products are filtered out the next time
                                        // fillTables runs.
                                        product.setHidden(true);
                                    }
                                    if(product.getType() == 10017) {
                                        SchnopsnSettingsData.getInstance().premiumPurchased();
                                        product.setHidden(true);
                                    }
                                    if(product.getType() == 10021) {
                                        product.setHidden(true);
                                        // Show custom success popup with dynamic ticket count
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTicketPurchaseSuccessPopup();
                                            }
                                        });
                                    }
                                }
                                menuScreenDelegate.getWaitBox().fadeOut();
                            }
                        });
                    }
                });
            }else if(iapProduct.getType() == 10010) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_CREDIT_CODE");
                        // onVoucher does nothing here; a subclass can override it to open voucher
                        // entry.
                        onVoucher();
                    }
                });
            }else if(iapProduct.getType() == 10011) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_VIDEO");
                        InterstitialManager.getInstance().showRewardedVideo();
                        SchnopsnLog.logScreen("REWARDED_PURCHASEMENU");
                    }
                });
            }else if(iapProduct.getType() == 10009) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_INVITE_FIREBASE_DYNAMIC");
                        XMPPUser me = MessageReceiver.getInstance().getMyUser();
                        // Invites are sent only once the own user is known, since the link uses
                        // its id and name.
                        if (me != null) {
                            InviteTracking.setNextSource("shop", null);
                            gameDelegate.inviteUserWithLink(me.getId(), me.getName());
                        }
                    }
                });
            }
        }
    }

    public void onVoucher() {
    }

    /**
     * Shows a "+delta" label bouncing up and back, pops the credit icon, and for positive changes
     * up to 500000 counts the balance up from its old value to the new one. A zero change does
     * nothing.
     */
    public void addLabelAnimation(long delta, SchnopsnActor group){
        if(delta == 0){
            return;
        }

        // setupAddLabel puts exactly one label into the group, so child 0 is that label.
        SchnopsnLabel label = (SchnopsnLabel) group.getChildren().get(0);
        label.setColor(Globals.C_GREEN_LIGHT);

        String prefix = "+";
        float dur = 2;

        int textUpdates = 30;

        group.addAction(Actions.sequence(
                Actions.moveBy(0, 60, dur / 2, Interpolation.sineOut),
                Actions.moveBy(0, -60, dur / 2, Interpolation.bounceOut)));

        // The icon starts four times larger and invisible, then shrinks and fades in over 2
        // seconds.
        credit.setScale(4f);

        credit.getColor().a=0;
        credit.addAction(Actions.parallel(
         Actions.scaleTo(1,1, dur, Interpolation.bounceOut),
         Actions.fadeIn(dur)
        ));

        // At most 30 text updates, but never more than the change itself: a change of 5 gives 5
        // updates with an interval of 1.
        if(textUpdates>delta){
            textUpdates = (int) delta;
        }

        final int interval = (int) (delta / textUpdates);

        if(textUpdates < 10){
            // Fewer than 10 updates shorten the ticker: 5 updates cut 1 second, giving 1 second;
            // the group and icon actions above were already scheduled with 2 seconds.
            dur -= (10 - textUpdates)/5f;
        }

        label.setVisible(!skipNextCreditAnimation);

        int sc = -1;
        try {
            // Reads the shown balance as a fallback start value; a suffixed or non-numeric text
            // fails here and leaves -1.
            sc = Integer.decode(balanceLabel.getText().toString());
        } catch (Exception ex) {
            SchnopsnLog.v("Cannot Parse Credit Value "  + balanceLabel.getText().toString() );
        }

        if(MessageReceiver.getInstance().getMyUser() != null){
            // The start value is the new balance minus the change, since updateCreditsVal has
            // already shown the new balance.
            sc = (int)MessageReceiver.getInstance().getMyUser().getCredits() - (int)delta;
        }

        if(sc>=0){
         final int startCredits = sc;

         // The counting ticker runs only for positive changes up to 500000. Other changes show
         // just the "+" label, and the balance keeps whatever updateCreditsVal set.
         if(delta > 0 && delta <= 500000){
          balanceLabel.setText(BottomElement.suffixText(startCredits));

          // For a change of 1000 the interval is 33, giving 1000 / 33 + 1 = 31 ticks spread evenly
          // over dur; after 30 ticks the value is start + 990 and the last tick sets the exact end
          // value.
          final int updateCount = (int) delta / interval + 1;
          Timer.schedule(new Timer.Task() {
              // The running value is kept here, so a suffixed label is never parsed. Each tick
              // adds interval and never passes startCredits + delta.
              long current = startCredits;

              @Override
              public void run() {
                  if (current + interval > startCredits + delta) {
                      balanceLabel.setText(BottomElement.suffixText(startCredits + (int) delta));
                  } else {
                      current += interval;
                      balanceLabel.setText(BottomElement.suffixText(current));
                  }
              }
          }, dur / updateCount, dur / updateCount, updateCount);
         }
     }
        // The label shows the change in suffix form after a "+" sign.
        label.setText(prefix + Globals.getSuffixNum(delta, 5));
    }

    /**
     * The group is pivoted at its left middle edge; its single right-aligned label is tilted by 3
     * degrees through an action, which takes effect when the actor is updated.
     */
    private SchnopsnActor setupAddLabel(float width) {
        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(width, 50);
        group.setOrigin(0, group.getHeight()/2f);

        SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_GREEN);
        label.setSize(group.getWidth(), group.getHeight());
        label.setAlignment(Align.right);

        label.addAction(Actions.rotateBy(3f));

        group.addActor(label);

        return group;
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // Mirrors fadeIn so a closed shop receives no more credit updates.
        MessageReceiver.getInstance().removeActionReceiver(rcv);
    }

    public SchnopsnActor getAddCredit() {
        return addCredit;
    }

    public void setAddCredit(SchnopsnActor addCredit) {
        this.addCredit = addCredit;
    }

    public boolean isSkipNextCreditAnimation() {
        return skipNextCreditAnimation;
    }

    /**
     * Set before a credit change to hide the "+" label for the next animation only.
     */
    public void setSkipNextCreditAnimation(boolean skipNextCreditAnimation) {
        this.skipNextCreditAnimation = skipNextCreditAnimation;
    }

    /**
     * Reads the ticket count when the popup is built, after the purchase has finished; without a
     * user it logs an error and shows nothing.
     */
    private void showTicketPurchaseSuccessPopup() {
        XMPPUser user = MessageReceiver.getInstance().getMyUser();
        if (user == null) {
            SchnopsnLog.e("ShopBoxNew: Cannot show ticket purchase success - user not found");
            return;
        }

        int ticketCount = user.getChallengeTickets();
        SchnopsnLog.i("ShopBoxNew: Showing ticket purchase success popup with count: " + ticketCount);

        String title = TranslationManager.translate("txtChallengeTicketSuccess");
        String message = TranslationManager.translate("txtChallengeTicketPurchaseSuccessMessage", String.valueOf(ticketCount));

        // A 1100 by 800 popup is centred and added to this box, so it is drawn above the shop
        // content.
        YesBox infoPopup = new YesBox(gameDelegate, 1100, 800);
        alignToCenter(infoPopup);
        addActor(infoPopup);
        infoPopup.setBoxText(title,message);
        infoPopup.fadeIn();
    }
}

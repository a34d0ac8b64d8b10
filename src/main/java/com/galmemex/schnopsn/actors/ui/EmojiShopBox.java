/*
 * An 800 by 800 box for buying a pack of one emoji. It shows the emoji large, with looping bounce
 * and wobble animations, and small beside a "+pack size" label, plus the owned count in a circle,
 * the user's credits, and a credit button showing the price. updateEmoji sets which emoji the box
 * sells and refreshes every display, and name stays null until then. The credit button calls
 * buyEmoji, which either opens the in-app purchase screen when credits are short or shows a wait
 * box and sends a purchase message. A receiver registered on MessageReceiver ends the wait on
 * action 520 and refreshes credits on action 190.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

public class EmojiShopBox extends Box {

    private Image emojiSmall;
    private Image emojiLarge;
    private CreditLabel creditLabel;
    private SchnopsnLabel packLabel;
    private CreditButton creditButton;
    private SchnopsnLabel emojiCount;
    private SchnopsnActor countGroup;
    /**
     * Emoji code currently offered; every price, pack size and count lookup uses it.
     */
    private String name;
    private WaitBox waitBox;

    private MenuScreenDelegate menuScreenDelegate;

    public EmojiShopBox(final GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 800, 800, Globals.BOX_ROUND);
        addCancel();

        this.menuScreenDelegate = menuScreenDelegate;

        creditButton = new CreditButton(gameDelegate, new CreditButtonListener() {
            @Override
            public void clickedButton(XMPPUser user, int state, int selectedCredit) {
                buyEmoji();
            }
        });
        addActor(creditButton);
        // The button sits 115 right of the box centre at height 290. The small emoji and the pack
        // label are then lined up to its right, and the label is lowered by 10.
        creditButton.setPosition(getWidthH() + 115, 290, Align.center);

        Image emojic = gameDelegate.getAssetManager().getImage("png/ui/emoji/1f621");
        emojiSmall = emojic;

        packLabel = gameDelegate.getAssetManager().getLabel(Globals.F_BIG_BUTTON, Globals.C_WHITE);
        packLabel.setText("+20");
        packLabel.setSize(200, 100);
        packLabel.setAlignment(Align.right);

        emojic.setSize(80, 80);
        alignToRight(emojic, creditButton, 80);
        alignToRight(packLabel, emojic, 0);
        packLabel.moveBy(0, -10);
        addActor(emojic);
        addActor(packLabel);

        creditButton.update(50);

        Image emoji = gameDelegate.getAssetManager().getImage("png/ui/emoji/1f621");
        emojiLarge = emoji;
        emoji.setSize(250, 250);
        emoji.setPosition(getWidthH(), getHeight() - 100, Align.top);
        addActor(emoji);
        
        countGroup = new SchnopsnActor(gameDelegate);
        countGroup.setSize(500, 500);
        // The group's origin is centred so that any later scaling or rotation pivots on its
        // middle.
        countGroup.setOrigin(countGroup.getWidthH(), countGroup.getHeightH());
        Image circle = gameDelegate.getAssetManager().getImage("png/ui/circle");
        // The circle is squashed to 80% width and 60% height to form an oval badge behind the
        // count text.
        circle.setHeight(circle.getHeight() * 0.6f);
        circle.setWidth(circle.getWidth() * 0.8f);
        countGroup.addActor(circle);
        countGroup.alignToCenter(circle);
        emojiCount = gameDelegate.getAssetManager().getLabel(Globals.F_BIG, Globals.C_DARK);
        emojiCount.setSize(500, 100);
        emojiCount.setAlignment(Align.center);
        emojiCount.setText("0");
        countGroup.addActor(emojiCount);
        countGroup.alignToCenter(emojiCount);
        addActor(countGroup);
        // The badge is centred 10 in from the large emoji's bottom-left corner, so it overlaps
        // that corner.
        countGroup.setPosition(emoji.getX() + 10, emoji.getY() + 10, Align.center);

        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_DARK);
        addActor(creditLabel);
        updateCreditLabel();

        // The badge sits on top of the emoji and button area, so it is made untouchable to keep it
        // from blocking clicks.
        countGroup.setTouchable(Touchable.disabled);

        emojiLarge.setOrigin(emojiLarge.getWidth() / 2, emojiLarge.getHeight() / 2);
        // Bounce cycle: up 50 in 0.2 s, down in 0.4 s, then a 2 s pause, for 2.6 s in total.
        emojiLarge.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(0, 50, 0.2f, Interpolation.sineOut),
                Actions.moveBy(0, -50, 0.4f, Interpolation.bounceOut),
                Actions.delay(2)
        )));

        // Wobble cycle: a 1 s pause, rotations of -10, +20 and -10 that net to zero, then another
        // 1 s pause. This also totals 2.6 s, so both loops stay in step.
        emojiLarge.addAction(Actions.forever(Actions.sequence(
                Actions.delay(1),
                Actions.rotateBy(-10, 0.2f, Interpolation.sineOut),
                Actions.rotateBy(20, 0.2f, Interpolation.sineOut),
                Actions.rotateBy(-10, 0.2f, Interpolation.sineOut),
                Actions.delay(1)
        )));

        waitBox = new WaitBox(gameDelegate);
        // Added after all other children so it draws above them while a purchase is pending.
        addActor(waitBox);
        alignToCenter(waitBox);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public void actionReceived(int action) {
                if (action == 520) {
                    succeededPurchase();
                }
                if (action == 190) {
                    updateCreditLabel();
                }
            }

            @Override
            public int[] getReactions() {
                // These codes decide which actions MessageReceiver passes to actionReceived.
                return new int[]{520, 190};
            }

            @Override
            public String getReceiverName() {
                return "EmojiShop";
            }
        });
    }

    public void updatePrice() {
        int price = SchnopsnSettingsData.getInstance().getEmojiPrice(name);
        creditButton.update(price);
        // After the price text changes, the label is re-centred inside the button.
        creditButton.getCreditLabel().setPosition(creditButton.getWidthH(), creditButton.getHeightH(), Align.center);
    }

    public void updatepackLabel() {
        int bundleSize = SchnopsnSettingsData.getInstance().getEmojiPackSize(name);
        packLabel.setText("+" + bundleSize);
    }

    public void updateEmoji(String unicode) {
        this.name = unicode;
        Drawable emoji = gameDelegate.getAssetManager().getDrawable("png/ui/emoji/" + unicode);
        emojiSmall.setDrawable(emoji);
        emojiLarge.setDrawable(emoji);

        updatePrice();
        updateCreditLabel();
        updateCount();
        updatepackLabel();
    }

    public void updateCreditLabel() {
        if (MessageReceiver.getInstance().getMyUser() != null) {
            // Credits are cast to int before display; when no user is known yet, only the position
            // is updated.
            creditLabel.initLabel((int) MessageReceiver.getInstance().getMyUser().getCredits(), 1000);
        }
        creditLabel.setPosition(getWidthH(), 130, Align.center);
    }

    public void succeededPurchase() {
        waitBox.fadeOut();
        updateCount();
        updateCreditLabel();
    }

    public void buyEmoji() {

        // Credits are truncated to int and compared with the pack price for the current name.
        if ((int) MessageReceiver.getInstance().getMyUser().getCredits() < SchnopsnSettingsData.getInstance().getEmojiPrice(name)) {
            SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_EMOJIS");
            menuScreenDelegate.fadeInIAP();
        } else {

            waitBox.fadeInDelay(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyWaitEmoji"));
            // Sends the emoji code, pack size, expected new total and price; for example, owning 3
            // of a 20-pack makes the total 23. succeededPurchase runs only when action 520
            // arrives.
            MessageManager.getInstance().sendEmojiPurchase(
                    name,
                    SchnopsnSettingsData.getInstance().getEmojiPackSize(name),
                    SchnopsnSettingsData.getInstance().getEmojiCount(name) + SchnopsnSettingsData.getInstance().getEmojiPackSize(name),
                    SchnopsnSettingsData.getInstance().getEmojiPrice(name));

        }
    }

    public void updateCount() {
        int count = SchnopsnSettingsData.getInstance().getEmojiCount(name);
        emojiCount.setText("" + count);
        // Each refresh bounces the badge up 50 and back down to draw attention to the new count.
        countGroup.addAction(Actions.sequence(
                Actions.moveBy(0, 50, 0.2f, Interpolation.sineOut),
                Actions.moveBy(0, -50, 0.4f, Interpolation.bounceOut)
        ));
    }
}

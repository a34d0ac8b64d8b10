/*
 * Builds the bottom bar with the own profile picture, name, premium frame and crown, rank award,
 * achievements, and the Elo and credit counters. It also holds the chat, friends, leaderboard and
 * shop buttons, laid out by chaining positions from the shop button. Button clicks go to empty
 * hook methods for a subclass to override. The exception is the shop button on desktop outside dev
 * mode, which opens a yes box instead. A receiver registered with MessageReceiver reacts to action
 * codes by requesting the inbox, animating credit or Elo changes, reloading the own user, or
 * refreshing the premium look. updateUser fills the labels and consumes pending bonuses, and
 * addLabelAnimation floats a change label and counts credits up.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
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

public class BottomElement extends SchnopsnActor {

    private final ProfileImage profileImage;
    private final Image profileFrame;
    private final Image profileCrown;
    private Image bg;
    private final Image creditImage;
    private final Image eloImage;
    private final SchnopsnLabel elo;
    private final SchnopsnLabel credits;
    private final Award award;
    private final NotificationButton mail, friends;
    private final SchnopsnActor addCredit, addElo;
    private final AchievementSet achievementSet;
    Button higschore, shop;

    /**
     * When set, the next action 190 hides the floating change label for that credit change; the
     * flag clears itself after that one use.
     */
    private boolean skipNextCreditAnimation = false;

    public BottomElement(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);

        SchnopsnLog.v("Init Bottom Element");

        setSize(Globals.WORLD_WIDTH, Globals.BOTTOM_BAR_HEIGHT);
        Button liga = gameDelegate.getAssetManager().getButton("png/ui/bt_1-1_team_up", "png/ui/bt_1-1_team_down");
        mail = new NotificationButton(gameDelegate, NotificationButton.CHAT);
        friends = new NotificationButton(gameDelegate, NotificationButton.FRIENDS);

        higschore = gameDelegate.getAssetManager().getButton("png/ui/button_home_leaderboard_up", "png/ui/button_home_leaderboard_down");
        shop = gameDelegate.getAssetManager().getButton("png/ui/button_home_shop_up", "png/ui/button_home_shop_down");

        profileImage = new ProfileImage(gameDelegate, profileImageListener, 128, "BottomElement.ProfileImage");
        profileImage.addNameLabel(Align.left, Globals.EXIT_PAD_X, Globals.F_MEDIUM, Globals.C_WHITE);
        profileImage.getLabel().setWidth(400);

        profileFrame = gameDelegate.getAssetManager().getImage("png/ui/profilePicture_frame");
        profileFrame.setSize(144, 144);
        // The 144 px frame starts 8 px left of the 128 px picture, leaving an 8 px border on each
        // side; both are centred on half the bar height.
        float frameX = Globals.EXIT_PAD_X - 8;
        profileFrame.setX(frameX, Align.left);
        profileFrame.setY(getHeightH(), Align.center);
        // A remaining premium day count of zero still counts as premium, and only negative values
        // hide frame and crown; every premium check in this class uses the same test.
        profileFrame.setVisible(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L);

        profileCrown = gameDelegate.getAssetManager().getImage("png/ui/crown_v2");
        float crownX = Globals.EXIT_PAD_X + 108;
        float crownY = getHeightH() + 94;
        profileCrown.setPosition(crownX, crownY, Align.center);
        profileCrown.setVisible(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L);

        award = new Award(gameDelegate);
        elo = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        elo.setSize(100, getHeight());
        elo.setAlignment(Align.right);
        elo.setText("");
        elo.setWrap(false);

        creditImage = gameDelegate.getAssetManager().getImage("png/ui/credit");
        creditImage.setY(getHeightH(), Align.center);
        creditImage.setOrigin(creditImage.getWidth() / 2, creditImage.getHeight() / 2);

        eloImage = gameDelegate.getAssetManager().getImage("png/ui/elo");
        eloImage.setY(getHeightH(), Align.center);
        eloImage.setOrigin(creditImage.getWidth() / 2, creditImage.getHeight() / 2);
        credits = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        credits.setWrap(false);
        credits.setAlignment(Align.right);
        credits.setSize(200, getHeight());

        profileImage.setPosition(Globals.EXIT_PAD_X, getHeightH(), Align.left);
        profileImage.getLabel().setWidth(400);
        profileImage.getLabel().setEllipsis(false);
        // Floating change labels are as wide as the counters they sit over, and both are
        // right-aligned, so their digits line up.
        addCredit = setupAddLabel(credits.getWidth());
        addElo = setupAddLabel(elo.getWidth());

        achievementSet = new AchievementSet(Achievement.TINY, gameDelegate, menuScreenDelegate);
        achievementSet.setAddAll(false);

        // Shop is anchored 32 px from the right edge, and each following call positions an actor
        // relative to one placed before it, so resizing one button shifts everything after it in
        // the chain.
        shop.setPosition(getWidth() - 32, getHeightH(), Align.right);
        alignToRight(higschore, shop, 6);
        alignToRight(friends, higschore, 6);
        alignToRight(mail, friends, 6);
        alignToRight(liga, mail, 6);

        // The credit icon is placed relative to mail with a gap of 12 plus mail's own width rather
        // than relative to liga, so liga's width never enters the counters' position.
        alignToRight(creditImage, mail, 12 + mail.getWidth());

        alignToRight(credits, creditImage, 8);
        alignToRight(eloImage, credits, 6);
        alignToRight(elo, eloImage, 8);
        alignToRight(achievementSet, elo, 6);
        alignToRight(award, achievementSet, 10);

        // The floating labels are offset from their counters by -55; the animation later moves
        // them up 60 px and back down 60 px, so they end where they started.
        alignToBottom(addCredit, credits, -55);
        alignToBottom(addElo, elo, -55);

        // Must run after the alignment calls, because the background width is derived from the
        // credit label's x position.
        updateBackground();

        addActor(profileFrame); // added before profileImage so it is drawn behind it
        addActor(profileImage);
        addActor(profileCrown);
        addActor(award);
        addActor(elo);
        addActor(credits);
        addActor(creditImage);
        addActor(shop);
        addActor(higschore);
        addActor(friends);
        addActor(addCredit);
        addActor(addElo);
        addActor(achievementSet);
        addActor(eloImage);
        addActor(mail);
        addActor(liga);

        liga.setVisible(false);

        mail.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedMail();
            }
        });

        friends.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedFriends();
            }
        });

        higschore.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedHighscore();
            }
        });

        shop.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SchnopsnLog.v("Shop Clicked");
                // On desktop builds outside dev mode the click shows a translated yes box instead
                // of calling clickedShop.
                if((Gdx.app.getType() == Application.ApplicationType.Desktop) && !SchnopsnSettingsData.getInstance().isDevMode()){
                    menuScreenDelegate.getYesBox().setBoxText(TranslationManager.translate("titleBuyCreditsApp"), TranslationManager.translate("txtBuyCreditsApp"));
                    menuScreenDelegate.getYesBox().fadeIn();
                } else {
                    clickedShop();
                }
            }
        });

        liga.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                menuScreenDelegate.fadeInLigaBox();
            }
        });

        eloImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedElo();
            }
        });

        elo.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedElo();
            }
        });

        creditImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedCredits();
            }
        });

        credits.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickedCredits();
            }
        });

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // Only these codes reach actionReceived, and each is tested by its own if, so a
                // new code has to be listed here and handled below.
                return new int[]{70, 190, 180, 10, 860};
            }

            @Override
            public String getReceiverName() {
                return "BottomElement";
            }

            @Override
            public void actionReceived(int action) {
                if (action == 70) {
                    SchnopsnLog.v("Refreshing Inbox in Bottom Element");
                    MessageManager.getInstance().sendRequestInbox();
                }
                if (action == 190) {
                    // Even with the floating label hidden by the skip flag, addLabelAnimation
                    // still runs the icon pop and the counter count-up.
                    addCredit.setVisible(!skipNextCreditAnimation);
                    addLabelAnimation(MessageReceiver.getInstance().getLastCreditChange(), addCredit);
                    skipNextCreditAnimation = false;
                    updateBackground();
                    profileCrown.setVisible(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L);
                    profileFrame.setVisible(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L);
                }
                if (action == 180) {
                    addLabelAnimation(MessageReceiver.getInstance().getLastEloChange(), addElo);
                }
                if (action == 10) {
                    SchnopsnLog.v("Bottom Element: Logon Confirmed");
                    updateUser(MessageReceiver.getInstance().getMyUser());
                }
                // Same premium refresh as for 190, but without any credit animation.
                if (action == 860) {
                    updateBackground();
                    boolean isPremium = SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L;
                    profileCrown.setVisible(isPremium);
                    profileFrame.setVisible(isPremium);
                }
            }
        });
    }

    /**
     * Replaces the previous background actor rather than resizing it, so repeated calls never
     * stack backgrounds. Width is the credit label's right edge plus 140 px: credits at x 900 with
     * width 200 give a 1240 px wide bar, while the height stays at BOTTOM_BAR_HEIGHT.
     */
    private void updateBackground() {
        if (bg != null) bg.remove();

        float bgWidth = credits.getX() + credits.getWidth() + 140f;

        // Pick bg image path based on premium status
        String bgAssetName;
        if (SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L) {
            bgAssetName = "png/ui/HomeScreen_BottomBar_premium_bg";
        } else {
            bgAssetName = "png/ui/HomeScreen_BottomBar_bg";
        }

        // Create new background: width dynamic, height fixed
        bg = gameDelegate.getAssetManager().getNinePatchImage(
                bgAssetName,
                bgWidth,                 // dynamic width
                Globals.BOTTOM_BAR_HEIGHT, // fixed height
                0, 29, 29, 0
        );
        bg.setPosition(0f, 0f, Align.bottomLeft);
        // Index 0 puts the background beneath every other child, so it is drawn first.
        addActorAt(0, bg);
    }

    /**
     * Wraps a right-aligned label in a 50 px high group with its origin at the left middle;
     * addLabelAnimation relies on the label being the group's first child.
     */
    private SchnopsnActor setupAddLabel(float width) {
        SchnopsnActor group = new SchnopsnActor(gameDelegate);
        group.setSize(width, 50);
        group.setOrigin(0, group.getHeight() / 2);
        SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_GREEN);
        label.setSize(group.getWidth(), group.getHeight());
        label.setAlignment(Align.right);
        label.addAction(Actions.rotateBy(3));
        group.addActor(label);
        return group;
    }

    /**
     * Formats counter values the same way in updateUser and during the credit count-up, so both
     * show matching text.
     */
    public static String suffixText(long val) {
        return Globals.getSuffixNum(val, 5);
    }

    public void addLabelAnimation(long delta, SchnopsnActor group) {

        // A zero change shows nothing and leaves the counters untouched.
        if (delta == 0) return;

        String prefix = "";

        // The cast relies on setupAddLabel having added the label as the group's only child.
        SchnopsnLabel label = (SchnopsnLabel) group.getChildren().get(0);

        // Negative changes only recolor the label and reload the user, with no movement and no
        // count-up.
        if (delta < 0) {
            label.setColor(Globals.C_RED_LIGHT);
            updateUser(MessageReceiver.getInstance().getMyUser());
        } else {
            label.setColor(Globals.C_GREEN_LIGHT);
            prefix = "+";

            float dur = 2f;
            int textUpdates = 30;

            // The float up and bounce back always use the full 2 s; dur is shortened later only
            // for the count-up timer.
            group.addAction(Actions.sequence(Actions.moveBy(0, 60, dur / 2, Interpolation.sineOut), Actions.moveBy(0, -60, dur / 2, Interpolation.bounceOut)));

            // The Elo group just reloads the user; only the credit group gets the icon pop and the
            // counter count-up.
            if (group != addCredit) {
                updateUser(MessageReceiver.getInstance().getMyUser());
            } else {
            creditImage.setScale(4);
            creditImage.getColor().a = 0;
            creditImage.addAction(Actions.parallel(Actions.scaleTo(1f, 1f, dur, Interpolation.bounceOut), Actions.fadeIn(dur)));

            // At most 30 steps: delta 100 gives 30 steps of 3 credits (100 / 30 = 3), while delta
            // 5 gives 5 steps of 1.
            if (delta < textUpdates) textUpdates = (int) delta;

            int i = (int) (delta / textUpdates);

            // Small changes count faster: 5 steps give 2 - (10 - 5) / 5 = 1 s, and 9 steps give
            // 1.8 s.
            if (textUpdates < 10) {
                dur = 2f - (10 - textUpdates) / 5f;
            }

            int interval = i;

            // The parsed label is only a fallback start value. With a known user the start is the
            // user's credits minus delta, treating those credits as the value after the change. A
            // negative start skips the count-up.
            int scrediTry = -1;

            try {
                scrediTry = Integer.decode(credits.getText().toString());
            } catch (Exception ex) {
                SchnopsnLog.v("Cannot Parse Credit Value " + credits.getText().toString());
            }

            if (MessageReceiver.getInstance().getMyUser() != null)
                scrediTry = (int) MessageReceiver.getInstance().getMyUser().getCredits() - (int) delta;

            if (scrediTry >= 0) {
                int startCredits = scrediTry;
                // For a user with non-negative Elo, updateUser writes the final total into the
                // label, which the count-up then overwrites with the start value.
                updateUser(MessageReceiver.getInstance().getMyUser());

                // Above 500000 no count-up runs, and the label keeps what updateUser set.
                if (delta <= 500000) {

                    credits.setText(suffixText(startCredits));

                    // One extra run guarantees the final value. Delta 100 with interval 3 gives 34
                    // runs, one every 2 / 34 s. After 33 runs the counter shows start + 99, and
                    // the 34th run sets start + 100.
                    int updateCount = ((int) delta / interval) + 1;

                    Timer.schedule(new Timer.Task() {
                        // The running value is kept here, so a suffixed label is never parsed.
                        long current = startCredits;

                        @Override
                        public void run() {
                            // When the next step would pass the target, the exact final total is
                            // written instead, and later runs keep rewriting it.
                            if (current + interval > startCredits + delta) {
                                credits.setText(suffixText(startCredits + (int) delta));
                                return;
                            }

                            current += interval;
                            credits.setText(suffixText(current));
                        }
                    }, dur / updateCount, dur / updateCount, updateCount);
                }
            }
            }
        }

        // The floating label text is set last for both signs, and only positive changes get a +
        // prefix.
        label.setText(prefix + Globals.getSuffixNum(delta, 5));
    }

    /**
     * Null users are ignored until a later call, such as the one for action 10, passes one. A
     * negative Elo switches the bar into a locked state, hiding counters, buttons and premium
     * marks and showing a translated text as the name on a 1000 px wide label.
     */
    public void updateUser(XMPPUser user) {

        if (user == null) {
            SchnopsnLog.v("BottomElement: updateUser with no user yet - waiting for logon confirm");
            return;
        }

        if (user.getElo() < 0) {
            award.setVisible(false);
            elo.setVisible(false);
            credits.setVisible(false);
            creditImage.setVisible(false);
            mail.setVisible(false);
            friends.setVisible(false);
            addCredit.setVisible(false);
            addElo.setVisible(false);
            achievementSet.setVisible(false);
            eloImage.setVisible(false);
            higschore.setVisible(false);
            shop.setVisible(false);
            profileFrame.setVisible(false);
            profileCrown.setVisible(false);
            profileImage.getLabel().setWidth(1000);
            profileImage.updateMe();
            profileImage.getLabel().setText(TranslationManager.translate("lockedName"));
        } else {
            if (user.getWRank() != 0)
                award.setRank(user.getWRank());
            else
                award.setVisible(false);

            achievementSet.update(user);

            elo.setVisible(true);
            elo.setText("" + user.getElo());
            credits.setText(suffixText(user.getCredits()));
            credits.layout();
            profileImage.updateMe();
            fitNameLabel();

            // The background is rebuilt because its width follows the credit label and its image
            // follows premium status.
            updateBackground();
            profileCrown.setVisible(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L);
            profileFrame.setVisible(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0L);

            // Each bonus is reset to 0 before it is handled, because addLabelAnimation calls
            // updateUser again during the count-up and would otherwise process the same bonus
            // repeatedly. The logon bonus wins, and data credits are only handled when no logon
            // bonus is pending.
            if (MessageReceiver.getInstance().getUniqueLogonBonus() != null && MessageReceiver.getInstance().getUniqueLogonBonus() > 0) {
                Long bonus = MessageReceiver.getInstance().getUniqueLogonBonus();
                MessageReceiver.getInstance().setUniqueLogonBonus(0L);
                dailyCredits(bonus);
                // With the wheel enabled, only the dailyCredits hook sees the logon bonus and no
                // animation runs.
                if (!SchnopsnSettingsData.getInstance().isWheelEnabled())
                    addLabelAnimation(bonus, addCredit);
            } else if (MessageReceiver.getInstance().getDataCredits() != null && MessageReceiver.getInstance().getDataCredits() > 0) {
                Long bonus = MessageReceiver.getInstance().getDataCredits();
                MessageReceiver.getInstance().setDataCredits(0L);
                dataCredits(bonus);
            }
        }
    }

    /**
     * Refreshes the picture and re-fits the name without touching the counters or background.
     */
    public void updateImage() {
        profileImage.updateMe();
        fitNameLabel();
    }

    /**
     * Shrinks the username label when it is wider than its 400 px budget.
     * The base font scale is recorded on the first call and restored before
     * each re-fit, so the label follows changes of the name.
     */
    private float nameBaseScale = -1f;

    /**
     * Example: with a base scale of 1 and a preferred width of 500 px, the scale becomes 400 / 500
     * = 0.8, while a 300 px name keeps scale 1.
     */
    private void fitNameLabel() {
        SchnopsnLabel l = profileImage.getLabel();
        if (l == null) return;
        if (nameBaseScale < 0) nameBaseScale = l.getFontScaleX();
        l.setWrap(false);                 // reset wrap
        l.setFontScale(nameBaseScale);    // reset font scale
        l.layout();
        float w = l.getPrefWidth();
        if (w > 400f) l.setFontScale(nameBaseScale * 400f / w); // shrink to the budget
    }

    /**
     * Empty hook called by the mail button; any behaviour comes from an overriding subclass.
     */
    public void clickedMail() {

    }

    /**
     * Empty hook called by the friends button.
     */
    public void clickedFriends() {

    }

    /**
     * Empty hook called by the leaderboard button.
     */
    public void clickedHighscore() {

    }

    /**
     * Empty hook called by the shop button, except on desktop outside dev mode.
     */
    public void clickedShop() {

    }

    /**
     * Empty hook called by both the Elo icon and the Elo label.
     */
    public void clickedElo() {

    }

    /**
     * Empty hook called by both the credit icon and the credit label.
     */
    public void clickedCredits() {

    }

    public void clickedChallenges() {

    }

    /**
     * Called from updateUser with the logon bonus after it has already been reset to 0 in
     * MessageReceiver.
     */
    public void dailyCredits(long credits) {

    }

    /**
     * Called from updateUser with pending data credits after they have been reset to 0 in
     * MessageReceiver.
     */
    public void dataCredits(long credits) {

    }

    public SchnopsnActor getAddCredits() {
        return addCredit;
    }

    public Image getBackground() {
        return bg;
    }

    public Image getCreditImage() {
        return creditImage;
    }

    public boolean isSkipNextCreditAnimation() {
        return skipNextCreditAnimation;
    }

    public void setSkipNextCreditAnimation(boolean skipNextCreditAnimation) {
        this.skipNextCreditAnimation = skipNextCreditAnimation;
    }
}

/*
 * A modal premium upsell gate for a locked feature, offering the monthly and yearly premium
 * products as tappable cards and logging each step as a screen event. The static show first asks
 * tryFeatureCard for a remote custom offer card and otherwise falls back to showWithText.
 * showWithText looks up the products by type, builds the box, wires a listener that runs buy, and
 * fades the box in. The box and its purchase flow share one measurement JSON with a random
 * impression id; each event copies it before adding fields. logGate merges Bluetooth session data
 * into bluetooth events that lack an attempt id.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.bluetooth.BluetoothSession;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.customoffer.CustomOfferController;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A full-world overlay with a rounded box, title, body, benefit row, up to two product cards and a
 * close button; it is built hidden and only appears through fadeIn.
 */
public class PremiumGateBox extends SchnopsnActor {

	/**
	 * Card size and gap set the row width: two cards give 2*400+60 = 860, so the box is
	 * max(860+200, 1000) = 1060 wide; one card gives 600, so the 1000 minimum applies.
	 */
	private static final float CARD_WIDTH = 400f;
	private static final float CARD_HEIGHT = 400f;
	private static final float CARD_GAP = 60f;
	/**
	 * Written as "feature" into every event the box itself logs.
	 */
	private final String featureTag;
	/**
	 * Replaced by showWithText right after construction, so box events and the purchase analytics
	 * context carry the same impression id.
	 */
	private JSONObject nativeMeasurement;
	/**
	 * Set only by showWithText after construction; stays null for debug boxes, in which case
	 * cancelling only logs.
	 */
	private GateOutcomeListener outcome;

	/**
	 * Builds a fresh context with a random impression id and placement "premium_gate_" plus the
	 * feature, e.g. "premium_gate_bluetooth"; for that feature it also stores the current
	 * Bluetooth attempt id, or an empty string when there is none.
	 */
	private static JSONObject newNativeMeasurement(String feature) {
		JSONObject context = new JSONObject();
		context.put("impressionId", UUID.randomUUID().toString());
		context.put("placement", "premium_gate_" + feature);
		context.put("feature", feature);
		context.put("telemetryVersion", 1);
		if ("bluetooth".equals(feature)) {
			context.put("bluetoothAttemptId", BluetoothSession.getInstance().measurementJSON().optString("attemptId", ""));
		}
		return context;
	}

	/**
	 * Fills in the translated premium title and a body built from the translated template with
	 * featureName inserted.
	 */
	public PremiumGateBox(GameDelegate gameDelegate, String featureTag,
						  String featureName,
						  IAPProduct month, IAPProduct year, PremiumGateListener listener) {
		this(gameDelegate, featureTag, TranslationManager.translate("btPremiumTitle"),
				TranslationManager.translate("btPremiumBody", featureName),
				month, year, listener);
	}

	/**
	 * Either product may be null; when both are, a notice and a shop button take the place of the
	 * cards.
	 */
	public PremiumGateBox(GameDelegate gameDelegate, String featureTag,
						  String titleText, String bodyText,
						  IAPProduct month, IAPProduct year,
						  PremiumGateListener listener) {
		super(gameDelegate);
		this.featureTag = featureTag;
		nativeMeasurement = newNativeMeasurement(featureTag);

		setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);
		addBlackBackground();

		// The box is at least 1000 wide and 920 high; the card row sits 50 above its bottom edge.
		int availableCards = (month != null ? 1 : 0) + (year != null ? 1 : 0);
		// With no cards the row width falls back to one card width, so box width and startX still
		// get a defined value.
		float cardRowWidth = (availableCards > 0)
				? availableCards * CARD_WIDTH + (availableCards - 1) * CARD_GAP
				: CARD_WIDTH;
		float boxWidth = Math.max(cardRowWidth + 200, 1000f);
		float boxHeight = 920f;

		Image box = getAssetManager().getBoxRound(boxWidth, boxHeight, Globals.BOX_ROUND);
		box.setPosition(getWidthH(), getHeightH() + 50f, Align.center);
		addActor(box);

		float boxTop = box.getY() + box.getHeight();

		// Title.
		SchnopsnLabel titleLabel = getAssetManager().getBigLabelBrownWhiteShadow();
		titleLabel.setAlignment(Align.center);
		titleLabel.setSize(boxWidth, 90f);
		titleLabel.setText(titleText);
		titleLabel.setPosition(getWidthH(), boxTop - 72f, Align.center);
		addActor(titleLabel);

		// Body sits between the title and the benefit row above the cards; the font is
		// scaled down in steps (to at most half) until the wrapped text fits that gap.
		SchnopsnLabel bodyLabel = getAssetManager().getMediumLabelBrownWhiteShadow();
		bodyLabel.setAlignment(Align.center);
		bodyLabel.setSize(boxWidth * 0.92f, 120f);
		bodyLabel.setWrap(true);
		bodyLabel.setText(bodyText);

		// The body gets the space between its top edge (128 below the box top) and 14 above the
		// 84-high benefit band whose center is 68 above the cards; with the fixed 920 height and
		// cards 50 above the box bottom this leaves 792 - 574 = 218.
		float cardYForLayout = box.getY() + 50f;
		float boundsTop = boxTop - 128f;
		float benefitTileCenterY = cardYForLayout + CARD_HEIGHT + 26f + 42f;
		float boundsBottom = benefitTileCenterY + 42f + 14f;
		float maxBodyHeight = boundsTop - boundsBottom;

		// Scaling is relative to the font's current scale, so a style font with a preset scale
		// keeps its proportion; a non-positive scale counts as 1.
		float baseScale = bodyLabel.getStyle().font.getScaleX();
		if (baseScale <= 0) baseScale = 1f;
		float bodyScale = 1f;
		// Shrinks in 0.05 steps and stops at about half size even if the text is still taller than
		// the gap.
		while (bodyScale > 0.5f && bodyLabel.getPrefHeight() > maxBodyHeight) {
			bodyScale -= 0.05f;
			bodyLabel.setFontScale(baseScale * bodyScale);
		}
		// Height is set to the preferred height after scaling so the top-aligned position puts the
		// text's top edge exactly at boxTop - 128.
		bodyLabel.setHeight(bodyLabel.getPrefHeight());
		bodyLabel.setPosition(getWidthH(), boxTop - 128f, Align.top);
		addActor(bodyLabel);

		// Product cards, centered as a row.
		float cardY = box.getY() + 50f;
		// Left edge of the card row; after the monthly card it advances by card width plus gap so
		// the yearly card sits to its right.
		float startX = getWidthH() - cardRowWidth / 2f;

		// Benefit row with a check icon above the cards; its text is shrunk to fit 84 in height.
		if (availableCards > 0) {
			// The row is skipped entirely when the translation comes back null or empty.
			String benefitText = TranslationManager.translate("creditsSubtextPremium30");
			if (benefitText != null && !benefitText.isEmpty()) {
				float bannerCheckSize = 52f;
				float bannerY = cardY + CARD_HEIGHT + 26f;
				float bannerWidth = boxWidth * 0.78f;

				SchnopsnLabel bannerLabel = getAssetManager().getMediumLabelBrownWhiteShadow();
				bannerLabel.setAlignment(Align.left);
				bannerLabel.setWidth(bannerWidth - bannerCheckSize - 14f);
				bannerLabel.setWrap(true);
				bannerLabel.setText(benefitText);
				float bannerBaseScale = bannerLabel.getStyle().font.getScaleX();
				if (bannerBaseScale <= 0) bannerBaseScale = 1f;
				// Starts at 0.72 of the base scale, then drops by 0.04 until the wrapped text is
				// at most 84 high or the scale nears 0.5.
				float bannerScale = 0.72f;
				bannerLabel.setFontScale(bannerBaseScale * bannerScale);
				while (bannerScale > 0.5f && bannerLabel.getPrefHeight() > 84f) {
					bannerScale -= 0.04f;
					bannerLabel.setFontScale(bannerBaseScale * bannerScale);
				}
				bannerLabel.setHeight(bannerLabel.getPrefHeight());

				float bannerLeft = getWidthH() - bannerWidth / 2f;
				Image checkIcon = getAssetManager().getImage("png/ui/check_down");
				checkIcon.setSize(bannerCheckSize, bannerCheckSize);
				// Align.left anchors the icon's left-middle point, so the icon is vertically
				// centered on the label's final height.
				checkIcon.setPosition(bannerLeft, bannerY + bannerLabel.getHeight() / 2f, Align.left);
				addActor(checkIcon);

				bannerLabel.setPosition(bannerLeft + bannerCheckSize + 14f, bannerY, Align.bottomLeft);
				addActor(bannerLabel);
			}
		}

		// Savings of the yearly product versus twelve monthly payments; below 5% no badge is shown.
		int yearSavingsPercent = 0;
		if (month != null && year != null) {
			double monthPrice = month.getPriceNum();
			double yearPrice = year.getPriceNum();
			if (monthPrice > 0 && yearPrice > 0) {
				// Example: month 4.99 and year 39.99 give 39.99/12 = 3.3325, and 1 - 3.3325/4.99
				// rounds to 33%; a year costing twelve months or more, or a non-positive price,
				// leaves 0 and no badge.
				double yearAsMonth = yearPrice / 12.0;
				if (yearAsMonth < monthPrice) {
					yearSavingsPercent = (int) Math.round((1.0 - yearAsMonth / monthPrice) * 100.0);
					if (yearSavingsPercent < 5) yearSavingsPercent = 0;
				}
			}
		}

		if (month != null) {
			// The monthly card always gets 0, so only the yearly card can show a savings ribbon.
			Actor item = buildCard(month, "png/ui/crown", TranslationManager.translate("btPremiumMonth"), 0, listener);
			item.setPosition(startX, cardY);
			addActor(item);
			startX += CARD_WIDTH + CARD_GAP;
		}
		if (year != null) {
			Actor item = buildCard(year, "png/ui/crown", TranslationManager.translate("btPremiumYear"), yearSavingsPercent, listener);
			item.setPosition(startX, cardY);
			addActor(item);
		}

		if (availableCards == 0) {
			SchnopsnLabel notice = getAssetManager().getMediumLabelBrownWhiteShadow();
			notice.setAlignment(Align.center);
			notice.setSize(boxWidth * 0.86f, 110f);
			notice.setWrap(true);
			notice.setText(TranslationManager.translate("btPremiumUnavailable"));
			notice.setPosition(getWidthH(), cardY + 288f, Align.center);
			addActor(notice);

			SchnopsnTextButton goShop = getAssetManager().getSmallTextButton(TranslationManager.translate("lblCreditsShop"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
			goShop.setToPrefWidth();
			goShop.setPosition(getWidthH(), cardY + 40, Align.bottom);
			goShop.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// The measurement is copied through its string form so the per-event fields
					// never build up on the shared context.
					JSONObject ev = new JSONObject(nativeMeasurement.toString());
					ev.put("feature", featureTag);
					logGate("PREMIUM_GATE_OPEN_SHOP", ev);
					fadeOut();
					listener.onOpenShop();
				}
			});
			addActor(goShop);
		}

		addCancel();

		Button closeBtn = getAssetManager().getButton("png/ui/close_v2_up", "png/ui/close_v2_down");
		closeBtn.setSize(closeBtn.getWidth() * 0.8f, closeBtn.getHeight() * 0.8f);
		// Anchored by its top-right corner 22 inside the box's top-right corner.
		closeBtn.setPosition(box.getX() + boxWidth - 22, boxTop - 22, Align.topRight);
		closeBtn.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The close button fades the box, then onCancel logs the cancel and notifies the
				// outcome listener.
				fadeOut();
				onCancel();
			}
		});
		closeBtn.addListener(getAssetManager().getButtonSoundClickListener());
		addActor(closeBtn);

		enableFontCacheDraw();

		// Callers must call fadeIn; that call also logs the shown event.
		setVisible(false);
	}

	/**
	 * Builds a 400x400 card in local coordinates: wood background, icon scaled to 150 high with
	 * its aspect ratio kept, caption just below it, price button 24 above the bottom, and a ribbon
	 * in the top-right corner when savingsPercent is positive.
	 */
	private Actor buildCard(IAPProduct product, String image, String boxTextString, int savingsPercent, PremiumGateListener listener) {
		SchnopsnActor itemBackground = new SchnopsnActor(gameDelegate);
		itemBackground.setSize(CARD_WIDTH, CARD_HEIGHT);

		Image woodRect = getAssetManager().getBoxRound(CARD_WIDTH, CARD_HEIGHT, Globals.BOX_WOOD);
		woodRect.setPosition(0, 0);
		itemBackground.addActor(woodRect);

		Image iconImage = getAssetManager().getImage(image);
		float imageHeightMax = 150f;
		// Example: a 300x200 icon gives factor 0.75 and is drawn 225x150.
		float scaleFactor = imageHeightMax / iconImage.getHeight();
		float imageWidth = iconImage.getWidth() * scaleFactor;
		iconImage.setSize(imageWidth, imageHeightMax);
		iconImage.setPosition(CARD_WIDTH / 2, CARD_HEIGHT - 26f, Align.top);
		itemBackground.addActor(iconImage);

		SchnopsnLabel boxText = getAssetManager().getMediumLabelBrownWhiteShadow();
		boxText.setAlignment(Align.center);
		boxText.setSize(CARD_WIDTH, 70f);
		boxText.setText(boxTextString);
		boxText.setPosition(CARD_WIDTH / 2, iconImage.getY() - 6, Align.top);
		itemBackground.addActor(boxText);

		SchnopsnTextButton priceButton = getAssetManager().getSmallTextButton(product.getStrPrice(), "png/ui/button_shop_up", "png/ui/button_shop_down");
		priceButton.setToPrefWidth();
		// The price button width is capped at 340 so long price strings stay 30 inside each card
		// edge.
		if (priceButton.getWidth() > CARD_WIDTH - 60) priceButton.setWidth(CARD_WIDTH - 60);
		priceButton.setPosition(CARD_WIDTH / 2, 24, Align.bottom);
		itemBackground.addActor(priceButton);

		if (savingsPercent > 0) {
			float ribbonWidth = CARD_WIDTH * 0.465f;
			float ribbonHeight = CARD_HEIGHT * 0.195f;

			Image ribbon = getAssetManager().getImage("png/ui/banner_gold");
			ribbon.setSize(ribbonWidth, ribbonHeight);
			ribbon.setPosition(CARD_WIDTH - 6f, CARD_HEIGHT - 6f, Align.topRight);
			itemBackground.addActor(ribbon);

			SchnopsnLabel ribbonText = getAssetManager().getMediumLabelBlackShadowYellowText();
			ribbonText.setAlignment(Align.center);
			ribbonText.setSize(ribbonWidth, ribbonHeight);
			ribbonText.setText("-" + savingsPercent + "%");
			ribbonText.setPosition(ribbon.getX(), ribbon.getY(), Align.bottomLeft);
			itemBackground.addActor(ribbonText);
		}

		// One listener instance serves both the card and its price button: it logs the product
		// click, fades the box and hands the product to the gate listener.
		ClickListener clickCard = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				JSONObject ev = new JSONObject(nativeMeasurement.toString());
				ev.put("feature", featureTag);
				ev.put("product", product.getProductID());
				logGate("PREMIUM_GATE_PRODUCT_CLICK", ev);
				fadeOut();
				listener.onBuy(product);
			}
		};
		itemBackground.addListener(clickCard);
		priceButton.addListener(clickCard);

		return itemBackground;
	}

	@Override
	public void fadeIn() {
		super.fadeIn();
		// Moves the box to the end of the parent's children so it draws above siblings added
		// earlier.
		toFront();
		JSONObject ev = new JSONObject(nativeMeasurement.toString());
		ev.put("feature", featureTag);
		logGate("PREMIUM_GATE_SHOWN", ev);
	}

	@Override
	public void onCancel() {
		JSONObject ev = new JSONObject(nativeMeasurement.toString());
		ev.put("feature", featureTag);
		logGate("PREMIUM_GATE_CANCEL", ev);
		if (outcome != null) outcome.cancelled();
	}

	/** Shows a custom offer card for the locked feature if one is available, otherwise the native gate box. */
	public static void show(GameDelegate gameDelegate, SchnopsnActor parent,
	                        MenuScreenDelegate menuScreenDelegate,
	                        String featureTag, String headlineKey, Runnable onOpenShop) {
		String title = TranslationManager.translate("btPremiumTitle");
		// The body template receives the translated headline key as its argument.
		String body = TranslationManager.translate("btPremiumBody", TranslationManager.translate(headlineKey));
		// When the custom card request went out, its own unavailable callback handles the native
		// fallback, so nothing more is shown here.
		if (tryFeatureCard(gameDelegate, parent, menuScreenDelegate, featureTag, title, body, onOpenShop)) {
			return;
		}
		showWithText(gameDelegate, parent, menuScreenDelegate, featureTag, title, body, onOpenShop, null);
	}

	/** Requests a custom offer card for the feature; when none is available the native gate box is shown instead. */
	private static boolean tryFeatureCard(GameDelegate gameDelegate, SchnopsnActor parent,
	        MenuScreenDelegate menuScreenDelegate, final String featureTag,
	        final String title, final String body, final Runnable onOpenShop) {
		try {
			SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();
			// Returns false so the caller shows the native box when custom offers are unsupported
			// outside the debug scene, no offer group is configured for the feature, or no parent
			// is given.
			if (!data.supportsCustomOfferV2() && !SchnopsnDebug.sceneAllowed()) return false;
			if (data.configFeatureGateOfferGroup(featureTag).isEmpty()) return false;
			if (parent == null) return false;
			// A CustomOfferCard must exist on the parent before the fetch starts.
			ensureCustomOfferCard(gameDelegate, parent, menuScreenDelegate);
			// Shared by the callbacks: shown() adds the variant to this object directly, while
			// bought, dismissed and unavailable each work on a copy.
			final JSONObject ev = new JSONObject();
			ev.put("feature", featureTag);
			if ("bluetooth".equals(featureTag))
				ev.put("bluetoothAttemptId", BluetoothSession.getInstance().measurementJSON().optString("attemptId", ""));
			return CustomOfferController.getInstance().fetchPremiumUpsell(gameDelegate,
					CustomOfferController.gatePlacement(featureTag), new CustomOfferController.ClientOfferOutcome() {
				@Override public void shown() { ev.put("variant", "card"); logGate("PREMIUM_GATE_SHOWN", ev); }
				@Override public void bought(IAPProduct p) {
					JSONObject b = new JSONObject(ev.toString()); b.put("feature", featureTag); b.put("variant", "card");
					if (p != null) b.put("product", p.getProductID());
					logGate("PREMIUM_GATE_BOUGHT", b);
				}
				@Override public void dismissed() {
					JSONObject c = new JSONObject(ev.toString()); c.put("feature", featureTag); c.put("variant", "card");
					logGate("PREMIUM_GATE_CANCEL", c);
				}
			}, new MessageManager.ICustomOfferUnavailable() {
				@Override public void unavailable(String reason) {
					JSONObject u = new JSONObject(ev.toString()); u.put("feature", featureTag); u.put("reason", reason);
					logGate("PREMIUM_GATE_NO_CARD", u);
					showWithText(gameDelegate, parent, menuScreenDelegate, featureTag, title, body, onOpenShop, null);
				}
			});
		} catch (Exception e) {
			// Any exception during the attempt also yields false and thus the native box.
			SchnopsnLog.iStrange("PremiumGateBox: feature card failed, using native box - " + e);
			return false;
		}
	}

	private static void ensureCustomOfferCard(GameDelegate gameDelegate, SchnopsnActor parent, MenuScreenDelegate menuScreenDelegate) {
		// Reuses any existing card so repeated gates never stack several cards on one parent.
		for (Actor actor : parent.getChildren()) if (actor instanceof CustomOfferCard) return;
		CustomOfferCard card = new CustomOfferCard(gameDelegate, menuScreenDelegate);
		parent.addActor(card);
		card.setPosition(parent.getWidthH(), parent.getHeightH(), Align.center);
	}

	/** Shows the native gate box with the monthly and yearly premium products and reports the
	 *  purchase outcome. Returns false without showing a box when no product is available and
	 *  an outcome listener is given. */
	public static boolean showWithText(GameDelegate gameDelegate, SchnopsnActor parent,
	                                   MenuScreenDelegate menuScreenDelegate,
	                                   String featureTag, String title, String body,
	                                   Runnable shopOpener, GateOutcomeListener outcome) {
		// Type 10007 fills the monthly card and 10017 the yearly card; purchaseFinished accepts
		// only these two types as a premium purchase.
		IAPProduct month = findProduct(gameDelegate, 10007);
		IAPProduct year = findProduct(gameDelegate, 10017);
		// With no products and no outcome listener the box is still shown with its notice and shop
		// button; with a listener the caller gets false and no box.
		if (month == null && year == null) {
			SchnopsnLog.iStrange("PremiumGateBox: no premium products available (" + featureTag + ")");
			JSONObject ev = new JSONObject();
			ev.put("feature", featureTag);
			logGate("PREMIUM_GATE_NO_PRODUCTS", ev);
			if (outcome != null) {
				return false;
			}
		}
		// One measurement serves the box's events (through the assignment below), the purchase
		// analytics context and the bought event.
		final JSONObject gateMeasurement = newNativeMeasurement(featureTag);
		PremiumGateBox box = new PremiumGateBox(gameDelegate, featureTag, title, body, month, year,
				new PremiumGateListener() {
					@Override
					public void onBuy(IAPProduct product) {
						buy(gameDelegate, menuScreenDelegate, product, featureTag, outcome, gateMeasurement);
					}

					@Override
					public void onOpenShop() {
						if (shopOpener != null) shopOpener.run();
					}
				});
		// Both fields are set after construction, replacing the measurement the constructor
		// created.
		box.outcome = outcome;
		box.nativeMeasurement = gateMeasurement;
		parent.addActor(box);
		box.setPosition(parent.getWidthH(), parent.getHeightH(), Align.center);
		box.fadeIn();
		return true;
	}

	/** Debug-scene gate: shows the box with the given products; taps are only logged. */
	public static PremiumGateBox showDebug(GameDelegate gameDelegate, SchnopsnActor parent,
	                                       String title, String body, IAPProduct month, IAPProduct year) {
		// Returns null outside the debug scene; the box has no outcome listener, so closing it
		// only logs.
		if (!SchnopsnDebug.sceneAllowed()) return null;
		PremiumGateBox box = new PremiumGateBox(gameDelegate, "debug", title, body, month, year, new PremiumGateListener() {
			@Override public void onBuy(IAPProduct product) {
				SchnopsnLog.v("DEBUG_SCENE: PremiumGateBox buy tapped " + product.getProductID()); }
			@Override public void onOpenShop() { SchnopsnLog.v("DEBUG_SCENE: PremiumGateBox shop tapped"); }
		});
		parent.addActor(box);
		box.setPosition(parent.getWidthH(), parent.getHeightH(), Align.center);
		box.fadeIn();
		return box;
	}

	/**
	 * Returns the first non-hidden product of the type, or null when the list is null or nothing
	 * matches.
	 */
	private static IAPProduct findProduct(GameDelegate gameDelegate, int type) {
		List<IAPProduct> products = gameDelegate.getGameListener().getIAPProducts();
		if (products == null) return null;
		for (IAPProduct product : products) {
			if (product.getType() == type && !product.isHidden()) return product;
		}
		return null;
	}

	private static void buy(GameDelegate gameDelegate, final MenuScreenDelegate menuScreenDelegate, final IAPProduct product,
	                        final String featureTag, final GateOutcomeListener outcome, final JSONObject gateMeasurement) {
		// The wait box is optional; without a menu delegate the purchase runs with no overlay.
		if (menuScreenDelegate != null)
			menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyShop"));
		InterstitialManager.getInstance().setLastInterstitialShown(new Date());
		gameDelegate.getGameListener().purchaseProduct(product, new IAPPurchaseFlowListener() {
			@Override
			public JSONObject getAnalyticsContext() {
				return new JSONObject(gateMeasurement.toString());
			}

			@Override
			public void purchaseFinished(IAPProduct productFinished, int purchaseResult) {
				// Success needs result code 1 and a finished product of one of the two premium
				// types; any other result reports cancelled to the outcome listener, if there is
				// one.
				boolean ok = purchaseResult == 1
						&& (productFinished.getType() == 10007 || productFinished.getType() == 10017);
				if (ok) {
					SchnopsnSettingsData.getInstance().premiumPurchased();
					// Hiding the bought product makes later findProduct calls skip it.
					productFinished.setHidden(true);
					JSONObject ev = new JSONObject(gateMeasurement.toString());
					ev.put("feature", featureTag);
					ev.put("product", productFinished.getProductID());
					logGate("PREMIUM_GATE_BOUGHT", ev);
					if (outcome != null) outcome.bought(productFinished);
				} else if (outcome != null) {
					outcome.cancelled();
				}
				// The wait box is closed after every result, success or not.
				if (menuScreenDelegate != null) menuScreenDelegate.getWaitBox().fadeOut();
			}
		});
	}

	/** Logs a gate event; bluetooth events without an attempt id get the Bluetooth session measurement merged in. */
	private static void logGate(String screen, JSONObject context) {
		if ("bluetooth".equals(context.optString("feature", "")) && !context.has("bluetoothAttemptId")) {
			JSONObject bluetooth = BluetoothSession.getInstance().measurementJSON();
			Iterator<String> keys = bluetooth.keys();
			while (keys.hasNext()) { String key = keys.next(); context.put(key, bluetooth.get(key)); }
		}
		SchnopsnLog.logScreen(screen, context);
	}

	/**
	 * Called by the box when a card or its price button is tapped, or when the shop button is
	 * tapped, each after the box starts fading out.
	 */
	public interface PremiumGateListener {
		void onBuy(IAPProduct product);

		void onOpenShop();
	}

	/**
	 * Receives bought after a confirmed premium purchase, and cancelled when the box is closed or
	 * a purchase does not succeed.
	 */
	public interface GateOutcomeListener {
		void bought(IAPProduct product);

		void cancelled();
	}
}

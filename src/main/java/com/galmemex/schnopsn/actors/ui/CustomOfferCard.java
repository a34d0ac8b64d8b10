/*
 * Shows a full-screen promotional card for offers pushed through the CustomOfferController
 * singleton. Receiving an offer lays out layered images in a letterboxed frame, along with action
 * buttons, an optional countdown and an optional close button. The card stays hidden until every
 * layer image and button-face image has reported back. A timeout or a layer failure aborts the
 * card, and once it is revealed, act drives the countdown. The flags revealed and dismissed, the
 * pendingLayerLoads counter and showGeneration are shared by the load callbacks, so that stale or
 * late callbacks do nothing.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.customoffer.CustomOfferController;
import com.galmemex.schnopsn.customoffer.CustomOfferPresenter;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InviteTracking;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomOfferCard extends SchnopsnActor {

	/**
	 * The two gap ratios are fractions of world height kept free above and below the letterboxed
	 * offer frame.
	 */
	private static final float TOP_GAP_RATIO = 0.02f;
	private static final float BOTTOM_GAP_RATIO = 0.06f;
	private static final float REVEAL_FADE_SECONDS = 0.35f;
	/**
	 * A reveal that has not happened this many seconds after show is aborted; revealNow clears the
	 * pending timeout action.
	 */
	private static final float REVEAL_TIMEOUT_SECONDS = 15f;

	private final Group layerContainer;
	private final CustomOfferBackdrop backdrop;
	/**
	 * Each layer fills the whole container; they are disposed and removed on the next show or on
	 * abort.
	 */
	private final List<URLImage> layerImages = new ArrayList<>();
	private final List<CustomOfferButton> buttons = new ArrayList<>();

	/**
	 * These loaders only fetch textures for button faces and are never added to the stage here;
	 * their callbacks are ignored once showGeneration moves on.
	 */
	private final List<URLImage> faceLoaders = new ArrayList<>();

	// Bumped on every show so that face loads from an earlier offer are ignored.
	private int showGeneration = 0;

	private final Button closeButton;
	private final SchnopsnLabel timerLabel;
	private final BitmapFont[] timerFonts;
	private final GlyphLayout timerGlyphLayout = new GlyphLayout();
	private final MenuScreenDelegate menuScreenDelegate;
	private final CustomOfferController.Listener offerListener;

	private boolean timerActive = false;
	/**
	 * Reset to -1 in setupCountdown so the next update rewrites the label text.
	 */
	private int lastShownSecond = -1;

	/**
	 * Armed means the offer has a timer area and the label is laid out; the countdown only ticks
	 * once revealNow turns timerActive on.
	 */
	private boolean timerArmed = false;

	private CustomOfferPresenter.Rect timerRect;
	private float maxTimerTextWidth;

	/**
	 * Serves both as the initial label text and as the measuring string for choosing the timer
	 * font.
	 */
	private static final String TIMER_TEMPLATE = "00:00:00";

	/**
	 * Counts layer URLs plus button-face images still outstanding; each outcome decrements it
	 * through onLayerReady, and reaching zero reveals the card.
	 */
	private int pendingLayerLoads = 0;

	private boolean revealed = false;

	/**
	 * Starts true so that load callbacks arriving before any show, or after an abort or fade-out,
	 * cannot reveal the card.
	 */
	private boolean dismissed = true;

	public CustomOfferCard(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
		super(gameDelegate);
		this.menuScreenDelegate = menuScreenDelegate;

		setSize(Globals.WORLD_WIDTH, Globals.WORLD_HEIGHT);

		layerContainer = new Group();
		layerContainer.setTransform(false);

		backdrop = new CustomOfferBackdrop();
		backdrop.setVisible(false);

		// Runs before timerLabel is assigned, so ensureButtons skips its insert-before-timer
		// branch; these two buttons are added to the group further down.
		ensureButtons(2);

		timerFonts = new BitmapFont[]{
				getAssetManager().getFont(Globals.F_BIG),
				getAssetManager().getFont(Globals.F_MEDIUM),
				getAssetManager().getFont(Globals.F_SMALL)
		};
		timerLabel = new SchnopsnLabel(TIMER_TEMPLATE, new Label.LabelStyle(timerFonts[0], Color.WHITE));
		timerLabel.setAlignment(Align.center);
		timerLabel.setDrawDirect(true);
		timerLabel.setVisible(false);

		// The listener registered here is removed again in disposeActor.
		CustomOfferController.getInstance().setGameDelegate(gameDelegate);
		offerListener = new CustomOfferController.Listener() {
			@Override
			public void onOfferReceived(XMPPCustomOffer offer) {
				show(offer);
			}
			@Override
			public void onOfferDismissed() {
				fadeOut();
			}
		};
		CustomOfferController.getInstance().addListener(offerListener);

		closeButton = getAssetManager().getButton("png/ui/close_v2_up", "png/ui/close_v2_down");
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				fadeOut();
				onCancel();
			}
		});
		closeButton.addListener(getAssetManager().getButtonSoundClickListener());
		closeButton.setVisible(false);

		// Child order sets drawing order: background, cancel area, backdrop, layers, buttons,
		// timer, and the close button on top.
		addBlackBackground();
		addCancel();
		addActor(backdrop);
		addActor(layerContainer);
		for (CustomOfferButton b : buttons) addActor(b);
		addActor(timerLabel);
		addActor(closeButton);

		setVisible(false);

		enableFontCacheDraw();
	}

	/**
	 * Scales the close asset uniformly to fit its rect and centres it there, e.g. a 60x60 asset in
	 * a 90x40 rect gives s = min(1.5, 0.667) = 0.667, so a 40x40 button; the max(1f) guards
	 * against zero-size assets.
	 */
	private void layoutCloseButton(XMPPCustomOffer offer, CustomOfferPresenter.Fit fit) {
		CustomOfferPresenter.Rect r = CustomOfferPresenter.closeButtonRect(offer, fit);
		if (r == null) {
			closeButton.setVisible(false);
			return;
		}
		float assetW = Math.max(1f, closeButton.getPrefWidth());
		float assetH = Math.max(1f, closeButton.getPrefHeight());
		float s = Math.min(r.width / assetW, r.height / assetH);
		closeButton.setSize(assetW * s, assetH * s);
		closeButton.setPosition(r.x + r.width / 2f, r.y + r.height / 2f, Align.center);
		closeButton.setVisible(true);
	}

	/**
	 * Only grows the list. Each button captures its own index, and its Runnable reads the
	 * controller's current offer at click time to pick invite, team-founder handler or purchase.
	 */
	private void ensureButtons(int count) {
		while (buttons.size() < count) {
			final int actionIndex = buttons.size();
			CustomOfferButton b = new CustomOfferButton(
					getAssetManager().getFont(Globals.F_BIG),
					TranslationManager.translate("specialOfferButton"),
					new Runnable() {
						@Override
						public void run() {
							XMPPCustomOffer current = CustomOfferController.getInstance().getCurrentOffer();
							if (CustomOfferController.isInviteOffer(current)) {
								inviteFriends(actionIndex);
							} else if (CustomOfferController.isTeamFounderOffer(current)) {
								CustomOfferController.getInstance().runActionHandler(actionIndex);
							} else {
								buyOfferProduct(actionIndex);
							}
						}
					});
			b.setVisible(false);
			buttons.add(b);
			// Buttons created after construction go before the timer label so the timer and close
			// button stay drawn above them.
			if (timerLabel != null && timerLabel.getParent() == this) addActorBefore(timerLabel, b);
		}
	}

	private void clearAllButtonImages() {
		for (CustomOfferButton b : buttons) b.setImages(null, null);
	}

	public void show(XMPPCustomOffer offer) {
		if (offer == null) {
			SchnopsnLog.v("CustomOfferCard.show: offer is null, skipping");
			return;
		}

		// Only the card on the current SystemScreen's stage proceeds; any other card returns
		// without touching its state.
		if (!isOnActiveScreen()) {
			SchnopsnLog.v("CustomOfferCard.show: card not on the active screen, leaving offer for the live card");
			return;
		}

		// Cancels a pending reveal timeout or fade left over from a previous offer.
		clearActions();
		revealed = false;
		dismissed = false;
		timerActive = false;
		timerArmed = false;

		// Bumped before the old face loaders are disposed, so any of their callbacks that still
		// fire compare unequal and return.
		showGeneration++;
		clearAllButtonImages();
		disposeFaceLoaders();

		List<IAPProduct> catalogue = gameDelegate.getGameListener().getIAPProducts();
		String lang = TranslationManager.getLanguage();
		int actionCount = offer.getActionCount();
		ensureButtons(actionCount);
		boolean imageButtons = offer.isImageButtonStyle();

		IAPProduct[] actionProducts = new IAPProduct[actionCount];
		for (int i = 0; i < buttons.size(); i++) {
			CustomOfferButton b = buttons.get(i);
			if (i >= actionCount) { b.setVisible(false); continue; }
			actionProducts[i] = CustomOfferController.getInstance().resolveAction(offer, i, catalogue);
			// Action offers need no resolved product to show their button; other offers show a
			// button only when a product was found.
			b.setVisible(actionProducts[i] != null || CustomOfferController.isActionOffer(offer));
			b.setText(offer.getLocalizedActionBuyText(i, lang));
			b.setGhost(offer.isGhostButtonStyle());
			// Image-style buttons hide their text unless the offer supplies explicit buy text for
			// that action and language.
			b.setLabelVisible(!imageButtons || offer.hasExplicitActionBuyText(i, lang));
		}

		for (URLImage img : layerImages) {
			img.dispose();
			img.remove();
		}
		layerImages.clear();

		List<String> urls = offer.getLayerUrls();
		if (urls.isEmpty()) {
			SchnopsnLog.v("CustomOfferCard.show: no layers in offer (templateId="
					+ offer.getTemplateId() + ") — backend returned empty payload; skipping");
			// Marked dismissed so nothing can reveal this card; the controller is not told the
			// offer was displayed.
			dismissed = true;
			getColor().a = 0f;
			setVisible(false);
			return;
		}

		CustomOfferController.getInstance().notifyOfferDisplayed();

		float topGap = Globals.WORLD_HEIGHT * TOP_GAP_RATIO;
		float bottomGap = Globals.WORLD_HEIGHT * BOTTOM_GAP_RATIO;
		CustomOfferPresenter.Fit fit = CustomOfferPresenter.letterbox(
				offer.getCanvasWidth(), offer.getCanvasHeight(), topGap, bottomGap);

		layerContainer.setSize(fit.width, fit.height);
		layerContainer.setPosition(fit.x, fit.y);
		backdrop.setBounds(fit.x, fit.y, fit.width, fit.height);
		backdrop.reset();
		backdrop.setVisible(true);
		// The card is kept at alpha 0 and invisible while loads run; revealNow makes it visible.
		getColor().a = 0f;
		setVisible(false);

		final float layerW = fit.width;
		final float layerH = fit.height;

		// Buttons without a rect are hidden and left out of face loading, so they never add to
		// pendingLayerLoads.
		boolean[] placed = new boolean[actionCount];
		for (int i = 0; i < actionCount; i++) {
			CustomOfferPresenter.Rect r = CustomOfferPresenter.actionButtonRect(offer, i, fit, CustomOfferButton.defaultHeight());
			if (r != null) {
				buttons.get(i).setBounds(r.x, r.y, r.width, r.height);
				placed[i] = true;
			} else {
				buttons.get(i).setVisible(false);
			}
		}

		setupCountdown(offer, fit);

		layoutCloseButton(offer, fit);

		addAction(Actions.sequence(
				Actions.delay(REVEAL_TIMEOUT_SECONDS),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						abortReveal("reveal timeout — layers not ready in time");
					}
				})
		));

		// The full total is set before any loader starts, so an early callback cannot drive the
		// count to zero too soon. For example, three layers plus one image button with distinct up
		// and down faces and one with a shared face give 3 + 2 + 1 = 6.
		pendingLayerLoads = urls.size();
		if (imageButtons) {
			for (int i = 0; i < actionCount; i++) {
				if ((actionProducts[i] != null || CustomOfferController.isActionOffer(offer)) && placed[i]) {
					pendingLayerLoads += faceLoadCount(offer.getActionUpUrl(i), offer.getActionDownUrl(i));
				}
			}
			for (int i = 0; i < actionCount; i++) {
				if ((actionProducts[i] != null || CustomOfferController.isActionOffer(offer)) && placed[i]) {
					loadFaces(buttons.get(i), offer.getActionUpUrl(i), offer.getActionDownUrl(i));
				}
			}
		}

		for (final String url : urls) {
			URLImage layer = new URLImage() {
				@Override
				public void onLoaded() {
					setSize(layerW, layerH);
					setPosition(0, 0);
					// A layer with no parent was removed by a later show or an abort, so its
					// result is ignored.
					if (getParent() == null) return;
					getColor().a = 1f;
					onLayerReady();
				}

				@Override
				public void onLoadFailed() {
					if (getParent() == null) return;
					abortReveal("layer load failed: " + url);
				}
			};
			layer.forceSize(layerW, layerH);
			layer.setPosition(0, 0);
			layer.getColor().a = 0f;
			layerContainer.addActor(layer);
			layerImages.add(layer);
			layer.setGameDelegate(gameDelegate);
			layer.loadRetained(url);
		}
		SchnopsnLog.v("CUSTOM_OFFER_SHOW_PENDING layers=" + pendingLayerLoads);
	}

	/**
	 * The timeout action is cleared and the controller's countdown starts here, so the countdown
	 * runs from reveal rather than from receipt of the offer.
	 */
	private void revealNow() {
		if (revealed || dismissed) return;
		revealed = true;
		clearActions();
		CustomOfferController.getInstance().startCountdown();
		if (timerArmed) {
			timerActive = true;
			updateTimerText();
		}
		getColor().a = 0f;
		setVisible(true);
		toFront();
		addAction(Actions.fadeIn(REVEAL_FADE_SECONDS));
		SchnopsnLog.logScreen("CUSTOM_OFFER_SHOW");
	}

	/**
	 * Called once per layer load and once per face outcome; face failures count too, so a broken
	 * face does not block the reveal.
	 */
	private void onLayerReady() {
		if (revealed || dismissed) return;
		pendingLayerLoads--;
		if (pendingLayerLoads <= 0) {
			revealNow();
		}
	}

	/**
	 * Must return the same number of loads that loadFaces starts: 0 without an up URL, 1 when the
	 * down URL is empty or equal to up, otherwise 2. A mismatch would leave the count unable to
	 * reach zero, or let it reach zero early.
	 */
	private static int faceLoadCount(String upUrl, String downUrl) {
		if (upUrl == null || upUrl.length() == 0) return 0;
		return (downUrl == null || downUrl.length() == 0 || downUrl.equals(upUrl)) ? 1 : 2;
	}

	private void loadFaces(final CustomOfferButton target, final String upUrl, String downUrl) {
		if (upUrl == null || upUrl.length() == 0) return;
		final int generation = showGeneration;
		final boolean sharedFace = downUrl == null || downUrl.length() == 0 || downUrl.equals(upUrl);
		final URLImage[] pair = new URLImage[2];
		// Both loaders share the pair array, so whichever finishes reads the other's texture.
		// Loading begins only in the second loop, after both entries are assigned.
		for (int i = 0; i < (sharedFace ? 1 : 2); i++) {
			final URLImage loader = new URLImage() {
				@Override
				public void onLoaded() {
					if (generation != showGeneration) return;
					Texture up = pair[0] == null ? null : pair[0].getTexture();
					Texture down = sharedFace ? up : (pair[1] == null ? null : pair[1].getTexture());
					if (up != null) target.setImages(up, down);
					onLayerReady();
				}

				@Override
				public void onLoadFailed() {
					if (generation != showGeneration) return;
					SchnopsnLog.v("CUSTOM_OFFER_BUTTON_FACE_FAILED "
							+ (this == pair[0] ? upUrl : downUrl) + " — falling back to the pill");
					// The button falls back to its plain text style, and the reveal still
					// proceeds.
					target.setImages(null, null);
					target.setLabelVisible(true);
					onLayerReady();
				}
			};
			pair[i] = loader;
			faceLoaders.add(loader);
		}
		for (int i = 0; i < (sharedFace ? 1 : 2); i++) {
			pair[i].setGameDelegate(gameDelegate);
			pair[i].loadRetained(i == 0 ? upUrl : downUrl);
		}
	}

	private void disposeFaceLoaders() {
		for (URLImage img : faceLoaders) img.dispose();
		faceLoaders.clear();
	}

	private boolean isOnActiveScreen() {
		Screen screen = gameDelegate.getScreen();
		return screen instanceof SystemScreen && ((SystemScreen) screen).ownsStage(getStage());
	}

	/**
	 * Does nothing once the card is revealed or dismissed, so a timeout after a reveal or a
	 * failure after an earlier abort is harmless. It hides the card without notifying the
	 * controller.
	 */
	private void abortReveal(String reason) {
		if (revealed || dismissed) return;
		dismissed = true;
		clearActions();
		getColor().a = 0f;
		setVisible(false);
		for (URLImage img : layerImages) {
			img.dispose();
			img.remove();
		}
		layerImages.clear();
		clearAllButtonImages();
		disposeFaceLoaders();
		pendingLayerLoads = 0;
		SchnopsnLog.v("CUSTOM_OFFER_ABORT " + reason);
	}

	private void setupCountdown(XMPPCustomOffer offer, CustomOfferPresenter.Fit fit) {
		timerRect = CustomOfferPresenter.timerRect(offer, fit);
		if (timerRect == null) {
			timerArmed = false;
			timerLabel.setVisible(false);
			return;
		}
		float boxCenterX = timerRect.x + timerRect.width / 2f;
		float roomToLeft = boxCenterX - fit.x;
		float roomToRight = (fit.x + fit.width) - boxCenterX;
		// The text may grow past the rect symmetrically about its centre while staying inside the
		// frame. For example, frame x=0, width 1000, rect x=400, width 100 gives centre 450, room
		// 450 and 550, so 2 * 450 * 0.98 = 882, and the width limit becomes max(100, 882) = 882.
		float maxAllowedWidth = 2f * Math.min(roomToLeft, roomToRight) * 0.98f;
		maxTimerTextWidth = Math.max(timerRect.width, maxAllowedWidth);

		timerLabel.setColor(CustomOfferPresenter.parseColor(offer.getTimeColor()));
		layoutTimerLabel();
		timerLabel.setVisible(true);
		lastShownSecond = -1;

		timerArmed = true;
		updateTimerText();
	}

	/**
	 * Picks the font whose fitting scale is closest to 1; strict less-than keeps the earlier,
	 * bigger font on ties. Scales 2.4, 1.3 and 0.9 have distortions 2.4, 1.3 and 1.11, so the
	 * small font is chosen at 0.9.
	 */
	private void layoutTimerLabel() {
		if (timerRect == null) return;

		BitmapFont chosenFont = timerFonts[0];
		float chosenScale = timerFitScale(chosenFont);
		for (int i = 1; i < timerFonts.length; i++) {
			float scale = timerFitScale(timerFonts[i]);
			if (scaleDistortion(scale) < scaleDistortion(chosenScale)) {
				chosenFont = timerFonts[i];
				chosenScale = scale;
			}
		}
		Label.LabelStyle style = timerLabel.getStyle();
		if (style.font != chosenFont) {
			style.font = chosenFont;
			timerLabel.setStyle(style);
		}
		timerLabel.setFontScale(chosenScale);
		timerLabel.setAlignment(Align.center);
		timerLabel.setBounds(timerRect.x, timerRect.y, timerRect.width, timerRect.height);
	}

	private float timerFitScale(BitmapFont font) {
		return fitScale(measureWidth(font, TIMER_TEMPLATE), font.getCapHeight(), maxTimerTextWidth, timerRect.height);
	}

	/**
	 * Treats enlarging and shrinking alike, so 0.5 and 2 count as equally distorted; a
	 * non-positive scale is never chosen.
	 */
	private static float scaleDistortion(float scale) {
		if (scale <= 0f) return Float.MAX_VALUE;
		return scale >= 1f ? scale : 1f / scale;
	}

	private float measureWidth(BitmapFont font, String text) {
		timerGlyphLayout.setText(font, text);
		return timerGlyphLayout.width;
	}

	/**
	 * Returns the largest scale, capped at 6, that fits content into 95% of the space, and skips
	 * any axis with a non-positive size. For example, content 200x40 in 882x60 gives min(4.19,
	 * 1.425) = 1.425.
	 */
	private static float fitScale(float contentW, float contentH, float availW, float availH) {
		final float pad = 0.95f;
		final float cap = 6f;
		float scale = cap;
		if (contentW > 0f && availW > 0f) scale = Math.min(scale, availW * pad / contentW);
		if (contentH > 0f && availH > 0f) scale = Math.min(scale, availH * pad / contentH);
		if (scale <= 0f) scale = 0.1f;
		return scale;
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (!timerActive) return;
		int remaining = CustomOfferController.getInstance().getRemainingSeconds();
		// At zero the label shows 00:00:00 and dismissal is handed to the controller rather than
		// fading out here.
		if (remaining <= 0) {
			timerActive = false;
			updateTimerText(0);

			CustomOfferController.getInstance().dismiss();
			return;
		}
		updateTimerText(remaining);
	}

	private void updateTimerText() {
		updateTimerText(CustomOfferController.getInstance().getRemainingSeconds());
	}

	/**
	 * Skips work while the second is unchanged and clamps negatives to 0, e.g. 3725 gives
	 * 01:02:05. Hours are not limited to two digits, so 100 hours gives 100:00:00.
	 */
	private void updateTimerText(int secs) {
		if (secs == lastShownSecond) return;
		lastShownSecond = secs;
		int total = Math.max(0, secs);
		int h = total / 3600;
		int m = (total % 3600) / 60;
		int s = total % 60;
		timerLabel.setText(String.format("%02d:%02d:%02d", h, m, s));
	}

	private void inviteFriends(int actionIndex) {
		// The placement string returned by the controller becomes the tracking source, and no
		// invite is sent while the own user is unknown.
		String placement = CustomOfferController.getInstance().notifyInviteActionTapped(actionIndex);

		InviteTracking.setNextSource("card", placement);
		XMPPUser me = MessageReceiver.getInstance().getMyUser();
		if (me != null) gameDelegate.inviteUserWithLink(me.getId(), me.getName());
	}

	/**
	 * The wait box stays up until the purchase listener reports back. If the purchase never
	 * starts, it is hidden at once and the controller is told the flow has finished.
	 */
	private void buyOfferProduct(int actionIndex) {
		CustomOfferController.getInstance().notifyOfferBuyClicked(actionIndex);
		menuScreenDelegate.getWaitBox().fadeIn(
				TranslationManager.translate("textTitleWait"),
				TranslationManager.translate("textBodyShop"));
		InterstitialManager.getInstance().setLastInterstitialShown(new Date());
		boolean started = CustomOfferController.getInstance().purchaseCurrent(gameDelegate, new IAPPurchaseFlowListener() {
			@Override
			public JSONObject getAnalyticsContext() {
				return CustomOfferController.getInstance().purchaseAnalyticsContext();
			}
			@Override
			public void purchaseFinished(IAPProduct product, int purchaseResult) {
				menuScreenDelegate.getWaitBox().fadeOut();
				CustomOfferController.getInstance().notifyPurchaseFinished(product, purchaseResult);
			}
		}, actionIndex);
		if (!started) {
			menuScreenDelegate.getWaitBox().fadeOut();

			CustomOfferController.getInstance().notifyPurchaseFlowFinished();
		}
	}

	/**
	 * The close button calls this after fadeOut, so the controller learns the user closed the
	 * card.
	 */
	@Override
	public void onCancel() {
		CustomOfferController.getInstance().notifyCardClosedByUser();
	}

	@Override
	public void fadeIn() {
		super.fadeIn();
		toFront();
	}

	/**
	 * Marking the card dismissed and clearing actions stops pending loads or the reveal timeout
	 * from bringing the card back.
	 */
	@Override
	public void fadeOut() {
		timerActive = false;
		timerArmed = false;
		dismissed = true;
		clearActions();
		super.fadeOut();
	}

	/**
	 * Returns how many layer images were disposed; unlike abortReveal, the layers are not removed
	 * from their container here.
	 */
	@Override
	public int disposeActor() {
		CustomOfferController.getInstance().removeListener(offerListener);
		int n = 0;
		for (URLImage img : layerImages) { img.dispose(); n++; }
		clearAllButtonImages();
		disposeFaceLoaders();
		for (CustomOfferButton b : buttons) b.dispose();
		backdrop.dispose();
		return n;
	}

}

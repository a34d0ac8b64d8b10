package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actors.coregame.CardActorComparator;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;

public class CardsAndTablePopup extends Box {
	private ArrayList<Button> cardTypeButtons    = new ArrayList<>();
	private ArrayList<Button> backgroundButtons  = new ArrayList<>();
	private ArrayList<Button> cardSortButtons    = new ArrayList<>();
	private Button acceptButton;
	private Button declineButton;

	private int tempCardTypeIndex = -1;
	private int tempBackgroundIndex = -1;
	private int tempCardSortOrder = 0; // 0 = classic, 1 = alternating

	private CardsAndTableListener     listener;
	private MenuScreenDelegate menuScreenDelegate;

	private Image backgroundImage;

	private ArrayList<Image> playerCards    = new ArrayList<>();
	private ArrayList<Image> opponentCards  = new ArrayList<>();
	private ArrayList<Image> playedCards    = new ArrayList<>();

	private BackgroundImageCropBox backgroundCropBox;

	// Texture paths for card type preview buttons
	private static final String[] CARD_TYPE_UP   = {
			"png/ui/button_medium_deck0_up",
			"png/ui/button_medium_deck1_up",
			"png/ui/button_medium_deck2_up",
			"png/ui/button_medium_deck3_up",
			"png/ui/button_medium_deck4_up",
			"png/ui/button_medium_deck5_up"
	};
	private static final String[] CARD_TYPE_DOWN = {
			"png/ui/button_medium_deck0_down",
			"png/ui/button_medium_deck1_down",
			"png/ui/button_medium_deck2_down",
			"png/ui/button_medium_deck3_down",
			"png/ui/button_medium_deck4_down",
			"png/ui/button_medium_deck5_down"
	};

	// Texture paths for background preview buttons
	private static final String[] BACKGROUND_UP   = {
			"png/ui/button_medium_board0_up",
			"png/ui/button_medium_board1_up",
			"png/ui/button_medium_board2_up",
			"png/ui/button_medium_board3_up",
			"png/ui/button_medium_board4_up"
	};
	private static final String[] BACKGROUND_DOWN = {
			"png/ui/button_medium_board0_down",
			"png/ui/button_medium_board1_down",
			"png/ui/button_medium_board2_down",
			"png/ui/button_medium_board3_down",
			"png/ui/button_medium_board4_down"
	};

	// Card sort order buttons: classic vs. alternating
	private static final String[] CARD_SORT_UP   = {
			"png/ui/button_cardsort_classic_up",
			"png/ui/button_cardsort_alternate_up"
	};
	private static final String[] CARD_SORT_DOWN = {
			"png/ui/button_cardsort_classic_down",
			"png/ui/button_cardsort_alternate_down"
	};

	private final float buttonPadding = 7f;

	// Hardcoded sample cards for the preview (Suit/Rank)
	private static final int[][] PLAYER_CARDS = { // Player's hand (Bottom)
			{0, 0}, // Hearts Ace
			{1, 1}, // Diamonds 10
			{2, 2}, // Spades King
			{2, 3}, // Spades Queen
			{3, 4}  // Clubs Jack
	};

	private static final int[][] OPPONENT_CARDS = { // Opponent's hand (Top)
			{2, 0}, // Spades Ace
			{3, 1}, // Clubs 10
			{1, 2}, // Diamonds King
			{0, 3}, // Hearts Queen
			{2, 4}  // Spades Jack
	};

	// Order PLAYER_CARDS is dealt in. Kept as a separate permutation so the sort option can re-order the
	// cards for display without recreating actors.
	private int[] playerCardOrder = sortedPlayerOrder(0);

	private static final int[][] PLAYED_CARDS = { // Cards on the table
			{0, 1},  // Trump card (Hearts 10) - face up
			{3, 2},
			{1, 4}
	};

	/**
	 * Constructor for CardsAndTablePopup
	 * @param gameDelegate The main game delegate
	 */
	public CardsAndTablePopup(GameDelegate gameDelegate) {
		// These will be overridden in setupLayout based on screen width
		super(gameDelegate, 100, 100, Globals.BOX_ROUND);

		// Field initializers, including playerCardOrder and the card lists, have already run after
		// super(), so setupCardPreview can read them.
		setupLayout();
		// The popup stays hidden until fadeIn.
		setVisible(false);
	}

	/**
	 * Sets up the layout of the popup:
	 * 1. Card preview on the left, filling the space up to the button section
	 * 2. Button section at the right edge (fixed width from the button grid)
	 *
	 * Card sizes in the preview scale with the preview width so the group fits.
	 */
	private void setupLayout() {
		// Remove the default black overlay background - we use the screen background image instead
		if (blackBg != null) {
			blackBg.remove();
			blackBg = null;
		}

		// Get button asset info
		float buttonScale = 0.82f;
		// Get one button to measure sizes
		Button sampleBtn = getAssetManager().getBigTextButton("",
				CARD_TYPE_UP[0], CARD_TYPE_DOWN[0], CARD_TYPE_DOWN[0]);
		// The buttons are scaled to 82%; all grid math below uses these scaled sizes.
		float buttonWidth = sampleBtn.getWidth() * buttonScale;
		float buttonHeight = sampleBtn.getHeight() * buttonScale;

		float labelRatio = 0.6f;

		// --- Padding (hardcoded factors only here) ---
		float sidePadding = Globals.EXIT_PAD_X * 4f; // padding left/right within button section (px)
		float topPadding = Globals.EXIT_PAD_Y * 6f; // gap from box top to the first heading (px)
		float buttonRowGap = Globals.EXIT_PAD_Y * 1f; // vertical gap between button rows (px)
		float bottomPadding = Globals.EXIT_PAD_Y * 4f; // gap from box bottom to accept/decline buttons (px)
		float betweenSection = Globals.EXIT_PAD_Y * 4f; // vertical gap between a button grid and the next heading (px)
		float aboveHeading = Globals.EXIT_PAD_Y * 2f;
		float belowHeading = Globals.EXIT_PAD_Y * 3f; // gap below a section heading (heading→grid) (px)

		// Vertical gap below the card-sort row before the accept/decline row.
		float belowCardSort = Globals.EXIT_PAD_Y * 4f;

		// Width of button grid (3 buttons + gaps), plus side margins for the section
		float contentWidth = 3 * buttonWidth + 2 * buttonPadding;
		// Example: buttons 100 wide, buttonPadding 7 and sidePadding 20 give content 314 and a
		// section 354 wide.
		float buttonSectionWidth = contentWidth + 2 * sidePadding;

		// Fixed box width; height extended so background image covers full screen
		float boxWidth = buttonSectionWidth;
		float boxHeight = Globals.WORLD_EXTENDED_HEIGHT;
		setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT); // Set actor size to match parent so children keep correct coordinates
		setPosition(0, 0); // Ensure actor is at origin

		// Button section sits at the right edge, shifted right by rightGapX; the card preview fills the space left of it
		float rightGapX = Globals.EXIT_PAD_X;
		// The section starts rightGapX further right, so its right edge sits rightGapX past
		// WORLD_WIDTH. Example: width 1000, section 300 and gap 10 give a start of 710 and a right
		// edge of 1010.
		float buttonSectionStartX = Globals.WORLD_WIDTH - buttonSectionWidth + rightGapX;

		// The preview width equals the start of the button section, so the preview shrinks as the
		// button grid widens.
		float cardPreviewWidth = buttonSectionStartX;

		// Calculate percentages for logging
		float previewPercent = (cardPreviewWidth / Globals.WORLD_WIDTH) * 100f;
		float buttonPercent = (buttonSectionWidth / Globals.WORLD_WIDTH) * 100f;

		SchnopsnLog.i("CardsAndTablePopup: Preview section = " + previewPercent + "% of screen width (" + cardPreviewWidth + " / " + Globals.WORLD_WIDTH + ")");
		SchnopsnLog.i("CardsAndTablePopup: Button section = " + buttonPercent + "% of screen width (" + buttonSectionWidth + " / " + Globals.WORLD_WIDTH + ")");

		// Box background covers the button section; height extended so it covers the full screen
		box.setSize(boxWidth, boxHeight + Globals.EXIT_PAD_Y * 4f);

		// Together with the extra 4 * EXIT_PAD_Y of height, the box overhangs both the bottom and
		// the top edge by 2 * EXIT_PAD_Y.
		box.setPosition(buttonSectionStartX, -Globals.EXIT_PAD_Y * 2f);

		// Get the current background image and position it to cover the entire popup
		// Since box uses a stretchable 9-patch background, we need to add it separately
		backgroundImage = getBackgroundImageForIndex(0);
		backgroundImage.setSize(Globals.WORLD_WIDTH, Globals.WORLD_WIDTH); // Cover full width and height
		backgroundImage.setPosition(Globals.WORLD_WIDTH_H , Globals.WORLD_EXTENDED_HEIGHT / 2f, Align.center);
		addActor(backgroundImage);
		backgroundImage.toBack(); // Ensure it's behind the box background

		// Setup card preview area (left side) - scaled so cards fit the adaptive area
		setupCardPreview(cardPreviewWidth);

		// Ensure box is in front (between card preview and buttons/indicators)
		box.toFront();

		// Start position for button section content
		float leftX = buttonSectionStartX + sidePadding;
		// Headings are centered horizontally in the button section.
		float contentCenterX = buttonSectionStartX + (buttonSectionWidth / 2f);

		// Section title label height (measured up front so the paddings can be shrunk if needed)
		SchnopsnLabel lblCardSort = gameDelegate.getAssetManager().getBigLabel(Globals.C_BROWN);
		lblCardSort.setText(TranslationManager.translate("optionCardSort"));
		lblCardSort.fontScaleWithRatio(labelRatio);
		float paddingHalf = lblCardSort.getPrefHeight() / 2;

		// Accept and Decline (height measured first so the paddings can be shrunk if needed)
		declineButton = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");
		acceptButton = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");
		float acceptDeclineWidth = declineButton.getWidth() * buttonScale;
		float acceptDeclineHeight = declineButton.getHeight() * buttonScale;
		declineButton.setSize(acceptDeclineWidth, acceptDeclineHeight);
		acceptButton.setSize(acceptButton.getWidth() * buttonScale, acceptButton.getHeight() * buttonScale);

		// Setup card sort order buttons: classic vs. alternating.
		for (int i = 0; i < CARD_SORT_UP.length; i++) {
			Button btn = getAssetManager().getBigTextButton("",
					CARD_SORT_UP[i], CARD_SORT_DOWN[i], CARD_SORT_DOWN[i]);
			// Programmatic change events only reach ChangeListeners. The handlers here are
			// ClickListeners, so setChecked in the select methods does not loop back into them.
			btn.setProgrammaticChangeEvents(true);
			final int index = i;

			btn.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Any index other than 1 maps to classic.
					selectCardSort(index == 1 ? 1 : 0);
				}
			});

			cardSortButtons.add(btn);
		}

		// Vertical budget: if the nominal paddings leave no room for the sort row, shrink them towards
		// their minimums, and if that is still not enough, shrink the sort row itself.
		Button sortSample     = cardSortButtons.get(0);
		// The grid button aspect is the fallback that avoids dividing by zero when the sort
		// texture reports zero width.
		float  sortAspect     = sortSample.getWidth() > 0 ? sortSample.getHeight() / sortSample.getWidth() : (buttonHeight / buttonWidth);
		float  sortButtonWidth  = buttonWidth;
		float  sortButtonHeight = buttonHeight;

		// Minimum values of the elastic paddings.
		float ebTopPadding = Math.min(paddingHalf, topPadding);
		float ebBelowHeading = Math.min(paddingHalf + 2, belowHeading);
		float ebBetweenSection = Math.min(paddingHalf + 2, betweenSection);
		float ebButtonRowGap = Math.min(2, buttonRowGap);
		float ebBelowCardSort = Math.min(Globals.EXIT_PAD_Y, belowCardSort);
		float ebBottomPadding = Math.min(Globals.EXIT_PAD_Y * 2, bottomPadding);

		// Fixed height of card rows (2 rows) + background rows (2 rows) + accept/decline button.
		float fixedButtonsHeight = 4 * buttonHeight + acceptDeclineHeight;
		// This sums the gaps the placement below uses: three heading gaps, two section gaps and
		// one row gap per two-row grid. It adds belowCardSort as the target clearance above the
		// accept row.
		float expectedBandTotal  = topPadding + 3 * belowHeading + 2 * betweenSection + belowCardSort + 2 * buttonRowGap + bottomPadding;
		float myExpectedMin      = ebTopPadding + 3 * ebBelowHeading + 2 * ebBetweenSection + ebBelowCardSort + 2 * ebButtonRowGap + ebBottomPadding;
		float bandAvailable      = boxHeight - fixedButtonsHeight;
		float requiredTotal      = expectedBandTotal;
		// Squeezing starts only when the nominal paddings leave less than one full sort row. f
		// blends every padding between its minimum (f = 0) and its nominal value (f = 1). Example:
		// bandAvailable 300, sort row 40, nominal total 280 and minimum total 120 give f = (300 -
		// 40 - 120) / 160 = 0.875.
		if (bandAvailable - requiredTotal < sortButtonHeight) {
			float denom = (expectedBandTotal - myExpectedMin);
			// A zero or negative span between the nominal and minimum totals leaves nothing to
			// blend, so f becomes 0 and every padding drops to its minimum.
			float f = (denom > 0f) ? ((bandAvailable - sortButtonHeight) - myExpectedMin) / denom : 0f;
			if (f < 0f) f = 0f;
			if (f > 1f) f = 1f;
			topPadding     = ebTopPadding + (topPadding - ebTopPadding) * f;
			belowHeading   = ebBelowHeading + (belowHeading - ebBelowHeading) * f;
			betweenSection = ebBetweenSection + (betweenSection - ebBetweenSection) * f;
			buttonRowGap   = ebButtonRowGap + (buttonRowGap - ebButtonRowGap) * f;
			belowCardSort  = ebBelowCardSort + (belowCardSort - ebBelowCardSort) * f;
			bottomPadding  = ebBottomPadding + (bottomPadding - ebBottomPadding) * f;
			float sqRequiredTotal = topPadding + 3 * belowHeading + 2 * betweenSection + belowCardSort + 2 * buttonRowGap + bottomPadding;
			float sortRowAvailable = bandAvailable - sqRequiredTotal;
			// If even the minimum paddings leave too little room, the sort row shrinks, but never
			// below 40% of a grid button's height. Its width follows the measured aspect so the
			// button keeps its proportions.
			if (sortRowAvailable < sortButtonHeight) {
				sortButtonHeight = Math.max(sortRowAvailable, buttonHeight * 0.4f);
				if (sortAspect > 0f) sortButtonWidth = sortButtonHeight / sortAspect;
			}
			SchnopsnLog.i("CardsAndTablePopup: vertical squeeze f=" + f + " boxHeight=" + boxHeight + " topPadding=" + topPadding + " labelBottomPadding=" + belowHeading + " sectionGap=" + betweenSection + " buttonRowGap=" + buttonRowGap + " bottomPadding=" + bottomPadding + " sortButton=" + sortButtonWidth + "x" + sortButtonHeight);
		}

		// Headings are top-aligned; the grid below a heading starts belowHeading under it.
		float currentY = boxHeight - topPadding;

		// "Card" heading
		SchnopsnLabel lblCardType = gameDelegate.getAssetManager().getBigLabel(Globals.C_BROWN);
		lblCardType.setText(TranslationManager.translate("optionType"));
		lblCardType.fontScaleWithRatio(labelRatio);
		lblCardType.setPosition(contentCenterX, currentY, Align.top);
		addActor(lblCardType);
		currentY -= lblCardType.getHeight() + belowHeading;

		// Card type buttons: 2 rows of 3
		float cardButtonsStartY = currentY;
		for (int i = 0; i < 6; i++) {
			// Index i maps to row i / 3 and column i % 3, so index 4 sits in row 1, column 1. The
			// button index must match CARD_TYPE_UP and the values returned by
			// getCardTypeIndexFromPrefs.
			int row = i / 3;
			int col = i % 3;

			Button btn = getAssetManager().getBigTextButton("",
					CARD_TYPE_UP[i], CARD_TYPE_DOWN[i], CARD_TYPE_DOWN[i]);

			btn.setProgrammaticChangeEvents(true);

			btn.setSize(buttonWidth, buttonHeight);
			float x = leftX + col * (buttonWidth + buttonPadding);
			float y = cardButtonsStartY - row * (buttonHeight + buttonRowGap);
			btn.setPosition(x, y, Align.topLeft);

			final int index = i;

			btn.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					selectCardType(index);
				}
			});
			cardTypeButtons.add(btn);
			addActor(btn);
		}

		// This drops two button heights plus the single row gap between them, then the section
		// gap.
		currentY = cardButtonsStartY - 2 * buttonHeight - 1 * buttonRowGap - betweenSection;

		// Background heading
		SchnopsnLabel lblBackground = gameDelegate.getAssetManager().getBigLabel(Globals.C_BROWN);
		lblBackground.setText(TranslationManager.translate("optionBack"));
		lblBackground.fontScaleWithRatio(labelRatio);
		lblBackground.setPosition(contentCenterX, currentY, Align.top);
		addActor(lblBackground);
		currentY -= lblBackground.getHeight() + belowHeading;
		float backgroundButtonsStartY = currentY;

		// The button index equals the Background index and the BACKGROUND_UP order.
		for (int i = 0; i < 5; i++) { // 5 background options: WOOD, CLASSIC, STONE, GREEN, CUSTOM
			Button btn;
			if (i < 4) {
				// First 4 backgrounds in the 2×3 grid (positions 0-3)
				int row = i / 3;
				int col = i % 3;
				btn = getAssetManager().getBigTextButton("",
						BACKGROUND_UP[i], BACKGROUND_DOWN[i], BACKGROUND_DOWN[i]);

				btn.setProgrammaticChangeEvents(true);
				btn.setSize(buttonWidth, buttonHeight);

				float x = leftX + col * (buttonWidth + buttonPadding);
				float y = backgroundButtonsStartY - row * (buttonHeight + buttonRowGap);
				btn.setPosition(x, y, Align.topLeft);

				final int index = i;
				btn.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						selectBackground(index);
					}
				});
			} else {
				// Last background option (CUSTOM) in row 2, column 1
				btn = getAssetManager().getBigTextButton("",
						BACKGROUND_UP[i], BACKGROUND_DOWN[i], BACKGROUND_DOWN[i]);

				btn.setProgrammaticChangeEvents(true);
				btn.setSize(buttonWidth, buttonHeight);

				// CUSTOM sits in row 1, column 1, next to index 3 in column 0; column 2 of that
				// row stays empty. Its click goes through the premium check instead of
				// selectBackground.
				float x = leftX + 1 * (buttonWidth + buttonPadding); // col = 1
				float y = backgroundButtonsStartY - 1 * (buttonHeight + buttonRowGap); // row = 1
				btn.setPosition(x, y, Align.topLeft);

				btn.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						selectCustomBackground();
					}
				});
			}

			backgroundButtons.add(btn);
			addActor(btn);
		}

		currentY = backgroundButtonsStartY - 2 * buttonHeight - 1 * buttonRowGap - betweenSection;

		// Card sort order heading and row
		lblCardSort.setPosition(contentCenterX, currentY, Align.top);
		addActor(lblCardSort);
		currentY -= lblCardSort.getHeight() + belowHeading;

		float sortRowStartX = leftX;
		for (int i = 0; i < cardSortButtons.size(); i++) {
			Button btn = cardSortButtons.get(i);
			btn.setSize(sortButtonWidth, sortButtonHeight);
			btn.setPosition(sortRowStartX + i * (sortButtonWidth + buttonPadding), currentY, Align.topLeft);
			addActor(btn);
		}
		currentY -= sortButtonHeight;

		// Bottom edge: Decline + Accept as a group, centered in the button section
		float buttonGap = buttonPadding;
		SchnopsnLog.i("CardsAndTablePopup: clearance between sort row and accept row = " + (currentY - (bottomPadding + acceptDeclineHeight)) + " (target >= " + belowCardSort + ")");
		float totalButtonsWidth = declineButton.getWidth() + buttonGap + acceptButton.getWidth();
		float buttonsStartX = buttonSectionStartX + (buttonSectionWidth - totalButtonsWidth) / 2f;

		declineButton.setPosition(buttonsStartX, bottomPadding, Align.bottomLeft);
		declineButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				triggerDecline();
			}
		});
		addActor(declineButton);

		acceptButton.setPosition(buttonsStartX + declineButton.getWidth() + buttonGap, bottomPadding, Align.bottomLeft);
		acceptButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				triggerAccept();
			}
		});
		addActor(acceptButton);
	}

	private void selectCardType(int index) {
		tempCardTypeIndex = index;
		// Update button states
		for (int i = 0; i < cardTypeButtons.size(); i++) {
			cardTypeButtons.get(i).setChecked(i == index);
		}
		updateCardPreview(index);
	}

	/**
	 * Select the card-sort order of the preview hand: 0 = classic, 1 = alternating.
	 */
	private void selectCardSort(int cardSortOrder) {
		tempCardSortOrder = cardSortOrder;
		for (int i = 0; i < cardSortButtons.size(); i++) {
			boolean isAlternate = i == 1;
			cardSortButtons.get(i).setChecked(isAlternate == (cardSortOrder == 1));
		}
		playerCardOrder = sortedPlayerOrder(cardSortOrder);
		applyPlayerHandOrder(tempCardTypeIndex >= 0 ? tempCardTypeIndex : 0);
	}

	/** Re-assigns the player hand displayed faces to the new sort order (no actors recreated, so the cards stay put). */
	private void applyPlayerHandOrder(int deckTypeIndex) {
		// The actors keep their positions; slot i only gets the face of
		// PLAYER_CARDS[playerCardOrder[i]]. A null drawable leaves the old face on that slot.
		for (int i = 0; i < playerCards.size() && i < playerCardOrder.length; i++) {
			int suit = PLAYER_CARDS[playerCardOrder[i]][0];
			int rank = PLAYER_CARDS[playerCardOrder[i]][1];
			Drawable drawable = getAssetManager().getCardDrawableForDeckType(
					"card/cards/" + suit + "/" + rank, deckTypeIndex);
			if (drawable != null) {
				playerCards.get(i).setDrawable(drawable);
			}
		}
	}

	/**
	 * PLAYER_CARDS indices in display order, using CardActorComparator's suit-order tables.
	 */
	private static int[] sortedPlayerOrder(int cardSortOrder) {
		// Any order value other than 1 uses the classic table.
		int[] suitOrder = cardSortOrder == 1 ? CardActorComparator.SUIT_ORDER_ALTERNATE
				: CardActorComparator.SUIT_ORDER_CLASSIC;
		int[] order = new int[PLAYER_CARDS.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Insertion sort
		for (int i = 1; i < order.length; i++) {
			// This is an insertion sort with a strict comesAfter, so cards that compare equal keep
			// their PLAYER_CARDS order.
			int v = order[i];
			int j = i - 1;
			while (j >= 0 && comesAfter(order[j], v, suitOrder)) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = v;
		}
		return order;
	}

	/** Returns true if card a has to be placed after card b. */
	private static boolean comesAfter(int a, int b, int[] suitOrder) {
		int[] card0 = PLAYER_CARDS[a];
		int[] card1 = PLAYER_CARDS[b];
		// Within one suit, the card with the smaller rank index goes after. So {2, 3} is shown
		// before {2, 2}.
		if (card0[0] == card1[0]) {
			// Same suit: higher rank index first (identical in both modes)
			return card0[1] < card1[1];
		}
		// Different suits: order by position in the suit table.
		return suitPositionIn(suitOrder, card0[0]) > suitPositionIn(suitOrder, card1[0]);
	}

	/** Position of the suit in the table; suits missing from it fall back to their own value. */
	private static int suitPositionIn(int[] suitOrder, int suit) {
		for (int position = 0; position < suitOrder.length; position++) {
			if (suitOrder[position] == suit) {
				return position;
			}
		}
		// A suit missing from the table is ranked by its own value, which can tie with a listed
		// suit's position.
		return suit;
	}
	
	/**
	 * Sets up the card preview area on the left side.
	 * Scales card size so the group fits the given preview width.
	 * @param cardPreviewWidth Width available for the card preview (WORLD units)
	 */
	private void setupCardPreview(float cardPreviewWidth) {
		// Adaptive scaling: card size follows the preview width relative to a reference ratio
		float baselinePreviewRatio = 0.7326f;
		float currentPreviewRatio = cardPreviewWidth / Globals.WORLD_WIDTH;
		// Example: a preview at 0.6 of the world width gives 0.6 / 0.7326 ≈ 0.82, so cards are
		// drawn at 82% of the base scale.
		float scaleMultiplier = currentPreviewRatio / baselinePreviewRatio;
		
		// Apply scale to card size; base card scale increased by 4%
		float baseCardScale = Globals.getCardScale() * 1.04f;
		float cardScale = baseCardScale * scaleMultiplier;
		
		SchnopsnLog.i("CardsAndTablePopup: Card scale adaptive - baseline ratio: " + baselinePreviewRatio + ", current ratio: " + currentPreviewRatio + ", scale multiplier: " + scaleMultiplier + ", final cardScale: " + cardScale);

		int defaultDeckTypeIndex = 0;
		// card/cards/back exists in all deck types, so use it to get standard card dimensions
		Image referenceCard = getAssetManager().getCardImageForDeckType("card/cards/back", defaultDeckTypeIndex, cardScale);
		float cardWidth = referenceCard.getWidth();
		float cardHeight = referenceCard.getHeight();

		// Fixed card overlap (left to right)
		float cardPad = -20f * cardScale;

		float pad = 8f;

		float availableWidth = cardPreviewWidth;

		// Player's hand at the bottom edge
		float playerHandY = pad;
		float playerHandStartX = pad;
		for (int i = 0; i < PLAYER_CARDS.length; i++) {
			int suit = PLAYER_CARDS[playerCardOrder[i]][0];
			int rank = PLAYER_CARDS[playerCardOrder[i]][1];
			Image card = getAssetManager().getCardImageForDeckType("card/cards/" + suit + "/" + rank, defaultDeckTypeIndex, cardScale);
			// The negative cardPad makes the cards overlap: each card starts cardWidth - 20 *
			// cardScale after the previous one.
			float x = playerHandStartX + i * (cardWidth + cardPad);
			card.setPosition(x, playerHandY);
			addActor(card);
			playerCards.add(card);
		}

		// Opponent's hand at the top edge, only partly visible
		float visiblePortion = 0.27f;
		// Only 27% of the card height lies below the top edge; the rest is outside the popup.
		float opponentHandY = Globals.WORLD_EXTENDED_HEIGHT - cardHeight * visiblePortion;
		float opponentHandRightX = pad + cardWidth * 1.8f;

		for (int i = 0; i < OPPONENT_CARDS.length; i++) {
			// Hide opponent's actual cards - show card backs instead
			Image card = getAssetManager().getCardImageForDeckType("card/cards/back", defaultDeckTypeIndex, cardScale);
			float x = opponentHandRightX + i * (cardWidth + cardPad);
			card.setPosition(x, opponentHandY);
			addActor(card);
			opponentCards.add(card);
		}

		// Trump card with the face-down deck stacked on top of it
		float trumpCardX = availableWidth + cardWidth * 0.7f;
		float trumpCardY = Globals.WORLD_EXTENDED_HEIGHT / 2f + cardHeight * 0.5f;
		float stackCardOffset = 4f; // Small offset per card in stack
		int deckCards = 5;

		// Trump card (face up, rotated) - positioned first
		int trumpSuit = PLAYED_CARDS[0][0];
		int trumpRank = PLAYED_CARDS[0][1];
		Image trumpCard = getAssetManager().getCardImageForDeckType("card/cards/" + trumpSuit + "/" + trumpRank, defaultDeckTypeIndex, cardScale);
		// Set rotation origin to center before rotating
		trumpCard.setOrigin(cardWidth / 2, cardHeight / 2);
		trumpCard.setRotation(90f);
		float trumpX = trumpCardX - cardWidth * 1.12f; // Offset left to account for rotation width expanding
		float trumpY = trumpCardY;
		trumpCard.setPosition(trumpX, trumpY, Align.center);
		addActor(trumpCard);
		playedCards.add(trumpCard);

		// Deck (5 cards, face down) - slightly offset per card (no rotation)
		for (int i = 0; i < deckCards; i++) {
			Image deckCard = getAssetManager().getCardImageForDeckType("card/cards/back", defaultDeckTypeIndex, cardScale); // Face down
			float offsetX = i * stackCardOffset;
			float offsetY = i * stackCardOffset;
			deckCard.setPosition(trumpCardX + offsetX, trumpCardY + offsetY, Align.right);
			addActor(deckCard);
			playedCards.add(deckCard); // Track for updating texture
		}

		// Won cards: top-left corner, slightly stacked
		float wonCardX = pad + cardWidth * 0.5f;
		float wonCardY = Globals.WORLD_EXTENDED_HEIGHT - pad - cardHeight * 0.4f;
		float wonCardOffset = 4f;
		int wonCards = 2;

		Image jackOfSpadesCard = getAssetManager().getCardImageForDeckType("card/cards/2/4", defaultDeckTypeIndex, cardScale);
		jackOfSpadesCard.setOrigin(cardWidth / 2, cardHeight / 2);
		jackOfSpadesCard.setRotation(-90f);
		float cardJackX = wonCardX + cardWidth * 0.5f;
		float cardJackY = wonCardY + cardHeight * 0.18f;
		jackOfSpadesCard.setPosition(cardJackX, cardJackY, Align.center);
		addActor(jackOfSpadesCard);
		playedCards.add(jackOfSpadesCard);

		Image queenOfHeartsCard = getAssetManager().getCardImageForDeckType("card/cards/0/3", defaultDeckTypeIndex, cardScale);
		queenOfHeartsCard.setOrigin(cardWidth / 2, cardHeight / 2);
		queenOfHeartsCard.setRotation(-150f);
		float cardQueenX = wonCardX + cardWidth * 0.23f;
		float cardQueenY = wonCardY - cardHeight * 0.07f;
		queenOfHeartsCard.setPosition(cardQueenX, cardQueenY, Align.center);
		addActor(queenOfHeartsCard);
		playedCards.add(queenOfHeartsCard);

		for (int i = 0; i < wonCards; i++) {
			Image wonCard = getAssetManager().getCardImageForDeckType("card/cards/back", defaultDeckTypeIndex, cardScale);
			float offsetX = i * wonCardOffset;
			float offsetY = i * wonCardOffset;
			wonCard.setPosition(wonCardX - offsetX, wonCardY + offsetY, Align.center);
			addActor(wonCard);
			playedCards.add(wonCard);
		}

		// Two face-up cards in the bottom-right corner of the preview
		float lastTrickCardX = availableWidth;
		float lastTrickCardY = pad + cardHeight * 0.5f;

		Image kingOfDiamondsCard = getAssetManager().getCardImageForDeckType("card/cards/1/2", defaultDeckTypeIndex, cardScale);
		kingOfDiamondsCard.setOrigin(cardWidth / 2, cardHeight / 2);
		kingOfDiamondsCard.setRotation(90f);
		float cardKingX = lastTrickCardX - cardWidth * 0.5f;
		float cardKingY = lastTrickCardY - cardHeight * 0.18f;
		kingOfDiamondsCard.setPosition(cardKingX, cardKingY, Align.center);
		addActor(kingOfDiamondsCard);
		playedCards.add(kingOfDiamondsCard);

		Image aceOfClubsCard = getAssetManager().getCardImageForDeckType("card/cards/3/0", defaultDeckTypeIndex, cardScale);
		aceOfClubsCard.setOrigin(cardWidth / 2, cardHeight / 2);
		aceOfClubsCard.setRotation(30f);
		float cardAceX = lastTrickCardX - cardWidth * 0.23f;
		float cardAceY = lastTrickCardY + cardHeight * 0.07f;
		aceOfClubsCard.setPosition(cardAceX, cardAceY, Align.center);
		addActor(aceOfClubsCard);
		playedCards.add(aceOfClubsCard);
	}
	
	/**
	 * Updates the card preview when card type changes
	 * @param deckTypeIndex The selected deck type index (0-5)
	 */
	private void updateCardPreview(int deckTypeIndex) {
		applyPlayerHandOrder(deckTypeIndex);

		// Update opponent's cards (backs only)
		for (int i = 0; i < opponentCards.size(); i++) {
			Drawable drawable = getAssetManager().getCardDrawableForDeckType("card/cards/back", deckTypeIndex);
			if (drawable != null) {
				opponentCards.get(i).setDrawable(drawable);
			}
		}

		// Played cards: trump card, 5 deck cards, jack + queen, 2 won cards, king + ace
		int deckCards = 5;

		// Update trump card and deck cards (face down - use back)
		int trumpSuit = PLAYED_CARDS[0][0];
		int trumpRank = PLAYED_CARDS[0][1];
		Drawable trumpDrawable = getAssetManager().getCardDrawableForDeckType("card/cards/" + trumpSuit + "/" + trumpRank, deckTypeIndex);
		if (trumpDrawable != null) {
			playedCards.get(0).setDrawable(trumpDrawable);
		}
		Drawable deckCardDrawable = getAssetManager().getCardDrawableForDeckType("card/cards/back", deckTypeIndex);
		if (deckCardDrawable != null) {
			for (int i = 1; i <= deckCards; i++) {
				playedCards.get(i).setDrawable(deckCardDrawable);
			}
		}

		// Update trick cards
		Drawable jackOfSpades = getAssetManager().getCardDrawableForDeckType("card/cards/2/4", deckTypeIndex);
		if (jackOfSpades != null) {
			playedCards.get(deckCards + 1).setDrawable(jackOfSpades);
		}

		Drawable queenOfHearts = getAssetManager().getCardDrawableForDeckType("card/cards/0/3", deckTypeIndex);
		if (queenOfHearts != null) {
			playedCards.get(deckCards + 2).setDrawable(queenOfHearts);
		}

		// Update won cards (face down - use back)
		int wonCards = 2;
		for (int i = 0; i < wonCards; i++) {
			playedCards.get(deckCards + 3 + i).setDrawable(deckCardDrawable);
		}

		// Update bottom-right cards
		Drawable kingOfDiamonds = getAssetManager().getCardDrawableForDeckType("card/cards/1/2", deckTypeIndex);
		if (kingOfDiamonds != null) {
			playedCards.get(deckCards + 5).setDrawable(kingOfDiamonds);
		}

		Drawable aceOfClubs = getAssetManager().getCardDrawableForDeckType("card/cards/3/0", deckTypeIndex);
		if (aceOfClubs != null) {
			playedCards.get(deckCards + 6).setDrawable(aceOfClubs);
		}
	}
	
	private void selectBackground(int index) {
		tempBackgroundIndex = index;
		// Update button states
		for (int i = 0; i < backgroundButtons.size(); i++) {
			backgroundButtons.get(i).setChecked(i == index);
		}
		updateBackgroundImage(index);
	}

	private void selectCustomBackground() {
		long daysRemaining = SchnopsnSettingsData.getInstance().getPremiumDaysRemaining();

		// Negative remaining days means no premium, so the picker is not opened.
		if(daysRemaining < 0) {
			// Cannot select custom background if not premium
			showCustomBackgroundPremiumBox();
			return;
		}

		// Open gallery/photo picker for library image
		openGalleryPicker();
	}

	/**
	 * Open gallery/photo picker
	 */
	private void openGalleryPicker() {
		PhotoListener photoListener = new PhotoListener() {
			@Override
			public void receivedPng(byte[] data) {
				SchnopsnLog.v("CardsAndTablePopup: PhotoListener callback received. Data: " + (data != null ? data.length + " bytes" : "null"));

				// The photo callback may arrive off the render thread; postRunnable moves the
				// scene-graph work onto it. Null or empty data is dropped there.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if (data != null && data.length > 0) {
							handleCustomBackgroundSelected(data);
						} else {
							SchnopsnLog.v("CardsAndTablePopup: Image data is null or empty");
						}
					}
				});
			}
		};
		gameDelegate.getGameListener().requestPhoto(photoListener, GameListener.PHOTO_OPTION.LIBRARY_FULLRES);
	}
	
	/**
	 * Handle custom background selection and open BackgroundImageCropBox
	 */
	private void handleCustomBackgroundSelected(byte[] imageBytes) {
		SchnopsnLog.i("CardsAndTablePopup: handleCustomBackgroundSelected with " + (imageBytes != null ? imageBytes.length + " bytes" : "null"));

		// Create or reuse BackgroundImageCropBox
		if (backgroundCropBox == null) {
			backgroundCropBox = new BackgroundImageCropBox(gameDelegate, new BackgroundImageCropBox.BackgroundCropListener() {
				@Override
				public void onBackgroundCropped(byte[] croppedBytes) {
					SchnopsnLog.i("CardsAndTablePopup: onBackgroundCropped received " + (croppedBytes != null ? croppedBytes.length + " bytes" : "null"));

					if (croppedBytes != null && croppedBytes.length != 0) {
						SchnopsnLog.i("CardsAndTablePopup: Saving custom background file...");
						SchnopsnSettingsData.saveCustomBackground(croppedBytes);

						// Update UI
						tempBackgroundIndex = 4; // CUSTOM is index 4
						SchnopsnLog.i("CardsAndTablePopup: tempBackgroundIndex set to 4 (CUSTOM)");

						// Update button states
						for (int i = 0; i < backgroundButtons.size(); i++) {
							backgroundButtons.get(i).setChecked(i == 4);
						}

						// Update background preview
						updateBackgroundImage(4);

						SchnopsnLog.i("CardsAndTablePopup: UI updated to show custom background preview");

						// Remove BackgroundImageCropBox
						if (backgroundCropBox != null) {
							backgroundCropBox.remove();
							backgroundCropBox = null;
						}
					} else {
						SchnopsnLog.iStrange("CardsAndTablePopup: Cropped bytes are null or empty!");
						// Remove BackgroundImageCropBox even if cropping failed
						if (backgroundCropBox != null) {
							backgroundCropBox.remove();
							backgroundCropBox = null;
						}
					}
				}

				@Override
				public void onCancel() {
					SchnopsnLog.i("CardsAndTablePopup: onCancel - removing crop box");
					// Remove BackgroundImageCropBox if user cancels
					if (backgroundCropBox != null) {
						backgroundCropBox.remove();
						backgroundCropBox = null;
					}
				}
			});
			addActor(backgroundCropBox);
		}

		// Set the image and show the dialog
		backgroundCropBox.setImage(imageBytes);

		// Pass on the selected card type index
		if (tempCardTypeIndex >= 0) {
			backgroundCropBox.setCardTypeIndex(tempCardTypeIndex);
			SchnopsnLog.i("CardsAndTablePopup: Set card type index to " + tempCardTypeIndex + " (current selection)");
		}

		backgroundCropBox.fadeIn();
		backgroundCropBox.toFront();
		SchnopsnLog.i("CardsAndTablePopup: BackgroundImageCropBox shown");
	}
	
	/**
	 * Updates the background image when background selection changes
	 */
	private void updateBackgroundImage(int backgroundIndex) {
		// A temporary Image is built only to borrow its drawable. backgroundImage keeps its size,
		// position and z-order.
		if (backgroundImage != null) {
			// Create a new image with the preview asset and copy its drawable
			Image newBg = getBackgroundImageForIndex(backgroundIndex);
			// Replace the drawable, keeping size and position
			backgroundImage.setDrawable(newBg.getDrawable());
		}
	}
	
	/**
	 * Helper to get background image for a given index
	 */
	private Image getBackgroundImageForIndex(int index) {
		Background bg = Background.fromIndex(index);
		String backgroundKey;
		if (bg == Background.WOOD) {
			backgroundKey = "WOOD";
		} else if (bg == Background.GREEN) {
			backgroundKey = "GREEN";
		} else if (bg == Background.CLASSIC) {
			backgroundKey = "CLASSIC";
		} else if (bg == Background.CUSTOM) {
			backgroundKey = "CUSTOM";
		} else {
			// Only STONE reaches this branch, because fromIndex already maps unknown indices to
			// WOOD.
			backgroundKey = "STONE"; // Default
		}

		return getAssetManager().getBackgroundTexturePreview(backgroundKey);
	}
	
	/**
	 * Sets the selected indices and updates the UI
	 */
	public void setSelectedIndices(int cardTypeIndex, int backgroundIndex) {
		tempCardTypeIndex = cardTypeIndex;
		tempBackgroundIndex = backgroundIndex;

		// Update button states
		for (int i = 0; i < cardTypeButtons.size(); i++) {
			cardTypeButtons.get(i).setChecked(i == cardTypeIndex);
		}
		// Update preview
		updateCardPreview(cardTypeIndex);

		// selectBackground sets tempBackgroundIndex again and updates both the buttons and the
		// background image.
		selectBackground(backgroundIndex);
	}
	
	public int getSelectedCardTypeIndex() {
		return tempCardTypeIndex;
	}
	
	public int getSelectedBackgroundIndex() {
		return tempBackgroundIndex;
	}
	
	public void setListener(CardsAndTableListener listener) {
		this.listener = listener;
	}

	public void setMenuScreenDelegate(MenuScreenDelegate menuScreenDelegate) {
		this.menuScreenDelegate = menuScreenDelegate;
	}

	private void triggerAccept() {
		SchnopsnLog.i("CardsAndTablePopup: accept clicked");

		// Snapshot live prefs so we can log what actually changed.
		SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();
		String prevDeck = prefs.getDeckType();
		String prevBg = prefs.getBkgnd();
		int prevSort = prefs.getCardSortOrder();

		// Card sort order is stored in the preferences directly.
		if(prevSort != tempCardSortOrder) {
			// The sort order is written and saved here; deck and background are stored only
			// through the listener.
			prefs.setCardSortOrder(tempCardSortOrder);
			prefs.savePreferences();
		}

		// Deck and background reach the listener only once both have a selection. A popup never
		// given indices accepts only the sort order.
		if(listener != null && tempCardTypeIndex >= 0 && tempBackgroundIndex >= 0) {
			listener.onAccept(tempCardTypeIndex, tempBackgroundIndex);
		}

		// Log only if values changed
		try {
			JSONObject changes = new JSONObject();
			boolean changed = false;

			// The values are read back after onAccept, so the event reflects what the listener
			// actually stored. Any failure while building the event is swallowed, so fadeOut still
			// runs.
			String newDeck = prefs.getDeckType();
			// This comparison handles null: a change from null to a value counts as a change.
			if(prevDeck == null ? newDeck != null : !prevDeck.equals(newDeck)) {
				changes.put("deckTypeFrom", prevDeck);
				changes.put("deckTypeTo", newDeck);
				changed = true;
			}

			String newBg = prefs.getBkgnd();
			if(prevBg == null ? newBg != null : !prevBg.equals(newBg)) {
				changes.put("backgroundFrom", prevBg);
				changes.put("backgroundTo", newBg);
				changed = true;
			}

			int newSort = prefs.getCardSortOrder();
			if(prevSort != newSort) {
				changes.put("cardSortOrderFrom", prevSort == 1 ? "alternating" : "classic");
				changes.put("cardSortOrderTo", newSort == 1 ? "alternating" : "classic");
				changed = true;
			}

			if(changed) {
				SchnopsnLog.event("CARD_OPTIONS_CHANGE", changes);
			}
		} catch(Throwable ignored) {
		}

		fadeOut();
	}

	private void triggerDecline() {
		SchnopsnLog.i("CardsAndTablePopup: decline clicked");

		if(listener != null) {
			listener.onDecline();
		}

		fadeOut();
	}
	
	/**
	 * Show premium box for custom background feature.
	 */
	private void showCustomBackgroundPremiumBox() {
		// Without a delegate the premium gate cannot open, so the click only logs an error.
		if(menuScreenDelegate == null) {
			SchnopsnLog.e("CardsAndTablePopup: menuScreenDelegate is null, cannot show premium box");
			return;
		}

		PremiumGateBox.show(gameDelegate, this, menuScreenDelegate,
				"custombackground", "premiumFeatureBackground", null);
	}

	@Override
	public void fadeOut() {
		super.fadeOut();
		// Release preview texture assets once the fade-out has finished.
		addAction(Actions.delay(Globals.boxFadeOutTime + 0.3f, Actions.run(new Runnable() {
			@Override
			public void run() {
				// If the popup was shown again before the delay ran out, the previews are still in
				// use and are kept.
				if(!isVisible()) {
					getAssetManager().releasePreviewAssets(deckTypeAtOpen, backgroundAtOpen);
				}
			}
		})));
	}

	/** Deck type and background at the time the popup was opened — their previews are released on fade-out. */
	private String deckTypeAtOpen;
	private String backgroundAtOpen;

	@Override
	public void fadeIn() {
		// Refresh previews from current settings every time the popup is opened
		SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();
		// These are captured at open so that fadeOut releases the previews of the settings as they
		// were then, even if accept changed the preferences.
		deckTypeAtOpen = prefs.getDeckType();
		backgroundAtOpen = prefs.getBkgnd();
		int cardIndex = getCardTypeIndexFromPrefs(prefs);
		int bgIndex = getBackgroundIndexFromPrefs(prefs);
		// The sort is applied first, so its redraw still uses the previously selected deck.
		// setSelectedIndices then redraws the whole preview with the deck from the preferences.
		selectCardSort(prefs.getCardSortOrder());
		setSelectedIndices(cardIndex, bgIndex);
		super.fadeIn();
	}

	private int getCardTypeIndexFromPrefs(SchnopsnSettingsData prefs) {
		String deckType = prefs.getDeckType();
		if("DECKTYPE_DD".equals(deckType)) return 0;
		if("DECKTYPE_FR2".equals(deckType)) return 2;
		if("DECKTYPE_MIX".equals(deckType)) return 3;
		if("DECKTYPE_DDOLD".equals(deckType)) return 4;
		if("DECKTYPE_MODERN".equals(deckType)) return 5;
		// Any deck type not listed above, including null, maps to index 1.
		return 1;
	}

	private int getBackgroundIndexFromPrefs(SchnopsnSettingsData prefs) {
		String bgType = prefs.getBkgnd();
		// If custom background was selected but file is missing, fall back to default
		if("CUSTOM".equals(bgType) && !SchnopsnSettingsData.hasCustomBackground()) {
			SchnopsnLog.iStrange("CardsAndTablePopup: Custom background selected but file missing, falling back to WOOD");
			return Background.WOOD.getIndex();
		}
		Background bg = Background.fromType(bgType);
		return bg.getIndex();
	}

	/**
	 * The indices must match the button order in setupLayout and the five entries of
	 * BACKGROUND_UP.
	 */
	enum Background {
		WOOD(0, "WOOD"),
		CLASSIC(1, "CLASSIC"),
		STONE(2, "STONE"),
		GREEN(3, "GREEN"),
		CUSTOM(4, "CUSTOM");

		private final int index;
		private final String type;

		Background(int index, String type) {
			this.index = index;
			this.type = type;
		}

		public static Background fromType(String type) {
			if (WOOD.getType().contentEquals(type)) return WOOD;
			if (CLASSIC.getType().contentEquals(type)) return CLASSIC;
			if (STONE.getType().contentEquals(type)) return STONE;
			if (GREEN.getType().contentEquals(type)) return GREEN;
			if (CUSTOM.getType().contentEquals(type)) return CUSTOM;
			SchnopsnLog.e("Unknown Background type=" + type);
			// Unknown names are logged and mapped to WOOD.
			return WOOD;
		}
		public static Background fromIndex(int index) {
			if (WOOD.getIndex() == index) return WOOD;

			if (CLASSIC.getIndex() == index) return CLASSIC;

			if (STONE.getIndex() == index) return STONE;

			if (GREEN.getIndex() == index) return GREEN;

			if (CUSTOM.getIndex() == index) return CUSTOM;
			// Unknown indices are logged and mapped to WOOD.
			SchnopsnLog.e("Unknown Background index=" + index);
			return WOOD;
		}

		int getIndex() {return index;}

		public String getType() {
			return type;
		}
	}

	public interface CardsAndTableListener {
		void onAccept(int cardTypeIndex, int backgroundIndex);
		void onDecline();
	}
}

/*
 * Builds and runs the settings screen: four scrollable pages (two game pages, privacy, online
 * profile), switched by a tab bar, where each row pairs a label with a control and an info button.
 * The constructor builds all pages, then fills them from the SchnopsnSettingsData singleton
 * through loadSettings, then wires dialogs, listeners and the four profile-completeness
 * checkboxes. Leaving goes through fadeOut. It validates with isInputCorrect, writes every control
 * back in saveSettings, relogs the MessageManager unless a user deletion is running, and switches
 * to a new HomeScreen. Edits on the profile page feed updateAllCheckBoxes, which shows the bonus
 * credits only when all checks pass. The init methods must run before loadSettings and the
 * checkbox setup, because both read the controls they create.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PhotoListener;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.NativePickerManagerDelegate;
import com.galmemex.schnopsn.utility.PickerManagerListener;
import com.galmemex.schnopsn.utility.ProfileImageCache;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.data.Country;
import com.galmemex.schnopsn.utility.data.Gender;
import com.galmemex.schnopsn.utility.data.State;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SettingsScreenActor extends Info {

	/**
	 * Number of game speed buttons, labelled "1" to "5". saveSettings stores the selected index
	 * plus one and loadSettings selects the stored speed minus one, so a stored speed of 3 selects
	 * button index 2.
	 */
	private final int MAX_SPEED_OPTIONS = 5;

	/**
	 * The four completeness boxes on the online page, walked by updateAllCheckBoxes. The list
	 * stays null until the end of the constructor, so the earlier calls reached through
	 * loadSettings and showPage return at once.
	 */
	private final LinkedList<CheckBox> checkBoxes;
	private final YesBox yesBox;
	private final SchnopsnLabel title;
	private final Login login;
	private final PasswordChangeBox passwordChangeBox;
	/**
	 * Layout metrics shared by every page builder, so they are assigned before any page is built.
	 * pad and gapy come from the exit button paddings, labelwi is 570, labelhe is the height of a
	 * standard button, and textfieldwi is 700. pageHeight is the title's Y, so every scroll pane
	 * fills the area below the title.
	 */
	private final float pageHeight, pad, gapy, labelwi, labelhe, textfieldwi;
	/**
	 * Flag badges placed next to the country and state fields; their drawables and visibility are
	 * replaced by updateCountryStateFlags whenever the country or state text changes.
	 */
	private final Image countryFlag, stateFlag;
	private final YesBox infoBox;
	/**
	 * Keys handed to each CheckBox and read back through getKey in updateAllCheckBoxes to choose
	 * which rule checks that box.
	 */
	private final int NAME_CHECK = 0;
	private final int BIRTH_CHECK = 1;
	private final int STATE_CHECK = 2;
	private final int COUNTRY_CHECK = 3;
	/**
	 * Bonus hint shown only while every checkbox is checked and the online page is active; the
	 * version label is hidden whenever this is visible, since both share the top-right area.
	 */
	private final CreditLabel bonusCredits;

	/**
	 * Language codes in the same order as the buttons of barLanguage. saveSettings maps the
	 * selected index into this list, and loadSettings selects the position whose code equals the
	 * current TranslationManager language.
	 */
	List<String> languages = new ArrayList<>();

	private final LoginDesktop loginDesktop;
	private final LoginAccountCode loginAccountCode;
	private SchnopsnActor pageGame;
	private SchnopsnActor pageGame2;
	private SchnopsnActor pageOnline;
	private SchnopsnActor pagePrivacy;
	private SchnopsnScrollPane scrollPageGame;
	private SchnopsnScrollPane scrollPageGame2;
	private SchnopsnScrollPane scrollPageOnline;
	private SchnopsnScrollPane scrollPagePrivacy;
	private ButtonBar barCountDir, barGameSpeed, barLanguage;
	private Image imgCardTypeDisplay, imgBackgroundDisplay, imgCardTypeDisplayBg, imgBackgroundDisplayBg;
	private Button btnOpenCardsAndTable;
	private CardsAndTablePopup cardsAndTablePopup;
	/**
	 * On/off rows, read in saveSettings and set in loadSettings. barExtStats is only created when
	 * extended stats are available, which is why both methods null-check it.
	 */
	private OnOffButtonBar barMusic, barFullscreen, barSounds, barChat,
			barVibrate, barBummerls, barTurncard, barChallenge, barDailyChallenge, barAutoAnnounce,
			barSaveGameState, barShowEmojis, barShowRestCards, barShowMessages,
			barAutoSwitch, barDoubleTap, barSendMail, barReplays, barGameHistory, barExtStats, barTeamInvites, barLocationSharing, barDoubleStake;
	private OnOffButtonBar barMessageImages;
	private SchnopsnTextfield txtName, txtEmail, txtBirthdate, txtCountry, txtState;
	private SchnopsnLabel lblState, lblStateTouch;
	private SchnopsnLabel lblUserId;
	private ButtonBar barGender;
	private ProfileImage imgProfile;
	private YesNoBox deleteImageBox;
	private ProfileImageChooserBox profileImageChooserBox;
	private ProfileImageCropBox profileImageCropBox;
	private Button nativeButton;
	private Button changeUserButton;
	/**
	 * True only for the duration of the fadeOutSettings call inside deleteUserFinally, so that
	 * fadeOut skips the MessageManager relogin for a user who is being deleted.
	 */
	private boolean userDeleted;
	private Button userDeleteButton;
	private SchnopsnLabel lblUserDelete;
	private UserDeleteCodeBox userDeleteCodeBox;
	private Button passwordChangeButton;
	private Button bummerlResetButton;
	private ResetBummerlBox resetBummerlBox;
	/**
	 * Tap counter shared by the three dev-mode targets; each target opens the debug box on its own
	 * modulus of the shared count.
	 */
	private int nameClick = 0;
	/**
	 * The page currently shown; updateAllCheckBoxes reads it so the bonus hint only appears on the
	 * online page.
	 */
	private Page pageKey = Page.Online;
	private final SchnopsnLabel version;
	private final SchnopsnLabel uid;
	private SchnopsnLabel accountCodeValueLabel;

	/**
	 * Builds the whole screen. The order is: tabs and metrics, dialogs, the four pages,
	 * loadSettings, showing the first page, listeners on buttons created by the page builders, and
	 * finally the checkboxes. Listeners are attached after the pages exist because nativeButton,
	 * changeUserButton, passwordChangeButton and lblUserId are created inside initPageOnline.
	 */
	public SettingsScreenActor(final GameDelegate gameDelegate, final MenuScreenDelegate menuScreenDelegate){
		super(gameDelegate, null, menuScreenDelegate);

		// IMAGES
		languages.add("en");
		languages.add("de");
		languages.add("hu");
		languages.add("sl");
		languages.add("ro");
		languages.add("hr");
		languages.add("sk");
		// Initial flag images only; loadSettings ends in updateCountryStateFlags, which swaps in
		// the badges for the stored country and state.
		countryFlag = gameDelegate.getAssetManager().getImage("png/ui/badge/flags/at");
		stateFlag = gameDelegate.getAssetManager().getImage("png/ui/badge/flags/sb");

		// TITLE
		title = initMiddleHeaderLabel(TranslationManager.translate("gamesettings"));

		// TABBAR
		tabBar.addButton("png/ui/tab_gamesettings1_up", "png/ui/tab_gamesettings1_down", new TabBarListener() {
			@Override
			public void onTab() {
				showPage(Page.Game);
			}
		});
		tabBar.addButton("png/ui/tab_gamesettings2_up", "png/ui/tab_gamesettings2_down", new TabBarListener() {
			@Override
			public void onTab() {
				showPage(Page.Game2);
			}
		});
		tabBar.addButton("png/ui/tab_privacy_up", "png/ui/tab_privacy_down", new TabBarListener() {
			@Override
			public void onTab() {
				showPage(Page.Privacy);
			}
		});
		tabBar.addButton("png/ui/tab_usersettings_up", "png/ui/tab_usersettings_down", new TabBarListener() {
			@Override
			public void onTab() {
				showPage(Page.Online);
			}
		});

		// CALCULATIONS
		Button bt = gameDelegate.getAssetManager().getButton("png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
		// The button loaded just above is used only to read its height. That height becomes
		// labelhe, the row height on every page.
		pad = Globals.EXIT_PAD_X;
		gapy = Globals.EXIT_PAD_Y;
		labelwi = 570;
		labelhe = bt.getHeight();
		textfieldwi = 700;
		// Pages are sized to end at the title, so the scroll panes cover everything below the
		// header.
		pageHeight = title.getY();

		// LOGIN DIALOGS AND INFO BOXES
		loginDesktop  = new LoginDesktop(gameDelegate, 1400f, 800f, Align.center, true);
		alignToCenter(loginDesktop);
		addActor(loginDesktop);

		loginAccountCode = new LoginAccountCode(gameDelegate, 1400f, 800f, Align.center, true);
		alignToCenter(loginAccountCode);
		addActor(loginAccountCode);

		yesBox = new YesBox(gameDelegate);
		alignToCenter(yesBox);
		infoBox = new YesBox(gameDelegate, 1100f, 750f);
		alignToCenter(infoBox);

		// CARDS AND TABLE POPUP
		cardsAndTablePopup = new CardsAndTablePopup(gameDelegate);
		cardsAndTablePopup.setMenuScreenDelegate(menuScreenDelegate);
		alignToCenter(cardsAndTablePopup);
		// On accept, the chosen indices are written to preferences first and the preview images
		// are refreshed afterwards, so the preview reflects what was saved.
		cardsAndTablePopup.setListener(new CardsAndTablePopup.CardsAndTableListener() {
			@Override
			public void onAccept(int cardTypeIndex, int backgroundIndex) {
				saveCardsAndTableSettings(cardTypeIndex, backgroundIndex);
				updateCardsAndTableDisplay();
			}

			// Declining does nothing; the popup's selection is discarded and the stored deck and
			// background stay as they were.
			@Override
			public void onDecline() {
			}
		});

		// PAGES
		initScrollPageGame();
		initScrollPageGame2();
		initScrollPageOnline();
		initScrollPagePrivacy();

		// Pages are added before the dialogs so that the dialogs draw above page content and
		// receive touches first.
		addActor(scrollPageGame);
		addActor(scrollPageGame2);
		addActor(scrollPageOnline);
		addActor(scrollPagePrivacy);
		addActor(yesBox);
		addActor(infoBox);
		addActor(cardsAndTablePopup);
		addActor(loginDesktop);
		addActor(loginAccountCode);

		// SETTINGS
		loadSettings();

		showPage(Page.Game);

		// TABBAR
		final boolean showOnlyFirst = !SchnopsnSettingsData.getInstance().isUserKnown();
		int start = -1;
		if(showOnlyFirst) start = Page.Privacy.getIndex();
		tabBar.activateFirst(start);

		arrangeButtons();

		userDeleteButton.setVisible(!showOnlyFirst);
		lblUserDelete.setVisible(!showOnlyFirst);

		setVisible(true);
		fadeOutLoading();

		// The restore-purchases button is only visible on iOS. A click first asks for confirmation
		// in the shared yes/no box, and only yes calls restorePurchases.
		Button restore = gameDelegate.getAssetManager().getButton("png/ui/button_small_restore_up", "png/ui/button_small_restore_down");
		restore.setVisible(Globals.isIOS());
		restore.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				final String title = TranslationManager.translate("restorePurchasesTitle");
				final String text = TranslationManager.translate("restorePurchasesText");

				menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(title, text, new InfoBoxListener() {
					@Override
					public void yes() {
						restorePurchases();
					}

				}, "Settings.restorePurchase");
			}
		});
		alignToRight(restore, exit, Globals.EXIT_PAD_X);

		version = getAssetManager().getVerySmallAlignLabel("", Align.right);
		// The version label is half the restore button's height and sits to its right near the top
		// edge; the uid label sits one restore-button width further along, slightly lower.
		version.setSize(restore.getWidth(), restore.getHeight()/2);
		alignToRight(version, restore, Globals.EXIT_PAD_X);
		version.setY(getHeight() - 75);

		uid = getAssetManager().getVerySmallLabelWhite();
		alignToRight(uid, restore, Globals.EXIT_PAD_X + restore.getWidth());
		uid.setY(getHeight() - 90);

		// Shows the server user id once one exists, otherwise the local reference.
		if (SchnopsnSettingsData.getInstance().getServerUserID() != null) {
			uid.setText(String.valueOf(SchnopsnSettingsData.getInstance().getServerUserID()));
		} else {
			uid.setText(String.valueOf(SchnopsnSettingsData.getInstance().getLocalref()));
		}
		version.setText("v" + SchnopsnSettingsData.getInstance().getVersionNumber());

		// nativeButton only exists when a native OS is known. When already connected, a confirmed
		// logout calls the platform logout, clears the cached own image, restyles the button,
		// tells the server to disconnect that OS and refreshes the profile image. When not
		// connected, the shared login dialog is switched to external mode, and its callback
		// restyles the button and reloads all settings.
		if (nativeButton != null) {
			nativeButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (SchnopsnSettingsData.getInstance().isNativeConnected()) {
						menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(
								TranslationManager.translate("nativeLogoutTitle",
										SchnopsnSettingsData.getInstance().getNativeOS()),
								TranslationManager.translate("nativeLogoutText",
										SchnopsnSettingsData.getInstance().getNativeOS()), new InfoBoxListener() {
							@Override
							public void yes() {
								gameDelegate.getGameListener().logoutNative();
								SchnopsnSettingsData.getInstance().setMyImageCached(null);
								updateButtonStyles();
								MessageManager.getInstance().sendDisconnectAccount(SchnopsnSettingsData.getInstance().getNativeOS());
								imgProfile.updateMe();
							}

							@Override
							public void no() {

							}
						}, "Settings.nativeLogout");
					} else {
						menuScreenDelegate.getLoginDialog().setExternalLogonActive(true);
						menuScreenDelegate.getLoginDialog().setExternalCallback(new LoginDialog.ILogonResult() {
							@Override
							public void logonDone(boolean success, String os) {
								SchnopsnLog.v("Logon done " + success + " for os " + os);
								updateButtonStyles();
								loadSettings();
							}
						});
						menuScreenDelegate.getLoginDialog().setNativeLogin();
					}
				}
			});
		}

		// On non-desktop platforms, the regular login dialog opens with an empty prefilled email
		// and updateTexts(false); on desktop, the separate desktop login dialog opens instead.
		// login is assigned further down in this constructor, which is already done by the time
		// any click can arrive.
		changeUserButton.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
			if(Gdx.app.getType() != Application.ApplicationType.Desktop) {

				login.prefillEmail("");
				login.updateTexts(false);
				login.fadeIn();
			} else {
				loginDesktop.fadeIn();
			}
			}
		});

		// The password dialog is prefilled with the trimmed email currently typed in the email
		// field, not the stored one.
		passwordChangeButton.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {

				passwordChangeBox.prefillEmail(getEmail());
				passwordChangeBox.fadeIn();
			}
		});

		// Login subclass hooks: a completed user change reloads the whole screen through
		// onUserChanged, and an account-code request opens the account-code dialog.
		login = new Login(gameDelegate, menuScreenDelegate, Align.center, -1) {
			@Override
			public void onUserChangeComplete() {
				onUserChanged();
			}
			@Override
			public void onAccountCodeRequested() {
				loginAccountCode.fadeIn();
			}
		};
		login.setPosition(getWidthH(), getHeightH(), Align.center);
		// Created hidden; it only appears through the change-user button or handleMailChecked.
		login.fadeOutPromtly();

		passwordChangeBox = new PasswordChangeBox(gameDelegate, menuScreenDelegate);
		passwordChangeBox.setPosition(getWidthH(), getHeightH(), Align.center);
		passwordChangeBox.fadeOut();

		// Re-adding the login dialogs moves them above the dialogs added in between. login and
		// passwordChangeBox are added after them, so they end up above everything except the
		// restore button and the dev-mode debug box.
		addActor(loginDesktop);
		addActor(loginAccountCode);
		addActor(version);
		addActor(uid);
		addActor(login);
		addActor(passwordChangeBox);
		addActor(restore);
		// Dev mode only. A debug input box is opened by repeated taps on the user id label, the
		// version label or the uid label. Its onCodeYes closes this settings screen through
		// fadeOut.
		if (SchnopsnSettingsData.getInstance().isDevMode()) {
			final SettingsScreenActor sup = this;
			final DebugInputBox debugBox = new DebugInputBox(gameDelegate) {
				@Override
				public void onCodeYes() {
					sup.fadeOut();
				}
			};
			alignToCenter(debugBox);
			addActor(debugBox);

			lblUserId.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					nameClick++;
					SchnopsnLog.v("NameClick " + nameClick);
					// All three targets share nameClick. For example, tapping only lblUserId opens
					// the box on the 4th and 8th tap, while a mix of taps opens it whenever the
					// shared count hits that target's modulus (4, 7 or 6).
					if (nameClick % 4 == 0 ) {
						debugBox.fadeIn();
					}
				}
			});

			version.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					nameClick++;
					SchnopsnLog.v("NameClickversion " + nameClick);
					if (nameClick % 7 == 0) {
						debugBox.fadeIn();
					}
				}
			});

			uid.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					nameClick++;
					SchnopsnLog.v("NameClickuid " + nameClick);
					if (nameClick % 6 == 0) {
						debugBox.fadeIn();
					}
				}
			});

		}

		// Subscribes to two server actions. A mail check result goes to handleMailChecked. A
		// native logoff from the server logs out locally and clears the cached own image, without
		// the confirmation dialog the native button uses.
		MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
			@Override
			public String getReceiverName() {
				return "SettingsScreenActor";
			}

			@Override
			public int[] getReactions() {
				// 320: mail checked, 700: native account logged off
				return new int[]{320, 700};
			}

			@Override
			public void actionReceived(int action) {
				if (action == 320) handleMailChecked();
				if (action == 700) {
					SchnopsnLog.v("Logging off Native Account");
					gameDelegate.getGameListener().logoutNative();
					SchnopsnSettingsData.getInstance().setMyImageCached(null);

				}
			}
		});

		// CHECKBOXES
		checkBoxes = new LinkedList<CheckBox>();
		CheckBox nameCheck = new CheckBox(gameDelegate, NAME_CHECK);
        // Only the name box is positioned horizontally by its field. The other three take only
        // their vertical placement from their rows and then copy its X, so all four line up in one
        // column.
        alignToLeft(txtName, nameCheck, 20);
		addCheckInfo(nameCheck, "optionName", "checkNameInfo");

		CheckBox birthCheck = new CheckBox(gameDelegate, BIRTH_CHECK);
        alignToLeft(barGender, birthCheck, 0);
		birthCheck.setX(nameCheck.getX());
		addCheckInfo(birthCheck, "optionBirthday", "checkBirthInfo");

		CheckBox country = new CheckBox(gameDelegate, COUNTRY_CHECK);
		alignToLeft(countryFlag, country, 0);
		country.setX(nameCheck.getX());
		addCheckInfo(country, "optionCountry", "checkCountryInfo");

		CheckBox state = new CheckBox(gameDelegate, STATE_CHECK);
		alignToLeft(stateFlag, state, 0);
		state.setX(nameCheck.getX());
		addCheckInfo(state, "optionState", "checkStateInfo");

		pageOnline.addActor(nameCheck);
		pageOnline.addActor(birthCheck);
		pageOnline.addActor(country);
		pageOnline.addActor(state);
		checkBoxes.add(nameCheck);
		checkBoxes.add(birthCheck);
		checkBoxes.add(country);
		checkBoxes.add(state);

		// Bonus Credits Tip
		bonusCredits = new CreditLabel(gameDelegate, Globals.F_BIG, Globals.C_GREEN_DARK);
		// The credit label starts with a "+" prefix and sits right of the exit button; its
		// visibility is driven only by updateAllCheckBoxes.
		bonusCredits.initLabel(100, 30, "+");
		alignToRight(bonusCredits, exit, 20);
		addActor(bonusCredits);

		// First real evaluation of the checkboxes, now that the list exists and loadSettings has
		// filled every field.
		updateAllCheckBoxes();
	}

	/**
	 * Rebuilds the native button's style from the current connection state. The OS name is
	 * lowercased into the drawable path, so a connected OS "Xyz" uses
	 * "png/ui/button_small_xyz_logout_up" and a disconnected one uses
	 * "png/ui/button_small_os_xyz_up". Nothing happens when no OS is known or the button was never
	 * created.
	 */
	public void updateButtonStyles() {
		if(SchnopsnSettingsData.getInstance().getNativeOS() != null && nativeButton != null) {
			Button.ButtonStyle nativebuttonStyle = new Button.ButtonStyle();
			String os = SchnopsnSettingsData.getInstance().getNativeOS().toLowerCase();
			if (SchnopsnSettingsData.getInstance().isNativeConnected()) {
				nativebuttonStyle.down = getAssetManager().getDrawable("png/ui/button_small_" + os + "_logout_down");
				nativebuttonStyle.up = getAssetManager().getDrawable("png/ui/button_small_" + os + "_logout_up");
			} else {
				nativebuttonStyle.down = getAssetManager().getDrawable("png/ui/button_small_os_" + os + "_down");
				nativebuttonStyle.up = getAssetManager().getDrawable("png/ui/button_small_os_" + os + "_up");
			}
			nativeButton.setStyle(nativebuttonStyle);
		}
	}

	/**
	 * Re-evaluates every completeness box and the bonus hint. Callers are showPage, field edits,
	 * picker changes, gender changes and updateCountryStateFlags. When the settings bonus from
	 * MessageReceiver is zero, every box is unchecked and hidden, so isAllChecked becomes false
	 * and the hint stays hidden.
	 */
	public void updateAllCheckBoxes() {
		if(checkBoxes==null)return;
		boolean isAllChecked = true;
		for (CheckBox checkBox : checkBoxes) {
			if(MessageReceiver.getInstance().getSettingsDataBonus() > 0) {
			    // The name passes when SchnopsnUtils does not flag it as a bad name; this is the
			    // same test the name field uses to clear itself on click.
			    if(checkBox.getKey() == NAME_CHECK) checkBox.setChecked(!SchnopsnUtils.isBadName(txtName.getText()));

				if (checkBox.getKey() == BIRTH_CHECK) {
					try {
						Date date;
						try {
							// The field holds dd.MM.yyyy, the format written by the birthdate
							// picker. An unparsable or empty value falls back to the current date,
							// which gives an age of 0 and so fails the check below.
							date = new SimpleDateFormat("dd.MM.yyyy").parse(txtBirthdate.getText());
						} catch (Exception ex) {
							SchnopsnLog.v("Unable to parse local Birthdate, setting to today!" + SchnopsnUtils.stackTraceToString(ex));
							date = new Date();
						}

						Calendar calendar = new GregorianCalendar();
						calendar.setTime(date);
						int year = calendar.get(Calendar.YEAR);
						int now = Calendar.getInstance().get(Calendar.YEAR);
						// Only calendar years are compared, not day or month. A birth year 20
						// years before the current year gives 20 and passes, while 14 or 101 fail.
						// A gender must also be selected, so an unset gender bar fails the box
						// even with a valid date.
						checkBox.setChecked(barGender.selectedIndex != ButtonBar.UNSELECTED_ALL && now - year >= 15 && now - year <= 100);
					} catch (Exception e) {
						SchnopsnLog.e(e);
					}
				}

				// Passes when the displayed country name resolves to a country with a non-empty
				// code.
				if (checkBox.getKey() == COUNTRY_CHECK) {
					String sCountry = txtCountry.getText();
					Country country = Country.fromName(sCountry);
					checkBox.setChecked(!country.getCode().equals(""));
				}

				if (checkBox.getKey() == STATE_CHECK) {
					String sCountry = txtCountry.getText();
					Country country = Country.fromName(sCountry);
					// The state box only counts for Austria. For every other country it is checked
					// and hidden, so it can never block the all-checked result.
					if(country.getCode().equals("AT")) {
						checkBox.setVisible(true);
						String sState = txtState.getText();
						State state = State.fromName(sState);
						checkBox.setChecked(!state.getCode().equals("") && !state.getCode().equals(""));
					} else {
						checkBox.setChecked(true);
						checkBox.setVisible(false);
					}
				}
			} else {
				checkBox.setChecked(false);
				checkBox.setVisible(false);
			}
			// A single unchecked box, including a hidden one, is enough to keep the bonus hint
			// hidden.
			if(!checkBox.isChecked()) isAllChecked = false;
        }
		bonusCredits.setVisible(isAllChecked && pageKey == Page.Online);
		// The version label is shown exactly when the bonus hint is not.
		version.setVisible(!bonusCredits.isVisible());
	}

	/**
	 * Handles the server's reply to sendCheckMail. The status "STATUS_MAIL_FAILED" means the
	 * address is free, so it is kept and the password button may appear. Any other status means
	 * the address belongs to an account, so the login dialog opens prefilled with it, and the
	 * field is reset to the stored email so the foreign address is not saved on exit.
	 */
	private void handleMailChecked() {
		String str = MessageReceiver.getInstance().getMailStatus();
        if (str.equalsIgnoreCase("STATUS_MAIL_FAILED")) {
			SchnopsnLog.v("Email not in use, take it: " + getEmail());
        	setPasswordChangeButtonVisible();
        } else {

        	login.prefillEmail(getEmail());
        	login.updateTexts(true);
        	login.fadeIn();
        	restoreOriginalEmail();
        }
	}


	/**
	 * Starts the platform purchase restore. The callbacks here only log, so any effects of
	 * restored products come from the game listener side.
	 */
	private void restorePurchases() {
		gameDelegate.getGameListener().restoreProducts(new IAPPurchaseFlowListener() {

			@Override
			public void purchaseFinished(IAPProduct product, int purchaseStatus) {
				SchnopsnLog.v("IAPFLOW called restore");
			}

			@Override
			public void restoreFinished(long owned) {
			}
		});
	}

	/**
	 * Selects tab index 3 and shows the online page. That index matches Page.Online's index and
	 * the position of the fourth tab added in the constructor.
	 */
	public void clickOnlineTab() {
		tabBar.activateIndex(3);
		showPage(Page.Online);
	}

	/**
	 * Shared by the Login subclass; restyling before reloading keeps the native button consistent
	 * with the connection state loaded next.
	 */
	private void onUserChanged() {
        // At this point the user data have been updated, and we need to make the settings reflect them
        updateButtonStyles();
        loadSettings();
    }

	public void fadeOutSettings() {
		fadeOut();
	}

	/**
	 * Closes the native pickers first so none stay on screen. Only when isInputCorrect passes does
	 * it fade out, save all settings, dispose the profile image, relog the MessageManager (skipped
	 * while userDeleted is set) and switch to a new HomeScreen. On failed validation the screen
	 * stays open with the error box shown. The deck reload after the if block runs in both cases.
	 */
	@Override
	public void fadeOut() {
		SchnopsnLog.v("@@@ fadout");
		NativePickerManagerDelegate nativePickerListener = gameDelegate.getGameListener().getNativePickerManagerDelegate();
		if(nativePickerListener != null) {
			nativePickerListener.hideBirthDatePicker();
			nativePickerListener.hideCountryPicker();
			nativePickerListener.hideStatePicker();
		}

		if(isInputCorrect()) {
			super.fadeOut();
			saveSettings();
			imgProfile.disposeActor();
			SchnopsnLog.v("@@@ disposed imgpofile");
			MessageManager man = MessageManager.getInstance();
			SchnopsnLog.v("@@@ messagemanager");
			if (man != null && userDeleted==false) {
				man.relogin(false);
				SchnopsnLog.v("@@@ reload called");

			}
			SchnopsnLog.v("@@@ messagemanager call done");

			gameDelegate.setScreen(new HomeScreen(gameDelegate));
		}
        gameDelegate.getAssetManager().loadDeck(true);
    }

    /**
     * Back closes only the topmost open dialog, checked in this fixed order: login, crop box,
     * chooser, delete-image box, yes box. Only when none of these is visible does it try to leave
     * through fadeOut, which can still refuse on invalid input.
     */
    public void onBack() {
		SchnopsnLog.v("onBack SettingsScreenActor");

        if(login.isVisible()){
            login.fadeOut();
        } else if(profileImageCropBox.isVisible()){
            profileImageCropBox.fadeOut();
        } else if(profileImageChooserBox.isVisible()){
            profileImageChooserBox.fadeOut();
        } else if(deleteImageBox.isVisible()){
            deleteImageBox.fadeOut();
        } else if(yesBox.isVisible()){
		yesBox.fadeOut();
		} else  {
		fadeOut();
		}
	}

	/**
	 * Wraps the page in a Table sized to the page and puts that in a scroll pane of full width and
	 * pageHeight. A page whose accumulated posy exceeds pageHeight therefore scrolls. The other
	 * three wrappers follow the same pattern.
	 */
	private void initScrollPageGame() {
		initPageGame();

		Table tabGame = new Table();
		tabGame.setSize(pageGame.getWidth(), pageGame.getHeight());
		tabGame.add(pageGame);

		scrollPageGame = new SchnopsnScrollPane(tabGame);
		scrollPageGame.setSize(getWidth(), pageHeight);
	}

	private void initScrollPageGame2() {
		initPageGame2();

		Table tabGame2 = new Table();
		tabGame2.setSize(pageGame2.getWidth(), pageGame2.getHeight());
		tabGame2.add(pageGame2);

		scrollPageGame2 = new SchnopsnScrollPane(tabGame2);
		scrollPageGame2.setSize(getWidth(), pageHeight);
	}

	private void initScrollPageOnline() {
		initPageOnline();

		Table tabOnline = new Table();
		tabOnline.setSize(pageOnline.getWidth(), pageOnline.getHeight());
		tabOnline.add(pageOnline);

		scrollPageOnline = new SchnopsnScrollPane(tabOnline);
		scrollPageOnline.setSize(getWidth(), pageHeight);
	}

	private void initScrollPagePrivacy() {
		initPagePrivacy();

		Table tabPrivacy = new Table();
		tabPrivacy.setSize(pagePrivacy.getWidth(), pagePrivacy.getHeight());
		tabPrivacy.add(pagePrivacy);

		scrollPagePrivacy = new SchnopsnScrollPane(tabPrivacy);
		scrollPagePrivacy.setSize(getWidth(), pageHeight);
	}

	/**
	 * Builds the first game page. Rows stack upward from y = 2*gapy + labelhe (scene2d Y grows
	 * upward), in this order: music and sounds, language, speed, count direction, cards and table.
	 * Each row adds labelhe + gapy to posy, and the final posy becomes the page height.
	 */
	private void initPageGame() {
		pageGame = new SchnopsnActor(gameDelegate);

		// Horizontal gap before the second column on this page: labelwi/50, which is 11.4 with
		// labelwi at 570.
		float gapOfOff = labelwi/50f;

		float posy = gapy * 2 + labelhe;
		if(Globals.isAndroid()) {

		}

		// MUSIC
		SchnopsnLabel lblMusic = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblMusic.setSize(labelwi, labelhe);
		lblMusic.setAlignment(Align.right);
		lblMusic.setPosition(pad, posy, Align.bottomLeft);
		lblMusic.setText(TranslationManager.translate("optionMusic"));
		addLabelListener(lblMusic, "optionMusicInfo");

		barMusic = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblMusic, barMusic, pad);

		// MUSIC INFO
		SettingInfoButton infoMusic = new SettingInfoButton(gameDelegate, "optionMusic", "optionMusicInfoBody", infoBox);
		alignToLeft(barMusic, infoMusic, pad/4f);

		// SOUNDS
		SchnopsnLabel lblSounds = gameDelegate.getAssetManager().getSmallLabelWhite();
		// The sounds label is 60 percent of the normal label width (342 for 570) so that the
		// second column fits on the music row.
		lblSounds.setSize(labelwi*6f/10f, labelhe);
		lblSounds.setAlignment(Align.right);
		lblSounds.setText(TranslationManager.translate("optionSound"));
		addLabelListener(lblSounds, "optionSoundInfo");
		alignToLeft(infoMusic, lblSounds, gapOfOff);

		barSounds = new OnOffButtonBar(gameDelegate);
		barSounds.setName("sounds");
        alignToLeft(lblSounds, barSounds, pad);

		// SOUNDS INFO
		SettingInfoButton infoSounds = new SettingInfoButton(gameDelegate, "optionSound", "optionSoundInfoBody", infoBox);
		alignToLeft(barSounds, infoSounds, pad/4f);

		// LANGUAGE
		posy += labelhe + gapy;

		SchnopsnLabel lblLanguage = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblLanguage.setSize(labelwi, labelhe);
		lblLanguage.setAlignment(Align.right);
		lblLanguage.setPosition(pad, posy, Align.bottomLeft);
		lblLanguage.setText(TranslationManager.translate("optionLanguage"));
		addLabelListener(lblLanguage, "optionLanguageInfo");

		barLanguage = new ButtonBar(gameDelegate);
		// The language buttons are built from the languages list, so that list's order fixes the
		// index used in saveSettings and loadSettings.
		barLanguage.addButtons(languages, "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
        alignToLeft(lblLanguage, barLanguage, pad);

		// LANGUAGE INFO
		SettingInfoButton infoLanguage = new SettingInfoButton(gameDelegate, "optionLanguage", "optionLanguageInfoBody", infoBox);
		alignToLeft(barLanguage, infoLanguage, pad/4f);

		posy += labelhe + gapy;

		// GAMESPEED

		SchnopsnLabel lblGameSpeed = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblGameSpeed.setSize(labelwi, labelhe);
		lblGameSpeed.setAlignment(Align.right);
		lblGameSpeed.setText(TranslationManager.translate("optionSpeed"));
		addLabelListener(lblGameSpeed, "optionSpeedInfo");

		lblGameSpeed.setPosition(pad, posy, Align.bottomLeft);
		// Button i is labelled with the number i+1, matching the offset applied when the speed is
		// saved and loaded.
		ArrayList<String> labels = new ArrayList<String>(MAX_SPEED_OPTIONS);
		for (int i = 1; i <= MAX_SPEED_OPTIONS; i++) {
			labels.add(String.valueOf(i));
		}
		barGameSpeed = new ButtonBar(gameDelegate);
		barGameSpeed.addButtons(labels, "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
        alignToLeft(lblGameSpeed, barGameSpeed, pad);

		//GAMESPEED INFO
		SettingInfoButton infoGameSpeed= new SettingInfoButton(gameDelegate, "optionSpeed", "optionSpeedInfoBody", infoBox);
		alignToLeft(barGameSpeed, infoGameSpeed, pad/4f);

		// COUNT DIRECTION
		posy += labelhe + gapy;

		SchnopsnLabel lblCountDir = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblCountDir.setSize(labelwi, labelhe);
		lblCountDir.setAlignment(Align.right);
		lblCountDir.setPosition(pad, posy, Align.bottomLeft);
		lblCountDir.setText(TranslationManager.translate("optionDirection"));
		addLabelListener(lblCountDir, "optionDirectionInfo");

		barCountDir = new ButtonBar(gameDelegate);
		// Index 0 ("0 - 7") means counting upward: saveSettings stores getSelectedIndex() == 0 as
		// countDirectionUp, and loadSettings selects 0 or 1 from it.
		barCountDir.addButton("0 - 7", "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
		barCountDir.addButton("7 - 0", "png/ui/button_31_v2_up", "png/ui/button_31_v2_down");
		alignToLeft(lblCountDir, barCountDir, pad);

		//COUNT DIRECTION INFO
		SettingInfoButton infoCountDir = new SettingInfoButton(gameDelegate, "optionDirection", "optionDirectionInfoBody", infoBox);
		alignToLeft(barCountDir, infoCountDir, pad/4f);

		// CARDS AND TABLE
		posy += labelhe + gapy;

		SchnopsnLabel lblCardsAndTable = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblCardsAndTable.setSize(labelwi, labelhe);
		lblCardsAndTable.setAlignment(Align.right);
		lblCardsAndTable.setPosition(pad, posy, Align.bottomLeft);
		lblCardsAndTable.setText(TranslationManager.translate("optionCardsAndTable"));
		addLabelListener(lblCardsAndTable, "optionCardsAndTableInfo");

		// Calculate scaled size for card type display BEFORE positioning
		float displayHeight = labelhe;

		// Background image - resize first to get accurate dimensions
		imgCardTypeDisplayBg = gameDelegate.getAssetManager().getImage("png/ui/settings_cardBgDisplay_bg");
		float bgOriginalWidth = imgCardTypeDisplayBg.getWidth();
		float bgOriginalHeight = imgCardTypeDisplayBg.getHeight();
		float bgScale = displayHeight / bgOriginalHeight;
		float displayBgWidth = bgOriginalWidth * bgScale;
		imgCardTypeDisplayBg.setSize(displayBgWidth, displayHeight);

		// Place the background next to the CARDS AND TABLE label
		alignToLeft(lblCardsAndTable, imgCardTypeDisplayBg, pad);

		// Card type display - resize first, then position in center of background after alignment
		imgCardTypeDisplay = gameDelegate.getAssetManager().getImage("png/ui/card0_selected");
		float cardOriginalWidth = imgCardTypeDisplay.getWidth();
		float cardOriginalHeight = imgCardTypeDisplay.getHeight();
		float cardScale = displayHeight / cardOriginalHeight;
		float cardDisplayWidth = cardOriginalWidth * cardScale;
		imgCardTypeDisplay.setSize(cardDisplayWidth, displayHeight);

		// Center the card on the background after alignment
		imgCardTypeDisplay.setPosition(
			imgCardTypeDisplayBg.getX() + displayBgWidth / 2f,
			imgCardTypeDisplayBg.getY() + displayHeight / 2f,
			Align.center
		);

		// Table type display - resize first, then position next to card type background
		imgBackgroundDisplayBg = gameDelegate.getAssetManager().getImage("png/ui/settings_cardBgDisplay_bg");
		// The second frame reuses the first frame's scaled size and sits pad units to the right of
		// it.
		imgBackgroundDisplayBg.setSize(displayBgWidth, displayHeight);
		imgBackgroundDisplayBg.setPosition(
			imgCardTypeDisplayBg.getX() + displayBgWidth + pad,
			imgCardTypeDisplayBg.getY(),
			Align.bottomLeft
		);

		imgBackgroundDisplay = gameDelegate.getAssetManager().getImage("png/ui/background_wood_selected");
		float bgImgOriginalWidth = imgBackgroundDisplay.getWidth();
		float bgImgOriginalHeight = imgBackgroundDisplay.getHeight();
		float bgImgScale = displayHeight / bgImgOriginalHeight;
		float bgImgDisplayWidth = bgImgOriginalWidth * bgImgScale;
		imgBackgroundDisplay.setSize(bgImgDisplayWidth, displayHeight);
		// Center the background image on the background image background
		imgBackgroundDisplay.setPosition(
			imgBackgroundDisplayBg.getX() + displayBgWidth / 2f,
			imgBackgroundDisplayBg.getY() + displayHeight / 2f,
			Align.center
		);

		// Change button - placed to the right of the table display
		btnOpenCardsAndTable = gameDelegate.getAssetManager().getButton("png/ui/button_changeInGameSettings_up", "png/ui/button_changeInGameSettings_down");
		btnOpenCardsAndTable.setPosition(
			imgBackgroundDisplayBg.getX() + displayBgWidth + pad,
			imgBackgroundDisplayBg.getY() + displayHeight / 2f,
			Align.left
		);

		// The popup is preselected from the stored preferences, not from the preview images, so it
		// always opens on the saved deck and background.
		btnOpenCardsAndTable.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();
				int cardTypeIndex = getCardTypeIndexFromPrefs(prefs);
				int backgroundIndex = getBackgroundIndexFromPrefs(prefs);
				cardsAndTablePopup.setSelectedIndices(cardTypeIndex, backgroundIndex);
				cardsAndTablePopup.fadeIn();
			}
		});

		// CARDS AND TABLE INFO
		SettingInfoButton infoCardsAndTable = new SettingInfoButton(gameDelegate, "optionCardsAndTable", "optionCardsAndTableInfoBody", infoBox);
		alignToLeft(btnOpenCardsAndTable, infoCardsAndTable, pad/4f);

		pageGame.addActor(lblCardsAndTable);
		pageGame.addActor(imgCardTypeDisplayBg);
		pageGame.addActor(imgCardTypeDisplay);
		pageGame.addActor(imgBackgroundDisplayBg);
		pageGame.addActor(imgBackgroundDisplay);
		pageGame.addActor(btnOpenCardsAndTable);
		pageGame.addActor(infoCardsAndTable);

		// Extra top margin: labelhe plus twice gapy above the last row before the page height is
		// fixed.
		posy += labelhe + gapy*2f;
		pageGame.addActor(lblCountDir);
		pageGame.addActor(barCountDir);
		pageGame.addActor(infoCountDir);
		pageGame.addActor(lblGameSpeed);
		pageGame.addActor(barGameSpeed);
		pageGame.addActor(infoGameSpeed);
		pageGame.addActor(lblLanguage);
		pageGame.addActor(barLanguage);
		pageGame.addActor(infoLanguage);
		pageGame.addActor(lblMusic);
		pageGame.addActor(barMusic);
		pageGame.addActor(infoMusic);
		pageGame.addActor(lblSounds);
		pageGame.addActor(barSounds);
		pageGame.addActor(infoSounds);
		pageGame.setSize(getWidth(), posy);
	}

	/**
	 * Caption text for the debug ad-free toggle, read fresh from the settings each time it is
	 * called.
	 */
	private static String adFreeCaption() {
		return "Ad-free: " + (SchnopsnSettingsData.getInstance().isDebugAdFree() ? "ON" : "OFF");
	}

	/**
	 * Lays a centred caption over a button with the same bounds. Touch is disabled on the caption
	 * so clicks pass through to the button beneath.
	 */
	private void addDebugButtonCaption(SchnopsnActor page, Button btn, String text) {
		SchnopsnLabel cap = gameDelegate.getAssetManager().getSmallLabelWhite();
		cap.setText(text);
		cap.setAlignment(Align.center);
		cap.setSize(btn.getWidth(), btn.getHeight());
		cap.setPosition(btn.getX(), btn.getY(), Align.bottomLeft);
		cap.setTouchable(Touchable.disabled);
		page.addActor(cap);
	}

	/**
	 * Tries to open the debug scene 0.6 seconds later on the render thread. It succeeds only when
	 * the current screen is a SystemScreen with a menu actor and SchnopsnDebug allows it, and in
	 * that case it consumes the pending-open flag first. Otherwise, or after an exception, it
	 * reschedules with one attempt fewer, so attemptsLeft 3 allows at most three tries about 0.6
	 * seconds apart.
	 */
	private void scheduleDebugSceneOpen(final int attemptsLeft) {
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						try {
							Screen s = gameDelegate.getScreen();
							if (s instanceof SystemScreen && SchnopsnDebug.sceneAllowed()) {
								MenuScreenActor m = ((SystemScreen) s).getMenuScreenActor();
								if (m != null) {
									SchnopsnLog.v("DEBUG_SCENE: opening on current home screen");
									DebugScreenActor.consumePendingOpen();
									m.showDebugScene();
									return;
								}
							}
							if (attemptsLeft > 1) {
								scheduleDebugSceneOpen(attemptsLeft - 1);
							} else {
								SchnopsnLog.v("DEBUG_SCENE: retries exhausted, screen=" + s + " - relying on the HomeScreen latch");
							}
						} catch (Exception e) {
							SchnopsnLog.v("DEBUG_SCENE open attempt failed: " + e);
							if (attemptsLeft > 1) scheduleDebugSceneOpen(attemptsLeft - 1);
						}
					}
				});
			}
		}, 0.6f);
	}

	/**
	 * Builds the second game page in two columns, rows stacked upward from gapy. The right
	 * column's label is placed after the left row's info button with gapOfOff = -labelwi/6 (-95
	 * for 570), which pulls it left over that row. That overlap is why the info buttons are
	 * brought to the front later.
	 */
	private void initPageGame2() {
		pageGame2 = new SchnopsnActor(gameDelegate);

		float gapOfOff = -labelwi/6f;
		float posy = gapy;

		// Messages
		SchnopsnLabel showMessages= gameDelegate.getAssetManager().getSmallLabelWhite();
		showMessages.setSize(labelwi, labelhe);
		showMessages.setAlignment(Align.right);
		showMessages.setPosition(pad, posy, Align.bottomLeft);
		showMessages.setText(TranslationManager.translate("optionShowMessages"));
		addLabelListener(showMessages, "optionShowMessagesInfo");

		barShowMessages = new OnOffButtonBar(gameDelegate);
        alignToLeft(showMessages, barShowMessages, pad);

		// SHOW MESSAGES INFO
		SettingInfoButton infoShowMessages = new SettingInfoButton(gameDelegate, "optionShowMessages", "optionShowMessagesInfoBody", infoBox);
		alignToLeft(barShowMessages, infoShowMessages, pad/4f);

		// Daily Challenge - only shown if the feature flag is enabled
		SchnopsnLabel lblDailyChallenge = gameDelegate.getAssetManager().getSmallLabelWhite();
		// The daily challenge controls are always created, because saveSettings and loadSettings
		// use barDailyChallenge unconditionally; only adding them to the page depends on the
		// feature flag.
		lblDailyChallenge.setSize(labelwi, labelhe);
		lblDailyChallenge.setAlignment(Align.right);
		lblDailyChallenge.setPosition(pad, posy, Align.bottomLeft);
		lblDailyChallenge.setText(TranslationManager.translate("optionDailyChallenge"));
		addLabelListener(lblDailyChallenge, "optionDailyChallengeInfo");

		barDailyChallenge = new OnOffButtonBar(gameDelegate);
		alignToLeft(infoShowMessages, lblDailyChallenge, gapOfOff);
        alignToLeft(lblDailyChallenge, barDailyChallenge, pad);

		// DAILY CHALLENGE INFO
		SettingInfoButton infoDailyChallenge= new SettingInfoButton(gameDelegate, "optionDailyChallenge", "optionDailyChallengeInfoBody", infoBox);
		alignToLeft(barDailyChallenge, infoDailyChallenge, pad/4f);

		// Save Game State
		posy += labelhe + gapy;
		SchnopsnLabel saveGameState= gameDelegate.getAssetManager().getSmallLabelWhite();
		saveGameState.setSize(labelwi, labelhe);
		saveGameState.setAlignment(Align.right);
		saveGameState.setPosition(pad, posy, Align.bottomLeft);
		saveGameState.setText(TranslationManager.translate("optionSaveGameState"));
		// This row's info key and its label key both use the same name, so the label click shows
		// the title with the "optionSaveGameStateBody" body.
		addLabelListener(saveGameState, "optionSaveGameState");

		barSaveGameState = new OnOffButtonBar(gameDelegate);
        alignToLeft(saveGameState, barSaveGameState, pad);

		// SAVE GAMESTATE INFO
		SettingInfoButton infoSaveGameState= new SettingInfoButton(gameDelegate, "optionSaveGameState", "optionSaveGameStateBody", infoBox);
		alignToLeft(barSaveGameState, infoSaveGameState, pad/4f);

		// Emojis
		SchnopsnLabel showEmoji= gameDelegate.getAssetManager().getSmallLabelWhite();
		showEmoji.setSize(labelwi, labelhe);
		showEmoji.setAlignment(Align.right);
		showEmoji.setText(TranslationManager.translate("optionShowEmojis"));
		addLabelListener(showEmoji, "optionShowEmojisInfo");
		alignToLeft(infoSaveGameState, showEmoji, gapOfOff);

		barShowEmojis = new OnOffButtonBar(gameDelegate);
        alignToLeft(showEmoji, barShowEmojis, pad);

		// SHOW EMOJI INFO
        SettingInfoButton infoShowEmojis = new SettingInfoButton(gameDelegate, "optionShowEmojis", "optionShowEmojisInfoBody", infoBox);
		alignToLeft(barShowEmojis, infoShowEmojis, pad/4f);

		// Auto Switch
		posy += labelhe + gapy;
		SchnopsnLabel autoChange= gameDelegate.getAssetManager().getSmallLabelWhite();
		autoChange.setSize(labelwi, labelhe);
		autoChange.setAlignment(Align.right);
		autoChange.setPosition(pad, posy, Align.bottomLeft);
		autoChange.setText(TranslationManager.translate("optionAutoSwitch"));
		addLabelListener(autoChange, "optionAutoSwitchInfo");

		barAutoSwitch = new OnOffButtonBar(gameDelegate);
        alignToLeft(autoChange, barAutoSwitch, pad);

		// AUTO SWITCH INFO
		SettingInfoButton infoAutoSwitch = new SettingInfoButton(gameDelegate, "optionAutoSwitch", "optionAutoSwitchInfoBody", infoBox);
		alignToLeft(barAutoSwitch, infoAutoSwitch, pad/4f);

		// Double Stake Feature
		SchnopsnLabel doubleStake= gameDelegate.getAssetManager().getSmallLabelWhite();
		doubleStake.setSize(labelwi, labelhe);
		doubleStake.setAlignment(Align.right);
		doubleStake.setText(TranslationManager.translate("optionDoubleStake"));
		addLabelListener(doubleStake, "optionDoubleStake");
		alignToLeft(infoAutoSwitch,doubleStake, gapOfOff);

		barDoubleStake = new OnOffButtonBar(gameDelegate);
		alignToLeft(doubleStake, barDoubleStake, pad);

		// DOUBLE STAKE INFO
		SettingInfoButton infoDoubleStake= new SettingInfoButton(gameDelegate, "optionDoubleStake", "optionDoubleStakeBody", infoBox);
		alignToLeft(barDoubleStake, infoDoubleStake, pad/4f);

		// Show Rest Cards
		posy += labelhe + gapy;
		SchnopsnLabel lblShowRestCards = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblShowRestCards.setSize(labelwi, labelhe);
		lblShowRestCards.setAlignment(Align.right);
		lblShowRestCards.setPosition(pad, posy, Align.bottomLeft);
		lblShowRestCards.setText(TranslationManager.translate("optionRestCards"));
		addLabelListener(lblShowRestCards, "optionRestCardsInfo");

		barShowRestCards = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblShowRestCards, barShowRestCards, pad);

		// SHOW REST CARDS INFO
		SettingInfoButton infoShowRestCards = new SettingInfoButton(gameDelegate, "optionRestCards", "optionRestCardsInfoBody", infoBox);
		alignToLeft(barShowRestCards, infoShowRestCards, pad/4f);

		// DoubleTap
		SchnopsnLabel lblDoubleTap = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblDoubleTap.setSize(labelwi, labelhe);
		lblDoubleTap.setAlignment(Align.right);
		lblDoubleTap.setText(TranslationManager.translate("optionDoubleTap"));
		addLabelListener(lblDoubleTap, "optionDoubleTapInfo");

		alignToLeft(infoShowRestCards, lblDoubleTap, gapOfOff);

		barDoubleTap = new OnOffButtonBar(gameDelegate);
		alignToLeft(lblDoubleTap, barDoubleTap, pad);

		// DOUBLE TAP INFO
		SettingInfoButton infoDoubleTap = new SettingInfoButton(gameDelegate, "optionDoubleTap", "optionDoubleTapInfoBody", infoBox);
		alignToLeft(barDoubleTap, infoDoubleTap, pad/4f);

		// Auto Announce
		posy += labelhe + gapy;
		SchnopsnLabel lblAutoAnnounce = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblAutoAnnounce.setSize(labelwi, labelhe);
		lblAutoAnnounce.setAlignment(Align.right);
		lblAutoAnnounce.setPosition(pad, posy, Align.bottomLeft);
		lblAutoAnnounce.setText(TranslationManager.translate("optionAutoAnnounce"));
		addLabelListener(lblAutoAnnounce, "optionAutoAnnounceInfo");

		barAutoAnnounce = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblAutoAnnounce, barAutoAnnounce, pad);

		// AUTO ANNOUNCE INFO
		SettingInfoButton infoAutoAnnounce = new SettingInfoButton(gameDelegate, "optionAutoAnnounce", "optionAutoAnnounceInfoBody", infoBox);
		alignToLeft(barAutoAnnounce, infoAutoAnnounce, pad/4f);

		// Vibration
		SchnopsnLabel lblVibrate= gameDelegate.getAssetManager().getSmallLabelWhite();
		lblVibrate.setSize(labelwi, labelhe);
		lblVibrate.setAlignment(Align.right);
		lblVibrate.setText(TranslationManager.translate("optionVibrate"));
		addLabelListener(lblVibrate, "optionVibrateInfo");
		alignToLeft(infoAutoAnnounce, lblVibrate, gapOfOff);

		barVibrate = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblVibrate, barVibrate, pad);

		// VIBRATION INFO
        SettingInfoButton infoVibrate = new SettingInfoButton(gameDelegate, "optionVibrate", "optionVibrateInfoBody", infoBox);
		alignToLeft(barVibrate, infoVibrate, pad/4f);

		// TurnCards
		posy += labelhe + gapy;
		SchnopsnLabel lblTurnCards= gameDelegate.getAssetManager().getSmallLabelWhite();
		lblTurnCards.setSize(labelwi, labelhe);
		lblTurnCards.setAlignment(Align.right);
		lblTurnCards.setPosition(pad, posy, Align.bottomLeft);
		lblTurnCards.setText(TranslationManager.translate("optionTurnCard"));
		addLabelListener(lblTurnCards, "optionTurnCardInfo");

		barTurncard = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblTurnCards, barTurncard, pad);

		// TURNCARDS INFO
		SettingInfoButton infoTurnCards = new SettingInfoButton(gameDelegate, "optionTurnCard", "optionTurnCardInfoBody", infoBox);
		alignToLeft(barTurncard, infoTurnCards, pad/4f);

		// BummerlCounter
		SchnopsnLabel lblBummerlCounter = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblBummerlCounter.setSize(labelwi, labelhe);
		lblBummerlCounter.setAlignment(Align.right);
		lblBummerlCounter.setText(TranslationManager.translate("optionBummerlCounter"));
		addLabelListener(lblBummerlCounter, "optionBummerlCounterInfo");

		barBummerls = new OnOffButtonBar(gameDelegate);
		alignToLeft(infoTurnCards, lblBummerlCounter, gapOfOff);

		alignToLeft(lblBummerlCounter, barBummerls, pad);

		// BUMMERL COUNTER INFO
		SettingInfoButton infoBummerlCounter = new SettingInfoButton(gameDelegate, "optionBummerlCounter", "optionBummerlCounterInfoBody", infoBox);
		alignToLeft(barBummerls, infoBummerlCounter, pad/4f);

		// The bin button opens resetBummerlBox; that box is created and added to this actor by
		// initResetBummerlBox at the end of this method.
		bummerlResetButton = getAssetManager().getButton("png/ui/button_small_bin_up", "png/ui/button_small_bin_down");
		bummerlResetButton.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				bummerlResetButtonClicked();
			}
		});

		alignToLeft(infoBummerlCounter, bummerlResetButton, pad);

		// Message Images
		posy += labelhe + gapy;
		SchnopsnLabel lblMessageImages = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblMessageImages.setSize(labelwi, labelhe);
		lblMessageImages.setAlignment(Align.right);
		lblMessageImages.setPosition(pad, posy, Align.bottomLeft);
		lblMessageImages.setText(TranslationManager.translate("optionMessageImages"));
		addLabelListener(lblMessageImages, "optionMessageImagesInfo");

		barMessageImages = new OnOffButtonBar(gameDelegate);
		alignToLeft(lblMessageImages, barMessageImages, pad);

		// MESSAGE IMAGES INFO
		SettingInfoButton infoMessageImages = new SettingInfoButton(gameDelegate, "optionMessageImages", "optionMessageImagesInfoBody", infoBox);
		alignToLeft(barMessageImages, infoMessageImages, pad/4f);

		pageGame2.addActor(lblMessageImages);
		pageGame2.addActor(barMessageImages);
		pageGame2.addActor(infoMessageImages);

		// Final posy step leaves one row of headroom above the message images row before the page
		// height is set.
		posy += labelhe + gapy;

		// Only show Daily Challenge if feature flag is enabled
		if (SchnopsnSettingsData.getInstance().isDailyChallengeFeatureEnabled()) {
			pageGame2.addActor(lblDailyChallenge);
			pageGame2.addActor(barDailyChallenge);
			pageGame2.addActor(infoDailyChallenge);
		}

		pageGame2.addActor(showMessages);
		pageGame2.addActor(barShowMessages);
		pageGame2.addActor(infoShowMessages);

		pageGame2.addActor(saveGameState);
		pageGame2.addActor(barSaveGameState);
		pageGame2.addActor(infoSaveGameState);

		pageGame2.addActor(showEmoji);
		pageGame2.addActor(barShowEmojis);
		pageGame2.addActor(infoShowEmojis);

		pageGame2.addActor(lblVibrate);
		pageGame2.addActor(barVibrate);
		pageGame2.addActor(infoVibrate);

		pageGame2.addActor(lblAutoAnnounce);
		pageGame2.addActor(barAutoAnnounce);
		pageGame2.addActor(infoAutoAnnounce);

		pageGame2.addActor(lblTurnCards);
		pageGame2.addActor(barTurncard);
		pageGame2.addActor(infoTurnCards);

		pageGame2.addActor(lblBummerlCounter);
		pageGame2.addActor(barBummerls);
		pageGame2.addActor(infoBummerlCounter);
		pageGame2.addActor(bummerlResetButton);

		pageGame2.addActor(lblShowRestCards);
		pageGame2.addActor(barShowRestCards);
		pageGame2.addActor(infoShowRestCards);

		pageGame2.addActor(lblDoubleTap);
		pageGame2.addActor(barDoubleTap);
		pageGame2.addActor(infoDoubleTap);

		pageGame2.addActor(autoChange);
		pageGame2.addActor(barAutoSwitch);
		pageGame2.addActor(infoAutoSwitch);

		pageGame2.addActor(doubleStake);
		pageGame2.addActor(barDoubleStake);
		pageGame2.addActor(infoDoubleStake);

		// Bring info buttons in front of the labels added after them so they receive clicks
		infoShowMessages.toFront();
		infoDailyChallenge.toFront();
		infoSaveGameState.toFront();
		infoShowEmojis.toFront();
		infoAutoSwitch.toFront();
		infoDoubleStake.toFront();
		infoShowRestCards.toFront();
		infoDoubleTap.toFront();
		infoAutoAnnounce.toFront();
		infoVibrate.toFront();
		infoTurnCards.toFront();
		infoBummerlCounter.toFront();
		infoMessageImages.toFront();

		// The reset box is added to this actor rather than to the page, so it is centred on the
		// screen and not scrolled with the page.
		initResetBummerlBox();

		pageGame2.setSize(getWidth(), posy);
	}

	/**
	 * Clicking an unchecked completeness box explains what is missing in the shared info box;
	 * clicking a checked box does nothing.
	 */
	public void addCheckInfo(final CheckBox checkBox, final String keyTitle, final String keyBody) {
		checkBox.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				if(!checkBox.isChecked())
				{
					infoBox.setBoxText(TranslationManager.translate(keyTitle), TranslationManager.translate(keyBody));
					infoBox.fadeIn();
				}
			}
		});
	}

	/**
	 * The info title is the label's current text, and the body key is the given key plus "Body".
	 * For example, "optionMusicInfo" looks up "optionMusicInfoBody".
	 */
	public void addLabelListener(final SchnopsnLabel schnopsnLabel, final String key) {
		schnopsnLabel.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				infoBox.setBoxText(schnopsnLabel.getText().toString(), TranslationManager.translate(key+"Body"));
				infoBox.fadeIn();
			}
		});
	}

	/**
	 * Builds the profile page, rows stacked upward from gapy: account code, state, country,
	 * birthdate with gender bar and profile image, email with password button, name. The native,
	 * change-user, challenge and chat controls are then placed relative to the profile image.
	 * State, country and birthdate fields take no keyboard input; transparent labels laid over
	 * them open the platform pickers instead.
	 */
	private void initPageOnline() {
		pageOnline = new SchnopsnActor(gameDelegate);

		float posy = gapy;
		SchnopsnLabel lblName;

		float textfieldhe = labelhe;

		// ACCOUNT CODE
		{
			SchnopsnLabel lblAccountCode = gameDelegate.getAssetManager().getSmallLabelWhite();
			lblAccountCode.setSize(labelwi, labelhe);
			lblAccountCode.setAlignment(Align.right);
			lblAccountCode.setPosition(pad, posy, Align.bottomLeft);
			lblAccountCode.setText(TranslationManager.translate("accountCodeSettingsLabel"));

			accountCodeValueLabel = gameDelegate.getAssetManager().getSmallLabelWhite();
			accountCodeValueLabel.setSize(textfieldwi / 2f, labelhe);
			accountCodeValueLabel.setAlignment(Align.left);
			alignToLeft(lblAccountCode, accountCodeValueLabel, pad);
			// Must run after the value label is assigned, since refreshAccountCodeLabel returns
			// early while it is still null.
			refreshAccountCodeLabel();

			Button accountCodeResetButton = getAssetManager().getButton(
					"png/ui/button_accountcode_reset_up", "png/ui/button_accountcode_reset_down");
			alignToLeft(accountCodeValueLabel, accountCodeResetButton, pad / 2f);
			accountCodeResetButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Resetting is confirmed first; only yes starts the network request in
					// performAccountCodeReset.
					menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(
							TranslationManager.translate("accountCodeResetConfirmTitle"),
							TranslationManager.translate("accountCodeResetConfirmBody"),
							new InfoBoxListener() {
								@Override
								public void yes() {
									performAccountCodeReset();
								}
							}, "Settings.resetAccountCode");
				}
			});
			accountCodeResetButton.toFront();

			pageOnline.addActor(lblAccountCode);
			pageOnline.addActor(accountCodeValueLabel);
			pageOnline.addActor(accountCodeResetButton);
		}

		// GENDER BUTTON BAR
		barGender = new ButtonBar(gameDelegate);
		barGender.addButton("png/ui/button_small_female_up", "png/ui/button_small_female_down");
		barGender.addButton("png/ui/button_small_male_up", "png/ui/button_small_male_down");
		// While the profile image still shows a gender default, switching gender swaps that
		// default. The boxes are re-checked in every case, since the birthday check also requires
		// a selected gender.
		barGender.setBarListener(new ButtonBarListener() {
			@Override
			public void selectionChanged(ButtonBar buttonBar, int currentSelection, int toSelection) {
				if(imgProfile.isDefaultGenderImage()) {
					Gender gender = Gender.fromIndex(toSelection);
					imgProfile.updateGenderDefault(gender.getCode());
				}
				updateAllCheckBoxes();
			}
		});

		// Country and state fields are narrower than the text field width by half the gender bar's
		// width.
		float countryStateWi = textfieldwi-barGender.getWidthH();

		posy += labelhe + gapy;
		// STATE
		lblState = getAssetManager().getSmallLabelWhite();
		lblState.setSize(labelwi, labelhe);
		lblState.setAlignment(Align.right);
		lblState.setPosition(pad, posy, Align.bottomLeft);
		lblState.setText(TranslationManager.translate("optionState"));
		addLabelListener(lblState, "optionStateInfo");

		txtState = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
		txtState.setSize(countryStateWi, textfieldhe);
		txtState.showOnscreenKeyboard(false);
		txtState.setFocusTraversal(false);
		txtState.setLabelText("State");
		alignToLeft(lblState, txtState, pad);

		// Transparent overlay with the state field's bounds. It is added to the page after the
		// field, and scene2d hit-testing checks later children first, so it takes the touch and
		// opens the picker.
		lblStateTouch = getAssetManager().getSmallLabel(Globals.C_TRANSPARENT);
		lblStateTouch.setSize(txtState.getWidth(), txtState.getHeight());
		lblStateTouch.setPosition(txtState.getX(), txtState.getY());
		lblStateTouch.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				String selected = txtState.getText();
				NativePickerManagerDelegate nativePickerListener =
						gameDelegate.getGameListener().getNativePickerManagerDelegate();
				if (nativePickerListener != null) {
					// The picker receives the code of the country currently typed, so it can list
					// that country's regions, and the current text as the preselection.
					nativePickerListener.showStatePicker(
							Country.fromName(txtCountry.getText()).getCode(),
							selected);
				}
			}
		});

		// COUNTRY
		posy += labelhe + gapy;

		SchnopsnLabel lblCountry = getAssetManager().getSmallLabelWhite();
		lblCountry.setSize(labelwi, labelhe);
		lblCountry.setAlignment(Align.right);
		lblCountry.setPosition(pad, posy, Align.bottomLeft);
		lblCountry.setText(TranslationManager.translate("optionCountry"));
		addLabelListener(lblCountry, "optionCountryInfo");

		txtCountry = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
		txtCountry.setSize(countryStateWi, textfieldhe);
		txtCountry.showOnscreenKeyboard(false);
		txtCountry.setFocusTraversal(false);
		alignToLeft(lblCountry, txtCountry,  pad);

		SchnopsnLabel lblCountryTouch = getAssetManager().getSmallLabel(Globals.C_TRANSPARENT);
		lblCountryTouch.setSize(txtCountry.getWidth(), txtCountry.getHeight());
		lblCountryTouch.setPosition(txtCountry.getX(), txtCountry.getY());
		lblCountryTouch.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				String sSelected = txtCountry.getText();
				NativePickerManagerDelegate nativePickerListener =
						gameDelegate.getGameListener().getNativePickerManagerDelegate();
				if (nativePickerListener != null) {
					nativePickerListener.showCountryPicker(sSelected);
				}
			}
		});

		// BIRTHDATE
		posy += labelhe + gapy;
		SchnopsnLabel lblBirthdate = getAssetManager().getSmallLabelWhite();
		lblBirthdate.setSize(labelwi, labelhe);
		lblBirthdate.setAlignment(Align.right);
		lblBirthdate.setPosition(pad, posy, Align.bottomLeft);
		lblBirthdate.setText(TranslationManager.translate("optionBirthday"));
		addLabelListener(lblBirthdate, "optionBirthdayInfo");

		txtBirthdate = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
		// The birthdate field leaves room on its right for the gender bar plus one pad, and the
		// bar is aligned there further down.
		txtBirthdate.setSize(textfieldwi-barGender.getWidth()-pad, textfieldhe);
		txtBirthdate.showOnscreenKeyboard(false);
		txtBirthdate.setFocusTraversal(false);
		alignToLeft(lblBirthdate, txtBirthdate,  pad);

		SchnopsnLabel lblBirthdateTouch = getAssetManager().getSmallLabel(Globals.C_TRANSPARENT);
		lblBirthdateTouch.setSize(txtBirthdate.getWidth(), txtBirthdate.getHeight());
		lblBirthdateTouch.setPosition(txtBirthdate.getX(), txtBirthdate.getY());
		lblBirthdateTouch.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				NativePickerManagerDelegate nativePickerListener =
						gameDelegate.getGameListener().getNativePickerManagerDelegate();
				if (nativePickerListener != null) {
					nativePickerListener.showBirthDatePicker(txtBirthdate.getText());
				}
			}
		});

		alignToLeft(txtBirthdate, barGender, pad);

		// Profile image
		float imgsize = labelhe*3+gapy*2;
		if(Globals.isSmall()) imgsize = imgsize*37/40;
		imgProfile = new ProfileImage(gameDelegate, null, imgsize, "SettingsProfileImage") {
			@Override
			public void onClick(int type) {
				SchnopsnLog.v("Profile clicked on " + type);
				if(Gdx.app.getType() != Application.ApplicationType.Desktop) {
					profileImageChooserBox.fadeIn();
				}
			}
		};

		// The image's left edge is placed two gender-bar widths past the bar's left edge, i.e. one
		// bar width of space after the bar.
		imgProfile.setPosition(barGender.getX() + barGender.getWidth() + barGender.getWidth(), barGender.getY(), Align.bottomLeft);

		// EMAIL
		posy += labelhe + gapy;
		SchnopsnLabel lblEmail = getAssetManager().getSmallLabelWhite();
		lblEmail.setSize(labelwi, labelhe);
		lblEmail.setAlignment(Align.right);
		lblEmail.setPosition(pad, posy, Align.bottomLeft);
		lblEmail.setText(TranslationManager.translate("optionEmail"));
		addLabelListener(lblEmail, "optionEmailInfo");

		txtEmail = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
		txtEmail.getStyle().isEmail = true;
		txtEmail.setSize(textfieldwi, textfieldhe);
		txtEmail.setLabelText(TranslationManager.translate("optionEmail"));
		// On desktop the email cannot be edited: any typing is reset, and a click explains why in
		// the info box. On other platforms enter re-checks the boxes. done always goes to
		// textfieldDone, which may start the in-use check.
		txtEmail.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
			@Override
			public void typed() {
				if(Gdx.app.getType() == Application.ApplicationType.Desktop ) {
					txtEmail.reset();
				}
			}

			@Override
			public void enter() {
				if(Gdx.app.getType() != Application.ApplicationType.Desktop ) {
					updateAllCheckBoxes();
				}
			}
				@Override
				public void clicked() {
					if(Gdx.app.getType() == Application.ApplicationType.Desktop ) {
						infoBox.setBoxText(TranslationManager.translate("titleDesktopNotChangeEmail"), TranslationManager.translate("txtDesktopNotChangeEmail"));
						infoBox.fadeIn();
					}
				}

			@Override
			public void done(boolean isEnter) {
				textfieldDone();
			}
		});
		txtEmail.setMoveActor(this);

		txtEmail.alignToLeft(lblEmail, txtEmail,  pad);

		// Password change button
		passwordChangeButton = getAssetManager().getButton("png/ui/button_small_lock_up", "png/ui/button_small_lock_down");
		alignToLeft(txtEmail, passwordChangeButton,  pad);
		// Hidden until setPasswordChangeButtonVisible finds a valid, non-empty email, which first
		// happens in loadSettings.
		passwordChangeButton.setVisible(false);


		// NAME
		posy += labelhe + gapy;
		lblName = getAssetManager().getSmallLabelWhite();
		lblName.setSize(labelwi, labelhe);
		lblName.setAlignment(Align.right);
		lblName.setPosition(pad, posy, Align.bottomLeft);
		lblName.setText(TranslationManager.translate("optionName"));
		addLabelListener(lblName, "optionNameInfo");

		txtName = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
		txtName.getStyle().isSimple = true;
		txtName.setSize(textfieldwi, textfieldhe);
		txtName.setLabelText(TranslationManager.translate("optionName"));
		txtName.setSchnopsnTextFieldListener(new SchnopsnTextFieldListener() {
			@Override
			public void typed() {}

			@Override
			public void enter() {
				updateAllCheckBoxes();
			}

			@Override
			public void clicked() {
				// A name flagged as bad is cleared on click, so the user starts typing a new name
				// from empty.
				if(SchnopsnUtils.isBadName(txtName.getText()))txtName.setText("");
			}

			@Override
			public void done(boolean isEnter) {
				textfieldDone();
			}
		});
		alignToLeft(lblName, txtName,  pad);

		// USERNATIVE
		posy += labelhe + gapy;

		// The native login button only exists when a native OS is known; its style depends on
		// whether that account is connected.
		if(SchnopsnSettingsData.getInstance().getNativeOS() != null) {
			String os = SchnopsnSettingsData.getInstance().getNativeOS().toLowerCase();
			if(SchnopsnSettingsData.getInstance().isNativeConnected()) {
				nativeButton = getAssetManager().getButton("png/ui/button_small_" + os + "_logout_up", "png/ui/button_small_" + os + "_logout_down");
			} else {
				nativeButton = getAssetManager().getButton("png/ui/button_small_os_" + os + "_up", "png/ui/button_small_os_" + os + "_down");
			}
		}

		changeUserButton = getAssetManager().getButton("png/ui/button_small_change_user_up", "png/ui/button_small_change_user_down");

		// Position change button relative to the right edge of imgProfile
		float changeButtonX = imgProfile.getX() + imgProfile.getWidth() + 4; // 4px gap to the right
		// The button's bottom-right corner sits 4 units right of the image's right edge, one
		// button height plus gapy below the image.
		changeUserButton.setPosition(
			changeButtonX,
			imgProfile.getY() - changeUserButton.getHeight() - gapy,
			Align.bottomRight
		);
		if(nativeButton != null && changeUserButton != null) { alignToRight(nativeButton, changeUserButton, pad/2); }

		//Challenge
		SchnopsnLabel lblChallenge = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblChallenge.setSize(labelwi, labelhe);
		lblChallenge.setAlignment(Align.right);
		// The challenge label's top-right corner is anchored left of the change-user button, pad
		// plus one button width plus 5 units further left, one gapy below it.
		lblChallenge.setPosition(changeUserButton.getX()-pad-changeUserButton.getWidth()-5, changeUserButton.getY()-gapy, Align.topRight);
		lblChallenge.setText(TranslationManager.translate("optionChallenge"));
		addLabelListener(lblChallenge, "optionChallengeInfo");

		barChallenge = new OnOffButtonBar(gameDelegate);
		alignToLeft(lblChallenge, barChallenge, pad);

		// CHALLENGE INFO
		SettingInfoButton infoChallenge = new SettingInfoButton(gameDelegate, "optionChallenge", "optionChallengeInfoBody", infoBox);
		alignToLeft(barChallenge, infoChallenge, pad/4f);

		// CHAT
		SchnopsnLabel lblChat = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblChat.setSize(labelwi, labelhe);
		lblChat.setAlignment(Align.right);
		lblChat.setText(TranslationManager.translate("optionChat"));
		addLabelListener(lblChat, "optionChatInfo");
		alignToTop(lblChallenge, lblChat, gapy);

		barChat = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblChat, barChat, pad);

		// CHAT INFO
        SettingInfoButton infoChat = new SettingInfoButton(gameDelegate, "optionChat", "optionChatInfoBody", infoBox);
		alignToLeft(barChat, infoChat, pad/4f);

		lblUserId = getAssetManager().getVerySmallLabelWhite();
		lblUserId.setSize(imgProfile.getWidth()+changeUserButton.getWidth(), pad);
		lblUserId.setAlignment(Align.right);
		// Position user ID label relative to the profile image
		lblUserId.setPosition(
			imgProfile.getX()+imgProfile.getWidth()+2,
			imgProfile.getY() + imgProfile.getHeight() + pad/2,
			Align.bottomRight
		);

		// Create PickerManagerDelegate for state, country and birthdate pickers
		NativePickerManagerDelegate nativePickerListener =
				gameDelegate.getGameListener().getNativePickerManagerDelegate();
		if (nativePickerListener != null) {
			nativePickerListener.setupPickerManager(new PickerManagerListener() {
				@Override
				public void countrySelectionChanged(Country item) {
					txtCountry.setText(item.getName());

					// Check if Austria is selected using proper utility method
					final boolean isAustriaSelected = Country.isAustria(item);

					if (isAustriaSelected) {
						// Set default state for Austria
						String defaultState = State.getDefaultSelectedState().getValue();
						txtState.setText(defaultState);
					} else {
						// Clear state when country is not Austria
						txtState.setText("");
					}
					setStateUIVisible(State.hasRegions(item.getCode()));
					updateStateLabel(item.getCode());
					updateCountryStateFlags();
				}

				@Override
				public void stateSelectionChanged(State item) {
					txtState.setText(item.getName());
					updateCountryStateFlags();
				}

				@Override
				public void birthdateChanged(int day, int month, int year) {
					txtBirthdate.setText(String.format(Locale.ENGLISH, "%02d.%02d.%04d", day, month, year));
					updateAllCheckBoxes();
				}
			});
		}

		// Final step for a new or removed photo, run on the render thread. Non-null data is saved,
		// the own profile URL is dropped from ProfileImageCache so the new picture is not
		// shadowed, and the image is shown. Null deletes the stored image and returns to the
		// gender default. Either way, MessageManager uploads only if needed.
		final PhotoListener photoListener = new PhotoListener() {

			@Override
			public void receivedPng(final byte[] data) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						if(data != null) {
							SchnopsnSettingsData.saveImage(data, true);
							XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
							if (myUser != null && myUser.getProfile_url() != null) {
								ProfileImageCache.remove(myUser.getProfile_url());
							}
							imgProfile.setupImage(data);
						} else {
							SchnopsnSettingsData.deleteImage();
							String gender = SchnopsnSettingsData.getInstance().getGender();
							imgProfile.updateGenderDefault(gender);
						}
						MessageManager.getInstance().uploadNewImageIfNeeded();
					}
				});
			}
		};

		// Photos from the chooser go through the crop box first, and the crop box passes its
		// result to photoListener. Null or empty data skips cropping and goes straight to
		// photoListener.
		final PhotoListener cropPhotoListener = new PhotoListener() {

			@Override
			public void receivedPng(final byte[] data) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
						if(data != null && data.length > 0) {
							profileImageChooserBox.fadeOut();
                            profileImageCropBox.setImage(data);
                            profileImageCropBox.fadeIn();
                        } else {
							photoListener.receivedPng(data);
						}
                    }
                });
			}
		};

		profileImageCropBox = new ProfileImageCropBox(gameDelegate, photoListener);
		alignToCenter(profileImageCropBox);
		profileImageCropBox.fadeOut();

		profileImageChooserBox = new ProfileImageChooserBox(gameDelegate, cropPhotoListener) {
				@Override
				public void onDelete() {
				deleteImageBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtWannaDeleteProfilePictureTitle"),
                        TranslationManager.translate("txtWannaDeleteProfilePictureText"), new InfoBoxListener() {
                            @Override
                            public void yes() {
                                profileImageChooserBox.deleteImage(photoListener);
                                profileImageChooserBox.fadeOut();
                                MessageManager.getInstance().sendDeleteProfilePicture();
                                final String title = TranslationManager.translate("txtDeletedProfilePictureTitle");
                                final String msg = TranslationManager.translate("txtDeletedProfilePictureText");
                                yesBox.addBoxTextQueueAndFadeIn(title, msg, null, "Settings.deletedProfile");
                            }
                        }, "Settings.deleteProfileQuestion");
				}
			};
        alignToCenter(profileImageChooserBox);
		profileImageChooserBox.fadeOut();


		deleteImageBox = new YesNoBox(gameDelegate);
		deleteImageBox.setPosition(getWidthH(), getHeightH(), Align.center);
		// The state row starts hidden; loadSettings shows it only when the stored country has
		// regions.
		setStateUIVisible(false);
		pageOnline.addActor(lblName);
		pageOnline.addActor(txtName);
		pageOnline.addActor(imgProfile);
		pageOnline.addActor(lblUserId);


		pageOnline.addActor(lblEmail);
		pageOnline.addActor(txtEmail);
		pageOnline.addActor(lblBirthdate);
		pageOnline.addActor(txtBirthdate);
		pageOnline.addActor(lblBirthdateTouch);

		pageOnline.addActor(changeUserButton);
		pageOnline.addActor(passwordChangeButton);

		pageOnline.addActor(barGender);
		pageOnline.addActor(lblCountry);
		pageOnline.addActor(txtCountry);
		pageOnline.addActor(lblCountryTouch);
		pageOnline.addActor(lblState);
		pageOnline.addActor(txtState);
		pageOnline.addActor(lblStateTouch);

		pageOnline.addActor(lblChallenge);
		pageOnline.addActor(barChallenge);
		pageOnline.addActor(infoChallenge);

		pageOnline.addActor(lblChat);
		pageOnline.addActor(barChat);
		pageOnline.addActor(infoChat);
		pageOnline.addActor(countryFlag);
		pageOnline.addActor(stateFlag);
		if(nativeButton != null) pageOnline.addActor(nativeButton);
		// The flags are aligned after both fields have their final positions, 30 units to the
		// right of each field.
		alignToLeft(txtCountry, countryFlag, 30);
		alignToLeft(txtState, stateFlag, 30);

		addActor(profileImageChooserBox);
		addActor(profileImageCropBox);

		addActor(deleteImageBox);

		pageOnline.setSize(getWidth(), posy);
	}

	/**
	 * Shows "-" for a missing or empty code. The null guard exists because this runs from
	 * performAccountCodeReset and once during page building.
	 */
	private void refreshAccountCodeLabel() {
		if (accountCodeValueLabel == null) return;
		String code = SchnopsnSettingsData.getInstance().getAccountCode();
		accountCodeValueLabel.setText((code == null || code.isEmpty()) ? "-" : code);
	}

	/**
	 * Requests a new account code from the server on a background thread. On success
	 * the returned code replaces the stored one; the result is shown in an info dialog,
	 * failures show the txtNoInternet message.
	 */
	private void performAccountCodeReset() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject resp = MessageManager.getInstance().resetAccountCode();
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						// A missing response or a false or absent success flag counts as failure.
						// A successful response without an account code keeps the stored code but
						// still reports success.
						boolean success = resp != null && resp.optBoolean("success", false);
						if (success) {
							String newCode = resp.optString("accountCode", null);
							if (newCode != null && !newCode.isEmpty()) {
								SchnopsnSettingsData.getInstance().setAccountCode(newCode);
							}
							refreshAccountCodeLabel();
							yesBox.addBoxTextQueueAndFadeIn(
									TranslationManager.translate("accountCodeResetConfirmTitle"),
									TranslationManager.translate("accountCodeResetSuccess"),
									null, "Settings.resetAccountCodeOK");
						} else {
							yesBox.addBoxTextQueueAndFadeIn(
									TranslationManager.translate("textTitleError"),
									TranslationManager.translate("txtNoInternet"),
									null, "Settings.resetAccountCodeFail");
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Resolves the country from its displayed name and the state from its name within that
	 * country. The state badge is shown only when State.badgePath returns a path the asset manager
	 * has. The country badge path uses the lowercased code, so "AT" becomes
	 * "png/ui/badge/flags/at", and unknown countries hide it. Ends by re-checking the boxes, which
	 * depend on country and state.
	 */
	public void updateCountryStateFlags() {
		String sCountry = txtCountry.getText();
		Country country = Country.fromName(sCountry);

		String sState = txtState.getText();
		State state = State.fromName(sState, country.getCode());

		String statePath = State.badgePath(country.getCode(), state.getCode());
		if (statePath != null && gameDelegate.getAssetManager().hasImageQuiet(statePath)) {
			stateFlag.setVisible(true);
			stateFlag.setDrawable(gameDelegate.getAssetManager().getDrawable(statePath));
		} else {
			stateFlag.setVisible(false);
		}

		if(Country.isUnknownCountry(country.getCode())) {
			countryFlag.setVisible(false);
		} else {
			countryFlag.setVisible(true);
			countryFlag.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/flags/"+country.getCode().toLowerCase()));
		}

		updateAllCheckBoxes();
	}

	/**
	 * Builds the privacy page, stacked upward from gapy: an explanation line with the centred
	 * policy and consent buttons, then the delete-user row (with extended stats to its right when
	 * available), replays beside location sharing, send mail beside game history, and team
	 * invites.
	 */
	private void initPagePrivacy() {
		pagePrivacy = new SchnopsnActor(gameDelegate);

		float gapOfOff = labelwi/20;
		float posy = gapy;

		//privacypolicy
		Button privacyPolicyButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btnPrivacyPolicy"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
		privacyPolicyButton.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				Gdx.net.openURI(TranslationManager.translate("privacyPolicyUrl"));
			}
		});

		Button consentButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btnConsent"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
		consentButton.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				gameDelegate.getGameListener().showAdConsent(true);
			}
		});

		// Both buttons are centred as one group: total = width1 + 4*pad + width2, start = centreX
		// - total/2. Two 300-wide buttons with pad 20 give 680 and start 340 left of centre.
		float buttonGap = pad*4;
		float totalButtonsWidth = privacyPolicyButton.getWidth() + buttonGap + consentButton.getWidth();
		float centerX = getWidthH();
		float buttonsStartX = centerX - totalButtonsWidth / 2;

		SchnopsnLabel txtPrivacyPolicyExplanation = gameDelegate.getAssetManager().getVerySmallLabelWhite();
		txtPrivacyPolicyExplanation.setSize(totalButtonsWidth*1.2f, labelhe);
		txtPrivacyPolicyExplanation.setAlignment(Align.center);
		txtPrivacyPolicyExplanation.setPosition(centerX, posy, Align.center | Align.bottom);
		txtPrivacyPolicyExplanation.setText(TranslationManager.translate("txtPrivacyPolicyExplanation"));

		posy += labelhe;
		privacyPolicyButton.setPosition(buttonsStartX, posy, Align.bottomLeft);
		consentButton.setPosition(buttonsStartX + privacyPolicyButton.getWidth() + buttonGap, posy, Align.bottomLeft);

		// A larger gap of eight gapy separates the policy block from the settings rows above it.
		posy += labelhe + gapy*8;

		// USER DELETE
		lblUserDelete = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblUserDelete.setSize(labelwi, labelhe);
		lblUserDelete.setAlignment(Align.right);
		lblUserDelete.setPosition(pad, posy, Align.bottomLeft);
		lblUserDelete.setText(TranslationManager.translate("lblUserDelete"));

		userDeleteButton = getAssetManager().getButton("png/ui/button_small_bin_up", "png/ui/button_small_bin_down");
		userDeleteButton.addListener(new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				clickedDeleteUserButton();
			}
		});
		alignToLeft(lblUserDelete, userDeleteButton, pad);

		//USER DELETE INFO
		SettingInfoButton infoUserDelete = new SettingInfoButton(gameDelegate, "lblUserDelete", "txtUserDeleteExplanation", infoBox);
		alignToLeft(userDeleteButton, infoUserDelete, pad/4f);

		// REPLAYS
		posy += labelhe + gapy;

		SchnopsnLabel lblReplays = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblReplays.setSize(labelwi, labelhe);
		lblReplays.setAlignment(Align.right);
		lblReplays.setPosition(pad, posy, Align.bottomLeft);
		lblReplays.setText(TranslationManager.translate("lblReplays"));

		barReplays = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblReplays, barReplays, pad);

		// SHOW REPLAYS INFO
        SettingInfoButton infoReplays = new SettingInfoButton(gameDelegate, "lblReplays", "txtReplayExplanation", infoBox);
		alignToLeft(barReplays, infoReplays, pad/4f);

		// LOCATION SHARING
		SchnopsnLabel lblLocationSharing = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblLocationSharing.setSize(labelwi, labelhe);
		lblLocationSharing.setAlignment(Align.right);
		lblLocationSharing.setPosition(pad, posy, Align.bottomLeft);
		lblLocationSharing.setText(TranslationManager.translate("lblLocationSharing"));
		alignToLeft(barReplays, lblLocationSharing, gapOfOff);

		barLocationSharing = new OnOffButtonBar(gameDelegate);
		alignToLeft(lblLocationSharing, barLocationSharing, pad);

		// LOCATION SHARING INFO
		SettingInfoButton infoLocationSharing = new SettingInfoButton(gameDelegate, "lblLocationSharing", "txtLocationSharingExplanation", infoBox);
		alignToLeft(barLocationSharing, infoLocationSharing, pad/4f);

		// SEND MAIL
		posy += labelhe + gapy;
		SchnopsnLabel lblSendMail = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblSendMail.setSize(labelwi, labelhe);
		lblSendMail.setAlignment(Align.right);
		lblSendMail.setPosition(pad, posy, Align.bottomLeft);
		lblSendMail.setText(TranslationManager.translate("lblSendMail"));

		barSendMail = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblSendMail, barSendMail, pad);

		//SEND MAIL INFO
		SettingInfoButton infoSendMail = new SettingInfoButton(gameDelegate, "lblSendMail", "txtRececeiveMailsExplanation", infoBox);
		alignToLeft(barSendMail, infoSendMail, pad/4f);

		//GAME HISTORY
		SchnopsnLabel lblGameHistory= gameDelegate.getAssetManager().getSmallLabelWhite();
		lblGameHistory.setSize(labelwi, labelhe);
		lblGameHistory.setAlignment(Align.right);
		lblGameHistory.setPosition(pad, posy, Align.bottomLeft);
		lblGameHistory.setText(TranslationManager.translate("lblGameHistory"));
		alignToLeft(barSendMail, lblGameHistory, gapOfOff);

		barGameHistory = new OnOffButtonBar(gameDelegate);
        alignToLeft(lblGameHistory, barGameHistory, pad);

		//GAME HISTORY INFO
		SettingInfoButton infoGameHistory = new SettingInfoButton(gameDelegate, "lblGameHistory", "txtGameHistoryExplanation", infoBox);
		alignToLeft(barGameHistory, infoGameHistory, pad/4f);

		// Selecting index 0 without remaining premium days (a negative count) is undone by
		// reselecting the previous index, and the premium offer box is shown instead.
		barGameHistory.setBarListener(new ButtonBarListener() {
			@Override
			public void selectionChanged(ButtonBar buttonBar, int oldSelection, int newSelection) {
				if (newSelection == 0 && SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() < 0) {
					barGameHistory.select(oldSelection);
					showGameHistoryPremiumBox();
				}
			}
		});

		//EXT STATS
		posy += labelhe + gapy;

		if(SchnopsnSettingsData.getInstance().isHasExtendedStats()) {
			SchnopsnLabel lblExtStats = gameDelegate.getAssetManager().getSmallLabelWhite();
			lblExtStats.setSize(labelwi, labelhe);
			lblExtStats.setAlignment(Align.right);

			alignToLeft(barReplays, lblExtStats, gapOfOff);
			// The extended stats row takes its X from the replays row but its vertical centre from
			// the delete button, so it sits beside the delete row.
			lblExtStats.setPosition(lblExtStats.getX(), userDeleteButton.getY()+userDeleteButton.getHeight()/2f, Align.left);

			lblExtStats.setText(TranslationManager.translate("lblExtStatsShow"));

			barExtStats = new OnOffButtonBar(gameDelegate);
			alignToLeft(lblExtStats, barExtStats, pad);

			SettingInfoButton infoExtStats = new SettingInfoButton(gameDelegate, "lblExtStatsShow", "txtExtStatsShowExplanation", infoBox);
			alignToLeft(barExtStats, infoExtStats, pad / 4f);

			pagePrivacy.addActor(lblExtStats);
			pagePrivacy.addActor(barExtStats);
			pagePrivacy.addActor(infoExtStats);
		}

		// TEAM INVITES
		SchnopsnLabel lblTeamInvites = gameDelegate.getAssetManager().getSmallLabelWhite();
		lblTeamInvites.setSize(labelwi, labelhe);
		lblTeamInvites.setAlignment(Align.right);
		lblTeamInvites.setPosition(pad, posy, Align.bottomLeft);
		lblTeamInvites.setText(TranslationManager.translate("lblTeamInvites"));

		barTeamInvites = new OnOffButtonBar(gameDelegate);
		barTeamInvites.setName("settingsTeamInvites");
		alignToLeft(lblTeamInvites, barTeamInvites, pad);

		// A message is sent only when the bar disagrees with the server-side flag: on ==
		// isTeamInvitesOff() means they differ. Turning the bar on while the flag says off sends
		// off = false.
		barTeamInvites.setBarListener(new ButtonBarListener() {
			@Override
			public void selectionChanged(ButtonBar buttonBar, int oldSelection, int newSelection) {
				boolean on = barTeamInvites.isOn();
				if(on == MessageReceiver.getInstance().isTeamInvitesOff())
				{
					MessageManager.getInstance().sendTeamInvitesOff(!on, "settings");
				}
			}
		});

		// TEAM INVITES INFO
		SettingInfoButton infoTeamInvites = new SettingInfoButton(gameDelegate, "lblTeamInvites", "txtTeamInvitesExplanation", infoBox);
		alignToLeft(barTeamInvites, infoTeamInvites, pad/4f);

		pagePrivacy.addActor(lblTeamInvites);
		pagePrivacy.addActor(barTeamInvites);
		pagePrivacy.addActor(infoTeamInvites);
		posy += labelhe + gapy;

		pagePrivacy.addActor(lblSendMail);
		pagePrivacy.addActor(lblReplays);
		pagePrivacy.addActor(lblGameHistory);
		// Location sharing controls join the page only when nearby players are enabled.
		// barLocationSharing is created either way, since saveSettings and loadSettings use it
		// unconditionally.
		if(SchnopsnSettingsData.getInstance().isNearbyPlayersEnabled()) {
			pagePrivacy.addActor(lblLocationSharing);
		}

		pagePrivacy.addActor(barSendMail);
		pagePrivacy.addActor(barReplays);
		pagePrivacy.addActor(barGameHistory);
		if(SchnopsnSettingsData.getInstance().isNearbyPlayersEnabled()) {
			pagePrivacy.addActor(barLocationSharing);
		}

		pagePrivacy.addActor(lblUserDelete);
		pagePrivacy.addActor(userDeleteButton);

		pagePrivacy.addActor(txtPrivacyPolicyExplanation);
		pagePrivacy.addActor(privacyPolicyButton);

		pagePrivacy.addActor(infoReplays);
		pagePrivacy.addActor(infoGameHistory);
		if(SchnopsnSettingsData.getInstance().isNearbyPlayersEnabled()) {
			pagePrivacy.addActor(infoLocationSharing);
		}

		pagePrivacy.addActor(infoUserDelete);
		pagePrivacy.addActor(infoSendMail);

		// The consent button is added only when consent must be gathered; its click asks the game
		// listener to show the ad consent dialog.
		if(SchnopsnSettingsData.getInstance().gatherConsent()) {
			pagePrivacy.addActor(consentButton);
		}

		initUserDeleteCodeBox();

		pagePrivacy.setSize(getWidth(), posy);
	}

	/**
	 * Hides all four scroll panes, shows the requested one with its title (game pages get " 1" or
	 * " 2" appended) and re-checks the boxes, so the bonus hint follows pageKey.
	 */
	public void showPage(Page page) {
		pageKey = page;
		scrollPageGame.setVisible(false);
		scrollPageGame2.setVisible(false);
		scrollPageOnline.setVisible(false);
		scrollPagePrivacy.setVisible(false);

		if(page == Page.Game) {
			title.setText(TranslationManager.translate("gamesettings") +" 1");
			scrollPageGame.setVisible(true);
		}
		else if(page == Page.Online) {
			title.setText(TranslationManager.translate("onlinesettings"));
			scrollPageOnline.setVisible(true);
		}
		else if(page == Page.Game2) {
			title.setText(TranslationManager.translate("gamesettings") +" 2");
			scrollPageGame2.setVisible(true);
		}
		else if(page == Page.Privacy) {
			title.setText(TranslationManager.translate("tabPrivacy"));
			scrollPagePrivacy.setVisible(true);
		}
		updateAllCheckBoxes();
	}

/**
 * Countries with regions use a country-specific label key: a code "xy" with regions reads
 * "optionStateXY". Any other code, or null, reads "optionState".
 */
private void updateStateLabel(String country) {
	if (lblState == null) return;
	String key = (country != null && State.hasRegions(country)) ? ("optionState" + country.toUpperCase()) : "optionState";
	lblState.setText(TranslationManager.translate(key));
}

/**
 * The field, its label and its touch overlay are switched together, so a hidden state row cannot
 * still open the picker.
 */
private void setStateUIVisible(boolean visible) {
	lblState.setVisible(visible);
	txtState.setVisible(visible);
	lblStateTouch.setVisible(visible);
}

	private void setPasswordChangeButtonVisible() {
		// The password button needs an email that is both valid and non-empty.
		passwordChangeButton.setVisible(Globals.isEmailValid(getEmail()) && !getEmail().isEmpty());
	}


	/**
	 * Only the profile image is disposed here; its return value is passed through, and 0 is
	 * returned when it does not exist.
	 */
	@Override
	public int disposeActor() {
		if(imgProfile != null) return imgProfile.disposeActor();
		return 0;
	}


	/**
	 * Any index other than 0 or 2 to 5, including 1, stores the FR deck, the same value that
	 * getCardTypeIndexFromPrefs maps back to 1. An unknown background index resolves to WOOD
	 * inside fromIndex. Preferences are saved at once and the deck reloaded, so the choice applies
	 * even if the screen is later left without saving.
	 */
	private void saveCardsAndTableSettings(int cardTypeIndex, int backgroundIndex) {
		SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();

		// cardTypeIndex: 0=DD, 1=FR, 2=FR2, 3=MIX, 4=DDOLD, 5=MODERN
		if(cardTypeIndex == 0) {
			prefs.setDeckType("DECKTYPE_DD");
		} else if(cardTypeIndex == 2) {
			prefs.setDeckType("DECKTYPE_FR2");
		} else if(cardTypeIndex == 3) {
			prefs.setDeckType("DECKTYPE_MIX");
		} else if(cardTypeIndex == 4) {
			prefs.setDeckType("DECKTYPE_DDOLD");
		} else if(cardTypeIndex == 5) {
			prefs.setDeckType("DECKTYPE_MODERN");
		} else {
			prefs.setDeckType("DECKTYPE_FR");
		}

		// backgroundIndex: 0=WOOD, 1=CLASSIC, 2=STONE, 3=GREEN, 4=CUSTOM
		SchnopsnLog.i("SettingsScreenActor: Saving background with index=" + backgroundIndex);
		Background bkgnd = Background.fromIndex(backgroundIndex);
		SchnopsnLog.i("SettingsScreenActor: Background enum resolved to type=" + bkgnd.getType());
		prefs.setBkgnd(bkgnd.getType());

		// Save the preferences to persist the changes
		prefs.savePreferences();
		SchnopsnLog.i("SettingsScreenActor: Preferences saved with background=" + prefs.getBkgnd());

		gameDelegate.getAssetManager().loadDeck(true);
	}

	/**
	 * Writes every control back into the preferences singleton and saves once at the end. The name
	 * is stored only when it is longer than one character after trimming. The email is stored only
	 * when valid or empty. The birthdate is converted to yyyy-MM-dd only when isBirthdateValid
	 * accepts it. The state is kept for Austria or for a region of the chosen country, and
	 * otherwise cleared.
	 */
	private void saveSettings() {

		SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();
		SchnopsnLog.v("Settings SavePreferences");
		// Buttons are labelled 1 to 5 from index 0, so the stored speed is the index plus one.
		prefs.setGameSpeed(barGameSpeed.getSelectedIndex()+1);
		prefs.setCountDirectionUp(barCountDir.getSelectedIndex() == 0);
		prefs.setMusicOn(barMusic.isOn());
		if(barFullscreen != null) {
			boolean oldFS = prefs.isFullscreen();
			prefs.setFullscreen(barFullscreen.isOn());
			if(oldFS != prefs.isFullscreen()) gameDelegate.getGameListener().fullscreen(prefs.isFullscreen());
		}
		prefs.setSoundsOn(barSounds.isOn());
		prefs.setAutoSwitch(barAutoSwitch.isOn());
		prefs.setShowGameMessages(barShowMessages.isOn());
		prefs.setChatenabled(barChat.isOn());
		prefs.setVibrateEnabled(barVibrate.isOn());
		prefs.setTurnCardEnabled(barTurncard.isOn());
		prefs.setShowBummerlCounter(barBummerls.isOn());
		prefs.setSaveGameState(barSaveGameState.isOn());
		prefs.setEmojiEnabled(barShowEmojis.isOn());

		//Challenge
		prefs.setChallengeenabled(barChallenge.isOn());
		prefs.setDailyChallengeEnabled(barDailyChallenge.isOn());
		prefs.setEnableMessageImages(barMessageImages.isOn());

		prefs.setAutoAnnounce(barAutoAnnounce.isOn());
		prefs.setShowRestCards(barShowRestCards.isOn());
		prefs.setDoubleTap(barDoubleTap.isOn());

		// The language active before saving is compared with the chosen code; TranslationManager
		// is re-initialised only when it changed.
		String oldLanguage = TranslationManager.getLanguage();
		prefs.setSettingsLanguage(languages.get(barLanguage.getSelectedIndex()));
		SchnopsnLog.v("Settings Language is:"+prefs.getSettingsLanguage());
		if(!prefs.getSettingsLanguage().equals(oldLanguage)) TranslationManager.getInstance().init();

		if(isPlayerNameValid()) {
			String sPlayername = txtName.getText().trim();
			prefs.setPlayername(sPlayername);
		}

		if(isEmailValid()) {
			String sEmail = getEmail();
			prefs.setEmail(sEmail);
			SchnopsnLog.v("Settings Email = "+sEmail);

		}

		String sBirthdate = txtBirthdate.getText().trim();
		if (isBirthdateValid(sBirthdate)) {
			//saving Date in correct format
			String convBirthdate = SchnopsnUtils.convertStringDateWithFormatToFormat(sBirthdate, "dd.MM.yyyy", "yyyy-MM-dd");
			SchnopsnLog.v("Settings Birthday = "+convBirthdate);
			prefs.setBirthday(convBirthdate);
		} else {
			SchnopsnLog.e("Save Settings, birthdate is not valid: " + sBirthdate);
		}

		String sCountry = txtCountry.getText();
		Country country = Country.fromName(sCountry);
		prefs.setCountry(country.getCode());

		String sState = txtState.getText();
		State state = State.fromName(sState, country.getCode());
		if(Country.isAustria(country)) {
			prefs.setState(state.getCode());
		} else if (State.isRegionOf(country.getCode(), state.getCode())) {
			// Preserve sub-region for any country that has regions
			prefs.setState(state.getCode());
		} else {
			prefs.setState("");
		}

		Gender gender = Gender.fromIndex(barGender.getSelectedIndex());
		prefs.setGender(gender.getCode());

		// A stored value of 0 is left as it is whatever the bar shows. Otherwise on stores 1 and
		// off stores 2, the value loadSettings treats as off.
		if (SchnopsnSettingsData.getInstance().getSendMailEnabled() != 0) {
			if (barSendMail.isOn()) {
				prefs.setSendMailEnabled(1);
			} else {
				prefs.setSendMailEnabled(2);
			}
		}
		prefs.setShowReplays(barReplays.isOn());
		prefs.setShowGameHistory(barGameHistory.isOn());

		if(barExtStats != null) prefs.setShowExtendedStats(barExtStats.isOn());

		// Check if location sharing setting changed
		boolean wasLocationSharingEnabled = prefs.getLocationSharingEnabled();
		boolean isLocationSharingEnabled = barLocationSharing.isOn();
		prefs.setLocationSharingEnabled(isLocationSharingEnabled);

		// Notify server if location sharing was disabled
		if (wasLocationSharingEnabled && !isLocationSharingEnabled) {
			MessageManager.getInstance().notifyLocationSharingDisabled();
		} else if (!wasLocationSharingEnabled && isLocationSharingEnabled) {
			// Start background location updates when the user enables the feature
			MessageManager.getInstance().startBackgroundLocationUpdates();
		}
		prefs.setDoubleStakeEnabled(barDoubleStake.isOn());

		SchnopsnLog.v("Settings State = "+state.getName()+" "+state.getCode());
		SchnopsnLog.v("Settings Country = "+country.getName()+" "+ country.getCode());
		SchnopsnLog.v("Settings Gender = "+gender.getIndex()+" "+gender.getCode());


		prefs.savePreferences();

		// Update daily challenge widget visibility in homescreen
		try {
			Screen currentScreen = gameDelegate.getScreen();
			if (currentScreen instanceof com.galmemex.schnopsn.screens.HomeScreen) {
				com.galmemex.schnopsn.screens.HomeScreen homeScreen =
					(com.galmemex.schnopsn.screens.HomeScreen) currentScreen;
				if (homeScreen.getMenuScreenActor() instanceof com.galmemex.schnopsn.actors.ui.HomeScreenActor) {
					com.galmemex.schnopsn.actors.ui.HomeScreenActor homeScreenActor =
						(com.galmemex.schnopsn.actors.ui.HomeScreenActor) homeScreen.getMenuScreenActor();
					homeScreenActor.updateDailyChallengeWidgetVisibility();
				}
			}
		} catch (Exception e) {
			SchnopsnLog.e("Failed to update daily challenge widget visibility: " + SchnopsnUtils.stackTraceToString(e));
		}
	}

	/**
	 * Fills every control from preferences, mirroring saveSettings: speed minus one, the stored
	 * birthday converted from yyyy-MM-dd to dd.MM.yyyy, the same state rules, and the state row
	 * shown only for countries with regions. It ends with updateCountryStateFlags, which re-checks
	 * the boxes. It runs at construction, after a native logon and after a user change.
	 */
	private void loadSettings() {
		SchnopsnLog.v("Settings loadPreferences");
		SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();

		// Update cards and table display
		updateCardsAndTableDisplay();

		barGameSpeed.select(prefs.getGameSpeed() - 1);
		barCountDir.select(prefs.isCountDirectionUp() ? 0 : 1);
		barMusic.select(prefs.isMusicOn());
		if(barFullscreen != null) barFullscreen.select(prefs.isFullscreen());
		barSounds.select(prefs.isSoundsOn());
		barShowMessages.select(prefs.isShowGameMessages());
		barAutoSwitch.select(prefs.isAutoSwitch());
		barChat.select(prefs.isChatenabled());
		barVibrate.select(prefs.isVibrateEnabled());
		barBummerls.select(prefs.isShowBummerlCounter());
		barSaveGameState.select(prefs.isSaveGameState());
		barShowEmojis.select(prefs.isEmojiEnabled());
		barTurncard.select(prefs.isTurnCardEnabled());

		//Challenge
		barChallenge.select(prefs.isChallengeenabled());
		barDailyChallenge.select(prefs.isDailyChallengeEnabled());
		barMessageImages.select(prefs.isEnableMessageImages());

		barAutoAnnounce.select(prefs.isAutoAnnounce());
		barShowRestCards.select(prefs.isShowRestCards());
		barDoubleTap.select(prefs.isDoubleTap());
		// Selects the button whose code matches the active language; if none matches, barLanguage
		// keeps its previous selection.
		int i = 0;
		for (String s : languages) {
			if (s.equals(TranslationManager.getLanguage())) {
				barLanguage.select(i);
			}
			i++;
		}
		txtName.setText(prefs.getPlayername());
		txtEmail.setText(prefs.getEmail());

		String convBirthday = SchnopsnUtils.convertStringDateWithFormatToFormat(prefs.getBirthday(), "yyyy-MM-dd", "dd.MM.yyyy");
		txtBirthdate.setText(convBirthday);

		Gender lGender = Gender.fromCode(prefs.getGender());
		barGender.select(lGender.getIndex());
		imgProfile.updateMe();

		Country lCountry = Country.fromCode(prefs.getCountry());
		txtCountry.setText(lCountry.getName());

		State lState = State.fromCode(prefs.getState());
		if(Country.isAustria(lCountry)) {
			txtState.setText(lState.getName());
		} else if (State.isRegionOf(lCountry.getCode(), prefs.getState())) {
			txtState.setText(lState.getName());
		} else {
			txtState.setText("");
		}
		setStateUIVisible(State.hasRegions(lCountry.getCode()));
		updateStateLabel(lCountry.getCode());
		setPasswordChangeButtonVisible();
		// Every stored value except 2 shows as on, including 0, which saveSettings then leaves
		// untouched.
		barSendMail.select(prefs.getSendMailEnabled() != 2);

		barReplays.select(prefs.isShowReplays());
		barGameHistory.select(prefs.isShowGameHistory());
		if(barExtStats != null) barExtStats.select(prefs.isShowExtendedStats());
		// Team invites are read from MessageReceiver's server-side flag rather than from
		// preferences.
		if (barTeamInvites != null) barTeamInvites.select(!MessageReceiver.getInstance().isTeamInvitesOff());
		barLocationSharing.select(prefs.getLocationSharingEnabled());
		barDoubleStake.select(prefs.isDoubleStakeEnabled());

		// Update user ID display
		XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
		// The user id label is shown only once MessageReceiver has the own user; it is also a
		// dev-mode tap target.
		if (myUser != null) {
			lblUserId.setText("User ID: " + myUser.getId());
			lblUserId.setVisible(true);
		} else {
			lblUserId.setVisible(false);
		}

		updateCountryStateFlags();
	}

	private String getEmail() {
		return txtEmail.getText().trim();
	}

	/**
	 * Empty emails are not sent. The server's answer comes back as action 320 and is handled in
	 * handleMailChecked.
	 */
	private void checkEmailInUse() {
		String email = getEmail();
		if(email.length() > 0) {
			MessageManager.getInstance().sendCheckMail(email);
		}
	}

	/**
	 * Deleted users and unknown users always pass. Known users must have a name longer than one
	 * character, a birthdate in the expected shape (empty passes) and an email that is valid or
	 * empty. The first failure returns false; name and email failures show a box, while a bad
	 * birthdate is only logged.
	 */
	private boolean isInputCorrect() {
		if(SchnopsnSettingsData.getInstance().isDeletedUser()) return true;

		if(SchnopsnSettingsData.getInstance().isUserKnown()) {
			if(!isPlayerNameValid()) {
				yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("playerNameMissing"),
						TranslationManager.translate("enterNewName"), null, "Settings.playerNameMissing");
				return false;
			}
			if (!isBirthdateValid(txtBirthdate.getText())) {
				SchnopsnLog.e("Birthdate picker of OS="+Globals.OS + "produced an invalid birthdate="+txtBirthdate.getText());
				return false;
			}
			if (!isEmailValid()) {
				yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("emailNotCorrect"),
						TranslationManager.translate("emailControlPromt"), new InfoBoxListener() {
							@Override
							public void yes() {
								txtEmail.setText("");
							}
						}, "Settings.emailNotCorrect");
				return false;
			}
		}
		return true;
	}

	private boolean isPlayerNameValid() {
		String sPlayername = txtName.getText().trim();
		// The name is trimmed first, so "A" or " A " fails and "Al" passes.
		return sPlayername.length() > 1;
	}

	private boolean isBirthdateValid(String sBirthdate) {
		// Null or empty counts as valid. Otherwise only the shape is checked: two digits, a dot,
		// two digits, a dot, four digits. Day 99 passes, while a single-digit day fails.
		if(sBirthdate != null && sBirthdate.length() > 0) {
			final String DATE_PATTERN =
					"\\d{2}[.]\\d{2}[.]\\d{4}";
			return sBirthdate.matches(DATE_PATTERN);
		}
		return true;
	}

	private boolean isEmailValid() {
		String sEmail = getEmail();
		// An empty email counts as valid, so clearing the field is allowed.
		return (Globals.isEmailValid(sEmail) || sEmail.isEmpty());

	}

	private void restoreOriginalEmail() {
		txtEmail.setText(SchnopsnSettingsData.getInstance().getEmail());
	}

	private boolean isOriginalEmail() {
		String originalEmail = SchnopsnSettingsData.getInstance().getEmail();
		return getEmail().equals(originalEmail);
	}

	/**
	 * Runs when the name or email field finishes editing. The password button is re-evaluated
	 * first. If the email equals the stored one it returns before anything else, including the
	 * checkbox update. Otherwise it asks the server whether the address is in use, but only if all
	 * input is valid.
	 */
	public void textfieldDone() {
		SchnopsnLog.v("SettingsScreenActor done");
		setPasswordChangeButtonVisible();
		if(isOriginalEmail()) return;

		if(isInputCorrect()) checkEmailInUse();
		updateAllCheckBoxes();
	}

	/**
	 * The confirmation names the stored player name. Yes opens the deletion code box, which
	 * performs the actual deletion.
	 */
	private void clickedDeleteUserButton() {
		final String title = TranslationManager.translate("deleteUserTitle");
		final String message = TranslationManager.translate("deleteUserText", SchnopsnSettingsData.getInstance().getPlayername());
		menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(title,
				message,
				new InfoBoxListener() {
					@Override
					public void yes() {
						userDeleteCodeBox.fadeIn();
					}

				}, "Settings.deleteUser");
	}

	private void showGameHistoryPremiumBox() {
		// Opens the premium gate with this actor as parent, the "gamehistory" feature key and the
		// "premiumFeatureHistory" text key.
		PremiumGateBox.show(gameDelegate, this, menuScreenDelegate, "gamehistory", "premiumFeatureHistory", null);
	}

	/**
	 * After the base deletion step, the server is told to delete the user. userDeleted is set only
	 * around fadeOutSettings so fadeOut skips the relogin, then cleared again. If input is
	 * invalid, fadeOut stays on this screen.
	 */
	private void initUserDeleteCodeBox() {
		userDeleteCodeBox = new UserDeleteCodeBox(gameDelegate, menuScreenDelegate) {
			@Override
			public void deleteUserFinally() {
				super.deleteUserFinally();
				SchnopsnLog.v("##### delete my user #####");
				MessageManager.getInstance().sendDeleteUser();
				userDeleted = true;
				fadeOutSettings();
				userDeleted = false;
			}
		};
	 	alignToCenter(userDeleteCodeBox);
		addActor(userDeleteCodeBox);
	}

	private void bummerlResetButtonClicked() {
		resetBummerlBox.fadeIn();
	}

	private void initResetBummerlBox() {
		resetBummerlBox = new ResetBummerlBox(gameDelegate, menuScreenDelegate);
		resetBummerlBox.setPosition(getWidthH(), getHeightH(), Align.center);
		addActor(resetBummerlBox);
	}

	/**
	 * Page indices match the order in which the constructor adds the tabs, so they can be passed
	 * straight to the tab bar.
	 */
	enum Page {
		Game(0), Game2(1), Privacy(2), Online(3);
		private final int index;

		Page(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * True when the given tab index belongs to this page.
		 */
		public boolean isEqual(int idx) {
			return index == idx;
		}
	}

	// ========== CARDS AND TABLE METHODS ==========

	private void updateCardsAndTableDisplay() {
		SchnopsnSettingsData prefs = SchnopsnSettingsData.getInstance();

		int cardTypeIndex = getCardTypeIndexFromPrefs(prefs);
		int backgroundIndex = getBackgroundIndexFromPrefs(prefs);

		// Update card type display
		String cardImagePath = "png/ui/card" + cardTypeIndex + "_selected";
		imgCardTypeDisplay.setDrawable(gameDelegate.getAssetManager().getDrawable(cardImagePath));

		// Update background display
		Background bkgnd = Background.fromIndex(backgroundIndex);
		String backgroundImagePath = getBackgroundImagePath(bkgnd);
		imgBackgroundDisplay.setDrawable(gameDelegate.getAssetManager().getDrawable(backgroundImagePath));
	}

	/**
	 * Inverse of the mapping in saveCardsAndTableSettings; a null or unrecognised deck type gives
	 * index 1.
	 */
	private int getCardTypeIndexFromPrefs(SchnopsnSettingsData prefs) {
		String deckType = prefs.getDeckType();
		if("DECKTYPE_DD".equals(deckType)) {
			return 0;
		} else if("DECKTYPE_FR2".equals(deckType)) {
			return 2;
		} else if("DECKTYPE_MIX".equals(deckType)) {
			return 3;
		} else if("DECKTYPE_DDOLD".equals(deckType)) {
			return 4;
		} else if("DECKTYPE_MODERN".equals(deckType)) {
			return 5;
		}
		return 1; // DECKTYPE_FR or default
	}

	private int getBackgroundIndexFromPrefs(SchnopsnSettingsData prefs) {
		// Unknown background types fall back to WOOD inside fromType, so this yields index 0 for
		// them.
		Background bkgnd = Background.fromType(prefs.getBkgnd());
		return bkgnd.getIndex();
	}

	private String getBackgroundImagePath(Background bkgnd) {
		// The path is built from the lowercased enum type, so every Background value needs a
		// matching "_selected" image asset.
		String type = bkgnd.getType().toLowerCase();
		return "png/ui/background_" + type + "_selected";
	}

	/**
	 * index is the background's position in the cards-and-table popup, and type is the string
	 * stored in preferences. Both lookups fall back to WOOD and log an error when nothing matches.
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
			if(WOOD.getType().contentEquals(type)) return WOOD;
			if(CLASSIC.getType().contentEquals(type)) return CLASSIC;
			if(STONE.getType().contentEquals(type)) return STONE;
			if(GREEN.getType().contentEquals(type)) return GREEN;
			if(CUSTOM.getType().contentEquals(type)) return CUSTOM;
			SchnopsnLog.e("Unknown Background type=" + type);
			return WOOD;
		}

		public static Background fromIndex(int index) {
			if(WOOD.getIndex() == index) return WOOD;
			if(CLASSIC.getIndex() == index) return CLASSIC;
			if(STONE.getIndex() == index) return STONE;
			if(GREEN.getIndex() == index) return GREEN;
			if(CUSTOM.getIndex() == index) return CUSTOM;
			SchnopsnLog.e("Unknown Background index=" + index);
			return WOOD;
		}

		int getIndex() {
			return index;
		}

		public String getType() {
			return type;
		}
	}
}

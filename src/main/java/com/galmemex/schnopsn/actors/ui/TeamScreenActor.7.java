package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTable;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRow;
import com.galmemex.schnopsn.actors.ui.schnopsntable.SchnopsnTableRowFormat;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamLeague;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;
import java.util.HashMap;
import java.util.Map;

public class TeamScreenActor extends MenuScreenActor {

	private Team team;
	private TeamSeason season;
	private Image colorSpriteTop;

	// tab info
	private final float padElement = 1.5f * Globals.EXIT_PAD_X;

	private Stack contentStack;
	private long onlySeasonTableId;

	interface tabContent {
		void updateContent();
		void refreshContent();
		SchnopsnActor getActor();
		String getId();
	}

	class LigaInfoContent extends SchnopsnActor implements tabContent {
		private final Stack statusBar;

		private final SchnopsnScrollPane scrollPane;
		private final SchnopsnTable teamsTable;
		private TeamImageListener ligaTeamImageListener;

		public LigaInfoContent (GameDelegate gameDelegate) {
			super(gameDelegate);

			// Takes its size from the outer contentStack, so that stack must be sized before this
			// content is built. onlySeasonTableId is also only read here, at construction.
			this.setSize(contentStack.getWidth(), contentStack.getHeight());

			float w = this.getWidth();
			ligaTeamImageListener = new TeamImageListener() {
				@Override
				public void clicked(Team team, int where) {
					showTeam(team);
				}
			};
			Table ligaHeadingTable = new Table();
			ligaHeadingTable.add(getAssetManager().getAlignLabel(TranslationManager.translate("lblLigaRegister"), Align.left, Globals.F_BIG, Globals.C_BLACK)).padLeft(padElement / 2).align(Align.left).width(w * 0.39f).fill();

			Button mn = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
			mn.setPosition(this.getWidth() - Globals.EXIT_PAD_X, this.getHeight() - mn.getHeight() - 10.0f, Align.bottomRight);

			Button website = getAssetManager().getButton("png/ui/button_teams_online_up", "png/ui/button_teams_online_down");
			website.setPosition(mn.getX() - 6.0f, this.getHeight() - website.getHeight() - 10.0f, Align.bottomRight);

			website.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SchnopsnLog.logScreen("WEB_TEAMS_CLICK");
					Gdx.net.openURI("https://teams-portal.example/teams");
				}
			});
			mn.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					TeamScreenActor.this.navigateBack();
				}
			});

			statusBar = new Stack();
			statusBar.setSize(getWidth(), 150);
			Image colorSpriteHeader = getAssetManager().getBoxRect(0, 0, Globals.C_TRANSPARENT_WHITE);
			statusBar.add(colorSpriteHeader);
			statusBar.add(ligaHeadingTable);

			// Uses the outer colorSpriteTop, which must already exist when this content is
			// created.
			alignToTop(colorSpriteTop, statusBar, 0);
			statusBar.setX(0);
			addActor(statusBar);

			teamsTable = new SchnopsnTable(gameDelegate);
			teamsTable.setProfileImageListener(profileImageListener);
			teamsTable.setTeamImageListener(ligaTeamImageListener);
			scrollPane = new SchnopsnScrollPane(null);
			// With a season-only table the pane grows by 100 and moves down by 100, so its top
			// edge stays put. For example, height 1000 and a 150 status bar give a 950-high pane
			// at y = -100, whose top is at 850 as before.
			float sbh = getHeight() - statusBar.getHeight();
			if(onlySeasonTableId > 0)
				sbh = getHeight() - statusBar.getHeight() + 100.0f;
			scrollPane.setSize(getWidth(), sbh);
			scrollPane.setActor(teamsTable);
			float pad = 0;
			if(onlySeasonTableId > 0)
				pad = 100.0f;
			scrollPane.setPosition(0, -pad);
			alignToTop(statusBar, teamsTable, 0);
			teamsTable.align(Align.top);

			addActor(scrollPane);
			addActor(mn);
			addActor(website);
			// Raised after all children are added, so both buttons draw above the scroll pane.
			// website is raised last and ends up above mn.
			mn.setZIndex(9999);
			website.setZIndex(9999);
		}

		public void setupTeamTableColumns(SchnopsnTable table) {
			table.clearTable();
			// The four column fractions add up to 1.0 of the table width. The keys here must match
			// the keys used in teamCellRow.
			table.addColumn(TranslationManager.translate("txtTournamentTableRank"), "rank", 0.15f);
			table.addColumn(TranslationManager.translate("txtTeam"), "team", 0.42f);
			table.addColumn(TranslationManager.translate("txtLastSeason"), "lastseason", 0.21f);
			table.addColumn(TranslationManager.translate("lblTeamScore"), "score", 0.22f);
			table.setWidth(getWidth());
			table.addHeading();
		}

		private SchnopsnTableRow teamCellRow(final Team t) {
			SchnopsnTableRow r = new SchnopsnTableRow();
			Team currentTeam = MessageReceiver.getInstance().getCurrentTeam();
			Color lblColor = Color.WHITE;
			// Only the team whose id matches the current team is shown in green; every other team
			// is white.
			if(t != null && currentTeam != null && t.getId().equals(currentTeam.getId()))
				lblColor = Color.GREEN;

			r.addString("rank", Integer.toString((int)t.getRank()));
			r.addTeam("team", t);
			SchnopsnTableRowFormat colFormat = new SchnopsnTableRowFormat();
			colFormat.setLabelColor(lblColor);
			r.addFormat("team", colFormat);
			r.addString("lastseason", t.lastSeasonRankString());
			r.addString("score", String.valueOf(t.getTeamScore()));

			return r;
		}

		@Override
		public void refreshContent () {

		}

		@Override
		public void updateContent() {
			teamsTable.clear();
			setupTeamTableColumns(teamsTable);
			// With no season loaded, the table holds only its column headings.
			if(season != null) {
				int cnt = 1;
				for (TeamLeague l : season.getLeagues()) {
					// Trophy images are picked by league position, starting at 1, so league order
					// decides which trophy each league shows.
					Image trophy = getAssetManager().getImage("png/ui/Teams_Pokale_0" + cnt);
					trophy.setSize(trophy.getWidth() * 1.333f, trophy.getHeight() * 1.333f);
					teamsTable.add(getTextImageTitle(l.getName(), true, trophy));
					teamsTable.row();
					cnt++;
					for (final Team t : l.getTeams()) {
						// Each team row is built inside the callback, so the current-team
						// highlight is read when the callback runs, not while the table is filled.
						teamsTable.addLazy(teamsTable.getWidth(), Globals.BAR_HEIGHT, t, () -> {
							teamsTable.renderRow(teamCellRow(t));
						});
						teamsTable.row();
					}
					// An empty title row separates one league from the next.
					teamsTable.add(getTextTitle("", false));
					teamsTable.row();
				}
			}
		}

		@Override
		public SchnopsnActor getActor() {
			return this;
		}

		@Override
		public String getId() {
			// This key identifies the league tab among the tab contents.
			return "liga";
		}
	}


	static class CreditsBox extends Box {

		private Team team;
		private SchnopsnLabel teamBalance, teamBalanceNew, myBalance, myBalanceNew;
		SchnopsnTextfield amountTextField;

		@Override
		public void fadeIn() {
			super.fadeIn();
			team = MessageReceiver.getInstance().getCurrentTeam();
			XMPPUser user = MessageReceiver.getInstance().getMyUser();
			int def = getDefaultAmount(user.getCredits()).intValue();
			amountTextField.setText(String.valueOf(def));
			setBalances((int) user.getCredits()-def, team.getBalance().intValue()+def);
		}

		public CreditsBox(GameDelegate gameDelegate){
			super(gameDelegate, 950, 1000, Globals.BOX_ROUND);
			addCancel();
			SchnopsnTextFieldListener schnopsnTextFieldListener = new SchnopsnTextFieldListener() {
				@Override
				public void typed() {
					long maxAmount = MessageReceiver.getInstance().getMyUser().getCredits();
					if(!amountTextField.isEmptyText()) {
						long typedAmount = Globals.parseFormattedNumber(amountTextField.getText());
						// Typing at or above the user's credits caps the field at the full
						// balance. The preview then shows 0 left for the user and the balance plus
						// everything for the team.
						if(typedAmount >= maxAmount) {
							amountTextField.setText(Globals.getSuffixNum(maxAmount, 5));
							setBalances(0, Math.round((team.getBalance() + maxAmount)));
						} else {
							setBalances((int) (maxAmount - typedAmount), (int) (team.getBalance() + typedAmount));
						}
					} else {
						setBalances((int) maxAmount, Math.round(team.getBalance()));
					}
				}

				@Override
				public void enter() {

				}

				@Override
				public void done(boolean isEnter) {

				}

				@Override
				public void clicked() {

				}
			};

			team = MessageReceiver.getInstance().getCurrentTeam();
			Image myBalanceIcon = getAssetManager().getImage("png/ui/TeamKonto03");
			myBalanceIcon.setSize(myBalanceIcon.getWidth()*0.533f, myBalanceIcon.getHeight()*0.533f);
			Image teamBalanceIcon = getAssetManager().getImage("png/ui/TeamKonto02");
			teamBalanceIcon.setSize(teamBalanceIcon.getWidth()*0.533f, teamBalanceIcon.getHeight()*0.533f);
			Image arrowRightOne = getAssetManager().getImage("png/ui/Icons_Liga_UpC_relief");
			arrowRightOne.setSize(arrowRightOne.getWidth()*0.2f, arrowRightOne.getHeight()*0.2f);
			Image arrowRightTwo = getAssetManager().getImage("png/ui/Icons_Liga_UpC_relief");
			arrowRightTwo.setSize(arrowRightTwo.getWidth()*0.2f, arrowRightTwo.getHeight()*0.2f);

			float pad = 10, margin = 50, buttonSize = 150, txtFieldWidth = 650;

			SchnopsnLabel title = gameDelegate.getAssetManager().getBigLabel(Globals.C_BLACK);
			title.setWidth(getWidth());
			title.setText(TranslationManager.translate("titleDepositCredits"));

			teamBalance = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			teamBalance.setText(Globals.getSuffixNum(team.getBalance(), 5));

			teamBalanceNew = gameDelegate.getAssetManager().getSmallLabel(Globals.C_GREEN);

			XMPPUser user = MessageReceiver.getInstance().getMyUser();

			myBalance = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			myBalance.setText(Globals.getSuffixNum(user.getCredits(), 5));

			myBalanceNew = gameDelegate.getAssetManager().getSmallLabel(Globals.C_RED);
			Button depositButton = getAssetManager().getButton("png/ui/button_accept_up", "png/ui/button_accept_down");
			Button declineButton = getAssetManager().getButton("png/ui/button_decline_up", "png/ui/button_decline_down");

			Table actionTable = new Table();
			actionTable.add(declineButton).pad(pad*6);
			actionTable.add(depositButton).pad(pad*6);

			amountTextField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
			amountTextField.setSize(txtFieldWidth, 100);
			amountTextField.setAlignment(Align.center);
			amountTextField.setMoveActor(this);
			amountTextField.setTextFieldFilter(new CalTextField.TextFieldFilter.DigitsOnlyFilter());
			Long defaultAmount = getDefaultAmount(user.getCredits());
			amountTextField.setText(String.valueOf(defaultAmount));
			setBalances((int) (user.getCredits()-defaultAmount), (int) (team.getBalance()+defaultAmount));

			SchnopsnTextfield messageTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtCreditsMessage"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
			messageTextField.setSize(txtFieldWidth, 100);

			amountTextField.setMoveActor(this);
			amountTextField.setSchnopsnTextFieldListener(schnopsnTextFieldListener);

			Button plusTenButton = getAssetManager().getSmallTextButton("+10", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
			Button plusHundredButton = getAssetManager().getSmallTextButton("+100", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
			Button plusThousandButton = getAssetManager().getSmallTextButton("+1K", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");
			Button plusFiveThousandButton = getAssetManager().getSmallTextButton("+5K", "png/ui/button_11_v2_up", "png/ui/button_11_v2_down");

			Table amountTable = new Table();
			amountTable.add(plusTenButton).pad(pad).size(buttonSize);
			amountTable.add(plusHundredButton).pad(pad).size(buttonSize);
			amountTable.add(plusThousandButton).pad(pad).size(buttonSize);
			amountTable.add(plusFiveThousandButton).pad(pad).size(buttonSize);

			depositButton.addListener(new ClickListener(){
				@Override
				public void clicked (InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					long depositAmount = 0;
					if(!amountTextField.isEmptyText()) {
						depositAmount = Long.parseLong(amountTextField.getText());
					}
					SchnopsnLog.i(String.valueOf(depositAmount));
					// Sends only when 0 < amount <= current credits. Otherwise nothing is sent and
					// the box stays open.
					if(depositAmount <= user.getCredits() && depositAmount > 0) {
						MessageManager.getInstance().sendTeamAddFunds(depositAmount, messageTextField.getText());
						fadeOut();
					}
				}
			});

			declineButton.addListener(new ClickListener(){
				@Override
				public void clicked (InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					fadeOut();
				}
			});

			Map<Integer, Button> buttonMap = new HashMap<>();
			buttonMap.put(10, plusTenButton);
			buttonMap.put(100, plusHundredButton);
			buttonMap.put(1000, plusThousandButton);
			buttonMap.put(5000, plusFiveThousandButton);

			// Each listener captures its own entry, so HashMap iteration order does not matter.
			for (final Map.Entry<Integer, Button> entry : buttonMap.entrySet()) {
				entry.getValue().addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						super.clicked(event, x, y);
						int val = entry.getKey();
						// The remaining credits come back from the preview label, with "K" turned
						// into "000" (so "12K" reads as 12000). The labels therefore hold state
						// between clicks, and setBalances must keep writing them.
						int userCredits = Integer.parseInt(myBalanceNew.getText().toString().replace("K", "000"));
						long amount = calcPlusAmount(amountTextField, val);
						SchnopsnLog.v("amount is "+amountTextField.getText()+" val is "+val+" calc is "+amount+" user credits is "+userCredits);
						// A step is only added while the previewed remaining credits cover it.
						// Both previews then move by exactly that step, in opposite directions.
						if(userCredits >= val) {
							amountTextField.setText(String.valueOf(amount));
							setBalances(userCredits - val,Integer.parseInt(String.valueOf(teamBalanceNew.getText()).replace("K", "000")) + val);
						}
					}
				});
			}

			Group myCreditsGroup = new Group();
			myCreditsGroup.setWidth(txtFieldWidth / 2);
			myCreditsGroup.setTransform(false);

			SchnopsnLabel userBalanceTitle = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			userBalanceTitle.setWidth(myCreditsGroup.getWidth());
			userBalanceTitle.setText(TranslationManager.translate("txtMyCredits"));

			myBalanceIcon.setPosition(myCreditsGroup.getWidth()/2 - myBalanceIcon.getWidth()/2, 0);
			userBalanceTitle.setPosition(myCreditsGroup.getWidth()/2 - userBalanceTitle.getWidth()/2 , myBalanceIcon.getY()-margin);
			arrowRightOne.setPosition(myCreditsGroup.getWidth()/2 - arrowRightOne.getWidth()/2, userBalanceTitle.getY()-margin*1.5f);
			// The label x offsets estimate text width as about 15 and 14 units per character. They
			// are computed once here, and setBalances does not move the labels again.
			myBalance.setPosition(arrowRightOne.getX() - myBalance.getText().length()*15, userBalanceTitle.getY()-margin);
			myBalanceNew.setPosition(arrowRightOne.getX() + arrowRightOne.getWidth() + myBalanceNew.getText().length()*14, userBalanceTitle.getY()-margin);

			myCreditsGroup.addActor(myBalanceIcon);
			myCreditsGroup.addActor(userBalanceTitle);
			myCreditsGroup.addActor(myBalance);
			myCreditsGroup.addActor(arrowRightOne);
			myCreditsGroup.addActor(myBalanceNew);

			Group teamCreditsGroup = new Group();
			teamCreditsGroup.setWidth(txtFieldWidth / 2);
			teamCreditsGroup.setTransform(false);

			SchnopsnLabel teamBalanceTitle = gameDelegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
			// Both groups are txtFieldWidth / 2 wide, so sizing this title from myCreditsGroup
			// gives the same width.
			teamBalanceTitle.setWidth(myCreditsGroup.getWidth());
			teamBalanceTitle.setText(TranslationManager.translate("lblFundsAccount"));

			teamBalanceIcon.setPosition(teamCreditsGroup.getWidth()/2 - teamBalanceIcon.getWidth()/2, 0);
			teamBalanceTitle.setPosition(teamCreditsGroup.getWidth()/2 - teamBalanceTitle.getWidth()/2 , teamBalanceIcon.getY()-margin);
			arrowRightTwo.setPosition(teamCreditsGroup.getWidth()/2 - arrowRightTwo.getWidth()/2, teamBalanceTitle.getY()-margin*1.5f);
			teamBalance.setPosition(arrowRightTwo.getX() - teamBalance.getText().length()*15, teamBalanceTitle.getY()-margin);
			teamBalanceNew.setPosition(arrowRightTwo.getX() + arrowRightTwo.getWidth() + teamBalanceNew.getText().length()*14, teamBalanceTitle.getY()-margin);

			teamCreditsGroup.addActor(teamBalanceIcon);
			teamCreditsGroup.addActor(teamBalanceTitle);
			teamCreditsGroup.addActor(teamBalance);
			teamCreditsGroup.addActor(arrowRightTwo);
			teamCreditsGroup.addActor(teamBalanceNew);


			// The layout stacks top-down: each element sits below the one before it with a margin
			// multiple. Moving one element shifts everything under it.
			title.setPosition(getWidthH() - title.getWidth()/2, getHeight() - margin*2);
			amountTextField.setPosition(getWidthH() - amountTextField.getWidth()/2, title.getY() - amountTextField.getHeight() - margin);
			amountTable.setPosition(getWidthH() - amountTable.getWidth()/2, amountTextField.getY() - amountTable.getHeight() - margin*2);
			messageTextField.setPosition(getWidthH() - messageTextField.getWidth()/2, amountTable.getY() - messageTextField.getHeight() - margin*2);
			myCreditsGroup.setPosition(margin*2, messageTextField.getY() - myCreditsGroup.getHeight() - margin*2);
			teamCreditsGroup.setPosition(getWidth() - teamCreditsGroup.getWidth() - margin*2, messageTextField.getY() - teamCreditsGroup.getHeight() - margin*2);
			actionTable.setPosition(getWidthH() - actionTable.getWidth()/2, myCreditsGroup.getY() - actionTable.getHeight() - margin*4);


			addActor(title);
			addActor(amountTextField);
			addActor(amountTable);
			addActor(messageTextField);
			addActor(myCreditsGroup);
			addActor(teamCreditsGroup);
			addActor(actionTable);
		}

		/**
		 * Shows previews only. Nothing is transferred until the deposit button sends the amount.
		 */
		void setBalances(int newMyBalance, int newTeamBalance){
			myBalanceNew.setText(Globals.getSuffixNum(newMyBalance, 5));
			teamBalanceNew.setText(Globals.getSuffixNum(newTeamBalance, 5));
		}

		/**
		 * An empty field counts as 0, so the first step press sets the field to the step itself.
		 */
		long calcPlusAmount(SchnopsnTextfield amount, int plusAmount) {
			long currentAmount = 0;
			if(!amount.isEmptyText()) {
				currentAmount = Globals.parseFormattedNumber(amount.getText());
			}
			return currentAmount + (long) plusAmount;
		}

		/**
		 * Thresholds are strict. A balance of 10 gives 0, 50 gives 10, 500 gives 100, and 5000
		 * gives 1000. A default of 0 cannot be deposited as it stands, because a deposit needs an
		 * amount above 0.
		 */
		Long getDefaultAmount(Long userBalance) {
			long amount = 0;
			if (userBalance > 10) {
				amount = 10;
			}
			if (userBalance > 100) {
				amount = 100;
			}
			if (userBalance > 1000) {
				amount = 1000;
			}
			return amount;
		}
	}

}

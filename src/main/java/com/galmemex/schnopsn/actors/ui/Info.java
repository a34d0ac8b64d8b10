/*
 * Builds a full-screen panel with a wood background, a translucent header strip, an exit button, a
 * tab bar and a scroll pane that fills the space under the header. Subclasses add header content
 * through the init methods and put a table into the scroll pane with updateTable. On fadeIn the
 * panel can hide every actor that the menu screen delegate reports as visible, and it pushes that
 * list onto a stack. fadeOut pops the most recent list and shows those actors again, so panels
 * opened inside one another restore the screen in reverse order.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.LinkedList;
import java.util.List;

public class Info extends SchnopsnActor {

	// Init
	protected SchnopsnScrollPane scrollPane;
	protected Image bg;
	protected Image colorSpriteTop;
	protected Image colorSpriteHeader;
	protected Button exit;
	protected TabBar tabBar;

	protected float padElement = 2 * Globals.EXIT_PAD_X;
	protected ProfileImageListener profileImageListener;

	protected MenuScreenDelegate menuScreenDelegate;
	/**
	 * Stack of actor lists hidden by fadeIn calls; fadeOut shows the last list again and removes
	 * it.
	 */
	private List<List<Actor>> previousActorQueue = new LinkedList<>();
	/**
	 * When false, fadeIn hides nothing and pushes nothing onto the stack.
	 */
	private boolean isFadeOutOthers = true;

	SchnopsnLabel titleLabel;
	/**
	 * Kept in a field; clicking exit fades the panel out, which also restores the actors it hid.
	 */
	ClickListener defaultListener;

	public Info(final GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {

		super(gameDelegate);

		this.menuScreenDelegate = menuScreenDelegate;

		setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

		this.profileImageListener = profileImageListener;

		bg = getAssetManager().getBackgroundTexture("WOOD");

		// CREATE HEADER
		colorSpriteTop = getAssetManager().getBoxRect(getWidth(), Globals.EXIT_HEIGHT_PLUS, Globals.C_TRANSPARENT_LIGHT);

		// The top-left corner sits at the panel's top, so the strip covers the top
		// EXIT_HEIGHT_PLUS units.
		colorSpriteTop.setPosition(0, getHeight(), Align.topLeft);

		exit = gameDelegate.getAssetManager().getButton("png/ui/button_small_exit_up", "png/ui/button_small_exit_down");
		defaultListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SchnopsnLog.v("Exit of Generic Info");
				Info.this.fadeOut();
			}
		};
		exit.addListener(defaultListener);
		exit.setPosition(getWidth() - 40, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);

		scrollPane = new SchnopsnScrollPane(null);
		scrollPane.setDiagName(this.getClass().getSimpleName());
		// The height equals the strip's bottom y, so the pane fills the panel from 0 up to the
		// header: height 1000 with a 100-unit strip gives a 900-unit pane.
		scrollPane.setSize(getWidth(), colorSpriteTop.getY());

		tabBar = new TabBar(gameDelegate);
		tabBar.setPosition(0, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);

		titleLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
		titleLabel.setPosition(0, tabBar.getY() + tabBar.getHeight()/2, Align.left);
		titleLabel.setWidth(getWidth() - exit.getWidth() * 2);
		titleLabel.setText("Title Title Title Title Title Title Title Title Title ");
		addActor(titleLabel);
		// Hidden actors are neither drawn nor hit by touches until a subclass makes the label
		// visible.
		titleLabel.setVisible(false);

		// Actors added later draw above earlier ones, so the tab bar and exit button sit over the
		// background and strip.
		addActor(bg);

		addActor(colorSpriteTop);
		addActor(exit);

		addActor(scrollPane);

		addActor(tabBar);

		// Centred on the scroll pane; initHeaderMiddleActor centres it again when the pane
		// shrinks.
		addLoading(scrollPane.getX() + scrollPane.getWidth() / 2, scrollPane.getY() + scrollPane.getHeight() / 2, Align.center);
		setLoadingColorWhite();

		setVisible(false);

		updateTime = 10;
	}

	protected SchnopsnLabel initHeaderTopLabel(String text) {
		SchnopsnLabel label = getAssetManager().getBigLabel(Globals.C_WHITE);
		label.setSize(colorSpriteTop.getWidth(), colorSpriteTop.getHeight());
		label.setPosition(colorSpriteTop.getX(), colorSpriteTop.getY());

		label.setText(text);
		// The label covers the whole strip and is added after the exit button, so disabling touch
		// lets clicks through to it.
		label.setTouchable(Touchable.disabled);

		addActor(label);
		return label;
	}

	protected void initHeaderTopActor(Actor actor) {

		// Left-aligned, inset by EXIT_PAD_X, and vertically centred in the header strip.
		actor.setPosition(colorSpriteTop.getX() + Globals.EXIT_PAD_X, colorSpriteTop.getY() + colorSpriteTop.getHeight()/2, Align.left);
		addActor(actor);
	}

	public void initMiddleHeaderActor(Actor actor) {
		initHeaderMiddleActor(actor, Globals.EXIT_PAD_Y, Align.left);
	}

	public SchnopsnLabel initMiddleHeaderLabel(String text) {
		SchnopsnLabel label = getAssetManager().getBigLabel(Globals.C_VERY_DARK);
		label.setSize(colorSpriteTop.getWidth(), colorSpriteTop.getHeight());
		label.setPosition(colorSpriteTop.getX(), colorSpriteTop.getY());
		label.setText(text);

		// Only the size set above survives, because initHeaderMiddleActor replaces the position
		// and centres the label with no gap.
		initHeaderMiddleActor(label, 0, Align.center);
		return label;
	}

	/**
	 * Places the actor under the top strip, then adds a second translucent band reaching down to
	 * the actor's bottom minus pad and shrinks the scroll pane to fit below it. With the strip
	 * bottom at 900, pad 10 and a 50-unit actor, the actor spans 890 to 840, the band is 900 - 830
	 * = 70 tall, and the pane becomes 830 tall.
	 */
	protected void initHeaderMiddleActor(Actor actor, float pad, int align) {

		if(align == Align.left) {
			actor.setPosition(Globals.EXIT_PAD_X, colorSpriteTop.getY()-pad, Align.topLeft);
		} else {
			actor.setPosition(getWidthH(), colorSpriteTop.getY()-pad, Align.top);
		}

		colorSpriteHeader = getAssetManager().getBoxRect(getWidth(), colorSpriteTop.getY() - (actor.getY()-pad), Globals.C_TRANSPARENT_WHITE);
		alignToTop(colorSpriteTop, colorSpriteHeader, 0);
		// The band is placed under the top strip by alignToTop before its y is read here.
		scrollPane.setSize(getWidth(), colorSpriteHeader.getY());
		loading.setPosition(scrollPane.getX() + scrollPane.getWidth() / 2, scrollPane.getY() + scrollPane.getHeight() / 2, Align.center);

		addActor(colorSpriteHeader);
		addActor(actor);
	}

	public SchnopsnActor getTableWithBackground(Table table) {
		return getTableWithBackground(table, gameDelegate);
	}

	/**
	 * Wraps the table in a group of the table's size, with a world-width translucent backing whose
	 * bottom centre sits at the group's horizontal centre, so a narrower table gets equal overhang
	 * on both sides.
	 */
	public static SchnopsnActor getTableWithBackground(Table table, GameDelegate gameDelegate) {
		SchnopsnActor group = new SchnopsnActor(gameDelegate);
		group.setSize(table.getWidth(), table.getHeight());
		Image bg = gameDelegate.getAssetManager().getBoxRect(Globals.WORLD_WIDTH, group.getHeight(), Globals.C_TRANSPARENT_MEDIUM);

		bg.setPosition(group.getWidth() / 2, 0, Align.bottom);

		group.addActor(bg);
		group.addActor(table);

		// With transform off, scene2d draws the children at the group's offset without pushing a
		// matrix, and scale and rotation are ignored.
		group.setTransform(false);

		return group;
	}

	protected void updateTable(Table table) {
		scrollPane.setWidget(table);

		layoutTable(table, false, scrollPane);

		// Starts new content at the top instead of at the old scroll offset.
		scrollPane.setScrollY(0);
	}

	protected void layoutTable(Table table) {
		layoutTable(table, false, scrollPane);
	}

	/**
	 * After the tabs are arranged, the strip runs from the tab bar's right edge to the panel's
	 * edge: width 720 with a 300-wide tab bar at x 0 gives x 300 and width 420.
	 */
	public void arrangeButtons() {
		tabBar.arrangeButtons();

		colorSpriteTop.setWidth(getWidth() - tabBar.getWidth());
		colorSpriteTop.setX(tabBar.getX() + tabBar.getWidth());
	}


	@Override
	public void fadeIn() {

		if(isFadeOutOthers) {
			List<Actor> previousActor = menuScreenDelegate.getAllVisibleActors();

			// A null or empty list pushes nothing, so a later fadeOut pops an older entry if one
			// exists.
			if (previousActor != null && previousActor.size() > 0) {

				previousActorQueue.add(previousActor);

				SchnopsnLog.v("Settings " + previousActor.size() + " Actors to invisible");
				for (Actor actor : previousActor) {
					actor.setVisible(false);
				}

				SchnopsnLog.v("previous Actor Queue size on fadein is " + previousActorQueue.size());
			}
		}
		super.fadeIn();

		// Raises the panel above its siblings so it draws over the rest of the screen.
		toFront();
	}


	@Override
	public void fadeOut() {
		super.fadeOut();

		SchnopsnLog.v("previous Actor Queue size on fadeout is " + previousActorQueue.size());

		// On an empty stack nothing is restored or removed.
		if(previousActorQueue.size() > 0) {
			List<Actor> previousActors = previousActorQueue.get(previousActorQueue.size() - 1);
			if(previousActors != null) {
				SchnopsnLog.v("Settings " + previousActors.size() + " Actors to visible");
				for (Actor actor : previousActors) {
					actor.setVisible(true);
				}
			}

			previousActorQueue.remove(previousActorQueue.size() - 1);
		}
	}

	public Image getBg() {
		return bg;
	}

	public void setFadeOutOthers(boolean fadeOutOthers) {
		isFadeOutOthers = fadeOutOthers;
	}

	public void useCloseImageForExitButtonStyle() {
		exit.getStyle().up = gameDelegate.getAssetManager().getDrawable("png/ui/close_v2_up");
		exit.getStyle().down = gameDelegate.getAssetManager().getDrawable("png/ui/close_v2_down");
	}
}

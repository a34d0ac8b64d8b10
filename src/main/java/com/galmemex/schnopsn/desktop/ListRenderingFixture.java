/*
 * Builds throwaway menu views from 1000 generated local entries, or runs self-checks on lazily
 * mounted tables, and reports the outcome as a text line. show finds the MenuScreenActor on the
 * current screen and removes the previous fixture. It then hides the menu's visible actors and
 * either runs selectionCheck or builds a Chat, GroupChat or MessageCenterNew that it attaches at
 * the menu's centre. The reflection helpers read and write private fields and call private methods
 * of those widgets. The static current and hidden fields carry state between calls until "off"
 * restores the hidden actors.
 */
package com.galmemex.schnopsn.desktop;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.galmemex.schnopsn.Game;
import com.galmemex.schnopsn.GameDelegate;

/**
 * Local-only fixture that shows a Chat, a group chat or the MessageCenterNew populated with 1000
 * local entries inside the live menu hierarchy, or runs selection and chat checks against the lazy
 * tables. "off" removes the fixture and restores the actors it hid. Sends no messages.
 */
final class ListRenderingFixture {
    /**
     * Actor the fixture has attached to the menu; the next show call disposes and removes it
     * first, so only one fixture is attached at a time.
     */
    private static Actor current;
    /**
     * Menu actors the fixture hid; it is filled only while empty, so repeated show calls keep the
     * first captured set, and "off" empties it after making them visible again.
     */
    private static java.util.List<Actor> hidden = new java.util.ArrayList<>();

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so a field
     * declared on a parent class fails here with NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Same lookup rule as the getter above, but writes the value into the private field.
     */
    private static void field(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Parameter types must match the declared signature exactly; an exception thrown by the target
     * method arrives wrapped in InvocationTargetException.
     */
    private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /**
     * Depth-first, pre-order search that returns the first MenuScreenActor met, or null when the
     * subtree holds none.
     */
    private static com.galmemex.schnopsn.actors.ui.MenuScreenActor menu(Actor actor) {
        if (actor instanceof com.galmemex.schnopsn.actors.ui.MenuScreenActor) {
            return (com.galmemex.schnopsn.actors.ui.MenuScreenActor) actor;
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                com.galmemex.schnopsn.actors.ui.MenuScreenActor found = menu(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the group-chat box first, then the tournament box; any failed check throws
     * AssertionError, which ends the run without adding a later line to the result.
     */
    private static String selectionCheck(GameDelegate gameDelegate, com.galmemex.schnopsn.actors.ui.MenuScreenActor menu) throws Exception {
        StringBuilder result = new StringBuilder();
        for (boolean group : new boolean[] { true, false }) {
            com.galmemex.schnopsn.actors.ui.InviteFriendBox box = group
                ? new com.galmemex.schnopsn.actors.ui.SelectGroupChatMembersBox(gameDelegate, menu.getMenuScreenDelegate())
                : new com.galmemex.schnopsn.actors.ui.InviteFriendsTournamentBox(gameDelegate, menu.getMenuScreenDelegate());
            // The table field is declared on InviteFriendBox, not on the subclass built above, so
            // the base class's Field is used instead of the field helper.
            java.lang.reflect.Field tableField = com.galmemex.schnopsn.actors.ui.InviteFriendBox.class.getDeclaredField("table");
            tableField.setAccessible(true);
            com.galmemex.schnopsn.actors.ui.LazyTable table = (com.galmemex.schnopsn.actors.ui.LazyTable) tableField.get(box);
            // Clearing first leaves the table with exactly the 1000 generated users.
            table.clear();
            for (int index = 0; index < 1000; index++) {
                com.galmemex.schnopsn.communication.data.XMPPUser user = new com.galmemex.schnopsn.communication.data.XMPPUser();
                // Index 0 gives id -20000, the key the selection check below looks up; index 999
                // gives -20999.
                user.setId(-20000L - index);
                user.setName("Local friend " + index);
                call(box, "addUser", new Class<?>[] { com.galmemex.schnopsn.communication.data.XMPPUser.class }, user);
            }
            box.setVisible(true);
            menu.addActor(box);
            current = box;
            // Sizing to the preferred height and validating lays out every row before any culling
            // area is applied.
            table.setSize(1100f, table.getPrefHeight());
            table.validate();
            float top = table.getHeight();
            // Scene2d y grows upward, so the first rows sit at the top; with a table height of
            // 50000 this window spans y 49400 to 50000.
            com.badlogic.gdx.math.Rectangle firstPage = new com.badlogic.gdx.math.Rectangle(0f, top - 600f, 1100f, 600f);
            table.setCullingArea(firstPage);
            // The first cell's row is expected to hold user -20000, whose id the map check below
            // requires.
            com.galmemex.schnopsn.actors.ui.LazyTable.Row row = (com.galmemex.schnopsn.actors.ui.LazyTable.Row) table.getCells().first().getActor();
            Actor rowContent = row.getChildren().first();
            // The group box selects through its row's toggleSelection method, while the tournament
            // box is driven by checking the row's button directly.
            if (group) {
                call(rowContent, "toggleSelection", new Class<?>[0]);
            } else {
                ((com.badlogic.gdx.scenes.scene2d.ui.Button) field(rowContent, "button")).setChecked(true);
            }
            java.util.Map<?, ?> selected = (java.util.Map<?, ?>) field(box, "selectedUsersById");
            if (!selected.containsKey(-20000L)) {
                throw new AssertionError("selection not stored");
            }
            // A window at the bottom, far from the first row, must unmount that row's content and
            // leave the Row with no children.
            table.setCullingArea(new com.badlogic.gdx.math.Rectangle(0f, 0f, 1100f, 600f));
            if (row.getChildren().size != 0) {
                throw new AssertionError("selected row not evicted");
            }
            // Bringing the first page back remounts the row, and its checked state can then come
            // only from selectedUsersById.
            table.setCullingArea(firstPage);
            rowContent = row.getChildren().first();
            if (!((com.badlogic.gdx.scenes.scene2d.ui.Button) field(rowContent, "button")).isChecked()) {
                throw new AssertionError("selection lost after remount");
            }
            if (group) {
                call(rowContent, "toggleSelection", new Class<?>[0]);
            } else {
                ((com.badlogic.gdx.scenes.scene2d.ui.Button) field(rowContent, "button")).setChecked(false);
            }
            // This reuses the map read before the eviction, so the check relies on the box
            // changing that same map in place.
            if (!selected.isEmpty()) {
                throw new AssertionError("deselection not stored");
            }
            result.append(group ? "group" : "tournament")
                .append(": 1000 friends; selection/deselection survives eviction; mounted=")
                .append(table.getMountedRowCount())
                .append("; no invitations sent\n");
            // Disposing and removing before the next pass keeps one box attached, and clearing
            // current stops a later show from disposing it again.
            com.galmemex.schnopsn.actors.SchnopsnActor.recursivelyDispose(box);
            box.remove();
            current = null;
        }
        return result.toString();
    }

    static String show(Game game, String kind) throws Exception {
        // The cast assumes the active screen is a SystemScreen; any other screen raises
        // ClassCastException.
        com.galmemex.schnopsn.screens.SystemScreen screen = (com.galmemex.schnopsn.screens.SystemScreen) game.getScreen();
        com.galmemex.schnopsn.actors.ui.MenuScreenActor menu = null;
        for (com.galmemex.schnopsn.actors.ui.SchnopsnStage stage : screen.getStages()) {
            menu = menu(stage.getRoot());
            if (menu != null) {
                break;
            }
        }
        if (menu == null) {
            return "fixture requires the menu screen\n";
        }
        if (current != null) {
            // recursivelyDispose takes a Group, so a plain Actor is only removed.
            if (current instanceof Group) {
                com.galmemex.schnopsn.actors.SchnopsnActor.recursivelyDispose((Group) current);
            }
            current.remove();
            current = null;
        }
        if ("off".equals(kind)) {
            for (Actor actor : hidden) {
                actor.setVisible(true);
            }
            hidden.clear();
            return "fixture removed\n";
        }
        // After the first call the menu's actors are already hidden, so capturing again would lose
        // the originals.
        if (hidden.isEmpty()) {
            hidden.addAll(menu.getMenuScreenDelegate().getAllVisibleActors());
            for (Actor actor : hidden) {
                actor.setVisible(false);
            }
        }
        GameDelegate gameDelegate = (GameDelegate) field(game, "gameDelegate");
        // The selection check runs before any messages are generated; the menu stays hidden until
        // "off" is requested.
        if ("selectioncheck".equals(kind)) {
            return selectionCheck(gameDelegate, menu);
        }

        com.galmemex.schnopsn.communication.data.XMPPUser me =
                com.galmemex.schnopsn.communication.MessageReceiver.getInstance().getMyUser();
        java.util.List<com.galmemex.schnopsn.communication.data.UserConversationMessage> messages = new java.util.ArrayList<>();
        // Message i gets id -10000 - i and a timestamp i minutes after the base; i = 2 gives
        // 1700000120000. Every third message gets the long two-line text, so row heights vary.
        for (int i = 0; i < 1000; i++) {
            com.galmemex.schnopsn.communication.data.UserConversationMessage message = new com.galmemex.schnopsn.communication.data.UserConversationMessage();
            message.setId(-10000L - i);
            message.setForUser(me.getId());
            message.setTimestamp(1700000000000L + i * 60000L);
            message.setText("Local test " + i
                    + (i % 3 == 0 ? " — a longer message that wraps over several lines to exercise variable row heights.\nSecond line of the local test." : " — hello!"));
            messages.add(message);
        }

        // Both kinds share this construction; chatcheck then attaches the chat itself and returns
        // early, skipping the centring at the end.
        if ("chat".equals(kind) || "chatcheck".equals(kind)) {
            com.galmemex.schnopsn.actors.ui.Chat chat = new com.galmemex.schnopsn.actors.ui.Chat(gameDelegate, null, menu.getMenuScreenDelegate());
            chat.init(me);
            for (com.galmemex.schnopsn.communication.data.UserConversationMessage message : messages) {
                chat.addChatBubble(message, false);
            }
            chat.setVisible(true);
            chat.updateTable(false);
            current = chat;
            if ("chatcheck".equals(kind)) {
                com.galmemex.schnopsn.actors.ui.LazyTable table =
                        (com.galmemex.schnopsn.actors.ui.LazyTable) field(chat, "table");
                // lastTime is read before adding the declined image so the check can confirm the
                // image left the date tracking untouched.
                long lastDate = (long) field(chat, "lastTime");
                com.galmemex.schnopsn.communication.data.UserConversationMessage image =
                        new com.galmemex.schnopsn.communication.data.UserConversationMessage();
                image.setId(-30000L);
                image.setForUser(me.getId());
                image.setTimestamp(1800000000000L);
                image.setImageAccepted(false);
                image.setText("Local declined image");
                chat.addChatBubble(image, false);
                if ((long) field(chat, "lastTime") != lastDate) {
                    throw new AssertionError("image consumed text date separator");
                }

                // Giving the chat and the incoming message the same token makes the later add an
                // acknowledgement, which must not add a lazy row.
                field(chat, "token", "local-ack");
                com.galmemex.schnopsn.communication.data.UserConversationMessage acknowledged =
                        new com.galmemex.schnopsn.communication.data.UserConversationMessage();
                acknowledged.setId(-30001L);
                acknowledged.setForUser(me.getId());
                acknowledged.setTimestamp(1800000000000L);
                acknowledged.setToken("local-ack");
                acknowledged.setText("Local acknowledged message");
                int rows = table.getLazyRowCount();
                chat.addChatBubble(acknowledged, true);
                if (table.getLazyRowCount() != rows) {
                    throw new AssertionError("duplicate acknowledgement row");
                }

                menu.addActor(chat);
                table.setVisible(true);
                table.setSize(chat.getWidth(), table.getPrefHeight());
                table.validate();
                // Culls to the bottom, then the top, then the bottom again; each window must mount
                // real rows and keep the delivered marker visible.
                for (float top : new float[] { 0f, table.getHeight() - 600f, 0f }) {
                    table.setCullingArea(new com.badlogic.gdx.math.Rectangle(0f, top, chat.getWidth(), 600f));
                    if (table.getMountedRowCount() == 0) {
                        throw new AssertionError("chat check must mount real rows");
                    }
                    if (!((Actor) field(chat, "delivered")).isVisible()) {
                        throw new AssertionError("scroll changed delivery state");
                    }
                }
                return "PASS chat date tracking, acknowledgement dedup and delivery state across row eviction; no messages sent\n";
            }
        } else if ("group".equals(kind)) {
            // The conversation goes into a private field and is shown through the private
            // displayMessages, with false passed as its flag.
            com.galmemex.schnopsn.actors.ui.GroupChat chat = new com.galmemex.schnopsn.actors.ui.GroupChat(gameDelegate, null, menu.getMenuScreenDelegate());
            com.galmemex.schnopsn.communication.data.GroupChatConversation conversation =
                    new com.galmemex.schnopsn.communication.data.GroupChatConversation();
            conversation.setGroupChatId(-1L);
            conversation.setGroupName("Local rendering test");
            conversation.setMembers(java.util.Collections.singletonList(me));
            conversation.setMessages(messages);
            field(chat, "groupChatConversation", conversation);
            call(chat, "displayMessages", new Class<?>[] { boolean.class }, false);
            chat.setVisible(true);
            current = chat;
        } else if ("inbox".equals(kind)) {
            // All 1000 conversations use the player's own user and are spaced one minute apart;
            // the private list field is set before setupWithList builds the view.
            com.galmemex.schnopsn.actors.ui.MessageCenterNew inbox = new com.galmemex.schnopsn.actors.ui.MessageCenterNew(gameDelegate, null, menu.getMenuScreenDelegate());
            java.util.List<com.galmemex.schnopsn.communication.data.UserConversation> conversations = new java.util.ArrayList<>();
            for (int i = 0; i < 1000; i++) {
                com.galmemex.schnopsn.communication.data.UserConversation conversation = new com.galmemex.schnopsn.communication.data.UserConversation();
                conversation.setUser(me);
                conversation.setTimestamp(1700000000000L + i * 60000L);
                conversation.setLastMstText("Local conversation " + i);
                conversations.add(conversation);
            }
            inbox.setVisible(true);
            field(inbox, "list", conversations);
            inbox.setupWithList();
            current = inbox;
        } else {
            // By this point the previous fixture is already gone and the menu actors stay hidden.
            return "unknown fixture " + kind + "\n";
        }

        // Centres the fixture on the menu and brings it to the front, above the other children.
        current.setPosition(menu.getWidth() / 2f, menu.getHeight() / 2f, com.badlogic.gdx.utils.Align.center);
        menu.addActor(current);
        current.toFront();
        return "local " + kind + " fixture: 1000 entries; no backend writes\n";
    }

}

/*
 * Receives emojis by name; by default the timestamped form ignores time and sender.
 */
package com.galmemex.schnopsn.actors.coregame;

public interface EmojiListener {
    void receiveEmoji(String emojiName);

    default void receiveEmoji(String name, long timeStamp, long senderId) {
        receiveEmoji(name);
    }
}

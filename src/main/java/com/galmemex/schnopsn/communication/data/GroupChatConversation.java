/*
 * Models one group chat as it comes from the server: its id, name, last-message summary, unread
 * count, creator, admins, muted users and members. Member ids are parsed at once. The matching
 * XMPPUser objects are resolved lazily from the MessageReceiver singleton in getMembers, and the
 * membersLoaded flag ties the two lists together. setMemberIds and reloadMembers clear that flag
 * so the next read resolves again. setMembers sets it without touching the ids. Admin and mute
 * rules treat the creator specially: the creator always counts as admin and can never be removed
 * from adminIds.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupChatConversation {
    private Long groupChatId;
    private String groupName;
    private List<Long> memberIds;  // Store member IDs from server
    private List<XMPPUser> members;  // Loaded user objects
    private boolean membersLoaded = false;  // Track if members have been loaded
    private Long timestamp;
    private String lastMessageText;
    private Long lastMessageSender;
    private Long lastMessageId;    // Nachrichten-ID der letzten Nachricht
    private Long lastMessageTimestamp;
    private int unreadCount;
    /**
     * Stays null until setMessages is called, unlike the other lists, which start empty.
     */
    private List<UserConversationMessage> messages;

    // Group chat admin, mute and creator information from server
    private Long creatorId;
    /**
     * The creator need not appear here; isAdmin checks creatorId separately.
     */
    private List<Long> adminIds;
    private List<Long> mutedIds;
    private java.util.Map<Long, Long> mutedUntil; // per-user mute expiry timestamp, keyed by user ID

    /**
     * Every list and the mute map start empty and mutable, so later code can add to them without
     * null checks, unless a setter later installs null.
     */
    public GroupChatConversation() {
        this.memberIds = new ArrayList<>();
        this.members = new ArrayList<>();
        this.messages = null; // Messages are set later
        this.adminIds = new ArrayList<>();
        this.mutedIds = new ArrayList<>();
        this.mutedUntil = new java.util.HashMap<>();
        this.unreadCount = 0;
        this.membersLoaded = false;
    }

    /**
     * this() must run first so the lists exist before the arrays are appended. A key that is
     * absent leaves its Long field null and unreadCount at 0.
     */
    public GroupChatConversation(JSONObject jObject) {
        this();

        if (jObject.has("groupChatId")) {
            this.groupChatId = jObject.optLong("groupChatId");
        }

        if (jObject.has("groupName")) {
            this.groupName = jObject.optString("groupName");
        }

        if (jObject.has("creatorId")) {
            this.creatorId = jObject.optLong("creatorId");
        }

        if (jObject.has("timestamp")) {
            this.timestamp = jObject.optLong("timestamp");
        }

        if (jObject.has("lastMessageTimestamp")) {
            this.lastMessageTimestamp = jObject.optLong("lastMessageTimestamp");
        }

        if (jObject.has("lastMessageText")) {
            this.lastMessageText = jObject.optString("lastMessageText");
        }

        if (jObject.has("lastMessageSender")) {
            this.lastMessageSender = jObject.optLong("lastMessageSender");
        }

        if (jObject.has("lastMessageId")) {
            this.lastMessageId = jObject.optLong("lastMessageId");
        }

        if (jObject.has("unreadCount")) {
            this.unreadCount = jObject.optInt("unreadCount");
        }

        // Parse member user IDs (don't load user objects now)
        if (jObject.has("memberIds")) {
            JSONArray memberIdsArray = jObject.optJSONArray("memberIds");
            if (memberIdsArray != null) {
                // Ids are appended in array order without removing duplicates.
                for (int i = 0; i < memberIdsArray.length(); i++) {
                    Long memberId = memberIdsArray.optLong(i);
                    memberIds.add(memberId);
                    // Don't load user object yet - will be done lazily when getMembers() is called
                }
            }
        }

        // Parse admin IDs from server
        if (jObject.has("adminIds")) {
            JSONArray adminIdsArray = jObject.optJSONArray("adminIds");
            if (adminIdsArray != null) {
                for (int i = 0; i < adminIdsArray.length(); i++) {
                    adminIds.add((long) adminIdsArray.optLong(i));
                }
            }
        }

        // Parse muted IDs from server
        if (jObject.has("mutedIds")) {
            JSONArray mutedIdsArray = jObject.optJSONArray("mutedIds");
            if (mutedIdsArray != null) {
                for (int i = 0; i < mutedIdsArray.length(); i++) {
                    mutedIds.add((long) mutedIdsArray.optLong(i));
                }
            }
        }

        // Per-user mute expiry map ({userId: timestamp})
        if (jObject.has("mutedUntil")) {
            JSONObject mu = jObject.optJSONObject("mutedUntil");
            if (mu != null) {
                // JSON keys are strings, so each one is parsed back to a Long. For example, {"42":
                // 5000} maps 42 to 5000, while a key such as "x" is skipped.
                for (String key : mu.keySet()) {
                    try {
                        mutedUntil.put(Long.valueOf(key), mu.optLong(key));
                    } catch (NumberFormatException ignored) {
                        // skip malformed keys
                    }
                }
            }
        }
    }

    public Long getGroupChatId() {
        return groupChatId;
    }

    public void setGroupChatId(Long groupChatId) {
        this.groupChatId = groupChatId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the internal list itself, not a copy. For example, with memberIds [1, 2, 3] and user
     * 2 unknown to MessageReceiver, the result is [1, 3] and the flag stays false, so the next
     * call tries again. Empty memberIds give an empty list that is marked loaded. If memberIds is
     * null, the current list is returned without any lookup.
     */
    public List<XMPPUser> getMembers() {
        // Lazy load member user objects if not already loaded
        if (!membersLoaded && memberIds != null) {
            // Clearing first keeps repeated partial loads from adding the same users twice.
            members.clear();
            boolean allResolved = true;
            for (Long memberId : memberIds) {
                XMPPUser user = MessageReceiver.getInstance().getUserInfo(memberId);
                if (user != null) {
                    members.add(user);
                } else {
                    allResolved = false;
                }
            }
            // Avoid caching a partial list: only mark as loaded once every member resolved,
            // otherwise leave it unloaded and re-resolve next time.
            membersLoaded = allResolved;
        }

        return members;
    }

    /**
     * memberIds is not changed, so the ids and the user objects can disagree after this call.
     */
    public void setMembers(List<XMPPUser> members) {
        this.members = members;
        this.membersLoaded = true; // Mark as loaded when explicitly set
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    /**
     * The old user objects stay in members until the next getMembers call clears and rebuilds
     * them.
     */
    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
        this.membersLoaded = false; // Mark as not loaded when IDs change
    }

    /**
     * Counts ids, not resolved users, so it can exceed getMembers().size().
     */
    public int getMemberCount() {
        return memberIds != null ? memberIds.size() : 0;
    }

    public boolean isMember(Long userId) {
        return memberIds != null && memberIds.contains(userId);
    }

    /**
     * Force reload of member objects
     */
    public void reloadMembers() {
        // The flag must be reset because getMembers skips the lookup when it is already set. The
        // result is left in members, not returned.
        this.membersLoaded = false;
        getMembers(); // Lazy load happens here
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLastMessageText() {
        return lastMessageText;
    }

    public void setLastMessageText(String lastMessageText) {
        this.lastMessageText = lastMessageText;
    }

    public Long getLastMessageSender() {
        return lastMessageSender;
    }

    public void setLastMessageSender(Long lastMessageSender) {
        this.lastMessageSender = lastMessageSender;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public Long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public void setLastMessageTimestamp(Long lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<UserConversationMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<UserConversationMessage> messages) {
        this.messages = messages;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public List<Long> getAdminIds() {
        return adminIds;
    }

    public void setAdminIds(List<Long> adminIds) {
        this.adminIds = adminIds;
    }

    /**
     * The creator counts as admin even when missing from adminIds.
     */
    public boolean isAdmin(Long userId) {
        if (userId == null) {
            return false;
        }
        // Check if user is creator
        if (creatorId != null && creatorId.equals(userId)) {
            return true;
        }
        // Check if user is in admin list
        return adminIds != null && adminIds.contains(userId);
    }

    /**
     * Ignores null ids, duplicates, and a null list.
     */
    public void addAdmin(Long userId) {
        if (userId != null && adminIds != null && !adminIds.contains(userId)) {
            adminIds.add(userId);
        }
    }

    public void removeAdmin(Long userId) {
        // A Long argument selects List.remove(Object), so the value is removed, not an index. The
        // creator's entry is never removed.
        if (userId != null && adminIds != null && !userId.equals(creatorId)) {
            adminIds.remove(userId);
        }
    }

    public List<Long> getMutedIds() {
        return mutedIds;
    }

    public void setMutedIds(List<Long> mutedIds) {
        this.mutedIds = mutedIds;
    }

    /**
     * Only mutedIds is consulted; the expiry times in mutedUntil do not affect the result.
     */
    public boolean isMuted(Long userId) {
        return userId != null && mutedIds != null && mutedIds.contains(userId);
    }

    public boolean isCreator(Long userId) {
        return userId != null && creatorId != null && creatorId.equals(userId);
    }

    // Timestamp when this user's mute expires; 0 if none is known.
    public long getMutedUntil(Long userId) {
        // Returns 0 for a null id, a null map, or a user with no entry.
        if (userId == null || mutedUntil == null) return 0;
        Long v = mutedUntil.get(userId);
        return v != null ? v : 0;
    }

    /**
     * Updates only mutedIds; mutedUntil is left as it was.
     */
    public void addMuted(Long userId) {
        if (userId != null && mutedIds != null && !mutedIds.contains(userId)) {
            mutedIds.add(userId);
        }
    }

    public void removeMuted(Long userId) {
        if (userId != null && mutedIds != null) {
            // The Long argument selects remove(Object), which deletes the first matching id.
            mutedIds.remove(userId);
        }
    }

    /**
     * Removes the user from both member lists and from adminIds, but not from mutedIds or
     * mutedUntil. Removal from members relies on XMPPUser's equals.
     */
    public void removeMember(XMPPUser user) {
        if (user == null) return;

        Long userId = user.getId();

        // Remove from members list
        if (members != null) {
            members.remove(user);
        }

        // Remove from memberIds list
        if (memberIds != null) {
            memberIds.remove(userId);
        }

        // Remove from admins if present
        removeAdmin(userId);
    }

    public void addMember(XMPPUser user) {
        if (user == null) return;

        Long userId = user.getId();

        // Add to memberIds list if not already present
        if (memberIds != null && !memberIds.contains(userId)) {
            memberIds.add(userId);
        }

        // Add to members list if not already present
        if (members != null && !members.contains(user)) {
            // The user is appended even when members is not yet loaded. The next getMembers call
            // then clears it and rebuilds the list from memberIds.
            members.add(user);
        }

        if (!membersLoaded) {
            membersLoaded = false; // Will be lazy-loaded on next getMembers() call
        }
    }

}

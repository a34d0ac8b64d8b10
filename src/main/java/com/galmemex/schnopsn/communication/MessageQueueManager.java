package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Robust message queue system for P2P communication.
 *
 * Features:
 * - Queue-based message management
 * - Messages sent in FIFO order
 * - Automatic expiration of old messages (60 seconds)
 * - Messages über 60s werden nicht gehandelt oder repariert, sondern einfach gelöscht!
 * - Duplicate prevention
 * - Message type tracking for debugging
 *
 * Message States:
 * - QUEUED: Waiting to be sent
 * - SENDING: Currently being sent
 * Acknowledged messages are removed from the queue.
 *
 * Retry Strategy:
 * - A failed message is requeued until it reaches the maximum retry count
 * - Message expires after 60 seconds total
 */
public class MessageQueueManager {

    /**
     * Counted from creation, not from the last attempt, so retries do not extend a message's life.
     */
    private static final long MESSAGE_TIMEOUT_MS = 60 * 1000; // 60 seconds

    /**
     * A lock older than this is released only the next time trySendOrQueue or checkLockTimeout
     * runs.
     */
    private static final long LOCK_TIMEOUT_MS = 20 * 1000; // 20 seconds
    private static final int MAX_RETRIES = 8; // Maximum retry attempts

    private static MessageQueueManager instance;

    private final Object queueLock = new Object();
    /**
     * LinkedHashMap keeps insertion order, which is what makes getNextToSend FIFO.
     */
    private final LinkedHashMap<String, QueuedMessage> messageQueue;
    private final ArrayList<String> outQueue;

    private volatile boolean outLocked;
    private volatile String lockReason;
    private volatile long lockStartTime;

    // Callback for sending messages when unlocked
    private SendMessageCallback sendCallback;

    /**
     * Message status in the queue
     */
    public enum MessageStatus {
        QUEUED,     // Waiting to be sent
        SENDING     // Currently being sent (waiting for ACK)
    }

    /**
     * Represents a message in the queue
     */
    public static class QueuedMessage {
        public final String messageId;
        public final String messageBody;
        public final String messageType;
        public final long createdAt;
        public MessageStatus status;
        public int retryCount;
        public long lastAttempt;

        public QueuedMessage(String messageId, String messageBody, String messageType) {
            this.messageId = messageId;
            this.messageBody = messageBody;
            this.messageType = messageType;
            this.createdAt = System.currentTimeMillis();
            this.status = MessageStatus.QUEUED;
            this.retryCount = 0;
            this.lastAttempt = 0;
        }

        public boolean isExpired() {
            // Strictly greater: a message aged exactly 60000 ms is still live. Expired messages
            // stay in the map until cleanupExpiredMessages runs; every scan that checks isExpired
            // skips them.
            return System.currentTimeMillis() - createdAt > MESSAGE_TIMEOUT_MS;
        }

        /**
         * Check if message can be retried
         * @return true if message hasn't exceeded timeout and max retries
         */
        public boolean canRetry() {
            // Check if max retries exceeded
            if (retryCount >= MAX_RETRIES) {
                return false;
            }
            // Check if message has expired
            return !isExpired();
        }

        public long getAge() {
            return System.currentTimeMillis() - createdAt;
        }
    }

    /**
     * Callback interface for sending queued messages
     */
    public interface SendMessageCallback {
        void sendMessage(String messageBody);
    }

    private MessageQueueManager() {
        messageQueue = new LinkedHashMap<>();
        outQueue = new ArrayList<>();
        outLocked = false;
        lockReason = null;
        lockStartTime = 0;
    }

    /**
     * Synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized MessageQueueManager getInstance() {
        if (instance == null) {
            instance = new MessageQueueManager();
        }
        return instance;
    }

    /**
     * Set the callback for sending queued messages when unlocked
     */
    public void setSendCallback(SendMessageCallback callback) {
        this.sendCallback = callback;
    }

    // ==================== Queue Management ====================

    /**
     * Queue a message for sending.
     * @return The message ID for tracking, or null if already queued
     */
    public String queueMessage(String messageBody, String messageType) {
        if (messageBody == null) return null;

        // The id is made before the duplicate check and is discarded when a duplicate is found.
        String messageId = SchnopsnUtils.getAlphanumericKey(20);

        synchronized (queueLock) {
            // Check for duplicate messages (same body that's already queued)
            for (QueuedMessage existing : messageQueue.values()) {
                // Duplicates are judged by body alone, in any status; an expired copy does not
                // block a new one.
                if (messageBody.equals(existing.messageBody) && !existing.isExpired()) {
                    SchnopsnLog.v("QUEUE: Message already queued: " + existing.messageId + " type:" + existing.messageType);
                    return null; // Don't queue duplicates
                }
            }

            QueuedMessage queuedMessage = new QueuedMessage(messageId, messageBody, messageType);
            messageQueue.put(messageId, queuedMessage);
            SchnopsnLog.v("QUEUE: Added " + messageId + " type:" + messageType + " total:" + messageQueue.size());
            return messageId;
        }
    }

    /**
     * Get the next message to send (FIFO order).
     * Returns the oldest QUEUED message and marks it as SENDING.
     */
    public QueuedMessage getNextToSend() {
        synchronized (queueLock) {
            // Only one message per call moves to SENDING, and it is not handed out again until
            // markFailed requeues it. If neither an ack nor a failure arrives, it stays SENDING
            // until it expires.
            for (QueuedMessage msg : messageQueue.values()) {
                if (msg.status == MessageStatus.QUEUED && !msg.isExpired()) {
                    msg.status = MessageStatus.SENDING;
                    msg.lastAttempt = System.currentTimeMillis();
                    SchnopsnLog.v("QUEUE: Sending " + msg.messageId + " type:" + msg.messageType + " attempt:" + (msg.retryCount + 1));
                    return msg;
                }
            }
            return null; // Nothing to send
        }
    }

    /**
     * Acknowledge a message - remove from queue
     * @return true if the message was removed and there are more messages waiting to be sent
     */
    public boolean acknowledgeMessage(String messageId) {
        if (messageId == null || messageId.isEmpty()) return false;

        synchronized (queueLock) {
            QueuedMessage msg = messageQueue.remove(messageId);
            if (msg != null) {
                SchnopsnLog.v("ACK: " + messageId + " type:" + msg.messageType + " age:" + msg.getAge() + "ms remaining:" + messageQueue.size());
            }
            // Check if there are more messages waiting
            return msg != null && hasQueuedMessages();
        }
    }

    /**
     * Mark message as failed - requeue it for retry or drop it
     */
    public void markFailed(String messageId) {
        if (messageId == null) return;

        synchronized (queueLock) {
            markFailedInternal(messageId);
        }
    }

    /**
     * Mark message as failed by body content
     */
    public void markFailedByBody(String messageBody) {
        if (messageBody == null) return;

        synchronized (queueLock) {
            String messageId = findMessageIdByBody(messageBody);
            if (messageId != null) {
                markFailedInternal(messageId);
            }
        }
    }

    /**
     * Find message ID by body content
     */
    private String findMessageIdByBody(String messageBody) {
        // Unlike the other scans this one does not skip expired messages, and the first match in
        // insertion order wins, so markFailedByBody and removeByMessageBody can hit an expired
        // entry.
        for (Map.Entry<String, QueuedMessage> entry : messageQueue.entrySet()) {
            if (messageBody.equals(entry.getValue().messageBody)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void markFailedInternal(String messageId) {
        QueuedMessage msg = messageQueue.get(messageId);
        if (msg != null) {
            // The count is raised before canRetry, so with MAX_RETRIES of 8 the eighth failure
            // drops the message: at most 8 attempts in all. The status is not checked, so a QUEUED
            // message loses an attempt too.
            msg.retryCount++;
            if (msg.canRetry()) {
                // Going back to QUEUED keeps the original map position, so the retry goes out
                // before messages queued later.
                msg.status = MessageStatus.QUEUED;
                SchnopsnLog.v("RETRY: " + messageId + " type:" + msg.messageType + " attempt:" + msg.retryCount);
            } else {
                messageQueue.remove(messageId);
                SchnopsnLog.v("GAVEUP: " + messageId + " type:" + msg.messageType + " after " + msg.retryCount + " attempts");
            }
        }
    }

    /**
     * Check if there's a message currently being sent
     */
    public boolean hasMessageSending() {
        synchronized (queueLock) {
            for (QueuedMessage msg : messageQueue.values()) {
                if (msg.status == MessageStatus.SENDING && !msg.isExpired()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Check if there are queued messages waiting to be sent
     */
    private boolean hasQueuedMessages() {
        for (QueuedMessage msg : messageQueue.values()) {
            if (msg.status == MessageStatus.QUEUED && !msg.isExpired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a message body is already queued and pending (not expired).
     * Useful for preventing duplicate sends.
     */
    public boolean isMessageBodyPending(String messageBody) {
        if (messageBody == null) return false;

        synchronized (queueLock) {
            for (QueuedMessage msg : messageQueue.values()) {
                if (messageBody.equals(msg.messageBody) && !msg.isExpired()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Check if a message of a specific type is already queued (not expired).
     */
    public boolean isMessageTypePending(String messageType) {
        if (messageType == null) return false;

        synchronized (queueLock) {
            for (QueuedMessage msg : messageQueue.values()) {
                if (messageType.equals(msg.messageType) && !msg.isExpired()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Get a message from queue
     */
    public QueuedMessage getMessage(String messageId) {
        if (messageId == null) return null;

        synchronized (queueLock) {
            return messageQueue.get(messageId);
        }
    }

    /**
     * Remove message by message body content.
     * @return true if message was found and removed
     */
    public boolean removeByMessageBody(String messageBody) {
        if (messageBody == null) return false;

        synchronized (queueLock) {
            // Find the message with matching body
            String foundId = findMessageIdByBody(messageBody);
            if (foundId != null) {
                QueuedMessage removed = messageQueue.remove(foundId);
                SchnopsnLog.v("REMOVE_BY_BODY: " + foundId + " type:" + removed.messageType + " remaining:" + messageQueue.size());
                return true;
            }
            return false;
        }
    }

    /**
     * Clean up expired messages
     */
    public void cleanupExpiredMessages() {
        int expired = 0;
        synchronized (queueLock) {
            Iterator<Map.Entry<String, QueuedMessage>> it = messageQueue.entrySet().iterator();
            while (it.hasNext()) {
                QueuedMessage msg = it.next().getValue();
                if (msg.isExpired()) {
                    it.remove();
                    expired++;
                }
            }
        }
        if (expired > 0) {
            // Logged after queueLock is released; getQueueSize takes it again, so the remaining
            // count may already include newer messages.
            SchnopsnLog.v("CLEANUP: Removed " + expired + " expired, remaining:" + getQueueSize());
        }
    }

    /**
     * Get queue size
     */
    public int getQueueSize() {
        synchronized (queueLock) {
            return messageQueue.size();
        }
    }

    /**
     * Get queued (not yet sent) messages count
     */
    public int getQueuedCount() {
        synchronized (queueLock) {
            int count = 0;
            for (QueuedMessage msg : messageQueue.values()) {
                if (msg.status == MessageStatus.QUEUED && !msg.isExpired()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Get sending messages count (waiting for ACK)
     */
    public int getSendingCount() {
        synchronized (queueLock) {
            int count = 0;
            for (QueuedMessage msg : messageQueue.values()) {
                if (msg.status == MessageStatus.SENDING && !msg.isExpired()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Clear all messages
     */
    public void clearQueue() {
        synchronized (queueLock) {
            messageQueue.clear();
        }
    }

    // ==================== Lock Management ====================

    /**
     * Decide whether to send a message immediately or queue it locally.
     * This centralizes lock checking logic: a switchCard or CloseDeck message sets the
     * lock and is itself sent; while locked, other messages are put into the outQueue.
     *
     * @param text    the text of the message (may be null)
     * @param force   if true, send even when locked
     *
     * @return true when the caller should actually send the message, false when the
     *         message was queued for later delivery
     */
    public boolean trySendOrQueue(String text, boolean force) {
        // Runs first so a lock held longer than 20 seconds is released, and its held-back messages
        // sent outside queueLock, before this message is judged, instead of it being queued behind.
        checkLockTimeout();
        synchronized (queueLock) {
            boolean triggersLock = false;

            // Only an unlocked manager can take a new lock, so a second switchCard or CloseDeck
            // sent while locked is queued like any other message and does not restart the timer. A
            // null text never sets the lock.
            if (text != null && !outLocked) {
                // This is fragile, but it works - this sends one typeMsg and locks outLocked!
                // TODO: refactor this be typeMsg only???
                if (text.contains("\"type\":\"switchCard\"")) {
                    lockReason = "SwitchCard";
                    outLocked = true;
                    lockStartTime = System.currentTimeMillis();
                    triggersLock = true;
                    SchnopsnLog.v("LOCK: Locking out for SwitchCard (sending trigger message)");
                } else if (text.contains("\"type\":\"CloseDeck\"")) {
                    lockReason = "CloseDeck";
                    outLocked = true;
                    lockStartTime = System.currentTimeMillis();
                    triggersLock = true;
                    SchnopsnLog.v("LOCK: Locking out for CloseDeck (sending trigger message)");
                }
            }

            // Decide whether to send or queue:
            // - If not locked: always send
            // - If triggersLock (the message that starts this lock): always send
            // - If locked and not triggersLock: queue the message (don't send)
            // - If locked and force: send anyway
            if (!force && !triggersLock && outLocked) {
                SchnopsnLog.v("LOCK: Queuing in outQueue (reason:" + lockReason + ") " + extractMessageType(text));
                outQueue.add(text);
                return false; // Don't send, it was queued
            }

            return true; // Send the message
        }
    }

    /** Unlock sending messages and send the messages collected in the outQueue.
     * This centralizes all unlocking behavior inside the manager.
     *
     * @param responseTo The type of message that triggered the unlock. If null,
     *                   unlocks only if the current lock reason is also null (initial unlock).
     *                   When set to '*' the forced unlock is performed no matter what reason.
     */
    public void unlock(String responseTo) {
        // Get the current reason for unlocking
        String currentReason = this.lockReason;

        boolean isLocked = outLocked;
        if (!isLocked) return;

        // "*" means force unlock
        if ("*".equals(responseTo)) {
            doUnlock("force unlock");
        } else if (responseTo == null) {
            // Initial unlock - OK if no reason is set
            if (currentReason == null ) {
                doUnlock("force unlock (no reason set)");
            }
        } else if (responseTo.equalsIgnoreCase(currentReason)) {
            doUnlock("response to " + responseTo);
        }
    }

    /** Check for lock timeout and force unlock if necessary */
    public void checkLockTimeout() {
        List<String> released;
        synchronized (queueLock) {
            released = checkLockTimeoutInternal();
        }
        sendQueuedMessages(released);
    }

    /** Internal method to check lock timeout (must be called within synchronized block); returns the messages to send outside it */
    private List<String> checkLockTimeoutInternal() {
        // A lockStartTime of 0 or less counts as no timer; the unlock and clear paths reset it to
        // 0.
        if (!outLocked || lockStartTime <= 0) return null;

        long lockDuration = System.currentTimeMillis() - lockStartTime;
        if (lockDuration > LOCK_TIMEOUT_MS) {
            SchnopsnLog.w("LOCK TIMEOUT! Lock held for " + lockDuration + "ms (reason:" + lockReason + "). Force unlocking.");
            return doUnlockInternal("timeout after " + lockDuration + "ms");
        }
        return null;
    }

    /** Perform the unlock and send the collected messages */
    private void doUnlock(String reason) {
        List<String> messagesToSend = null;

        synchronized (queueLock) {
            messagesToSend = doUnlockInternal(reason);
        }

        // Send messages outside of synchronized block
        sendQueuedMessages(messagesToSend);
    }

    /** Internal method to do the actual unlock work */
    private List<String> doUnlockInternal(String reason) {
        SchnopsnLog.i("UNLOCK: " + reason + " (was:" + this.lockReason + ") outQueue size:" + outQueue.size());

        outLocked = false;
        lockReason = null;
        lockStartTime = 0;

        // Collect all messages to send and clear the queue
        List<String> messagesToSend = null;
        // Returns null rather than an empty list when nothing was queued; callers must accept
        // null.
        if (!outQueue.isEmpty()) {
            messagesToSend = new ArrayList<>(outQueue);
            outQueue.clear();
        }

        return messagesToSend;
    }

    /** Helper to send queued messages outside synchronized blocks */
    private void sendQueuedMessages(List<String> messagesToSend) {
        if (messagesToSend != null && sendCallback != null) {
            SchnopsnLog.v("Sending " + messagesToSend.size() + " messages from outQueue!");
            for (String message : messagesToSend) {
                sendCallback.sendMessage(message);
            }
        }
    }


    /** Set or clear the lockout state for sending messages. Setting it locks without a
     * reason; clearing it forces an unlock.
     */
    public void lockOut(boolean lock) {
        // lockReason is left as it is: if a SwitchCard or CloseDeck lock is already held, only its
        // timer restarts.
        if (lock) {
            synchronized (queueLock) {
                outLocked = true;
                lockStartTime = System.currentTimeMillis();
            }
        } else {
            unlock("*");
        }
    }

    /** Get the current lock reason (for debugging) */
    public String getLockReason() {
        return lockReason;
    }

    /** Check if sending is currently locked out */
    public boolean isOutLocked() {
        return outLocked;
    }

    /** Get the duration the lock has been held (in milliseconds), or 0 if not locked */
    public long getLockDuration() {
        if (!outLocked || lockStartTime == 0) return 0;
        return System.currentTimeMillis() - lockStartTime;
    }

    /** Get outbound queue size (messages waiting to be sent when unlocked) */
    public int getOutQueueSize() {
        synchronized (queueLock) {
            return outQueue.size();
        }
    }

    /** Clear outbound queue and lock state */
    public void clearOutQueue() {
        synchronized (queueLock) {
            outLocked = false;
            lockReason = null;
            lockStartTime = 0;
            // Messages still in outQueue are dropped, not sent.
            outQueue.clear();
        }
    }

    /**
     * Extract message type from JSON message body
     */
    public static String extractMessageType(String messageBody) {
        if (messageBody == null) return "unknown";
        try {
            int typeIndex = messageBody.indexOf("\"type\":");
            if (typeIndex < 0) return "unknown";
            // 7 is the length of "type":, so the search for the opening quote starts right after
            // the colon. Example: {"type":"CloseDeck","x":1} gives CloseDeck. A non-string value
            // such as {"type":3,"x":1} gives the next quoted string, here x.
            int start = messageBody.indexOf("\"", typeIndex + 7);
            int end = messageBody.indexOf("\"", start + 1);
            if (start >= 0 && end > start) {
                return messageBody.substring(start + 1, end);
            }
        } catch (Exception ignored) {}
        return "unknown";
    }

    /**
     * Clear all message queues and lock state (complete reset)
     */
    public void clearAllQueues() {
        SchnopsnLog.i("Clearing all message queues");
        synchronized (queueLock) {
            outLocked = false;
            lockReason = null;
            lockStartTime = 0;
            outQueue.clear();
            messageQueue.clear();
        }
    }

    /**
     * Get a summary of both queues (for debugging)
     */
    public String getStatusSummary() {
        synchronized (queueLock) {
            int ready = 0, sending = 0;
            for (QueuedMessage msg : messageQueue.values()) {
                if (!msg.isExpired()) {
                    if (msg.status == MessageStatus.QUEUED) ready++;
                    else if (msg.status == MessageStatus.SENDING) sending++;
                }
            }
            String lockInfo = outLocked ? " locked:" + lockReason + "(" + getLockDuration() + "ms)" : " locked:false";
            return "qu:" + ready + " sending:" + sending + " outQ:" + outQueue.size() + lockInfo;
        }
    }
}

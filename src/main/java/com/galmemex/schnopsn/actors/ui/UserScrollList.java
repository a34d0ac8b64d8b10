package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.LobbyVisit;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.realtimedb.IRealtimeUserList;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserScrollList extends SchnopsnActor {

    // ── pooling + virtualization tuning ────────────────────────────────────
    private static final int ELEMENT_POOL_INITIAL = 20;
    private static final float ROW_HEIGHT = 150f;           // height of one list row
    private static final int BUFFER_ROWS = 12;             // rows rendered above/below the viewport
    private static final int MAX_WINDOW_ROWS = 40;         // hard cap on simultaneously bound rows
    private static final int ELEMENT_POOL_MAX = 150;        // pool cap

    // ── virtualization state ───────────────────────────────────────────────
    private Pool<UserScrollElement> elementPool;
    private LinkedList<UserScrollElement> activeElements;       // live window (0..MAX_WINDOW_ROWS)
    private LinkedList<UserScrollElement> userScrollElements;   // alias of activeElements
    /** Filtered snapshot of the shown list; display row 0 is its last element. */
    private List<XMPPUser> displayedUsers = new ArrayList<>();
    /** First display row bound in the current window; -1 = not bound yet. */
    private int windowStart = -1;
    /** Display row of the "OFFLINE USERS" title label, or -1 if none. */
    private int offlineTitleRow = -1;
    /** Whether the offline-search row exists at the bottom of the list. */
    private boolean showOfflineSearchRow = false;
    // ───────────────────────────────────────────────────────────────────────

    private ProfileImageListener profileImageListener;

    private List<XMPPUser> users = new LinkedList<>();
    private String searchText;
    private CreditButtonListener creditButtonListener;
    private SchnopsnScrollPane scrollPane;

    private List<XMPPUser> offlineUsers;

    private SchnopsnActor offlineSearch;
    private SchnopsnTextButton offline;
    private SchnopsnLabel offlineTitle;
    private int searchKey0 = 0;
    private int searchKey1;

    private boolean isLoading = false;

    private SchnopsnActor updateLoading;

    /** The content that SchnopsnScrollPane scrolls — tall enough for ALL rows, populated with ≤ MAX_WINDOW_ROWS pooled elements. */
    private Group virtualContent;

    private LinkedList<TrackedUserInfo> trackedUsers = new LinkedList<>();
    private boolean isSetToBestPos = false;

    // Inner class for user position data
    private static class AnchorCandidate {
        long userId;
        float offsetFromCenter;
        
        AnchorCandidate(long userId, float offsetFromCenter) {
            this.userId = userId;
            this.offsetFromCenter = offsetFromCenter;
        }
    }
    
    private static class TrackedUserInfo {
        long userId;
        float weight;
        TrackedUserInfo(long userId, float weight) {
            this.userId = userId;
            this.weight = weight;
        }
    }
    
    private LinkedList<AnchorCandidate> anchorCandidates = new LinkedList<>();

    private final Vector2 tempVec = new Vector2();
    private static final Comparator<AnchorCandidate> ANCHOR_COMPARATOR =
        (a, b) -> Float.compare(Math.abs(a.offsetFromCenter), Math.abs(b.offsetFromCenter));
    private final Runnable getBestScrollPositionRunnable = this::getBestScrollPosition;
    
    private final LinkedList<UserPositionWeight> reusableUserPositions = new LinkedList<>();

    private MenuScreenDelegate menuScreenDelegate;
    private boolean bCreditsonly;

    public UserScrollList(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate,
                          ProfileImageListener profileImageListener,
                          CreditButtonListener creditButtonListener,
                          float height) {
        super(gameDelegate);
        this.profileImageListener = profileImageListener;
        this.creditButtonListener = creditButtonListener;
        this.menuScreenDelegate = menuScreenDelegate;

        virtualContent = new Group();
        virtualContent.setTransform(false);

        activeElements = new LinkedList<>();
        userScrollElements = activeElements;

        // With ELEMENT_POOL_MAX as max, elements freed while the pool already holds that many free
        // ones are not kept.
        elementPool = new Pool<UserScrollElement>(ELEMENT_POOL_INITIAL, ELEMENT_POOL_MAX) {
            @Override
            protected UserScrollElement newObject() {
                return new UserScrollElement(gameDelegate, menuScreenDelegate, profileImageListener, creditButtonListener);
            }
        };
        // Obtaining and then freeing fills the free list, so the first bindings do not construct
        // elements.
        preWarmPool(ELEMENT_POOL_INITIAL);
        SchnopsnLog.i("UserScrollList: Element pool initialized and pre-warmed (initial: " + ELEMENT_POOL_INITIAL +
                      ", max: " + ELEMENT_POOL_MAX + ")");

        scrollPane = new SchnopsnScrollPane(virtualContent) {

            float dt = 0f;
            float ddy = 0f;
            float dy = 150f;
            float oldY = 0f;

            {
                setDiagName("userlist");
            }

            @Override
            public void act(float delta) {
                super.act(delta);

                // Virtual rows come and go while scrolling: rebind the pooled window whenever the
                // viewport moved beyond the buffer.
                maybeRebindWindow();

                // A gesture on the list means it is no longer resting clamped at the top.
                if (isDragging() || isPanning()) UserScrollList.this.clampedToTop = false;

                // Accumulates scroll distance. Every dy (150 px, one row) of movement refreshes
                // the visible-user tracking, except during a showUserList rebuild.
                ddy += Math.abs(scrollPane.getScrollY()-oldY);
                oldY = scrollPane.getScrollY();

                if(ddy>dy && !isSetToBestPos)
                {
                    ddy=0f;
                    updateVisibleUsers();
                }

                if(!isLoading && scrollPane.getScrollY()<=-140f){ //only once the loading artifact is visible
                    dt += delta;
                    // The pull must stay past -140 for more than 0.3 s. isLoading then stays true
                    // until action 20 calls resetUserListUpdate.
                    if(dt>0.3) {
                        dt = 0f;
                        scrollPane.setupOverscroll(ROW_HEIGHT, 0f, 0f);
                        isLoading = true;
                        LobbyVisit.noteRefresh();
                        MessageManager.getInstance().sendMatchRequestList();
                        getAssetManager().playSound( "sounds/button_press.mp3", 1f, false);
                    }
                } else if(!isLoading){
                    dt = 0;
                }

                if(!isLoading) {
                    if (scrollPane.getScrollY() < -20) {
                        updateLoading.getLoading().setVisible(true);
                        // The scale grows with the pull: scrollY -75 gives 0.5 and -150 gives 1.
                        updateLoading.getLoading().setScale(Math.max(scrollPane.getScrollY() * -1f / ROW_HEIGHT, 0));
                    } else {
                        updateLoading.getLoading().setVisible(false);
                    }
                }
            }
        };

        // This uses scrollPane, so it can only run after the pane is created.
        resetUserListUpdate();

        scrollPane.setSize(Globals.WORLD_WIDTH, height);
        this.setSize(scrollPane.getWidth(), scrollPane.getHeight());

        updateLoading = new SchnopsnActor(gameDelegate);
        updateLoading.setWidth(getWidth());
        updateLoading.addLoading(updateLoading.getWidthH(), 0f, Align.bottom, 100f);

        offlineUsers = new LinkedList<>();
        offline = getAssetManager().getSmallTextButton(TranslationManager.translate("txtSearchOffline"), "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        offline.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                MessageManager.getInstance().sendOfflineUserSearch(searchText, "online");
                offlineSearch.fadeInLoading();
                offline.setVisible(false);
                // Ties the pending reply to the current search. search() bumps searchKey0, so a
                // late 220 for an older search is ignored.
                searchKey1 = searchKey0;
            }
        });

        offlineTitle = getAssetManager().getBigLabelWhite();
        offlineTitle.setSize(getWidth(), ROW_HEIGHT);
        offlineTitle.setText(TranslationManager.translate("textOfflineUsers"));

        offlineSearch = new SchnopsnActor(gameDelegate);

        offlineSearch.setSize(getWidth(), ROW_HEIGHT);
        offlineSearch.addLoading(offlineSearch.getWidthH(), offlineSearch.getHeightH(), 1);
        offlineSearch.addActor(offline);
        offlineSearch.fadeOutLoading();

        RealtimeManager.getInstance().setUserlistListener(new IRealtimeUserList(){
            @Override
            public void userListGotten() {
                List<XMPPUser> uslist = MessageReceiver.getInstance().getOnlineXMPPUsers();
                if(uslist!=null){
                    updateUserList(uslist);
                }
            }
        });

        offline.setPosition(offlineSearch.getWidthH(), offlineSearch.getHeightH(), Align.center);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {

            @Override
            public int[] getReactions() {
                return new int[]{20, 220, 920};
            }

            @Override
            public String getReceiverName() {
                return "UserScrollList";
            }

            @Override
            public void actionReceived(int action) {
                if(action==920){
                    for (UserScrollElement element : activeElements) {
                        element.presenceUpdated();
                    }
                    // Re-merge the current online snapshot into the list.
                    List<XMPPUser> latest = MessageReceiver.getInstance().getOnlineXMPPUsers();
                    // This goes through updateUserList, so the merge may be deferred or held like
                    // any other update.
                    if (latest != null) updateUserList(latest);
                }
                if(action==20){
                    resetUserListUpdate();
                }
                if(action==220 && searchKey1==searchKey0){
                    for (Long id : MessageReceiver.getInstance().getOfflineUsers()) {
                        offlineUsers.add(MessageReceiver.getInstance().getUserInfo(id));
                    }
                    addOffline();
                    showUserList(false);
                    offlineSearch.fadeOutLoading();
                }
            }
        });

        addActor(scrollPane);
        // Counts fingers on the list and stamps the last touch time; the update gate uses both to
        // hold list rebuilds while the user is touching the list.
        scrollPane.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                listTouches++;
                lastTouchMs = System.currentTimeMillis();
                // Returning true makes scene2d deliver the matching touchUp to this listener.
                // Without it the counter would never go down.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (listTouches > 0) listTouches--;
                lastTouchMs = System.currentTimeMillis();
            }
        });

        // "New players" pill: shown at the top while a held list waits to be applied.
        newPlayersPill = getAssetManager().getSmallTextButton("",
            "png/ui/button_41_v2_up", "png/ui/button_41_v2_down");
        newPlayersPill.setVisible(false);
        newPlayersPill.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                LobbyVisit.notePill();
                // Scrolling to the top first makes the rebuild keep the top instead of restoring
                // the reading anchor.
                toTop();
                applyHeldUserList();
            }
        });
        addActor(newPlayersPill);

        searchText = "";

    }

    /**
     * Scrolls the list back to its top (newest entries).
     */
    public void toTop() {
        scrollPane.setScrollY(0f);
        scrollPane.updateVisualScroll();
        maybeRebindWindow();
    }

    // ───────────────────────────── virtualization helpers ─────────────────────────────

    /** Pixel y (from the content top) of display row {@code row}, accounting for the two non-row items interleaved in the content. */
    private float rowTopY(int row) {
        // Rows at or after the offline title are pushed down by one row to make room for the
        // label. Example with offlineTitleRow 5: row 4 starts at 600 and row 5 at 900.
        float y = row * ROW_HEIGHT;
        if (offlineTitleRow >= 0 && row >= offlineTitleRow) y += ROW_HEIGHT;
        // showOfflineSearchRow sits entirely below the last row — no impact on any row's y.
        return y;
    }

    /** Inverse of {@link #rowTopY(int)}: which display row contains the content-local pixel {@code pkrPixel}. */
    private int rowAtPixel(float pkrPixel) {
        if (pkrPixel < 0) return 0;
        // Pixels inside the title band map to the row before it. With offlineTitleRow 5, pixel 800
        // becomes 650, which is row 4.
        if (offlineTitleRow >= 0 && pkrPixel >= offlineTitleRow * ROW_HEIGHT) pkrPixel -= ROW_HEIGHT;
        return (int) (pkrPixel / ROW_HEIGHT);
    }

    /** Display-row → XMPPUser (index reversal: row 0 is the last entry of the source list). */
    private XMPPUser userAtRow(int row) {
        // Row 0 is the last entry. With 10 users, row 0 is index 9 and row 9 is index 0. Row must
        // lie in 0..size-1.
        return displayedUsers.get(displayedUsers.size() - 1 - row);
    }

    private void positionElementAtRow(UserScrollElement element, int row) {
        // scene2d y grows upward, so the offset from the top is turned into a bottom-left y.
        // Example: in content 1500 px high, row 0 sits at y 1350.
        float scrollY = virtualContent.getHeight() - rowTopY(row) - ROW_HEIGHT;
        element.setPosition(0, scrollY);
    }

    /**
     * Verifies the window still covers the visible viewport (+buffer). Rebinds (and pool-swaps
     * elements) only when it doesn't. Cheap no-op while scrolling inside the buffer.
     */
    private void maybeRebindWindow() {
        int total = displayedUsers.size();
        if (total == 0) {
            releaseAllActiveElements();
            windowStart = -1;
            return;
        }
        // Overscroll above the top gives a negative scrollY, which is treated as 0 here.
        float scrollY = Math.max(0f, scrollPane.getScrollY());
        int firstVisible = rowAtPixel(scrollY);
        int lastVisible = rowAtPixel(scrollY + scrollPane.getHeight());

        // Example with scrollY 0 and a 900 px viewport: rows 0 to 6 are visible, so the window
        // covers rows 0 to 18 (end 19 is exclusive), or fewer if the list is shorter.
        int start = Math.max(0, firstVisible - BUFFER_ROWS);
        int end = Math.min(total, lastVisible + 1 + BUFFER_ROWS);
        // The cap trims the bottom end of the window. The BUFFER_ROWS above the first visible row
        // are kept.
        if (end - start > MAX_WINDOW_ROWS) end = start + MAX_WINDOW_ROWS;
        int newSize = end - start;

        // An unchanged start and size means there is nothing to do. This check does not see
        // changed list contents, so callers that replace displayedUsers reset windowStart to -1
        // first.
        if (windowStart == start && activeElements.size() == newSize) return;

        int oldStart = windowStart;
        int oldSize = activeElements.size();
        int oldEnd = oldStart + oldSize;

        // A rotation is only possible when the old window was bound, keeps its size and overlaps
        // the new one. windowStart == -1 therefore always forces the full rebind below.
        boolean overlap = oldStart >= 0 && oldSize == newSize
                && start < oldEnd && end > oldStart;
        if (overlap) {
            int delta = start - oldStart;
            // Scrolling down by delta rows moves the delta top elements to the tail, where they
            // take the rows that entered at the bottom. Example: old rows 10–29 and new rows 12–31
            // give delta 2, which rebinds two elements to rows 30 and 31.
            if (delta > 0) {
                for (int i = 0; i < delta; i++) {
                    UserScrollElement e = activeElements.removeFirst();
                    activeElements.addLast(e);
                    bindElementToRow(e, end - delta + i);
                }
            } else if (delta < 0) {
                // addFirst reverses the order, so rows are bound in descending order. Example:
                // with old start 10 and new start 8, row 9 is pushed first and then row 8, which
                // leaves the list ordered 8, 9, 10, ...
                for (int i = 0; i < -delta; i++) {
                    UserScrollElement e = activeElements.removeLast();
                    activeElements.addFirst(e);
                    bindElementToRow(e, start + (-delta) - 1 - i);
                }
            }
        } else {
            while (activeElements.size() > newSize) {
                UserScrollElement excess = activeElements.removeLast();
                excess.disposeImageTexture();
                elementPool.free(excess);
            }
            while (activeElements.size() < newSize) {
                activeElements.add(elementPool.obtain());
            }
            int row = start;
            for (UserScrollElement element : activeElements) {
                bindElementToRow(element, row++);
            }
        }
        windowStart = start;
    }

    private void bindElementToRow(UserScrollElement element, int row) {
        XMPPUser target = userAtRow(row);
        element.updateUser(target);
        positionElementAtRow(element, row);
        // Elements stay in activeElements after showUserList clears virtualContent's children, so
        // they must be re-added here.
        if (element.getParent() != virtualContent) virtualContent.addActor(element);
    }

    private void releaseAllActiveElements() {
        for (UserScrollElement element : activeElements) {
            element.disposeImageTexture();
            elementPool.free(element);
        }
        // Keep the LinkedList instance (field `userScrollElements` aliases it).
        activeElements.clear();
    }

    // Function to find the best scroll position based on visibility
    private void getBestScrollPosition() {
        // Every exit clears isSetToBestPos, rebinds the window and then re-tracks the visible
        // users.
        if (trackedUsers.isEmpty() && anchorCandidates.isEmpty()) {
            // No visible users to optimize for
            isSetToBestPos = false;
            maybeRebindWindow();
            updateVisibleUsers();
            return;
        }

        float viewportHeight = scrollPane.getHeight();
        float maxScroll = Math.max(0f, virtualContent.getHeight() - viewportHeight);

        // ── pick-one anchor: the first candidate still in the list ──
        for (AnchorCandidate anchor : anchorCandidates) {
            int row = rowOfUserId(anchor.userId);
            if (row < 0) continue;
            // Together with the next line this reduces to rowTopY(row) + ROW_HEIGHT / 2, the row
            // centre measured from the content top.
            float elementCenterY = virtualContent.getHeight() - rowTopY(row) - ROW_HEIGHT / 2f;
            float contentCenterFromTop = virtualContent.getHeight() - elementCenterY;
            // offsetFromCenter is in stage units with y up, so subtracting it puts the row back at
            // the same offset from the centre. Example: row 4 with a 900 px viewport gives 675 -
            // 450 - offset = 225 - offset.
            float targetScrollY = contentCenterFromTop - viewportHeight / 2f - anchor.offsetFromCenter;
            targetScrollY = Math.max(0f, Math.min(targetScrollY, maxScroll));
            RealtimeManager.traceList("UI", "anchor user=" + anchor.userId + " row=" + row
                + " scrollY " + scrollPane.getScrollY() + " -> " + targetScrollY);
            scrollPane.setScrollY(targetScrollY);
            scrollPane.updateVisualScroll();
            isSetToBestPos = false;
            maybeRebindWindow();
            updateVisibleUsers();
            return;
        }

        // ── weighted fallback over trackedUsers ──
        reusableUserPositions.clear();
        for (TrackedUserInfo tracked : trackedUsers) {
            int row = rowOfUserId(tracked.userId);
            if (row < 0) continue;
            float elementScrollY = rowTopY(row) + ROW_HEIGHT / 2f;
            reusableUserPositions.add(new UserPositionWeight(elementScrollY, tracked.weight));
        }

        if (reusableUserPositions.isEmpty()) {
            isSetToBestPos = false;
            maybeRebindWindow();
            updateVisibleUsers();
            return;
        }

        // Starting at -1 lets the first candidate win even with a zero score. Ties keep the
        // earlier candidate.
        float bestScore = -1;
        float bestScrollY = 0;

        for (UserPositionWeight candidate : reusableUserPositions) {
            // Calculate scroll position to center this user
            float candidateScrollY = candidate.scrollY - viewportHeight / 2f;

            // Calculate total score for this scroll position
            float score = calculateVisibilityScore(candidateScrollY, reusableUserPositions, viewportHeight);

            if (score > bestScore) {
                bestScore = score;
                bestScrollY = candidateScrollY;
            }
        }

        // Clamp the best scroll position
        bestScrollY = Math.max(0f, Math.min(bestScrollY, maxScroll));

        RealtimeManager.traceList("UI", "weighted scrollY " + scrollPane.getScrollY() + " -> " + bestScrollY);
        scrollPane.setScrollY(bestScrollY);
        scrollPane.updateVisualScroll();
        isSetToBestPos = false;
        maybeRebindWindow();
        updateVisibleUsers();
    }

    /**
     * Display row of the user with the given id, or -1 when the user is not in the displayed list.
     */
    private int rowOfUserId(long userId) {
        int size = displayedUsers.size();
        for (int i = 0; i < size; i++) {
            XMPPUser u = displayedUsers.get(i);
            // Converts the list index into the reversed display row.
            if (u != null && u.getId() == userId) return size - 1 - i;
        }
        return -1;
    }
    
    /**
     * scrollY is the row centre measured from the content top.
     */
    private static class UserPositionWeight {
        float scrollY;
        float weight;
        UserPositionWeight(float scrollY, float weight) {
            this.scrollY = scrollY;
            this.weight = weight;
        }
    }

    private float calculateVisibilityScore(float scrollY, LinkedList<UserPositionWeight> userPositions, float viewportHeight) {
        float score = 0;
        float viewportTop = scrollY + viewportHeight;
        float viewportBottom = scrollY;

        for (UserPositionWeight user : userPositions) {
            // The bounds are inclusive. scrollY here is measured down from the content top, so
            // viewportTop is the lower edge on screen.
            if (user.scrollY >= viewportBottom && user.scrollY <= viewportTop) {
                score += user.weight;
            }
        }

        return score;
    }

    // Call this whenever user positions might have changed
    private void updateVisibleUsers() {
        trackedUsers.clear();
        anchorCandidates.clear();

        float viewportBottom = getY();
        float viewportTop = getY() + getHeight();
        float viewportCenter = getY() + getHeight() / 2f;
        float viewportHalfHeight = getHeight() / 2f;
        float bufferZone = getHeight() * 1.5f;

        LinkedList<AnchorCandidate> visibleUserAnchors = new LinkedList<>();

        for (UserScrollElement element : userScrollElements) {
            if (element.getParent() == null || element.getXmppUser() == null) continue;

            tempVec.set(0, element.getHeightH());
            // localToStageCoordinates writes into tempVec. Reusing it avoids an allocation per
            // row.
            Vector2 pos = element.localToStageCoordinates(tempVec);

            float distanceFromCenter = Math.abs(pos.y - viewportCenter);
            float offsetFromCenter = pos.y - viewportCenter;

            if (pos.y > viewportBottom - bufferZone && pos.y < viewportTop + bufferZone) {
                float weight;

                if (pos.y >= viewportBottom && pos.y <= viewportTop) {
                    // Inside viewport: high weight, peak at center
                    float normalizedDist = distanceFromCenter / viewportHalfHeight;
                    // The weight is 1 at the centre and falls to 0.25 at the viewport edge.
                    weight = 1f - 0.75f * normalizedDist * normalizedDist;

                    // Visible users are anchor candidates, sorted by distance from center for fallback scroll
                    visibleUserAnchors.add(new AnchorCandidate(element.getXmppUser().getId(), offsetFromCenter));
                } else {
                    // Outside viewport: exponential decay weight based on distance in half viewport-heights
                    float distanceFromViewport = (pos.y < viewportBottom) ?
                            (viewportBottom - pos.y) : (pos.y - viewportTop);
                    // This starts at 0.25 at the edge, matching the inside weight. One half
                    // viewport-height outside gives 0.25 · e^-1.5 ≈ 0.056. Only rows within 1.5
                    // viewport heights of the viewport are tracked.
                    weight = 0.25f * (float) Math.exp(-1.5f * distanceFromViewport / viewportHalfHeight);
                }

                trackedUsers.add(new TrackedUserInfo(element.getXmppUser().getId(), weight));
            }
        }

        // Sort anchor candidates by distance from center (most centered first)
        Collections.sort(visibleUserAnchors, ANCHOR_COMPARATOR);

        // Add candidates in sorted order to the main anchorCandidates list
        anchorCandidates.addAll(visibleUserAnchors);
    }

    // reset user list update
    private void resetUserListUpdate() {
        isLoading = false;
        scrollPane.setupOverscroll(ROW_HEIGHT, 300f, 400f);
    }

    // add offline users
    private void addOffline() {
        // The offline users go in at index 0 because rows are shown in reverse, so they end up as
        // the bottom rows.
        users.addAll(0,offlineUsers);
    }

    // ── Deferred list application ───────────────────────────────────────────────
    // While the list is touched, moving, or was applied less than LIST_APPLY_MS ago, an
    // incoming list is not applied directly; a timer retries with the latest list instead.
    private static final long LIST_APPLY_MS = 500;
    // Max time a held list waits while the user keeps reading deeper rows.
    private static final long IDLE_APPLY_MS = 15_000;
    // Quiet time after the last touch before the list counts as settled.
    private static final long TAP_SETTLE_MS = 400;
    private long lastTouchMs;
    private List<XMPPUser> heldUsers; // while non-null, the latest list is parked here
    private final Timer.Task listApplyTask = new Timer.Task() {
        @Override
        public void run() {
            // The flag is cleared before updateUserList so that call can schedule the next retry.
            // The task reads the latest snapshot, not the list that was deferred.
            listApplyScheduled = false;
            List<XMPPUser> latest = MessageReceiver.getInstance().getOnlineXMPPUsers();
            if (latest != null) updateUserList(latest);
        }
    };
    private boolean listApplyScheduled;
    private long lastListApply;

    private long lastInteraction;
    private long heldSince;
    /** Ids of the users shown with an offer in the current list. */
    private final Set<Long> shownOfferIds = new HashSet<>();
    private SchnopsnTextButton newPlayersPill;
    /** Number of fingers currently down on the list. */
    private int listTouches;
    /** Throttles the periodic work in act() to every 0.2 s. */
    private float presenceElapsed;
    /** The last scroll restore was clamped at the top: counts as "at top", despite scrollY > 1. */
    private boolean clampedToTop;

    private boolean isFingerDown() {
        // Gdx.input.isTouched() reports a finger anywhere on the screen, so a touch outside the
        // list also counts.
        return listTouches > 0 || (Gdx.input != null && Gdx.input.isTouched());
    }

    /**
     * The user is reading: the list is non-empty and scrolled away from the top.
     */
    private boolean isReading() {
        // Scrolled more than 1 px, and not resting at a clamped restore.
        return displayedUsers != null && !displayedUsers.isEmpty()
            && scrollPane.getScrollY() > 1f && !clampedToTop;
    }

    private void holdUserList(List<XMPPUser> next) {
        // heldSince is only stamped when nothing was held yet. A newer list replaces the parked
        // one without restarting the wait.
        if (heldUsers == null) heldSince = System.currentTimeMillis();
        heldUsers = next;

        // Only rows that vanished (or lost their offer) are removed right away; new entries
        // are announced by the pill.
        Map<Long, XMPPUser> nextById = new HashMap<>();
        for (XMPPUser u : next) nextById.put(u.getId(), u);
        Set<Long> offlineIds = new HashSet<>();
        for (XMPPUser u : offlineUsers) offlineIds.add(u.getId());

        List<XMPPUser> kept = new ArrayList<>();
        Set<Long> shownIds = new HashSet<>();
        boolean removed = false;
        for (XMPPUser u : users) {
            // Offline users are skipped here. applyUserList puts them back through addOffline.
            if (offlineIds.contains(u.getId())) continue; // offline-search section is unaffected
            XMPPUser fresh = nextById.get(u.getId());
            // Drop rows that left the list, or that were shown with an offer which is gone now.
            if (fresh == null || (shownOfferIds.contains(u.getId()) && !fresh.isOnMatchList())) {
                removed = true;
                continue;
            }
            kept.add(fresh);
            shownIds.add(u.getId());
        }

        // Entries in the new list that are not shown yet
        int added = 0;
        // Counts the ids in the new list that are not shown yet. This count is the number on the
        // pill.
        for (Long id : nextById.keySet()) if (!shownIds.contains(id)) added++;
        if (added > 0) {
            newPlayersPill.setText(TranslationManager.translate("lobbyNewPlayers", added));
            newPlayersPill.setPosition(getWidth() / 2f, getHeight() - 8f, Align.top);
            newPlayersPill.setVisible(true);
        } else {
            newPlayersPill.setVisible(false);
        }

        // Only a removal rebuilds the list right away, and additions wait for the pill or the idle
        // flush. applyUserList resets shownOfferIds to the offers among the kept rows.
        if (removed) applyUserList(kept);
    }

    /** Pill tap / idle flush: the exact set the last update carried. */
    private void applyHeldUserList() {
        // Without a held list there is nothing to apply, and the pill state is left as it is.
        if (heldUsers == null) return;
        List<XMPPUser> next = heldUsers;
        heldUsers = null;
        newPlayersPill.setVisible(false);
        // This counts as an apply, so an update arriving within LIST_APPLY_MS is deferred.
        lastListApply = System.currentTimeMillis();
        applyUserList(next);
    }

    public void updateUserList(List<XMPPUser> users) {
        long now = System.currentTimeMillis();

        // Drag, pan, fling, a finger on the list, or a touch that ended less than
        // TAP_SETTLE_MS ago all count as touching.
        boolean moving = scrollPane != null && (
            scrollPane.isDragging() || scrollPane.isPanning() || scrollPane.isFlinging());
        boolean touching = moving || (scrollPane != null
            && (isFingerDown() || now - lastTouchMs < TAP_SETTLE_MS));

        // Shadow of the old rule: what the drag gate alone would have done with THIS update.
        if (SchnopsnDebug.lobbyTrace && this.users != null) {
            boolean throttled = now - lastListApply < LIST_APPLY_MS;
            RealtimeManager.traceList("LISTAPPLY",
                (!touching && !throttled ? "applied" : "held")
                    + " finger=" + isFingerDown()
                    + " settle=" + (now - lastTouchMs < TAP_SETTLE_MS)
                    + " oldRuleWouldApply=" + (!moving && !throttled));
        }

        // An update is held back while the list is touched or within LIST_APPLY_MS of the last
        // apply.
        if (this.users != null && (touching || now - lastListApply < LIST_APPLY_MS)) {
            // Retry later with the then-latest list; only one retry is scheduled at a time.
            if (!listApplyScheduled) {
                listApplyScheduled = true;
                // Example: if the last apply was 100 ms ago, the retry comes in 400 ms. If the
                // list is touched long after the last apply, 500 minus the elapsed time is
                // negative, so the retry comes in 250 ms.
                long wait = Math.max(250, LIST_APPLY_MS - (now - lastListApply));
                Timer.schedule(listApplyTask, wait / 1000f);
            }
            return;
        }
        lastListApply = now;

        // Only users with an action are listed.
        List<XMPPUser> actionable = new ArrayList<>(users.size());
        for (XMPPUser u : users) {
            if (CreditButton.hasAction(u)) actionable.add(u);
        }

        // Filtering runs first, so a held set already excludes users without an action.
        if (isReading()) {
            holdUserList(actionable);
            return; // applyHeldUserList() applies the parked set later
        }
        applyUserList(actionable);
    }

    private void applyUserList(List<XMPPUser> users) {
        int offerCount = 0;
        for (XMPPUser u : users) if (u.isOnMatchList()) offerCount++;
        LobbyVisit.noteList(users.size(), offerCount);
        // addOffline later inserts into this same list, so callers pass a list this class owns.
        this.users = users;
        shownOfferIds.clear();
        for (XMPPUser u : users) if (u.isOnMatchList()) shownOfferIds.add(u.getId());

        LinkedList<XMPPUser> removeUser = new LinkedList<>();

        // Users who came back online leave offlineUsers, so they are not listed twice.
        for (XMPPUser user : users) {
            for (XMPPUser offlineUser : offlineUsers) {
                if(user.getId()== offlineUser.getId()){
                    removeUser.add(offlineUser);
                }
            }
        }

        for (XMPPUser user : removeUser) {
            offlineUsers.remove(user);
        }

        addOffline();
        showUserList(false);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Counter safety net: a touch-up that never arrived would otherwise hold every update forever.
        long nowMs = System.currentTimeMillis();
        // After 500 * 20 = 10 s without touch events, and with nothing touched, the counter is
        // reset.
        if (listTouches > 0 && nowMs - lastTouchMs > LIST_APPLY_MS * 20
            && (Gdx.input == null || !Gdx.input.isTouched())) {
            listTouches = 0;
        }
        boolean fingerDown = isFingerDown();
        // While a finger is down lastTouchMs keeps moving, so TAP_SETTLE_MS is counted from the
        // release.
        if (fingerDown) lastTouchMs = nowMs;

        // Once the list is at rest, a held list is applied when at the top, or after
        // IDLE_APPLY_MS without interaction.
        boolean settled = !scrollPane.isDragging() && !scrollPane.isPanning() && !scrollPane.isFlinging()
            && !fingerDown && nowMs - lastTouchMs >= TAP_SETTLE_MS;
        if (settled) {
            if (heldUsers != null
                && (scrollPane.getScrollY() <= 1f || nowMs - Math.max(lastInteraction, heldSince) >= IDLE_APPLY_MS)) {
                applyHeldUserList();
            }
        } else {
            lastInteraction = nowMs;
        }

        presenceElapsed += delta;
        // Only the work below is throttled. The hold logic above runs every frame.
        if (presenceElapsed < 0.2f) return;
        presenceElapsed = 0f;
        if (displayedUsers != null && !displayedUsers.isEmpty()) {
            float pkrPixel = Math.max(0f, scrollPane.getScrollY()) + scrollPane.getHeight();
            // This is the number of rows reached. Example: scrollY 300 with a 900 px viewport
            // gives 1200 / 150 = 8 rows, capped at the list size.
            LobbyVisit.noteRows(Math.min((int) (pkrPixel / ROW_HEIGHT), displayedUsers.size()));
        }
        if (SchnopsnDebug.lobbyTrace) {
            // Trace rows whose button is hidden.
            for (UserScrollElement element : activeElements) {
                if (element.getParent() != null && element.isButtonHidden()) {
                    XMPPUser u = element.getXmppUser();
                    XMPPUser cur = MessageReceiver.getInstance().getUserInfo(u.getId());
                    RealtimeManager.traceList("NOBUTTON", "id=" + u.getId() + " name=" + u.getName()
                        + " status=" + (cur != null ? cur.getStatus() : -9)
                        + " friend=" + u.getFriend() + " challengeEnabled=" + u.isChallengeEnabled());
                }
            }
        }
        // Presence is watched only for the bound rows, and only while the list and all its
        // parents are visible.
        Set<Long> ids = new HashSet<>();
        boolean visible = isVisible();
        // Any hidden ancestor hides the list, and the watch is then set with an empty id set.
        for (Actor parent = getParent(); parent != null; parent = parent.getParent()) visible &= parent.isVisible();
        if (visible && windowStart >= 0) {
            int end = Math.min(displayedUsers.size(), windowStart + activeElements.size());
            for (int row = windowStart; row < end; row++) {
                ids.add(userAtRow(row).getId());
            }
        }
        RealtimeManager.getInstance().setPresenceWatch("lobby", ids);
    }

    // Scroll anchor across a showUserList rebuild: the visible rows' user ids and their
    // offsets from the scroll position.
    private final java.util.ArrayList<Long> viewAnchorIds = new java.util.ArrayList<>();
    private final java.util.ArrayList<Float> viewAnchorOffsets = new java.util.ArrayList<>();

    private void captureViewAnchors() {
        viewAnchorIds.clear();
        viewAnchorOffsets.clear();
        // Visible rows, nearest to the viewport center first.
        int rows = displayedUsers == null ? 0 : displayedUsers.size();
        if (rows == 0) return;
        float scrollY = scrollPane.getScrollY();
        float viewport = scrollPane.getHeight();
        float center = scrollY + viewport / 2f;
        java.util.ArrayList<float[]> visible = new java.util.ArrayList<>();
        // Scans every displayed row, not only the bound window.
        for (int row = 0; row < rows; row++) {
            float top = rowTopY(row);
            // Partly visible rows count too. A row cut off at the top gets a negative offset.
            if (top + ROW_HEIGHT <= scrollY || top >= scrollY + viewport) continue;
            visible.add(new float[] {row, Math.abs(top + ROW_HEIGHT / 2f - center)});
        }
        java.util.Collections.sort(visible, new java.util.Comparator<float[]>() {
            public int compare(float[] a, float[] b) {
                return Float.compare(a[1], b[1]);
            }
        });
        for (float[] v : visible) {
            int row = (int) v[0];
            viewAnchorIds.add(userAtRow(row).getId());
            viewAnchorOffsets.add(rowTopY(row) - scrollY);
        }
    }

    /**
     * Returns true when an anchor was restored, false when none of the captured users is listed
     * anymore.
     */
    private boolean restoreViewAnchors() {
        float maxScroll = Math.max(0f, virtualContent.getHeight() - scrollPane.getHeight());
        for (int i = 0; i < viewAnchorIds.size(); i++) {
            int row = rowOfUserId(viewAnchorIds.get(i));
            // The first captured user that is still listed decides, and the rest are ignored.
            if (row < 0) continue;
            float wanted = rowTopY(row) - viewAnchorOffsets.get(i);
            float target = Math.max(0f, Math.min(wanted, maxScroll));
            // wanted < 0: the anchor cannot be restored without scrolling above the top.
            clampedToTop = wanted < 0f;
            RealtimeManager.traceList("UI", "anchor user=" + viewAnchorIds.get(i) + " row=" + row
                + " scrollY " + scrollPane.getScrollY() + " -> " + target);
            scrollPane.setScrollY(target);
            scrollPane.updateVisualScroll();
            maybeRebindWindow();
            return true;
        }
        return false;
    }

    // show user list
    public void showUserList(boolean isScrollTop) {
        // Top status is computed before any restore may move the scroll position.
        boolean keepTop = isScrollTop || (scrollPane.getScrollY() <= 1f && !clampedToTop);
        if (!keepTop) captureViewAnchors();
        // Keeps the scroll pane's act() from recomputing the tracked users while the content is
        // rebuilt.
        isSetToBestPos = true;

        // ── Filter (credits-only / search) into a local list ──
        List<XMPPUser> users;
        if((searchText!=null && !searchText.equals("")) || bCreditsonly ){
            users = new LinkedList<>();
            for(XMPPUser xmppUser : this.users){
                boolean bAdd = true;

                if(bCreditsonly){
                    if(xmppUser.getCreditsStake()>0){
                        bAdd = true;
                    } else {
                        bAdd = false;
                    }
                }
                if(searchText != null && !searchText.equals("")) {
                    bAdd = bAdd && xmppUser.getName().toLowerCase().contains(searchText.toLowerCase());
                }
                if(bAdd){
                    users.add(xmppUser);
                }
            }
        } else {
            users = this.users;
        }

        // ── Snapshot the filtered order ──
        displayedUsers = (users != null) ? new ArrayList<>(users) : new ArrayList<XMPPUser>();
        int size = displayedUsers.size();
        int t = size - (int) displayedUsers.stream().filter(offlineUsers::contains).count();
        // Offline users were prepended, so after the reversal they form the last rows. Example: 10
        // online and 3 offline users give 13 rows, with the title before row 10. Only offline
        // users left by the filters count, and when none is left no title is shown.
        offlineTitleRow = (!offlineUsers.isEmpty() && t >= 0 && t < size) ? t : -1;
        showOfflineSearchRow = searchText != null && !searchText.equals("");

        float usedHeight = size * ROW_HEIGHT
            + (offlineTitleRow >= 0 ? ROW_HEIGHT : 0f)
            + (showOfflineSearchRow ? ROW_HEIGHT : 0f);
        float viewportHeight = scrollPane.getHeight();
        // The content is at least as tall as the viewport, so a short list still starts at the
        // top.
        float contentHeight = Math.max(usedHeight, viewportHeight);

        // Vertical scrolling is disabled while the whole list fits in the viewport.
        scrollPane.setScrollingDisabled(true, usedHeight <= viewportHeight);

        // This also detaches the pooled elements that are still in activeElements. The windowStart
        // reset below makes maybeRebindWindow bind them again and re-add them.
        virtualContent.clearChildren();
        virtualContent.setSize(getWidth(), contentHeight);

        // Placed just above the content top, so the loading indicator only shows while
        // overscrolling at the top.
        updateLoading.setPosition(0f, contentHeight);
        virtualContent.addActor(updateLoading);

        if (offlineTitleRow >= 0) {
            offlineTitle.setPosition(0f, contentHeight - offlineTitleRow * ROW_HEIGHT - ROW_HEIGHT);
            virtualContent.addActor(offlineTitle);
        }
        if (showOfflineSearchRow) {
            // The offline-search row is the bottom ROW_HEIGHT of the used area.
            offlineSearch.setPosition(0f, contentHeight - usedHeight);
            virtualContent.addActor(offlineSearch);
        }

        // ── Re-attach the content, set the scroll position, then rebind the window ──
        scrollPane.setWidget(virtualContent);
        // The plain clamp runs first. restoreViewAnchors then moves to an anchored row if one of
        // the captured users is still listed.
        if (keepTop) {
            scrollPane.setScrollPercentY(0f);
        } else {
            // Keep place: clamp the reading position to the rebuilt content bounds.
            float maxScroll = Math.max(0f, contentHeight - viewportHeight);
            scrollPane.setScrollY(Math.max(0f, Math.min(scrollPane.getScrollY(), maxScroll)));
        }
        scrollPane.updateVisualScroll();
        // Forces a full rebind. The early return in maybeRebindWindow would otherwise keep stale
        // bindings whenever start and size happen to match.
        windowStart = -1;
        maybeRebindWindow();
        if (!keepTop) restoreViewAnchors();
        isSetToBestPos = false;
        updateVisibleUsers();
    }

    // search
    public void search(String text, boolean creditsonly) {
        if(text!=null && !text.isEmpty()){
            LobbyVisit.noteSearch();
        }
        // Invalidates any offline search reply that is still pending.
        searchKey0++;

        offlineSearch.fadeOutLoading();

        for (XMPPUser user : offlineUsers) {
            // The offline users are removed from users before the list is cleared, so users holds
            // only online entries again.
            users.remove(user);
        }
        offlineUsers.clear();
        offline.setVisible(true);
        bCreditsonly = creditsonly;
        searchText = text;
        // A new search always starts at the top.
        showUserList(true);
    }


    public void disposeTable() {
        dispose(virtualContent, "UserScrollList");
    }

    /**
     * Return all active UserScrollElements to the pool (for table dispose or periodic cleanup)
     */
    public void returnAllElementsToPool() {
        releaseAllActiveElements();
        windowStart = -1;
        SchnopsnLog.i("UserScrollList: All elements returned to pool. Pool free: " + elementPool.getFree());
    }

    /**
     * Describes the number of active elements and free pooled elements
     */
    public String getPoolStats() {
        return String.format("UserScrollList pool - Active: %d, Free in pool: %d",
            activeElements.size(), elementPool.getFree());
    }

    /**
     * Pre-warm the pool by creating elements in advance (useful for startup)
     */
    public void preWarmPool(int count) {
        LinkedList<UserScrollElement> temp = new LinkedList<>();
        // Stops early once the free list reaches the cap. The log reports the requested count, not
        // the number created.
        for (int i = 0; i < count && elementPool.getFree() < ELEMENT_POOL_MAX; i++) {
            temp.add(elementPool.obtain());
        }
        for (UserScrollElement element : temp) {
            elementPool.free(element);
        }
        SchnopsnLog.i("UserScrollList: Pool pre-warmed with " + count + " elements. Free: " + elementPool.getFree());
    }
}

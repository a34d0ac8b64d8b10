/*
 * Keeps one process-wide cache of what the server pushes (the own user, other users and their
 * presence lists, one-on-one and group conversations, rankings, tournaments, teams, seasons and
 * game state) and turns each incoming callback into an integer notification for listeners. The
 * constructor registers three callback objects with MessageManager: a GeneralMessageReceiver, an
 * IMessageReceiver and the connHandler for in-game events. Each callback usually stores its
 * payload in a field first and then broadcasts a code, so listeners read the new data through the
 * getters when their code arrives. Delivery always goes through Gdx.app.postRunnable, so listeners
 * run later on the libGDX application thread in posting order. Game events go to
 * IGameActionReceiver listeners and are also appended to gameActionQueue, which the trim methods
 * prune.
 */
package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.communication.data.AdminChatMessage;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.communication.data.GroupChatConversation;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.SchnopsnError;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamCreditHistory;
import com.galmemex.schnopsn.communication.data.TeamGames;
import com.galmemex.schnopsn.communication.data.TeamHistory;
import com.galmemex.schnopsn.communication.data.TeamInvite;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.TeamSeeker;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPChatMessage;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPCustomOffer;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPTournamentDetail;
import com.galmemex.schnopsn.communication.data.XMPPTournamentGame;
import com.galmemex.schnopsn.communication.data.XMPPTournamentRank;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserRank;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnDebug;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageReceiver {
	
	private boolean afterLogonDone = false;
	
	/**
	 * Created lazily by getInstance; clearInstance sets it back to null, so the next getInstance
	 * builds a new instance whose constructor registers fresh callbacks with MessageManager.
	 */
	private static MessageReceiver theinstance;
	/**
	 * Maps a message code to the listeners registered for it. The copy-on-write lists let
	 * notifyMessage iterate a stable snapshot while other threads add or remove listeners, without
	 * a ConcurrentModificationException.
	 */
	private final ConcurrentHashMap<Integer,CopyOnWriteArrayList<IMessageActionReceiver>> actionReceivers = new ConcurrentHashMap<>();
	private DebugListener debugListener;
	/**
	 * This list and the tournament list below are plain ArrayLists guarded by synchronizing on the
	 * list itself; the notify methods copy them under that lock and dispatch from the copy.
	 */
	private final List<IGameActionReceiver> gameActionReceivers = new ArrayList<>();
	private final List<ITournamentActionReceiver> tournamentActionReceivers = new ArrayList<>();
	/**
	 * Appended to only inside runnables that notifyGameMessage posts to the application thread; it
	 * is a plain LinkedList without a lock, and the trim and clear methods below change it in
	 * place.
	 */
	private final LinkedList<GameAction> gameActionQueue = new LinkedList<>();
	
	
	public void triggerNativeLogoff() {
		notifyMessage(700);
	}
    /**
     * dispose runs first, so the old instance drops all of its listeners before the reference is
     * cleared.
     */
    public static void clearInstance() {
        SchnopsnLog.v("Clear MessageReceiver Instance");
        if(theinstance!=null)theinstance.dispose();
        theinstance=null;
    }
    /**
     * Puts a space before each element, so {3, 7} becomes " 3 7"; a null or empty array gives an
     * empty string.
     */
    public static String intArrayToString(int[] arr) {
        String ret = "";
        if(arr!=null)
        for(int a:arr) {
            ret+= " "+a;
        }
        return ret;
    }
    /**
     * Registers the receiver under every code returned by getReactions at this moment.
     * removeActionReceiver asks getReactions again, so a receiver whose reaction list changes in
     * between can stay registered under the old codes.
     */
    public void addActionReceiver(IMessageActionReceiver actionReceiver) {
        String receiverName = actionReceiver.getReceiverName();
        int[] reactions = actionReceiver.getReactions();
        for (int i : reactions) {
            CopyOnWriteArrayList<IMessageActionReceiver> list = actionReceivers.get(i);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                // Two threads can both see no list for the same code; putIfAbsent lets only one
                // list win, and the losing thread switches to the winner's list so no registration
                // is lost.
                CopyOnWriteArrayList<IMessageActionReceiver> existing = actionReceivers.putIfAbsent(i, list);
                if (existing != null) list = existing;
            }
            // addIfAbsent makes repeated registration harmless: a receiver is stored at most once
            // per code, so it is not called twice for one message.
            list.addIfAbsent(actionReceiver);
        }
        SchnopsnLog.v(64, "Added receiver "+receiverName+" for " + reactions.length + " message types");
    }
    /**
     * Lists that become empty stay in the map; notifyMessage treats an empty list the same as a
     * missing one and returns early.
     */
    public void removeActionReceiver(IMessageActionReceiver actionReceiver) {
        int[] reactions = actionReceiver.getReactions();
        for (int i : reactions) {
            CopyOnWriteArrayList<IMessageActionReceiver> list = actionReceivers.get(i);
            if (list != null) list.remove(actionReceiver);
        }
    }
	/**
	 * Inserts a tournament built from the rank record only when none with that id is cached yet;
	 * an existing entry is left exactly as it is.
	 */
	public void addTournamentByRank(XMPPTournamentUserRank r) {
		if(getTournamentById(r.getTournamentID())==null) {
			XMPPTournament t = new XMPPTournament(r);
			tournaments.put(t.getId(), t);
		}
	}
	/**
	 * Drops every listener of all three kinds; cached data and the game action queue are kept.
	 */
	public void clearActionReceivers() {
		SchnopsnLog.i("clear action receivers");
		actionReceivers.clear();
		synchronized(gameActionReceivers) {
		    gameActionReceivers.clear();
		}
		synchronized(tournamentActionReceivers) {
		    tournamentActionReceivers.clear();
		}
	}
	/**
	 * The contains check (by equals) makes repeated registration a no-op, so one message is not
	 * delivered twice to the same listener.
	 */
	public void addTournamentActionReceiver(ITournamentActionReceiver actionReceiver) {
	    synchronized(tournamentActionReceivers) {
            if(!tournamentActionReceivers.contains(actionReceiver)) {
                tournamentActionReceivers.add(actionReceiver);
            }
        }
	}
    public void addGameActionReceiver(IGameActionReceiver actionReceiver) {
		synchronized(gameActionReceivers) {
		    if (!gameActionReceivers.contains(actionReceiver)) {
                gameActionReceivers.add(actionReceiver);
            }
        }
    }
	/**
	 * Posts one runnable per listener to the application thread, so listeners run later and not on
	 * the caller's thread. Each runnable catches its own exception and logs it with the code and
	 * the receiver name. With no listener for the code nothing is posted at all.
	 */
	public void notifyMessage(int msg) {
	    CopyOnWriteArrayList<IMessageActionReceiver> list = actionReceivers.get(msg);
	    if(list==null||list.isEmpty())return;
	    SchnopsnLog.v(1, "notifyMessage: " + list.size() + " receivers for msg " + msg);
	    for(IMessageActionReceiver r:list) {
	        Gdx.app.postRunnable(new Runnable() {
	            @Override
	            public void run() {
	                try{
                        r.actionReceived(msg);
                    }catch(Exception ex) {
                        SchnopsnLog.v("Exception at Action Receive "+msg+" - "+SchnopsnUtils.stackTraceToString(ex));
                        SchnopsnLog.caught("ACTION_RECV_"+msg+"_"+r.getReceiverName(), ex);
                    }
                }
            });
        }
	}
	/**
	 * Copies the listener list under its lock, posts one runnable per listener, then posts one
	 * more runnable that appends a GameAction with this code and payload to gameActionQueue.
	 * Because posted runnables run in posting order, all listeners see a message before its entry
	 * lands in the queue. The payload may be null, as for codes 100, 170 and 180.
	 */
	public void notifyGameMessage(final int msg, final JSONObject payload) {
    	// With log tag 8 enabled the whole payload is logged; otherwise only the code is logged
    	// under tag 512.
    	if(SchnopsnLog.isTagEnabled(8)) {
            SchnopsnLog.v("notifyGameMessage with payload "+payload);
        }else {
            SchnopsnLog.v(512,"notifyGameMessage msg "+msg);
        }
        List<IGameActionReceiver> lst;
        synchronized(gameActionReceivers) {
            SchnopsnLog.v(512,"num receivers "+gameActionReceivers.size());
            lst = new ArrayList<>(gameActionReceivers);
        }
		for(final IGameActionReceiver r:lst) {
	        Gdx.app.postRunnable(new Runnable() {
	            
	            @Override
	            public void run() {
	            	if(SchnopsnLog.isTagEnabled(8)) 
			    		SchnopsnLog.v("RECEIVER: notifyGameMessage with payload "+payload);
	                r.actionReceived(msg, payload);
	            }
	        });
		}
		Gdx.app.postRunnable(new Runnable() {  
        	@Override
        	public void run() {
	        	GameAction gameAction = new GameAction();
	        	gameAction.setActionType(msg);
	        	gameAction.setPayload(payload);
	        	SchnopsnLog.i(512,"add to queue "+gameAction.getActionType()+", size is "+ gameActionQueue.size());
	        	gameActionQueue.add(gameAction);
        	}
        });
    }
	/**
	 * Same copy-then-post pattern as notifyGameMessage, passing the tournament id with the code;
	 * nothing is queued for tournament messages.
	 */
	public void notifyTournamentMessage(final int msg, final long id) {
	    List<ITournamentActionReceiver> lst;
	    synchronized(tournamentActionReceivers) {
	        lst = new ArrayList<>(tournamentActionReceivers);
	    }
		for(final ITournamentActionReceiver r:lst) {
	        Gdx.app.postRunnable(new Runnable() {
	            @Override
	            public void run() {
	                r.tournamentActionReceived(msg,id);
	            }
	        });
		}
	}
	
	/**
	 * Ranking lists keyed by ranking type; rankingList replaces the entry for its type on every
	 * update, and clearUser replaces all five maps with empty ones.
	 */
	Map<String,LinkedList<XMPPRanking>> rankingLists = new HashMap<>();
	Map<String,LinkedList<XMPPRanking>> friendRankingLists = new HashMap<>();
	Map<String,XMPPRanking> myRankingList = new HashMap<>();
	Map<String,Long> myRanks = new HashMap<>();
	Map<String,Long> myScores = new HashMap<>();
	/**
	 * These list fields stay null until the first server response fills them; the getters hand
	 * them out as they are, so callers check for null.
	 */
	List<XMPPCreditHistoryEntry> myCreditHistory;
	List<XMPPChatMessage> lastChatHistory;
	List<UserConversation> conversations;
	// Group chat conversations
	List<GroupChatConversation> groupConversations;
	// Currently active group chat conversation (for real-time updates)
	Long activeGroupChatId = null;
	/**
	 * The in-game chat with the current opponent, kept apart from conversations; chatReceived
	 * builds a new one whenever the opponent changes.
	 */
	UserConversation gameConversation;
	Long lastConversationGotten;
	/**
	 * Server-reported total of unread one-on-one messages; getUnreadMessages only uses it while
	 * conversations is still null, and singleConversationList lowers it when a conversation is
	 * read.
	 */
	int unreadMessages = 0;

	int settingsDataBonus = 100;
	Long inboxUserToRefresh;
	Long uniqueLogonBonus;
	Long dataCredits;
	XMPPUser myUser;
	XMPPUser yourUser;
	/**
	 * Bummerl id of the last deck; deckReceived compares each new deck against it to tell a new
	 * match from a replayed deck.
	 */
	Long runningBummerl;
	int yourStake;
	String matchFailReason;

	/**
	 * Cache of users by id, written only through updateUserDat (or replaced whole by setUserdat);
	 * it is a plain HashMap.
	 */
	Map<Long,XMPPUser> userdat = new HashMap<>();
	Long currentProfileInfoUser;
	
	/**
	 * A ConcurrentHashMap; getTournaments also synchronizes on it while it builds its sorted copy.
	 */
	Map<Long,XMPPTournament> tournaments = new ConcurrentHashMap<>();
	private XMPPTournament currentTournament;
	Map<Long,Team> teams = new HashMap<>();
	List<Long> onlineUsers;
	List<Long> friendlist;
	List<Long> ignorelist;
	List<Long> offlineUsers;
	List<Long> friendids;
	Long currentGameStake;
	String currentGameCardback;
	Long currentGameTournament;
	/**
	 * Changed by the team callback only when my status in the received team lies between 0 and 9
	 * and either no team is current or the ids match; leaveTeam sets it to null.
	 */
	Team currentTeam;
	// Buffer of received admin chat messages.
	private final List<AdminChatMessage> adminChatBuffer = new java.util.concurrent.CopyOnWriteArrayList<>();
	TeamSeason currentSeason;
	Map<Long,TeamSeason> seasons = new HashMap<>();
	String lastTeamError;
	/**
	 * Taken from the optional mutedUntil of a team error response; it becomes 0 when the response
	 * has none.
	 */
	long lastMutedUntil;
	long lastGroupMutedUntil;
	String lastSeasonError;
	/**
	 * Counts XMPPloginConfirmed callbacks received by this instance.
	 */
	int confirmLogonCount = 0;
	String surveyId;
	Integer surveyRewardCredits;
	String matchMessage;
	XMPPUser lastFriendRequestUser;
	XMPPOffer lastOffer;
	private XMPPCustomOffer lastCustomOffer;
	XMPPArchievement lastArchievement;
	JSONObject lastWheelRedeemResult;
	String lastUploadedChatImageUrl;
	int lastUploadedChatImageWidth;
	int lastUploadedChatImageHeight;
	long lastUploadedChatImageToUserId;
	String lastUploadedChatImageToken;
	UserConversationMessage autoOpenMessage;
	SchnopsnError lastError;
	HouseAd lastHouseAd;

	private String lastUserMessageURL;
	private Long lastCreatedTournamentId;
	private String lastCreatedTournamentCode;
	private Long lastEloChange;
	private Long lastCreditChange;
	private Long lastTournament;
	private XMPPBummerlResult lastBummerlResult;
	private String mailStatus;
	private Long mailUID;
	private String passwordStatus;
	private Long lastUploadedImage;
	/**
	 * These three maps stay null until the first entry arrives and after clearUser. Details and
	 * games are keyed by getMode(), ranks by tournament id.
	 */
	private HashMap<Long, XMPPTournamentRank> tournamentRankHashMap;
	private HashMap<Long, XMPPTournamentGame> tournamentGameHashMap;
	private HashMap<Long, XMPPTournamentDetail> tournamentDetailHashMap;
	private boolean facebookCheckUserExists;
	private String facebookCheckUserLocalid;
	private XMPPUser facebookCheckUser;
	private XMPPUser mailCheckUser;
	private String infoURL;
	private String consentTitle;
	private String consentText;
	private String consentLink;
	private String consentLinkText;
	private String infoURLTag;
	private String lastCreditChangeReason;
	private long lastDoubleOffer = 0;
	private String lastCreditChangeProduct;
	/**
	 * Set back to -1.0 whenever a card, a swap, a chat line, a close or a pause arrives.
	 */
	private double aiRemain = -1.0;
	private long aiShowtime = 0;
	private boolean aiTestGameActive = false;
	private boolean friendlyGameActive = false;
	private boolean incomingFriendlyChallenge = false;
	
	public boolean isFriendlyGameActive() {
		return friendlyGameActive;
	}

	public void setFriendlyGameActive(boolean friendlyGameActive) {
		this.friendlyGameActive = friendlyGameActive;
	}

	public boolean isIncomingFriendlyChallenge() {
		return incomingFriendlyChallenge;
	}

	public void setIncomingFriendlyChallenge(boolean incomingFriendlyChallenge) {
		this.incomingFriendlyChallenge = incomingFriendlyChallenge;
	}

	private Map<Long,TeamGames> teamGames = new HashMap<>();
	/**
	 * Stays -1 until the first match status arrives.
	 */
	private int expectedWait = -1;
	private int tournStatus = 0;
	private String gameCode;
	private String logonText;
	private String lastErrorSource = null;
	private List<Team> searchingTeams;
	private List<TeamInvite> myTeamInvites = new ArrayList<>();
	private List<TeamSeeker> teamSeekers = new ArrayList<>();
	private boolean lookingForTeam;
	private String lookingForTeamText = "";
	private boolean hasRealTeam;
	private boolean myTeamInvitesKnown;
	/**
	 * Stays -1 until a seekers response reports invitesLeftToday; an invite response without the
	 * field keeps the current value.
	 */
	private int teamInvitesLeftToday = -1;
	private String lastTeamListError;
	private long lastInviteAnswerTeam;
	private boolean lastInviteAccepted;
	/**
	 * A boxed Boolean so that null means the server has not reported it yet; isTeamInvitesOff then
	 * falls back to the flag on the own user.
	 */
	private Boolean teamInvitesOff;
	private Map<Long,Team> topTeams = new HashMap<>();
	private JSONArray teamHiscore;
	private JSONObject linkWidgetData;

	/**
	 * Java runs instance field initializers before the constructor body, so connHandler, declared
	 * further down, is already assigned when it is handed to MessageManager at the end of this
	 * constructor.
	 */
	public MessageReceiver() {
	    SchnopsnLog.v("CREATING MESSAGE RECEIVER");

		MessageManager.getInstance().setReceiver(new GeneralMessageReceiver() {

			@Override
			public void receivedImpersonate(JSONObject ob) {
				// Without a debug listener the impersonation result is dropped.
				if(debugListener!=null) {
					debugListener.impersonationDone(ob);
				}
			}

			@Override
			public void receivedPasswordChange(String localid, boolean success) {
				if(success) {
					notifyMessage(400);
				}
				else {
					notifyMessage(410);
				}
			}

			@Override
			public void receivedError(String stacktrace) {

			}

			@Override
			public void uploadedImageSuccessful(long imageId) {
				// Only a positive id counts as success and is stored; zero or a negative id
				// broadcasts code 340 and keeps the previous lastUploadedImage.
				if(imageId>0) {
					lastUploadedImage = imageId;
					notifyMessage(350);
				}
				else {
					notifyMessage(340);
				}
			}

			@Override
			public void uploadedChatImageSuccessful(String imageUrl, int width, int height, long toUserId, String messageToken) {
				SchnopsnLog.v("Chat image uploaded successfully: "+imageUrl);
				// All upload details are stored before the broadcast so listeners of code 352 can
				// read them through the getters. The image message itself is sent right here,
				// before any listener has run.
				lastUploadedChatImageUrl = imageUrl;
				lastUploadedChatImageWidth = width;
				lastUploadedChatImageHeight = height;
				lastUploadedChatImageToUserId = toUserId;
				lastUploadedChatImageToken = messageToken;

				// Send image message with dimensions
				MessageManager.getInstance().sendImageMessage(toUserId, imageUrl, messageToken, width, height);
				notifyMessage(352);
			}

			@Override
			public void uploadedChatImageFailed() {
				SchnopsnLog.v("Chat image upload failed");
				notifyMessage(351);
			}

			@Override
			public void receivedTournamentRank(JSONObject ob) {
				// Dispatches on rankingtype through three independent checks; an unknown type
				// parses nothing. Each object is stored only when its id is present. Details and
				// games are keyed by mode, not by tournament id: a detail with mode 3 for
				// tournament 42 replaces any earlier mode-3 detail and then notifies tournament
				// listeners with code 10 and id 42.
				Gson gson = new Gson();
				String subtype = ob.optString("rankingtype");
				if(subtype.equals("tournamentdetail")) {
					XMPPTournamentDetail xmppTournamentDetail = gson.fromJson(ob.toString(), XMPPTournamentDetail.class);
					if(xmppTournamentDetail!=null&&xmppTournamentDetail.getTournamentid()!=null) {
						if(tournamentDetailHashMap==null)tournamentDetailHashMap = new HashMap<>();
						tournamentDetailHashMap.put(xmppTournamentDetail.getMode(),xmppTournamentDetail);
						notifyTournamentMessage(10,xmppTournamentDetail.getTournamentid());
					}
				}
				if(subtype.equals("tournamentgames")) {
					XMPPTournamentGame xmppTournamentGame = gson.fromJson(ob.toString(), XMPPTournamentGame.class);
					if(xmppTournamentGame!=null&&xmppTournamentGame.getTournament()!=null) {
						if(tournamentGameHashMap==null)tournamentGameHashMap = new HashMap<>();
						tournamentGameHashMap.put(xmppTournamentGame.getMode(),xmppTournamentGame);
						notifyTournamentMessage(20,xmppTournamentGame.getTournament());
					}
				}
				if(subtype.equals("tournamentranks")) {
					XMPPTournamentRank xmppTournamentRank = gson.fromJson(ob.toString(), XMPPTournamentRank.class);
					if(xmppTournamentRank!=null&&xmppTournamentRank.getId()!=null) {
						if(tournamentRankHashMap==null)tournamentRankHashMap = new HashMap<>();
						tournamentRankHashMap.put(xmppTournamentRank.getId(),xmppTournamentRank);
						notifyTournamentMessage(30,xmppTournamentRank.getId());
					}
				}
			}
		});

		final IMessageReceiver recv = new IMessageReceiver() {

		    @Override
		    public void triggerAskTrack() {
			    notifyMessage(680);
		    }

		    @Override
		    public void triggerLogonText(String text) {
			    logonText = text;
			    notifyMessage(690);
		    }
		    
		    @Override
		    public void houseAdUrlReceived(String url) {
		    	// The url is applied only to an ad that is already held; if it arrives before any
		    	// ad, it is discarded and nothing is broadcast.
		    	if(url!=null&&lastHouseAd!=null) {
		    		lastHouseAd.setUrl(url);
		    		notifyMessage(640);
		    	}
		    }
		    @Override
		    public void houseAdReceived(HouseAd ad) {
		    	lastHouseAd = ad;
		    	notifyMessage(630);
		    }

		    @Override
		    public void receivedMatchStatus(int numSeconds, int tournamentStatus, final String code, String matchtype) {
		        gameCode = code;
		        expectedWait = numSeconds;
		        tournStatus = tournamentStatus;
		        statusMatchType = matchtype;
		        matchMessage = null;
		        notifyMessage(510);
		    }

			@Override
			public void receivedMatchMessage(String message) {
				matchMessage = message;
				notifyMessage(510);
			}

			@Override
		    public void XMPPloginConfirmed(final XMPPUser me, final Long uniqueBonus, final Long dataCreditBonus) {
		        // myUser is assigned before updateUserDat runs on the same object, so the status
		        // and detail fields that updateUserDat merges in are visible through getMyUser as
		        // well.
		        myUser = me;
		        updateUserDat(me);
		        uniqueLogonBonus = uniqueBonus;
		        dataCredits = dataCreditBonus;
		        SchnopsnLog.v("CONFIRMLOGON DONE - notifying "+actionReceivers.size()+" receivers");
		        confirmLogonCount++;
		        notifyMessage(10);
		    }

		    @Override
		    public void infoUrlReceived(String url, String tag) {
		    	infoURL = url;
		    	infoURLTag = tag;
		    	// The url and tag are always stored, but code 420 goes out only when the trimmed
		    	// url is longer than 12 characters; a 10-character value is kept silently.
		    	if(infoURL!=null&&infoURL.trim().length()>12) {
		    		notifyMessage(420);
		    	}
		    }

		    @Override
		    public void usersOnline(final List<XMPPUser> usrs) {
		    	SchnopsnLog.v("Users online");
		    	Map<Long,Integer> traceBefore = null;
		    	// With lobby tracing on, the statuses before the reset are captured so the trace
		    	// can log the change for each user online now.
		    	if(SchnopsnDebug.lobbyTrace) {
		    		traceBefore = new HashMap<>();
		    		for(XMPPUser u:userdat.values()) {
		    			traceBefore.put(u.getId(), u.getStatus());
		    		}
		    	}
		        for(XMPPUser u:userdat.values()) {
		            if(u.getStatus()!=3&&u.getId()!=myUser.getId()) {
		                u.setStatus(0);
		            }
		        }
		        // The LinkedHashSet drops duplicate ids while keeping the first-seen order, so ids
		        // [5, 9, 5] become [5, 9].
		        onlineUsers = new ArrayList<>(new LinkedHashSet<>(idlist(usrs, true)));
		        // Overlay cached realtime presence onto the refreshed users.
		        RealtimeManager.getInstance().applyCachedPresence();
		        RealtimeManager.getInstance().reconcileListWithOffers();
		        if(traceBefore!=null) {
		        	for(Long id:onlineUsers) {
		        		XMPPUser u = userdat.get(id);
		        		Integer before = traceBefore.get(id);
		        		if(u!=null) RealtimeManager.traceStatus("POLL", u, before!=null?before:-1);
		        	}
		        	RealtimeManager.traceList("POLL", "entries=" + usrs.size() + " online=" + onlineUsers.size());
		        }
				notifyMessage(20);
		    }

		    @Override
		    public void friendsList(final List<XMPPUser> usrs,final List<XMPPUser> ignores) {
                // Both lists go through updateUserDat, so friends and ignored users are also
                // stored in userdat.
                friendlist = idlist(usrs, true);
                ignorelist = idlist(ignores, true);
                // Re-apply cached realtime presence onto the new lists.
                RealtimeManager.getInstance().applyCachedPresence();
				notifyMessage(50);
			}

		    @Override
		    public void usersOffline(final List<XMPPUser> usrs) {
		        offlineUsers = idlist(usrs, true);
		        notifyMessage(220);
		    };

			@Override
			public void conversationList(final List<UserConversation> pconversations, final int punreadMessages) {
				// The assignment happens on the application thread, in order with the other posted
				// UI work; notifyMessage then posts again, so listeners run one more posted step
				// later.
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						conversations = pconversations;
						unreadMessages = punreadMessages;
						SchnopsnLog.v("CONVERSATION LIST SIZE IS "+conversations.size());
						notifyMessage(30);
					}
				});
			}

			@Override
			public void groupChatList(final List<GroupChatConversation> pGroupChats) {
				// Builds the list anew from the server response: a group already known keeps its
				// object and loaded messages and only takes over the server fields through
				// mergeGroupConversation, a new group is used as it arrives, and a group missing
				// from the response is dropped.
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						if (MessageReceiver.this.groupConversations == null) {
							MessageReceiver.this.groupConversations = new ArrayList<>();
						}
						// Merge into existing conversations instead of replacing them.
						List<GroupChatConversation> updatedList = new ArrayList<>();
						for (GroupChatConversation incoming : pGroupChats) {
							GroupChatConversation existing = getGroupConversation(incoming.getGroupChatId());
							if (existing != null) {
								mergeGroupConversation(existing, incoming);
								updatedList.add(existing);
							} else {
								updatedList.add(incoming);
							}
						}
						MessageReceiver.this.groupConversations = updatedList;
						SchnopsnLog.i("GROUP CHAT LIST SIZE IS "+MessageReceiver.this.groupConversations.size());
						try {
							// Request user info for group members that are not known yet.
							Set<Long> missingUserIds = new HashSet<>();
							Long myUserId = (MessageReceiver.this.myUser != null) ? MessageReceiver.this.myUser.getId() : null;
							for (GroupChatConversation gc : MessageReceiver.this.groupConversations) {
								if (gc == null || gc.getMemberIds() == null) continue;
								for (Long memberId : gc.getMemberIds()) {
									if (memberId == null) continue;
									if (myUserId != null && myUserId.equals(memberId)) continue;
									XMPPUser u = MessageReceiver.this.getUserInfo(memberId);
									if (u == null) {
										missingUserIds.add(memberId);
									}
								}
							}
							for (Long uid : missingUserIds) {
								MessageManager.getInstance().sendUserDetailsRequest(uid, false);
							}
						} catch (Exception ignored) {
						}
						notifyMessage(30);
					}
				});
			}

			@Override
			public void groupChatMessagesList(final Long groupChatId, final List<UserConversationMessage> messages) {
				// Runs on the application thread. A group id that is not known does nothing and
				// broadcasts nothing.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						GroupChatConversation groupChat = getGroupConversation(groupChatId);
						if(groupChat != null) {
							// Keep local messages if the server returned none.
							boolean hasLocalMessages = groupChat.getMessages() != null && !groupChat.getMessages().isEmpty();
							boolean hasServerMessages = messages != null && !messages.isEmpty();
							
							// Server messages replace the local ones when the server sent some or
							// when nothing is held locally; an empty reply never wipes a loaded
							// list. Example: with 3 local messages and an empty reply, the 3 stay.
							if (hasServerMessages || !hasLocalMessages) {
								groupChat.setMessages(messages);
								// Update last message preview from server data
								if (messages.size() > 0) {
									// The last element of the server list becomes the group
									// preview.
									UserConversationMessage lastMsg = messages.get(messages.size() - 1);
									groupChat.setLastMessageText(lastMsg.getText());
									groupChat.setLastMessageTimestamp(lastMsg.getTimestamp());
									groupChat.setLastMessageSender(lastMsg.getForUser());
								}
							} else {
								SchnopsnLog.i("Group chat messages empty from server, keeping local messages for "+groupChatId);
							}
							SchnopsnLog.i("Loaded " + (messages != null ? messages.size() : 0) + " messages for group chat " + groupChatId);
							// Reset to 0 whether or not the messages were replaced.
							groupChat.setUnreadCount(0);
							// Refresh the conversation list
							notifyMessage(30);
							// Also notify with group chat specific action for the open conversation
							notifyMessage(840);
						}
					}
				});
			}
			
			@Override
			public void receivedGroupChatMessage(final Long groupChatId, final UserConversationMessage message) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						GroupChatConversation groupChat = getGroupConversation(groupChatId);
						if(groupChat != null) {
                            // A deletion update only marks the matching stored message as deleted
                            // and clears its text; preview and unread count stay unchanged and the
                            // method ends after code 855.
                            if (message != null && message.isDeleted() && message.getId() != null) {
                                // Deletion update: patch in memory locally.
                                if (groupChat.getMessages() != null) {
                                    for (UserConversationMessage existing : groupChat.getMessages()) {
                                        if (existing.getId() != null && existing.getId().equals(message.getId())) {
                                            existing.setDeleted(true);
                                            existing.setText(null);
                                            break;
                                        }
                                    }
                                }
                                SchnopsnLog.i("Group chat message " + message.getId() + " deleted in group " + groupChatId);
                                notifyMessage(855);
                                return;
                            }

                            // Add message to group chat
                            if(groupChat.getMessages() != null) {
                                groupChat.getMessages().add(message);
                            }
                            // Update last message preview
                            groupChat.setLastMessageText(message.getText());
                            groupChat.setLastMessageTimestamp(message.getTimestamp());
                            groupChat.setLastMessageSender(message.getForUser());
                            // Increment unread count if not from self AND not currently viewing this chat
                            try {
                                Long myId = (myUser != null) ? myUser.getId() : null;
                                boolean isMyMessage = (myId != null && message != null && myId.equals(message.getForUser()));
                                boolean isActiveChat = (activeGroupChatId != null && groupChatId != null && activeGroupChatId.equals(groupChatId));
                                // Other people's messages raise the unread count only while this
                                // group is not open; in the open group the server is told it was
                                // read instead. Own messages change nothing. Math.max means a
                                // stored count of -2 becomes 1, not -1.
                                if (!isMyMessage && !isActiveChat) {
                                    // Not my message and not the active chat: increment unread
                                    int currentUnread = groupChat.getUnreadCount();
                                    groupChat.setUnreadCount(Math.max(0, currentUnread) + 1);
                                } else if (isActiveChat && !isMyMessage) {
                                    // Active chat and not my message: mark as read on server
                                    MessageManager.getInstance().sendMarkGroupChatRead(groupChatId);
                                }
                            } catch (Exception ignored) {}
                            SchnopsnLog.i("Received group chat message for group " + groupChatId);
                            notifyMessage(30);
                            // Notify UI about the new message (for open conversation)
                            notifyMessage(850);
						}
					}
				});
			}
			
			@Override
			public void connectionErrorResolved() {
				notifyMessage(750);
			}

			@Override
		    public void autoOpen(final UserConversationMessage msg) {
				Gdx.app.postRunnable(new Runnable() {	
					@Override
					public void run() {
						autoOpenMessage = msg;
						SchnopsnLog.v("AUTO OPEN MESSAGE "+msg.getText());
						notifyMessage(450);
					}
				});
		    }

            @Override
            public void singleConversationList(final Long forUser, final List<UserConversationMessage> pconversations) {
                Gdx.app.postRunnable(
                    new Runnable() {
                        
		                @Override
		                public void run() {
			                // If no conversation exists but the user is cached, a placeholder
			                // conversation is created and appended; if the user is unknown too,
			                // nothing is updated and nothing is broadcast.
			                UserConversation c = getConversation(forUser,false);
			                if (c == null) {
				                // Dummy Conversation - user exists in userdat map
				                XMPPUser usr = userdat.get(forUser);
				                if (usr != null) {
					                SchnopsnLog.v("User found, creating Dummy Conversation!");
					                c = new UserConversation();
					                c.setUser(usr);
					                c.setbSystem(false);
					                if (conversations == null) {
						                conversations = new ArrayList<>();
					                }
					                conversations.add(c);
				                }
			                }
			                if (c != null) {
				                SchnopsnLog.v("UPDATING CONVERSATION for User "+forUser+" Messages:"+pconversations.size());
				                // An empty message list changes nothing in the conversation but
				                // still records lastConversationGotten and broadcasts codes 30 and
				                // 40.
				                if(pconversations.size()>0) {
				                	// Got Messages as a result!
									unreadMessages = Math.max(unreadMessages-c.getnUnread(),0);
									c.setnUnread(0);
									// Latest message (raw, for IDs/timestamps)
									final UserConversationMessage lastMessage = pconversations.get(0);
									Collections.reverse(pconversations);

									// Preview: use latest NON-INFO message as chatlist preview text.
									UserConversationMessage previewMsg = null;
									// Scans backwards through the now oldest-first list, so the
									// first non-info message found is the newest one; if every
									// message is an info message, the latest raw message is used.
									for (int i = pconversations.size() - 1; i >= 0; i--) {
										UserConversationMessage msg = pconversations.get(i);
										if (!msg.isInfoMessage()) {
											previewMsg = msg;
											break;
										}
									}
									if (previewMsg == null) {
										previewMsg = lastMessage;
									}

									// localized preview text key for image messages instead of raw text
									String previewText = null;
									if (previewMsg != null) {
										// Any accept state, a non-empty image url or a positive
										// width or height marks an image message, whose preview
										// shows a translated label instead of its text.
										boolean isImg = (previewMsg.getImageAccepted() != null)
											|| (previewMsg.getImageUrl() != null && !previewMsg.getImageUrl().isEmpty())
											|| (previewMsg.getImageWidth() != null && previewMsg.getImageWidth() > 0)
											|| (previewMsg.getImageHeight() != null && previewMsg.getImageHeight() > 0);
										if (isImg) {
											previewText = TranslationManager.translate("messageImagePreview");
										} else {
											previewText = previewMsg.getText();
										}
									}

									if (lastMessage.getForUser().equals(forUser)) {
										// I am the sender
										c.setLastMsgSender(myUser.getId());
									} else {
										c.setLastMsgSender(forUser);
									}
									c.setLastMessageID(lastMessage.getId());
									c.setLastMsgTimestampNum(lastMessage.getTimestamp());
									c.setLastMstText(previewText);
									c.setTimestamp(lastMessage.getTimestamp());
									c.setMessages(pconversations);
									// Sorts newest first with conversations lacking a timestamp at
									// the end, so timestamps 100, none, 200 become 200, 100, none.
									Collections.sort(conversations, new Comparator<UserConversation>() {
			
	                                    @Override
	                                    public int compare(UserConversation o1, UserConversation o2) {
	                                    	if(o1.getLastMsgTimestampNum()==null) {
	                                    		return o2.getLastMsgTimestampNum()==null ? 0 : 1;
	                                    	}
	                                    	if(o2.getLastMsgTimestampNum()==null) {
	                                    		return -1;
	                                    	}
	                                        return Long.compare(o2.getLastMsgTimestampNum(), o1.getLastMsgTimestampNum());
	                                    }
									});
				                }
				                
								lastConversationGotten = forUser;
								notifyMessage(30);
								notifyMessage(40);
			                }
		                }
	                });
                }
			@Override
		    public void tournamentsList(final List<XMPPTournament> tournamentlist) {
		        // Marks every listed tournament playable and upserts it; tournaments missing from
		        // this list keep their cached state.
		        for(XMPPTournament t:tournamentlist) {
					t.setPlayable(true);
					tournaments.put(t.getId(), t);
		        }
		        notifyMessage(90);
		    }

			@Override
		    public void rankingList(ArrayList<XMPPRanking> rankinglist, String type, long myRank, long myScore, ArrayList<XMPPRanking> friendList ) {
				// Both lists are copied into new LinkedLists, so later changes to the passed lists
				// do not reach the cache.
				rankingLists.put(type, new LinkedList<>(rankinglist));
				friendRankingLists.put(type, new LinkedList<>(friendList));

		        // A rank of 0 creates no entry, but it also leaves an older entry for this type in
		        // myRankingList; ranks and scores are stored either way. A type not in the chain
		        // below is stored without any broadcast.
		        if(myRank!=0) {
		        	XMPPRanking ranking = new XMPPRanking();
		        	ranking.setRank(myRank);
		        	ranking.setScore(myScore);
		        	ranking.setUser(myUser);
		        	myRankingList.put(type, ranking);
		        }
				myRanks.put(type, myRank);
				myScores.put(type, myScore);
				if(type.equals(XMPPRanking.WORLD)) notifyMessage(240);
				else if(type.equals(XMPPRanking.CREDITS)) notifyMessage(243);
				else if(type.equals(XMPPRanking.CREDITS_DAY)) notifyMessage(244);
				else if(type.equals(XMPPRanking.DAY)) notifyMessage(241);
				else if(type.equals(XMPPRanking.ELO)) notifyMessage(242);
				else if(type.equals(XMPPRanking.LEVELS)) notifyMessage(245);
		    }

		    @Override
		    public void creditHistoryList(ArrayList<XMPPCreditHistoryEntry> creditHistlist) {
		        myCreditHistory = creditHistlist;
		        notifyMessage(250);
		    };

			@Override
			public void teamChat(JSONObject message) {
				SchnopsnLog.v("Team Chat received");
				TeamChat ch = new TeamChat(message);
				// Appended only when the line belongs to the current team by id; otherwise it is
				// dropped.
				if(currentTeam!=null&&currentTeam.getId().longValue()==ch.getTeamID().longValue()) {
					currentTeam.appendChat(ch);
					notifyMessage(620);
				}
				else {
					SchnopsnLog.v("No current team found!");
				}

			}

			@Override
			public void teamlist(JSONObject team) {

				// Handles several actions in one pass through independent checks. Any response
				// with an errorCode records it and broadcasts code 934, and only a lookingforteam
				// response goes on to the status handling below.
				String action = team.getString("action");
				
				if(action.equals("searching")) {
					searchingTeams = new ArrayList<>();
					JSONArray teamarr = team.getJSONArray("teams");
					for(int i=0; i < teamarr.length(); i++) {
						Team t = new Team(teamarr.getJSONObject(i));
						searchingTeams.add(t);
					}
					SchnopsnLog.v("we have "+searchingTeams.size()+" Teams searching");
					notifyMessage(780);
				}
				if (team.has("errorCode")) {
					lastTeamListError = team.optString("errorCode", ""); 
					SchnopsnLog.v("teamlist " + action + " error " + lastTeamListError);
					// "alreadyinvited": den Spieler in der Suchliste als eingeladen markieren.
					if ("invite".equals(action) && team.has("user")
							&& "alreadyinvited".equals(lastTeamListError)) {
						markSeekerInvited(team.optLong("user"));
					}
					notifyMessage(934);
					// Bei Fehler nur für lookingforteam weitermachen.
					if (!"lookingforteam".equals(action)) {
						return;
					}
				}
				// Vom Server gemeldeten Status übernehmen.
				if (team.has("teamInvitesOff")) {
					// Taken over whenever present, whatever the action, so isTeamInvitesOff then
					// prefers it over the user flag.
					teamInvitesOff = team.optBoolean("teamInvitesOff", false);
				}
				if ("myinvites".equals(action) || "lookingforteam".equals(action)||"teaminvitesoff".equals(action)) {
					lookingForTeam = team.optBoolean("lookingForTeam", false);
					lookingForTeamText = team.optString("lookingForTeamText", "");
					hasRealTeam = team.optBoolean("hasTeam", false);
					// The invite list is replaced only when the response carries one;
					// myTeamInvitesKnown turns true then and nothing here ever sets it back.
					if (team.has("invites")) {
						List<TeamInvite> invites = new ArrayList<>();
						JSONArray arr = team.getJSONArray("invites");
						for (int i = 0; i < arr.length(); i++) invites.add(new TeamInvite(arr.getJSONObject(i)));
						myTeamInvites = invites;
						myTeamInvitesKnown = true;
					}
					notifyMessage(930);
				}
				if ("seekers".equals(action)) {
					List<TeamSeeker> seekers = new ArrayList<>();
					JSONArray arr = team.optJSONArray("players");
					if (arr != null) for (int i = 0; i < arr.length(); i++) seekers.add(new TeamSeeker(arr.getJSONObject(i)));
					teamSeekers = seekers;
					teamInvitesLeftToday = team.optInt("invitesLeftToday", -1);
					notifyMessage(931);
				}
				if ("invite".equals(action)) {
					markSeekerInvited(team.optLong("user"));
					// The current value is the default, so a response without invitesLeftToday
					// keeps the count.
					teamInvitesLeftToday = team.optInt("invitesLeftToday", teamInvitesLeftToday);
					notifyMessage(932);
				}
				if ("answerinvite".equals(action)) {
					lastInviteAccepted = team.optBoolean("accepted", false);
					lastInviteAnswerTeam = team.optLong("team");
					// Nach Ablehnen nur die beantwortete Einladung entfernen, nach Annahme alle.
					long answered = team.optLong("invite");
					List<TeamInvite> rest = new ArrayList<>();
					if (!lastInviteAccepted) {
						for (TeamInvite ti : myTeamInvites) if (ti.getId() != answered) rest.add(ti);
					}
					myTeamInvites = rest;
					if (lastInviteAccepted) { lookingForTeam = false; hasRealTeam = true; }
					notifyMessage(933);
					// Nach Ablehnen ggf. anbieten, Einladungen abzuschalten.
					if (!lastInviteAccepted && team.optBoolean("askInvitesOff", false)) {
						notifyMessage(935);
					}
				}

				if(action.equals("topteams")) {
					// Replaces the top teams wholesale. Each toplist line is attached to the
					// matching team in teams, not in topTeams, so teams not yet cached there get
					// no line. The update time for the team ranking is recorded in MessageManager.
					topTeams = new HashMap<>();
					JSONArray teamarr = team.getJSONArray("teams");
					for(int i=0; i < teamarr.length(); i++) {
						Team t = new Team(teamarr.getJSONObject(i));
						topTeams.put(t.getId(), t);
					}
					SchnopsnLog.v("we have "+topTeams.size()+" Top Teams");

					teamHiscore = team.getJSONArray("toplist");
					for(int i=0; i < teamHiscore.length(); i++) {
						JSONObject ob = teamHiscore.getJSONObject(i);
						Long teamid = ob.optLong("teamID",0l);
						Team oldTeam = getTeams().get(teamid);
						if(oldTeam!=null) {
							oldTeam.setTopTeamLine(ob);
						}
					}
			        MessageManager.getInstance().getRankingListUpdates().put(XMPPRanking.TEAMS, new Date());
                    notifyMessage(790);

				}

			}

			@Override
			public void team(JSONObject team) {
				// Cleared first so that only this response's error is visible through
				// getLastTeamError.
				lastTeamError = null;
				if(team.has("team")) {
					// parseTeam always caches the team in teams; it becomes currentTeam only when
					// my status lies between 0 and 9 and no other team is current.
					Team t = parseTeam(team);
					if(t.getMyStatus()>=0&&t.getMyStatus()<10) {
						if(currentTeam==null) {
							currentTeam = t;
						}
						else if(currentTeam.getId().equals(t.getId())){
							currentTeam = t;
						}
						else {
							SchnopsnLog.v("the received team "+t.getTeamName()+" is not the current team");
						}
						SchnopsnLog.v("Current Team is "+currentTeam.getTeamName()+" with my status "+currentTeam.getMyStatus());
					}
	            }
				String action = team.getString("action");
				if(action.equals("createTeam")) {
					notifyMessage(550);
				}
				if(action.equals("applyTeam")) {
					notifyMessage(570);
				}
				if(action.equals("checkTeamStatus")) {
					notifyMessage(560);
				}
				if(action.equals("leaveTeam")) {
					currentTeam = null;
					notifyMessage(590);
				}
				if(action.equals("confirmApplication")) {
					notifyMessage(600);
				}
				if(action.equals("changeadmin")) {
					notifyMessage(740);
				}
				if(action.equals("removemember")) {
					notifyMessage(730);
				}
				if(action.equals("teamHistory")||action.equals("addfunds")) {
					notifyMessage(610);
				}
				if(action.equals("transferHistory")) {
					// Update the specific team's transfer history
					if(team.has("teamID")) {
						Long teamId = team.getLong("teamID");
						Team targetTeam = teams.get(teamId);
						if(targetTeam != null) {
							targetTeam.addTransferHistory(team);
							SchnopsnLog.v("Transfer history added to team "+teamId);
						} else {
							SchnopsnLog.v("Team "+teamId+" not found for transfer history");
						}
					}
					notifyMessage(795);
				}
				// Checked for every action, so a createTeam response carrying an errorCode
				// broadcasts both 550 and 580.
				if(action.equals("error")||team.has("errorCode")) {
					lastTeamError = team.getString("errorCode");
					lastMutedUntil = team.optLong("mutedUntil", 0L);
					notifyMessage(580);
				}
				if(action.equals("elevate")) {
					notifyMessage(620);
				}
				if(action.equals("chat")) {
					notifyMessage(770);
				}
				if (action.equals("chatdelete")) {
					notifyMessage(770);
				}
				if(action.equals("mutemember") || action.equals("unmutemember")) {
					notifyMessage(560);
				}
			}

			@Override
			public void seasonGames(JSONObject sgames) {
				TeamGames ga = new TeamGames(sgames);
				teamGames.put(ga.getTeam(), ga);
				SchnopsnLog.v("TeamGames received for team "+ga.getTeam()+" with games "+ga.getGames().size());
				notifyMessage(720);
			}

			@Override
			public void season(JSONObject season) {
				lastSeasonError = null;
				// A missing current flag counts as true. The current season is built with the
				// previous current season handed to the TeamSeason constructor; a current response
				// without season data clears currentSeason. Every parsed season is also kept in
				// seasons by id.
				boolean bCurrent = season.optBoolean("current", true);
				if(season.has("season")) {
					TeamSeason s;
					if(bCurrent) {
						s = new TeamSeason(season, currentSeason);
						currentSeason = s;
						SchnopsnLog.v("Got Current Season with id "+s.getId());
					}
					else {
						s =  new TeamSeason(season, null);
						SchnopsnLog.v("Got Non-Current Season with id "+s.getId());
					}
					seasons.put(s.getId(), s);
				}
				else if(bCurrent) {
					currentSeason = null;
				}
				String action = season.getString("action");
				if(action.equals("seasonData")) {
					notifyMessage(650);
				}
				if(action.equals("joinSeason")) {
					notifyMessage(660);
				}
				if(action.equals("error")) {
					lastTeamError = season.getString("errorCode");
					notifyMessage(580);
				}
			}

			@Override
			public void chatHistoryList(ArrayList<XMPPChatMessage> chatHistorylist) {
				lastChatHistory = chatHistorylist;
				notifyMessage(260);
			}

			@Override
		    public void userChallenged(XMPPUser usr,boolean revanche, long credits) {
				yourUser = usr;
				// Stored as int for getYourStake; revanche chooses between codes 470 and 290.
				yourStake = (int) credits;
				if(revanche) {
					notifyMessage(470);
				}
				else {
					notifyMessage(290);
				}
		    }

			@Override
		    public void errorReceieved(String response, int code, String errmessage) {
				lastError = new SchnopsnError(response,code,errmessage);
				notifyMessage(230);
		    }

		    @Override
		    public void sendError() {
				// Both this and XMPPError broadcast code 500; lastErrorSource lets listeners tell
				// the two sources apart.
				lastErrorSource = "S1";
				notifyMessage(500);
		    }

		    @Override
		    public void XMPPError() {
				lastErrorSource = "X1";
				notifyMessage(500);
		    }

			@Override
			public void quickLogonOK() {
				SchnopsnLog.v("QuickLogon already done, no more further action required!");
			}

			@Override
			public void quickLoggedOn(XMPPUser usr) {
				SchnopsnLog.i("QUICKLOGON "+usr);
				// Assigned even when null. With a user the logon is confirmed right away; without
				// one the stored server user id is set to 0. Code 270 goes out in both cases.
				myUser = usr;
				if(usr!=null) {
					SchnopsnLog.v("WE HAVE A USER - Confirming Logon right away");
					SchnopsnLog.v("Confirm QUICKLOGON USER");
					MessageManager.getInstance().confirmLogon();
				}else {
					SchnopsnLog.v("You do not have a user - it will probably need to be created");
					SchnopsnSettingsData.getInstance().setServerUserID(0L);
				}
				notifyMessage(270);
			}

			@Override
			public void triggerFBSearch() {

			}
			
			@Override
        	public void mailChecked(String status, long uid, XMPPUser existingUser) {
				SchnopsnLog.i("erwhueriuh status = "+status);
        		mailStatus = status;
				mailUID = uid;
				mailCheckUser = existingUser;
				notifyMessage(320);
			}
			
			@Override
			public void passwordChecked(String status, String localref) {
				passwordStatus = status;
				// The local reference is stored only when one is sent; the status is always
				// replaced.
				if(localref!=null) {
					SchnopsnSettingsData.getInstance().setLocalref(localref);
				}
				notifyMessage(330);
			}

			@Override
			public void facebookChecked(boolean exists, String localid, XMPPUser existingUser) {
				facebookCheckUserExists = exists;
				facebookCheckUserLocalid = localid;
				facebookCheckUser = existingUser;
				notifyMessage(390);
				
			}
			@Override
		    public void startGame(String cardbackUrl, long stake, long tid) {
				currentGameCardback = cardbackUrl;
				currentGameStake = stake;
				currentGameTournament = tid;
				notifyMessage(300);
		    }

		    @Override
		    public void eloChange(XMPPUser me, long newElo, long change) {

		        SchnopsnLog.i("Elo changed debug1");

		    	// A null user keeps the current myUser; the new elo is written to whichever user
		    	// object is held.
		    	lastEloChange = change;
		        if(me!=null)myUser=me;
		        if(myUser!=null) {
			        myUser.setElo(newElo);
			        updateUserDat(myUser);
		        }
		        notifyMessage(180);
		    }

		    @Override
		    public void creditChange(XMPPUser me, long credits, String reason, EmojiInventory emoji) {
		    	lastCreditChange = credits;
		    	// Replaces myUser even when me is null; updateUserDat reads getUserDetails on it
		    	// right away.
		    	myUser=me;
		    	lastCreditChangeReason = reason;
		    	updateUserDat(myUser);

		    	// Only when no premium days are recorded yet (a negative value) does a PREMIUM
		    	// change set them: 30 days, or 366 when more than 20 credits came with it. A
		    	// change of 25 credits sets 366, one of 10 sets 30.
		    	if(reason.equalsIgnoreCase("PREMIUM")) {
		    		if(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining()<0) {
		    			// SET PREMIUM DAYS FOR THE FIRST TIME
		    			SchnopsnSettingsData.getInstance().setPremiumDaysRemaining(30L);
		    			if(credits>20) {
		    				// SPECIAL LONG TIME BONUS
		    				SchnopsnSettingsData.getInstance().setPremiumDaysRemaining(366L);
		    			}
		    		}
		    	}

		    	// With an emoji packet, the stored count of that emoji grows by the packet size (4
		    	// held plus a packet of 10 makes 14) and code 520 goes out instead of 190.
		    	if(emoji==null) {
		    		notifyMessage(190);
		    	}
		    	else {
		    		SchnopsnSettingsData.getInstance().saveEmoji(emoji.getEmoji(), SchnopsnSettingsData.getInstance().findEmoji(emoji.getEmoji()).getInventory()+emoji.getPacketSize());
		    		notifyMessage(520);
		    	}
		    }

			@Override
			public void matchingFailed(String failReason) {
				matchFailReason = failReason;
				SchnopsnLog.v("fail Reason is "+matchFailReason);
				notifyMessage(60);
			}

			@Override
			public void matchingCancelled() {
				notifyMessage(310);
			}

			@Override
		    public void receivedMatchCancel() {
		    	notifyMessage(100);
		    }

			@Override
			public void usermessageDeleted(boolean success) {
				if(success)notifyMessage(110);
			}

			@Override
			public void usermessageSent(boolean success) {
				if(success)notifyMessage(130);
			}

			@Override
			public void usermessageUrl(String messageUrl) {
				lastUserMessageURL = messageUrl;
				notifyMessage(120);
			}

			@Override
		    public void refreshInbox(Long inboxUser) {
		        inboxUserToRefresh = inboxUser;
		        notifyMessage(70);
		    }
			
			@Override
			public void responseFriendInvitationMessage(boolean accept, XMPPUser otherUser) {
				updateUserDat(otherUser);
				lastFriendRequestUser = otherUser;
				if(accept){
					notifyMessage(140);
				}
				else{
					notifyMessage(150);
				}
			}

			@Override
			public void responseFriendRequestCodeUser(XMPPUser otherUser) {
				if (otherUser != null) {
					updateUserDat(otherUser);
					lastFriendRequestUser = otherUser;
					notifyMessage(800);
				} else {
					notifyMessage(810);
				}
			}

			@Override
			public void responseFriendRemove(XMPPUser otherUser) {
				updateUserDat(otherUser);
				lastFriendRequestUser = otherUser;
				notifyMessage(160);
			}

			@Override
			public void refreshUserDetails(XMPPUser user) {
				SchnopsnLog.v(1, "JUST GOT DATA FOR USER "+user.getId());
		    	updateUserDat(user);
		    	notifyMessage(80);
			}

			@Override
			public void gotoTournament(long tid) {
				
		        lastTournament = tid;   
		    	notifyMessage(210); 
				
			}


			@Override
		    public void joinedTournamentWithId(long tournamentid) {
		    	lastTournament = tournamentid;   
		    	notifyMessage(200); 
		    }

			@Override
			public void joinTournamentError(String message) {
				lastTournamentError = message;
				notifyMessage(370);
			}

			@Override
			public void userDeleted() {
				notifyMessage(430);
				
			}

			@Override
			public void consentRequest(String title, String text, String link, String linktext) {
				consentTitle = title;
				consentText = text;
				consentLink = link;
				consentLinkText = linktext;
				notifyMessage(440);
			}

			@Override
			public void createdTournament(long tournamentId, String tournamentCode) {
				lastCreatedTournamentId = tournamentId;
				lastCreatedTournamentCode = tournamentCode;
				
				notifyMessage(170);

			}

			@Override
			public void showBummerlResult(
					XMPPBummerlResult bummerlresult) {
				lastBummerlResult = bummerlresult;
				// Sent through the game channel with a null payload, so code 180 also lands in
				// gameActionQueue; trimGameActionQueue relies on that type to keep the result.
				// Both game flags are cleared first so the next deck starts from false.
				myUser = lastBummerlResult.getMe();
				setAiTestGameActive(false);
				setFriendlyGameActive(false);
				notifyGameMessage(180,null);
			}
			
			@Override
			public void specialOfferReceived(XMPPOffer offer) {

		    	lastOffer = offer;
		    	notifyMessage(360);
			}
			
		    @Override
		    public void facebookDialogReceived() {
		        notifyMessage(490);
		    }
		    
			@Override
			public void dataCreditsDialogReceived() {
				notifyMessage(530);
				
			}
		    
		    @Override
		    public void surveyDialogReceived() {
		        notifyMessage(830);
		    }
		    
			@Override
			public void ratemeReceived() {
		        notifyMessage(540);
		        
			}
		    
			@Override
			public void nameAskReceived() {
				SchnopsnLog.v("Asking Name if not ok");
				notifyMessage(670);
			}

			@Override
			public void confirmNothingSpecial() {
				SchnopsnLog.v("Nothing Happened at Confirm Logon");
				notifyMessage(760);

			}
			
			@Override
			public void archievementReceived(XMPPArchievement arch) {
				lastArchievement = arch;
				notifyMessage(460);
			}

		};

		MessageManager.getInstance().setRecv(recv);
		MessageManager.getInstance().setConnhandler(connHandler);
	}

	private String lastTournamentError;

	private String statusMatchType;

    /**
     * Drops the listeners only; cached data, the game action queue and the MessageManager
     * registrations remain.
     */
    public void dispose() {
        actionReceivers.clear();
        synchronized(gameActionReceivers) {
            gameActionReceivers.clear();
        }
        synchronized(tournamentActionReceivers) {
            tournamentActionReceivers.clear();
        }
    }

	/**
	 * Forwards each in-game event through notifyGameMessage with its own code; several handlers
	 * also reset aiRemain first.
	 */
	ISchnopsnConnectionHandler connHandler = new ISchnopsnConnectionHandler() {

		@Override
		public void deckReceived(JSONObject deck) {
			// A deck with a different bummerl id starts a new match; only then are the flags reset.
			long deckBum = deck.optLong("bum", 0L);
			// A deck id of 0 never counts as new. Example: with runningBummerl 7, a deck with bum
			// 7 keeps both flags unless the payload sets them, while a deck with bum 8 takes both
			// flags from the payload, clearing them if absent.
			boolean isNewBummerl = deckBum != 0L
					&& (runningBummerl == null || deckBum != runningBummerl.longValue());
			boolean payloadAiFlag = deck.optBoolean("aiTestGame", false);

			if (isNewBummerl) {
				setAiTestGameActive(payloadAiFlag);
				// also a rematch dealt on the same table: giving up, game chat and emojis name this bummerl
				runningBummerl = deckBum;
				RealtimeManager.getInstance().bummerlChanged(deckBum);
			} else if (payloadAiFlag) {
				// mid-match replay: only set, never clear
				setAiTestGameActive(true);
			}

			boolean payloadFriendlyFlag = deck.optBoolean("friendlyGame", false);
			if (isNewBummerl) {
				setFriendlyGameActive(payloadFriendlyFlag);
			} else if (payloadFriendlyFlag) {
				setFriendlyGameActive(true);
			}

			// Every deck flagged friendly activates the game websocket, new bummerl or not.
			if (payloadFriendlyFlag) {
				MessageManager.getInstance().activateGameWs("friendlyNewDeck");
			}

			notifyGameMessage(10, deck);
		}

		@Override
		public void cardReceived(JSONObject card) {
			aiRemain = -1.0;
			notifyGameMessage(20, card);
		}

		@Override
		public void tauschReceived(JSONObject card) {
			aiRemain = -1.0;
			notifyGameMessage(30, card);
		}

		@Override
		public void wonReceived(JSONObject wonstr) {
			notifyGameMessage(70, wonstr);
		}

		@Override
		public void dealReceived(JSONObject dealstr) {
			notifyGameMessage(50, dealstr);
		}

		@Override
		public void bummerlReceived(JSONObject bummerlstr) {
			notifyGameMessage(60, bummerlstr);
		}

		@Override
		public void gameWonReceived(JSONObject gamewonstr) {
			notifyGameMessage(40, gamewonstr);
		}

		@Override
		public void chatReceived(JSONObject payload) {
			// Game listeners get the chat before any check, so they still see it when the local
			// copy below is dropped for lack of user context.
			notifyGameMessage(80, payload);
			aiRemain = -1.0;
			if (yourUser == null || myUser == null) {
				SchnopsnLog.v("CHAT: dropped - no user context yet (yourUser="
						+ (yourUser == null ? "null" : "ok") + ", myUser="
						+ (myUser == null ? "null" : "ok") + ")");
				return;
			}

			// The conversation is rebuilt whenever the opponent's id differs, so lines from an
			// earlier opponent never mix with the current one.
			if (gameConversation == null || gameConversation.getUser() == null
					|| gameConversation.getUser().getId() != yourUser.getId()) {
				SchnopsnLog.v("NEW GAME CONVERSATION CREATED");
				gameConversation = new UserConversation();
				gameConversation.setUser(yourUser);
				gameConversation.setMessages(new LinkedList<>());
			}
			UserConversationMessage userConversationMessage = new UserConversationMessage();
			userConversationMessage.setText(payload.getString("message"));
			// The text comes from the payload while forUser is set to the own id.
			userConversationMessage.setForUser(myUser.getId());
			userConversationMessage.setTimestamp(System.currentTimeMillis());
			// Random id for the locally created game chat message.
			userConversationMessage.setId((long) (Math.random() * Long.MAX_VALUE));
			userConversationMessage.setFriendrequest(0L);
			gameConversation.getMessages().add(userConversationMessage);
			if (gameConversation.getUser() != null) {
				lastConversationGotten = gameConversation.getUser().getId();
			}
			notifyMessage(40);
		}

		@Override
		public void zudrehReceived() {
			aiRemain = -1.0;
			SchnopsnLog.v("zudrehReceived");
			notifyGameMessage(100, null);
		}
		
		@Override
		public void bummerlStateReceived(JSONObject state) {
		    // The extra post means the listener runnables and the queue append for this state are
		    // posted only once the application thread reaches this step.
		    Gdx.app.postRunnable(new Runnable() {
                
                @Override
                public void run() {
                    notifyGameMessage(190, state);
                }
            });
		}

		@Override
		public void aiTakeover(JSONObject details) {
			notifyGameMessage(130, details);
		}

		@Override
		public void pauseReceived(JSONObject pausestr) {
			aiRemain = -1.0;
			notifyGameMessage(90, pausestr);
		}

		@Override
		public void friendrequestReceived(JSONObject request) {
			notifyGameMessage(140, request);
		}

		@Override
		public void pauseReceivedSuccess(JSONObject pausestr) {
			notifyGameMessage(110, pausestr);
		}

		@Override
		public void wakeUp() {
			notifyGameMessage(170, null);
		}
		
		@Override
		public void opponentChatDuringBummerlReceived(boolean oppBummerlChatEnabled) {
			// The flag chooses between game codes 160 and 150; no payload is sent.
			if(oppBummerlChatEnabled) {
				notifyGameMessage(160, null);
			}
			else {
				notifyGameMessage(150, null);
			}
		}

        @Override
        public void doubleStakeReceived(JSONObject doublestakestr) {
            SchnopsnLog.i("ewiuhrwiuhe "+doublestakestr.toString());
            notifyGameMessage(120, doublestakestr);
        }
	};

	
	public XMPPUser getUserInfo(Long id) {
		// Returns null for a user never passed through updateUserDat.
		return userdat.get(id);
	}
	
	public static MessageReceiver getInstance() {
		// A constructor exception returns null and leaves theinstance null, so the next call tries
		// again.
		try {
			if(theinstance==null) {
				theinstance = new MessageReceiver();
			}
			return theinstance;
		}catch(Exception ex) {
			return null;
		}
	}

	public XMPPUser getMyUser() {
		return myUser;
	}

	public void setMyUser(XMPPUser myUser) {
		this.myUser = myUser;
	}

	public List<Long> getOnlineUsers() {
		return onlineUsers;
	}

	/**
	 * Copies under the list's own monitor and returns an empty list instead of null, so callers
	 * can iterate freely.
	 */
	public List<Long> getOnlineUsersSnapshot() {
		List<Long> online = onlineUsers;
		if (online == null) {
			return new ArrayList<>();
		}
		synchronized (online) {
			return new ArrayList<>(online);
		}
	}

	public List<Long> getFriendlist() {
		return friendlist;
	}

	public List<Long> getIgnorelist() {
		return ignorelist;
	}

	public List<Long> getOfflineUsers() {
		return offlineUsers;
	}
	/**
	 * Returns null while no online list is held; ids without cached user data are skipped.
	 */
	public List<XMPPUser> getOnlineXMPPUsers() {
	    List<Long> online = onlineUsers;
	    if(online==null) {
	    	return null;
	    }
	    List<OnlineSortKey> keys = new ArrayList<>();
	    synchronized(online) {
	        for(Long l : online) {
            	XMPPUser u = userdat.get(l);
            	if(u!=null) {
		            keys.add(new OnlineSortKey(u));
					}
            }
	    }
	    Collections.sort(keys, new Comparator<OnlineSortKey>() {
		    @Override
		    public int compare(OnlineSortKey o1, OnlineSortKey o2) {
			    // Orders by ascending stake. At equal stake of 0 or less, users not on the match
			    // list come first, then names in descending lower-case order. Example: anna at 0
			    // not listed, bob at 0 listed, and carl at 50 come out anna, bob, carl; at equal
			    // stake and listing, zoe comes before anna.
			    if(o1.stake>o2.stake) {
				    return 1;
			    }
			    if(o2.stake>o1.stake) {
				    return -1;
			    }

				if ( (o1.stake <= 0) && (o1.onMatchList != o2.onMatchList) ){
					return o1.onMatchList ? 1 : -1;
				}

			    return o2.name.compareTo(o1.name);
		    }
	    });
	    List<XMPPUser> ret = new ArrayList<>(keys.size());
	    for(OnlineSortKey k : keys) ret.add(k.user);
	    return ret;
    }

	/**
	 * Reads stake, match-list flag and lower-cased name once per user, so the comparator works on
	 * fixed values even if a user object changes during the sort; a null name sorts as an empty
	 * string.
	 */
	private static final class OnlineSortKey {
		final XMPPUser user;
		final long stake;
		final boolean onMatchList;
		final String name;
		OnlineSortKey(XMPPUser u) {
			this.user = u;
			this.stake = u.getCreditsStake();
			this.onMatchList = u.isOnMatchList();
			this.name = (u.getName() != null) ? u.getName().toLowerCase() : "";
		}
	}
	/**
	 * Ids without cached user data are skipped; the result is a new list sorted by
	 * XMPPUser.StatusComparator.
	 */
	public List<XMPPUser> getFriendsXMPPUsers() {
	    List<XMPPUser> ret = new ArrayList<>();
	    if(friendlist != null) for(Long l : friendlist) {
	        XMPPUser u = userdat.get(l);
	        if(u!=null) ret.add(u);
	    }
	    Collections.sort(ret, new XMPPUser.StatusComparator());
	    return ret;
	}
	// Nur im Dev-Modus: Freundesliste mit Online-Spielern bis target auffuellen (nur ergaenzen).
	public void debugFillFriendsFromOnline(int target) {
		if (!SchnopsnSettingsData.getInstance().isDevMode()) return;
		if (onlineUsers == null) return;
		if (friendlist == null) friendlist = new ArrayList<>();
		// Snapshot unter Lock.
		List<Long> pool;
		synchronized (onlineUsers) {
			pool = new ArrayList<>(onlineUsers);
		}
		int before = friendlist.size();
		while (friendlist.size() < target) {
			boolean addedThisPass = false;
			for (Long id : pool) {
				if (friendlist.size() >= target) break;
				if (id == null) continue;
				if (userdat.get(id) == null) continue; // Spielerdaten noch nicht vorhanden
				if (friendlist.contains(id)) continue;
				friendlist.add(id);
				addedThisPass = true;
			}
			if (!addedThisPass) break; // Runde brachte nichts mehr
		}
		SchnopsnLog.i("DEBUG_FILL_FRIENDS: friendlist " + before + " -> " + friendlist.size()
				+ " (online pool=" + pool.size() + ", target=" + target + ")");
	}
	public List<XMPPUser> getIgnoreXMPPUsers() {
	    List<XMPPUser> ret = new ArrayList<>();
	    if(ignorelist != null) for(Long l : ignorelist) {
	        XMPPUser u = userdat.get(l);
	        if(u!=null) ret.add(u);
	    }
	    return ret;
	}


	public String getMatchFailReason() {
		return matchFailReason;
	}

	public Map<Long, XMPPUser> getUserdat() {
		return userdat;
	}

	public void setUserdat(Map<Long, XMPPUser> userdat) {
		this.userdat = userdat;
	}

	/**
	 * Works on a copy taken while holding the map's monitor. Non-playable tournaments are always
	 * skipped and mode 5 also when filtering; the rest are sorted by XMPPTournament.sortOrder of
	 * their mode, smallest first, into a new list.
	 */
	public List<XMPPTournament> getTournaments(boolean bFilterTeam) {
		List<XMPPTournament> ret= new ArrayList<>();
		synchronized(tournaments) {
			List<XMPPTournament> tmp = new ArrayList<>(tournaments.values());
			for(XMPPTournament t:tmp) {
				if(t.getMode()==5&&bFilterTeam) continue;
				if(!t.isPlayable()) continue;
				ret.add(t);
			}
			Collections.sort(ret, new Comparator<XMPPTournament>() {
		
				@Override
				public int compare(XMPPTournament o1, XMPPTournament o2) {
						return XMPPTournament.sortOrder(o1.getMode())-XMPPTournament.sortOrder(o2.getMode());
				}
			});
		}
		return ret;
	}

	public XMPPTournament getTournamentById(long tournamentId) {
		return tournaments.get(tournamentId);
	}
	/**
	 * Returns the first tournament with that round in the map's iteration order, which
	 * ConcurrentHashMap does not define, so with two of the same round either may come back; null
	 * when none matches.
	 */
	public XMPPTournament getTournamentByRound(long round) {
		for(XMPPTournament t:tournaments.values()) {
			if (round == t.getRound()) {
			   return t;
			}
		}
		return null;
	}

	public String getLastUserMessageURL() {
		return lastUserMessageURL;
	}

	public void setLastUserMessageURL(String lastUserMessageURL) {
		this.lastUserMessageURL = lastUserMessageURL;
	}

	public XMPPUser getLastFriendRequestUser() {
		return lastFriendRequestUser;
	}

	public void setLastFriendRequestUser(XMPPUser lastFriendRequestUser) {
		this.lastFriendRequestUser = lastFriendRequestUser;
	}

	public Long getLastCreatedTournamentId() {
		return lastCreatedTournamentId;
	}

	public void setLastCreatedTournamentId(Long lastCreatedTournamentId) {
		this.lastCreatedTournamentId = lastCreatedTournamentId;
	}

	public String getLastCreatedTournamentCode() {
		return lastCreatedTournamentCode;
	}

	public void setLastCreatedTournamentCode(String lastCreatedTournamentCode) {
		this.lastCreatedTournamentCode = lastCreatedTournamentCode;
	}

	public Long getLastEloChange() {
		return lastEloChange;
	}

	public void setLastEloChange(Long lastEloChange) {
		this.lastEloChange = lastEloChange;
	}

	public Long getLastTournament() {
		return lastTournament;
	}

	public void setLastTournament(Long lastTournament) {
		this.lastTournament = lastTournament;
	}

	public Map<String, LinkedList<XMPPRanking>> getRankingLists() {
		return rankingLists;
	}

	public Map<String, Long> getMyRanks() {
		return myRanks;
	}

	public void setMyRanks(Map<String, Long> myRanks) {
		this.myRanks = myRanks;
	}

	public List<XMPPCreditHistoryEntry> getMyCreditHistory() {
		return myCreditHistory;
	}

	public void setMyCreditHistory(List<XMPPCreditHistoryEntry> myCreditHistory) {
		this.myCreditHistory = myCreditHistory;
	}

	public List<XMPPChatMessage> getLastChatHistory() {
		return lastChatHistory;
	}

	public void setLastChatHistory(List<XMPPChatMessage> lastChatHistory) {
		this.lastChatHistory = lastChatHistory;
	}

	public XMPPBummerlResult getLastBummerlResult() {
		return lastBummerlResult;
	}

	public void setLastBummerlResult(XMPPBummerlResult lastBummerlResult) {
		this.lastBummerlResult = lastBummerlResult;
	}

	public XMPPUser getYourUser() {
		return yourUser;
	}

	public void setYourUser(XMPPUser yourUser) {
		this.yourUser = yourUser;
	}

	public int getYourStake() {
		return yourStake;
	}

	public void setYourStake(int yourStake) {
		this.yourStake = yourStake;
	}

	public void updateUserDat(XMPPUser user) {
	    
	    // Details count as valid only when present and carrying a registration date.
	    boolean bValidDetails = user.getUserDetails()!=null;
	    if(bValidDetails) bValidDetails = user.getUserDetails().getDateRegisteredSince()!=null;
	    
	    XMPPUser theUser = userdat.get(user.getId());
	    if (theUser != null) {
			int oldStatus = theUser.getStatus();
			// Status 3 is sticky: a cached user with status 3 forces the incoming object to 3 as
			// well, matching the reset in usersOnline that also spares 3.
			if (oldStatus == 3) user.setStatus(3);
		}
		user.setLastUpdate(new Date());

	    // Incoming data without valid details takes over the cached details object, so a partial
	    // user update does not lose the profile; valid incoming details inherit the extended
	    // fields from the cached ones.
	    if(theUser!=null&&!bValidDetails&&theUser.getUserDetails()!=null){
	        user.setUserDetails(theUser.getUserDetails());
	    }
	    else if(theUser!=null&&bValidDetails&&theUser.getUserDetails()!=null) {
	    	user.getUserDetails().inheritExtendedFrom(theUser.getUserDetails());
	    }
	    // Overlay cached realtime presence before storing the user.
	    RealtimeManager.getInstance().applyCachedPresence(user);
	    // The incoming object replaces the cached one, so callers holding the old object no longer
	    // see later updates.
	    userdat.put(user.getId(), user);

		// If this user's profile is the one open, code 80 goes out here too, in addition to any
		// broadcast by the caller.
		if( (currentProfileInfoUser!=null)
		&&(currentProfileInfoUser.longValue()==user.getId())
		){
			SchnopsnLog.v("Sending extra refresh for "+user.getId());
			notifyMessage(80);
		}
	}

	public XMPPTournament getCurrentTournament() {
		return currentTournament;
	}

	public void setCurrentTournament(XMPPTournament currentTournament) {
		this.currentTournament = currentTournament;
	}

	/**
	 * Keeps order and duplicates of the given list, which must not be null.
	 */
	private List<Long> idlist(List<XMPPUser> usrs,boolean updateUser) {
	    List<Long> idlist = new ArrayList<>();
	    for (XMPPUser u : usrs) {
	    	if(updateUser) {
	            updateUserDat(u);
	    	}
	        idlist.add(u.getId());
	    }
	    return idlist;
    }

	public void clearGameActionQueue() {
		gameActionQueue.clear();
	}
	/**
	 * Removes everything before the last deck and then pops the deck itself. Example: [20, 10, 20,
	 * 30] becomes [10, 20, 30] after the trim and [20, 30] after the pop. Without any deck the
	 * queue is cleared completely.
	 */
	public void trimGameActionAndNewDeck() {
        trimGameActionQueue(false,10);

        // drop the first remaining action
        if(!gameActionQueue.isEmpty()) gameActionQueue.pop();
	}
	/**
	 * Keeps bummerl results (type 180) that precede the last deck.
	 */
	public void trimGameActionQueue() {
		trimGameActionQueue(true,10);
	}
	/**
	 * Same as trimGameActionAndNewDeck, using the last bummerl state (type 190) as the cut point.
	 */
	public void trimGameActionQueueAndBState() {
        trimGameActionQueue(false,190);

        // drop the first remaining action
        if(!gameActionQueue.isEmpty()) gameActionQueue.pop();
	}
	
	/**
	 * The loop leaves untilIndex at the last matching action. Without a match the whole queue
	 * goes, or with excludeBummerlResult everything except types 180 and 60. With a match only the
	 * entries before it go, sparing 180 when excludeBummerlResult is set. Example: excluding,
	 * until 10, [20, 180, 10, 20] becomes [180, 10, 20].
	 */
	public void trimGameActionQueue(boolean excludeBummerlResult,int untilAction) {
		SchnopsnLog.i("trim game action queue "+gameActionQueue.size());
		LinkedList<GameAction>  deleteQueue = new LinkedList<>();
		int untilIndex  = -1;
		for (int i = 0; i < gameActionQueue.size(); i++) {
			if(gameActionQueue.get(i).getActionType() == untilAction) {
				untilIndex = i;
			}
		}
		SchnopsnLog.i("untilIndex = "+untilIndex+", until actino = "+untilAction);
		if(untilIndex==-1) {
			if (!excludeBummerlResult) {
				SchnopsnLog.i("clear all");
				gameActionQueue.clear();
				return;
			}
			else {
				SchnopsnLog.i("clear all accept bummerl result");
				for(GameAction gameAction : gameActionQueue) {
					if(gameAction.getActionType() != 180 && gameAction.getActionType() != 60) {
						deleteQueue.add(gameAction);
					}
				}
			}
		} else {

			for (int i = 0; i < untilIndex; i++) {
				SchnopsnLog.i(" in queu =  " + gameActionQueue.get(i).getActionType());
				if (excludeBummerlResult) {
					if (gameActionQueue.get(i).getActionType() != 180) {
						deleteQueue.add(gameActionQueue.get(i));
					}
				} else {
					deleteQueue.add(gameActionQueue.get(i));
				}
			}
		}
		// Removal is by object, which removes the first entry equal to each collected action.
		for(GameAction gameAction :deleteQueue) {
			SchnopsnLog.i("trim "+gameAction.getActionType());
			gameActionQueue.remove(gameAction);
		}
		
	}

	public Long getCurrentGameStake() {
		return currentGameStake;
	}

	public String getCurrentGameCardback() {
		return currentGameCardback;
	}

	public Long getCurrentGameTournament() {
		return currentGameTournament;
	}

	public String getMailStatus() {
		return mailStatus;
	}

	public Long getMailUID() {
		return mailUID;
	}

	public String getPasswordStatus() {
		return passwordStatus;
	}
	
	public Long getLastUploadedImage() {
		return lastUploadedImage;
	}
	
	public void setLastUploadedImage(Long lastUploadedImage) {
		this.lastUploadedImage = lastUploadedImage;
	}

	public HashMap<Long, XMPPTournamentRank> getTournamentRankHashMap() {
		return tournamentRankHashMap;
	}
	

	public HashMap<Long, XMPPTournamentGame> getTournamentGameHashMap() {
		return tournamentGameHashMap;
	}
	

	public HashMap<Long, XMPPTournamentDetail> getTournamentDetailHashMap() {
		return tournamentDetailHashMap;
	}

	public JSONObject getLastWheelRedeemResult() {
		return lastWheelRedeemResult;
	}

	public void setLastWheelRedeemResult(JSONObject lastWheelRedeemResult) {
		this.lastWheelRedeemResult = lastWheelRedeemResult;
	}

	public XMPPOffer getLastOffer() {
		return lastOffer;
	}

	public void setLastOffer(XMPPOffer lastOffer) {
		this.lastOffer = lastOffer;
	}

	public XMPPCustomOffer getLastCustomOffer() {
		return lastCustomOffer;
	}

	public void setLastCustomOffer(XMPPCustomOffer lastCustomOffer) {
		this.lastCustomOffer = lastCustomOffer;
	}

	public String getLastUploadedChatImageUrl() {
		return lastUploadedChatImageUrl;
	}

	public int getLastUploadedChatImageWidth() {
		return lastUploadedChatImageWidth;
	}

	public int getLastUploadedChatImageHeight() {
		return lastUploadedChatImageHeight;
	}

	public long getLastUploadedChatImageToUserId() {
		return lastUploadedChatImageToUserId;
	}

	public String getLastUploadedChatImageToken() {
		return lastUploadedChatImageToken;
	}

	/**
	 * Null until the first conversation list arrives.
	 */
	public List<UserConversation> getConversations() {
		return conversations;
	}

	/**
	 * Creates the list on first access, so callers never get null here.
	 */
	public List<GroupChatConversation> getGroupConversations() {
		if(groupConversations == null) {
			groupConversations = new ArrayList<>();
		}
		return groupConversations;
	}

	/**
	 * Linear scan; a null id matches nothing because equals is called on the stored id.
	 */
	public GroupChatConversation getGroupConversation(Long groupChatId) {
		if(groupConversations != null) {
			for (GroupChatConversation gc : groupConversations) {
				if (gc.getGroupChatId() != null && gc.getGroupChatId().equals(groupChatId)) {
					return gc;
				}
			}
		}
		return null;
	}

	public long getLastGroupMutedUntil() {
		return lastGroupMutedUntil;
	}

	/**
	 * Runs on the application thread. Stores the mute end, then removes my pending group messages
	 * that have a negative id; while myUser is unknown every negative-id message is removed. Code
	 * 856 goes out even when the group is unknown.
	 */
	public void handleGroupChatMuted(Long groupChatId, long mutedUntil) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				lastGroupMutedUntil = mutedUntil;

				GroupChatConversation gc = getGroupConversation(groupChatId);
				if (gc != null && gc.getMessages() != null) {
					Long myId = (myUser != null) ? myUser.getId() : null;
					// Nur die lokalen, noch nicht vom Server bestaetigten Nachrichten entfernen
					// (negative temporaere IDs).
					Iterator<UserConversationMessage> it = gc.getMessages().iterator();
					while (it.hasNext()) {
						UserConversationMessage m = it.next();
						if (m.getId() != null && m.getId() < 0) {
							if (myId == null || myId.equals(m.getForUser())) {
								it.remove();
							}
						}
					}
				}
				notifyMessage(856);
			}
		});
	}

	/**
	 * Copies the server fields onto the existing object and leaves its loaded messages untouched.
	 */
	private void mergeGroupConversation(GroupChatConversation target, GroupChatConversation source) {
		if(target == null || source == null) return;
		target.setGroupName(source.getGroupName());
		target.setMemberIds(source.getMemberIds());
		target.setTimestamp(source.getTimestamp());
		target.setLastMessageText(source.getLastMessageText());
		target.setLastMessageSender(source.getLastMessageSender());
		target.setLastMessageId(source.getLastMessageId());
		target.setLastMessageTimestamp(source.getLastMessageTimestamp());
		int localUnread = target.getUnreadCount();
		int serverUnread = source.getUnreadCount();
		// Do NOT overwrite local unreadCount=0 if messages are already loaded.
		boolean hasLoadedMessages = target.getMessages() != null && !target.getMessages().isEmpty();
		// Example: locally 0 unread with 5 messages loaded and the server reporting 2 keeps 0; a
		// local count of 1 takes the server's 2.
		if (localUnread == 0 && hasLoadedMessages && serverUnread > 0) {
			SchnopsnLog.i("mergeGroupConversation: keeping local unreadCount=0 (server had stale " + serverUnread + ")");
		} else {
			target.setUnreadCount(serverUnread);
		}
		target.setCreatorId(source.getCreatorId());
		target.setAdminIds(source.getAdminIds());
	}

	public UserConversation getConversation(Long forUser, boolean isGameChat) {
		// For game chat the id is ignored and the game conversation is returned; otherwise the id
		// must not be null because it is unboxed in the comparison.
		if(isGameChat) return gameConversation;
		if(conversations==null) {
			return null;
		}
		for(UserConversation c:conversations) {
			if(c.getUser()!=null&&c.getUser().getId()==forUser.longValue()) {
				return c;
			}
		}
		return null;
	}
	public void clearGameChat() {
		gameConversation = null;
	}

	public Long getLastConversationGotten() {
		return lastConversationGotten;
	}

	public void setLastConversationGotten(Long lastConversationGotten) {
		this.lastConversationGotten = lastConversationGotten;
	}

	public Long getInboxUserToRefresh() {
		return inboxUserToRefresh;
	}

	public void setInboxUserToRefresh(Long inboxUserToRefresh) {
		this.inboxUserToRefresh = inboxUserToRefresh;
	}

	/**
	 * Counts threads, not messages: two one-on-one chats with 3 and 1 unread plus one group with 4
	 * unread give 3.
	 */
	public int getUnreadMessages() {
		// Unread counts for chats/groups are summed as "amount of unread THREADS"
		// (one per user/group).
		int oneOnOneUnreadThreads = 0;
		if (conversations != null) {
			for (UserConversation c : conversations) {
				if (c == null) continue;
				if (c.getnUnread() > 0) oneOnOneUnreadThreads++;
			}
		} else {
			// Fallback while conversations are not (yet) loaded: use last known
			// total unread metric from the server.
			oneOnOneUnreadThreads = Math.max(0, unreadMessages);
		}

		int groupUnreadThreads = 0;
		if (groupConversations != null) {
			for (GroupChatConversation gc : groupConversations) {
				if (gc == null) continue;
				if (gc.getUnreadCount() > 0) groupUnreadThreads++;
			}
		}

		return Math.max(0, oneOnOneUnreadThreads + groupUnreadThreads);
	}
	
	/**
	 * Get the currently active group chat ID (chat screen that's currently open).
	 * @return The active group chat ID, or null if no chat is open
	 */
	public Long getActiveGroupChatId() {
		return activeGroupChatId;
	}
	
	/**
	 * Set the currently active group chat ID (when a chat screen opens/closes).
	 * @param groupChatId The group chat ID of the open chat, or null if closing
	 */
	public void setActiveGroupChatId(Long groupChatId) {
		this.activeGroupChatId = groupChatId;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	/**
	 * Statuses 1, 2, 4 and 5 count; 0, 3 and any other value do not.
	 */
	public int countOnlineFriends() {
		int i = 0;
		List<XMPPUser> us = getFriendsXMPPUsers();
		for(XMPPUser u:us){
			if(u.getStatus()==1) i++;
			if(u.getStatus()==2) i++;
			if(u.getStatus()==5) i++;
			if(u.getStatus()==4) i++;
		}
		return i;
	}

	public Team parseTeam(JSONObject team) {
		// Looks up the previously cached team through the nested team id before the new Team is
		// built from the whole response.
		Team oldTeam = null;
		JSONObject t = team.getJSONObject("team");
		if(t!=null) {
			Long teamID = t.getLong("id");
			oldTeam = teams.get(teamID);
		}
		Team theTeam = new Team(team);


		// hier alte Listen übernehmen, wenn die neuen leer sind
		if(oldTeam!=null) {
			SchnopsnLog.v(1024,"Chat size is "+theTeam.getChat().size());
			SchnopsnLog.v(1024,"History size is "+theTeam.getHistory().size());
			SchnopsnLog.v(1024,"Credithistory size is "+theTeam.getCredithistory().size());

			// An empty list in the new data keeps the old history, chat or credit history; each is
			// copied into a fresh list so the two team objects do not share one list. An old
			// teamhist is kept when the new one is null.
			if(oldTeam.getHistory().size()>0&&theTeam.getHistory().size()==0) {
				SchnopsnLog.v("Preserved a History of "+oldTeam.getHistory().size()+" for team "+oldTeam.getId());
				List<TeamHistory> h = new ArrayList<>();
				h.addAll(oldTeam.getHistory());
				theTeam.setHistory(h);
			}
			if(oldTeam.getChat().size()>0&&theTeam.getChat().size()==0) {
				SchnopsnLog.v("Preserved a Chat of "+oldTeam.getChat().size()+" for team "+oldTeam.getId());
				List<TeamChat> h = new ArrayList<>();
				h.addAll(oldTeam.getChat());
				theTeam.setChat(h);
			}
			if(oldTeam.getCredithistory().size()>0&&theTeam.getCredithistory().size()==0) {
				SchnopsnLog.v("Preserved a Credithistory of "+oldTeam.getCredithistory().size()+" for team "+oldTeam.getId());
				List<TeamCreditHistory> h = new ArrayList<>();
				h.addAll(oldTeam.getCredithistory());
				theTeam.setCredithistory(h);
			}
			if(oldTeam.getTeamhist()!=null&&theTeam.getTeamhist()==null) {
				theTeam.setTeamhist(oldTeam.getTeamhist());
			}
		}

		// Stored under the new team's id, replacing the old object.
		teams.put(theTeam.getId(), theTeam);
		return theTeam;
	}

	public Long getLastCreditChange() {
		return lastCreditChange;
	}

	public void setLastCreditChange(Long lastCreditChange) {
		this.lastCreditChange = lastCreditChange;
	}

	public SchnopsnError getLastError() {
		return lastError;
	}

	public void setLastError(SchnopsnError lastError) {
		this.lastError = lastError;
	}

	public void deleteConversation(long id) {
		if(conversations==null) return;
		// Removing a null result (no conversation for that id) leaves the list unchanged.
		conversations.remove(getConversation(id,false));
	}

	public void addToFriendsList(XMPPUser xmppUser) {
		if(friendlist==null) {
			friendlist = new ArrayList<>();
		}
		// Appends the id, sets the user's friend flag to 1 and broadcasts code 50.
		friendlist.add(Long.valueOf(xmppUser.getId()));
		xmppUser.setFriend(1);
		notifyMessage(50);
	}

	public void removeFromFriendsList(XMPPUser xmppUser) {
		if(friendlist!=null) {
			// The boxed Long selects List.remove(Object), so the id is removed by value and not
			// used as an index.
			friendlist.remove(Long.valueOf(xmppUser.getId()));
			xmppUser.setFriend(0);
			notifyMessage(50);
		}
	}

	public boolean isFacebookCheckUserExists() {
		return facebookCheckUserExists;
	}

	public String getFacebookCheckUserLocalid() {
		return facebookCheckUserLocalid;
	}

	public XMPPUser getFacebookCheckUser() {
		return facebookCheckUser;
	}

	public XMPPUser getMailCheckUser() {
		return mailCheckUser;
	}

	public LinkedList<GameAction> getGameActionQueue() {
		return gameActionQueue;
	}

	public Long getRunningBummerl() {
		return runningBummerl;
	}

	public void setRunningBummerl(Long runningBummerl) {
		this.runningBummerl = runningBummerl;
	}

	public String getInfoURL() {
		return infoURL;
	}

	public void setInfoURL(String infoURL) {
		this.infoURL = infoURL;
	}

	public String getConsentTitle() {
		return consentTitle;
	}

	public void setConsentTitle(String consentTitle) {
		this.consentTitle = consentTitle;
	}

	public String getConsentText() {
		return consentText;
	}

	public void setConsentText(String consentText) {
		this.consentText = consentText;
	}

	public String getConsentLink() {
		return consentLink;
	}

	public void setConsentLink(String consentLink) {
		this.consentLink = consentLink;
	}

	public String getConsentLinkText() {
		return consentLinkText;
	}

	public void setConsentLinkText(String consentLinkText) {
		this.consentLinkText = consentLinkText;
	}

	public Long getCurrentProfileInfoUser() {
		return currentProfileInfoUser;
	}

	public void setCurrentProfileInfoUser(Long currentProfileInfoUser) {
		// Also resets the realtime presence watch for the profile: an empty set for null,
		// otherwise just this id. updateUserDat sends an extra refresh for this id.
		this.currentProfileInfoUser = currentProfileInfoUser;
		// Presence-Watch für das angezeigte Profil neu setzen.
		RealtimeManager.getInstance().setPresenceWatch("profile",
				currentProfileInfoUser == null ? java.util.Collections.<Long>emptySet()
						: java.util.Collections.singleton(currentProfileInfoUser));
	}

	public String getInfoURLTag() {
		return infoURLTag;
	}

	public void setInfoURLTag(String infoURLTag) {
		this.infoURLTag = infoURLTag;
	}

	public UserConversationMessage getAutoOpenMessage() {
		return this.autoOpenMessage;
	}

	public XMPPArchievement getLastArchievement() {
		return lastArchievement;
	}

	public void setLastArchievement(XMPPArchievement lastArchievement) {
		this.lastArchievement = lastArchievement;
	}

	public String getLastCreditChangeReason() {
		return lastCreditChangeReason;
	}

	public void setLastCreditChangeReason(String lastCreditChangeReason) {
		this.lastCreditChangeReason = lastCreditChangeReason;
	}

	public long getLastDoubleOffer() {
		return lastDoubleOffer;
	}

	public void setLastDoubleOffer(long lastDoubleOffer) {
		this.lastDoubleOffer = lastDoubleOffer;
	}

	public String getLastCreditChangeProduct() {
		return lastCreditChangeProduct;
	}

	public void setLastCreditChangeProduct(String lastCreditChangeProduct) {
		this.lastCreditChangeProduct = lastCreditChangeProduct;
	}

	public Long getUniqueLogonBonus() {
		return uniqueLogonBonus;
	}

	public void setUniqueLogonBonus(Long uniqueLogonBonus) {
		this.uniqueLogonBonus = uniqueLogonBonus;
	}

	public boolean isAfterLogonDone() {
		return afterLogonDone;
	}

	public void setAfterLogonDone(boolean afterLogonDone) {
		this.afterLogonDone = afterLogonDone;
	}

	public int getExpectedWait() {
		return expectedWait;
	}

	public void setExpectedWait(int expectedWait) {
		this.expectedWait = expectedWait;
	}

	
	/**
	 * Reuses or creates the rank entry and overwrites all its parts. When own data is present and
	 * the tournament is cached, its rank is copied and its bummerl count too if one is given, and
	 * code 90 goes out. Tournament listeners always get code 30.
	 */
	public void tournamentRankGotten(long tournament, XMPPResult myData, List<XMPPResult> totalList, List<XMPPResult> friendList) {
		if(tournamentRankHashMap==null)tournamentRankHashMap = new HashMap<>();
		XMPPTournamentRank r = tournamentRankHashMap.get(tournament);
		if(r==null) {
			r = new XMPPTournamentRank(); 
		}
		r.setId(tournament);
		r.setMyRank(myData);
		r.setResult(totalList);
		r.setFriends(friendList);
		if(friendList!=null) {
			SchnopsnLog.v("Friends found in tournament "+tournament+" - "+friendList.size());
		}
		tournamentRankHashMap.put(tournament, r);
		if(myData!=null) {
			XMPPTournament t = getTournamentById(tournament);
			if(t!=null) {
				t.setRank(myData.getRank());
				Long bummerlsPlayed = myData.getBummerlsPlayed();
				if(bummerlsPlayed!=null) {
					t.setPlayedBummerl(bummerlsPlayed);
				}
				notifyMessage(90);
			}
		}
		notifyTournamentMessage(30,tournament);
		
	}

	public int getSettingsDataBonus() {
		return settingsDataBonus;
	}

	public void setSettingsDataBonus(int settingsDataBonus) {
		this.settingsDataBonus = settingsDataBonus;
	}

	public Long getDataCredits() {
		return dataCredits;
	}

	public void setDataCredits(Long dataCredits) {
		this.dataCredits = dataCredits;
	}

	public double getAiRemain() {
		return aiRemain;
	}

	public void setAiRemain(double aiRemain) {
		this.aiRemain = aiRemain;
	}

	public long getAiShowtime() {
		return aiShowtime;
	}

	public void setAiShowtime(long aiShowtime) {
		this.aiShowtime = aiShowtime;
	}

	public boolean isAiTestGameActive() {
		return aiTestGameActive;
	}

	public void setAiTestGameActive(boolean aiTestGameActive) {
		this.aiTestGameActive = aiTestGameActive;
	}

	public int getTournStatus() {
		return tournStatus;
	}

	public void setTournStatus(int tournStatus) {
		this.tournStatus = tournStatus;
	}

	public List<Long> getFriendids() {
		return friendids;
	}

	public void setFriendids(List<Long> friendids) {
		this.friendids = friendids;
	}

	public Map<String, LinkedList<XMPPRanking>> getFriendRankingLists() {
		return friendRankingLists;
	}

	public void setFriendRankingLists(Map<String, LinkedList<XMPPRanking>> friendRankingLists) {
		this.friendRankingLists = friendRankingLists;
	}

	public Map<String, XMPPRanking> getMyRankingList() {
		return myRankingList;
	}

	public void setMyRankingList(Map<String, XMPPRanking> myRankingList) {
		this.myRankingList = myRankingList;
	}

	public DebugListener getDebugListener() {
		return debugListener;
	}

	public void setDebugListener(DebugListener debugListener) {
		this.debugListener = debugListener;
	}

	public String getLastTournamentError() {
		return lastTournamentError;
	}

	public void setLastTournamentError(String lastTournamentError) {
		this.lastTournamentError = lastTournamentError;
	}

	public Team getCurrentTeam() {
		return currentTeam;
	}

	public void setCurrentTeam(Team currentTeam) {
		this.currentTeam = currentTeam;
	}

	/**
	 * Returns the live copy-on-write buffer, so callers see later changes.
	 */
	public List<AdminChatMessage> getAdminChatBuffer() {
		return adminChatBuffer;
	}

	/**
	 * A history replaces the buffer and broadcasts 890; any other type appends one message and
	 * broadcasts 880. A failure is only logged, so one that happens mid-history leaves a partial
	 * buffer and no broadcast.
	 */
	public void handleAdminChat(String type, JSONObject json) {
		try {
			if ("adminChatHistory".equals(type)) {
				adminChatBuffer.clear();
				int parsed = 0;
				if (json.has("messages")) {
					JSONArray arr = json.getJSONArray("messages");
					for (int i = 0; i < arr.length(); i++) {
						adminChatBuffer.add(new AdminChatMessage(arr.getJSONObject(i)));
						parsed++;
					}
				}
				SchnopsnLog.i("ADMIN_CHAT_HISTORY received hasMessages=" + json.has("messages") + " parsed=" + parsed + " bufferNow=" + adminChatBuffer.size());
				notifyMessage(890);
			} else {
				adminChatBuffer.add(new AdminChatMessage(json));
				SchnopsnLog.i("ADMIN_CHAT_MESSAGE received bufferNow=" + adminChatBuffer.size());
				notifyMessage(880);
			}
		} catch (Exception e) {
			SchnopsnLog.i("handleAdminChat failed: " + e.getMessage());
		}
	}

	
	public String getLastTeamError() {
		return lastTeamError;
	}

	public long getLastMutedUntil() {
		return lastMutedUntil;
	}

	public void setLastTeamError(String lastTeamError) {
		this.lastTeamError = lastTeamError;
	}

	public HouseAd getLastHouseAd() {
		return lastHouseAd;
	}

	public void setLastHouseAd(HouseAd lastHouseAd) {
		this.lastHouseAd = lastHouseAd;
	}
	
	public String getLastSeasonError() {
		return lastSeasonError;
	}

	public void setLastSeasonError(String lastSeasonError) {
		this.lastSeasonError = lastSeasonError;
	}

	public TeamSeason getCurrentSeason() {
		return currentSeason;
	}

	public void setCurrentSeason(TeamSeason currentSeason) {
		this.currentSeason = currentSeason;
	}

	public String getLogonText() {
		return logonText;
	}

	public void setLogonText(String logonText) {
		this.logonText = logonText;
	}

	public Map<Long, Team> getTeams() {
		return teams;
	}

	public void setTeams(Map<Long, Team> teams) {
		this.teams = teams;
	}

	public String getLastErrorSource() {
		return lastErrorSource;
	}

	public void setLastErrorSource(String lastErrorSource) {
		this.lastErrorSource = lastErrorSource;
	}

	public String getGameCode() {
		return gameCode;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}

	public String getStatusMatchType() {
		return statusMatchType;
	}

	public void setStatusMatchType(String statusMatchType) {
		this.statusMatchType = statusMatchType;
	}

	public Map<Long, TeamGames> getTeamGames() {
		return teamGames;
	}

	public void setTeamGames(Map<Long, TeamGames> teamGames) {
		this.teamGames = teamGames;
	}
	/**
	 * Resets the caches tied to a signed-in user. The own user, userdat, tournaments, group
	 * conversations, the admin buffer, the team invite state, the listeners and the game action
	 * queue are kept.
	 */
	public void clearUser() {
        currentProfileInfoUser = null;
        onlineUsers = null;
        friendlist = null;
        ignorelist = null;
        offlineUsers = null;
        friendids = null;

        rankingLists = new HashMap<>();
        friendRankingLists = new HashMap<>();
        myRankingList = new HashMap<>();
        myRanks = new HashMap<>();
        myScores = new HashMap<>();
        myCreditHistory = null;
        lastChatHistory =  null;

        conversations =  null;
        gameConversation = null;
        lastConversationGotten = null;
        unreadMessages = 0;
        inboxUserToRefresh = null;
       
        yourUser = null;
        runningBummerl = null;
        
        currentGameStake = null;
        currentGameCardback = null;
        currentGameTournament = null;

        currentTeam = null;
        currentSeason = null;
        lastTeamError = null;
        lastSeasonError = null;
        
        lastFriendRequestUser = null;
        lastOffer = null;
        lastArchievement = null;
        lastWheelRedeemResult = null;
        
        autoOpenMessage = null;
        lastError = null;
        lastHouseAd = null;
        lastBummerlResult = null;
        
        mailStatus = null;
        passwordStatus = null;
        lastUploadedImage = null;
        tournamentRankHashMap = null;
        tournamentGameHashMap = null;
        tournamentDetailHashMap = null;

        currentTournament = null;
        teamGames = new HashMap<>();
        currentTeam = null;
        currentSeason = null;
        seasons = new HashMap<>();
        teams = new HashMap<>();
	}

	public int getConfirmLogonCount() {
		return confirmLogonCount;
	}

	public void setConfirmLogonCount(int confirmLogonCount) {
		this.confirmLogonCount = confirmLogonCount;
	}

	public String getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	public Integer getSurveyRewardCredits() {
		return surveyRewardCredits;
	}

	public void setSurveyRewardCredits(Integer surveyRewardCredits) {
		this.surveyRewardCredits = surveyRewardCredits;
	}

	public TeamSeason getSeasonById(Long id) {
		return this.seasons.get(id);
	}

	public String getMatchMessage() {
		return matchMessage;
	}
	public void setMatchMessage(String matchMessage) {
		this.matchMessage = matchMessage;
	}
	public List<Team> getSearchingTeams() {
		return searchingTeams;
	}

	/**
	 * Marks every seeker with that id as invited; an unknown id changes nothing.
	 */
	private void markSeekerInvited(long userId) {
		for (TeamSeeker ts : teamSeekers) {
			if (ts.getId() == userId) ts.setInvited(true);
		}
	}
	public List<TeamInvite> getMyTeamInvites() { return myTeamInvites; }
	public boolean isMyTeamInvitesKnown() { return myTeamInvitesKnown; }
	public List<TeamSeeker> getTeamSeekers() { return teamSeekers; }
	public boolean isLookingForTeam() { return lookingForTeam; }
	public String getLookingForTeamText() { return lookingForTeamText; }
	public boolean isHasRealTeam() { return hasRealTeam; }
	public int getTeamInvitesLeftToday() { return teamInvitesLeftToday; }
	public String getLastTeamListError() { return lastTeamListError; }
	public long getLastInviteAnswerTeam() { return lastInviteAnswerTeam; }
	public boolean isLastInviteAccepted() { return lastInviteAccepted; }
	/**
	 * Aktueller Status "Einladungen von allen Teams sperren". Bevorzugt der zuletzt vom
	 * Server gemeldete Wert; sonst greift das XMPPUser-Flag als Fallback.
	 */
	public boolean isTeamInvitesOff() {
		if (teamInvitesOff != null) return teamInvitesOff;
		XMPPUser me = getMyUser();
		return me != null && me.isTeamInvitesOff();
	}
	public void setSearchingTeams(List<Team> searchingTeams) {
		this.searchingTeams = searchingTeams;
	}

	public Map<Long, Team> getTopTeams() {
		return topTeams;
	}

	public void setTopTeams(Map<Long, Team> topTeams) {
		this.topTeams = topTeams;
	}
	public JSONArray getTeamHiscore() {
		return teamHiscore;
	}
	public void setTeamHiscore(JSONArray teamHiscore) {
		this.teamHiscore = teamHiscore;
	}

	public JSONObject getLinkWidgetData() {
		return linkWidgetData;
	}
	public void setLinkWidgetData(JSONObject linkWidgetData) {
		this.linkWidgetData = linkWidgetData;
	}
	
	// Image permission tracking for chat
	private Map<Long, Boolean> imagePermissions = new HashMap<>();
	
	/**
	 * Returns false when the id or myUser is missing. A cached entry wins, even an explicit false.
	 * Otherwise it returns true if the conversation holds an image message (non-empty url or
	 * positive width) whose forUser equals my own id and that is marked accepted. This result is
	 * not cached.
	 */
	public boolean isImagePermissionGranted(Long otherUserId) {
		if (otherUserId == null || myUser == null) return false;
		// First check cached permissions
		Boolean cached = imagePermissions.get(otherUserId);
		if (cached != null) return cached.booleanValue();
		
		// Check conversation for accepted image messages from other user
		UserConversation conversation = getConversation(otherUserId, false);
		if (conversation != null && conversation.getMessages() != null) {
			for (UserConversationMessage msg : conversation.getMessages()) {
				boolean isImgMsg =
					(msg.getImageUrl() != null && !msg.getImageUrl().isEmpty()) ||
					(msg.getImageWidth() != null && msg.getImageWidth() > 0);
				if (!isImgMsg) continue;
				// If message is from other user and was accepted
				boolean fromOther = msg.getForUser() != null && msg.getForUser().longValue() == myUser.getId();
				if (fromOther && msg.getImageAccepted() != null && msg.getImageAccepted()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void setImagePermission(Long otherUserId, boolean granted) {
		if (otherUserId == null) return;
		imagePermissions.put(otherUserId, granted);
	}
}

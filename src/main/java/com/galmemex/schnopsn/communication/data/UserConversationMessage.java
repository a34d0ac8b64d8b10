/*
 * Represents one message in a user conversation, parsed from JSON. It covers plain text, coupons,
 * friend requests, tournament results, tokens and image exchange. The constructor normalises some
 * fields as it reads them: a literal "null" token and empty image URLs become null, and
 * imageAccepted keeps null as a third state. isRedeem decides from the tournament id and the
 * coupon together.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class UserConversationMessage
{
	Long id;
	Long forUser;
	String text;
	long timestamp;
	boolean read;
	boolean autoOpen;
	String coupon;
	Long friendrequest;
	/**
	 * Not read from JSON; it starts false and only setTextExtendedForBubble changes it.
	 */
	boolean textExtendedForBubble;
	/**
	 * Values 1 to 4 for comparison with friendrequestStatus. That field is a Long, so comparing it
	 * with these ints needs unboxing.
	 */
	public static int FRIEND_INVITE_OPEN = 1;
	public static int FRIEND_INVITE_ACCEPTED = 2;
	public static int FRIEND_INVITE_DECLINED = 3;
	public static int FRIEND_INVITE_OUTDATED = 4;
	Long friendrequestStatus;
	Long tournamentID;
	Long tournamentResultID;
	String tournamentResultName;
	Long tournamentParticipants;
	Long tournamentRank;
	String token;
	
	// Picture exchange fields
	String imageUrl;           // URL for full-size image
	String imageThumbnailUrl;  // URL for thumbnail
	Long imageWidth;           // Image width in pixels
	Long imageHeight;          // Image height in pixels
	Boolean imageAccepted;     // null=pending, true=accepted, false=declined
	
	boolean isInfoMessage = false; // True for info messages in user conversations
	boolean deleted = false;       // True if message was deleted
	
	String action;

	/**
	 * Leaves every object field null. Getters such as getImageWidth then return null, and isRedeem
	 * would unbox a null tournamentID, so values must be set before use.
	 */
	public UserConversationMessage()
	{
	}

	public UserConversationMessage(JSONObject jObject)
	{
		this.id = jObject.optLong("id");
		this.text = jObject.optString("text");
		this.timestamp = jObject.optLong("timestamp");
		this.read = jObject.optBoolean("read");
		this.autoOpen = jObject.optBoolean("autoOpen");
		this.forUser = jObject.optLong("forUser");
		this.coupon = jObject.optString("coupon");
		this.action = jObject.optString("action");
		this.friendrequest = jObject.optLong("friendrequest");
		this.friendrequestStatus = jObject.optLong("friendrequestStatus");
		this.tournamentID = jObject.optLong("tournamentID");
		this.tournamentResultID = jObject.optLong("tournamentResultID");
		this.tournamentResultName = jObject.optString("tournamentResultName");
		this.tournamentParticipants = jObject.optLong("tournamentParticipants");
		this.tournamentRank = jObject.optLong("tournamentRank");
		this.token = jObject.optString("token");
		// The literal text "null" is treated the same as no token and leaves token null.
		if (this.token != null && this.token.equals("null"))
			this.token = null;
		
		// Parse picture exchange fields
		this.imageUrl = jObject.optString("imageUrl");
		// Empty URLs become null, so a single null check tells whether an image or thumbnail is
		// present.
		if (this.imageUrl != null && this.imageUrl.isEmpty())
			this.imageUrl = null;
		this.imageThumbnailUrl = jObject.optString("imageThumbnailUrl");
		if (this.imageThumbnailUrl != null && this.imageThumbnailUrl.isEmpty())
			this.imageThumbnailUrl = null;
		this.imageWidth = jObject.optLong("imageWidth");
		this.imageHeight = jObject.optLong("imageHeight");
		
		// Set only when the key holds a real value. A missing key and a JSON null both leave the
		// pending state null.
		if (jObject.has("imageAccepted") && !jObject.isNull("imageAccepted"))
			this.imageAccepted = jObject.optBoolean("imageAccepted");
		
		this.isInfoMessage = jObject.optBoolean("isInfoMessage", false);
		// Both flags default to false when the keys are absent.
		this.deleted = jObject.optBoolean("deleted", false);
		
		// Debug log for image messages
		if (this.imageUrl != null || this.imageWidth > 0 || this.imageHeight > 0 || this.imageAccepted != null)
		{
			SchnopsnLog.v("UserConversationMessage: Parsed image message - id=" + this.id + 
					", imageUrl=" + this.imageUrl + ", thumbUrl=" + this.imageThumbnailUrl + 
					", width=" + this.imageWidth + ", height=" + this.imageHeight + 
					", accepted=" + this.imageAccepted + ", text='" + this.text + "'");
		}
	}

	public Long getId()
	{
	return id;
	}

	public void setId(Long id)
	{
	this.id = id;
	}

	public Long getForUser()
	{
	return forUser;
	}

	public void setForUser(Long forUser)
	{
	this.forUser = forUser;
	}

	public String getText()
	{
	return text;
	}

	public void setText(String text)
	{
	this.text = text;
	}

	public String getAction()
	{
	return action;
	}

	/**
	 * Unlike the other numeric fields this one is a primitive, so after the empty constructor it
	 * is 0 rather than null.
	 */
	public long getTimestamp()
	{
	return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
	this.timestamp = timestamp;
	}

	public boolean isRead()
	{
	return read;
	}

	public void setRead(boolean read)
	{
	this.read = read;
	}

	public boolean isAutoOpen()
	{
	return autoOpen;
	}

	public void setAutoOpen(boolean autoOpen)
	{
	this.autoOpen = autoOpen;
	}

	public String getCoupon()
	{
	return coupon;
	}

	public void setCoupon(String coupon)
	{
	this.coupon = coupon;
	}

	public Long getFriendrequest()
	{
	return friendrequest;
	}

	public void setFriendrequest(Long friendrequest)
	{
	this.friendrequest = friendrequest;
	}

	public Long getTournamentID()
	{
	return tournamentID;
	}

	public void setTournamentID(Long tournamentID)
	{
	this.tournamentID = tournamentID;
	}

	public Long getTournamentResultID()
	{
	return tournamentResultID;
	}

	public void setTournamentResultID(Long tournamentResultID)
	{
	this.tournamentResultID = tournamentResultID;
	}

	public String getTournamentResultName()
	{
	return tournamentResultName;
	}

	public void setTournamentResultName(String tournamentResultName)
	{
	this.tournamentResultName = tournamentResultName;
	}

	public Long getTournamentParticipants()
	{
	return tournamentParticipants;
	}

	public void setTournamentParticipants(Long tournamentParticipants)
	{
	this.tournamentParticipants = tournamentParticipants;
	}

	public Long getTournamentRank()
	{
	return tournamentRank;
	}

	public void setTournamentRank(Long tournamentRank)
	{
	this.tournamentRank = tournamentRank;
	}

	public String getToken()
	{
	return token;
	}

	public void setToken(String token)
	{
	this.token = token;
	}

	public Long getFriendrequestStatus()
	{
		return friendrequestStatus;
	}

	public void setFriendrequestStatus(Long friendrequestStatus)
	{
		this.friendrequestStatus = friendrequestStatus;
	}

	public boolean isRedeem()
	{
		// Unboxes tournamentID, which must be non-null. Any positive tournament id returns true
		// before the coupon is looked at.
		if (tournamentID > 0)
			return true;
		// A coupon needs at least two characters: "AB" counts, while "A", an empty string or a
		// null coupon gives false.
		return coupon != null && coupon.length() > 1;
	}


	public boolean isTextExtendedForBubble()
	{
		return textExtendedForBubble;
	}

	public void setTextExtendedForBubble(boolean textExtendedForBubble)
	{
		this.textExtendedForBubble = textExtendedForBubble;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public String getImageThumbnailUrl()
	{
		return imageThumbnailUrl;
	}

	public void setImageThumbnailUrl(String imageThumbnailUrl)
	{
		this.imageThumbnailUrl = imageThumbnailUrl;
	}

	public Long getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth(Long imageWidth)
	{
		this.imageWidth = imageWidth;
	}

	public Long getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight(Long imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	public Boolean getImageAccepted()
	{
		return imageAccepted;
	}

	public void setImageAccepted(Boolean imageAccepted)
	{
		this.imageAccepted = imageAccepted;
	}

	public boolean isInfoMessage()
	{
		return isInfoMessage;
	}

	public void setInfoMessage(boolean isInfoMessage)
	{
		this.isInfoMessage = isInfoMessage;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}
	
	
	

}

/*
 * Builds achievement records from JSON and keeps them in one static registry keyed by type code,
 * "x" and level; for example, CREDIT level 3 has the key "1x3". archievementFromJSON is the only
 * code that writes to the registry. getNextLevels reads it, so it finds only levels already loaded
 * that way. Type strings are mapped to int codes, and these codes pick the image path and the
 * share-text translation key.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMPPArchievement {

	/**
	 * Shared by every instance. Constructing an achievement directly does not register it.
	 */
	static Map<String, XMPPArchievement> archs = new HashMap<String, XMPPArchievement>();
	int level;
	String heading;
	String subheading;
	int bonus;
	List<String> nextLevelsKeys = new ArrayList<String>();

	/**
	 * A cached entry is returned only when its bonus is above 0. Otherwise a new object is built
	 * from this JSON and replaces the cached one, so an ELO level 2 entry with bonus 0 is rebuilt
	 * on every call.
	 */
	public static XMPPArchievement archievementFromJSON(JSONObject ob) {
		int level = ob.optInt("level");
		// A missing or unknown type becomes ELO, so its key falls in with the ELO keys.
		int type = convertToIntType(ob.optString("type"));
		String key = type+"x"+level;
		if (archs.get(key) != null) {
			XMPPArchievement a = archs.get(key);
			if (a.getBonus() > 0)
				return a;
		}
		XMPPArchievement a = new XMPPArchievement(ob);
		archs.put(key, a);
		return a;
	}

	public XMPPArchievement(JSONObject jObject) {
		level	  = jObject.optInt("level");
		type = convertToIntType(jObject.optString("type"));
		target = jObject.optInt("target");
		bonus 	  = jObject.optInt("bonus");
		heading = jObject.optString("heading", "");
		subheading = jObject.optString("subheading", "");
	}

	int type;
	int target;

	public static int ELO = 0;
	public static int CREDIT = 1;
	public static int TOURNAMENT = 2;
	public static int WON = 3;

	public int getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getSubheading() {
		return subheading;
	}

	public void setSubheading(String subheading) {
		this.subheading = subheading;
	}

	public int getBonus() {
		return bonus;
	}

	public List<XMPPArchievement> getNextLevels() {
		List<XMPPArchievement> ret = new ArrayList<XMPPArchievement>();
		// Scans up to ten levels above this one and skips gaps. At level 2, with levels 3 and 5
		// loaded, it returns [3, 5] in that order.
		for (int i=1; i<=10; i++) {
			String key = type+"x"+(level+i);
			if (archs.get(key) != null) {
				ret.add(archs.get(key));
			}
		}
		return ret;
	}

	/**
	 * Returns ELO for null and for any unrecognised string, and logs the unrecognised case.
	 */
	public static int convertToIntType(String type) {
		if(type == null)
			return ELO;
		if (type.equals("ELO"))
			return ELO;
		if (type.equals("CREDIT"))
			return CREDIT;
		if (type.equals("TOURN"))
			return TOURNAMENT;
		if (type.equals("WON"))
			return WON;
		SchnopsnLog.iStrange("type not found " + type);
		return ELO;
	}

	/**
	 * Uses the same strings that convertToIntType accepts, so known codes round-trip. Any other
	 * int maps to "ELO".
	 */
	public static String convertFromIntType(int type) {
		if (type == ELO)
			return "ELO";
		if (type == CREDIT)
			return "CREDIT";
		if (type == TOURNAMENT)
			return "TOURN";
		if (type == WON)
			return "WON";
		return "ELO";
	}

	/**
	 * Appends a type word and then "_level.jpg", so CREDIT level 3 ends in "credit_3.jpg".
	 */
	public String getImageUrl() {

		String url = "https://cardgame.example/app/img/fblevels/";
		
		if (type == ELO)
			url += "elo";
		if (type == CREDIT)
			url += "credit";
		if (type == TOURNAMENT)
			url += "tournament";
		if (type == WON)
			url += "won";
		
		url += "_"+level+".jpg";
		
		return url;
	}
	
	/**
	 * Builds the translation key from the type, for example "achievementTypeTourn". That
	 * translated label and the level are then passed into the "achievementShareBody" text.
	 */
	public String getShareText() {
		
		String key = "achievementType";
		if (type == ELO)
			key += "Elo";
		if (type == CREDIT)
			key += "Credit";
		if (type == TOURNAMENT)
			key += "Tourn";
		if (type == WON)
			key += "Won";
		
		return TranslationManager.translate("achievementShareBody", TranslationManager.translate(key), level);
	}

	/**
	 * Uses the same format as the registry keys, so it can be used to look this entry up there.
	 */
	public String getKey() {
		return type+"x"+level;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}
}

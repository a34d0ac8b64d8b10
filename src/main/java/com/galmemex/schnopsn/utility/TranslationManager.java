/*
 * Resolves display strings from "key=value" files under lang/. It loads one primary map for the
 * chosen language and a second map for English as the fallback. Creating the instance loads both
 * files, primary first. A lookup tries the primary map, then the English map, then returns the key
 * wrapped as "##key##". The formatting overload turns iOS-style placeholders into %s before it
 * calls String.format.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.HashMap;
import java.util.Map;

public class TranslationManager {

	/**
	 * Keys from the language chosen by getLanguage. A lookup that misses here is logged before the
	 * fallback map is tried.
	 */
	private final Map<String, String> entries;
	private final Map<String, String> fallbackEntries;
	private String currentLanguage;
	
    private static TranslationManager instance;
    
    public static TranslationManager getInstance() {
        if (instance == null) {
            instance = new TranslationManager();
        }
        return instance;
    }
    
    /**
     * The order of priority is the debug override, then the language stored in settings, then a
     * substring match on the phone language. For example, "de_AT" contains "de" and gives "de". A
     * phone language with no listed code gives "en".
     */
    public static String getLanguage() {
    	
    	if (SchnopsnDebug.language != null) {
    		return SchnopsnDebug.language;
    	}
    	if (SchnopsnSettingsData.TEST_LANGUAGE != null) {
    	}

    	if (SchnopsnSettingsData.getInstance().getSettingsLanguage() != null) {
    		return SchnopsnSettingsData.getInstance().getSettingsLanguage();
    	}
        String ret = "en";
        String lang = SchnopsnSettingsData.getInstance().getPhoneLanguage();
        if (lang.toLowerCase().contains("de")) {
            ret = "de";
        } else if (lang.toLowerCase().contains("sl")) {
            ret = "sl";
        } else if (lang.toLowerCase().contains("hu")) {
            ret = "hu";
        } else if (lang.toLowerCase().contains("hr")) {
            ret = "hr";
        } else if (lang.toLowerCase().contains("ro")) {
            ret = "ro";
        } else if (lang.toLowerCase().contains("sk")) {
            ret = "sk";
        }
        return ret;
    }
    
    /**
     * Calling init again reloads both maps from disk. This picks up a changed language setting.
     */
    public void init() {
    	readFile(getLanguage(), false);
    	readFile("en", true);
    }
    
    public TranslationManager() {
        this.entries = new HashMap<String, String>();
        this.fallbackEntries = new HashMap<String, String>();
        init();
    }
	
    public void readFile(String lang, boolean bFallback) {
    	String text = null;
    	if (bFallback) {
    		fallbackEntries.clear();
    	} else {
        	entries.clear();
        	currentLanguage = lang;
    	}
    	FileHandle handle = Gdx.files.internal("lang/" + lang + ".lang");
		text = handle.readString();
		String[] wordsArray = text.split("\\r?\\n");
		for (String word : wordsArray) {
			if (!word.startsWith("#")) {
				String[] parts = word.split("=");
				// Only lines with exactly one "=" and a non-empty value are kept. "a=b=c" splits
				// into three parts and is skipped. "a=" splits into one part, because split drops
				// trailing empty strings, and is also skipped.
				if (parts.length == 2) {
					if (bFallback) {
						fallbackEntries.put(parts[0], parts[1]);
					} else {
						entries.put(parts[0], parts[1]);
					}
				}
			}
		}
	}
    
    public static String translate(String key) {
    	return getInstance().getLangString(key);
    }
    
    private String getLangString(String key) {
    	
    	String ret = entries.get(key);
    	if (ret == null) {
    		SchnopsnLog.v("NOTEXTFOUND for " + key + " and " + currentLanguage);
    		ret = fallbackEntries.get(key);
    	}
    	if (ret == null) {
			// A missing key shows as "##key##" rather than null, so the caller still gets a string
			// to display.
			ret = "##" + key + "##";
    	}
    	return ret;
    }
    
    /**
     * Converts the iOS-style placeholders used in the lang entries
     * (%@, %ld, %d) to %s before formatting with java.util.Formatter.
     */
    public static String translate(String key, Object... args) {
    	String in = getInstance().getLangString(key);
		try {
			if (in == null) {
				return in;
			}
			// For example, "%d of %@" becomes "%s of %s", and a positional "%1$@" becomes "%1$s"
			// through the "$@" replacement below.
			String s = in.replace("%@", "%s");
			s = s.replace("$@", "$s");
			s = s.replace("%ld", "%s");
			s = s.replace("%d", "%s");
			s = s.replace("$ld", "$s");
			return String.format(s, args);
		} catch (Exception ex) {
			// If formatting throws, for example on a bad conversion, the unformatted string is
			// returned.
			return in;
		}
    }
}

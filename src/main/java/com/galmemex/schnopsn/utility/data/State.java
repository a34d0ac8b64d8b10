/*
 * Supplies region (state) dropdown entries and badge image paths for a selected country. Austria
 * uses short codes such as B or NOE, whose names come from TranslationManager. DE, HU, HR and SI
 * use static {code, name} tables with fixed, untranslated names. regionTable picks a table by
 * country code, and hasRegions, isRegionOf, badgePath, fromName(name, country) and
 * getStateList(country) branch on its result; other countries fall back to the Austrian behaviour.
 * getStateName picks the scheme from whether the code contains a hyphen. Instances are never
 * cached.
 */
package com.galmemex.schnopsn.utility.data;

import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class State extends DropdownItem {

    // Region tables: {code, name}.
    private static final String[][] REGIONS_DE = {
            {"DE-BW", "Baden-Württemberg"}, {"DE-BY", "Bayern"}, {"DE-BE", "Berlin"}, {"DE-BB", "Brandenburg"},
            {"DE-HB", "Bremen"}, {"DE-HH", "Hamburg"}, {"DE-HE", "Hessen"}, {"DE-MV", "Mecklenburg-Vorpommern"},
            {"DE-NI", "Niedersachsen"}, {"DE-NW", "Nordrhein-Westfalen"}, {"DE-RP", "Rheinland-Pfalz"},
            {"DE-SL", "Saarland"}, {"DE-SN", "Sachsen"}, {"DE-ST", "Sachsen-Anhalt"}, {"DE-SH", "Schleswig-Holstein"},
            {"DE-TH", "Thüringen"}};

    private static final String[][] REGIONS_HU = {
            {"HU-BK", "Bács-Kiskun"}, {"HU-BA", "Baranya"}, {"HU-BE", "Békés"}, {"HU-BZ", "Borsod-Abaúj-Zemplén"},
            {"HU-BU", "Budapest"}, {"HU-CS", "Csongrád-Csanád"}, {"HU-FE", "Fejér"}, {"HU-GS", "Győr-Moson-Sopron"},
            {"HU-HB", "Hajdú-Bihar"}, {"HU-HE", "Heves"}, {"HU-JN", "Jász-Nagykun-Szolnok"},
            {"HU-KE", "Komárom-Esztergom"}, {"HU-NO", "Nógrád"}, {"HU-PE", "Pest"}, {"HU-SO", "Somogy"},
            {"HU-SZ", "Szabolcs-Szatmár-Bereg"}, {"HU-TO", "Tolna"}, {"HU-VA", "Vas"}, {"HU-VE", "Veszprém"},
            {"HU-ZA", "Zala"}};

    private static final String[][] REGIONS_HR = {
            {"HR-07", "Bjelovarsko-bilogorska"}, {"HR-12", "Brodsko-posavska"}, {"HR-19", "Dubrovačko-neretvanska"},
            {"HR-21", "Grad Zagreb"}, {"HR-18", "Istarska"}, {"HR-04", "Karlovačka"},
            {"HR-06", "Koprivničko-križevačka"}, {"HR-02", "Krapinsko-zagorska"}, {"HR-09", "Ličko-senjska"},
            {"HR-20", "Međimurska"}, {"HR-14", "Osječko-baranjska"}, {"HR-11", "Požeško-slavonska"},
            {"HR-08", "Primorsko-goranska"}, {"HR-03", "Sisačko-moslavačka"}, {"HR-17", "Splitsko-dalmatinska"},
            {"HR-15", "Šibensko-kninska"}, {"HR-05", "Varaždinska"}, {"HR-10", "Virovitičko-podravska"},
            {"HR-16", "Vukovarsko-srijemska"}, {"HR-13", "Zadarska"}, {"HR-01", "Zagrebačka"}};

    private static final String[][] REGIONS_SI = {
            {"SI-DOL", "Dolenjska"}, {"SI-GOR", "Gorenjska"}, {"SI-KOR", "Koroška"}, {"SI-NOT", "Notranjska"},
            {"SI-PRE", "Prekmurje"}, {"SI-PRI", "Primorska"}, {"SI-STA", "Štajerska"}};

    /**
     * These are the same nine codes that getStateName and getStateList handle, and isRegionOf
     * checks Austrian codes only against this array.
     */
    private static final String[] AUSTRIA_CODES = {"B", "K", "NOE", "OOE", "SB", "ST", "T", "W", "V"};

    /**
     * Matching ignores case; AT, null and every other country get null, which sends callers to the
     * Austrian branches.
     */
    private static String[][] regionTable(String country) {
        if (country == null) return null;
        if (country.equalsIgnoreCase("DE")) return REGIONS_DE;
        if (country.equalsIgnoreCase("HU")) return REGIONS_HU;
        if (country.equalsIgnoreCase("HR")) return REGIONS_HR;
        if (country.equalsIgnoreCase("SI")) return REGIONS_SI;
        return null;
    }

    private static boolean isAustriaCode(String country) {
        return country != null && country.equalsIgnoreCase("AT");
    }

    /** Whether a region dropdown / autoselection applies for this country. */
    public static boolean hasRegions(String country) {
        return isAustriaCode(country) || regionTable(country) != null;
    }

    /** Whether {@code code} is a region of {@code country} presentable as a badge. */
    public static boolean isRegionOf(String country, String code) {
        // Austrian codes are matched without their country prefix, while table codes must carry
        // it. For example, ("at", "noe") is true, ("DE", "de-by") is true and ("DE", "B") is
        // false.
        if (code == null || code.length() == 0) return false;
        if (isAustriaCode(country)) {
            for (String c : AUSTRIA_CODES) if (c.equalsIgnoreCase(code)) return true;
            return false;
        }
        String[][] table = regionTable(country);
        if (table == null) return false;
        for (String[] r : table) if (r[0].equalsIgnoreCase(code)) return true;
        return false;
    }

    /**
     * Badge PNG path (no extension) for a region code of a country,
     * or null if the code is no region of that country.
     */
    public static String badgePath(String country, String code) {
        // For example, ("AT", "NOE") gives "png/ui/badge/flags/noe" and ("DE", "DE-BY") gives
        // "png/ui/badge/regions/de_by"; lower-casing and turning the hyphen into an underscore
        // form the file name.
        if (!isRegionOf(country, code)) return null;
        if (isAustriaCode(country)) {
            return "png/ui/badge/flags/" + code.toLowerCase();
        }
        return "png/ui/badge/regions/" + code.toLowerCase().replace('-', '_');
    }

    public State(String code, String name) {
		super(code, name);
	}

	public String getName() {
		return mValue;
	}

	@Override
	public String getCode() {
		return mCode;
	}

	/**
	 * The code is kept as given; an unknown code still yields a State with the STATE_NONE text as
	 * its name.
	 */
	public static State fromCode(String code) {
		String name = getStateName(code);
		return new State(code, name);
	}

	/**
	 * Recognizes only Austrian names, translating each key again for every comparison. A null or
	 * unmatched name gives code "" and keeps the input, which may be null, as the name.
	 */
	public static State fromName(String name) {
		String code = "";

		if (name != null) {
			if (name.equalsIgnoreCase(TranslationManager.translate("STATE_BURGENLAND"))) {
				code = "B";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_CARINTHIA"))) {
				code = "K";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_LOWER_AT"))) {
				code = "NOE";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_UPPER_AT"))) {
				code = "OOE";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_SALZBURG"))) {
				code = "SB";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_STYRIA"))) {
				code = "ST";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_TYROL"))) {
				code = "T";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_VIENNA"))) {
				code = "W";
			} else 	if (name.equalsIgnoreCase(TranslationManager.translate("STATE_VORARLBERG"))) {
				code = "V";
			}
		}
		return new State(code, name);
	}

	public static String getStateName(String code) {
		// Computed up front so that every unmatched path, including an unknown hyphenated code,
		// returns the none-text.
		String name = TranslationManager.translate("STATE_NONE");

		// Prefix-structured data keys ("DE-BY", "HU-FE", ...) resolve via the
		// per-country table; Austrian keys ("B", "NOE", ...) reach the checks below.
		if (code != null && code.indexOf('-') > 0) {
			// The part before the first hyphen selects the table: "DE-BY" gives "DE", then
			// REGIONS_DE, then "Bayern". Because the check requires the hyphen at index above 0, a
			// leading hyphen skips this branch.
			String[][] table = regionTable(code.substring(0, code.indexOf('-')));
			if (table != null) {
				for (String[] r : table) {
					if (r[0].equalsIgnoreCase(code)) return r[1];
				}
			}
			return name;
		}

		// Unlike table codes, these comparisons are case-sensitive, so "noe" gets the none-text.
		if (code != null) {
			if (code.equals("B")) {
				name = TranslationManager.translate("STATE_BURGENLAND");
			} else if (code.equals("K")) {
				name = TranslationManager.translate("STATE_CARINTHIA");
			} else if (code.equals("NOE")) {
				name = TranslationManager.translate("STATE_LOWER_AT");
			} else if (code.equals("OOE")) {
				name = TranslationManager.translate("STATE_UPPER_AT");
			} else if (code.equals("SB")) {
				name = TranslationManager.translate("STATE_SALZBURG");
			} else if (code.equals("ST")) {
				name = TranslationManager.translate("STATE_STYRIA");
			} else if (code.equals("T")) {
				name = TranslationManager.translate("STATE_TYROL");
			} else if (code.equals("W")) {
				name = TranslationManager.translate("STATE_VIENNA");
			} else if (code.equals("V")) {
				name = TranslationManager.translate("STATE_VORARLBERG");
			}
		}
		return name;
	}

	/**
	 * State lookup in the context of a country. For a country with a region table
	 * the code is resolved by name within that table; everything else behaves
	 * like {@link #fromName(String)}.
	 */
	public static State fromName(String name, String country) {
		// For a country with a table, names are compared with the fixed table names, not
		// translations, and a match takes the table's spelling: ("bayern", "DE") gives code DE-BY
		// with name Bayern.
		String[][] table = regionTable(country);
		if (table == null) return fromName(name);
		if (name != null) {
			for (String[] r : table) {
				if (r[1].equalsIgnoreCase(name)) return new State(r[0], r[1]);
			}
		}
		return new State("", name);
	}
	
	/**
	 * State list limited to the selected country's regions (empty-code entry
	 * added). No-region countries keep the fixed Austrian list.
	 */
	public static List<DropdownItem> getStateList(String country) {
		// Table order is kept unsorted, after the empty-code entry; AT, null or a country such as
		// US gets the sorted Austrian list.
		String[][] table = regionTable(country);
		if (table == null) return getStateList();
		List<DropdownItem> l = new ArrayList<>();
		l.add(fromCode(""));
		for (String[] r : table) l.add(new State(r[0], r[1]));
		return l;
	}

	/** Default (empty) selection for {@link #getStateList(String)}. */
	public static DropdownItem getDefaultSelectedState(String country) {
		// Countries with a table default to the empty entry; all others default to Burgenland
		// through the no-argument overload.
		return regionTable(country) != null ? fromCode("") : getDefaultSelectedState();
	}

	/**
	 * Sorts the nine Austrian states by translated name, using case-sensitive code-unit order,
	 * then places the empty-code entry first, giving 10 entries.
	 */
	public static List<DropdownItem> getStateList() {
		List<DropdownItem> l = new ArrayList<>();
		l.add(fromCode("B"));
		l.add(fromCode("K"));
		l.add(fromCode("NOE"));
		l.add(fromCode("OOE"));
		l.add(fromCode("SB"));
		l.add(fromCode("ST"));
		l.add(fromCode("T"));
		l.add(fromCode("W"));
		l.add(fromCode("V"));

		// sort list by name
		try {
			Collections.sort(l, new Comparator<DropdownItem>() {
				@Override
				public int compare(DropdownItem u1, DropdownItem u2) {
					return u1.getValue().compareTo(u2.getValue());
				}
			});
		} catch (IllegalArgumentException e) {
			SchnopsnLog.e("Error sort in util.State", e);
		}

		// add special elements, kept out of the sorted order
        List<DropdownItem> result = new ArrayList<>();
        result.add(fromCode(""));
        result.addAll(l);
        return result;
	}

	public static DropdownItem getDefaultSelectedState() {
		// Returns a new instance on every call, since State keeps no cache.
		return fromCode("B");
	}
		
}

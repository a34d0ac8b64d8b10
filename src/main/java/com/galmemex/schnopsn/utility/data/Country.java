/*
 * Maps country codes to localized display names and builds the Country entries for a dropdown.
 * fromCode normalizes a code against validCountryCodes. It then returns a cached instance, or
 * creates one whose name comes from getCountryName through TranslationManager. fromName works the
 * other way: it translates every key and compares case-insensitively, and it never touches the
 * cache. getCountryList puts the named countries in order by translated name, between the
 * empty-code entry and AT at the top and OTHERS at the bottom. A cached entry keeps the name that
 * was translated when it was created, until clearCache empties the cache.
 */
package com.galmemex.schnopsn.utility.data;

import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Country extends DropdownItem {

    /**
     * Keyed by the normalized code, so fromCode("at") and fromCode("AT") return the same instance;
     * unknown codes all share the entry stored under "".
     */
    private static final HashMap<String, Country> countryCache = new HashMap<>();
    /**
     * Includes "OTHERS" and the empty code, so both normalize to themselves; anything else not
     * listed here normalizes to "".
     */
    private static final Set<String> validCountryCodes = new HashSet<>(); // all valid country codes
    /**
     * Its keys are exactly the codes in validCountryCodes, so every normalized non-null code has a
     * translation key, and fromName can search all of them, including OTHERS and the empty code.
     */
    private static final HashMap<String, String> codeToTranslationKey = new HashMap<>(); // country code to translation key

    static {
        // Initialize valid country codes
        validCountryCodes.add("AT");
        validCountryCodes.add("BA");
        validCountryCodes.add("BG");
        validCountryCodes.add("CA");
        validCountryCodes.add("HR");
        validCountryCodes.add("CZ");
        validCountryCodes.add("DE");
        validCountryCodes.add("HU");
        validCountryCodes.add("IT");
        validCountryCodes.add("RO");
        validCountryCodes.add("RU");
        validCountryCodes.add("RS");
        validCountryCodes.add("SK");
        validCountryCodes.add("SI");
        validCountryCodes.add("ES");
        validCountryCodes.add("CH");
        validCountryCodes.add("TR");
        validCountryCodes.add("GB");
        validCountryCodes.add("US");
        validCountryCodes.add("AU");
        validCountryCodes.add("NZ");
        validCountryCodes.add("IE");
        validCountryCodes.add("BE");
        validCountryCodes.add("ZA");
        validCountryCodes.add("NO");
        validCountryCodes.add("LI");
        validCountryCodes.add("BR");
        validCountryCodes.add("CN");
        validCountryCodes.add("CO");
        validCountryCodes.add("EG");
        validCountryCodes.add("FR");
        validCountryCodes.add("GR");
        validCountryCodes.add("IS");
        validCountryCodes.add("NL");
        validCountryCodes.add("PL");
        validCountryCodes.add("SE");
        validCountryCodes.add("TH");
        validCountryCodes.add("UA");
        validCountryCodes.add("OTHERS");
        validCountryCodes.add("");

        // Initialize country code to translation key mappings
        codeToTranslationKey.put("AT", "COUNTRY_AUSTRIA");
        codeToTranslationKey.put("BA", "COUNTRY_BOSNIA");
        codeToTranslationKey.put("BG", "COUNTRY_BULGARIA");
        codeToTranslationKey.put("CA", "COUNTRY_CANADA");
        codeToTranslationKey.put("HR", "COUNTRY_CROATIA");
        codeToTranslationKey.put("CZ", "COUNTRY_CZECHREP");
        codeToTranslationKey.put("DE", "COUNTRY_GERMANY");
        codeToTranslationKey.put("HU", "COUNTRY_HUNGARY");
        codeToTranslationKey.put("IT", "COUNTRY_ITALY");
        codeToTranslationKey.put("RO", "COUNTRY_ROMANIA");
        codeToTranslationKey.put("RU", "COUNTRY_RUSSIA");
        codeToTranslationKey.put("RS", "COUNTRY_SERBIA");
        codeToTranslationKey.put("SK", "COUNTRY_SLOVAKIA");
        codeToTranslationKey.put("SI", "COUNTRY_SLOVENIA");
        codeToTranslationKey.put("ES", "COUNTRY_SPAIN");
        codeToTranslationKey.put("CH", "COUNTRY_SWITZERLAND");
        codeToTranslationKey.put("TR", "COUNTRY_TURKEY");
        codeToTranslationKey.put("GB", "COUNTRY_UK");
        codeToTranslationKey.put("US", "COUNTRY_US");
        codeToTranslationKey.put("AU", "COUNTRY_AUSTRALIA");
        codeToTranslationKey.put("NZ", "COUNTRY_NEWZEALAND");
        codeToTranslationKey.put("IE", "COUNTRY_IRELAND");
        codeToTranslationKey.put("BE", "COUNTRY_BELGIUM");
        codeToTranslationKey.put("ZA", "COUNTRY_SOUTHAFRICA");
        codeToTranslationKey.put("NO", "COUNTRY_NORWAY");
        codeToTranslationKey.put("LI", "COUNTRY_LIECHTENSTEIN");
        codeToTranslationKey.put("BR", "COUNTRY_BRAZIL");
        codeToTranslationKey.put("CN", "COUNTRY_CHINA");
        codeToTranslationKey.put("CO", "COUNTRY_COLOMBIA");
        codeToTranslationKey.put("EG", "COUNTRY_EGYPT");
        codeToTranslationKey.put("FR", "COUNTRY_FRANCE");
        codeToTranslationKey.put("GR", "COUNTRY_GREECE");
        codeToTranslationKey.put("IS", "COUNTRY_ICELAND");
        codeToTranslationKey.put("NL", "COUNTRY_NETHERLANDS");
        codeToTranslationKey.put("PL", "COUNTRY_POLAND");
        codeToTranslationKey.put("SE", "COUNTRY_SWEDEN");
        codeToTranslationKey.put("TH", "COUNTRY_THAILAND");
        codeToTranslationKey.put("UA", "COUNTRY_UKRAINE");
        codeToTranslationKey.put("OTHERS", "COUNTRY_OTHERS");
        codeToTranslationKey.put("", "COUNTRY_NONE");
    }

    public Country(String code, String name) {
        super(code, name);
    }

	/**
	 * The display name is held in the inherited value field, which getCountryList sorts on.
	 */
	public String getName() {
		return mValue;
	}

	@Override
	public String getCode() {
		return mCode;
	}

	/**
	 * Builds a fresh mutable list of 38 codes on each call, in fixed order, with AT included and
	 * OTHERS and the empty code left out.
	 */
	public static List<String> getAvailableCountries() {
		List<String> list = new ArrayList<String>();
		list.add("AT");
		list.add("BA");
		list.add("BG");
		list.add("CA");
		list.add("HR");
		list.add("CZ");
		list.add("DE");
		list.add("HU");
		list.add("IT");
		list.add("RO");
		list.add("RU");
		list.add("RS");
		list.add("SK");
		list.add("SI");
		list.add("ES");
		list.add("CH");
		list.add("TR");
		list.add("GB");
		list.add("US");
		list.add("AU");
		list.add("NZ");
		list.add("IE");
		list.add("BE");
		list.add("ZA");
		list.add("NO");
		list.add("LI");
		list.add("BR");
		list.add("CN");
		list.add("CO");
		list.add("EG");
		list.add("FR");
		list.add("GR");
		list.add("IS");
		list.add("NL");
		list.add("PL");
		list.add("SE");
		list.add("TH");
		list.add("UA");

		return list;
	}

	/**
	 * Normalizing first keeps cache keys consistent. For example, "de" becomes "DE" and is named
	 * from COUNTRY_GERMANY, while "xx" becomes "" and shares the COUNTRY_NONE entry. A null code
	 * stays null, gets the name "" from getCountryName, and is cached under the null key.
	 */
	public static Country fromCode(String code) {
		code = getCountryCodeFromCode(code);
		Country cachedCountry = countryCache.get(code);
		if (cachedCountry != null) {
			return cachedCountry;
		}
		String name = getCountryName(code);
		Country country = new Country(code, name);
		countryCache.put(code, country);
		return country;
	}

	/**
	 * Later fromCode calls rebuild entries and translate them again; instances already handed out
	 * keep their old names.
	 */
	public static void clearCache() {
		countryCache.clear();
	}

	/**
	 * Returns an uncached instance that keeps the caller's spelling as its name, not the
	 * translated one. Because the empty code maps to COUNTRY_NONE, the translated none-text
	 * resolves to code "". HashMap iteration order is unspecified, so if two keys translate to the
	 * same text, either may match. Null or unmatched input gives code "".
	 */
	public static Country fromName(String name) {
		if (name == null) {
			return new Country("", name);
		}

		String nameLower = name.toLowerCase();
		// Check all country codes and their translations
		for (Map.Entry<String, String> entry : codeToTranslationKey.entrySet()) {
			String translatedName = TranslationManager.translate(entry.getValue());
			if (translatedName.toLowerCase().equals(nameLower)) {
				return new Country(entry.getKey(), name);
			}
		}
		return new Country("", name);
	}

	/**
	 * Compares names, not codes, so a Country from fromName counts as Austria when its typed name
	 * equals the translated AT name, ignoring case.
	 */
	public static boolean isAustria(Country country) {
		return isAustria(country.getName());
	}

	public static boolean isAustria(String name) {
		return name.equalsIgnoreCase(getCountryName("AT"));
	}

	/**
	 * Tries an exact match, then the upper-cased form: "hr" gives "HR", "others" gives "OTHERS",
	 * "Xx" gives "", and null stays null.
	 */
	public static String getCountryCodeFromCode(String code) {
		if (code == null){
			return code;
		}
		if (validCountryCodes.contains(code)){
			return code;
		}
		String upperCode = code.toUpperCase();
		if (validCountryCodes.contains(upperCode)){
			return upperCode;
		}
		if (code.equalsIgnoreCase("OTHERS")){
			return "OTHERS";
		}
		return "";
	}

	/**
	 * Null, OTHERS and any code that normalizes to "" count as unknown; for example, "zz"
	 * normalizes to "" and returns true.
	 */
	public static boolean isUnknownCountry(String code){
		if (code == null){
			return true;
		}
		code = getCountryCodeFromCode(code);
		return code.equals("OTHERS") || code.equals("");
	}

	/**
	 * The lookup is case-sensitive, so callers should pass a normalized code: "de" gets the
	 * COUNTRY_NONE text, while null returns "" rather than that text.
	 */
	public static String getCountryName(String code) {
		if (code == null) {
			return "";
		}
        // Use HashMap for fast lookup
        String translationKey = codeToTranslationKey.get(code);
        if (translationKey != null) {
            return TranslationManager.translate(translationKey);
        }
        // Default to "None" if code is unknown
        return TranslationManager.translate("COUNTRY_NONE");
	}

	/**
	 * Adds 37 countries through fromCode, with AT held back so it can be placed at the top later.
	 */
	public static List<DropdownItem> getCountryList() {

		List<DropdownItem> l = new ArrayList<>();
		l.add(fromCode("BA"));
		l.add(fromCode("BG"));
		l.add(fromCode("CA"));
		l.add(fromCode("HR"));
		l.add(fromCode("CZ"));
		l.add(fromCode("DE"));
		l.add(fromCode("HU"));
		l.add(fromCode("IT"));
		l.add(fromCode("RO"));
		l.add(fromCode("RU"));
		l.add(fromCode("RS"));
		l.add(fromCode("SK"));
		l.add(fromCode("SI"));
		l.add(fromCode("ES"));
		l.add(fromCode("CH"));
		l.add(fromCode("TR"));
		l.add(fromCode("GB"));
		l.add(fromCode("US"));
		l.add(fromCode("AU"));
		l.add(fromCode("NZ"));
		l.add(fromCode("IE"));
		l.add(fromCode("BE"));
		l.add(fromCode("ZA"));
		l.add(fromCode("NO"));
		l.add(fromCode("LI"));
		l.add(fromCode("BR"));
		l.add(fromCode("CN"));
		l.add(fromCode("CO"));
		l.add(fromCode("EG"));
		l.add(fromCode("FR"));
		l.add(fromCode("GR"));
		l.add(fromCode("IS"));
		l.add(fromCode("NL"));
		l.add(fromCode("PL"));
		l.add(fromCode("SE"));
		l.add(fromCode("TH"));
		l.add(fromCode("UA"));


		// sort list by name
		try {
			// String.compareTo orders by UTF-16 code units and is case-sensitive, not locale
			// collation; if the sort throws, the error is logged and the list stays in whatever
			// order it has.
			Collections.sort(l, new Comparator<DropdownItem>() {
				@Override
				public int compare(DropdownItem u1, DropdownItem u2) {
					return u1.getValue().compareTo(u2.getValue());
				}
			});
		} catch (IllegalArgumentException e) {
			SchnopsnLog.e("Error sort in util.Country", e);
		}

		// add special elements, kept out of the sorted order
        List<DropdownItem> result = new ArrayList<>();
        // The final list has 40 entries: the empty-code entry, AT, the 37 sorted countries, then
        // OTHERS.
        result.add(fromCode(""));
        result.add(fromCode("AT"));
        result.addAll(l);
        result.add(fromCode("OTHERS"));
		return result;
	}

	/**
	 * Comes from the same cache as the OTHERS entry in getCountryList, so both are the same
	 * instance unless clearCache runs between the calls.
	 */
	public static DropdownItem getDefaultSelectedCountry() {
		return fromCode("OTHERS");
	}

}

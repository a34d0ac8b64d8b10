/*
 * Orders table rows by the text of one column, with a built-in comparator picked by SortType or
 * with one of the public comparators for special formats (percentages, seasons, league ranks,
 * dates). Most comparators turn each string into a Double key, such as a number, a date in
 * milliseconds or a combined rank, and place strings without a key after those with one. sortRows
 * flips the comparator for descending order and keeps blank and "-" cells at the end.
 */
package com.galmemex.schnopsn.actors.ui.schnopsntable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorts table rows by the string in one column. Values that cannot be read (empty, "-") always
 * come last, in both directions.
 */
public class SchnopsnTableRowSorter {

    public enum SortType { NUMERIC, ALPHANUMERIC_CASE_INSENSITIVE, DATE }

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:[.,]\\d+)?");
    private static final Pattern PERCENT = Pattern.compile("\\((-?\\d+(?:[.,]\\d+)?)\\s*%\\)");
    private static final Pattern BRACKET_DATE = Pattern.compile("\\((\\d{1,2}\\.\\d{1,2}\\.\\d{2,4})\\)");
    private static final String[] DATE_PATTERNS = {"dd.MM.yy HH:mm", "dd.MM.yy", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** ascending true sorts small to large, false large to small. */
    public static void sortRows(List<SchnopsnTableRow> rows, String field, Comparator<String> comparator, Boolean ascending) {
        // A null ascending counts as ascending.
        final boolean asc = ascending == null || ascending;
        rows.sort((a, b) -> {
            String va = a.getStringColumns().get(field);
            String vb = b.getStringColumns().get(field);
            boolean ea = va == null || va.trim().isEmpty() || va.trim().equals("-");
            boolean eb = vb == null || vb.trim().isEmpty() || vb.trim().equals("-");
            // Blank and "-" cells are settled before the direction is applied, so they stay last
            // either way; two of them compare equal, and List.sort keeps their order.
            if (ea || eb) {
                return ea == eb ? 0 : (ea ? 1 : -1);
            }
            int c = comparator.compare(va, vb);
            return asc ? c : -c;
        });
    }

    public static void sortRows(List<SchnopsnTableRow> rows, String field, SortType sortType, Boolean ascending) {
        sortRows(rows, field, comparatorFor(sortType), ascending);
    }

    private static Comparator<String> comparatorFor(SortType sortType) {
        switch (sortType) {
            case NUMERIC:
                return nullsLast(SchnopsnTableRowSorter::firstNumber);
            case DATE:
                return nullsLast(SchnopsnTableRowSorter::date);
            default:
                // ALPHANUMERIC_CASE_INSENSITIVE lands here and compares the whole text, ignoring
                // case.
                return String.CASE_INSENSITIVE_ORDER;
        }
    }

    /** "7/20 (35.0%)" sorts by the percentage in brackets. */
    public static Comparator<String> percentBracketComparator() {
        return nullsLast(s -> {
            // A space before the % sign is allowed, as in "(35 %)"; text with no bracketed
            // percentage gets no key.
            Matcher m = PERCENT.matcher(s);
            return m.find() ? parse(m.group(1)) : null;
        });
    }

    /** "Spring (01.03.2020)" sorts by the start date in brackets, else by name. */
    public static Comparator<String> seasonComparator() {
        Comparator<String> byDate = nullsLast(s -> {
            Matcher m = BRACKET_DATE.matcher(s);
            return m.find() ? date(m.group(1)) : null;
        });
        // Equal dates, and two strings that both lack a date, fall through to a case-insensitive
        // name comparison.
        return byDate.thenComparing(String.CASE_INSENSITIVE_ORDER);
    }

    /** League ranks "league.place" (e.g. "2.15") sort by league, then place. */
    public static Comparator<String> rankStringComparator() {
        return nullsLast(s -> {
            String[] parts = s.trim().split("\\.");
            try {
                double league = Long.parseLong(parts[0].trim());
                double place = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
                // "2.15" gives 2 * 10000 + 15 = 20015 and "3" gives 30000, so leagues stay in
                // order while places stay below 10000. Text after a second dot is ignored, and a
                // part that is not a number gives no key.
                return league * 10000 + place;
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    public static Comparator<String> dateStringComparator() {
        return nullsLast(SchnopsnTableRowSorter::date);
    }

    private interface Key {
        Double of(String s);
    }

    /** Compares by the key; strings without a key come after those with one. */
    private static Comparator<String> nullsLast(Key key) {
        return (a, b) -> {
            Double ka = a == null ? null : key.of(a);
            Double kb = b == null ? null : key.of(b);
            if (ka == null || kb == null) {
                // Reached only when a key is missing: two missing keys are equal, otherwise the
                // missing one goes last.
                return ka == kb ? 0 : (ka == null ? 1 : -1);
            }
            return Double.compare(ka, kb);
        };
    }

    private static Double firstNumber(String s) {
        // Spaces are removed first, so "1 234" reads as 1234; the first match is used, so "7/20"
        // gives 7.
        Matcher m = NUMBER.matcher(s.replace(" ", ""));
        return m.find() ? parse(m.group()) : null;
    }

    private static Double parse(String number) {
        try {
            // A decimal comma is accepted: "3,5" becomes 3.5.
            return Double.parseDouble(number.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double date(String s) {
        String t = s.trim();
        // The first pattern that reads the whole trimmed string wins; for example, "01.03.20"
        // fails "dd.MM.yy HH:mm" for lack of a time and then matches "dd.MM.yy".
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(t, pos);
            // The position check rejects any string with text left over after the date.
            if (d != null && pos.getIndex() == t.length()) {
                return (double) d.getTime();
            }
        }
        return null;
    }
}

/*
 * Turns a past Date into localized relative text using Joda-Time periods. The text is "today" or
 * "yesterday" wording, or a span in the two largest units, such as months and days. All labels are
 * looked up through TranslationManager once, when the singleton is built. Each conversion stores
 * the compared dates and the isTodayOrYesterday flag in fields that its helper methods read. That
 * flag reflects only the latest conversion, and convertToPeriodFormatWithFormat reads it right
 * after converting.
 */
package com.galmemex.schnopsn.utility;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class SchnopsnDateTimeFormatter {

	/**
	 * Joins the two units of a span; it is printed only when the second unit is nonzero.
	 */
	private String		sSeparator			= " " + TranslationManager.translate( "txtAnd" ) + " ";
	private String		sPrefix				= "";
	private String		sPostfix			= "";

	private String		sSince				= TranslationManager.translate( "txtSince" ) + " ";
	/**
	 * Unit labels start with a space so the number and word stay apart; appendSuffix uses the
	 * singular form for a value of 1 and the plural otherwise.
	 */
	private String		sYear				= " " + TranslationManager.translate( "txtYear" );
	private String		sYears				= " " + TranslationManager.translate( "txtYears" );
	private String		sMonth				= " " + TranslationManager.translate( "txtMonth" );
	private String		sMonths				= " " + TranslationManager.translate( "txtMonths" );
	private String		sDay				= " " + TranslationManager.translate( "txtDay" );
	private String		sDays				= " " + TranslationManager.translate( "txtDays" );
	private String		sHour				= " " + TranslationManager.translate( "txtHour" );
	private String		sHours				= " " + TranslationManager.translate( "txtHours" );
	private String		sMinute				= " " + TranslationManager.translate( "txtMinute" );
	private String		sMinutes			= " " + TranslationManager.translate( "txtMinutes" );

	/**
	 * These replace the whole period text when the date falls on today or yesterday.
	 */
	private String		sToday				= TranslationManager.translate( "txtToday" );
	private String		sYesterday			= TranslationManager.translate( "txtYesterday" );

	private DateTime	dtDate;
	private DateTime	dtNow;
	private DateTime	dtNowMinusOne;

	/**
	 * Set by every conversion; true when the last result was the today or yesterday text rather
	 * than a span.
	 */
	private boolean		isTodayOrYesterday	= false;

	/**
	 * Created on the first getInstance call, so the translated labels are fixed at that moment.
	 */
	public static SchnopsnDateTimeFormatter instance;

	public static SchnopsnDateTimeFormatter getInstance() {
		if( instance == null ) {
			instance = new SchnopsnDateTimeFormatter();
		}
		return instance;
	}

	private SchnopsnDateTimeFormatter() {
	}

	public String convertPeriodFormatWithFormatSince(Date from) {
		return sSince + convertDateIntervalToPeriodFormat( from );
	}

	/**
	 * Today or yesterday text is returned as is; a span is wrapped by the
	 * txtDateTimeTextLanguageFormatted translation template.
	 */
	public String convertToPeriodFormatWithFormat(Date from) {
		String s = convertDateIntervalToPeriodFormat( from );
		if( isTodayOrYesterday ) return s;
		return formatDateTimeLanguageText( s );
	}

	public String formatDateTimeLanguageText(String s) {
		return TranslationManager.translate( "txtDateTimeTextLanguageFormatted", s );
	}

	/**
	 * Compares against the current time and allows the today or yesterday wording.
	 */
	public String convertDateIntervalToPeriodFormat(Date from) {
		return convertDateIntervalToPeriodFormat( from, new Date(), true );
	}

	private String convertDateIntervalToPeriodFormat(Date from, Date to, boolean bUseTodayTxt) {
		try {
			dtDate = new DateTime( from );
			dtNow = new DateTime( to );

			// Goes back 24 hours (86,400,000 ms, which fits in an int) only to find yesterday's
			// calendar date.
			dtNowMinusOne = new DateTime( new Date( to.getTime() - 1000 * 60 * 60 * 24 ) );

			// yearMonthDayTime has no weeks field, so 10 days stays "10 days" rather than a week
			// plus 3 days.
			Period p = new Period( dtDate, dtNow, PeriodType.yearMonthDayTime() );
			int year = p.getYears();
			int month = p.getMonths();
			int days = p.getDays();
			int hours = p.getHours();
			String str;
			// The yesterday interval also spans today, so buildTodayOrYesterdayText checks today
			// first to choose the right word.
			if( bUseTodayTxt && (isDateToday()||isDateYesterday()) ) {
				isTodayOrYesterday = true;
				str = buildTodayOrYesterdayText();
			} else {
				isTodayOrYesterday = false;
				// The largest nonzero unit picks the formatter, and printZeroNever drops a zero
				// second unit. For example, 2 months 5 days prints both units joined by the
				// separator, while 1 year 0 months prints only the year.
				if( year > 0 ) {
					PeriodFormatter fmt = buildYearMonthFormatter();
					str = p.toString( fmt );
				} else if( month > 0 ) {
					PeriodFormatter fmt = buildMonthDayFormatter();
					str = p.toString( fmt );
				} else if( days > 0 ) {
					PeriodFormatter fmt = buildDayHourFormatter();
					str = p.toString( fmt );
				} else if( hours > 0 ) {
					PeriodFormatter fmt = buildHourMinuteFormatter();
					str = p.toString( fmt );
				} else {
					PeriodFormatter fmt = buildHourMinuteFormatter();
					str = p.toString( fmt );
				}
			}
			return str;
		} catch( Exception ex ) {
			SchnopsnLog.v( "Error at convertDateIntervalToPeriodFormat " );
			return "";
		}
	}

	/**
	 * Callers reach this only after isDateToday or isDateYesterday returned true, so the throw
	 * marks an inconsistent state.
	 */
	private String buildTodayOrYesterdayText() throws SchnopsnException {
		if( isDateToday() ) return sToday;
		if( isDateYesterday() ) return sYesterday;
		throw new SchnopsnException( "buildTodayOrYesterdayText: Date is not today or yesterday" );
	}

	/**
	 * Joda intervals include the start and exclude the end, so midnight counts as today but an
	 * instant exactly equal to now does not.
	 */
	private boolean isDateToday() {
		// Today according to system time, from 0:00 until now
		DateTime dtToday = new DateTime( dtNow.getYear(), dtNow.getMonthOfYear(), dtNow.getDayOfMonth(), 0, 0 );
		Interval intervalToday = new Interval( dtToday, dtNow );
		return intervalToday.contains( dtDate );
	}

	private boolean isDateYesterday() {
		// From yesterday 0:00 until now, according to system time
		DateTime dtYesterday = new DateTime( dtNowMinusOne.getYear(), dtNowMinusOne.getMonthOfYear(), dtNowMinusOne.getDayOfMonth(), 0, 0 );
		Interval intervalYesterday = new Interval( dtYesterday, dtNow );
		return intervalYesterday.contains( dtDate );
	}

	private PeriodFormatter buildYearMonthFormatter() {
		return new PeriodFormatterBuilder().printZeroNever().appendPrefix( sPrefix ).appendYears().appendSuffix( sYear, sYears ).appendSeparatorIfFieldsAfter( sSeparator ).appendMonths().appendSuffix( sMonth, sMonths )
				.appendLiteral( sPostfix ).toFormatter();
	}

	private PeriodFormatter buildMonthDayFormatter() {
		return new PeriodFormatterBuilder().printZeroNever().appendPrefix( sPrefix ).appendMonths().appendSuffix( sMonth, sMonths ).appendSeparatorIfFieldsAfter( sSeparator ).appendDays().appendSuffix( sDay, sDays )
				.appendLiteral( sPostfix ).toFormatter();
	}

	private PeriodFormatter buildDayHourFormatter() {
		return new PeriodFormatterBuilder().printZeroNever().appendPrefix( sPrefix ).appendDays().appendSuffix( sDay, sDays ).appendSeparatorIfFieldsAfter( sSeparator ).appendHours().appendSuffix( sHour, sHours )
				.appendLiteral( sPostfix ).toFormatter();
	}

	private PeriodFormatter buildHourMinuteFormatter() {
		return new PeriodFormatterBuilder().printZeroNever().appendPrefix( sPrefix ).appendHours().appendSuffix( sHour, sHours ).appendSeparatorIfFieldsAfter( sSeparator ).appendMinutes().appendSuffix( sMinute, sMinutes ).appendLiteral( sPostfix ).toFormatter();
	}
}

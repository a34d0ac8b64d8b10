package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.communication.data.WheelSegment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SchnopsnSettingsData {
    private String dailyWheel = "2,55,3,25,4,15,5,10";
    private String videoWheel = "1,25,2,15,3,10,4,5";
    private int dailyFreeSpinQuota = 1;
    private int dailyFreeSpinsUsedToday = 0;
    private int videoSpinsUsedToday = 0;
    private String lastFreeSpinDate = "";
    private String lastWheelProgressDate = "";
    private boolean bonusFreeSpinPending = false;

    public List<Integer> videoWheelArray() {
        return parseWheelValues(videoWheel);
    }

    public List<WheelSegment> dailyWheelSegments() {
        return parseWheelSegments(dailyWheel);
    }

    public List<WheelSegment> videoWheelSegments() {
        return parseWheelSegments(videoWheel);
    }

    private List<Integer> parseWheelValues(String wheelData) {
        List<Integer> wheelValues = new ArrayList<>();
        String[] splitData = wheelData.split(",");
        for (String value : splitData) {
            try {
                wheelValues.add(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                System.err.println("Invalid number format in wheel data: " + value);
                // A token that is not an integer becomes 5, so the list keeps one entry per
                // comma-separated token. An empty wheel string yields [5].
                wheelValues.add(5);
            }
        }
        return wheelValues;
    }

    private List<WheelSegment> parseWheelSegments(String wheelData) {
        List<WheelSegment> segments = new ArrayList<>();
        String[] splitData = wheelData.split(",");
        for (String token : splitData) {
            segments.add(WheelSegment.parse(token));
        }
        return segments;
    }

    public int getDailyFreeSpinQuota() {
        return dailyFreeSpinQuota;
    }

    public void setDailyFreeSpinQuota(int dailyFreeSpinQuota) {
        // Clamped to at least 1, so a fresh day always offers a free spin. For example, 0 or -3
        // becomes 1.
        this.dailyFreeSpinQuota = Math.max(1, dailyFreeSpinQuota);
        persistWheelState();
    }

    public int getDailyFreeSpinsUsedToday() {
        // Reading the count may first reset it and write preferences when the day has changed.
        checkResetDailySpins();
        return dailyFreeSpinsUsedToday;
    }

    public void incrementDailyFreeSpinsUsed() {
        checkResetDailySpins();
        dailyFreeSpinsUsedToday++;
        persistWheelState();
    }

    public int getVideoSpinsUsedToday() {
        checkResetDailySpins();
        return videoSpinsUsedToday;
    }

    public void incrementVideoSpinsUsed() {
        checkResetDailySpins();
        videoSpinsUsedToday++;
        persistWheelState();
    }

    public boolean hasFreeSpin() {
        checkResetDailySpins();
        return this.dailyFreeSpinsUsedToday < this.dailyFreeSpinQuota;
    }

    public boolean isPremiumFreeSpin() {
        checkResetDailySpins();
        // This is true only while the second free spin of the day is the next one, with one used
        // and a quota of 2 or more.
        return dailyFreeSpinsUsedToday == 1 && dailyFreeSpinQuota >= 2;
    }

    public void grantBonusFreeSpin() {
        bonusFreeSpinPending = true;
        persistWheelState();
        SchnopsnLog.i("WHEEL_DEBUG: granted bonus free spin (special offer)");
    }

    /**
     * This does not run the daily reset, so a bonus granted yesterday still reads true until a
     * method that does run it is called.
     */
    public boolean hasBonusFreeSpin() {
        return bonusFreeSpinPending;
    }

    public void consumeBonusFreeSpin() {
        // Persists only on a real change, so repeated calls write nothing.
        if (bonusFreeSpinPending) {
            bonusFreeSpinPending = false;
            persistWheelState();
            SchnopsnLog.i("WHEEL_DEBUG: consumed bonus free spin");
        }
    }

    public boolean isTestPremiumWheelSpin() {
        return false;
    }

    public void markWheelUiTestSpinConsumed() {
    }

    private void checkResetDailySpins() {
        String today = currentWheelDateString();
        // A new day, or the empty initial date, clears both counters and any pending bonus spin,
        // then stores the reset.
        if (!today.equals(lastFreeSpinDate)) {
            lastFreeSpinDate = today;
            dailyFreeSpinsUsedToday = 0;
            videoSpinsUsedToday = 0;
            bonusFreeSpinPending = false;
            persistWheelState();
        }
    }

    public boolean hasWheelProgressToday() {
        return currentWheelDateString().equals(lastWheelProgressDate);
    }

    /**
     * Resets the spin counters so a fresh spin session can begin.
     */
    public void startDailyWheelSession() {
        // Clears the counters but keeps lastFreeSpinDate, so the same-day check will not reset
        // them again.
        dailyFreeSpinsUsedToday = 0;
        videoSpinsUsedToday = 0;
        bonusFreeSpinPending = false;
        persistWheelState();
        SchnopsnLog.i("WHEEL_DEBUG: startDailyWheelSession — spin counters reset for new session");
    }

    /**
     * Records today as a day with wheel progress and stores it once per day.
     */
    public void markWheelProgressToday() {
        String today = currentWheelDateString();
        // Stores only the progress date, at most once per day. The spin state is written
        // separately by persistWheelState.
        if (!today.equals(lastWheelProgressDate)) {
            lastWheelProgressDate = today;
            syncPrefs(new PrevSyncInterface() {
                @Override
                public void sync(Preferences pref) {
                    SchnopsnSettingsData.putPrefsString(pref, "lastWheelProgressDate", lastWheelProgressDate);
                }
            });
        }
    }

    private String currentWheelDateString() {
        // Locale.US keeps the digits ASCII so this string compares equal to the stored dates on
        // any device locale. The day boundary follows the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return sdf.format(new Date());
    }

    private void persistWheelState() {
        syncPrefs(new PrevSyncInterface() {
            @Override
            public void sync(Preferences pref) {
                SchnopsnSettingsData.putPrefsString(pref, "dailyWheel", dailyWheel);
                SchnopsnSettingsData.putPrefsString(pref, "videoWheel", videoWheel);
                SchnopsnSettingsData.putPrefsInt(pref, "dailyFreeSpinQuota", dailyFreeSpinQuota);
                SchnopsnSettingsData.putPrefsInt(pref, "dailyFreeSpinsUsedToday", dailyFreeSpinsUsedToday);
                SchnopsnSettingsData.putPrefsInt(pref, "videoSpinsUsedToday", videoSpinsUsedToday);
                SchnopsnSettingsData.putPrefsString(pref, "lastFreeSpinDate", lastFreeSpinDate);
                SchnopsnSettingsData.putPrefsBool(pref, "bonusFreeSpinPending", bonusFreeSpinPending);
            }
        });
    }
    private String accountCode;

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }
    private String friendshipCode;

    public String getFriendshipCode() {
        return friendshipCode;
    }

    public void setFriendshipCode(String friendshipCode) {
        this.friendshipCode = friendshipCode;
    }
    private String inviteFriendLink;

    public String getInviteFriendLink() {
        return inviteFriendLink;
    }

    public void setInviteFriendLink(String inviteFriendLink) {
        this.inviteFriendLink = inviteFriendLink;
    }

    interface PrevSyncInterface {
        void sync(Preferences pref);
    }
}

/*
 * Holds one row of a score table from one player's point of view. Each value is kept as a
 * mine/yours pair. A row is filled either directly through the first constructor, or from a server
 * JSON object whose per-player keys are chosen by that player's index. Zudreh points are optional
 * and are added afterwards with setZudrehPoints.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

public class BillingBoxRow {
    private int myScore;
    private int yourScore;
    private int myRoundsWon;
    private int yourRoundsWon;
    private boolean myStackClose;
    private boolean yourStackClose;
    private boolean myFold;
    private boolean yourFold;
    private boolean isMyWin;

    private Integer myZudrehPoints;
    private Integer yourZudrehPoints;


    public BillingBoxRow(int myScore, int yourScore, int myRoundsWon, int yourRoundsWon, boolean myStackClose, boolean yourStackClose, boolean myFold, boolean yourFold, boolean isMyWin) {
        this.myScore = myScore;
        this.yourScore = yourScore;
        this.myRoundsWon = myRoundsWon;
        this.yourRoundsWon = yourRoundsWon;
        this.myStackClose = myStackClose;
        this.yourStackClose = yourStackClose;
        this.myFold = myFold;
        this.yourFold = yourFold;
        this.isMyWin = isMyWin;
    }

    /**
     * myIndex is the 0-based seat of the viewing player, so only 0 or 1 give valid suffixes. For
     * example, myIndex 0 reads "gameScore1" as mine and "gameScore2" as yours, while myIndex 1
     * swaps them.
     */
    public BillingBoxRow(JSONObject in, int myIndex) {
        // Per-player fields carry the suffix 1 or 2; "winner" holds the winning player's number

        String myPostfix = String.valueOf(myIndex + 1);
        // Flips the seat, 0 to 1 and 1 to 0, so the opponent's suffix is the other of "1" and "2".
        int yourIndex = (myIndex + 1) % 2;
        String yourPostfix = String.valueOf(yourIndex + 1);

        myScore = in.getInt("gameScore" + myPostfix);
        yourScore = in.getInt("gameScore" + yourPostfix);

        myStackClose = in.getBoolean("closed" + myPostfix);
        yourStackClose = in.getBoolean("closed" + yourPostfix);

        myFold = in.getBoolean("fold" + myPostfix);
        yourFold = in.getBoolean("fold" + yourPostfix);

        // Rounds won come from the "totalScore" keys, not from "gameScore".
        myRoundsWon = in.getInt("totalScore" + myPostfix);
        yourRoundsWon = in.getInt("totalScore" + yourPostfix);

        int winner = in.getInt("winner");
        // "winner" is 1-based, so with myIndex 0 a winner of 1 gives isMyWin true.
        isMyWin = winner == myIndex + 1;
    }

    public int getMyScore() {
        return myScore;
    }

    public int getYourScore() {
        return yourScore;
    }

    public int getMyRoundsWon() {
        return myRoundsWon;
    }

    public int getYourRoundsWon() {
        return yourRoundsWon;
    }

    public boolean isMyStackClose() {
        return myStackClose;
    }

    public boolean isYourStackClose() {
        return yourStackClose;
    }

    public boolean isMyFold() {
        return myFold;
    }

    public boolean isYourFold() {
        return yourFold;
    }

    public boolean isMyWin() {
        return isMyWin;
    }

    public Integer getMyZudrehPoints() {
        return myZudrehPoints;
    }

    public Integer getYourZudrehPoints() {
        return yourZudrehPoints;
    }

    /**
     * A negative argument means no value and is stored as null. For example, setZudrehPoints(3,
     * -1) gives my points 3 and your points null. Both stay null until this method is called.
     */
    public void setZudrehPoints(int myZudrehPoints, int yourZudrehPoints) {
        this.myZudrehPoints = myZudrehPoints < 0 ? null : myZudrehPoints;
        this.yourZudrehPoints = yourZudrehPoints < 0 ? null : yourZudrehPoints;
    }

}

package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.json.JSONObject;

/**
 * Handles survey completion and failure callbacks.
 */
public class SurveyManager {

    private static SurveyManager instance;

    private SurveyManager() {
    }

    public static SurveyManager getInstance() {
        if (instance == null) {
            instance = new SurveyManager();
        }
        return instance;
    }

    /**
     * Called when a survey is completed successfully.
     *
     * @param surveyID The survey ID
     * @param rewardPoints The reward points to grant to the user
     */
    public void onSurveyCompleted(String surveyID, int rewardPoints) {
        SchnopsnLog.v("Survey completed: " + surveyID + ", reward points: " + rewardPoints);

        // Log the completion
        try {
            JSONObject details = new JSONObject();
            details.put("survey_id", surveyID);
            details.put("reward_points", rewardPoints);
            SchnopsnLog.logScreen("SURVEY_COMPLETED", details);
        } catch (Exception e) {
            SchnopsnLog.e("Failed to log survey completed event: " + SchnopsnUtils.stackTraceToString(e));
        }

        // Use the MessageManager to send a purchase to the backend
        String productId = "survey_" + surveyID;
        MessageManager.getInstance().sendPurchase(productId, null, null, null);
    }

    /**
     * Called when a survey fails or is not completed.
     *
     * @param surveyID The survey ID
     * @param errorMessage Error message if applicable
     */
    public void onSurveyFailed(String surveyID, String errorMessage) {
        SchnopsnLog.v("Survey failed: " + surveyID + ", error: " + errorMessage);

        try {
            JSONObject details = new JSONObject();
            details.put("survey_id", surveyID);
            details.put("error_message", errorMessage);
            SchnopsnLog.logScreen("SURVEY_FAILED", details);
        } catch (Exception e) {
            SchnopsnLog.e("Failed to log survey failed event: " + SchnopsnUtils.stackTraceToString(e));
        }
    }
}

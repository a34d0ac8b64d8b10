package com.galmemex.schnopsn.utility;

/**
 * Delegate interface for native UI picker actions.
 */
public interface NativePickerManagerDelegate {
    // Picker setup
    void setupPickerManager(PickerManagerListener listener);

    // Picker actions
    void showCountryPicker(String selectedValue);
    /**
     * Takes the country as well as the current value, since the state list depends on it.
     */
    void showStatePicker(String country, String selectedValue);
    void showBirthDatePicker(String selectedDate);
    void showTournamentDatePicker(String selectedDate);
    void showTournamentTimePicker(String selectedTime);

    // Picker hide/cleanup
    void hideCountryPicker();
    /**
     * Each show method has a matching hide method for cleanup.
     */
    void hideStatePicker();
    void hideBirthDatePicker();
    void hideTournamentDatePicker();
    void hideTournamentTimePicker();
}

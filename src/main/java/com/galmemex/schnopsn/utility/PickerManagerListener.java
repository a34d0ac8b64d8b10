/*
 * Base listener for picker events whose methods all have empty bodies, so a subclass overrides
 * only the country, state, date or time changes it needs.
 */
package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.utility.data.Country;
import com.galmemex.schnopsn.utility.data.State;

public class PickerManagerListener {

	public void countrySelectionChanged(Country country) {
	}

	public void stateSelectionChanged(State state) {
	}

	public void birthdateChanged(int iDay, int iMonth, int iYear) {
	}

	public void tournamentDateChanged(int iDay, int iMonth, int iYear) {
	}

	public void tournamentTimeChanged(int iHour, int iMinute) {
	}
}

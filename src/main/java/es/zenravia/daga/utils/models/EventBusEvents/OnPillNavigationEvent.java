/*
 * Declares a single navigation callback taking an int option, plus five int constants numbered 0
 * to 4.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

public interface OnPillNavigationEvent {
	int OPEN_CALENDAR = 0;
	int OPEN_NEW_REMINDER = 1;
	int SAVE_NEW_REMINDER = 2;
	int OPEN_INFO_REMINDER = 3;
	int OPEN_EDIT_REMINDER = 4;

	void OnPillNavigation(int option);

}

package com.dalrimex.btplayerfree;

/**
 * What a cover press or long press does. The names are the values of the cover-action settings
 * (R.array.swipe_action_values).
 */
public enum Action {
	Nothing,
	Library,
	PlayPause,
	NextSong,
	PreviousSong,
	ToggleControls
}

/*
 * Callback for audio starting, with its title and index, and stopping.
 */
package com.ralnovik.lookrbroadcast.data;

public interface AudioCallback {
	public void onPlay(String title, int index);
	public void onStop();
}

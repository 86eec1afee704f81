// Stands in for the audio-selection library's MediaItem (com.msl.*, not served).
package com.msl.audioeditor.audioSelection;

/** A titled media entry. */
public class MediaItem {

    private String title;

    public MediaItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

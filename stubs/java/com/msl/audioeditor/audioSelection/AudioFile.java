// Stands in for the audio-selection library's AudioFile (com.msl.*, not served).
package com.msl.audioeditor.audioSelection;

/** An audio file on the device: its title and its file path. */
public class AudioFile extends MediaItem {

    private String path;

    public AudioFile(String title, String path) {
        super(title);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

// Stands in for the audio-selection library's ResultCallback (com.msl.*, not served).
package com.msl.audioeditor.audioSelection;

import java.util.List;

/** Receives the loaded folders, on the main thread. */
public interface ResultCallback<T> {
    void onResult(List<Directory<T>> directories);
}

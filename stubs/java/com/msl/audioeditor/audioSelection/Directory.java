// Stands in for the audio-selection library's Directory (com.msl.*, not served).
package com.msl.audioeditor.audioSelection;

import java.util.ArrayList;
import java.util.List;

/** A folder name with the files found in it. */
public class Directory<T> {

    private String name;
    private List<T> files = new ArrayList<>();

    public Directory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<T> getFiles() {
        return files;
    }
}

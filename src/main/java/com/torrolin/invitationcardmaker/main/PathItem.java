/*
 * An immutable record of one path, made once with a row id, the path string and a PathSource
 * naming the table column it was read from. This lets the code that handles it tell which row and
 * column each path belongs to.
 */
package com.torrolin.invitationcardmaker.main;

/**
 * A stored file path that SplashActivity moves into the app's storage: the row id and the column
 * it came from.
 */
public class PathItem {

    public enum PathSource {
        TEMPLATE_MASTER_THUMB, TEMPLATE_INFO_THUMB, TEMPLATE_INFO_TEMP_PATH, COMPONENT_INFO_STICKER_PATH
    }

    private int id;
    private String path;
    private PathSource source;

    public PathItem(int id, String path, PathSource source) {
        this.id = id;
        this.path = path;
        this.source = source;
    }

    /** TEMPLATE_ID for the TEMPLATES paths, COMP_ID for a sticker path. */
    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public PathSource getSource() {
        return source;
    }
}

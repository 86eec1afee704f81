/*
 * Reuses TextureFragment as it is, changing only the category string and the image table, both set
 * in the constructor.
 */
package com.torrolin.invitationcardmaker.main;

/**
 * The Background tab: the texture tab's grid, premium lock and callbacks over the background
 * table, sending the chosen name with the profile "Background".
 */
public class BackgroundFragment extends TextureFragment {

    public BackgroundFragment() {
        category = "Background";
        items = AppUtils.backgroundImages;
    }
}

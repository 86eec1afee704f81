/*
 * Declares one callback that receives an int, a path string and an index.
 */
package com.torrolin.invitationcardmaker.main;

public interface SelectionListener {
	 public void onSelected(int colorValue, String path, int index);
}

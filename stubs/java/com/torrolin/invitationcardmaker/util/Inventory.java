// Stand-in for the Play billing helper's inventory (not served). No caller reads it, so it holds
// nothing.
package com.torrolin.invitationcardmaker.util;

public class Inventory {

    Inventory() {
    }
}

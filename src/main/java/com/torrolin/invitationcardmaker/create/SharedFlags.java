/*
 * Holds one global static flag that any class can read or set.
 */
package com.torrolin.invitationcardmaker.create;

import java.util.HashMap;

public class SharedFlags {
    public static boolean enabled;

    static {
        new HashMap<>();
    }
}

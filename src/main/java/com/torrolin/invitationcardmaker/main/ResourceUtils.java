/*
 * Turns a resource name and type into its id at run time, inside the app's own package.
 */
package com.torrolin.invitationcardmaker.main;

import android.content.Context;

/**
 * Looks up resources by name.
 */
public class ResourceUtils {

    /** The id of the named resource of the given type ("raw", "string"), or 0 if there is none. */
    public static int getResourceId(Context context, String type, String name) {
        // Name lookup is slower than using R constants directly, and a zero result must be checked
        // before using the id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

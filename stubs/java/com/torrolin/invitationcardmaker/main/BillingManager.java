// Stand-in for the billing client set up on the home screen (not served): it connects to nothing.
package com.torrolin.invitationcardmaker.main;

import android.content.Context;

public class BillingManager {

    public void init(Context context) {
    }
}

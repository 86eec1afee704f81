/*
 * A GridLayoutManager for RecyclerView that differs from its parent only by reporting no support
 * for predictive item animations.
 */
package com.torrolin.invitationcardmaker.main;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

public class NpaGridLayoutManager extends GridLayoutManager {
   public NpaGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
   }

   public NpaGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   /**
    * Returning false makes RecyclerView run simple item animations instead of predictive ones.
    */
   @Override
   public boolean supportsPredictiveItemAnimations() {
      return false;
   }
}

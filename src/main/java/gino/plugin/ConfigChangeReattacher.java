/*
 * Kotlin-style property reference used by GinoPlugin2.onReattachedToActivityForConfigChanges to
 * store the new activity; get and set both pass through ActivityHolder to GinoPlugin2's static
 * activity field.
 */
package gino.plugin;

import android.app.Activity;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class ConfigChangeReattacher extends MutablePropertyReference0Impl {
   ConfigChangeReattacher(GinoPlugin2.ActivityHolder holder) {
      super(holder, GinoPlugin2.ActivityHolder.class, "activity", "getActivity$ginosdk_release()Landroid/app/Activity;", 0);
   }

   @Override
   public Object get() {
      return ((GinoPlugin2.ActivityHolder) this.receiver).getActivity();
   }

   @Override
   public void set(Object value) {
      ((GinoPlugin2.ActivityHolder) this.receiver).setActivity((Activity) value);
   }
}

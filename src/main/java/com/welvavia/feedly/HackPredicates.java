/*
 * Answers platform questions through one shared instance, most by comparing Build.VERSION.SDK_INT
 * with fixed levels, so those answers stay constant within a process.
 */
package com.welvavia.feedly;

import android.content.Context;
import android.os.Build;

/**
 * Device and platform checks read from Build. hasLittleMemory also needs the context given to
 * setContext.
 */
public class HackPredicates
{
   public static final HackPredicates INSTANCE = new HackPredicates();
   final String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "unknown";
   static Context sContext;

   public static void setContext(Context context) {
      sContext = context;
   }

   public boolean isAtLeastJellyBean() {
      return Build.VERSION.SDK_INT >= 16;
   }

   public boolean isIceCreamSandwichDevice() {
      // True only for API 14 and 15.
      return Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <=15;
   }

   public boolean isAtLeastAPI(int sdk) {
      return Build.VERSION.SDK_INT >= sdk;
   }

   public boolean hasLittleMemory() {
      // True when Utils.getTotalSystemMemory reports under 600000000 for the context passed to
      // setContext, so setContext must have run first.
      return  Utils.getTotalSystemMemory(sContext) < 600000000L;
   }

   public boolean isFirstJellyBeanReleaseOnSamsung() {
            return Build.VERSION.SDK_INT == 14 ||
                   Build.VERSION.SDK_INT == 15 ||
                   Build.VERSION.SDK_INT == 16 ||
                   Build.VERSION.SDK_INT == 17 ||
                   Build.VERSION.SDK_INT == 18;
   }

   public boolean avoidGPU()
   {
      return false;
   }

   public boolean isKitKat()
   {
      return Build.VERSION.SDK_INT >= 19;
   }

   public boolean isJellyBean()
   {
      return Build.VERSION.SDK_INT >= 16;
   }

   /**
    * Matches by class name alone: it must contain "org.chromium" anywhere and end with
    * "VideoView", as org.chromium.content.browser.ContentVideoView would.
    */
   public boolean isChromiumBrowserVideoView(Class<?> viewClass) {
      final String name = viewClass.getName();
      return name.indexOf("org.chromium") >= 0 && name.endsWith("VideoView");
   }
}

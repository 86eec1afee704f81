/*
 * Reads raw Android resources into byte arrays and passes byte, resource and sizing requests to
 * native functions in the invitationmakerlogic library, which the static block loads when the
 * class is first initialised. Each public static method only forwards its arguments to a private
 * native method and returns that method's result, so the Java side adds no logic to those calls.
 */
package com.torrolin.invitationcardmaker.main;

import android.content.Context;

import java.io.InputStream;

public class JniUtils {
   static {
      System.loadLibrary("invitationmakerlogic");
   }

   /**
    * Looks the raw resource up by name in the app's own package. An unknown name yields id 0,
    * openRawResource then throws, and the catch returns the empty array.
    */
   public byte[] getBytes(Context context, String name) {
      byte[] bytes = new byte[0];

      try {
         int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
         InputStream stream = context.getResources().openRawResource(resId);
         bytes = new byte[stream.available()];
         stream.read(bytes);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bytes;
   }

   /**
    * Same as the name-based overload but with an id that is already resolved; any failure is
    * printed and an empty array is returned.
    */
   public byte[] getBytes(Context context, int resId) {
      byte[] bytes = new byte[0];

      try {
         InputStream stream = context.getResources().openRawResource(resId);
         bytes = new byte[stream.available()];
         stream.read(bytes);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bytes;
   }

   private static native byte[] decodeBytesJNI(byte[] bytes);

   public static byte[] decodeBytesArrayJNI(byte[] bytes) {
      return decodeBytesJNI(bytes);
   }

   private static native byte[] decryptResByIdJNI(Context context, int resId);

   private static native byte[] decryptResByNameJNI(Context context, String name);

   public static byte[] decryptResourceJNI(Context context, int resId) {
      return decryptResByIdJNI(context, resId);
   }

   public static byte[] decryptResourceJNI(Context context, String name) {
      return decryptResByNameJNI(context, name);
   }

   private static native byte[] encodeBytesJNI(byte[] bytes);

   public static byte[] encodeBytesArrayJNI(byte[] bytes) {
      return encodeBytesJNI(bytes);
   }

   private static native byte[] encryptResJNI(Context context, String name);

   public static byte[] encryptResJni(Context context, String name) {
      return encryptResJNI(context, name);
   }

   private static native int[] getResizeDimensJNI(Context context, float width, float height, float availableWidth, float availableHeight);

   /**
    * The int sizes are widened to float for the native call, and the returned array comes straight
    * from native code.
    */
   public static int[] getResizeDimensJni(Context context, int width, int height, int availableWidth, int availableHeight) {
      return getResizeDimensJNI(context, width, height, availableWidth, availableHeight);
   }

   private static native String stringFromJNI(Context context);

   public static String stringFromJni(Context context) {
      return stringFromJNI(context);
   }
}

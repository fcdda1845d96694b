/*
 * Thin static wrappers over Android's Log. The tag is either passed in directly or built by tagFor
 * from the caller's class. errorAndThrow logs first and then throws.
 */
package app.log;

import android.util.Log;

import app.util.text.Strings;

public final class MobileLog
{
  /**
   * Builds the tag from the caller's class name after its last dot, so "a.b.Foo" gives
   * "MobileID/Foo". A name with no dot, or with one only at index 0, gives plain "MobileID". A
   * null caller throws NullPointerException from getClass.
   */
  private static String tagFor(Object caller)
  {
    String name = caller.getClass().getName();
    int ix = name.lastIndexOf('.');
    if (ix <= 0) return "MobileID";
    return Strings.newBuilder("MobileID/").append(name.substring(ix + 1)).toString();
  }

  public static void log(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void logException(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }

  public static void warn(Object caller, String msg) {
    Log.w(tagFor(caller), msg);
  }

  public static void logWarning(Object caller, String msg)
  {
    Log.w(tagFor(caller), msg);
  }

  public static void error(Object caller, String msg) {
    Log.e(tagFor(caller), msg);
  }

  /**
   * Logs msg and t at error level, then always throws a RuntimeException that carries the same
   * message and t as its cause, so the method never returns normally.
   */
  public static void errorAndThrow(Object caller, String msg, Throwable t)
  {
    Log.e(tagFor(caller), msg, t);
    throw new RuntimeException(msg, t);
  }
}

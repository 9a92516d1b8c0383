/*
 * Forwards analytics calls by reflection to an optional tinybee library, looking for each class
 * first under me.gall.tinybee and then under io.tb. initTinybeeLogger must run first: it stores
 * the object returned by LoggerManager.getLogger. Every other method returns silently while that
 * object is null. Each call looks up the class and method again, and lookup or invocation failures
 * are written to the Android log and swallowed, so callers never see an exception.
 */
package me.gall.totalpay.android.tinybee.wrapper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class LoggerWrapper
{
  /**
   * Null until initTinybeeLogger succeeds. A later successful init replaces it.
   */
  private static Object logger;
  private static final String LOG_TAG = "Logger";
  private static final Class<?>[] onResumeParams = { Context.class };
  private static final Class<?>[] onPauseParams = { Context.class };
  private static final Class<?>[] sendParams = { String.class };
  private static final Class<?>[] sendMapParams = { String.class, Map.class };
  /**
   * getMethod matches parameter types exactly, so the last entry must be the primitive
   * boolean.class for the sandbox flag.
   */
  private static final Class<?>[] getLoggerParams = {Context.class, String.class, String.class, String.class, boolean.class};

  /**
   * If neither LoggerManager class loads, it returns with the logger left null, which turns every
   * other method into a no-op.
   */
  public static void initTinybeeLogger(Context context, String appId, String channelId, String channelName, boolean sandbox)
  {
    Class<?> clazz;
    try
    {
      clazz = Class.forName("me.gall.tinybee.LoggerManager");
    } catch (ClassNotFoundException e) {
      Log.w("Logger", "No me.gall.tinybee.LoggerManager,try io.tb.LoggerManager");
      try {
        clazz = Class.forName("io.tb.LoggerManager");
      } catch (ClassNotFoundException ei) {
        Log.e("Logger", "No tinybee found!");
        return;
      }
    }

    try
    {
      Method method = clazz.getMethod("getLogger", getLoggerParams);
      // A null target invokes getLogger as a static method. The sandbox flag is autoboxed for
      // invoke.
      logger = method.invoke(null, context, appId, channelId, channelName, sandbox);
    } catch (Exception e) {
      Log.e("Logger", "Reflect  getLogger method of tinybee error!");
    }
  }

  /**
   * Sends an event with no parameters through send(String).
   */
  static void log(Context context, String eventName)
  {
    if (logger == null){
      return;
    }
    Class<?> clazz;
    try
    {
      clazz = Class.forName("me.gall.tinybee.Logger");
    } catch (ClassNotFoundException e) {
      Log.w("Logger", "No me.gall.tinybee.Logger,try io.tb.Logger");
      try {
        clazz = Class.forName("io.tb.Logger");
      } catch (ClassNotFoundException ei) {
        Log.e("Logger", "No tinybee found!");
        return;
      }
    }

    try
    {
      Method method = clazz.getMethod("send", sendParams);
      method.invoke(logger, eventName);
    } catch (Exception e) {
      Log.e("Logger", "Reflect  send method of tinybee error!");
    }
  }

  /**
   * Wraps the single value under the key "value". For example, log(ctx, "Buy", "10") sends the map
   * {value=10}.
   */
  static void log(Context context, String eventName, String value)
  {
    if (logger == null){
      return;
    }
    HashMap<String,String> parameters = new HashMap();
    parameters.put("value", value);
    log(context, eventName, parameters);
  }

  /**
   * Has no logger check of its own. The map overload it calls returns early when the logger is
   * null.
   */
  static void log(Context context, String eventName, String key, String value)
  {
    HashMap<String,String>  parameters = new HashMap();
    parameters.put(key, value);
    log(context, eventName, parameters);
  }

  static void log(Context context, String eventName, Map<String, String> parameters)
  {
    if (logger == null){
      return;
    }

    Class<?> clazz;
    try
    {
      clazz = Class.forName("me.gall.tinybee.Logger");
    } catch (ClassNotFoundException e) {
      Log.w("Logger", "No me.gall.tinybee.Logger,try io.tb.Logger");
      try {
        clazz = Class.forName("io.tb.Logger");
      } catch (ClassNotFoundException ei) {
        Log.e("Logger", "No tinybee found!");
        return;
      }
    }

    try
    {
      // Uses the send(String, Map) overload on the logger object.
      Method method = clazz.getMethod("send", sendMapParams);
      method.invoke(logger, eventName, parameters);
    } catch (Exception e) {
      Log.e("Logger", "Reflect  send method of tinybee error!");
    }
  }

  public static void finish(Context context)
  {
    if (logger == null){
      return;
    }

    Class<?> clazz;
    try
    {
      clazz = Class.forName("me.gall.tinybee.Logger");
    } catch (ClassNotFoundException e) {
      Log.w("Logger", "No me.gall.tinybee.Logger,try io.tb.Logger");
      try {
        clazz = Class.forName("io.tb.Logger");
      } catch (ClassNotFoundException ei) {
        Log.e("Logger", "No tinybee found!");
        return;
      }
    }

    try
    {
      // Forwards finish(Context) to the logger.
      Method method = clazz.getMethod("finish", new Class[] { Context.class });
      method.invoke(logger, context);
    } catch (Exception e) {
      Log.e("Logger", "Reflect  finish method of tinybee error!");
    }
  }

  public static void resume(Context context)
  {
    if (logger == null){
      return;
    }

    Class<?> clazz;
    try
    {
      clazz = Class.forName("me.gall.tinybee.Logger");
    } catch (ClassNotFoundException e) {
      Log.w("Logger", "No me.gall.tinybee.Logger,try io.tb.Logger");
      try {
        clazz = Class.forName("io.tb.Logger");
      } catch (ClassNotFoundException ei) {
        Log.e("Logger", "No tinybee found!");
        return;
      }
    }

    try
    {
      // Forwards the host's resume to the logger's onResume(Context).
      Method method = clazz.getMethod("onResume", onResumeParams);
      method.invoke(logger, context);
    } catch (Exception e) {
      Log.e("Logger", "Reflect  onResume method of tinybee error!");
    }
  }

  public static void pause(Context context)
  {
    if (logger == null){
      return;
    }

    Class<?> clazz;
    try
    {
      clazz = Class.forName("me.gall.tinybee.Logger");
    } catch (ClassNotFoundException e) {
      Log.w("Logger", "No me.gall.tinybee.Logger,try io.tb.Logger");
      try {
        clazz = Class.forName("io.tb.Logger");
      } catch (ClassNotFoundException ei) {
        Log.e("Logger", "No tinybee found!");
        return;
      }
    }

    try
    {
      // Forwards the host's pause to the logger's onPause(Context).
      Method method = clazz.getMethod("onPause", onPauseParams);
      method.invoke(logger, context);
    } catch (Exception e) {
      Log.e("Logger", "Reflect  onPause method of tinybee error!");
    }
  }

  /**
   * Creates a fresh tinybee network-state receiver on every call and passes the Context and Intent
   * to its onReceive.
   */
  public static void onReceive(Context context, Intent intent)
  {
    if (logger == null){
      return;
    }

    Class<?> clazz;
    try
    {
      clazz = Class.forName("me.gall.tinybee.LoggerManager$NetworkStateChangeReceiver");
    } catch (ClassNotFoundException e) {
      Log.w("Logger", "No me.gall.tinybee.LoggerManager$NetworkStateChangeReceiver,try io.tb.Logger");
      try {
        clazz = Class.forName("io.tb.LoggerManager$NetworkStateChangeReceiver");
      } catch (ClassNotFoundException ei) {
        Log.e("Logger", "No tinybee found!");
        return;
      }
    }

    try
    {
      // An empty type array selects the public no-argument constructor.
      Constructor<?> constructor = clazz.getConstructor(new Class[0]);
      Object o = constructor.newInstance((Object[])null);
      // getDeclaredMethod is used, with setAccessible, so the method is found even if it is not
      // public.
      Method method = clazz.getDeclaredMethod("onReceive", new Class[] { Context.class, Intent.class });
      method.setAccessible(true);
      method.invoke(o, context, intent);
    } catch (Exception e) {
      Log.e("Logger", "Reflect  onReceive method of tinybee error!"); }
  }
}

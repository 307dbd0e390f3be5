/*
 * Builds React Native Callback and Promise objects that record what JS would receive into a
 * caller's list, so tests can compare the answers as plain lists.
 */
package com.garvebex.mahalo;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * Callbacks and Promises that add what JS would receive to a list: a callback's arguments, or
 * "resolve" or "reject" and theirs. React Native's PromiseImpl needs its native library to reject.
 */
public final class JsAnswers {
  public static Callback callback(List<Object> answers) {
    return args -> answers.addAll(Arrays.asList(args));
  }

  /**
   * A dynamic proxy records the called method's name and then its arguments. resolve(true) adds
   * "resolve", true, and reject(code, message) adds "reject", code, message.
   */
  public static Promise promise(List<Object> answers) {
    return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, method, args) -> {
          answers.add(method.getName());
          answers.addAll(Arrays.asList(args));
          return null;
        });
  }
}

// Stand-in for GeckoView's GeckoResult (the browser engine can't be had here): a value that comes now or
// later, with listeners chained on it. Listeners run on the thread that completes the result.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
  public interface OnValueListener<T, U> {
    GeckoResult<U> onValue(T value) throws Throwable;
  }

  public interface OnExceptionListener<U> {
    GeckoResult<U> onException(Throwable exception) throws Throwable;
  }

  private boolean complete;
  private T value;
  private Throwable exception;
  private final List<Runnable> waiting = new ArrayList<>();

  public static <U> GeckoResult<U> fromValue(U value) {
    GeckoResult<U> result = new GeckoResult<>();
    result.complete(value);
    return result;
  }

  public static <U> GeckoResult<U> fromException(Throwable exception) {
    GeckoResult<U> result = new GeckoResult<>();
    result.completeExceptionally(exception);
    return result;
  }

  public void complete(T value) {
    finish(value, null);
  }

  public void completeExceptionally(Throwable exception) {
    finish(null, exception);
  }

  private void finish(T value, Throwable exception) {
    if (complete) {
      throw new IllegalStateException("The result is already complete");
    }
    complete = true;
    this.value = value;
    this.exception = exception;
    for (Runnable listener : waiting) {
      listener.run();
    }
    waiting.clear();
  }

  public <U> GeckoResult<U> then(OnValueListener<T, U> onValue) {
    return then(onValue, null);
  }

  public <U> GeckoResult<U> then(OnValueListener<T, U> onValue, OnExceptionListener<U> onException) {
    GeckoResult<U> next = new GeckoResult<>();
    Runnable listener = () -> {
      GeckoResult<U> result;
      try {
        result = exception == null ? onValue.onValue(value) : onException != null ? onException.onException(exception) : fromException(exception);
      } catch (Throwable thrown) {
        // Unlike GeckoView, where a throw from the value listener fails the next result, here such
        // a throw is passed to onException when one is given.
        if (exception != null || onException == null) {
          next.completeExceptionally(thrown);
          return;
        }
        try {
          result = onException.onException(thrown);
        } catch (Throwable again) {
          result = fromException(again);
        }
      }
      if (result == null) {
        next.complete(null);
        return;
      }
      result.then(v -> {
        next.complete(v);
        return null;
      }, e -> {
        next.completeExceptionally(e);
        return null;
      });
    };
    if (complete) {
      listener.run();
    } else {
      waiting.add(listener);
    }
    return next;
  }
}

/*
 * A callback that takes two arguments and returns a result of type R.
 */
package com.prirotia.holyrics.util.function;

public interface BiFunction<T, U, R> {

    R apply(T t, U u);
}

/*
 * A one-argument callback that returns nothing and is called for its effects.
 */
package com.prirotia.holyrics.util.function;

public interface Consumer<T> {

    void accept(T t);
}

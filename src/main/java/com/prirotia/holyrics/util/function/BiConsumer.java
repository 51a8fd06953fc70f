/*
 * A two-argument callback that returns nothing and is called for its effects.
 */
package com.prirotia.holyrics.util.function;

public interface BiConsumer<T, U> {

    void accept(T t, U u);
}

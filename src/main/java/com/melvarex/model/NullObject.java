package com.melvarex.model;

/**
 * Look-ups return an empty object rather than null; isNil tells it apart.
 */
public interface NullObject {

    boolean isNil();
}

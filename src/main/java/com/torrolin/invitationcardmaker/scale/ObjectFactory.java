/*
 * Creates new instances of T, allowing the checked exceptions reflective construction throws.
 */
package com.torrolin.invitationcardmaker.scale;

import java.lang.reflect.InvocationTargetException;

public interface ObjectFactory<T> {
    T create() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}

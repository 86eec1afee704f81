package com.torrolin.invitationcardmaker.scale;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

/**
 * A {@link ObjectFactory} that uses reflection to obtain a new {@link T}.
 * The {@link Class} passed into the constructor should have either a nullary constructor or a
 * constructor that accepts a single {@link android.graphics.Bitmap.Config} argument.
 *
 * @param <T> The type of object to create.
 */
public class ReflectiveFactory<T> implements ObjectFactory<T> {

    private Class<? extends T> type;

    private Bitmap.Config config;

    public ReflectiveFactory(@NonNull Class<? extends T> type) {
        this(type, null);
    }

    @Override
    public T create() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // A null config selects the nullary constructor. Otherwise the class needs a public
        // constructor taking one Bitmap.Config, or getConstructor throws NoSuchMethodException.
        if (config == null) {
            return type.newInstance();
        } else {
            return type.getConstructor(Bitmap.Config.class).newInstance(config);
        }
    }

    public ReflectiveFactory(@NonNull Class<? extends T> type, Bitmap.Config config) {
        this.type = type;
        this.config = config;
    }
}

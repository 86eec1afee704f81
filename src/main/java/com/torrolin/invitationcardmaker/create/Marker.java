package com.torrolin.invitationcardmaker.create;

/** Marker interface without members. */
public interface Marker {
}

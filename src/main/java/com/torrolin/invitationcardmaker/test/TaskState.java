/*
 * Five task stages: initialized, running, cancelled, complete, detached from window.
 */
package com.torrolin.invitationcardmaker.test;

public enum TaskState {
    INITIALIZED,
    ISRUNNING,
    CANCELLED,
    COMPLETE,
    DETACHEDFROMWINDOW
}

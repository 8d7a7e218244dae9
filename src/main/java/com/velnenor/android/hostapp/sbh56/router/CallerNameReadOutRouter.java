package com.velnenor.android.hostapp.sbh56.router;

/**
 *  Defines the interface for router which is dealing with the window transition in Caller Name Read Out screen.
 */
public interface CallerNameReadOutRouter {
}

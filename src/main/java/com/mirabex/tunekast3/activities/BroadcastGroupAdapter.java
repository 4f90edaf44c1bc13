package com.mirabex.tunekast3.activities;

/** Key that groups the receivers one screen registers through BroadcastManager. */
public class BroadcastGroupAdapter {
    /**
     * The class does not override equals or hashCode, so each instance is its own group key in
     * BroadcastManager.
     */
    private final String name;

    public BroadcastGroupAdapter(String name) {
        this.name = name;
    }
}

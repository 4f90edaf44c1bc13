package com.mirabex.tunekast3.utils;

import com.axhive.utils.RunnableWithParams;

/** Result callback: the result (null on failure) is set with setParam, then run() is called. */
public abstract class SimpleDataCallback<T> extends RunnableWithParams<T> {
}

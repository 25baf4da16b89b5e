/*
 * Java side of the engine stand-in (stubs/native, libsempire.so): every native call the stand-in takes is
 * printed and recorded here, so that a run's log and the tests can see what reached the engine.
 */
package com.fenvimex.stubs.engine;

import java.util.ArrayList;
import java.util.List;

public final class Engine {
    private static final List<String> calls = new ArrayList<>();

    private Engine() {
    }

    /** Called by the native stand-in with one line: the method's name and its arguments. */
    public static synchronized void called(String line) {
        calls.add(line);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}

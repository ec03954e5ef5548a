package org.lsposed;

import java.util.function.Supplier;

/** Runs code with a hooking framework's class on the main thread's stack, as an injected app would. */
public final class InjectedFrame {
    private InjectedFrame() {
    }

    public static <T> T call(Supplier<T> code) {
        return code.get();
    }
}

package testutil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A listener of any interface that records each call as "Name[args]", and waits for calls.
 */
public class Recorder {
    private final List<String> calls = new ArrayList<>();

    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    synchronized (calls) {
                        calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                        calls.notifyAll();
                    }
                    return null;
                }));
    }

    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Waits up to 10 s for a call whose text starts with prefix, and returns it. */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (calls) {
            while (true) {
                for (String c : calls)
                    if (c.startsWith(prefix))
                        return c;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("no call " + prefix + " in " + calls);
                calls.wait(left);
            }
        }
    }
}

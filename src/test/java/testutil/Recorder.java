package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
                    }
                    return null;
                }));
    }

    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * Waits up to 20 s for a call whose text starts with prefix, and returns it; the main looper
     * runs meanwhile.
     */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String c : calls())
                if (c.startsWith(prefix))
                    return c;
            Thread.sleep(5);
        }
        throw new AssertionError("no call " + prefix + " in " + calls());
    }
}

package app.speedtest.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.speedtest.SpeedTestPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The Flutter app's part: registers the plugin over a Robolectric activity and a new messenger,
 * keeps the events of "speed_test_event" and calls methods on "speed_test" from the main thread.
 */
public class FlutterHost {

    /** What a call answers when the plugin does not know its method. */
    public static final Object NOT_IMPLEMENTED = new Object();

    /** The events that the sink got, in order; each a map of "type" and "data". */
    public final List<Map<String, String>> events = new ArrayList<>();

    private final BinaryMessenger messenger = new BinaryMessenger();

    public FlutterHost() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpeedTestPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }
        });
    }

    public EventChannel.StreamHandler stream() {
        return (EventChannel.StreamHandler) messenger.getHandler("speed_test_event");
    }

    public void listen() {
        stream().onListen(null, new EventChannel.EventSink() {
            @Override
            @SuppressWarnings("unchecked")
            public void success(Object event) {
                events.add((Map<String, String>) event);
            }
        });
    }

    /**
     * Calls method on "speed_test" and idles the main looper, where results and broadcasts
     * arrive, until the result has come.
     */
    public Object call(String method, Map<String, Object> arguments) throws InterruptedException {
        final Object[] answer = new Object[1];
        final boolean[] done = new boolean[1];
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getHandler("speed_test");
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                done[0] = true;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
                done[0] = true;
            }
        });
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done[0]) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(method + " gave no result");
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return answer[0];
    }
}

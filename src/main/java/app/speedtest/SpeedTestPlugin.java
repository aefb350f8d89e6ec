/*
 * Connects a Flutter app to native speed measurements: calls on the "speed_test" method channel
 * start upload, download and ping tasks on background threads, fetch server and client details
 * over HTTP, switch between bit and byte units, and start traffic monitoring. Each running task,
 * and the traffic listener, stores its latest reading in a shared field and then sends an empty
 * broadcast. The receivers registered in onListen read that field, format it, and push a map with
 * a "type" and a JSON "data" string to the event sink. Events reach Dart only between onListen and
 * onCancel, and replies from worker threads are posted back through the main-thread handler.
 */
package app.speedtest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.speedtest.model.DownloadProgress;
import app.speedtest.model.PingResult;
import app.speedtest.model.TrafficSpeed;
import app.speedtest.model.UploadProgress;
import app.speedtest.monitor.SpeedFormatter;
import app.speedtest.monitor.SpeedListener;
import app.speedtest.monitor.SpeedMonitor;
import app.speedtest.monitor.SpeedMonitor.MonitorMode;
import app.speedtest.task.DownloadTask;
import app.speedtest.task.PingTask;
import app.speedtest.task.UploadTask;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as both the method handler and the stream handler, so the method calls and
 * the event receivers share these fields.
 */
public class SpeedTestPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Each receiver field is null whenever it is not registered, and onCancel relies on that to
     * unregister only the receivers that exist.
     */
    private BroadcastReceiver uploadReceiver;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver pingReceiver;
    private BroadcastReceiver trafficReceiver;

    /**
     * Each action string is used both as the broadcast intent action and as the "type" value of
     * the event sent to Dart, so the Dart side tells events apart by these exact strings.
     */
    private static String uploadAction = "com.example.speed_test.UPLOAD_RECEIVE";
    private static String downloadAction = "com.example.speed_test.DOWNLOAD_RECEIVE";
    private static String pingAction = "com.example.speed_test.PING_RECEIVE";
    private static String trafficAction = "com.example.speed_test.TRAFFIC_SPEED";

    /**
     * Latest readings, written by worker threads or the traffic listener just before a broadcast
     * and read by the matching receiver when the broadcast arrives; each poll replaces the whole
     * object.
     */
    private PingResult pingResult;
    private UploadProgress uploadProgress;
    private DownloadProgress downloadProgress;
    private TrafficSpeed trafficSpeed;

    private Context context;
    /**
     * Read every time a value is formatted, so changing it affects the next event, even while a
     * test is running.
     */
    private boolean showSpeedInBits = false;

    private SpeedMonitor speedMonitor;

    /**
     * Keeps the application context rather than the activity, and all receivers are registered and
     * unregistered on this same context.
     */
    private SpeedTestPlugin(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    /**
     * Creates one plugin instance and attaches it to both channels; the names "speed_test" and
     * "speed_test_event" must match the names used on the Dart side.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {

        SpeedTestPlugin speedTestPlugin = new SpeedTestPlugin(registrar.activity());

        final MethodChannel channel = new MethodChannel(registrar.messenger(), "speed_test");
        channel.setMethodCallHandler(speedTestPlugin);

        final EventChannel eventChannel = new EventChannel(registrar.messenger(), "speed_test_event");
        eventChannel.setStreamHandler(speedTestPlugin);

    }

    /**
     * Bound to the main looper so that worker threads can hand method results back to the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The receiver ignores the intent's contents; the broadcast only signals that uploadProgress
     * has changed. The null check skips broadcasts that arrive before any progress has been
     * stored.
     */
    private BroadcastReceiver createUploadReceiver(final EventChannel.EventSink eventSink) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (uploadProgress == null) {
                    return;
                }
                // All values are strings: byte counts and rates go through SpeedFormatter with the
                // current unit setting, and elapsed time becomes text by concatenation with an
                // empty string.
                Map<String, String> data = new HashMap<>();
                data.put("uploadedByte", SpeedFormatter.formatBytes(uploadProgress.uploadedBytes, showSpeedInBits));
                data.put("uploadElapsedTime", "" + uploadProgress.elapsedTime);
                data.put("instanceUploadRate", SpeedFormatter.formatSpeed(uploadProgress.instantRate, showSpeedInBits));
                data.put("finalUploadRate", SpeedFormatter.formatSpeed(uploadProgress.finalRate, showSpeedInBits));

                JSONObject jsonData = new JSONObject(data);

                // The outer map always has two entries: "type" holds the action and "data" holds
                // JSON text, so Dart has to decode "data" a second time.
                Map<String, String> event = new HashMap<>();
                event.put("type", uploadAction);
                event.put("data", jsonData.toString());

                // A receiver registered without a handler runs onReceive on the main thread, so
                // the sink is called from the main thread even though the broadcast was sent from
                // a worker thread.
                eventSink.success(event);
            }
        };
    }

    /**
     * Same event shape as the upload receiver, but with download key names; the key order in the
     * JSON is not fixed because the values come from a HashMap.
     */
    private BroadcastReceiver createDownloadReceiver(final EventChannel.EventSink eventSink) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (downloadProgress == null) {
                    return;
                }
                Map<String, String> data = new HashMap<>();
                data.put("downloadedByte", SpeedFormatter.formatBytes(downloadProgress.downloadedBytes, showSpeedInBits));
                data.put("downloadElapsedTime", "" + downloadProgress.elapsedTime);
                data.put("finalDownloadRate", SpeedFormatter.formatSpeed(downloadProgress.finalRate, showSpeedInBits));
                data.put("instantDownloadRate", SpeedFormatter.formatSpeed(downloadProgress.instantRate, showSpeedInBits));

                JSONObject jsonData = new JSONObject(data);

                Map<String, String> event = new HashMap<>();
                event.put("type", downloadAction);
                event.put("data", jsonData.toString());

                eventSink.success(event);
            }
        };
    }

    /**
     * Sends server, instantRtt and avgRtt from pingResult, which the ping worker assigns before
     * every broadcast; the two round-trip times are sent as plain numbers in text, without
     * formatting.
     */
    private BroadcastReceiver createPingReceiver(final EventChannel.EventSink eventSink) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Map<String, String> data = new HashMap<>();
                data.put("server", pingResult.server);
                data.put("instantRtt", "" + pingResult.instantRtt);
                data.put("avgRtt", "" + pingResult.avgRtt);

                JSONObject jsonData = new JSONObject(data);

                Map<String, String> event = new HashMap<>();
                event.put("type", pingAction);
                event.put("data", jsonData.toString());

                eventSink.success(event);
            }
        };
    }

    /**
     * The traffic values are already formatted strings when trafficListener builds TrafficSpeed,
     * so this receiver copies them without formatting.
     */
    private BroadcastReceiver createTrafficReceiver(final EventChannel.EventSink eventSink) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (trafficSpeed == null) {
                    return;
                }

                Map<String, String> data = new HashMap<>();
                data.put("upStreamSpeed", trafficSpeed.upStreamSpeed);
                data.put("downStreamSpeed", trafficSpeed.downStreamSpeed);

                JSONObject jsonData = new JSONObject(data);

                Map<String, String> event = new HashMap<>();
                event.put("type", trafficAction);
                event.put("data", jsonData.toString());

                eventSink.success(event);
            }
        };
    }

    /**
     * Unregisters each receiver that is present and then clears its field, so a repeated cancel,
     * or a cancel without a listen, does nothing for that receiver.
     */
    @Override
    public void onCancel(Object arguments) {
        if (uploadReceiver != null) {
            context.unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (pingReceiver != null) {
            context.unregisterReceiver(pingReceiver);
            pingReceiver = null;
        }

        // Cancelling the stream also ends traffic monitoring: the listener is detached, the
        // monitor is stopped, and the field is cleared, so handleRunSpeedTraffic must be called
        // again to get traffic events after the next listen.
        if (speedMonitor != null) {
            speedMonitor.removeListener(trafficListener);
            speedMonitor.stop();
            speedMonitor = null;
        }

        if (trafficReceiver != null) {
            context.unregisterReceiver(trafficReceiver);
            trafficReceiver = null;
        }
    }

    /**
     * All four receivers push to the same sink, so every kind of event arrives on one Dart stream
     * and is told apart only by its "type".
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {

        uploadReceiver = createUploadReceiver(eventSink);
        context.registerReceiver(uploadReceiver, new IntentFilter(uploadAction));

        downloadReceiver = createDownloadReceiver(eventSink);
        context.registerReceiver(downloadReceiver, new IntentFilter(downloadAction));

        pingReceiver = createPingReceiver(eventSink);
        context.registerReceiver(pingReceiver, new IntentFilter(pingAction));

        trafficReceiver = createTrafficReceiver(eventSink);
        context.registerReceiver(trafficReceiver, new IntentFilter(trafficAction));

    }

    /**
     * Dispatches on the exact method name, and unknown names get notImplemented.
     * handleSetShowSpeed and handleRunSpeedTraffic reply at once on the calling thread; the other
     * methods reply later from a worker thread through mainHandler.
     */
    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (call.method.equals("handleUpload")) {
            handleUpload(call, result);
        } else if (call.method.equals("handleDownload")) {
            handleDownload(call, result);
        } else if (call.method.equals("handlePing")) {
            handlePing(call, result);
        } else if (call.method.equals("handleGetConfig")) {
            handleGetConfig(call, result);
        } else if (call.method.equals("handleGetStaticServer")) {
            handleGetStaticServer(call, result);
        } else if (call.method.equals("handleSetShowSpeed")) {
            handleSetShowSpeed(call, result);
        } else if (call.method.equals("handleRunSpeedTraffic")) {
            handleRunSpeedTraffic(call, result);
        } else {
            result.notImplemented();
        }
    }

    private void handleSetShowSpeed(MethodCall call, MethodChannel.Result result) {
        // Expects a boolean argument named showSpeedInBits; the new unit applies to every receiver
        // and to the traffic listener from their next formatting onward.
        showSpeedInBits = call.argument("showSpeedInBits");
        result.success(null);
    }

    /**
     * Runs the upload on a new thread and polls it every 100 ms, broadcasting on each round, so a
     * listening Dart stream gets about ten upload events a second. The call completes only after
     * the task reports finished; for example, a 10 s upload completes after about 100 polls.
     */
    private void handleUpload(final MethodCall call, final MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get the uploadAddr from the call arguments
                String uploadAddr = call.argument("uploadAddr");
                UploadTask uploadTask = new UploadTask(uploadAddr);
                uploadTask.start();
                // An interrupt during the sleep is caught and ignored, so the loop ends only when
                // the task reports finished.
                while (true) {
                    // The finished check is read before the progress is stored and broadcast, so
                    // the final reading is sent to Dart before the call completes.
                    boolean finished = uploadTask.isFinished();
                    // Written on this worker thread and read on the main thread by the upload
                    // receiver when the broadcast arrives.
                    uploadProgress = uploadTask.getProgress();
                    Intent intent = new Intent(uploadAction);
                    context.sendBroadcast(intent);
                    if (finished) {
                        // The reply is posted to the main thread because Flutter channel replies
                        // are expected on the platform thread; the break right after it ends the
                        // worker thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(null);
                            }
                        });
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }).start();
    }

    /**
     * Replaces any running monitor: the old one loses the listener and is stopped before a new
     * monitor in ALL mode is started. The listener is attached after start, and the call completes
     * at once; speeds then arrive as traffic events while the stream is being listened to.
     */
    private void handleRunSpeedTraffic(final MethodCall call, final MethodChannel.Result result) {
        if (speedMonitor != null) {
            speedMonitor.removeListener(trafficListener);
            speedMonitor.stop();
        }
        speedMonitor = new SpeedMonitor(MonitorMode.ALL);
        speedMonitor.start();
        speedMonitor.addListener(trafficListener);
        result.success(null);
    }

    /**
     * Works the same way as handleUpload but uses DownloadTask and the download fields, with the
     * same 100 ms poll and the same main-thread reply once the task finishes.
     */
    private void handleDownload(final MethodCall call, final MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get the downloadAddr from the call arguments
                String downloadAddr = call.argument("downloadAddr");
                DownloadTask downloadTask = new DownloadTask(downloadAddr);
                downloadTask.start();
                while (true) {
                    // The finished flag is read before the progress is stored and broadcast, so
                    // the reading taken on the last round is sent before the call completes.
                    boolean finished = downloadTask.isFinished();
                    downloadProgress = downloadTask.getProgress();
                    Intent intent = new Intent(downloadAction);
                    context.sendBroadcast(intent);
                    if (finished) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(null);
                            }
                        });
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }).start();
    }

    /**
     * Works like the upload and download pollers but waits 300 ms between rounds. pingTryCount is
     * unboxed to an int, so the Dart side must pass a whole number.
     */
    private void handlePing(final MethodCall call, final MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get the serverUrl from the call arguments
                String serverUrl = call.argument("serverUrl");
                //get the pingTryCount from the call arguments
                int pingTryCount = call.argument("pingTryCount");
                PingTask pingTask = new PingTask(serverUrl, pingTryCount);
                pingTask.start();
                while (true) {
                    // The finished flag is read before the result is stored, so the last broadcast
                    // carries the result that was current when the task was seen as finished.
                    boolean finished = pingTask.isFinished();
                    pingResult = pingTask.getResult();
                    Intent intent = new Intent(pingAction);
                    context.sendBroadcast(intent);
                    if (finished) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(null);
                            }
                        });
                        break;
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }).start();
    }

    /**
     * Returns the server list as a JSON array string. A non-200 response or an error gives "[]".
     */
    private void handleGetStaticServer(MethodCall call, MethodChannel.Result result) {
        // Parses the response line by line with string splits instead of an XML parser. Every line
        // containing "<server url" becomes one JSON object with nine string fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = new JSONArray();
                try {
                    URL url = new URL("https://www.speedtest.net/speedtest-servers-static.php");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            if (line.contains("<server url")) {
                                String urlServer = line.split("server url=\"")[1].split("\"")[0];
                                String lat = line.split("lat=\"")[1].split("\"")[0];
                                String lon = line.split("lon=\"")[1].split("\"")[0];
                                String name = line.split("name=\"")[1].split("\"")[0];
                                String country = line.split("country=\"")[1].split("\"")[0];
                                String cc = line.split("cc=\"")[1].split("\"")[0];
                                String sponsor = line.split("sponsor=\"")[1].split("\"")[0];
                                String host = line.split("host=\"")[1].split("\"")[0];
                                String id = line.split("id=\"")[1].split("\"")[0];

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("url", urlServer);
                                jsonObject.put("lat", lat);
                                jsonObject.put("lon", lon);
                                jsonObject.put("name", name);
                                jsonObject.put("country", country);
                                jsonObject.put("cc", cc);
                                jsonObject.put("sponsor", sponsor);
                                jsonObject.put("host", host);
                                jsonObject.put("id", id);

                                // Latitude and longitude stay as strings here, whereas
                                // handleGetConfig stores them as numbers.
                                jsonArray.put(jsonObject);
                            }
                        }
                        in.close();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(jsonArray.toString());
                            }
                        });
                    } else {
                        // On a non-200 response the array is still empty, so the reply is the text
                        // "[]", the same as on an error.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(jsonArray.toString());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception, including a parse failure halfway through the list,
                            // gives an empty list rather than a partial one.
                            result.success("[]");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns the client details as a JSON object string, or null on a non-200 response or an error.
     */
    private void handleGetConfig(MethodCall call, MethodChannel.Result result) {

        // Reads until the first line containing "isp=", takes every attribute from that one line,
        // and stops reading there. If no such line appears, the defaults below are sent, so the
        // reply is an object of empty strings and zeros rather than null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://www.speedtest.net/speedtest-config.php");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        String ip = "";
                        String isp = "";
                        String country = "";
                        double lon = 0.0;
                        double lat = 0.0;
                        double isprating = 0.0;
                        String rating = "";
                        String ispdlavg = "";
                        String ispulavg = "";
                        String loggedin = "";
                        while ((line = in.readLine()) != null) {
                            if (line.contains("isp=")) {
                                ip = line.split("ip=\"")[1].split(" ")[0].replace("\"", "");
                                isp = line.split("isp=\"")[1].split("\" ")[0].replace("\"", "");
                                country = line.split("country=\"")[1].split(" ")[0].replace("\"", "");
                                // lon and lat are parsed to double, so they appear in the JSON as
                                // numbers; a value that is not numeric throws and is answered with
                                // null.
                                lon = Double.parseDouble(line.split("lon=\"")[1].split(" ")[0].replace("\"", ""));
                                lat = Double.parseDouble(line.split("lat=\"")[1].split(" ")[0].replace("\"", ""));
                                // These three parse to double. A non-numeric value throws, and the
                                // catch below answers null.
                                isprating = Double.parseDouble(line.split("isprating=\"")[1].split(" ")[0].replace("\"", ""));
                                // The leading space stops this match from landing inside
                                // "isprating=", which contains "rating=" as a substring.
                                rating = line.split(" rating=\"")[1].split(" ")[0].replace("\"", "");
                                ispdlavg = line.split("ispdlavg=\"")[1].split(" ")[0].replace("\"", "");
                                ispulavg = line.split("ispulavg=\"")[1].split(" ")[0].replace("\"", "");
                                loggedin = line.split("loggedin=\"")[1].split(" ")[0].replace("\"", "");
                                break;
                            }
                        }
                        in.close();

                        // The object is sent as JSON text, and on a non-200 response or any error
                        // the reply is null, so the Dart side has to handle both.
                        final JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ip", ip);
                        jsonObject.put("isp", isp);
                        jsonObject.put("country", country);
                        jsonObject.put("lon", lon);
                        jsonObject.put("lat", lat);
                        jsonObject.put("isprating", isprating);
                        jsonObject.put("rating", rating);
                        jsonObject.put("ispdlavg", ispdlavg);
                        jsonObject.put("ispulavg", ispulavg);
                        jsonObject.put("loggedin", loggedin);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(jsonObject.toString());
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                result.success(null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called by the SpeedMonitor with raw upload and download speeds. It formats both with the
     * unit setting current at that moment, stores them in trafficSpeed, and broadcasts, and the
     * traffic receiver then forwards the pair to Dart.
     */
    private SpeedListener trafficListener = new SpeedListener() {
        @Override
        public void onSpeed(double upSpeed, double downSpeed) {

            String formattedUpSpeed = SpeedFormatter.formatSpeed(upSpeed, showSpeedInBits);
            String formattedDownSpeed = SpeedFormatter.formatSpeed(downSpeed, showSpeedInBits);

            trafficSpeed = new TrafficSpeed(formattedUpSpeed, formattedDownSpeed);

            Intent intent = new Intent(trafficAction);
            context.sendBroadcast(intent);

        }
    };
}

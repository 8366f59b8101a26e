package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.teltatra.analytics.report.struct.EventRecord;
import com.teltatra.analytics.Reports;
import com.teltatra.basic.BasicConfig;
import com.teltatra.basic.BasicManager;
import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.stub.tupserver.TupServer;
import com.teltatra.tup.TUPRSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The start command's program (README): starts the game under Robolectric as Android does, with
 * the TUP stand-in as its backend, then plays the script engine: each line read is a JavaInter
 * call, "method argument", or a move of the device: home, back, nextday, offline, online.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShell {
    public static TupServer server;
    public static ActivityController<? extends Activity> game;

    /**
     * Starts the stand-in, points the domain config at it, gives the app its public key (it has no
     * private key for the built-in one) and launches the launcher activity.
     */
    public static void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        server = new TupServer(0, new File("stubs/com/teltatra/stub/tupserver")).start();
        BasicManager.getInstance().init(new BasicConfig.Builder().setRsaPublicKey(
                new TUPRSAPublicKey(server.publicKeyBase64(), server.publicKeyMd5(), 1024)).build());
        // Writing the file first keeps the multi-process store from reloading (and losing) the write.
        BasicInfoSettings.getInstance().commit();
        BasicInfoSettings.getInstance().setString("cv_tup_domain_config",
                "{\"domainConfig\":[{\"id\":1,\"url\":\"" + server.url() + "\",\"isDefault\":true}]}");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        game = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
    }

    /** Runs the main looper until the condition holds; false after 30 seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The values of the events of that name that reached the stand-in. */
    public static List<String> events(String name) {
        List<String> values = new ArrayList<>();
        for (EventRecord event : Reports.all(name)) {
            values.add(event.value);
        }
        return values;
    }

    /** From now on, what is printed (script callbacks, the stand-in's lines) goes here. */
    public static ByteArrayOutputStream captureOutput() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        return out;
    }

    /** The device's moves: to the background and back, a day later, network off and on. */
    public static void device(String move) {
        Context app = RuntimeEnvironment.getApplication();
        switch (move) {
            case "home":
                game.pause().stop();
                break;
            case "back":
                game.restart().resume();
                break;
            case "nextday":
                // From UTC-12 to UTC+14, where the date is always a later one.
                TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
                break;
            default:
                boolean on = move.equals("online");
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Test
    public void run() throws Exception {
        start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        int shown = 0;
        for (String line; !"quit".equals(line = lines.poll(50, TimeUnit.MILLISECONDS)); ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            String[] call = line.trim().split(" ", 2);
            try {
                if (call[0].matches("home|back|nextday|offline|online")) {
                    device(call[0]);
                } else {
                    System.out.println("=> " + JavaInter.class.getMethod(call[0], String.class)
                            .invoke(null, call.length > 1 ? call[1] : ""));
                }
            } catch (ReflectiveOperationException e) {
                System.out.println("=> " + (e.getCause() != null ? e.getCause() : e));
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("script");
            for (; shown < logs.size(); shown++) {
                System.out.println("log: " + logs.get(shown).msg);
            }
        }
        server.stop();
    }
}

package altatia.comercializadoraregulada.es;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start command: runs MainActivity as the launcher intent does and passes the plugin
 * calls in -Dcalls (service action [JSON arguments], one after another) through the page's
 * bridge, printing each callback result, each JavaScript statement that the plugins hand to a
 * WebView and each screen that they start or finish. For startReading it plays the camera too: a
 * back camera, with flash when -Dflash=true, its preview shown and -Dframes preview frames posted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, Integer> statementsPrinted = new HashMap<>();
    private final Set<Activity> finished = new HashSet<>();
    private int callbacksPrinted = 0;

    @Test
    public void start() {
        AppPage page = new AppPage();
        started(page.activity);

        page.addBackCamera(Boolean.getBoolean("flash"));
        Matcher call = Pattern.compile("(\\w+)\\s+(\\w+)\\s*(\\[[^\\]]*\\])?").matcher(System.getProperty("calls", ""));
        while (call.find()) {
            String action = call.group(2);
            String args = call.group(3) == null ? "[]" : call.group(3);
            System.out.println("> " + call.group(1) + " " + action + " " + args);

            page.exec(call.group(1), action, args);
            print(page);
            if (action.equals("startReading") && page.captureScreen() != null) {
                page.showPreview();
                for (int frame = Integer.getInteger("frames", 0); frame > 0 && page.captureScreen() != null; frame--) {
                    page.sendFrame();
                    print(page);
                }
            }

            // Lets the work that the plugins queue on Cordova's thread pool run.
            long settled = System.currentTimeMillis() + 500;
            page.await(() -> System.currentTimeMillis() > settled);
            Intent intent;
            while ((intent = shadowOf(page.activity).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    started(page.launch(intent));
                }
            }
            print(page);
        }
    }

    private void started(Activity screen) {
        screens.add(screen);
        System.out.println("started " + screen.getClass().getSimpleName()
                + (screen.getIntent().hasExtra("url_params") ? " with url_params " + screen.getIntent().getStringExtra("url_params") : "")
                + ", loading " + shadowOf((WebView) screen.findViewById(100)).getLastLoadedUrl());
    }

    private void print(AppPage page) {
        for (; callbacksPrinted < page.callbacks.size(); callbacksPrinted++) {
            System.out.println("callback " + page.callbacks.get(callbacksPrinted));
        }
        for (Activity screen : screens) {
            List<String> statements = AppPage.statements(screen);
            for (int i = statementsPrinted.getOrDefault(screen, 0); i < statements.size(); i++) {
                System.out.println(screen.getClass().getSimpleName() + " javascript: " + statements.get(i));
            }
            statementsPrinted.put(screen, statements.size());
            if (screen.isFinishing() && finished.add(screen)) {
                System.out.println(screen.getClass().getSimpleName() + " finished");
            }
        }
    }
}

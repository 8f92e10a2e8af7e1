package com.sm.zigzag.spacerace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (README): starts the app and plays the calls file named by -Dcalls as the
 * page's JavaScript would, one "ACTION JSON-ARRAY" or "wait SECONDS" a line, printing each result
 * and what the screen shows. It is no test: mvn test does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void run() throws Exception {
        app.echo = true;
        System.out.println("started\n" + app.screen());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits into the action and the rest. An action with no arguments gets "[]".
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty())
                continue;
            System.out.println("> " + line);
            // "wait N" runs the main looper forward N seconds.
            if (call[0].equals("wait"))
                app.idle(Long.parseLong(call[1]));
            else
                app.exec(call[0], call.length > 1 ? call[1] : "[]");
            // Answers any new purchase screen, so a requestIap line is followed by the store's
            // answer.
            app.answerPurchaseScreen();
            System.out.println(app.screen());
        }
    }
}

package ru.selrilor.cinema;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not a test (surefire's default pattern leaves it out): boots the app as the
 * phone would, posts the web layer's calls read one per line from the file named by -Dcalls, and
 * prints each reply and each plugin event that the bridge hands to the web layer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Harness app = Harness.start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      String pluginId = call.getString("pluginId");
      String methodName = call.getString("methodName");
      JSONObject options = call.optJSONObject("options") == null ? new JSONObject() : call.getJSONObject("options");
      System.out.println("-> " + pluginId + "." + methodName + " " + options);
      if ("addListener".equals(methodName)) {
        app.listen(pluginId, options.getString("eventName"));
      } else {
        try {
          app.call(pluginId, methodName, options);
        } catch (AssertionError noAnswer) {
          System.out.println("<- no answer");
        }
      }
      print(app);
    }
    Thread.sleep(500);
    print(app);
  }

  /** Calls already answered: the bridge answers a call once, so a reply that comes again is not printed. */
  private static final Set<String> answered = new HashSet<>();

  private static void print(Harness app) throws Exception {
    Harness.idle();
    for (JSONObject message : app.drain()) {
      String event = app.eventName(message.optString("callbackId"));
      if (event != null) {
        System.out.println("<- event " + event + " " + message.optJSONObject("data"));
      } else if (!answered.add(message.optString("callbackId"))) {
        continue;
      } else if (message.getBoolean("success")) {
        System.out.println("<- ok " + (message.has("data") ? message.get("data") : "{}"));
      } else {
        System.out.println("<- error " + message.get("error"));
      }
    }
  }
}

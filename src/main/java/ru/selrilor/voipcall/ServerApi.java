/*
 * Sends JSON requests from native code straight to the app's own server. The origin comes from the
 * Capacitor server URL in CapConfig, with a fixed default as fallback, and the session cookie is
 * read from the WebView CookieManager for that origin. Each state-changing call first GETs
 * /api/csrf and sends the token with the request. request() reports every transport failure as
 * status 0, so callers only ever check Result.ok(). The calls block on network I/O, which Android
 * forbids on the main thread.
 */
package ru.selrilor.voipcall;

import android.content.Context;
import android.webkit.CookieManager;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Минимальный HTTP-клиент к /api напрямую из нативной части, без WebView. Куки берутся из
 * CookieManager, origin собирается из server URL в CapConfig.
 */
public final class ServerApi {
  private static final String DEFAULT_ORIGIN = "https://app.messenger.example";
  private static final int TIMEOUT_MS = 10_000;

  private ServerApi() {}

  /**
   * Status 0 with an empty body means the request failed before any HTTP response arrived.
   */
  static final class Result {
    final int status;
    final String body;

    Result(int status, String body) {
      this.status = status;
      this.body = body;
    }

    boolean ok() {
      return status >= 200 && status < 300;
    }
  }

  public static String origin(Context context) {
    try {
      String configured = CapConfig.loadDefault(context).getServerUrl();
      if (configured != null && configured.startsWith("http")) {
        URL url = new URL(configured);
        String port = url.getPort() > 0 ? ":" + url.getPort() : "";
        return url.getProtocol() + "://" + url.getHost() + port;
      }
    } catch (Exception ignored) {}
    return DEFAULT_ORIGIN;
  }

  public static String sessionCookie(Context context) {
    try {
      // Returns the cookie header string that CookieManager holds for the origin, or null if the
      // lookup throws.
      return CookieManager.getInstance().getCookie(origin(context));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Only paths that start with "/" get the origin prepended; full URLs and other strings pass
   * through unchanged.
   */
  public static String absolute(Context context, String path) {
    if (path == null) return null;
    if (path.startsWith("/")) return origin(context) + path;
    return path;
  }

  static Result request(Context context, String cookie, String method, String path, JSONObject body, String csrf) {
    HttpURLConnection connection = null;
    try {
      String origin = origin(context);
      connection = (HttpURLConnection) new URL(origin + path).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestMethod(method);
      // Redirects are not followed, so a 3xx comes back as a non-ok status, and its body is read
      // from the input stream because it is below 400.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Origin", origin);
      connection.setRequestProperty("Referer", origin + "/lk/messages");
      connection.setRequestProperty("X-Requested-With", "ru.selrilor.cinema.native");
      if (csrf != null) connection.setRequestProperty("x-csrf-token", csrf);
      if (body != null) {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Fixed-length streaming sends the exact UTF-8 byte count, not the character count, as
        // Content-Length.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(payload);
        }
      }
      int status = connection.getResponseCode();
      // From 400 upward the body is on the error stream, which can be null; readLimited turns a
      // null stream into "".
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      return new Result(status, readLimited(stream, 64 * 1024));
    } catch (Exception e) {
      return new Result(0, "");
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The size check runs after each read, so reading stops at the first read that finds the buffer
   * at or past the limit. That chunk is dropped, and the stream is closed by try-with-resources.
   */
  private static String readLimited(InputStream stream, int limit) throws IOException {
    if (stream == null) return "";
    try (stream) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      while ((read = stream.read(chunk)) != -1 && buffer.size() < limit) {
        buffer.write(chunk, 0, read);
      }
      return buffer.toString("UTF-8");
    }
  }

  static String csrf(Context context, String cookie) {
    // A fresh token is fetched on every call, so each sendText or markRead makes two requests.
    Result response = request(context, cookie, "GET", "/api/csrf", null, null);
    if (!response.ok()) return null;
    try {
      // A missing csrfToken field yields null, which callers treat as failure.
      return new JSONObject(response.body).optString("csrfToken", null);
    } catch (Exception e) {
      return null;
    }
  }

  static boolean sendText(Context context, String cookie, String chatId, String content, String clientId) {
    // Without a session cookie the server cannot authenticate the call, so it fails before any
    // network traffic.
    if (cookie == null || cookie.isEmpty()) return false;
    String csrf = csrf(context, cookie);
    if (csrf == null) return false;
    try {
      JSONObject body = new JSONObject();
      body.put("chatId", chatId);
      body.put("content", content);
      body.put("type", "text");
      // clientMessageId lets the caller tag the message with its own id in the same POST.
      body.put("clientMessageId", clientId);
      return request(context, cookie, "POST", "/api/messages/v2", body, csrf).ok();
    } catch (Exception e) {
      return false;
    }
  }

  static boolean markRead(Context context, String cookie, String chatId) {
    if (cookie == null || cookie.isEmpty()) return false;
    String csrf = csrf(context, cookie);
    if (csrf == null) return false;
    try {
      JSONObject body = new JSONObject();
      body.put("action", "mark_read");
      body.put("chatId", chatId);
      return request(context, cookie, "PUT", "/api/messages/v2", body, csrf).ok();
    } catch (Exception e) {
      return false;
    }
  }
}

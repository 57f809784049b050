/*
 * Builds a Discord embed payload on the caller's thread and hands the HTTP POST to a single daemon
 * worker, so notices go out one at a time in the order they were sent. send reads the enable flags
 * and URL from WrapperConfig on every call, so config changes apply without rebuilding the
 * manager. post reports non-2xx answers and exceptions through the wrapper's log instead of
 * throwing, so a failed notice never reaches the code that raised the event.
 */
package dev.spider.pterowrapper.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.config.WrapperConfig;
import dev.spider.pterowrapper.util.Errors;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts event notices to a Discord webhook as embeds, off the caller's thread, so a bot or
 * server start never waits on Discord. Settings are read at send time.
 */
public class WebhookManager {

    private final PteroWrapper wrapper;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * With one worker, posts are serialized. Because the thread is a daemon, a queued post never
     * keeps the JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PteroWrapper-Webhook");
        t.setDaemon(true);
        return t;
    });

    public WebhookManager(PteroWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** Queues the message for the webhook when it is enabled and the event isn't switched off. */
    public void send(String event, String message, int color) {
        WrapperConfig config = wrapper.getConfig();
        if (!config.isWebhookEnabled() || !config.isWebhookEventEnabled(event)) return;
        String url = config.getWebhookUrl();
        if (url.isBlank()) return;

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "PteroWrapper");
        embed.addProperty("description", message);
        embed.addProperty("color", color);
        embed.addProperty("timestamp", Instant.now().toString());
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);

        // Once shutdown has run, submit throws RejectedExecutionException; it is caught and logged
        // here rather than passed back to the caller.
        try {
            executor.submit(() -> post(url, event, body.toString()));
        } catch (Exception e) {
            log("Webhook '" + event + "' not sent: " + Errors.describe(e));
        }
    }

    private void post(String url, String event, String json) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Integer division checks only the status class: 204 gives 2 and passes, while 404
            // gives 4 and is logged together with the response body.
            if (resp.statusCode() / 100 != 2) {
                log("Webhook '" + event + "' rejected: HTTP " + resp.statusCode() + " " + resp.body());
            }
        } catch (Exception e) {
            log("Webhook '" + event + "' failed: " + Errors.describe(e));
        }
    }

    /**
     * Lets posts already queued finish but refuses new ones; it returns without waiting for them.
     */
    public void shutdown() {
        executor.shutdown();
    }

    private void log(String msg) {
        wrapper.log("[Webhook] " + msg);
    }
}

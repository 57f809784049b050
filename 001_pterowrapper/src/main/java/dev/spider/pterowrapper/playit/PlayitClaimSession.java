package dev.spider.pterowrapper.playit;

import dev.spider.pterowrapper.PteroWrapper;
import dev.spider.pterowrapper.util.Errors;

import java.security.SecureRandom;

/**
 * Links a playit.gg account with playit's claim flow: a random claim code is polled on
 * /claim/setup while the user opens {@link #getUrl()} and approves it; an accepted code is
 * exchanged for the agent's secret key, which is stored in config.yml.
 */
public class PlayitClaimSession {

    public enum Status { PENDING, WAITING_FOR_VISIT, WAITING_FOR_APPROVAL, LINKED, REJECTED, EXPIRED, FAILED }

    /** How long a claim may wait for the user before it expires. */
    private static final long TIMEOUT_MS = 10 * 60 * 1000L;
    private static final long POLL_INTERVAL_MS = 2000L;

    private final PteroWrapper wrapper;
    private final String code;
    private volatile Status status = Status.PENDING;
    private volatile String message = "Starting claim...";
    private volatile long startedAt = System.currentTimeMillis();

    public PlayitClaimSession(PteroWrapper wrapper) {
        this.wrapper = wrapper;
        byte[] bytes = new byte[5];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        this.code = sb.toString();
    }

    /** Starts polling the claim in the background. */
    public void start() {
        startedAt = System.currentTimeMillis();
        Thread t = new Thread(this::poll, "PteroWrapper-playit-claim");
        t.setDaemon(true);
        t.start();
    }

    private void poll() {
        PlayitApiClient api = wrapper.getTunnelManager().getPlayitAgent().api();
        String version = "PteroWrapper " + wrapper.getVersion();
        try {
            while (System.currentTimeMillis() - startedAt < TIMEOUT_MS) {
                String answer = api.claimSetup(code, version);
                switch (answer) {
                    case "WaitingForUserVisit" -> set(Status.WAITING_FOR_VISIT, "Open " + getUrl() + " to link your account.");
                    case "WaitingForUser" -> set(Status.WAITING_FOR_APPROVAL, "Waiting for you to approve the agent on playit.gg.");
                    case "UserRejected" -> {
                        set(Status.REJECTED, "The claim was rejected on playit.gg.");
                        return;
                    }
                    case "UserAccepted" -> {
                        String secret = api.claimExchange(code);
                        wrapper.getConfig().setPlayitSecretKey(secret);
                        wrapper.getConfig().save();
                        set(Status.LINKED, "playit.gg account linked (agent '" + wrapper.getConfig().getPlayitAgentName() + "').");
                        wrapper.log("[playit] Account linked.");
                        return;
                    }
                    default -> set(status, "Unexpected claim answer: " + answer);
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
            set(Status.EXPIRED, "The claim expired before it was approved. Start a new one.");
        } catch (InterruptedException e) {
            set(Status.FAILED, "The claim was interrupted.");
        } catch (Exception e) {
            set(Status.FAILED, "Claim failed: " + Errors.describe(e));
            wrapper.log("[playit] Claim failed: " + Errors.describe(e));
        }
    }

    private void set(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getUrl() { return "https://playit.gg/claim/" + code; }
    public Status getStatus() { return status; }
    public String getMessage() { return message; }

    /** True once the session has waited too long to count as in progress. */
    public boolean isStale() {
        return System.currentTimeMillis() - startedAt > TIMEOUT_MS + POLL_INTERVAL_MS * 5;
    }
}

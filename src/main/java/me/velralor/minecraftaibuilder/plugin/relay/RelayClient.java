package me.velralor.minecraftaibuilder.plugin.relay;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.velralor.minecraftaibuilder.common.Box;
import me.velralor.minecraftaibuilder.common.EditException;
import me.velralor.minecraftaibuilder.common.Vec3;
import me.velralor.minecraftaibuilder.libs.gson.Gson;
import me.velralor.minecraftaibuilder.libs.gson.GsonBuilder;
import me.velralor.minecraftaibuilder.libs.gson.JsonArray;
import me.velralor.minecraftaibuilder.libs.gson.JsonElement;
import me.velralor.minecraftaibuilder.libs.gson.JsonNull;
import me.velralor.minecraftaibuilder.libs.gson.JsonObject;
import me.velralor.minecraftaibuilder.libs.gson.JsonParseException;
import me.velralor.minecraftaibuilder.libs.gson.JsonParser;
import me.velralor.minecraftaibuilder.plugin.BuildService;
import me.velralor.minecraftaibuilder.plugin.CallContext;
import me.velralor.minecraftaibuilder.plugin.Drafts;
import me.velralor.minecraftaibuilder.plugin.History;
import me.velralor.minecraftaibuilder.plugin.http.RestApi;
import me.velralor.minecraftaibuilder.plugin.mcp.McpEndpoint;

/**
 * Connects this server to its panel over one outbound WebSocket, so the panel can reach
 * the tool surface ({@link McpEndpoint}) without the server opening anything to the
 * internet.
 *
 * <p>Frames are JSON objects. Requests from the panel carry an id and are answered with a
 * reply of the same id; job and draft events are sent between them. The client
 * authenticates with the bearer token in the {@code Authorization} header; a rejected
 * token arrives as a close code. Panel requests run under {@link CallContext} with a
 * panel source.
 *
 * <p>Protocol pings keep the connection alive, replies and events share a single outbound
 * queue (WebSocket permits one send at a time), progress is reported at most every
 * {@value #PROGRESS_EVERY_MS} ms, and the loss of a connection is a status followed by a
 * reconnect, never an exception.
 */
public final class RelayClient implements BuildService.JobListener {

    /** Interval of protocol pings, in seconds. */
    private static final long PING_SECONDS = 20;
    /** The panel must have spoken within this gap or the connection is dead. */
    private static final long DEAD_MILLIS = 65_000;
    /** Reconnect backoff ceiling, in seconds. */
    private static final long MAX_BACKOFF = 60;
    /** Progress of a job is reported at most this often. */
    private static final long PROGRESS_EVERY_MS = 250;

    private final URI uri;
    private final String token;
    private final McpEndpoint mcp;
    private final RestApi api;
    private final History history;
    private final Drafts drafts;
    private final BuildService service;
    private final Supplier<JsonObject> hello;
    private final Logger logger;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ExecutorService workers = Executors.newFixedThreadPool(4, daemon("AIBuilder-Relay"));
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(daemon("AIBuilder-Relay-Timer"));
    private final Map<String, Long> lastProgress = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<JsonObject>> answers = new ConcurrentHashMap<>();
    private final AtomicLong nextAsk = new AtomicLong(1);
    private final ExecutorService uploads = Executors.newSingleThreadExecutor(daemon("AIBuilder-Relay-Upload"));
    private final AtomicBoolean uploadQueued = new AtomicBoolean();

    private volatile boolean archive;

    private volatile WebSocket socket;
    private volatile boolean stopped;
    private volatile String status = "starting";
    private volatile long lastHeard;
    private volatile long lastBeat = System.currentTimeMillis();
    private long backoff = 1;
    // One chain for every outbound frame: send() must finish (or fail) before the next begins.
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    // hello supplies the object that introduces this server; history and drafts may be null.
    public RelayClient(String url, String token, McpEndpoint mcp, RestApi api, History history, Drafts drafts,
                       BuildService service, Supplier<JsonObject> hello, Logger logger) {
        this.uri = relayUri(url);
        this.token = token;
        this.mcp = mcp;
        this.api = api;
        this.history = history;
        this.drafts = drafts;
        this.service = service;
        this.hello = hello;
        this.logger = logger;
    }

    /**
     * The configured url as the WebSocket address the panel serves — a pasted http(s)
     * address is taken as-is apart from its scheme, and a bare address gets the panel's
     * relay path.
     */
    public static URI relayUri(String url) {
        String u = url.trim();
        if (u.startsWith("https://")) u = "wss://" + u.substring(8);
        else if (u.startsWith("http://")) u = "ws://" + u.substring(7);
        URI parsed = URI.create(u);
        if (!"ws".equals(parsed.getScheme()) && !"wss".equals(parsed.getScheme())) {
            throw new IllegalArgumentException("relay.url must start with wss://, ws://, https:// or http://");
        }
        String path = parsed.getRawPath();
        if (path == null || path.isEmpty() || path.equals("/")) u = u.replaceAll("/+$", "") + "/relay";
        return URI.create(u);
    }

    public String status() {
        return status;
    }

    public URI uri() {
        return uri;
    }

    /** Begins the link: event subscriptions, the first connection attempt and the heartbeat. */
    public void start() {
        service.addListener(this);
        if (drafts != null) drafts.addListener(this::onDraft);
        connect();
        timer.scheduleAtFixedRate(this::heartbeat, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
    }

    /** Closes the socket and shuts down the executors. */
    public void stop() {
        stopped = true;
        WebSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                // Waits up to two seconds for a clean close, then aborts the socket.
                s.sendClose(WebSocket.NORMAL_CLOSURE, "server stopping").get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                s.abort();
            }
        }
        workers.shutdownNow();
        uploads.shutdownNow();
        timer.shutdownNow();
    }

    private void connect() {
        if (stopped) return;
        http.newWebSocketBuilder()
                .header("Authorization", "Bearer " + token)
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(uri, new Listener())
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        failed(describe(error));
                        return;
                    }
                    // Swapping the socket, resetting the send chain and resetting backoff under
                    // the same lock as failed() and enqueue() keeps a late failure or a queued op
                    // from mixing old and new sessions.
                    synchronized (RelayClient.this) {
                        // A panel may close right after the handshake (a refused token), before
                        // this runs: closed() has taken that close, so the socket is not recorded.
                        if (ws.isInputClosed()) return;
                        socket = ws;
                        // A fresh chain keeps frames for the new socket from waiting behind a
                        // stalled send on the dead one.
                        sendChain = CompletableFuture.completedFuture(null);
                        backoff = 1;
                        lastHeard = System.currentTimeMillis();
                        if (!status.startsWith("connected"))
                            logger.info("Relay connected to " + uri);
                        status = "connected to " + uri;
                        // Queued under the lock, so no job event for this socket goes out before it.
                        sendHello();
                    }
                });
    }

    /** A connection is gone (for any reason): schedule a reconnect and wake every waiter. */
    private synchronized void failed(String why) {
        // Clearing the socket first turns every later send() and enqueue() into a no-op until
        // connect() succeeds.
        socket = null;
        archive = false; // the next session re-negotiates; queued uploads resume then
        // Waiters in answered() would otherwise block for their full minute; they see an
        // ExecutionException and report a disconnect.
        for (CompletableFuture<JsonObject> f : answers.values())
            f.completeExceptionally(new IllegalStateException("disconnected"));
        answers.clear();
        if (stopped) return;
        String next = "retrying in " + backoff + "s: " + why;
        // Logs only when the reason changes, so a panel that stays down does not log a warning on
        // every retry.
        if (!status.endsWith(why)) logger.warning("Relay " + uri + ": " + why);
        status = next;
        timer.schedule(this::connect, backoff, TimeUnit.SECONDS);
        // Backoff doubles per failure up to MAX_BACKOFF: 1, 2, 4, 8, 16, 32, 60, 60 seconds.
        backoff = Math.min(MAX_BACKOFF, backoff * 2);
    }

    /**
     * Keeps the link honest: a protocol ping goes out every {@value #PING_SECONDS} seconds,
     * and a panel that has not spoken within {@value #DEAD_MILLIS} ms is treated as gone,
     * so the client aborts the socket and reconnects itself.
     */
    private void heartbeat() {
        long now = System.currentTimeMillis();
        long gap = now - lastBeat;
        lastBeat = now;
        WebSocket s = socket;
        if (s == null) return;
        // With a 20 s period, a gap above 40 s means at least one tick was skipped (for example a
        // suspended JVM), so lastHeard is reset rather than blaming the panel for the timer's own
        // delay.
        if (gap > PING_SECONDS * 2000) {
            lastHeard = now;
        }
        // 65 s is three ping intervals plus slack, so a panel that misses two pongs in a row is
        // still tolerated.
        if (now - lastHeard > DEAD_MILLIS) {
            s.abort();
            failed("no answer from the panel");
            return;
        }
        enqueue(s, ws -> ws.sendPing(ByteBuffer.allocate(0)));
    }

    /**
     * Introduces this run and catches the panel up: the hello object with protocol,
     * history and review flags, then every running job and every open draft.
     */
    private void sendHello() {
        JsonObject o;
        try {
            o = hello.get();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Relay hello failed", e);
            // A failing hello supplier still produces a hello, with only the fields set below.
            o = new JsonObject();
        }
        o.addProperty("t", "hello");
        o.addProperty("protocol", 2);
        o.addProperty("history", history != null);
        o.addProperty("review", drafts != null && drafts.reviewOn());
        send(o);
        for (BuildService.JobInfo job : service.running()) onJob("job.start", job);
        // Replays running jobs and open drafts so a reconnected panel catches up on state it
        // missed while offline.
        if (drafts != null) drafts.openSummaries().forEach(this::onDraft);
    }

    private void onDraft(JsonObject summary) {
        if (socket == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("t", "event");
        o.addProperty("event", "draft.update");
        o.add("draft", summary);
        send(o);
    }

    /** A build job changed: report it upstream, rate-limited for progress. */
    @Override
    public void onJob(String event, BuildService.JobInfo job) {
        if (socket == null) return;
        if (event.equals("job.progress")) {
            long now = System.currentTimeMillis();
            Long last = lastProgress.get(job.id());
            // At most one progress event per job per 250 ms; start and end events are never
            // throttled.
            if (last != null && now - last < PROGRESS_EVERY_MS) return;
            lastProgress.put(job.id(), now);
        } else if (event.equals("job.end")) {
            // Dropping the entry on job end keeps the map from growing with finished jobs.
            lastProgress.remove(job.id());
        }
        JsonObject o = new JsonObject();
        o.addProperty("t", "event");
        o.addProperty("event", event);
        o.add("job", gson.toJsonTree(job));
        send(o);
    }

    // ------------------------------------------------------------------ inbound

    /** Parses one inbound frame and dispatches it; anything that is not a JSON object is logged and ignored. */
    private void handle(String text) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            logger.warning("Relay: ignoring a frame that is not a JSON object");
            return;
        }
        // A frame without "t" falls through to the unknown-type 400 reply if it has an id.
        String type = frame.has("t") ? frame.get("t").getAsString() : "";
        JsonElement id = frame.get("id");
        if (type.equals("welcome")) {
            welcome(frame);
        } else if (type.equals("answer")) {
            // Answers are completed on the listener thread; everything else that has an id runs on
            // the worker pool so a slow tool call does not stall inbound frames.
            CompletableFuture<JsonObject> f = id == null ? null : answers.remove(id.getAsLong());
            if (f != null) f.complete(frame);
        } else if (id != null) {
            workers.submit(() -> {
                RestApi.Response r;
                try {
                    r = switch (type) {
                        case "mcp" -> {
                            JsonElement body = frame.get("body");
                            JsonElement out = CallContext.withSource("panel mcp", () -> mcp.handle(body));
                            // A null result from the endpoint is sent back as 202 with a JSON null
                            // body.
                            yield out == null ? new RestApi.Response(202, JsonNull.INSTANCE)
                                    : new RestApi.Response(200, out);
                        }
                        case "api" -> {
                            String tool = frame.get("tool").getAsString();
                            JsonObject args = frame.has("args") && frame.get("args").isJsonObject()
                                    ? frame.getAsJsonObject("args") : new JsonObject();
                            // The "tools" name lists the REST tools rather than calling one, and
                            // runs outside the panel CallContext.
                            yield tool.equals("tools") ? api.list()
                                    : CallContext.withSource("panel rest", () -> api.call(tool, args));
                        }
                        case "history" -> history(frame);
                        case "draft" -> draft(frame);
                        default -> RestApi.error(400, "unknown frame type '" + type + "'");
                    };
                } catch (EditException e) {
                    r = RestApi.error(400, e.getMessage());
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Relay request failed", e);
                    r = RestApi.error(500, "internal error; see the server log");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("t", "reply");
                reply.add("id", id);
                reply.addProperty("status", r.status());
                reply.add("body", r.body() == null ? JsonNull.INSTANCE : r.body());
                send(reply);
            });
        }
    }

    /** Handles the panel's welcome: if it accepts archives, history uploads start. */
    private void welcome(JsonObject frame) {
        if (history == null || !frame.has("archive") || !frame.get("archive").getAsBoolean()) return;
        archive = true;
        history.archiveTo(this::scheduleUploads); // entries recorded from now on queue themselves
        scheduleUploads();
    }

    private void scheduleUploads() {
        // compareAndSet lets many triggers collapse into one queued pass; the flag is reset at the
        // start of the pass so entries recorded while it runs schedule another.
        if (!archive || !uploadQueued.compareAndSet(false, true)) return;
        try {
            uploads.submit(() -> {
                uploadQueued.set(false);
                for (String id : history.pendingArchives()) {
                    // Stops early once the session ends; failed() clears archive, and the next
                    // welcome restarts the pass.
                    if (!archive || socket == null) return;
                    try {
                        upload(id);
                    } catch (RuntimeException | IOException e) {
                        logger.log(Level.WARNING, "Relay: could not archive history " + id
                                + " (" + describe(e) + "); trying again later");
                        // The first failure ends the whole pass, so entries stay pending in order
                        // and are retried on the next trigger.
                        return;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // the relay is stopping
        }
    }

    /**
     * Ships one history entry: asks the panel for upload URLs, PUTs the gzipped files to
     * them, then declares the upload with its metadata. The entry is marked archived only
     * after both are answered.
     */
    private void upload(String id) throws IOException, InterruptedException {
        Map<String, Path> files = history.archiveFiles(id);
        // An entry with no files skips the URL request but is still declared and marked archived.
        if (!files.isEmpty()) {
            JsonObject ask = new JsonObject();
            ask.addProperty("t", "upload");
            ask.addProperty("kind", "history");
            ask.addProperty("entry", id);
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Path> f : files.entrySet()) {
                JsonObject one = new JsonObject();
                one.addProperty("name", f.getKey());
                one.addProperty("size", Files.size(f.getValue()));
                list.add(one);
            }
            ask.add("files", list);
            JsonObject urls = answered(ask).getAsJsonObject("urls");
            for (Map.Entry<String, Path> f : files.entrySet()) {
                // A file the panel gave no URL for makes urls.get return null and the pass fails
                // with a RuntimeException, keeping the entry pending.
                HttpRequest put = HttpRequest.newBuilder(URI.create(urls.get(f.getKey()).getAsString()))
                        .timeout(Duration.ofMinutes(5))
                        .header("Content-Type", "application/gzip")
                        .PUT(HttpRequest.BodyPublishers.ofFile(f.getValue()))
                        .build();
                HttpResponse<String> r = http.send(put, HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() / 100 != 2)
                    throw new IOException("storage answered " + r.statusCode() + " for " + f.getKey());
            }
        }
        JsonObject done = new JsonObject();
        done.addProperty("t", "uploaded");
        done.addProperty("kind", "history");
        done.addProperty("entry", id);
        done.add("detail", history.archiveDetail(id));
        JsonArray names = new JsonArray();
        files.keySet().forEach(names::add);
        done.add("files", names);
        answered(done);
        // Marked only after the panel has answered the declaration, so a disconnect at any earlier
        // step leaves the entry to be uploaded again in full.
        history.markArchived(id);
    }

    /**
     * Sends one ask frame and waits up to a minute for its answer (same id). A 2xx answer
     * returns the body; anything else, a disconnect or a timeout throws
     * {@link IOException}, with the panel's {@code error} string (or {@code "status N"})
     * for a refusal.
     */
    private JsonObject answered(JsonObject ask) throws IOException, InterruptedException {
        // Ids come from one counter for the client's lifetime, so an answer from an earlier
        // session cannot match a new ask.
        long id = nextAsk.getAndIncrement();
        ask.addProperty("id", id);
        CompletableFuture<JsonObject> f = new CompletableFuture<>();
        answers.put(id, f);
        send(ask);
        JsonObject answer;
        try {
            answer = f.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new IOException("disconnected from the panel");
        } catch (TimeoutException e) {
            throw new IOException("the panel did not answer");
        } finally {
            // Removed in every case so a timed-out ask leaves no entry behind; a late answer for
            // it is then dropped in handle().
            answers.remove(id);
        }
        // An answer without a status counts as a failure (500).
        int status = answer.has("status") ? answer.get("status").getAsInt() : 500;
        JsonElement body = answer.get("body");
        if (status / 100 != 2) {
            String msg = body != null && body.isJsonObject() && body.getAsJsonObject().has("error")
                    ? body.getAsJsonObject().get("error").getAsString() : "status " + status;
            throw new IOException("the panel refused: " + msg);
        }
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    /** Dispatches a {@code history} op to the History service, stamped as panel work. */
    private RestApi.Response history(JsonObject frame) {
        if (history == null) {
            return RestApi.error(404, "history is turned off on this server (history.enabled)");
        }
        JsonObject args = frame.has("args") && frame.get("args").isJsonObject()
                ? frame.getAsJsonObject("args") : new JsonObject();
        String op = frame.has("op") ? frame.get("op").getAsString() : "";
        return CallContext.withSource("panel", () -> switch (op) {
            case "list" -> new RestApi.Response(200, history.list(
                    args.has("limit") ? Math.max(1, Math.min(500, args.get("limit").getAsInt())) : 50,
                    args.has("before") ? args.get("before").getAsString() : null));
            case "get" -> new RestApi.Response(200, history.get(str(args, "id")));
            case "render" -> new RestApi.Response(200, history.render(str(args, "id"),
                    args.has("view") ? args.get("view").getAsString() : null,
                    args.has("corner") ? args.get("corner").getAsString() : null));
            case "blocks" -> new RestApi.Response(200, history.blocks(str(args, "id")));
            case "revert" -> new RestApi.Response(200,
                    args.has("diff")
                            ? history.revertArchived(str(args, "id"),
                                    args.getAsJsonObject("entry"),
                                    Base64.getDecoder().decode(str(args, "diff")),
                                    bool(args, "force"))
                            : history.revert(str(args, "id"), bool(args, "force")));
            default -> RestApi.error(400, "unknown history op '" + op + "'");
        });
    }

    /** Dispatches a {@code draft} op to the Drafts service, stamped as panel work. */
    private RestApi.Response draft(JsonObject frame) {
        if (drafts == null) {
            return RestApi.error(404, "drafts are not available on this server");
        }
        JsonObject args = frame.has("args") && frame.get("args").isJsonObject()
                ? frame.getAsJsonObject("args") : new JsonObject();
        String op = frame.has("op") ? frame.get("op").getAsString() : "";
        // The actor recorded for approve and reject defaults to "panel" unless the frame names
        // one.
        String by = args.has("by") ? args.get("by").getAsString() : "panel";
        return CallContext.withSource("panel", () -> switch (op) {
            case "list" -> new RestApi.Response(200, drafts.list());
            case "get" -> new RestApi.Response(200, drafts.get(str(args, "id")));
            case "render" -> new RestApi.Response(200, drafts.render(str(args, "id"),
                    args.has("view") ? args.get("view").getAsString() : null,
                    args.has("corner") ? args.get("corner").getAsString() : null));
            case "blocks" -> new RestApi.Response(200, drafts.blocks(str(args, "id")));
            case "approve" -> new RestApi.Response(200, drafts.approve(str(args, "id"), bool(args, "force"), by));
            case "reject" -> new RestApi.Response(200, drafts.reject(str(args, "id"), by));
            case "export" -> new RestApi.Response(200, drafts.export(str(args, "world"), box(args.getAsJsonArray("box"))));
            case "import" -> {
                JsonArray origin = args.getAsJsonArray("origin");
                JsonArray size = args.getAsJsonArray("size");
                yield new RestApi.Response(200, drafts.importRegion(str(args, "world"),
                        new Vec3(origin.get(0).getAsInt(), origin.get(1).getAsInt(), origin.get(2).getAsInt()),
                        size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt(),
                        str(args, "data"),
                        !args.has("air") || bool(args, "air"),
                        bool(args, "skipUnknown"),
                        args.has("label") ? args.get("label").getAsString() : null));
            }
            default -> RestApi.error(400, "unknown draft op '" + op + "'");
        });
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static Box box(JsonArray a) {
        // Rejects anything but exactly six coordinates with a 400 rather than an index error.
        if (a == null || a.size() != 6) throw new EditException("box must be [x1,y1,z1,x2,y2,z2]");
        return Box.of(new Vec3(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()),
                new Vec3(a.get(3).getAsInt(), a.get(4).getAsInt(), a.get(5).getAsInt()));
    }

    private static String str(JsonObject o, String key) {
        if (!o.has(key)) throw new EditException("missing '" + key + "'");
        return o.get(key).getAsString();
    }

    // ------------------------------------------------------------------ outbound

    /** Serialises and enqueues one frame; a dead or replaced socket turns it into a no-op. */
    private void send(JsonObject frame) {
        WebSocket s = socket;
        if (s == null) return;
        // Serialising before queueing fixes the frame's content even if the caller changes the
        // object later.
        String text = gson.toJson(frame);
        enqueue(s, ws -> ws.sendText(text, true));
    }

    /** Runs operations one at a time and only while their socket still lives. */
    private synchronized void enqueue(WebSocket s, Function<WebSocket, CompletableFuture<WebSocket>> op) {
        // The leading handle() swallows a failure of the previous step so one failed send never
        // blocks the chain; comparing s to the current socket drops frames queued for a socket
        // that has since been replaced or cleared, and completing with s keeps the chain's type.
        sendChain = sendChain.handle((v, e) -> null)
                .thenCompose(v -> s == socket ? op.apply(s) : CompletableFuture.completedFuture(s))
                .exceptionally(e -> {
                    logger.log(Level.FINE, "Relay send failed", e);
                    return null;
                });
    }

    private synchronized void closed(WebSocket ws, int code, String reason) {
        // Closes from a socket that has already been replaced are ignored so they cannot tear
        // down the live session; with none recorded, the close is that of the socket connect()
        // is still opening.
        if (socket != null && ws != socket) return;
        String why = switch (code) {
            case 4001 -> "the panel rejected relay.token";
            case 4002 -> "the panel speaks another relay protocol: " + reason;
            case 4003 -> "another server connected with the same relay.token";
            default -> "closed (" + code + (reason == null || reason.isEmpty() ? "" : ", " + reason) + ")";
        };
        if (code == 4001 || code == 4002 || code == 4003) {
            // Setting the ceiling before failed() means this retry itself waits 60 s rather
            // than the current backoff.
            backoff = MAX_BACKOFF;
        }
        failed(why);
    }

    /** Assembles text frames (they may arrive fragmented) and dispatches each, complete. */
    private final class Listener implements WebSocket.Listener {
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastHeard = System.currentTimeMillis();
            buffer.append(data);
            if (last) {
                String text = buffer.toString();
                buffer.setLength(0);
                handle(text);
            }
            // One message is requested at a time, so frames arrive in order and the buffer is used
            // by one callback at a time.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            lastHeard = System.currentTimeMillis();
            ws.request(1); // control frames are answered by the implementation
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastHeard = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            closed(ws, code, reason);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // The same guard as closed(): errors on a stale socket must not fail the current one.
            if (socket == null || ws == socket) failed(describe(error));
        }
    }

    private static String describe(Throwable t) {
        // Unwraps CompletionException and message-less wrappers so the status line shows the
        // underlying cause.
        for (; t.getCause() != null
                && (t instanceof CompletionException || t.getMessage() == null);
                t = t.getCause()) { }
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m == null ? "" : ": " + m);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}

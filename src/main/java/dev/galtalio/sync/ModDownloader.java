/*
 * Fetches each unsatisfied mod of a sync plan from a fixed set of HTTPS hosts into a temporary
 * .part file in the mods directory. It checks the file's SHA-512 against the wanted entry, then
 * moves the file onto its target name. download walks the plan and calls install for each
 * requirement. install checks the link and the file name, then calls fetch, which follows
 * redirects by hand under one overall deadline and streams the body through DownloadBody, where
 * the size cap and progress live. Before the final move, parkSuperseded moves the old jar aside so
 * a failed move can put it back, and every failure becomes a Result with a player-facing message.
 */
package dev.galtalio.sync;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Downloads the mods a {@link SyncPlan} couldn't find on the local machine,
 * straight from an approved mod CDN.
 *
 * <p>Every file is checked against the SHA-512 the Host published before we
 * trust it. A mismatch deletes the file and reports an error, so the only
 * ending that installs is a verified one.
 *
 * <p>The download link and every redirect are checked against the approved
 * hosts here, whatever the caller has already checked.
 */
public final class ModDownloader {

    /** Where we are willing to download from. Everywhere else is refused. */
    private static final Set<String> ALLOWED_HOSTS = Set.of(
            "cdn.modrinth.com",
            "edge.forgecdn.net",
            "mediafilez.forgecdn.net");
    /**
     * Subfolder of the mods directory that parkSuperseded moves replaced jars into; nothing here
     * removes a parked jar after a successful install.
     */
    public static final String REPLACED_DIRECTORY = "galtalio-replaced";

    /**
     * One deadline for the whole fetch, redirects included; each request's own timeout is set to
     * whatever time is left.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(5);
    /**
     * fetch makes at most six requests, the first plus five redirects; a sixth redirect response
     * fails the download.
     */
    private static final int MAX_REDIRECTS = 5;
    /** Largest file we accept: 512 MB. */
    private static final long MAX_FILE_BYTES = 512L * 1024 * 1024;
    private static final String USER_AGENT = "galtalio/0.1.0 (Minecraft mod)";

    private final HttpClient http;

    /**
     * The default client has a 20-second connect timeout and Redirect.NEVER, so fetch sees each
     * 3xx response and vets its Location itself.
     */
    public ModDownloader() {
        this(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build());
    }

    public ModDownloader(HttpClient http) {
        this.http = http;
    }

    /**
     * The outcome for one mod. A failure here is the player's problem and must
     * say what to do about it ("Not available from an index. Install this mod
     * manually."), not what went wrong inside us.
     */
    public record Result(ModEntry wanted, boolean installed, String detail) {}

    /**
     * Besides progress reporting, the stage picks the fallback message in downloadFailure, so
     * install advances its local stage before each phase.
     */
    public enum Stage { DOWNLOADING, VERIFYING, INSTALLING }

    /**
     * Progress for one mod: the current stage, bytes downloaded so far and the
     * expected total ({@code -1} if unknown).
     */
    public record Progress(
            ModEntry wanted, Stage stage, long downloadedBytes, long totalBytes) {}

    /**
     * Fetch and install every mod in {@code plan} we have a source for.
     * Mods without a source are reported; returns what happened to each.
     */
    public List<Result> download(SyncPlan plan, Path modsDirectory) {
        // A no-op observer, so the overload below never has to deal with missing progress
        // callbacks.
        return download(plan, modsDirectory, progress -> {});
    }

    public List<Result> download(
            SyncPlan plan, Path modsDirectory, Consumer<Progress> observer) {
        // One Result per unsatisfied requirement, in plan order, handled one after another on the
        // calling thread; install returns rather than throws, so one failed mod never stops the
        // rest.
        List<Result> results = new ArrayList<>();
        for (SyncPlan.Requirement requirement : plan.unsatisfied()) {
            // A requirement with no source touches neither the network nor the disk.
            if (requirement.source() == null) {
                results.add(new Result(requirement.wanted(), false,
                        "Not available from an index. Install this mod manually."));
                continue;
            }
            results.add(install(requirement, modsDirectory, observer));
        }
        return results;
    }

    /**
     * A synced mod name is advisory and must never choose the filesystem path.
     * Accept only a plain jar leaf below mods/.
     */
    static Optional<Path> safeTarget(String reported, Path modsDirectory) {
        // Examples: "../x.jar" fails on the slash, "C:x.jar" on the colon, ".hidden.jar" on the
        // dot, ".jar" on length (names need at least five characters, such as "a.jar"), and
        // "mod.zip" on the suffix; "Mod.JAR" passes because the suffix is compared in lower case.
        if (reported == null || reported.isBlank()
                || reported.indexOf('/') >= 0
                || reported.indexOf('\\') >= 0
                || reported.indexOf(':') >= 0
                || reported.startsWith(".")
                || reported.length() <= ".jar".length()
                || !reported.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return Optional.empty();
        }
        try {
            // A second guard after the character checks: the normalized result must sit directly
            // in the mods directory. An InvalidPathException from resolve is unchecked, so it
            // lands in the catch below and the name counts as unsafe.
            Path mods = modsDirectory.normalize();
            Path target = mods.resolve(reported).normalize();
            return mods.equals(target.getParent()) ? Optional.of(target) : Optional.empty();
        } catch (RuntimeException invalidPath) {
            return Optional.empty();
        }
    }

    /**
     * Everything that can be checked without I/O (link, host, file name) is checked before the
     * temporary file exists. checkInterrupted between phases lets a cancel stop the work at the
     * next boundary.
     */
    private Result install(SyncPlan.Requirement requirement, Path modsDirectory,
            Consumer<Progress> observer) {
        ModEntry wanted = requirement.wanted();
        ResolvedFile source = requirement.source();
        // Stays null until the temporary file is created, so the finally block has nothing to
        // delete when an early check fails.
        Path temporary = null;
        Stage stage = Stage.DOWNLOADING;
        try {
            checkInterrupted();
            URI url;
            try {
                // URI.create throws IllegalArgumentException for bad syntax and
                // NullPointerException for a null link; both get the same message.
                url = URI.create(source.downloadUrl());
            } catch (IllegalArgumentException | NullPointerException malformed) {
                return new Result(wanted, false, "Invalid download link. Check the mods again.");
            }
            if (!allowed(url)) {
                return new Result(wanted, false,
                        "Download blocked: the link is not from an approved mod CDN.");
            }

            Optional<Path> destination = safeTarget(source.fileName(), modsDirectory);
            if (destination.isEmpty()) {
                return new Result(wanted, false, "Download blocked: the file name is unsafe.");
            }
            Path target = destination.get();

            Files.createDirectories(modsDirectory);
            // The temporary file lives in the mods directory itself, so the final move never
            // leaves that directory. Its name starts with a dot and ends in .part, so it never
            // ends in .jar.
            temporary = Files.createTempFile(modsDirectory, ".galtalio-", ".part");
            HttpResponse<Path> response = fetch(url, temporary, wanted, observer);
            // For any status other than 200, fetch's handler discarded the body, so the temporary
            // file holds no response data.
            if (response.statusCode() != 200) {
                return new Result(wanted, false, httpFailure(response.statusCode()));
            }
            // The response's URI is checked again here, because this is the URI install actually
            // acts on.
            if (!allowed(response.uri())) {
                return new Result(wanted, false,
                        "Download blocked: the server redirected to an unapproved location.");
            }
            // size is what actually reached disk, and total is the Content-Length or -1; both only
            // feed Progress.
            long size = Files.size(temporary);
            long total = contentLength(response);
            checkInterrupted();

            stage = Stage.VERIFYING;
            notify(observer, new Progress(wanted, stage, size, total));
            String actual = sha512(temporary);
            // sha512 produces lower-case hex, so the comparison ignores case in case the published
            // hash uses upper case; a null published hash never matches.
            if (!actual.equalsIgnoreCase(wanted.sha512())) {
                return new Result(wanted, false,
                        "Verification failed: the file does not match the host.");
            }
            checkInterrupted();
            stage = Stage.INSTALLING;
            notify(observer, new Progress(wanted, stage, size, total));
            checkInterrupted();
            // Runs only after the hash has matched, so a bad download never disturbs the installed
            // jar. An unsafe existing name throws DownloadFailure here, before anything has moved.
            Path parked = parkSuperseded(requirement, modsDirectory);
            try {
                checkInterrupted();
                // REPLACE_EXISTING lets the new jar overwrite any file already at the target name.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | InterruptedException | RuntimeException installFailure) {
                // Rollback puts the parked jar back under its old name. A rollback failure is
                // attached as suppressed so the install failure stays the reported cause.
                if (parked != null) {
                    try {
                        Files.move(parked,
                                modsDirectory.resolve(requirement.local().fileName()),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException rollbackFailure) {
                        installFailure.addSuppressed(rollbackFailure);
                    }
                }
                // The caught exception is rethrown with its precise type, so the outer catches
                // below turn it into a Result.
                throw installFailure;
            }
            return new Result(wanted, true,
                    "installed " + target.getFileName() + " from " + source.source());
        } catch (IOException failure) {
            // downloadFailure prefers a DownloadFailure message found in the cause chain, then
            // falls back to a message for the current stage.
            return new Result(wanted, false, downloadFailure(failure, stage));
        } catch (RuntimeException failure) {
            // Unchecked failures get a generic retry message that reveals nothing internal.
            return new Result(wanted, false, "Could not complete this download. Try again.");
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored because pending.get clears it. download then calls
            // install for the next mod, whose first checkInterrupted throws at once, so every
            // remaining mod reports "Download interrupted".
            Thread.currentThread().interrupt();
            return new Result(wanted, false, "Download interrupted. Try again.");
        } finally {
            // After a successful move the temporary path no longer exists, and deleteIfExists does
            // nothing.
            discard(temporary);
        }
    }

    /**
     * isInterrupted does not clear the flag, so later checks in this call and in the caller still
     * see the cancel.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("download cancelled");
        }
    }

    private static boolean allowed(URI url) {
        if (url == null) return false;
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        return "https".equalsIgnoreCase(url.getScheme())
                && ALLOWED_HOSTS.contains(host)
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    /**
     * Fetch manually so that every redirect target is checked against the same
     * allow-list as the first request. Auto-redirect must stay disabled.
     */
    private HttpResponse<Path> fetch(URI initial, Path temporary, ModEntry wanted,
            Consumer<Progress> observer) throws IOException, InterruptedException {
        URI url = initial;
        // nanoTime is monotonic, so wall-clock changes cannot stretch or shrink the deadline.
        long deadline = System.nanoTime() + TIMEOUT.toNanos();
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new HttpTimeoutException("download deadline expired");
            }
            HttpRequest request = HttpRequest.newBuilder(url)
                    .header("User-Agent", USER_AGENT)
                    .timeout(Duration.ofNanos(remaining))
                    .GET()
                    .build();
            // Shared with the client thread that runs the body handler, which may run after this
            // thread has given up. Whichever side comes second sees the other's write and aborts
            // the body, so an abandoned download always stops.
            AtomicReference<DownloadBody> activeBody = new AtomicReference<>();
            AtomicBoolean abandoned = new AtomicBoolean();
            CompletableFuture<HttpResponse<Path>> pending = http.sendAsync(request, info -> {
                // Redirect and error bodies are discarded, so only a 200 response ever writes into
                // the temporary file.
                if (info.statusCode() != 200) {
                    return HttpResponse.BodySubscribers.replacing(null);
                }
                // Read before any bytes arrive, so DownloadBody can refuse a declared oversize
                // file without requesting data.
                long total = contentLength(info.headers());
                DownloadBody body = new DownloadBody(temporary, wanted, total, observer);
                activeBody.set(body);
                if (abandoned.get()) closeBody(body);
                return body;
            });
            HttpResponse<Path> response;
            try {
                // Recomputed because building and sending the request took time.
                long wait = deadline - System.nanoTime();
                if (wait <= 0) throw new TimeoutException("download deadline expired");
                response = pending.get(wait, TimeUnit.NANOSECONDS);
            } catch (TimeoutException timedOut) {
                abandoned.set(true);
                pending.cancel(true);
                closeBody(activeBody.get());
                throw new HttpTimeoutException("download deadline expired");
            } catch (InterruptedException interrupted) {
                abandoned.set(true);
                pending.cancel(true);
                closeBody(activeBody.get());
                throw interrupted;
            } catch (ExecutionException failed) {
                // An IOException cause is rethrown as-is; downloadFailure walks the cause chain,
                // so a DownloadFailure raised by DownloadBody still supplies its message even if
                // it is wrapped.
                Throwable cause = failed.getCause();
                if (cause instanceof IOException ioFailure) throw ioFailure;
                throw new IOException("download could not be completed", cause);
            }

            // Every response's URI is checked against the allow-list, not only the last one.
            if (!allowed(response.uri())) {
                throw new DownloadFailure(
                        "Download blocked: the server redirected to an unapproved location.");
            }
            int status = response.statusCode();
            // Only these five codes count as redirects; any other status, errors included, goes
            // back to install to judge.
            if (status != 301 && status != 302 && status != 303 && status != 307 && status != 308) {
                return response;
            }
            // Reached on the sixth redirect response, when redirects is 5.
            if (redirects == MAX_REDIRECTS) {
                throw new DownloadFailure("Too many download redirects. Check the mods again.");
            }
            String location = response.headers().firstValue("Location").orElse("");
            try {
                URI next = url.resolve(location);
                if (location.isBlank() || !allowed(next)) {
                    throw new DownloadFailure(
                            "Download blocked: the server redirected to an unapproved location.");
                }
                url = next;
            } catch (IllegalArgumentException invalidLocation) {
                throw new DownloadFailure("Invalid download redirect. Check the mods again.");
            }
        }
        // On its last pass the loop always returns or throws, so this line is never reached.
        throw new AssertionError("redirect loop must return or throw");
    }

    /**
     * Stops a body that is still being written, so an abandoned download
     * cannot keep filling the temporary file.
     */
    private static void closeBody(DownloadBody body) {
        if (body != null) body.abort(new IOException("download cancelled"));
    }

    private static long contentLength(HttpResponse<?> response) {
        return contentLength(response.headers());
    }

    /**
     * A non-numeric header throws NumberFormatException and a negative value is filtered out; both
     * give -1, meaning unknown.
     */
    private static long contentLength(HttpHeaders headers) {
        try {
            return headers.firstValueAsLong("Content-Length")
                    .stream().filter(value -> value >= 0).findFirst().orElse(-1);
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }

    private static void notify(Consumer<Progress> observer, Progress progress) {
        // A null observer is allowed and simply skipped.
        if (observer == null) return;
        try {
            observer.accept(progress);
        } catch (RuntimeException ignored) {
            // A display failure must not cancel an otherwise valid download.
        }
    }

    /**
     * Sits between the HTTP client and the ofFile writer. It counts bytes, enforces the cap and
     * reports progress. Its methods are synchronized because abort comes from the waiting thread
     * while data arrives on a client thread.
     */
    private static final class DownloadBody
            implements HttpResponse.BodySubscriber<Path> {
        private final HttpResponse.BodySubscriber<Path> file;
        private final ModEntry wanted;
        private final long total;
        private final Consumer<Progress> observer;
        private Flow.Subscription subscription;
        private long received;
        /**
         * Once set, later onNext, onError and onComplete calls are ignored, so the file writer
         * receives exactly one terminal signal.
         */
        private boolean failed;

        DownloadBody(Path target, ModEntry wanted, long total,
                Consumer<Progress> observer) {
            this.file = HttpResponse.BodySubscribers.ofFile(target);
            this.wanted = wanted;
            this.total = total;
            this.observer = observer;
        }

        @Override
        public CompletionStage<Path> getBody() {
            return file.getBody();
        }

        @Override
        public synchronized void onSubscribe(Flow.Subscription subscription) {
            this.subscription = subscription;
            // An abort that arrived before the subscription cancels it immediately.
            if (failed) {
                subscription.cancel();
                return;
            }
            // An unknown total of -1 passes. A declared total over the cap gets no progress
            // report; its demand is blocked below and the body fails straight after subscribing.
            if (total <= MAX_FILE_BYTES) {
                ModDownloader.notify(observer, new Progress(
                        wanted, Stage.DOWNLOADING, 0, total));
            }
            file.onSubscribe(new Flow.Subscription() {
                @Override
                public void request(long n) {
                    // Swallowing demand means not one byte is pulled for a body whose declared
                    // length is already too large.
                    if (total > MAX_FILE_BYTES) return;
                    subscription.request(n);
                }

                @Override
                public void cancel() {
                    subscription.cancel();
                }
            });
            if (total > MAX_FILE_BYTES) {
                fail(new DownloadFailure(
                        "Download too large (limit: 512 MB). Install it manually."));
            }
        }

        @Override
        public synchronized void onNext(List<ByteBuffer> buffers) {
            if (failed) return;
            // Written as count > MAX_FILE_BYTES - received so the sum cannot overflow. Example:
            // with received at 10 bytes under the cap, a 20-byte batch fails before any of it is
            // written, so the file never exceeds 512 MB.
            long count = buffers.stream().mapToLong(Buffer::remaining).sum();
            if (count > MAX_FILE_BYTES - received) {
                fail(new DownloadFailure(
                        "Download too large (limit: 512 MB). Install it manually."));
                return;
            }
            file.onNext(buffers);
            received += count;
            ModDownloader.notify(observer, new Progress(
                    wanted, Stage.DOWNLOADING, received, total));
        }

        /**
         * Always called with the lock held. It cancels upstream and hands the error to the file
         * writer, which completes getBody exceptionally and so fails the pending future.
         */
        private void fail(IOException error) {
            failed = true;
            if (subscription != null) subscription.cancel();
            file.onError(error);
        }

        /**
         * Called from fetch's waiting thread on timeout or interrupt; does nothing if the body has
         * already failed.
         */
        synchronized void abort(IOException error) {
            if (!failed) fail(error);
        }

        @Override
        public synchronized void onError(Throwable throwable) {
            if (!failed) {
                failed = true;
                file.onError(throwable);
            }
        }

        @Override
        public synchronized void onComplete() {
            if (!failed) file.onComplete();
        }
    }

    /**
     * Its message is already player-facing text, which downloadFailure returns word for word.
     */
    private static final class DownloadFailure extends IOException {
        DownloadFailure(String message) {
            super(message);
        }
    }

    private static String downloadFailure(IOException failure, Stage stage) {
        // The first match in cause order wins. For example, an IOException wrapping an
        // HttpTimeoutException yields the timeout message.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof DownloadFailure known) {
                return known.getMessage();
            }
            if (cause instanceof HttpTimeoutException) {
                return "Download timed out. Check your connection and try again.";
            }
            if (cause instanceof ConnectException) {
                return "Could not reach the download server. Check your connection and try again.";
            }
        }
        return switch (stage) {
            case DOWNLOADING ->
                    "Could not download this mod. Check your connection and folder access.";
            case VERIFYING ->
                    "Could not verify the downloaded file. Try again.";
            case INSTALLING ->
                    "Could not install this mod. Check that the mods folder is writable.";
        };
    }

    private static String httpFailure(int status) {
        // 429 gets its own wording; every other status shows its number.
        return status == 429 ? "Download rate limited (HTTP 429). Try again later."
                : "Download failed (HTTP " + status + "). Try again later.";
    }

    /**
     * Move the installed jar being replaced into the replaced directory under
     * mods/ instead of deleting it, so it can be put back if the install fails.
     * Returns where it was moved, or null if there was nothing to move.
     */
    private Path parkSuperseded(SyncPlan.Requirement requirement, Path modsDirectory)
            throws IOException {
        ModEntry local = requirement.local();
        // No installed counterpart means there is nothing to park, and install skips rollback.
        if (local == null) return null;
        Path existing = safeTarget(local.fileName(), modsDirectory)
                .orElseThrow(() -> new DownloadFailure(
                        "Could not replace this mod: its existing file name is unsafe."));
        // If the old file is already gone, nothing is parked and null tells install that no
        // rollback is needed.
        if (!Files.isRegularFile(existing)) return null;
        Path parked = modsDirectory.resolve(REPLACED_DIRECTORY);
        Files.createDirectories(parked);
        // Keeps the old file name, so an earlier parked copy with the same name is overwritten.
        Path backup = parked.resolve(local.fileName());
        Files.move(existing, backup, StandardCopyOption.REPLACE_EXISTING);
        return backup;
    }

    private void discard(Path temporary) {
        if (temporary == null) return;
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException ignored) {
            // Cleanup is best-effort and deliberately cannot mask the result.
        }
    }

    /**
     * Reads in 64 KB chunks and checks for cancellation before each read. Each byte becomes two
     * lower-case hex digits; the masks undo sign extension, so byte 0xA3 (-93 as a Java byte)
     * gives 'a' then '3'.
     */
    private static String sha512(Path file) throws IOException, InterruptedException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    checkInterrupted();
                    int count = input.read(buffer);
                    if (count == -1) break;
                    digest.update(buffer, 0, count);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                text.append(Character.forDigit((b >> 4) & 0xf, 16));
                text.append(Character.forDigit(b & 0xf, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-512 is required of every JDK.
            throw new IllegalStateException("SHA-512 is required by every JDK", impossible);
        }
    }
}

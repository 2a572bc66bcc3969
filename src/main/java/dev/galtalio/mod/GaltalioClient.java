/*
 * Registers end-of-client-tick handlers that run for the whole session. One always moves a pending
 * mod refusal onto the screen. A rejoin handler is added when Rejoin.wanted() names a host. An
 * invite handler and a background Steam connection are added unless invites are off. At most one
 * scripted test mode is added, chosen by system properties. The fixed-time scripts switch on the
 * shared ticks counter, while the world test and join check step through Stage, with advance
 * resetting stageTick at each step. Most scripts end the process with System.exit, using 0 for
 * pass and 1 for fail; the restart test spans two processes and records its verdict in a marker
 * file in the game directory.
 */
package dev.galtalio.mod;

import dev.galtalio.launch.Relaunch;
import dev.galtalio.mod.gui.MissingModsScreen;
import dev.galtalio.mod.gui.ModCheckScreen;
import dev.galtalio.mod.gui.OpenToFriendsScreen;
import dev.galtalio.mod.gui.SteamProblemScreen;
import dev.galtalio.steam.SteamDiagnostics;
import dev.galtalio.sync.CurseForgeResolver;
import dev.galtalio.sync.ModEntry;
import dev.galtalio.sync.ModScanner;
import dev.galtalio.sync.ModrinthResolver;
import dev.galtalio.sync.SyncPlan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one tick script is registered per process, so the ticks, stage and screen fields are never
 * shared between two scripts. tickRejoin keeps its own flag and never touches them.
 */
public final class GaltalioClient implements ClientModInitializer {
    /**
     * Boolean.getBoolean counts a property only when its value is "true", ignoring case. The
     * invite test property is instead tested for presence, because its value is the connect string
     * to deliver.
     */
    private static final String PREVIEW_PROPERTY = "galtalio.preview";
    private static final String WORLD_TEST_PROPERTY = "galtalio.worldtest";
    private static final String MISSING_MODS_PROPERTY = "galtalio.missingmods";
    private static final String STEAM_PROBLEM_PROPERTY = "galtalio.steamproblem";
    private static final String JOIN_CHECK_PROPERTY = "galtalio.joincheck";
    private static final String INVITE_TEST_PROPERTY = "galtalio.invitetest";
    private static final String FILMSTRIP_PROPERTY = "galtalio.filmstrip";
    private static final String RESTART_TEST_PROPERTY = "galtalio.restarttest";
    /**
     * Written into the game directory by the relaunched process and deleted by the first run of
     * the restart test.
     */
    private static final String RESTART_MARKER = "galtalio-restarted.txt";

    /**
     * The mods property names a folder to scan as the host's mods; a blank or absent value means
     * the game directory's mods folder. The host property is an unsigned decimal SteamID read by
     * previewHost.
     */
    private static final String PREVIEW_MODS_PROPERTY = "galtalio.preview.mods";
    private static final String PREVIEW_HOST_PROPERTY = "galtalio.preview.host";

    private static final String TEST_LEVEL = "galtalio-test";
    /**
     * The world test fails unless this key translates to exactly MENU_BUTTON_LABEL.
     */
    private static final String MENU_BUTTON_KEY = "menu.multiplayerOptions.button";
    private static final String MENU_BUTTON_LABEL = "Open to Online";

    /**
     * START_AT_TICK is measured on the ticks counter; the other two are waits measured on
     * stageTick. For example, tickPreview opens its screen at tick 60, screenshots at 100 and
     * exits at 120.
     */
    private static final int START_AT_TICK = 60;
    private static final int SETTLE_TICKS = 40;
    private static final int ACT_TICKS = 20;

    /** A SteamID used as a host that nothing is expected to answer. */
    private static final long UNREACHABLE_HOST = 76_561_199_999_999_999L;
    /**
     * The join check screenshots the unreachable-host check this many ticks after opening it,
     * expecting it to have given up by then. The restart arrival check waits this plus SETTLE_TICKS
     * before judging.
     */
    private static final int GIVE_UP_TICKS = 400;
    private static final Logger LOGGER = LoggerFactory.getLogger("galtalio");

    /**
     * ticks counts calls to the one registered script since start-up; stageTick counts calls since
     * the last advance.
     */
    private int ticks;
    private int stageTick;

    /**
     * The world test walks WAITING, LOADING_WORLD, PAUSED, SCREEN_OPEN, PRESSED, SHOT. The join
     * check skips PAUSED and adds JOINING between PRESSED and SHOT.
     */
    private enum Stage {WAITING, LOADING_WORLD, PAUSED, SCREEN_OPEN, PRESSED, JOINING, SHOT, DONE}

    private Stage stage = Stage.WAITING;
    private OpenToFriendsScreen screen;
    /**
     * passed is decided in PRESSED (world test) or JOINING (join check) and only reported in SHOT.
     * rejoined makes tickRejoin fire once. film stays null until the test world has loaded.
     */
    private boolean passed;
    private boolean rejoined;
    private Filmstrip film;

    @Override
    public void onInitializeClient() {
        // Registered unconditionally, so a refusal offered from any thread, such as the daemon
        // running buildRefusal, reaches the screen on the client thread at the next tick end.
        ClientTickEvents.END_CLIENT_TICK.register(GaltalioClient::showPendingModSync);

        Rejoin.wanted().ifPresent(host -> {
            LOGGER.info("restarted in order to join {}; will head back once the menu is up",
                    Long.toUnsignedString(host));
            // The lambda keeps the host from startup; tickRejoin does nothing until the title
            // screen appears.
            ClientTickEvents.END_CLIENT_TICK.register(client -> tickRejoin(client, host));
        });

        if (invitesEnabled()) {
            ClientTickEvents.END_CLIENT_TICK.register(GaltalioClient::showPendingInvite);
            // The Steam connection runs on a daemon thread, so it is off the client thread and
            // does not keep the JVM alive at exit.
            listenForInvites();
        }

        // In the relaunched process this registers the arrival watcher and returns true, so no
        // other test mode starts. In the first run it clears the marker and falls through to the
        // normal choice below, where the missing mods preview drives the download and the Restart
        // press.
        if (Boolean.getBoolean(RESTART_TEST_PROPERTY) && restartTestHandled()) {
            return;
        }

        // Only one test mode runs; the first one set wins.
        if (Boolean.getBoolean(STEAM_PROBLEM_PROPERTY)) {
            LOGGER.info("steam problem preview: will screenshot the diagnostics screen");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickSteamProblemPreview);
        } else if (Boolean.getBoolean(MISSING_MODS_PROPERTY)) {
            LOGGER.info("missing mods preview: will build a refusal and screenshot the screen");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickMissingModsPreview);
        } else if (System.getProperty(INVITE_TEST_PROPERTY) != null) {
            LOGGER.info("invite test: will act on a connect string as if Steam had delivered it");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickInviteTest);
        } else if (Boolean.getBoolean(FILMSTRIP_PROPERTY)) {
            LOGGER.info("filmstrip: will record the real thing, one frame per tick");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickFilmstrip);
        } else if (Boolean.getBoolean(JOIN_CHECK_PROPERTY)) {
            LOGGER.info("join check: will share a world, then join it and watch for the mod check");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickJoinCheck);
        } else if (Boolean.getBoolean(WORLD_TEST_PROPERTY)) {
            LOGGER.info("world test: will create a world, open the share screen and press start");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickWorldTest);
        } else if (Boolean.getBoolean(PREVIEW_PROPERTY)) {
            LOGGER.info("preview mode: will screenshot the share screen and quit");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickPreview);
        }
    }

    /** On unless turned off, or a self-test or the Steam problem preview is running. */
    private static boolean invitesEnabled() {
        // Any value other than "off", ignoring case, including an absent property, leaves invites
        // on unless one of the two modes below is set.
        if ("off".equalsIgnoreCase(System.getProperty("galtalio.invites", "on"))) return false;
        return !Boolean.getBoolean("galtalio.selftest")
                && !Boolean.getBoolean(STEAM_PROBLEM_PROPERTY);
    }

    private static void listenForInvites() {
        Thread.ofPlatform().daemon().name("galtalio-invite-listener").start(() -> {
            if (SteamSession.get().connect()) {
                LOGGER.info("listening for Steam invites");
            } else {
                LOGGER.info("Steam is not available, so invites will not arrive");
            }
        });
    }

    /** Opens the mod check for a pending invite, unless a download or a check is already on screen. */
    private static void showPendingInvite(Minecraft minecraft) {
        // Both guards return before PendingInvite.take, so an invite that arrives during a
        // download or a running check stays queued until the next tick with neither on screen.
        if (minecraft.gui.screen() instanceof MissingModsScreen missing && missing.downloading()) return;
        if (minecraft.gui.screen() instanceof ModCheckScreen) return;

        PendingInvite.take().ifPresent(host -> {
            String address = SteamSession.addressOf(host);
            LOGGER.info("opening the invite to {}", address);
            // The screen showing now is handed to the check, and a ServerData is built from the
            // host's address string for both name and address.
            minecraft.gui.setScreen(new ModCheckScreen(minecraft.gui.screen(), host,
                    new ServerData(address, address, ServerData.Type.OTHER), false, null));
        });
    }

    /**
     * Timeline: at tick 60 the connect string is delivered as if from Steam; at tick 80 a
     * ModCheckScreen must be showing for the parsed host; at tick 120 the process exits 0. Each
     * failure exits 1 at once, so tick 120 is reached only after a pass.
     */
    private void tickInviteTest(Minecraft minecraft) {
        ticks++;
        // Never null here, since this handler is registered only when the property is present.
        String connect = System.getProperty(INVITE_TEST_PROPERTY, "");
        switch (ticks) {
            case START_AT_TICK -> {
                LOGGER.info("invite test: delivering {}", connect);
                if (!SteamSession.get().acceptConnect(connect)) {
                    LOGGER.error("invite test: the connect string was not understood");
                    System.exit(1);
                }
            }
            case START_AT_TICK + 20 -> {
                OptionalLong wanted = SteamSession.parseConnect(connect);
                if (minecraft.gui.screen() instanceof ModCheckScreen check) {
                    // An unparseable string yields an empty OptionalLong, which becomes 0, so it
                    // only matches a check opened for host 0. A string parsing to
                    // 76561198000000001 needs a check for exactly that id.
                    if (check.hostSteamId() != wanted.orElse(0L)) {
                        LOGGER.error("invite test: FAILED - opened for {} instead of {}",
                                Long.toUnsignedString(check.hostSteamId()), wanted);
                        System.exit(1);
                        return;
                    }
                    LOGGER.info("invite test: PASSED - opened the check for {}",
                            Long.toUnsignedString(check.hostSteamId()));
                    Screenshot.grab(minecraft, false);
                } else {
                    LOGGER.error("invite test: FAILED - no screen opened, still on {}",
                            minecraft.gui.screen() == null ? "none" : minecraft.gui.screen().getClass().getSimpleName());
                    System.exit(1);
                }
            }
            case START_AT_TICK + 60 -> System.exit(0);
            default -> {
            }
        }
    }

    /** Heads back to the host once the menu is up, and only once. */
    private void tickRejoin(Minecraft minecraft, long hostSteamId) {
        // The flag is set before the screen opens, so a title screen seen again later, for example
        // after leaving the check, does not start a second rejoin.
        if (rejoined) return;
        if (!(minecraft.gui.screen() instanceof TitleScreen title)) return;

        rejoined = true;
        String address = SteamSession.addressOf(hostSteamId);
        LOGGER.info("heading back to {}", address);
        minecraft.gui.setScreen(new ModCheckScreen(title, hostSteamId,
                new ServerData(address, address, ServerData.Type.OTHER), false, null));
    }

    /**
     * Returns true when this process has handled the restart test.
     */
    private boolean restartTestHandled() {
        // Relaunch.isRelaunched() tells the two processes of the restart test apart.
        if (Relaunch.isRelaunched()) {
            // This is the relaunched process; it watches where the game goes by itself.
            LOGGER.info("restart test: the game came back, watching where it goes");
            ClientTickEvents.END_CLIENT_TICK.register(this::tickRestartArrival);
            return true;
        }
        // First run: clear any marker left by an earlier run.
        Path marker = FabricLoader.getInstance().getGameDir().resolve(RESTART_MARKER);
        try {
            // Clearing the marker means a marker found after the run can only have been written
            // during this run. A failure to delete is only logged and the test carries on.
            Files.deleteIfExists(marker);
        } catch (IOException e) {
            LOGGER.error("restart test: could not clear {}", marker, e);
        }
        LOGGER.info("restart test: will download mods and press Restart now");
        return false;
    }

    /** Watches for the relaunched game to reach the rejoin. */
    private void tickRestartArrival(Minecraft minecraft) {
        ticks++;
        // expected is true when a preview host is set. With a host set, a ModCheckScreen for that
        // same id exits 0 and any other id exits 1. With no host set, any check counts as unasked
        // and exits 1.
        boolean expected = previewHost() != 0L;
        if (minecraft.gui.screen() instanceof ModCheckScreen check) {
            boolean right = expected && check.hostSteamId() == previewHost();
            reportArrival(right
                    ? "came back and headed to " + Long.toUnsignedString(check.hostSteamId())
                    : "came back and headed somewhere unasked: " + Long.toUnsignedString(check.hostSteamId()));
            System.exit(right ? 0 : 1);
        } else if (ticks > GIVE_UP_TICKS + SETTLE_TICKS) {
            reportArrival(expected
                    ? "came back but went nowhere; wanted " + Rejoin.wanted()
                    : "came back and stayed put, with nothing to go back to");
            System.exit(expected ? 1 : 0);
        }
    }

    private static void reportArrival(String what) {
        Path marker = FabricLoader.getInstance().getGameDir().resolve(RESTART_MARKER);
        try {
            // Files.writeString creates or truncates the file by default, so the marker always
            // holds one line with the latest verdict and time.
            Files.writeString(marker, what + " at " + Instant.now() + System.lineSeparator());
            LOGGER.info("restart test: {}", what);
        } catch (IOException e) {
            LOGGER.error("restart test: could not write {}", marker, e);
        }
    }

    /** Moves a pending mod refusal onto the screen, unless a mod list is already showing. */
    private static void showPendingModSync(Minecraft minecraft) {
        // Returning before take leaves a new refusal queued while any MissingModsScreen is
        // showing, rather than replacing it.
        if (minecraft.gui.screen() instanceof MissingModsScreen) return;
        PendingModSync.take().ifPresent(refusal -> minecraft.gui.setScreen(
                new MissingModsScreen(minecraft.gui.screen(), refusal.plan(), refusal.hostSteamId())));
    }

    private void tickSteamProblemPreview(Minecraft minecraft) {
        ticks++;
        switch (ticks) {
            case START_AT_TICK -> {
                // Diagnostics run with no session given. The screen also gets a supplier that
                // repeats the same run whenever it is called.
                SteamDiagnostics.Report report = SteamDiagnostics.run(Optional.empty(),
                        FabricLoader.getInstance().getGameDir());
                minecraft.gui.setScreen(new SteamProblemScreen(null, report,
                        () -> SteamDiagnostics.run(Optional.empty(),
                                FabricLoader.getInstance().getGameDir())));
            }
            case START_AT_TICK + 40 -> {
                LOGGER.info("steam problem preview: taking a screenshot");
                Screenshot.grab(minecraft, false);
            }
            case START_AT_TICK + 80 -> {
                LOGGER.info("steam problem preview: done");
                System.exit(0);
            }
            default -> {
            }
        }
    }

    /**
     * Timeline: tick 60 starts building the refusal, 180 screenshots the screen, 220 presses
     * Download & Install, 380 screenshots the result, and 420 either stops the game or, in the
     * restart test, presses Restart. The refusal must reach the screen through showPendingModSync
     * before tick 220, or the run exits 1.
     */
    private void tickMissingModsPreview(Minecraft minecraft) {
        ticks++;
        switch (ticks) {
            case START_AT_TICK -> {
                // Scanning and resolving can be slow, so it runs off the client thread.
                Thread.ofPlatform().daemon().start(this::buildRefusal);
            }
            case START_AT_TICK + 120 -> {
                LOGGER.info("missing mods preview: taking a screenshot");
                Screenshot.grab(minecraft, false);
            }
            case START_AT_TICK + 160 -> {
                if (minecraft.gui.screen() instanceof MissingModsScreen missing) {
                    LOGGER.info("missing mods preview: pressing Download & Install");
                    missing.startDownload();
                } else {
                    LOGGER.error("missing mods preview: the screen never opened");
                    System.exit(1);
                }
            }
            case START_AT_TICK + 320 -> {
                LOGGER.info("missing mods preview: screenshotting the result");
                Screenshot.grab(minecraft, false);
            }
            case START_AT_TICK + 360 -> {
                if (!Boolean.getBoolean(RESTART_TEST_PROPERTY)) {
                    LOGGER.info("missing mods preview: done");
                    // minecraft.stop() asks the game to shut down through its own path instead of
                    // exiting at once.
                    minecraft.stop();
                } else if (minecraft.gui.screen() instanceof MissingModsScreen missing) {
                    // Press the real Restart button; the relaunched process checks the result.
                    LOGGER.info("restart test: pressing Restart now");
                    missing.restart();
                } else {
                    LOGGER.error("restart test: the screen is gone, nothing to press");
                    System.exit(1);
                }
            }
            default -> {
            }
        }
    }

    /** Scans a mods folder as the host's mods, compares it against none and offers the refusal. */
    private void buildRefusal() {
        // Also handed to Filmstrip as the action that produces a refusal. On any failure it only
        // logs, so no refusal is offered and the preview's tick-220 check exits 1.
        String from = System.getProperty(PREVIEW_MODS_PROPERTY, "");
        try {
            Path mods = from.isBlank()
                    ? FabricLoader.getInstance().getGameDir().resolve("mods")
                    : Path.of(from);
            List<ModEntry> hostMods = ModScanner.scan(mods);
            LOGGER.info("missing mods preview: pretending the host runs {} mods from {}",
                    hostMods.size(), mods);
            // The result goes to the two resolvers, Modrinth first and then CurseForge. The
            // CurseForge key comes from the environment and is null when the variable is unset.
            SyncPlan resolved = SyncPlan.compare(hostMods, List.of())
                    .resolved(new ModrinthResolver(),
                            new CurseForgeResolver(System.getenv("CURSEFORGE_API_KEY")));
            PendingModSync.offer(resolved, previewHost());
        } catch (IOException | RuntimeException e) {
            LOGGER.error("missing mods preview: could not build a plan", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * parseUnsignedLong accepts ids above Long.MAX_VALUE, storing them as negative longs. An
     * absent property gives 0, and so does a malformed one such as "abc"; callers treat 0 as no
     * host.
     */
    private static long previewHost() {
        try {
            return Long.parseUnsignedLong(System.getProperty(PREVIEW_HOST_PROPERTY, "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private void tickPreview(Minecraft minecraft) {
        ticks++;
        switch (ticks) {
            case START_AT_TICK -> {
                LOGGER.info("preview: opening the share screen");
                minecraft.gui.setScreen(new OpenToFriendsScreen(null));
            }
            case START_AT_TICK + 40 -> {
                LOGGER.info("preview: taking a screenshot");
                Screenshot.grab(minecraft, false);
            }
            case START_AT_TICK + 60 -> {
                LOGGER.info("preview: done");
                System.exit(0);
            }
            default -> {
            }
        }
    }

    /**
     * Each wait below is bounded: loading gives up after 1200 stage ticks, and every later stage
     * moves on after a fixed count. Any failure ends in finish, which exits the process.
     */
    private void tickWorldTest(Minecraft minecraft) {
        ticks++;
        stageTick++;
        switch (stage) {
            case WAITING -> {
                if (ticks >= START_AT_TICK) {
                    loadWorld(minecraft);
                    advance(Stage.LOADING_WORLD);
                }
            }
            case LOADING_WORLD -> {
                // Waits until both the integrated server and the client level exist, giving up
                // after 1200 stage ticks, about a minute at 20 ticks per second.
                if (minecraft.getSingleplayerServer() == null || minecraft.level == null) {
                    if (stageTick > 1200) finish(false, "world never loaded");
                    return;
                }
                // stageTick was reset when loadWorld was called, so this settle wait only holds
                // back a world that loaded within 40 ticks of that call.
                if (stageTick <= SETTLE_TICKS) return;

                // On a mismatch menuButtonRenamed has already called finish, which exits, so
                // returning here only guards the rest of the step.
                if (!menuButtonRenamed()) return;

                LOGGER.info("world test: screenshotting the pause menu");
                minecraft.gui.setScreen(new PauseScreen(true));
                advance(Stage.PAUSED);
            }
            case PAUSED -> {
                // The pause menu is screenshotted 20 ticks in, and the share screen opens after
                // 60.
                if (stageTick == ACT_TICKS) {
                    Screenshot.grab(minecraft, false);
                } else if (stageTick > SETTLE_TICKS + ACT_TICKS) {
                    LOGGER.info("world test: opening the share screen");
                    screen = new OpenToFriendsScreen(null);
                    minecraft.gui.setScreen(screen);
                    advance(Stage.SCREEN_OPEN);
                }
            }
            case SCREEN_OPEN -> {
                if (stageTick > ACT_TICKS) {
                    LOGGER.info("world test: pressing Start Session");
                    // The screen is kept in a field so this stage can press its button and the
                    // join check can use it as the connect parent.
                    screen.toggleSharing();
                    advance(Stage.PRESSED);
                }
            }
            case PRESSED -> {
                if (stageTick > ACT_TICKS) {
                    // passed depends only on whether SteamSession reports sharing 21 ticks after
                    // the press; the address is logged for inspection.
                    boolean sharing = SteamSession.get().sharing();
                    String address = SteamSession.get().shareAddress().orElse("none");
                    LOGGER.info("world test: sharing={} address={}", sharing, address);
                    passed = sharing;

                    Screenshot.grab(minecraft, false);
                    advance(Stage.SHOT);
                }
            }
            case SHOT -> {
                if (stageTick > SETTLE_TICKS) {
                    // The 41-tick wait leaves time after the screenshot before the process exits.
                    finish(passed, passed ? "session started" : "Start Session did nothing");
                }
            }
            case DONE -> {
            }
        }
    }

    /**
     * Shares the test world, then joins its own address and watches for the mod check.
     */
    private void tickJoinCheck(Minecraft minecraft) {
        ticks++;
        stageTick++;
        switch (stage) {
            case WAITING -> {
                if (ticks >= START_AT_TICK) {
                    loadWorld(minecraft);
                    advance(Stage.LOADING_WORLD);
                }
            }
            case LOADING_WORLD -> {
                if (minecraft.getSingleplayerServer() == null || minecraft.level == null) {
                    if (stageTick > 1200) finish(false, "world never loaded");
                    return;
                }
                // As in the world test, this settle wait is counted from the loadWorld call, not
                // from when the world appeared.
                if (stageTick <= SETTLE_TICKS) return;

                screen = new OpenToFriendsScreen(null);
                minecraft.gui.setScreen(screen);
                advance(Stage.SCREEN_OPEN);
            }
            case SCREEN_OPEN -> {
                if (stageTick > ACT_TICKS) {
                    LOGGER.info("join check: starting a session to join");
                    screen.toggleSharing();
                    advance(Stage.PRESSED);
                }
            }
            case PRESSED -> {
                if (stageTick <= ACT_TICKS) return;

                Optional<String> address = SteamSession.get().shareAddress();
                if (address.isEmpty()) {
                    finish(false, "sharing never started, nothing to join");
                    return;
                }
                LOGGER.info("join check: joining our own address {}", address.get());
                // The share screen is the connect screen's parent. The current screen is read
                // right after the call, so a diversion to ModCheckScreen must happen during
                // startConnecting to be seen.
                ConnectScreen.startConnecting(screen, minecraft,
                        ServerAddress.parseString(address.get()),
                        new ServerData(address.get(), address.get(),
                                ServerData.Type.OTHER), false, null);

                Screen diverted = minecraft.gui.screen();
                LOGGER.info("join check: screen after pressing join is {}",
                        diverted == null ? "none" : diverted.getClass().getSimpleName());
                // With mod checking off, the test inverts: it passes only if no ModCheckScreen
                // appeared.
                if (!SteamSession.enforceModCheck()) {
                    boolean honoured = !(diverted instanceof ModCheckScreen);
                    finish(honoured, honoured
                            ? "mod checking is off, and the join went straight through"
                            : "mod checking is off but the join was still held up");
                    return;
                }
                if (!(diverted instanceof ModCheckScreen)) {
                    finish(false, "the join went straight to Minecraft, mod check skipped");
                    return;
                }
                advance(Stage.JOINING);
            }
            case JOINING -> {
                Screen current = minecraft.gui.screen();
                if (current instanceof ModCheckScreen) {
                    // The check gets 600 stage ticks to leave the screen before the run fails.
                    if (stageTick > 600) {
                        finish(false, "the mod check never came back");
                    }
                    return;
                }

                LOGGER.info("join check: mod check finished, now on {}",
                        current == null ? "none" : current.getClass().getSimpleName());
                // Any outcome except a MissingModsScreen, including no screen at all, counts as
                // the host's own mods being accepted.
                passed = !(current instanceof MissingModsScreen);

                // Open the check against a host nothing answers, to show the waiting and given-up states.
                LOGGER.info("join check: opening the check screen against an unreachable host");
                // A null ServerData is passed here, so this check has no server to go on to.
                minecraft.gui.setScreen(new ModCheckScreen(screen, UNREACHABLE_HOST, null, false, null));
                advance(Stage.SHOT);
            }
            case SHOT -> {
                // Screenshots at stage ticks 40 and 400, then the verdict from JOINING is reported
                // after 440.
                if (stageTick == SETTLE_TICKS) {
                    LOGGER.info("join check: screenshotting the waiting state");
                    Screenshot.grab(minecraft, false);
                } else if (stageTick == GIVE_UP_TICKS) {
                    LOGGER.info("join check: screenshotting the state after it gave up");
                    Screenshot.grab(minecraft, false);
                } else if (stageTick > GIVE_UP_TICKS + SETTLE_TICKS) {
                    finish(passed, passed
                            ? "join was checked first, then allowed through"
                            : "our own mods were reported as missing");
                }
            }
            case DONE -> {
            }
        }
    }

    /**
     * Once the test world is loaded, records the real flow one frame per tick and
     * exits when the recording has finished.
     */
    private void tickFilmstrip(Minecraft minecraft) {
        // While film is set, each tick goes only to it. It is created once, on the first tick
        // after 60 with a loaded world, and gets the game directory and buildRefusal. 1260 is
        // START_AT_TICK plus the same 1200-tick loading limit as the other world scripts.
        ticks++;
        if (film != null) {
            film.tick(minecraft);
            if (film.finished()) System.exit(0);
            return;
        }
        // The loaded-world branch is tested before the timeout, so the timeout only fires while
        // the world is still absent.
        if (ticks == START_AT_TICK) {
            loadWorld(minecraft);
        } else if (ticks > START_AT_TICK && minecraft.getSingleplayerServer() != null
                && minecraft.level != null) {
            film = new Filmstrip(minecraft.gameDirectory, this::buildRefusal);
        } else if (ticks > 1260) {
            LOGGER.error("filmstrip: world never loaded");
            System.exit(1);
        }
    }

    private boolean menuButtonRenamed() {
        // Reads the translated text, not the key, so a resource pack or language file that changes
        // the label makes the world test fail.
        String label = Component.translatable(MENU_BUTTON_KEY).getString();
        if (MENU_BUTTON_LABEL.equals(label)) {
            LOGGER.info("world test: pause menu button reads \"{}\"", label);
            return true;
        }
        finish(false, "the pause menu button reads \"" + label
                + "\", not \"" + MENU_BUTTON_LABEL + "\"" +
                " - is " + MENU_BUTTON_KEY + " still the right key?");
        return false;
    }

    private void advance(Stage next) {
        stage = next;
        stageTick = 0;
    }

    /**
     * stage is set to DONE before the exit call.
     */
    private void finish(boolean passed, String message) {
        stage = Stage.DONE;
        LOGGER.info("{}: {} - {}", runName(), passed ? "PASSED" : "FAILED", message);
        System.exit(passed ? 0 : 1);
    }

    /**
     * Only these two names exist; every other mode that calls loadWorld is logged as "world test".
     */
    private static String runName() {
        return Boolean.getBoolean(JOIN_CHECK_PROPERTY) ? "join check" : "world test";
    }

    private void loadWorld(Minecraft minecraft) {
        // An existing saves/galtalio-test folder is reopened, so its seed and contents carry over
        // between runs. Only a missing folder leads to a new world.
        File testWorld = new File(minecraft.gameDirectory, "saves/" + TEST_LEVEL);
        if (testWorld.isDirectory()) {
            LOGGER.info("{}: opening the existing test world", runName());
            minecraft.createWorldOpenFlows().openWorld(TEST_LEVEL,
                    () -> LOGGER.warn("{}: could not open the test world", runName()));
            return;
        }

        LOGGER.info("{}: creating a test world", runName());
        LevelSettings settings = new LevelSettings(
                TEST_LEVEL,
                GameType.CREATIVE,
                LevelSettings.DifficultySettings.DEFAULT,
                true,
                WorldDataConfiguration.DEFAULT
        );
        // A creative world with cheats on, built from the normal world preset.
        WorldOptions options = WorldOptions.defaultWithRandomSeed();
        // A new world gets a random seed each time it is created, and the current screen is passed
        // to createFreshLevel.
        minecraft.createWorldOpenFlows().createFreshLevel(TEST_LEVEL, settings, options,
                WorldPresets::createNormalWorldDimensions, minecraft.gui.screen());
    }
}

package dev.galtalio.mod;

import dev.galtalio.mod.gui.MissingModsScreen;
import dev.galtalio.mod.gui.OpenToFriendsScreen;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launch trailer: dresses the singleplayer world, then drives the camera
 * and the sharing screens on a fixed timeline and saves one screenshot per
 * tick.
 */
public final class Filmstrip {

  private static final Logger LOGGER = LoggerFactory.getLogger("galtalio");

  /**
   * One frame is saved per game tick, so at 20 ticks a second the frames play back in real time.
   */
  public static final int FPS = 20;

  // Ticks waited before recording, then the timeline in ticks from there.
  private static final int SETUP = 40;
  private static final int WORLD = 0;
  private static final int PAUSE = 70;
  private static final int SHARE = 115;
  private static final int PRESS_START = 170;
  private static final int BUILD_REFUSAL = 245;
  private static final int PRESS_DOWNLOAD = 355;

  /**
   * This gives 485 frames, about 24 seconds at FPS.
   */
  private static final int END = 485;

  private static final long GOLDEN_HOUR = 23_100;

  private final File outputDirectory;
  private final Runnable buildRefusal;
  private int tick;
  private int frame;
  private OpenToFriendsScreen share;
  private boolean finished;

  /**
   * @param buildRefusal run on its own thread to bring up the missing-mods
   *     screen that is filmed later.
   */
  public Filmstrip(File outputDirectory, Runnable buildRefusal) {
    this.outputDirectory = outputDirectory;
    this.buildRefusal = buildRefusal;
  }

  public boolean finished() {
    return finished;
  }

  /**
   * Tick 1 dresses the set, ticks 2 to 39 wait, and tick 40 is timeline offset 0.
   */
  public void tick(Minecraft minecraft) {
    if (finished) {
      return;
    }
    tick++;

    if (tick == 1) {
      dressTheSet(minecraft);
      return;
    }
    if (tick < SETUP) {
      return; // let the world appear in its own time and not ours
    }

    int at = tick - SETUP;
    act(minecraft, at);

    // At END, act still runs once, but no frame is taken.
    if (at < END) {
      capture(minecraft);
    } else {
      LOGGER.info("filmstrip: {} frames written to {}", frame, outputDirectory);
      finished = true;
    }
  }

  private void dressTheSet(Minecraft minecraft) {
    minecraft.gui.hud.toggle();

    // Fixed time and clear weather for the whole recording.
    run(minecraft, "time set " + GOLDEN_HOUR);
    // 6000 ticks of clear weather outlasts the recording.
    run(minecraft, "weather clear 6000");
    run(minecraft, "gamerule doDaylightCycle false");
    run(minecraft, "gamerule doWeatherCycle false");

    // Fly the player up and tilt the view slightly downward.
    var player = minecraft.player;
    // With no player, the set is dressed without moving the camera.
    if (player != null) {
      player.getAbilities().flying = true;
      player.onUpdateAbilities();
      player.setPos(player.getX(), player.getY() + 22, player.getZ());
      player.setXRot(12);
    }

    LOGGER.info("filmstrip: set dressed, recording {} frames", END);
  }

  private static void run(Minecraft minecraft, String command) {
    var server = minecraft.getSingleplayerServer();
    if (server == null) {
      return; // no integrated server to run commands on
    }
    // Commands are queued onto the server thread, not run on this one.
    server.execute(
        () ->
            server
                .getCommands()
                .performPrefixedCommand(server.createCommandSourceStack(), command));
  }

  private void act(Minecraft minecraft, int at) {
    var player = minecraft.player;

    // At 0.22 degrees a tick, the 70 ticks before PAUSE pan the view by 15.4 degrees.
    if (at < PAUSE && player != null) {
      player.setYRot(player.getYRot() + 0.22f); // slow pan until the pause menu opens
      return;
    }

    switch (at) {
      case PAUSE -> minecraft.gui.setScreen(new PauseScreen(true));
      case SHARE -> {
        share = new OpenToFriendsScreen(null);
        minecraft.gui.setScreen(share);
      }
      case PRESS_START -> {
        LOGGER.info("filmstrip: starting a session on camera");
        // share was set at SHARE, which comes earlier on the timeline.
        share.toggleSharing();
      }
      case BUILD_REFUSAL -> {
        // On its own thread so the tick is not held up.
        LOGGER.info("filmstrip: building a real refusal to film");
        // The thread is a daemon, so it never keeps the game from exiting.
        Thread.ofPlatform().daemon().name("galtalio-filmstrip").start(buildRefusal);
      }
      case PRESS_DOWNLOAD -> {
        // The refusal has 110 ticks to open its screen. If it has not, the film continues without
        // the download.
        if (minecraft.gui.screen()
            instanceof MissingModsScreen missing) {
          LOGGER.info("filmstrip: downloading on camera");
          missing.startDownload();
        } else {
          LOGGER.warn("filmstrip: the missing mods screen never opened, carrying on");
        }
      }
      default -> {
      }
    }
  }

  private void capture(Minecraft minecraft) {
    frame++;
    // Numbering starts at 1 with five digits, e.g. frame_00001.png.
    String name = String.format("frame_%05d.png", frame);
    Screenshot.grab(outputDirectory, name, minecraft.gameRenderer.mainRenderTarget(), 1, message -> {});
  }
}

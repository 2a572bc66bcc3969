package dev.galtalio.mod;

import dev.galtalio.steam.SteamLibrary;
import dev.galtalio.steam.SteamNative;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point: check that the Steam library can be found, and say so plainly if it cannot.
 *
 * <p>A missing {@code steam_api64.dll} otherwise looks like everything else -- the share screen
 * opens, nothing works, and there is no line in the log that would say why.
 */
public final class Galtalio implements ModInitializer {
	/**
	 * Also used by SteamSession as its logger name.
	 */
	public static final String MOD_ID = "galtalio";

	/**
	 * Dev aid: actually bring Steam up and raise the relay network connection, then report what
	 * happened, so the FFM bindings and the relay path can be verified from inside the game.
	 *
	 * <p>Passing {@code galtalio.selftest.exit} as well quits the process as soon as that is
	 * known, with the result as exit code, for checking from a script.
	 */
	private static final String SELF_TEST_PROPERTY = "galtalio.selftest";
	private static final String SELF_TEST_EXIT_PROPERTY = "galtalio.selftest.exit";
	/**
	 * 15 seconds, polled every 100 ms, so at most about 150 polls.
	 */
	private static final int RELAY_WAIT_MILLIS = 15_000;

	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		Path configDirectory = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
		Path gameDirectory = FabricLoader.getInstance().getGameDir();
		// Resolved here only to report on it. SteamSession.start() provides the library again when
		// Steam is first needed.
		SteamLibrary.Provision library = SteamLibrary.provide(configDirectory, gameDirectory);

		if (library.library().isEmpty()) {
			LOGGER.warn("Galtalio loaded but has no usable steam_api64.dll: {}. "
					+ "Sharing will not work. Put one in {} or set -Dgaltalio.steamapi=<path>",
					library.explanation(), configDirectory);
			return;
		}

		LOGGER.info("Galtalio ready, Steam library at {} - {}",
				library.library().get(), library.explanation());

		// Boolean.getBoolean is true only for the value "true", in any case.
		if (Boolean.getBoolean(SELF_TEST_PROPERTY)) {
			verifyMixins();
			runSelfTest(library.library().get());
		}
	}

	/**
	 * Loads each mixin target class and logs the outcome, since a mixin failing to apply is
	 * otherwise silent.
	 */
	private void verifyMixins() {
		for (String target : new String[] {
				"net.minecraft.client.server.IntegratedServer",
				"net.minecraft.client.gui.screens.ConnectScreen",
				"net.minecraft.client.gui.Gui",
				"net.minecraft.server.players.PlayerList",
				"net.minecraft.server.network.ServerLoginPacketListenerImpl",
		}) {
			try {
				// initialize=false loads the class without running its static initializers;
				// loading alone is what the mixins apply to.
				Class.forName(target, false, getClass().getClassLoader());
				LOGGER.info("self test: mixins applied to {}", target);
			} catch (Throwable t) {
				LOGGER.error("self test: mixins FAILED on {}", target, t);
			}
		}
	}

	private void runSelfTest(Path steamApi) {
		boolean passed = false;
		LOGGER.info("self test: starting Steam");
		try {
			if (SteamLibrary.ensureAppIdFile(Path.of("").toAbsolutePath(), SteamNative.TEST_APP_ID)) {
				LOGGER.info("self test: wrote steam_appid.txt");
			}

			// A separate SteamNative from SteamSession's, closed as soon as the test ends.
			try (SteamNative steam = new SteamNative(steamApi)) {
				steam.init();
				LOGGER.info("self test: signed in as {} ({}), {} friends",
						steam.personaName(), steam.steamId(), steam.friends().size());

				steam.initRelayNetworkAccess();
				// Pump callbacks until the relay network is ready or the wait runs out.
				long deadline = System.currentTimeMillis() + RELAY_WAIT_MILLIS;
				SteamNative.RelayStatus status = steam.relayStatus();
				while (!status.ready() && System.currentTimeMillis() < deadline) {
					steam.runCallbacks();
					Thread.sleep(100);
					status = steam.relayStatus();
				}

				LOGGER.info("self test: relay {} - {}", status.availabilityName(), status.debugMessage());
				// Passing requires the relay network to be ready, not just Steam signing in.
				passed = status.ready();
				LOGGER.info(passed
						? "self test: PASSED - FFM bindings work inside Minecraft"
						: "self test: FAILED - Steam came up but the relay network did not");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.warn("self test: interrupted");
		} catch (Exception e) {
			LOGGER.error("self test: FAILED", e);
		}

		// Exit code 0 on pass, 1 otherwise. It is reached only from the self test, so the exit
		// property alone does nothing.
		if (Boolean.getBoolean(SELF_TEST_EXIT_PROPERTY)) {
			LOGGER.info("self test: exiting before the game starts");
			System.exit(passed ? 0 : 1);
		}
	}
}

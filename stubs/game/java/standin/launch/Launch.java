/* Stand-in for the game's loader (see README): not Fabric's code, only what the mod needs to run. */
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Starts the game as its loader does: {@code --gameDir <dir> --username <name>}. Every jar in
 * {@code <gameDir>/mods} is loaded, the mixin configs their {@code fabric.mod.json} name are
 * applied with Mixin, then the game's main class runs in the game's class loader.
 */
public final class Launch {
    private Launch() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(option(args, "--gameDir", "."));
        List<Path> mods = mods(gameDir.resolve("mods"));

        List<URL> classPath = new ArrayList<>();
        classPath.add(Launch.class.getProtectionDomain().getCodeSource().getLocation());
        for (Path mod : mods) {
            classPath.add(mod.toUri().toURL());
        }
        GameClassLoader loader = new GameClassLoader(classPath.toArray(URL[]::new), Launch.class.getClassLoader());
        GameMixinService.use(loader);

        MixinBootstrap.init();
        for (Path mod : mods) {
            for (String config : mixinConfigs(mod)) {
                Mixins.addConfiguration(config);
            }
        }
        ((GameMixinService) MixinService.getService()).startTransforming();

        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("net.minecraft.client.main.Main", true, loader)
                .getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }

    /** The value after {@code name} on the command line. */
    public static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    private static List<Path> mods(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
    }

    private static List<String> mixinConfigs(Path mod) throws IOException {
        try (ZipFile jar = new ZipFile(mod.toFile())) {
            ZipEntry metadata = jar.getEntry("fabric.mod.json");
            if (metadata == null) return List.of();
            try (Reader reader = new InputStreamReader(jar.getInputStream(metadata), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> configs = new ArrayList<>();
                if (root.has("mixins")) {
                    for (JsonElement config : root.getAsJsonArray("mixins")) {
                        configs.add(config.getAsString());
                    }
                }
                return configs;
            }
        }
    }
}

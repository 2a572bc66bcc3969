package dev.galtalio.launch;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starting the game again as this process exits.
 *
 * <p>The command line comes from {@link ProcessHandle} where the JVM reports
 * both the executable and its arguments; on Windows, failing that, it is read
 * through {@code GetCommandLineW} and split with {@code CommandLineToArgvW}.
 *
 * <p>We arm a shutdown hook rather than call {@code exit} under the game.
 */
public final class Relaunch {

  /** Environment variable set on the process we start again. */
  public static final String MARKER = "GALTALIO_RELAUNCHED";

  /**
   * Set once and never cleared, so at most one relaunch hook is added per process.
   */
  private static final AtomicBoolean ARMED = new AtomicBoolean();

  private Relaunch() {}

  /** The launch argv we confidently know, or nothing. */
  public static Optional<List<String>> command() {
    var arguments = ProcessHandle.current().info().arguments();
    var executable = ProcessHandle.current().info().command();
    // Both the executable and a non-empty argument list are needed. Otherwise the Windows path is
    // tried, and every other system gets nothing.
    if (arguments.isPresent() && executable.isPresent() && arguments.get().length > 0) {
      var argv = new ArrayList<String>();
      argv.add(executable.get());
      argv.addAll(List.of(arguments.get()));
      return Optional.of(List.copyOf(argv));
    }
    if (System.getProperty("os.name", "")
        .toLowerCase(Locale.ROOT)
        .startsWith("windows")) {
      return windowsCommandLine();
    }
    return Optional.empty();
  }

  /** Whether {@link #command()} can say how we were launched. */
  public static boolean available() {
    // This runs the whole lookup on each call, including the native calls on Windows.
    return command().isPresent();
  }

  /** Start the game again as we exit. */
  public static void onExit() throws IOException {
    onExit(Map.of());
  }

  /** Start the game again as we exit, with {@code env} added to its
   *  environment. */
  public static void onExit(Map<String, String> env) throws IOException {
    // This throws before arming, so a failed call leaves a later call free to arm.
    var command = command().orElseThrow(() ->
        new IOException("this system does not say how the game was started"));
    // The map is copied now, so later changes to the caller's map are not seen by the hook. A null
    // key or value fails here, before arming.
    var extraEnv = Map.copyOf(env);
    if (!ARMED.compareAndSet(false, true)) return; // one leap per process
    Runtime.getRuntime()
        .addShutdownHook(
            new Thread(
                () -> {
                  try {
                    // The child inherits this process's environment. Because extraEnv is applied
                    // after MARKER, an entry with that name replaces "1".
                    var builder = new ProcessBuilder(command);
                    builder.environment().put(MARKER, "1");
                    builder.environment().putAll(extraEnv);
                    // Output is discarded so the child never blocks on a pipe that nobody reads
                    // once this process is gone.
                    builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    builder.redirectError(ProcessBuilder.Redirect.DISCARD);
                    // This does not wait for the child, so shutdown goes on at once.
                    builder.start();
                  } catch (IOException e) {
                    System.err.println("[galtalio] could not start the game again: " + e);
                  }
                },
                "galtalio-relaunch"));
  }

  /** Whether this process was itself started by {@link #onExit}. */
  public static boolean isRelaunched() {
    // Any value counts, even an empty one.
    return System.getenv(MARKER) != null;
  }

  /**
   * Our Windows command line, read with {@code GetCommandLineW} and split into
   * arguments by {@code CommandLineToArgvW}. Any failure gives nothing.
   */
  private static Optional<List<String>> windowsCommandLine() {
    // The confined arena holds the library lookups and the argc cell. Closing it releases them, so
    // nothing from it may escape this block.
    try (var arena = Arena.ofConfined()) {
      var linker = Linker.nativeLinker();
      var kernel32 = SymbolLookup.libraryLookup("kernel32.dll", arena);
      var shell32 = SymbolLookup.libraryLookup("shell32.dll", arena);
      var getCommandLineW =
          linker.downcallHandle(
              kernel32.find("GetCommandLineW").orElseThrow(),
              FunctionDescriptor.of(ValueLayout.ADDRESS));
      var commandLineToArgvW =
          linker.downcallHandle(
              shell32.find("CommandLineToArgvW").orElseThrow(),
              FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
      var localFree = linker.downcallHandle(
          kernel32.find("LocalFree").orElseThrow(),
          FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS));

      // This buffer belongs to the process and is never freed here.
      var commandLine = (MemorySegment) getCommandLineW.invokeExact();
      if (commandLine == null || MemorySegment.NULL.equals(commandLine)) return Optional.empty();

      var argc = arena.allocate(ValueLayout.JAVA_INT);
      var argv = (MemorySegment) commandLineToArgvW.invokeExact(commandLine, argc);
      if (argv == null || MemorySegment.NULL.equals(argv)) return Optional.empty();
      // Reached only with a non-null argv, which is the single block CommandLineToArgvW allocated
      // and LocalFree releases.
      try {
        int n = argc.get(ValueLayout.JAVA_INT, 0);
        if (n <= 0) return Optional.empty();
        // For example, n = 3 on a 64-bit system gives 24 bytes of pointers.
        var pointers = argv.reinterpret(n * ValueLayout.ADDRESS.byteSize());
        var arguments = new ArrayList<String>(n);
        for (int i = 0; i < n; i++) {
          arguments.add(wideString(pointers.getAtIndex(ValueLayout.ADDRESS, i)));
        }
        return Optional.of(List.copyOf(arguments));
      } finally {
        var freed = (MemorySegment) localFree.invokeExact(argv);
        // LocalFree returns NULL on success. This check runs only with assertions enabled.
        assert MemorySegment.NULL.equals(freed) : "LocalFree refused the argv block";
      }
    } catch (Throwable t) {
      return Optional.empty();
    }
  }

  /** One NUL-terminated UTF-16 string we do not know the length of. */
  private static String wideString(MemorySegment pointer) {
    if (pointer == null || MemorySegment.NULL.equals(pointer)) return "";
    // Scan for the terminating NUL character.
    long chars = 0;
    // The unbounded view puts no limit on the scan, so the pointer must lead to a NUL-terminated
    // string.
    var unbounded = pointer.reinterpret(Long.MAX_VALUE);
    while (unbounded.get(ValueLayout.JAVA_CHAR, chars * 2) != '\0') chars++;
    // Two bytes per char, e.g. "ab" is four bytes read as UTF-16LE.
    var bytes = unbounded.asSlice(0, chars * 2).toArray(ValueLayout.JAVA_BYTE);
    return new String(bytes, StandardCharsets.UTF_16LE);
  }
}

package dev.galtalio.steam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds a {@code steam_api64.dll} that exports the Steamworks interface versions this
 * mod needs, and installs a working copy into the config directory.
 *
 * <p>Candidates are ranked by the interface versions they actually export, read from
 * the PE export directory.
 */
public final class SteamLibrary {

  private static final String LIBRARY_NAME = "steam_api64.dll";

  /** System property naming a library to use instead of searching for one. */
  private static final String OVERRIDE_PROPERTY = "galtalio.steamapi";

  /** The library bundled inside the jar, if any. */
  private static final String SHIPPED_RESOURCE = "/natives/steam_api64.dll";

  /**
   * Suffix of the file beside an installed library that records its SHA-256 digest and source.
   */
  private static final String ORIGIN_SUFFIX = ".origin";

  /** How deep to look inside each game directory. */
  private static final int GAME_SEARCH_DEPTH = 4;

  /**
   * One interface family the mod uses and the range of export versions it accepts.
   *
   * <p>{@code prefixes} lists the export name prefixes the family may appear under.
   */
  public record Requirement(String label, int oldest, int newest,
                            List<String> prefixes) {

    /** The newest accepted version of this family that is exported, or {@code 0} if absent. */
    public int versionIn(Set<String> exports) {
      // Prefixes are tried in order and the first with any accepted version decides; a higher
      // version under a later prefix is not considered.
      for (String prefix : prefixes) {
        // Counting down from newest returns the highest accepted version.
        for (int version = newest; version >= oldest; version--) {
          // Versions are zero-padded to three digits, so version 23 under the SteamUser prefix is
          // looked up as SteamAPI_SteamUser_v023.
          if (exports.contains(String.format("%s%03d", prefix, version))) {
            return version;
          }
        }
      }
      // Every oldest bound is above zero, so 0 never collides with a real version.
      return 0;
    }

    public boolean satisfiedBy(Set<String> exports) {
      return versionIn(exports) > 0;
    }

    public String describe() {
      return label + " v" + oldest + ".." + newest;
    }
  }

  public static final Requirement USER = new Requirement(
      "SteamUser", 19, 30,
      List.of("SteamAPI_SteamUser_v"));

  public static final Requirement FRIENDS = new Requirement(
      "SteamFriends", 15, 25,
      List.of("SteamAPI_SteamFriends_v"));

  public static final Requirement NETWORKING_UTILS = new Requirement(
      "SteamNetworkingUtils", 3, 10,
      List.of("SteamAPI_SteamNetworkingUtils_SteamAPI_v", "SteamAPI_SteamNetworkingUtils_v"));

  public static final Requirement NETWORKING_SOCKETS = new Requirement(
      "SteamNetworkingSockets", 6, 15,
      List.of("SteamAPI_SteamNetworkingSockets_SteamAPI_v", "SteamAPI_SteamNetworkingSockets_v"));

  public static final Requirement UTILS = new Requirement(
      "SteamUtils", 9, 20,
      List.of("SteamAPI_SteamUtils_v"));

  public static final List<Requirement> REQUIREMENTS = List.of(
      USER, FRIENDS, NETWORKING_UTILS, NETWORKING_SOCKETS, UTILS);

  // -------------------------------------------------------------------------------------
  // Minimal PE reader for the export directory.
  // -------------------------------------------------------------------------------------

  private static final int PE_OFFSET_POINTER = 0x3C;
  private static final int PE_SIGNATURE = 0x00004550;
  /**
   * Offsets from the PE signature: the four-byte signature plus the 20-byte COFF header put the
   * optional header at 24.
   */
  private static final int COFF_SECTION_COUNT = 6;
  private static final int COFF_OPTIONAL_SIZE = 20;
  private static final int OPTIONAL_HEADER = 24;
  private static final int PE32_PLUS = 0x20B;
  /** Offset of the data directories within the optional header. */
  private static final int DATA_DIRECTORIES_32 = 96;
  private static final int DATA_DIRECTORIES_64 = 112;
  private static final int SECTION_SIZE = 40;

  /**
   * Offsets of NumberOfNames and AddressOfNames within the export directory.
   */
  private static final int EXPORT_NAME_COUNT = 24;
  private static final int EXPORT_NAME_TABLE = 32;

  /** Ceiling on {@code NumberOfNames}. */
  private static final int MAX_EXPORTS = 20_000;

  private static final Path DEFAULT_STEAM_ROOT =
      Path.of("C:", "Program Files (x86)", "Steam");

  private static final Pattern VDF_PATH = Pattern.compile("\"path\"\\s*\"([^\"]+)\"");


  private SteamLibrary() {
  }

  /**
   * Writes {@code appId} to {@code steam_appid.txt} in the working directory unless it
   * already holds it.
   *
   * @return whether the file was written
   */
  public static boolean ensureAppIdFile(Path workingDirectory, int appId) throws IOException {
    Path file = workingDirectory.resolve("steam_appid.txt");
    String wanted = Integer.toString(appId);
    // Trimming lets a trailing newline still count as a match.
    if (Files.isRegularFile(file) && Files.readString(file).trim().equals(wanted)) {
      return false;
    }
    Files.createDirectories(workingDirectory);
    Files.writeString(file, wanted);
    return true;
  }

  /**
   * One copy of {@code steam_api64.dll} on this machine, measured against what the mod
   * needs.
   *
   * @param sdkVersion the exported {@code SteamUser} interface version, or {@code 0}
   * @param missing    the families that fail, as {@link Requirement#describe} reads
   */
  public record Candidate(Path path, int sdkVersion, List<String> missing) {

    public boolean usable() {
      return missing.isEmpty();
    }

    public String describe() {
      return usable() ? "SDK " + sdkVersion : "missing " + String.join(", ", missing);
    }
  }

  /**
   * The library chosen for the session and how it was obtained.
   *
   * @param library     the chosen file, or empty when none could be used
   * @param explanation one line for the log
   */
  public record Provision(Optional<Path> library, String explanation) {
  }

  /**
   * Decides which {@code steam_api64.dll} the session gets, installing a copy into the
   * config directory when needed.
   */
  public static Provision provide(Path configDirectory, Path gameDirectory) {
    String override = System.getProperty(OVERRIDE_PROPERTY);
    if (override != null && !override.isBlank()) {
      Path path = Path.of(override);
      // A set override that is not a file yields no library rather than falling back to a search.
      return Files.isRegularFile(path)
          ? new Provision(Optional.of(path), "set by " + OVERRIDE_PROPERTY)
          : new Provision(Optional.empty(),
          OVERRIDE_PROPERTY + " points at " + path + ", which is not a file");
    }

    Path destination = configDirectory.resolve(LIBRARY_NAME);
    Optional<byte[]> shipped = shipped();

    // 1. A usable copy already in the config or game directory.
    for (Path directory : new Path[]{configDirectory, gameDirectory}) {
      if (directory == null) {
        continue;
      }
      Path inPlace = directory.resolve(LIBRARY_NAME);
      if (Files.isRegularFile(inPlace) && inspect(inPlace).usable()) {
        // Only a copy in the config directory that install wrote, still unmodified, and different
        // from the shipped bytes is replaced; a copy put there by hand fails the digest check and
        // is kept. Breaking out also skips the game directory, so the shipped library is installed
        // ahead of it.
        if (inPlace.equals(destination)
            && shipped.isPresent()
            && weInstalled(destination)
            && !holds(destination, shipped.get())) {
          // Our own earlier install, but not the library shipped now; reinstall it.
          break;
        }
        return new Provision(Optional.of(inPlace), "already in place");
      }
    }

    // 2. The library shipped with the mod.
    if (shipped.isPresent()) {
      try {
        // Any failure here, including a failed rename, leaves step 3 to find a copy from an
        // installed game.
        install(shipped.get(), destination, "shipped with the mod");
        return new Provision(Optional.of(destination),
            "installed the library shipped with the mod (SDK "
                + inspect(destination).sdkVersion() + ")");
      } catch (IOException | RuntimeException e) {
        // Fall through to a copy found in an installed Steam game.
      }
    }

    // 3. A usable copy from an installed Steam game.
    List<Candidate> candidates = candidates();
    Optional<Candidate> best = candidates.stream().filter(Candidate::usable).findFirst();
    if (best.isEmpty()) {
      // Nothing usable anywhere: report the closest thing there is.
      return new Provision(fallback(candidates, configDirectory, gameDirectory),
          candidates.isEmpty()
              ? "no " + LIBRARY_NAME + " found in any Steam game"
              : candidates.size() + " found, none new enough - closest is "
              + candidates.get(0).path() + " (" + candidates.get(0).describe() + ")");
    }

    Candidate chosen = best.get();
    try {
      install(Files.readAllBytes(chosen.path()), destination, chosen.path().toString());
      return new Provision(Optional.of(destination),
          "installed a working copy from " + chosen.path()
              + " (SDK " + chosen.sdkVersion() + ")");
    } catch (IOException | RuntimeException e) {
      return new Provision(Optional.of(chosen.path()),
          "using " + chosen.path() + " in place; could not copy it to "
              + destination + " (" + e + ")");
    }
  }

  /** The library shipped inside the jar, or empty if it is absent or unreadable. */
  public static Optional<byte[]> shipped() {
    try (InputStream in = SteamLibrary.class.getResourceAsStream(SHIPPED_RESOURCE)) {
      return in == null ? Optional.empty() : Optional.of(in.readAllBytes());
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  private static boolean holds(Path library, byte[] contents) {
    try {
      // A read failure counts as a mismatch.
      return Arrays.equals(Files.readAllBytes(library), contents);
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  /**
   * Whether {@link #install} wrote this file: its digest still matches the one recorded
   * beside it.
   */
  private static boolean weInstalled(Path library) {
    try {
      Path origin = library.resolveSibling(LIBRARY_NAME + ORIGIN_SUFFIX);
      if (!Files.isRegularFile(origin)) {
        return false;
      }
      // The first line holds the digest; install writes the source on the second.
      String recorded = Files.readString(origin).lines().findFirst().orElse("");
      return recorded.equals(sha256(Files.readAllBytes(library)));
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  private static String sha256(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("every Java runtime is required to have SHA-256", e);
    }
  }

  /** Nothing usable to copy: the closest thing there is. */
  private static Optional<Path> fallback(List<Candidate> found, Path configDirectory,
                                         Path gameDirectory) {
    for (Path directory : new Path[]{configDirectory, gameDirectory}) {
      if (directory == null) {
        continue;
      }
      Path inPlace = directory.resolve(LIBRARY_NAME);
      if (Files.isRegularFile(inPlace)) {
        return Optional.of(inPlace);
      }
    }
    // An existing file in the config or game directory, even unusable, comes before the
    // best-ranked game copy.
    return found.stream().findFirst().map(Candidate::path);
  }

  /**
   * Writes the library through a sibling file and a rename, then records its digest and
   * source beside it.
   */
  private static void install(byte[] library, Path destination, String source)
      throws IOException {
    Files.createDirectories(destination.getParent());

    // Staging beside the destination keeps the rename within one directory; the atomic move means
    // a loader never sees a half-written library, and a plain replacing move is used where atomic
    // moves are unsupported.
    Path staged = destination.resolveSibling(LIBRARY_NAME + ".new");
    try {
      Files.write(staged, library);
      try {
        Files.move(staged, destination,
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(staged, destination, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException | RuntimeException e) {
      try {
        // Removes the partial staged file, then rethrows the original failure so provide can fall
        // back.
        Files.deleteIfExists(staged);
      } catch (IOException ignored) {
      }
      throw e;
    }

    // The record is best-effort; failing to write it does not fail the install.
    try {
      // The record is written only after the rename, so a library without a matching record is
      // never treated as ours and never replaced by the check in provide.
      Files.writeString(destination.resolveSibling(LIBRARY_NAME + ORIGIN_SUFFIX),
          sha256(library) + System.lineSeparator() + source + System.lineSeparator());
    } catch (IOException | RuntimeException ignored) {
    }
  }

  /** The library to load, or empty if none could be found at all. */
  public static Optional<Path> locate(Path... preferred) {
    String override = System.getProperty(OVERRIDE_PROPERTY);
    if (override != null && !override.isBlank()) {
      Path path = Path.of(override);
      return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
    }

    // A usable copy in a preferred directory wins; unusable ones are kept as a fallback.
    List<Path> inPlace = new ArrayList<>();
    for (Path dir : preferred) {
      if (dir == null) {
        continue;
      }
      Path candidate = dir.resolve(LIBRARY_NAME);
      if (!Files.isRegularFile(candidate)) {
        continue;
      }
      if (inspect(candidate).usable()) {
        return Optional.of(candidate);
      }
      inPlace.add(candidate);
    }

    List<Candidate> candidates = candidates();
    Optional<Path> usable = candidates.stream()
        .filter(Candidate::usable).findFirst().map(Candidate::path);

    // Preference order: a usable copy from a Steam game, then the first unusable copy in a
    // preferred directory, then the best-ranked unusable game copy.
    return usable
        .or(() -> inPlace.stream().findFirst())
        .or(() -> candidates.stream().findFirst().map(Candidate::path));
  }

  /** Every {@code steam_api64.dll} reachable from a Steam library, most compatible first. */
  public static List<Candidate> candidates() {
    List<Path> found = new ArrayList<>();
    for (Path library : steamLibraryFolders()) {
      found.addAll(findInGames(library.resolve("steamapps").resolve("common")));
    }
    // Sorting this ordered stream is stable, so equal ranks keep discovery order: library folders
    // in manifest order, then games in listing order.
    return found.stream()
        .map(SteamLibrary::inspect)
        .sorted(Comparator.comparingInt(SteamLibrary::rank).reversed())
        .toList();
  }

  /** Reads the export directory and checks every requirement against what it exports. */
  public static Candidate inspect(Path dll) {
    Set<String> exports = exportedSymbols(dll);
    List<String> missing = REQUIREMENTS.stream()
        .filter(requirement -> !requirement.satisfiedBy(exports))
        .map(Requirement::describe)
        .toList();
    // sdkVersion is the SteamUser version, 0 when that family is absent.
    return new Candidate(dll, USER.versionIn(exports), missing);
  }

  /**
   * Usable copies rank above unusable ones, the higher SDK first; unusable ones rank by
   * how few families they miss.
   */
  private static int rank(Candidate candidate) {
    // Usable copies score the family count plus the SteamUser version, at least 5 + 19 = 24, while
    // unusable ones score 5 minus at least one missing family, at most 4, so every usable copy
    // outranks every unusable one. Example: usable at SDK 21 scores 26; missing two families
    // scores 3.
    return candidate.usable()
        ? REQUIREMENTS.size() + candidate.sdkVersion()
        : REQUIREMENTS.size() - candidate.missing().size();
  }

  /** Every name in the export directory; empty when the file cannot be read as a PE image. */
  private static Set<String> exportedSymbols(Path dll) {
    try {
      byte[] bytes = Files.readAllBytes(dll);
      ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

      // Any read past the end of a short or truncated file throws IndexOutOfBoundsException, which
      // the catch below turns into an empty set.
      int pe = buffer.getInt(PE_OFFSET_POINTER);
      if (pe <= 0 || pe + OPTIONAL_HEADER > bytes.length
          || buffer.getInt(pe) != PE_SIGNATURE) {
        return Set.of();
      }

      int sections = Short.toUnsignedInt(buffer.getShort(pe + COFF_SECTION_COUNT));
      int optionalSize = Short.toUnsignedInt(buffer.getShort(pe + COFF_OPTIONAL_SIZE));
      int optional = pe + OPTIONAL_HEADER;
      int magic = Short.toUnsignedInt(buffer.getShort(optional));
      // PE32+ optional headers carry 64-bit fields before the data directories, moving them from
      // 96 to 112 bytes in.
      int directories = optional + (magic == PE32_PLUS ? DATA_DIRECTORIES_64 : DATA_DIRECTORIES_32);

      // Only the export directory's RVA is read; its size is not.
      int exportRva = buffer.getInt(directories); // directory 0 is exports
      if (exportRva == 0) {
        return Set.of();
      }

      // The section table follows the optional header at its declared size, not a fixed one.
      int sectionTable = optional + optionalSize;
      int exportOffset = toFileOffset(buffer, exportRva, sectionTable, sections, bytes.length);
      if (exportOffset < 0) {
        return Set.of();
      }

      int count = buffer.getInt(exportOffset + EXPORT_NAME_COUNT);
      int namesRva = buffer.getInt(exportOffset + EXPORT_NAME_TABLE);
      // A NumberOfNames of 2^31 or more reads as negative and is rejected with zero; the ceiling
      // also bounds the set allocated below.
      if (count <= 0 || count > MAX_EXPORTS || namesRva == 0) {
        return Set.of();
      }
      int names = toFileOffset(buffer, namesRva, sectionTable, sections, bytes.length);
      // The long product keeps the bounds check itself from overflowing.
      if (names < 0 || names + (long) count * Integer.BYTES > bytes.length) {
        return Set.of();
      }

      Set<String> exports = new LinkedHashSet<>(count);
      for (int i = 0; i < count; i++) {
        int nameOffset = toFileOffset(buffer, buffer.getInt(names + i * Integer.BYTES),
            sectionTable, sections, bytes.length);
        // A name pointer outside every section drops that one name, not the whole table.
        if (nameOffset < 0) {
          continue;
        }
        int end = nameOffset;
        // A name runs to its NUL byte or to the end of the file, whichever comes first.
        while (end < bytes.length && bytes[end] != 0) {
          end++;
        }
        exports.add(new String(bytes, nameOffset, end - nameOffset, StandardCharsets.US_ASCII));
      }
      return exports;
    } catch (IOException | RuntimeException e) {
      return Set.of();
    }
  }

  private static int toFileOffset(ByteBuffer buffer, int rva, int sectionTable,
                                  int sections, int fileLength) {
    for (int i = 0; i < sections; i++) {
      int section = sectionTable + i * SECTION_SIZE;
      if (section + SECTION_SIZE > fileLength) {
        return -1;
      }
      int virtualSize = buffer.getInt(section + 8);
      int virtualAddress = buffer.getInt(section + 12);
      int rawPointer = buffer.getInt(section + 20);
      // A section with VirtualSize 0 still matches its own start address.
      if (rva >= virtualAddress && rva < virtualAddress + Math.max(virtualSize, 1)) {
        int offset = rawPointer + (rva - virtualAddress);
        // The offset is checked only against the file length.
        return offset >= 0 && offset < fileLength ? offset : -1;
      }
    }
    return -1;
  }

  /** Default root first, then every library Steam's {@code libraryfolders.vdf} knows about. */
  private static Set<Path> steamLibraryFolders() {
    Set<Path> folders = new LinkedHashSet<>();
    // The default root is always listed, even when absent; findInGames skips a missing
    // steamapps/common.
    folders.add(DEFAULT_STEAM_ROOT);

    Path manifest = DEFAULT_STEAM_ROOT.resolve("steamapps").resolve("libraryfolders.vdf");
    if (!Files.isRegularFile(manifest)) {
      return folders;
    }
    try {
      String text = Files.readString(manifest, StandardCharsets.UTF_8);
      Matcher matcher = VDF_PATH.matcher(text);
      while (matcher.find()) {
        // The manifest doubles each backslash, so D:\\SteamLibrary in the file becomes the path
        // D:\SteamLibrary.
        folders.add(Path.of(matcher.group(1).replace("\\\\", "\\")));
      }
    } catch (IOException | RuntimeException ignored) {
      // A broken manifest leaves only the libraries read so far.
    }
    return folders;
  }

  private static List<Path> findInGames(Path commonDirectory) {
    List<Path> found = new ArrayList<>();
    if (!Files.isDirectory(commonDirectory)) {
      return found;
    }
    // Close the listing before walking into each game.
    List<Path> games;
    try (Stream<Path> entries = Files.list(commonDirectory)) {
      games = entries.filter(Files::isDirectory).toList();
    } catch (IOException e) {
      return found;
    }
    for (Path game : games) {
      // Check the game's top-level directory first.
      Path beside = game.resolve(LIBRARY_NAME);
      if (Files.isRegularFile(beside)) {
        found.add(beside);
        // A copy at the top of a game wins, and each game contributes at most one path.
        continue;
      }
      // Depth counts from the game directory itself; a walk error drops only this game.
      try (Stream<Path> deeper = Files.walk(game, GAME_SEARCH_DEPTH)) {
        deeper.filter(path -> path.getFileName().toString().equals(LIBRARY_NAME))
            .filter(Files::isRegularFile)
            .findFirst()
            .ifPresent(found::add);
      } catch (IOException | RuntimeException ignored) {
      }
    }
    return found;
  }
}

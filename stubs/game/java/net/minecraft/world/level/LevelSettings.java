/* Stand-in for the game (see README): not Mojang's code, only what Galtalio calls. */
package net.minecraft.world.level;

/** What a new world is made with. */
public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
                            boolean allowCommands, WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(String difficulty, boolean hardcore, boolean locked) {
        public static final DifficultySettings DEFAULT = new DifficultySettings("normal", false, false);
    }
}

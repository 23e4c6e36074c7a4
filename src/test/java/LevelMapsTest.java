/*
 * Checks the level maps shipped as resources by reading them through TileMap. One test checks that
 * grids are indexed column first and that a missing file reads as 0x0. The other checks that each
 * of the 34 levels is a distinct 9x9 grid with a single spawn on a lit cell and a route that
 * lights every target. solve looks for that route depth first, marking each target lit on the way
 * in and restoring it on the way out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The level maps as the game reads them through TileMap.
 */
public class LevelMapsTest {
    /**
     * Column and row offsets for one step up, down, left or right.
     */
    private static final int[][] STEPS = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };

    @Test
    public void mapsReadColumnThenRowAndAMissingOneIsEmpty() {
        final TileMap map = new TileMap("1.map");
        assertEquals(9, map.width);
        assertEquals(9, map.height);
        // These two mirrored cells hold different values, 3 and -2, so reading rows before columns
        // would fail.
        assertEquals(3, map.tiles[7][2]);
        assertEquals(-2, map.tiles[2][7]);
        assertEquals(5, map.spawns[1][1]);
        // There is no 35.map, so that map stays 0x0.
        final TileMap missing = new TileMap("35.map");
        assertEquals(0, missing.width);
        assertEquals(0, missing.height);
    }

    @Test
    public void everyLevelDiffersAndCanBeSolvedFromItsSpawn() {
        final Set<String> seen = new HashSet<String>();
        for (int level = 1; level <= 34; ++level) {
            final TileMap map = new TileMap(level + ".map");
            final String name = "level " + level;
            assertEquals(name, 9, map.width);
            assertEquals(name, 9, map.height);
            int spawns = 0;
            int spawnColumn = 0;
            int spawnRow = 0;
            int targets = 0;
            for (int column = 0; column < 9; ++column) {
                for (int row = 0; row < 9; ++row) {
                    // Tile values lie between -4 and 4; 3 is an unlit target.
                    assertTrue(name, Math.abs(map.tiles[column][row]) <= 4);
                    if (map.tiles[column][row] == 3) {
                        ++targets;
                    }
                    if (map.spawns[column][row] == 5) {
                        ++spawns;
                        spawnColumn = column;
                        spawnRow = row;
                    }
                }
            }
            assertEquals(name, 1, spawns);
            assertEquals(name, 4, map.tiles[spawnColumn][spawnRow]);
            // deepToString turns each grid into a key, so a repeated layout fails the set.
            assertTrue(name, seen.add(Arrays.deepToString(map.tiles)));
            assertTrue(name, solve(map.tiles, spawnColumn, spawnRow, targets));
        }
    }

    // The game's moves: from a cell on columns and rows 1..7, one step onto an unlit target.
    private static boolean solve(final int[][] tiles, final int column, final int row, final int targets) {
        if (targets == 0) {
            return true;
        }
        // Only cells 1..7 are searched from, which keeps every neighbour index within 0..8; with
        // targets left, an edge cell ends that branch.
        if (column < 1 || column > 7 || row < 1 || row > 7) {
            return false;
        }
        for (int i = 0; i < STEPS.length; ++i) {
            final int nextColumn = column + STEPS[i][0];
            final int nextRow = row + STEPS[i][1];
            if (tiles[nextColumn][nextRow] == 3) {
                tiles[nextColumn][nextRow] = 4;
                final boolean solved = solve(tiles, nextColumn, nextRow, targets - 1);
                // Restoring 3 undoes the mark so other branches see the grid as it was.
                tiles[nextColumn][nextRow] = 3;
                if (solved) {
                    return true;
                }
            }
        }
        return false;
    }
}

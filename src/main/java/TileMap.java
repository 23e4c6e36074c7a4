import java.io.IOException;
import java.io.InputStream;

/**
 * A level map read from a text resource: width, height, then height rows of width tile values,
 * then height rows of width spawn values, integers separated by white space. Both grids are
 * indexed [column][row]. A map that can't be read stays 0x0.
 */
public final class TileMap {
    int width;
    int height;
    int[][] tiles;
    int[][] spawns;

    public TileMap(final String name) {
        final String path = new StringBuffer().append("/").append(name).toString();
        final InputStream in = getClass().getResourceAsStream(path);
        try {
            if (in == null) {
                throw new IOException(path);
            }
            final int w = readInt(in);
            final int h = readInt(in);
            final int[][][] grids = new int[2][w][h];
            for (int g = 0; g < 2; ++g) {
                for (int row = 0; row < h; ++row) {
                    for (int column = 0; column < w; ++column) {
                        grids[g][column][row] = readInt(in);
                    }
                }
            }
            tiles = grids[0];
            spawns = grids[1];
            width = w;
            height = h;
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static int readInt(final InputStream in) throws IOException {
        int c = in.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            c = in.read();
        }
        final boolean negative = c == '-';
        if (negative) {
            c = in.read();
        }
        if (c < '0' || c > '9') {
            throw new IOException("number expected");
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = in.read();
        }
        return negative ? -value : value;
    }
}

/**
 * A unit on the map: pixel position, the position it walks to, facing (0 down, 1 up, 2 right,
 * 3 left), state (0 idle, 1 walking, 2 level cleared, 3 life lost) and whether it is in use.
 */
public final class Unit {
    int x;
    int y;
    int targetX;
    int targetY;
    int direction;
    int state;
    int active;
}

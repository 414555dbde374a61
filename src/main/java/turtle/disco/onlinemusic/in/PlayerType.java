/*
 * Player kinds stored in preferences. STREAM is the sole value.
 */
package turtle.disco.onlinemusic.in;

public enum PlayerType {
    STREAM
}

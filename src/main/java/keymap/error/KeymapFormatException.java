/*
 * Unchecked, so code reading keymaps need not declare it.
 */
package keymap.error;

/** Thrown while reading a keymap XML whose entry is malformed (e.g. a missing key attribute). */
public class KeymapFormatException extends RuntimeException {
    public KeymapFormatException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the GreenDroid UI library's image processor type (no registry serves the library).
 * WebRead only declares fields of this type.
 */
package greendroid.image;

public interface ImageProcessor {
}

package ralvovan.core.constant;

/**
 * Common type of the device classes (no members are read from it).
 */
public interface CoreTypes {
}

package ralvovan.core.constant;

/**
 * Common parameter names of the device classes (no members are read from it).
 */
public interface ParamNames {
}

package oracle.ias.cache;

import java.io.Serializable;

/**
 * Stands for a null value stored in the cache, so that it is told apart from a missing one.
 */
class NullObj implements Serializable {
}

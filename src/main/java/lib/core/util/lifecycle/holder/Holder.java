package lib.core.util.lifecycle.holder;

/**
 * Marks an object that holds another one for the length of its life.
 */
public interface Holder {
}

package c.h;

/**
 * Stand-in for an outside playback callback type that no registry serves: PageFragment only keeps
 * a field of this type and declares no call on it.
 */
public interface d_2 {
}

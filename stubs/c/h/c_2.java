package c.h;

/**
 * Stand-in for an outside page-change callback that no registry serves: PageFragment calls a()
 * when the pager reports a page change. The program hands no implementation to it.
 */
public interface c_2 {
    void a();
}

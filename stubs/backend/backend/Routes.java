// Stand-in for the monitoring company's server: one area's group of endpoints.
package backend;

/** A group of endpoints; each area has one class that registers its routes on the server. */
public interface Routes {

    void register(BackendServer server);
}

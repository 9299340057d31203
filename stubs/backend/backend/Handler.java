// Stand-in for the monitoring company's server: the code behind one endpoint.
package backend;

public interface Handler {

    Response handle(Request request) throws Exception;
}

/*
 * Receives a RouteRequest's driving estimate; on failure the amounts are -1 and the texts are
 * empty or null.
 */
package geo;

/** Result of a route estimate: status 0 is OK; distance in metres and duration in seconds, with their texts. */
public interface RouteListener {
    void onEstimateResult(int status, long distance, String distanceText, long duration, String estimatedTime);
}

// Stand-in for com.google.android.gms.location.Geofence (Play services can't run under Robolectric): a circular region and its Builder.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    int getLoiteringDelay();

    final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private int transitionTypes, loiteringDelay;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            // The duration is ignored here; Play services removes a geofence once it expires.
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Geofence build() {
            // Only the request id is checked here; Play services also rejects a geofence with no
            // region or no transition types.
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            String id = requestId;
            double lat = latitude, lng = longitude;
            float r = radius;
            int types = transitionTypes, delay = loiteringDelay;
            return new Geofence() {
                public String getRequestId() { return id; }
                public double getLatitude() { return lat; }
                public double getLongitude() { return lng; }
                public float getRadius() { return r; }
                public int getTransitionTypes() { return types; }
                public int getLoiteringDelay() { return delay; }
            };
        }
    }
}

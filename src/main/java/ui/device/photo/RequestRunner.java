/*
 * Forwards capitalize calls unchanged to DevicePhotoFragment.
 */
package ui.device.photo;

/** HomeActivity's name for {@link DevicePhotoFragment#capitalize(String)}. */
public class RequestRunner {

    public static String capitalize(String name) {
        return DevicePhotoFragment.capitalize(name);
    }
}

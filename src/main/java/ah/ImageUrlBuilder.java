/*
 * Joins the base URL, the image path, both ids and the common query suffix. If either id is null
 * the result is null, so callers must handle a missing URL.
 */
package ah;

import com.renvatro.android.smartpanicsNG.domain.UserImage;

import app.device.NetworkUtils;
import app.device.UrlParams;

/** The URL of a user's picture on the app's server; null while the user id is unknown. */
public class ImageUrlBuilder {

    public static String build(String accountId, String userId) {
        if (accountId == null || userId == null) {
            return null;
        }
        return NetworkUtils.getBaseUrl()
                + "/rest/image/usuario/" + accountId + "/" + userId + UrlParams.buildQuery(true);
    }

    /**
     * Both ids come from the UserImage, which itself must not be null.
     */
    public static String build(UserImage image) { return build(image.getAccountId(), image.getUserId()); }
}

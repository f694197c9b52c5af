package eu.syvodex.api.utils;

import android.net.Uri;

import com.google.common.base.Strings;

public class UriUtils {

    /***
     * Build the URI for request signing.
     * All query parts must be in the correct order and with existing encoding.
     * All path segments must be encoded.
     */
    public static String buildSigningUri(final Uri uri) {
        final StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append(uri.getScheme());
        uriBuilder.append("://");
        uriBuilder.append(uri.getAuthority());
        uriBuilder.append("/");
        for (final String pathSegment : uri.getPathSegments()) {
            uriBuilder.append(Uri.encode(Uri.decode(pathSegment), ":"));
            uriBuilder.append("/");
        }
        // Query and fragment are copied with their existing encoding and order.
        if (!Strings.isNullOrEmpty(uri.getEncodedQuery())) {
            uriBuilder.append("?");
            uriBuilder.append(uri.getEncodedQuery());
        }
        if (!Strings.isNullOrEmpty(uri.getEncodedFragment())) {
            uriBuilder.append("#");
            uriBuilder.append(uri.getEncodedFragment());
        }
        return uriBuilder.toString();
    }
}

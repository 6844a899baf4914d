/*
 * Defines the content URIs, MIME type and column names for volunteer type rows, reached through a
 * content provider whose authority depends on the build flavor. The base URI is built once from
 * getAuthority, and VolunteerTypes derives its list and per-item URIs from it, so an item's id is
 * the second path segment.
 */
package com.syrafen.storage;

import android.net.Uri;
import android.provider.BaseColumns;

import com.syrafen.BuildConfig;

public class SiembraContract {

    private final static Uri BASE_CONTENT_URI = Uri.parse("content://" + getAuthority());

    /**
     * Gets the content provider authority for the current build flavor
     */
    public static String getAuthority() {
        // With FLAVOR "newliferescue" and APPLICATION_ID "com.siembrawlmobile.newliferescue", the
        // last branch matches and gives "com.siembrawlmobile.newliferescue.provider"; a flavor no
        // branch matches keeps this default.
        String authority = "com.siembrawlmobile.provider";
        if(BuildConfig.FLAVOR.equals("dev")) {
            authority = "com.siembrawlmobile.dev.provider";
        }
        else if(BuildConfig.FLAVOR.equals("stage")) {
            authority = "com.siembrawlmobile.stage.provider";
        }
        else if(BuildConfig.FLAVOR.equals(BuildConfig.APPLICATION_ID.replace("com.siembrawlmobile.", ""))) {
            authority = "com.siembrawlmobile." + BuildConfig.APPLICATION_ID.replace("com.siembrawlmobile.", "") + ".provider";
        }
        return authority;
    }

    interface Entity {
        String VOLUNTEER_TYPE = "volunteer_type";
    }

    interface VolunteerTypeColumns {
        String ID = "id";
        String NAME = "name";
    }

    public static class VolunteerTypes implements VolunteerTypeColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(Entity.VOLUNTEER_TYPE).build();

        public static final String DEFAULT_SORT = _ID;
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.siembra.volunteer_type";

        public static Uri buildVolunteerURI(String volunteerTypeId) {
            return CONTENT_URI.buildUpon().appendPath(volunteerTypeId).build();
        }

        public static String getVolunteerId(Uri volunteerUri) {
            return volunteerUri.getPathSegments().get(1);
        }
    }

}

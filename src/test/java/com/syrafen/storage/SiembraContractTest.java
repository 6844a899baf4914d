/*
 * Checks that volunteer-type content URIs are built under one provider authority, and that an id
 * appended to the base URI can be read back from its path.
 */
package com.syrafen.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.syrafen.storage.SiembraContract.VolunteerTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiembraContractTest {

    @Test
    public void volunteerUrisUseTheFlavorAuthorityAndReadTheIdBack() {
        assertEquals("com.siembrawlmobile.newliferescue.provider", SiembraContract.getAuthority());
        assertEquals("content://com.siembrawlmobile.newliferescue.provider/volunteer_type",
                VolunteerTypes.CONTENT_URI.toString());

        Uri uri = VolunteerTypes.buildVolunteerURI("42");
        assertEquals(VolunteerTypes.CONTENT_URI + "/42", uri.toString());
        assertEquals("42", VolunteerTypes.getVolunteerId(uri));

        // The bare base URI has no id segment after the table name, so asking it for an id throws
        // rather than returning a value.
        assertThrows(IndexOutOfBoundsException.class,
                () -> VolunteerTypes.getVolunteerId(VolunteerTypes.CONTENT_URI));
    }
}

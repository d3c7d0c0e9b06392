/*
 * Checks that a ShareItem built from JSON keeps its label and its people after a round trip
 * through a Parcel.
 */
package com.dalvetec.mobileapp.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.dalvetec.mobileapp.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareItemTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetProcessState();
    }

    /** Android writes a screen's share to a Parcel when it saves the screen, and reads it back on restore. */
    @Test
    public void aShareRebuiltFromItsParcelKeepsItsPeople() throws Exception {
        // The label comes from the "___label" key, and the people come from the "people" array,
        // one object each.
        ShareItem share = new ShareItem(new JSONObject().put("share_id", 7).put("___label", "docs")
                .put("people", new JSONArray().put(new JSONObject().put("uniqid", 3).put("email", "friend@example.invalid"))));
        Parcel parcel = Parcel.obtain();
        share.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the read; without this,
        // createFromParcel would read past the data.
        parcel.setDataPosition(0);
        ShareItem copy = ShareItem.CREATOR.createFromParcel(parcel);
        assertEquals("docs", copy.getLabel());
        assertEquals("friend@example.invalid", copy.getPeopleList().get(0).getEmail());
    }
}

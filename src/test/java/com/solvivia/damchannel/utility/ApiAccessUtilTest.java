/*
 * Tests ApiAccessUtil against an ApiServer started fresh for each test, with its base URL passed
 * through the api.base system property. It covers since-id extraction, which URLs get device
 * headers, and that saved favourite artists follow the device id each request sends.
 */
package com.solvivia.damchannel.utility;

import android.content.Context;

import com.solvivia.damchannel.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiAccessUtilTest {

    private ApiServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start(0);
        System.setProperty("api.base", mServer.baseUrl());
        mContext = RuntimeEnvironment.getApplication();
        // UUID is static, so it is cleared before every test; without this, an id set by one test
        // would leak into the next.
        ApiAccessUtil.UUID = null;
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Clearing the property keeps a stopped server's URL from reaching code that runs after
        // this test.
        System.clearProperty("api.base");
    }

    @Test
    public void nextSinceIdIsNullSafeAndIdempotent() {
        assertNull(ApiAccessUtil.fncGetNextSinceId(null));
        // A full URL ending in since_id=3 gives "3". Passing that "3" back in gives "3" again, so
        // calling the method on an id that was already extracted does no harm.
        String id = ApiAccessUtil.fncGetNextSinceId(mServer.baseUrl() + "notifications?since_id=3");
        assertEquals("3", id);
        assertEquals("3", ApiAccessUtil.fncGetNextSinceId(id));
    }

    @Test
    public void webHeadersOnlyForTheBaseDomain() {
        ApiAccessUtil.UUID = "device-1";
        ApiAccessUtil api = new ApiAccessUtil(mContext);
        // Built from the server's own base URL, so it shares the server's host; the other URL is
        // on a different host.
        String own = mServer.baseUrl().replace("/api/v1/", "/web/news/1");
        String other = "https://api.karaoke-app.example/terms.html";

        assertTrue(api.fncInBaseDomain(own));
        assertFalse(api.fncInBaseDomain(other));
        Map<String, String> headers = api.fncMakeWebDamHeadersIfInBaseDomain(own);
        assertEquals("device-1", headers.get("X-Device-Id"));
        // A URL outside the base domain gets an empty map, not null, so callers can use the result
        // without a null check.
        assertTrue(api.fncMakeWebDamHeadersIfInBaseDomain(other).isEmpty());
    }

    @Test
    public void requestsCarryTheDeviceIdFavouritesAreKeyedOn() throws Exception {
        // UUID not yet set: the id stored under key_uuid is sent
        Pref.putString(mContext, "key_uuid", "device-A").commit();
        ApiAccessUtil api = new ApiAccessUtil(mContext);
        // 201 is the status the server sends when it stores the favourite.
        assertEquals(201, api.fncAddMyArtists(101).code());

        ApiAccessUtil.UUID = "device-A";
        assertTrue(api.fncGetMyArtists("date", ApiAccessUtil.NO_SINCE_ID).body().string().contains("\"artist_no\":101"));

        // Same server data, but requests now carry another id: the list comes back as "[]", so
        // favourites are stored per sent id, not shared.
        ApiAccessUtil.UUID = "device-B";
        assertEquals("[]", api.fncGetMyArtists("date", ApiAccessUtil.NO_SINCE_ID).body().string());
    }
}

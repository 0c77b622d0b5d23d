/*
 * Checks that an account-info request made with an expired login token still succeeds: the user
 * name and password stored in App are used to log in again, the new token is stored, and the
 * original call is retried. Each test gets a fresh server from TestSupport.startServer, which
 * tearDown stops.
 */
package com.zalbevia.ryc.network;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import retrofit2.Response;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoteHelperTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void staleTokenLogsInAgainWithTheStoredCredentialsAndRetries() throws Exception {
        App.setLoginUserName("demo");
        App.setLoginUserPassword("123456");
        // Sets a token that is not a current one, so the request below has to take the re-login
        // path; the assertions after it expect this token to be replaced.
        App.setLoginToken("stale");

        Response<Map<String, Object>> response = RemoteHelper.getAccountInfo().execute();

        assertEquals(200, response.code());
        // Numbers in the parsed Map body arrive as Double, hence 0d; an Integer 0 would not equal
        // it.
        assertEquals(0d, response.body().get("status"));
        assertEquals("demo", ((Map<?, ?>) response.body().get("data")).get("userName"));
        assertNotEquals("stale", App.getLoginToken());
        // A second call has to succeed too, which shows the renewed token was kept and not only
        // used for the retry.
        assertEquals(200, RemoteHelper.getAccountInfo().execute().code());
    }
}

/*
 * Runs QueryJSON against the central at App.CENTRAL and against an address where nothing answers,
 * both through get() and through a callback.
 */
package com.melbevel.utils;

import android.os.Looper;

import com.melbevel.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class QueryJSONTest {

    @Test
    public void getAndPostBodiesComeBackAndAFailedRequestIsNull() throws Exception {
        assertEquals("[\"CasaModelo\"]", new QueryJSON("http://" + App.CENTRAL + "/ws-screenconf.php").execute().get());
        int mark = App.log(App.CENTRAL).length();
        JSONObject login = new JSONObject(UserFunctions.loginUser("morador", "casa1234", App.CENTRAL)).getJSONObject("login");
        assertEquals("7", login.getString("id"));
        App.waitForLog(App.CENTRAL, mark, "HTTP POST /ws-login.php {\"user\":\"morador\",\"password\":\"C5E7F525");
        assertNull(new QueryJSON("http://127.0.0.99/ws-screenconf.php").execute().get());
    }

    @Test
    public void callbackGetsTheBodyOnTheMainThreadAndNothingWhenTheRequestFails() throws Exception {
        final String[] got = new String[2];
        // Records the result and whether the callback ran on the main looper.
        QueryJSON.QueryDone done = result -> {
            got[0] = result;
            got[1] = String.valueOf(Looper.myLooper() == Looper.getMainLooper());
        };
        new QueryJSON("http://" + App.CENTRAL + "/ws-screenconf.php", done).execute();
        App.waitFor(() -> got[0]);
        assertEquals("[\"CasaModelo\"]", got[0]);
        assertEquals("true", got[1]);
        // A value the callback would overwrite: if it is still there after idle, no callback ran
        // for the failed request.
        got[0] = "nada";
        // get() waits out the background part; idle then runs anything it posted.
        new QueryJSON("http://127.0.0.99/ws-screenconf.php", done).execute().get();
        App.idle();
        assertEquals("nada", got[0]);
    }
}

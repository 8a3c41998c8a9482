/*
 * Builds two requests for /api/subscribe with the same user key, changes one character of the
 * access_token in the second, and runs both against the stub server. The untouched one must
 * complete with the user's single feed; the changed one must fail with the server's signature
 * message.
 */
package com.talnotix.nissan;

import static org.junit.Assert.assertEquals;

import com.talnotix.nissan.api.APIHelper;
import com.talnotix.nissan.api.APIRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The access_token the app signs with API_SECRET: the server takes it as signed and refuses it tampered. */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenTest {

    @Test
    public void aWrongSignatureIsRefusedAndTheRequestFails() throws Exception {
        AppDriver.server();
        APIHelper.getInstance().setUserKey(AppDriver.storedUser("JP", "web-jp-wire"));
        APIRequest signed = APIHelper.getInstance().getRequest("/api/subscribe");
        APIRequest tampered = APIHelper.getInstance().getRequest("/api/subscribe");
        int at = tampered.url.indexOf("access_token=") + "access_token=".length();
        // The first token character is flipped: '0' becomes '1' and anything else becomes '0', so
        // it always differs; "access_token=a1" becomes "access_token=01".
        tampered.url = tampered.url.substring(0, at) + (tampered.url.charAt(at) == '0' ? '1' : '0') + tampered.url.substring(at + 1);

        assertEquals("complete", outcome(signed));
        assertEquals(1, signed.result.getJSONArray("list").length());
        assertEquals("web-jp-wire", signed.result.getJSONArray("list").getJSONObject(0).getString("id"));
        assertEquals("failed: invalid access_token signature", outcome(tampered));
    }

    private static String outcome(APIRequest request) {
        // A one-element array lets the anonymous listener store the outcome in an effectively
        // final local.
        String[] outcome = new String[1];
        request.setListener(new APIRequest.APIRequestListener() {
            @Override
            public void onCompleteRequest(APIRequest r) {
                outcome[0] = "complete";
            }

            @Override
            public void onFailedRequest(APIRequest r) {
                outcome[0] = "failed: " + r.errorMessage;
            }
        });
        request.execute();
        AppDriver.waitFor("the request", () -> outcome[0] != null);
        return outcome[0];
    }
}

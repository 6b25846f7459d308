/*
 * Tests Request and Session, both built from a Connection holding a list of addresses and a shared
 * secret, against a local GameServer. The echo endpoint answers with the body wrapped as
 * {"echo":...}, status/504 answers with a gateway timeout, and DEAD is a port where nothing
 * answers. Together they cover moving on to the next address, retrying after a 504, checking the
 * answer's signature, cancelling, and a Session replacing its outstanding request. Every listener
 * call is written into heard so each test can assert the single way a request ended.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.Pair;

import gamehost.Host;
import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    /**
     * Port 1 on the loopback address, where nothing answers, so any connection to it fails.
     */
    private static final String DEAD = "http://127.0.0.1:1/";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private final Request.Listener listener = new Request.Listener() {
        @Override protected void OnRequestCanceled() { heard.add("canceled"); }
        // Writes the cause's class and message so the tests can tell a refused address from a
        // gateway timeout.
        @Override protected void OnRequestFailed(Error error) { heard.add("failed " + error.getCause().getClass().getSimpleName() + " " + error.getCause().getMessage()); }
        @Override protected void OnResponseValidationFailed(Pair<String, String> response) { heard.add("invalid " + response.first); }
        @Override protected void OnResponseValidated(String validated) { heard.add("validated " + validated); }
    };

    private final Session.Listener sessionListener = new Session.Listener() {
        @Override protected void OnSessionUpdated(String answer, Object userData) { heard.add("updated " + userData); }
        @Override protected void OnSessionCanceled(Object userData) { heard.add("canceled " + userData); }
        @Override protected void OnSessionFailed(Error error, Object userData) { heard.add("failed " + userData); }
    };

    @Before
    public void startServer() throws Exception {
        server = new GameServer(folder.getRoot(), "secret");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Request request(String secret, String... addresses) {
        Request request = new Connection(addresses, secret).Request(new Request.Data("hello"));
        request.SetListener(listener);
        return request;
    }

    private void awaitHeard(final int count) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return heard.size() >= count; }
        });
    }

    @Test
    public void aDeadAddressFailsOverToTheNext() throws Exception {
        // The dead address is skipped, and the server must see exactly one POST carrying the body.
        request("secret", DEAD, server.url("echo")).Start();
        awaitHeard(1);
        assertEquals(Collections.singletonList("validated {\"echo\":\"hello\"}"), heard);
        assertEquals(Collections.singletonList("POST /echo hello"), server.requests);
    }

    @Test
    public void withNoAddressLeftTheRequestFails() throws Exception {
        // Once every address has failed, the request ends with an IOException saying "No more
        // addresses".
        request("secret", DEAD, DEAD).Start();
        awaitHeard(1);
        assertEquals(Collections.singletonList("failed IOException No more addresses"), heard);
    }

    @Test
    public void aGatewayTimeoutUsesUpARetryAndWrapsToTheFirstAddress() throws Exception {
        Request request = request("secret", server.url("status/504"));
        // With one retry and one address, the retry goes back to the same address, so the server
        // sees two requests before the 504 is reported as a SocketTimeoutException.
        request.SetRetryCount(1);
        request.Start();
        awaitHeard(1);
        assertEquals(Collections.singletonList("failed SocketTimeoutException 504 Gateway timeout"), heard);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void anAnswerSignedWithAnotherSecretFailsValidation() throws Exception {
        // Signed with a secret other than the server's, the answer fails validation and comes back
        // unparsed.
        request("other", server.url("echo")).Start();
        awaitHeard(1);
        assertEquals(Collections.singletonList("invalid {\"echo\":\"hello\"}"), heard);
    }

    @Test
    public void cancelEndsARequestThatKeepsRetrying() throws Exception {
        // With no retry count set, the request is still retrying after more than two requests, and
        // Cancel must end it with canceled only.
        Request request = request("secret", server.url("status/504"));
        request.Start();
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return server.requests.size() > 2; }
        });
        request.Cancel();
        awaitHeard(1);
        assertEquals(Collections.singletonList("canceled"), heard);
    }

    @Test
    public void aSessionsNewRequestDetachesTheOldOneAndEachEndsOnceWithItsUserData() throws Exception {
        Session session = new Session(new Connection(new String[] { server.url("status/504") }, "secret"));
        session.SetListener(sessionListener);
        session.SetRetryCount(2);
        session.Request(new Request.Data("one"), "first");
        // The second Request replaces the first, and Host.settle lets any late event arrive so the
        // test can show the first one was never reported.
        session.Request(new Request.Data("two"), "second");
        awaitHeard(1);
        Host.settle();
        assertEquals(Collections.singletonList("failed second"), heard);

        heard.clear();
        Session echo = new Session(new Connection(new String[] { server.url("echo") }, "secret"));
        echo.SetListener(sessionListener);
        // A Session on the echo endpoint reports the update with the user data of the request that
        // produced it.
        echo.Request(new Request.Data("three"), "third");
        awaitHeard(1);
        assertEquals(Collections.singletonList("updated third"), heard);

        heard.clear();
        // With a retry count of -1, the request keeps going until Cancel, which must report the
        // fourth request's user data only.
        session.SetRetryCount(-1);
        session.Request(new Request.Data("four"), "fourth");
        session.Cancel();
        awaitHeard(1);
        Host.settle();
        assertEquals(Collections.singletonList("canceled fourth"), heard);

        heard.clear();
        session.Request(new Request.Data("five"), "fifth");
        session.Cancel();
        session.SetRetryCount(1);
        // The sixth request fails after its one retry; only that failure must remain in the log.
        session.Request(new Request.Data("six"), "sixth");
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return heard.toString().contains("failed"); }
        });
        Host.settle();
        // The fifth's cancel may land before the sixth starts, which is right; after that it is detached.
        heard.remove("canceled fifth");
        assertEquals(Collections.singletonList("failed sixth"), heard);
    }
}

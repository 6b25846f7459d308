/*
 * Tests how a Communicator runs refresh rounds against a local GameServer. Each Module built on a
 * Communicator adds its own section to the query, under Modules keyed by its name, and gets back
 * the section of the answer stored under that name. Answers are cached, so a later Communicator
 * can hand a module its data before any request. Recorder writes every Module hook into heard with
 * the module's name, so tests can wait for exact lines and compare their order.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gamehost.Host;
import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private GameServer server;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    class Recorder extends Module {
        /**
         * PostInit runs only after the super constructor has finished; the hooks the tests expect,
         * such as cache and start, are heard after construction.
         */
        Recorder(Communicator communicator, String name) {
            super(communicator, name);
            PostInit();
        }
        @Override protected void Start() { heard.add(GetName() + " start"); }
        @Override protected void Refresh(int id, JSONObject json) { heard.add(GetName() + " refresh " + id + " " + json); }
        @Override protected void RefreshFailed(int id) { heard.add(GetName() + " failed " + id); }
        @Override protected void RefreshFromCache(JSONObject json, long serverTime, long localTime) { heard.add(GetName() + " cache " + json); }
        @Override protected void OnLanguageChanged(String language) { heard.add(GetName() + " language " + language); }
        @Override protected JSONObject BuildRefreshQuery(int id, JSONObject query, boolean withParameters) {
            // Each module marks its own section of the query with its name, which the first test
            // finds under Modules.
            Utils.JSONPut(query, "Wants", GetName());
            return query;
        }
    }

    private final Communicator.ICommunicator listener = new Communicator.ICommunicator() {
        public void OnCommunicatorResponseReceived() { heard.add("received"); }
        public void OnCommunicatorResponseReceiveFailed() { heard.add("receive failed"); }
        public void OnCommunicatorDeviceIdLoaded() { heard.add("device id"); }
    };

    @Before
    public void startServer() throws Exception {
        server = new GameServer(folder.getRoot(), "secret");
        // Other matches no Recorder and only shows that a module receives just its own section.
        Files.write(new File(folder.getRoot(), "campaign.json").toPath(),
                "{\"One\":{\"x\":1},\"Two\":{\"y\":2},\"Other\":{\"z\":3}}".getBytes(StandardCharsets.UTF_8));
        Host.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Communicator communicator(String addresses, String secret) {
        Map<Integer, Object> parameters = new HashMap<>();
        parameters.put(Parameters.EKey.COMMUNICATOR_ADDRESSES, addresses);
        parameters.put(Parameters.EKey.COMMUNICATOR_SHARED_SECRET, secret);
        return new Communicator(listener, parameters);
    }

    private void awaitHeard(final String line) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return heard.contains(line); }
        });
    }

    @Test
    public void refreshHandsEachModuleItsSectionAndCachesTheAnswer() throws Exception {
        Communicator communicator = communicator(server.url("refresh"), "secret");
        new Recorder(communicator, "One");
        new Recorder(communicator, "Two");
        // Both modules were registered before the first answer arrived, so one round, numbered 1,
        // serves them both.
        awaitHeard("received");
        assertTrue(communicator.HasFocus());
        assertTrue(heard.toString(), heard.contains("One refresh 1 {\"x\":1}"));
        assertTrue(heard.contains("Two refresh 1 {\"y\":2}"));
        String query = server.requests.get(0);
        assertTrue(query, query.contains("\"Modules\":{\"One\":{\"Wants\":\"One\"},\"Two\":{\"Wants\":\"Two\"}}"));
        assertTrue(query, query.contains("\"DeviceId\":"));

        assertTrue(heard.contains("device id"));
        Communicator next = communicator(server.url("refresh"), "secret");
        heard.clear();
        new Recorder(next, "Two");
        // A second Communicator serves Two from the cached answer during construction, before
        // Start, in exactly that order.
        assertEquals(java.util.Arrays.asList("Two cache {\"y\":2}", "Two start"), heard);

        next.SetLanguage("de");
        // The language change reaches the module at once, without waiting for a refresh.
        assertTrue(heard.contains("Two language de"));
        AdSystem.GetInstance().OnPause();
        assertTrue(!next.HasFocus());
    }

    @Test
    public void aPausedAppSendsNoneAndEachResumeRefreshesWhereAReplacedRefreshStillEnds() throws Exception {
        new Recorder(communicator(server.url("refresh"), "secret"), "One");
        // Pausing right after construction must keep every request back, even after 1.5 seconds.
        AdSystem.GetInstance().OnPause();
        Thread.sleep(1500);
        assertEquals(0, server.requests.size());
        AdSystem.GetInstance().OnResume();
        // Each resume starts its own round; the second round's answer must arrive, while the first
        // may end either failed or answered.
        AdSystem.GetInstance().OnResume();
        awaitHeard("One refresh 2 {\"x\":1}");
        assertTrue(heard.contains("One failed 1") || heard.contains("One refresh 1 {\"x\":1}"));
    }

    @Test
    public void aWrongHashOrNoServerFailsTheRefresh() throws Exception {
        // The echo answer is signed with the server's secret, so it fails validation here, and the
        // refresh fails after one request with no second try.
        new Recorder(communicator(server.url("echo"), "not the secret"), "One");
        awaitHeard("One failed 1");
        awaitHeard("receive failed");
        assertEquals(1, server.requests.size());

        heard.clear();
        // Nothing answers on port 1, so this refresh fails before any answer arrives.
        new Recorder(communicator("http://127.0.0.1:1/refresh", "secret"), "Two");
        awaitHeard("Two failed 1");
        awaitHeard("receive failed");
    }
}

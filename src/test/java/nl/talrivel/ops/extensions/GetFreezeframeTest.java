/*
 * Runs GetFreezeframe against a local MxAdminStub to check the keys of the collected frame, the
 * fallback for an empty password and the wording of errors. The stub is started once before all
 * tests and stopped after them, so every test shares one server, its password and its list of
 * running actions.
 */
package nl.talrivel.ops.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.MxAdminStub;

class GetFreezeframeTest
{
    private static HttpServer server;
    private static String baseUrl;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system pick a free port. Three actions are listed as running, including
        // JamOpsExtensions.GetFreezeframe, so the first test can show that this one is left out of
        // the frame.
        server = MxAdminStub.start(0, "secret", "JamOpsExtensions.GetFreezeframe", "MyModule.ImportOrders", "MyModule.SendMail");
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    @Test
    void collectsFreezeframeWithoutItsOwnRequest()
    {
        JSONObject frame = new JSONObject(new GetFreezeframe().getFreezeframe(baseUrl, "secret"));
        assertEquals(Set.of("current_runtime_requests", "runtime_statistics", "cache_statistics", "server_statistics",
                "logged_in_user_names", "thread_stack_traces"), frame.keySet());
        JSONObject requests = frame.getJSONObject("current_runtime_requests").getJSONObject("feedback");
        // Only two of the three running names may remain, which proves the request for
        // GetFreezeframe itself was dropped.
        assertEquals(Set.of("MyModule.ImportOrders", "MyModule.SendMail"), requests.keySet().stream()
                .map(key -> requests.getJSONObject(key).getJSONArray("action_stack").getJSONObject(0).getString("name"))
                .collect(Collectors.toSet()));
        assertFalse(frame.getJSONObject("thread_stack_traces").getJSONObject("feedback").isEmpty());
    }

    @Test
    void emptyPasswordFallsBackToEnvironment()
    {
        // The stub accepts only secret, so this passes only if the environment supplies that
        // password.
        assertTrue(new GetFreezeframe().getFreezeframe(baseUrl, "").contains("MyModule.ImportOrders"));
    }

    @Test
    void failuresNameTheUrlAndStatus()
    {
        RuntimeException wrongPassword = assertThrows(RuntimeException.class, () -> new GetFreezeframe().getFreezeframe(baseUrl, "wrong"));
        assertTrue(wrongPassword.getMessage().contains(baseUrl + "/_mxadmin/"), wrongPassword.getMessage());
        // The stub registers only /_mxadmin/, so the path /app/_mxadmin/ matches no context and
        // the server answers 404.
        RuntimeException notServed = assertThrows(RuntimeException.class, () -> new GetFreezeframe().getFreezeframe(baseUrl + "/app", "secret"));
        assertTrue(notServed.getMessage().contains("statuscode [404]"), notServed.getMessage());
    }
}

// Plain stand-in for the Mendix runtime's admin interface (/_mxadmin/), not a rebuild: it answers the six freeze frame actions from its own JVM.
package stubs;

import static java.util.stream.Collectors.joining;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MxAdminStub
{
    private static final Pattern ACTION = Pattern.compile("\"action\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Stand-in on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String password, String... runningActions) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String token = base64(password);
        String basic = "Basic " + base64("MxAdmin:" + password);
        server.createContext("/_mxadmin/", exchange -> {
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-M2EE-Authentication"))
                    && !basic.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MxAdmin\"");
                reply(exchange, 401, "");
                return;
            }
            Matcher matcher = ACTION.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String feedback = matcher.find() ? feedback(matcher.group(1), runningActions) : null;
            reply(exchange, feedback == null ? 400 : 200, "{\"result\":" + (feedback == null ? "-1}" : "0,\"feedback\":" + feedback + "}"));
        });
        server.start();
        return server;
    }

    private static String feedback(String action, String[] runningActions)
    {
        Runtime runtime = Runtime.getRuntime();
        switch (action)
        {
            case "get_current_runtime_requests":
                return Arrays.stream(runningActions).map(name -> quote(UUID.randomUUID().toString())
                        + ":{\"action_stack\":[{\"name\":" + quote(name) + "}]}").collect(joining(",", "{", "}"));
            case "get_all_thread_stack_traces":
                return Thread.getAllStackTraces().entrySet().stream().map(thread -> quote(thread.getKey().getId() + " " + thread.getKey().getName())
                        + Arrays.stream(thread.getValue()).map(frame -> quote(frame.toString())).collect(joining(",", ":[", "]")))
                        .collect(joining(",", "{", "}"));
            case "runtime_statistics":
                return "{\"memory\":{\"used_heap\":" + (runtime.totalMemory() - runtime.freeMemory())
                        + ",\"committed_heap\":" + runtime.totalMemory() + ",\"max_heap\":" + runtime.maxMemory() + "}}";
            case "server_statistics":
                return "{\"threads\":" + ManagementFactory.getThreadMXBean().getThreadCount()
                        + ",\"uptime\":" + ManagementFactory.getRuntimeMXBean().getUptime() + "}";
            case "cache_statistics":
            case "get_logged_in_user_names":
                return "{}";
            default:
                return null;
        }
    }

    private static String base64(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text)
    {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

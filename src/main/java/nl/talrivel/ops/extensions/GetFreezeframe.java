/*
 * Builds a JSON freeze frame of a runtime by posting six admin actions to baseUrl plus /_mxadmin/
 * and placing each raw response body in one object under a fixed key. The password comes from the
 * argument or, if that is null or empty, from two environment variables in turn. The
 * current-requests response first passes through filterFeedback, which drops feedback entries
 * whose action stack names JamOpsExtensions.GetFreezeframe. Any transport failure or non-2xx
 * status raises a RuntimeException and stops the whole frame.
 */
package nl.talrivel.ops.extensions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFreezeframe 
{
    /**
     * Collects a freeze frame of a local Mendix runtime by sending several admin requests to the path /_mxadmin/ on its admin port.
     * @param baseUrl the url of the admin interface without /_mxadmin/ (e.g. http://localhost:8090)
     * @param password the M2EE password; when empty, M2EE_PASSWORD or M2EE_ADMIN_PASS from the environment is used
     */
    public String getFreezeframe(String baseUrl, String password)
    {
    	// An empty string counts as missing, so a blank password still falls back to the
    	// environment; if neither variable is set the password stays null.
    	if(isNullOrEmpty(password))
    	{
    		password = System.getenv("M2EE_PASSWORD");
    	}
    	if(isNullOrEmpty(password))
    	{
    		password = System.getenv("M2EE_ADMIN_PASS");
    	}

    	String getCurrentRuntimeRequestsResult = sendAdminRequest(baseUrl, "get_current_runtime_requests", password);
    	getCurrentRuntimeRequestsResult = filterFeedback(getCurrentRuntimeRequestsResult, "JamOpsExtensions.GetFreezeframe");

    	// Bodies are inserted unquoted, so the result is valid JSON only when every body is JSON;
    	// the requests run one after another in the order shown.
    	return "{"
    			+ "\"current_runtime_requests\": " + getCurrentRuntimeRequestsResult + ","
    			+ "\"runtime_statistics\": " + sendAdminRequest(baseUrl, "runtime_statistics", password)+","
    			+ "\"cache_statistics\": " + sendAdminRequest(baseUrl, "cache_statistics", password)+","
    			+ "\"server_statistics\": " + sendAdminRequest(baseUrl, "server_statistics", password)+","
    			+ "\"logged_in_user_names\": " + sendAdminRequest(baseUrl, "get_logged_in_user_names", password)+","
    			+ "\"thread_stack_traces\": " + sendAdminRequest(baseUrl, "get_all_thread_stack_traces", password)
    			+ "}";
    }
    
    // Removes the feedback entries whose action stack contains the given action name
    private static String filterFeedback(String json, String action)
    {
    	try {
            // Example: with feedback {a:{action_stack:[{name:X}]}, b:{}} and action X, only entry
            // a is removed and all other top-level fields stay.
            JSONObject root = new JSONObject(json);
            JSONObject feedback = root.optJSONObject("feedback");
            if (feedback == null) {
                return root.toString();
            }
            // Keys are collected first and removed after the loop, because removing from feedback
            // while iterating its keySet could break the iteration.
            List<String> toRemove = new ArrayList<>();
            for (String key : feedback.keySet()) {
                JSONObject entry = feedback.optJSONObject(key);
                if (entry == null) continue;
                JSONArray actionStack = entry.optJSONArray("action_stack");
                if (actionStack == null) continue;
                for (int i = 0; i < actionStack.length(); i++) {
                    JSONObject actionObj = actionStack.optJSONObject(i);
                    if (actionObj != null && action.equals(actionObj.optString("name"))) {
                        toRemove.add(key);
                    }
                }
            }
            for (String key : toRemove) {
                feedback.remove(key);
            }
            // Re-serializing may change key order and whitespace even when nothing was removed.
            return root.toString();
        } catch (JSONException e) {
            // If the response is not valid JSON, return unchanged
            return json;
        }
    }
    private String sendAdminRequest(String base, String action, String password) 
    {
        String result = null;
        String url = base + "/_mxadmin/";
        String body = "{\"action\":\"" + action + "\"}";
        try 
        {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .method("POST", HttpRequest.BodyPublishers.ofString(body));
            builder.header("Content-Type", "application/json");
            // The password goes out twice: Base64 of its UTF-8 bytes in this header, and through
            // AdminAuthenticator if the server answers with an authentication challenge.
            builder.header("X-M2EE-Authentication",
                    password == null ? null : Base64.getEncoder().encodeToString(password.getBytes("UTF-8")));
            HttpRequest request = builder.build();
            HttpClient client = HttpClient.newBuilder()
                    .authenticator(new AdminAuthenticator(password))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // The body is read before the status check so the catch block can add it to the error
            // message.
            result = response.body();
            if (response.statusCode()<200 || response.statusCode()>=300) {
                throw new RuntimeException("Received error for url [" + url + "], statuscode [" + response.statusCode() + "]");
            }
        } catch (Exception e) {
            // This also wraps the status-code exception thrown above, so the message holds the
            // url, the request body and any response body, and the cause is kept.
            String extraMessage = "Received error for url [" + url + "], body [" + body + "]";
            if (result != null) {
                extraMessage += ", response [" + result + "]";
            }
            throw new RuntimeException(extraMessage + ": " + e.getMessage(), e);
        }
        return result;
    }
    
    
    private static boolean isNullOrEmpty(String input)
    {
    	return input == null || input.length() == 0;
    }
}

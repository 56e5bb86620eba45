/*
 * Synchronous wrappers over OneNote REST calls. Each call builds a URL from the configured base
 * plus a path, sends it with a bearer token through one shared OkHttp client, and maps the JSON
 * reply into small value objects. List calls read the reply's "value" array, and create calls
 * return only the new id. Most non-success replies become an IOException carrying the status and
 * body, but update and delete return false instead. init must run before any call that builds a
 * URL, and calls block, so they cannot run on Android's main thread.
 */
package com.cybevex.callnotespro.sync.OneNote;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the OneNote REST service. Every call is synchronous and signed with the access token of
 * the Microsoft account sign-in. The service address is the "oneNoteServerUrl" setting, by default
 * the OneNote service's own; init gives the context to read it from.
 */
public class API {

    public static final String SERVICE_URL = "https://www.onenote.com/api/v1.0/me/notes/";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType HTML = MediaType.get("text/html; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Holds the application context, so the static field keeps no activity alive. url() reads
     * preferences through it, so it must be set by init first.
     */
    private static Context context;

    public static void init(Context context) {
        API.context = context.getApplicationContext();
    }

    private static HttpUrl.Builder url(String path) {
        // The setting is read on every call, so a changed address takes effect at once. With the
        // default base, the path "notebooks/abc/sections" is split on "/" and appended as three
        // segments. A malformed base makes HttpUrl.get throw IllegalArgumentException.
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString("oneNoteServerUrl", SERVICE_URL);
        return HttpUrl.get(base).newBuilder().addPathSegments(path);
    }

    private static String call(String token, Request.Builder builder) throws IOException {
        // The body is read before the status check so that the error message can carry it.
        // try-with-resources closes the response on both paths.
        Request request = builder.header("Authorization", "Bearer " + token).build();
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("OneNote: HTTP " + response.code() + " " + body);
            }
            return body;
        }
    }

    /**
     * JSON errors are rethrown as IOException, so callers handle one exception type. A reply
     * without a "value" array fails the same way.
     */
    private static JSONArray values(String token, HttpUrl url) throws IOException {
        try {
            return new JSONObject(call(token, new Request.Builder().url(url))).getJSONArray("value");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static List<ONNotebook> getNoteBooks(String token) throws IOException {
        JSONArray array = values(token, url("notebooks").build());
        List<ONNotebook> notebooks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            ONNotebook notebook = new ONNotebook();
            // optString turns a missing field into an empty string instead of throwing.
            notebook.id = json.optString("id");
            notebook.name = json.optString("name");
            notebooks.add(notebook);
        }
        return notebooks;
    }

    /**
     * The notebook's sections with the given name.
     */
    public static List<Section> getAllSectionsForNotebook(String token, String notebookId, String name) throws IOException {
        // HttpUrl percent-encodes the query. For the name Calls, the service receives $filter=name
        // eq 'Calls'. Several sections can share a name, hence a list.
        HttpUrl url = url("notebooks/" + notebookId + "/sections")
                .addQueryParameter("$filter", "name eq '" + name + "'").build();
        JSONArray array = values(token, url);
        List<Section> sections = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Section section = new Section();
            section.id = array.optJSONObject(i).optString("id");
            sections.add(section);
        }
        return sections;
    }

    public static BaseVO createSection(String token, String notebookId, String name) throws IOException {
        try {
            // Sends the body {"name": name}. getString below throws when the reply has no id, and
            // that surfaces as an IOException.
            String json = new JSONObject().put("name", name).toString();
            Request.Builder request = new Request.Builder().url(url("notebooks/" + notebookId + "/sections").build())
                    .post(RequestBody.create(json, JSON));
            BaseVO section = new BaseVO();
            section.id = new JSONObject(call(token, request)).getString("id");
            return section;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static List<Page> getAllPagesWithTitleForSection(String token, String sectionId, String title) throws IOException {
        // For the title Call notes, the filter becomes title eq 'Call notes', passed on to
        // getAllPagesForSection.
        return getAllPagesForSection(token, sectionId, "title eq '" + title + "'");
    }

    /**
     * The section's pages; filter, when not null, is the service's $filter expression.
     */
    public static List<Page> getAllPagesForSection(String token, String sectionId, String filter) throws IOException {
        HttpUrl.Builder url = url("sections/" + sectionId + "/pages");
        // A null filter sends no $filter, so the pages listed are whatever the service's reply
        // contains.
        if (filter != null) {
            url.addQueryParameter("$filter", filter);
        }
        JSONArray array = values(token, url.build());
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            Page page = new Page();
            page.id = json.optString("id");
            page.title = json.optString("title");
            page.lastModifiedTime = json.optString("lastModifiedTime");
            // contentUrl is kept for getPageContent, which fetches the page's HTML from it
            // directly.
            page.contentUrl = json.optString("contentUrl");
            pages.add(page);
        }
        return pages;
    }

    /**
     * Creates a page from a whole HTML document; its title element is the page's title.
     */
    public static BaseVO createPageInSection(String token, String sectionId, String html) throws IOException {
        Request.Builder request = new Request.Builder().url(url("sections/" + sectionId + "/pages").build())
                .post(RequestBody.create(html, HTML));
        try {
            BaseVO page = new BaseVO();
            page.id = new JSONObject(call(token, request)).getString("id");
            return page;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Replaces the page's body with html and its title with title; true when the service took both.
     */
    public static boolean updatePageByID(String token, String pageId, String html, String title) throws IOException {
        try {
            // One PATCH carries two commands, in order: the body replacement, then the title
            // replacement.
            JSONArray commands = new JSONArray()
                    .put(new JSONObject().put("target", "body").put("action", "replace").put("content", html))
                    .put(new JSONObject().put("target", "title").put("action", "replace").put("content", title));
            // Unlike call(), this sets the header itself and never reads the reply body.
            Request request = new Request.Builder().url(url("pages/" + pageId + "/content").build())
                    .patch(RequestBody.create(commands.toString(), JSON))
                    .header("Authorization", "Bearer " + token).build();
            try (Response response = client.newCall(request).execute()) {
                // Network failures still throw IOException; only an HTTP error status returns
                // false.
                return response.isSuccessful();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The page's HTML, from the page's contentUrl.
     */
    public static String getPageContent(String token, String contentUrl) throws IOException {
        // The full address comes from the service, so it is used as given and not built on the
        // configured base.
        return call(token, new Request.Builder().url(contentUrl));
    }

    public static boolean deletePageByID(String token, String pageId) throws IOException {
        // Like updatePageByID, an HTTP error status yields false rather than an exception.
        Request request = new Request.Builder().url(url("pages/" + pageId).build()).delete()
                .header("Authorization", "Bearer " + token).build();
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        }
    }
}

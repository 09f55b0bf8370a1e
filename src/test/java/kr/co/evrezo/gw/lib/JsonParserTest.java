/*
 * Tests JsonParser against a local HttpServer whose handler answers with the status and body set
 * by the last respond call and stores the raw request body. The test class is itself the
 * JsonCallBack: onCompleteParsing sets called and keeps the method name and result. The parser's
 * background work hands its result to the main looper, so awaitResult pumps that looper until
 * called flips. The cases cover an object, an array, non-JSON, empty, HTTP error and
 * refused-connection responses, form encoding, the progress dialog, and TagStack.
 */
package kr.co.evrezo.gw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest implements JsonCallBack {
	private HttpServer server;
	private String url;
	/**
	 * volatile because the server's handler thread reads status and body and writes requestBody,
	 * while the test thread does the opposite.
	 */
	private volatile int status;
	private volatile String body;
	private volatile String requestBody;
	private boolean called;
	private String method;
	private Object result;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the OS choose a free port, and the url line reads back the actual one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// ISO-8859-1 maps each byte to exactly one char, so the percent-encoded form is
			// compared byte for byte as it was sent.
			requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// For HttpServer a length of -1 means no body and 0 means chunked, so an empty body is
			// sent with -1.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/json";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	public void onCompleteParsing(String method, Object obj) {
		called = true;
		this.method = method;
		result = obj;
	}

	private void respond(int status, String body) {
		this.status = status;
		this.body = body;
		// Clearing called makes awaitResult wait for this request's callback and not react to the
		// one left from the previous request.
		called = false;
	}

	/** Runs the main looper until the AsyncTask has handed its result over. */
	private Object awaitResult() throws InterruptedException {
		// A callback that never arrives fails the assertTrue after ten seconds instead of hanging
		// the test.
		long deadline = System.currentTimeMillis() + 10000;
		while (!called && System.currentTimeMillis() < deadline) {
			// idle runs only tasks already posted to the main looper, and the sleep gives the
			// background thread time to finish the HTTP call.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(called);
		return result;
	}

	@Test
	public void downloadParsesObjectArrayOrNull() throws Exception {
		// The leading space and trailing newline show that whitespace around the JSON does not
		// stop parsing; debug is expected to produce the same array result as download.
		respond(200, " {\"mail\": 3}\n");
		new JsonParser(this).download("count", url);
		assertEquals(3, ((JSONObject) awaitResult()).getInt("mail"));
		assertEquals("count", method);

		respond(200, "[1,\n2]");
		new JsonParser(this).debug("list", url);
		assertEquals(2, ((JSONArray) awaitResult()).length());
		assertEquals("list", method);

		// Non-JSON text, an empty body, a 404 and a refused connection each still trigger the
		// callback, with a null result.
		respond(200, "plain text");
		new JsonParser(this).download("text", url);
		assertNull(awaitResult());

		respond(200, "");
		new JsonParser(this).download("empty", url);
		assertNull(awaitResult());

		respond(404, "{\"error\": 1}");
		new JsonParser(this).download("missing", url);
		assertNull(awaitResult());

		// With the server stopped the connection is refused, yet the callback must still fire.
		server.stop(0);
		new JsonParser(this).download("refused", url);
		assertNull(awaitResult());
	}

	@Test
	public void sendPostSendsFormInItsEncoding() throws Exception {
		// The non-ASCII value becomes the three UTF-8 bytes %ED%95%9C by default and the two bytes
		// %C7%D1 with the euc-kr overload, which shows the charset argument drives the form
		// encoding.
		ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
		data.add(new BasicNameValuePair("id", "kim"));
		data.add(new BasicNameValuePair("name", "\ud55c"));

		respond(200, "{\"ok\": true}");
		new JsonParser(this).sendPost("login", url, data);
		assertTrue(((JSONObject) awaitResult()).getBoolean("ok"));
		assertEquals("login", method);
		assertEquals("id=kim&name=%ED%95%9C", requestBody);

		respond(200, "[]");
		new JsonParser(this).sendPost("login", url, data, "euc-kr");
		assertEquals(0, ((JSONArray) awaitResult()).length());
		assertEquals("id=kim&name=%C7%D1", requestBody);

		// A 500 status gives null even though the body is valid JSON.
		respond(500, "{}");
		new JsonParser(this).sendPost("login", url, data);
		assertNull(awaitResult());
	}

	@Test
	public void spinnerShowsUntilResultIsHandedOver() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		respond(200, "{}");
		// Passing an Activity makes the parser show a non-cancelable dialog before download
		// returns and dismiss it by the time the callback has run.
		new JsonParser(this, activity).download("wait", url);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());

		awaitResult();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tagStackTracksDepthAndIndent() {
		// TagStack is an inner class, so it needs a JsonParser instance to be created.
		JsonParser.TagStack stack = new JsonParser(this).new TagStack();
		// On an empty stack the depth is size minus one, so -1, and getTagName throws because it
		// reads that index.
		assertEquals(-1, stack.getDepth());
		assertThrows(IndexOutOfBoundsException.class, () -> stack.getTagName());

		stack.addTag("list");
		stack.addTag("item");
		stack.addTag("name");
		assertEquals(3, stack.getSize());
		assertEquals(2, stack.getDepth());
		assertEquals("name", stack.getTagName());
		// Depth 2 gives ten spaces and depth 1 gives five, so the indent is five spaces per level.
		assertEquals("          ", stack.getDepthSpace());

		stack.removeTag();
		assertEquals("item", stack.getTagName());
		assertEquals("     ", stack.getDepthSpace());
	}
}

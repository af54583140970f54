/*
 * Drives each API call against HTTPFactory's testing-mode MockHTTP, checking the method, path,
 * device query and body of the last request and how the canned response is read back. setUp fakes
 * ANDROID_ID "dev1", a US line number "(202) 555-0100" and app "app1". Each MockHTTP response
 * stays in place until replaced, so later calls in a test reuse it. The last test shows a response
 * without items making a list call return null and sending an error event from another thread.
 */
package com.calderix.beehive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APITest {
	private MockHTTP http;
	private API api;

	@Before
	public void setUp() {
		// Testing mode makes HTTPFactory.get return a MockHTTP, which the cast relies on.
		HTTPFactory.setTestingMode(true);
		http = (MockHTTP) HTTPFactory.get();
		Application context = RuntimeEnvironment.getApplication();
		// Every request's device query and body take this ID.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("(202) 555-0100");
		shadowOf(telephony).setSimCountryIso("us");
		// The API is made after the fakes are in place, so they apply to every call it makes.
		api = new API(context, "app1");
	}

	@After
	public void tearDown() {
		// Resets the factory so later test classes get the real HTTP client.
		HTTPFactory.setTestingMode(false);
	}

	private void assertRequest(String method, String path, String content) {
		assertEquals(method, http.getLastMethod());
		assertEquals(path, http.getLastURI().getPath());
		// Every API request, of any method, carries device=dev1 as its query.
		assertEquals("device=dev1", http.getLastURI().getQuery());
		// GET and DELETE send a null body; bodiless POST and PUT send "".
		assertEquals(content, http.getLastContent());
	}

	@Test
	public void user() {
		http.setResponse("{\"id\":\"u1\",\"name\":\"Ann\",\"balance\":5}");
		API.User user = api.getUser();
		assertRequest("get", "/users/me/", null);
		assertEquals("u1", user.getUserID());
		assertEquals(5, user.balance);

		// updateUser reads back the same response set for getUser, so its name is "Ann".
		assertEquals("Ann", api.updateUser(user).name);
		// The posted phone is the SIM line number normalized to E164, with the device ID repeated
		// in the body.
		assertRequest("post", "/users/me/", "{\"device\":\"dev1\",\"phone\":\"+12025550100\",\"name\":\"Ann\"}");

		http.setResponse("{\"url\":\"https://img.example/u1.png\"}");
		assertEquals("https://img.example/u1.png", api.updateUserImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
		assertEquals("/users/me/image/", http.getLastURI().getPath());
		// The image goes as a JSON body with a png mimetype and the encoded image data.
		assertTrue(http.getLastContent().startsWith("{\"mimetype\":\"image\\/png\",\"data\":\"iVBOR"));
	}

	@Test
	public void social() {
		http.setResponse("{\"items\":[{\"favorite\":true,\"user\":{\"id\":\"f1\",\"name\":\"Bo\"}}]}");
		API.Friend[] friends = api.getFriends();
		assertRequest("get", "/users/me/friends/", null);
		assertEquals("Bo", friends[0].user.name);
		assertTrue(friends[0].favorite);

		// No new response is set, so followers are read from the friends list and give f1.
		assertEquals("f1", api.getFollowers("u2")[0].user.id);
		assertRequest("get", "/users/u2/followers/", null);

		api.markUserAsFavorite("f1", false);
		// The favorite flag is sent as a bare JSON boolean.
		assertRequest("put", "/users/me/friends/f1/favorite/", "false");
	}

	@Test
	public void events() {
		http.setResponse("{\"items\":[{\"type\":\"score\"}]}");
		assertEquals("score", api.getUserActivity()[0].type);
		assertRequest("get", "/users/me/activity/", null);

		http.setResponse("{\"type\":\"text\"}");
		assertEquals("text", api.updateFeed("hi").type);
		assertRequest("post", "/users/me/activity/", "{\"text\":\"hi\"}");
	}

	@Test
	public void scores() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("score", "ignored");
		// Only the score reaches the body; the map's "score" entry does not replace it.
		api.updateScore(42, data);
		assertRequest("post", "/apps/app1/leaderboards/default/scores/me/", "{\"score\":42}");

		// The scores list is a bare JSON array rather than an object with items.
		http.setResponse("[{\"score\":42,\"user\":{\"name\":\"Ann\"}}]");
		assertEquals(42, api.getScores()[0].score);
		assertRequest("get", "/apps/app1/leaderboards/default/scores/", null);

		http.setResponse("{\"score\":7}");
		assertEquals(7, api.getFriendScore("f1").score);
		assertRequest("get", "/apps/app1/leaderboards/default/scores/f1/", null);
	}

	@Test
	public void notifications() {
		http.setResponse("{\"items\":[{\"title\":\"Your turn\"}]}");
		assertEquals("Your turn", api.getPushNotifications()[0].title);
		// Notifications are fetched by POST with an empty body.
		assertRequest("post", "/users/me/notifications/", "");
	}

	@Test
	public void invites() {
		http.setResponse("{\"code\":\"c1\",\"push\":true}");
		assertEquals("c1", api.inviteUser("+15550100", "d", "sms").code);
		// The phone number goes inside a user object, with the data and the service beside it.
		assertRequest("post", "/apps/app1/invites/", "{\"user\":{\"phone\":\"+15550100\"},\"data\":\"d\",\"service\":\"sms\"}");

		http.setResponse("{\"invite\":{\"id\":\"i1\",\"user\":{\"id\":\"u2\"}}}");
		assertEquals("u2", api.acceptInvite("c1").invite.user.id);
		assertRequest("post", "/apps/app1/invites/c1/", "");
	}

	@Test
	public void achievements() {
		http.setResponse("{\"items\":[{\"id\":\"a1\",\"weight\":3}]}");
		assertEquals(3, api.getAchievements()[0].weight);
		assertRequest("get", "/apps/app1/achievements/", null);

		http.setResponse("{\"items\":[{\"achievement\":{\"id\":\"a1\"}}]}");
		assertEquals("a1", api.getRewardedAchievements()[0].achievement.id);
		assertRequest("get", "/apps/app1/achievements/users/me/", null);

		api.awardAchievement("a1");
		assertRequest("put", "/apps/app1/achievements/a1/users/me/", "");
		api.removeAchievement("a1");
		// DELETE sends no body, unlike the PUT that awards.
		assertRequest("delete", "/apps/app1/achievements/a1/users/me/", null);
	}

	@Test
	public void startedPlaying() {
		api.startedPlaying();
		assertRequest("post", "/users/me/apps/app1/", "");
	}

	@Test
	public void messages() {
		http.setResponse("{\"items\":[{\"user\":{\"id\":\"u2\"},\"items\":[{\"text\":\"yo\"}]}]}");
		assertEquals("yo", api.getMessages()[0].items[0].text);
		assertRequest("get", "/users/me/conversations/", null);

		http.setResponse("{\"items\":[{\"text\":\"yo\",\"source\":{\"id\":\"u2\"}}]}");
		assertEquals("u2", api.getMessages("u2")[0].source.id);
		assertRequest("get", "/users/me/conversations/u2/", null);

		api.sendMessage("u2", "hey");
		assertRequest("post", "/users/me/conversations/u2/", "{\"text\":\"hey\"}");
	}

	@Test
	public void verify() {
		api.verify();
		// The verify path carries the normalized number.
		assertRequest("post", "/users/me/phones/+12025550100/verify/", "");
	}

	@Test
	public void listWithoutItemsGivesNullAndSendsTheErrorEvent() throws Exception {
		http.setResponse("{\"error\":\"nope\"}");
		// A response without items makes the list call return null instead of throwing.
		assertNull(api.getFriends());

		// The error event is posted from the logger's own thread, so the test polls until a POST
		// has been recorded.
		RecordingHTTP.waitFor(() -> "post".equals(http.getLastMethod()));
		assertEquals("/events", http.getLastURI().getPath());
		// The event body holds the event name, app and device first, then the JSONException text
		// as its error.
		assertTrue(http.getLastContent(), http.getLastContent().startsWith(
			"{\"event\":\"error\",\"app\":\"app1\",\"device\":\"dev1\",\"error\":\"org.json.JSONException: No value for items"));
	}
}

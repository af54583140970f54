/*
 * Wraps a REST service for users, friends, events, leaderboard scores, notifications, invites,
 * achievements and messages behind blocking methods. Each request method builds its URI with
 * resolve, makes one call through the IHTTP returned by HTTPFactory.get(), and maps the JSON reply
 * with the shared Gson instance. List endpoints wrap their array in an object, and fromContainer
 * unwraps its items field before mapping. Request methods catch any Exception inside their try
 * block, send it to the logger, and return null, an empty string or nothing, so callers must check
 * results. Overloads without an appID argument use the one given to the constructor.
 */
package com.calderix.beehive;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

  /**
   * Chainable builder over org.json's JSONObject: each add puts one key and returns this, so a
   * body reads JSON.Build().add(...).add(...).toString(). A failing put is printed and skipped,
   * which drops that key without stopping the chain.
   */
  private static class JSON {
      private JSONObject internal;
      public static JSON Build() {
          return new JSON();
      }
      /**
       * Parsing the literal empty object does not fail, so the catch is left empty and internal is
       * set once construction returns.
       */
      private JSON() {
          try {
              this.internal = new JSONObject("{}");
          } catch (Exception e) {
          }
          
      }
      public JSON add(final String key, final String value){
          try {
              this.internal.put(key, value);
          } catch (Exception e) {
              e.printStackTrace();
          }
          return this;
      }
      public JSON add(final String key, final int value){
          try {
              this.internal.put(key, value);
          } catch (Exception e) {
              e.printStackTrace();
          }
          return this;
      }
      public JSON add(final String key, final long value){
          try {
              this.internal.put(key, value);
          } catch (Exception e) {
              e.printStackTrace();
          }
          return this;
      }
      public JSON add(final String key, final boolean value){
          try {
              this.internal.put(key, value);
          } catch (Exception e) {
              e.printStackTrace();
          }
          return this;
      }
      public JSON add(final String key, final double value){
          try {
              this.internal.put(key, value);
          } catch (Exception e) {
              e.printStackTrace();
          }
          return this;
      }
      /**
       * Re-parses the nested builder's text into a JSONObject so the value is stored as a nested
       * object rather than a quoted string; add("user", JSON.Build().add("phone", "x")) yields
       * {"user":{"phone":"x"}}.
       */
      public JSON add(final String key, final JSON value){
          try {
              this.internal.put(key, new JSONObject(value.toString()));
          } catch (Exception e) {
              e.printStackTrace();
          }
          return this;
      }
      @Override
      public String toString() {
          return this.internal.toString();
      }
  }
  
  /**
   * Every request URI starts from this base, and resolve appends the path straight after it, so
   * each path format must begin with a slash.
   */
  private static final Uri baseURI = Uri.parse("https://api.gameclosure.com");
  private static final Gson gson = new Gson();

  private Context context;
  private ILogger logger;
  private String appID;

  /**
   * Formats the path with Locale.US so numbers keep plain digits, then appends a trailing slash
   * and the device query. For example, resolve("/users/%s", "me") gives the base plus
   * "/users/me/?device=" followed by Device.getDeviceID(context), which is looked up again on
   * every call.
   */
  private URI resolve (String pathFormat, Object... args) {
    String path = String.format(Locale.US, pathFormat, args);
    Uri requestPath = Uri.parse(baseURI + String.format("%s/?%s",
      path,
      String.format("device=%s", Device.getDeviceID(context))));

    return URI.create(requestPath.toString());
  }

  /**
   * Turns a list reply of the form {"items":[...]} into the bare array text that Gson maps to an
   * array type. A reply with no items array throws JSONException, and the caller's catch turns
   * that into a null result.
   */
  private String fromContainer (String data) throws JSONException {
    JSONObject container = new JSONObject(data);
    return container.getJSONArray("items").toString();
  }

  /**
   * Keeps the application context, because resolve, updateUser and verify read device data from it
   * on every call; the logger receives the context exactly as passed.
   */
  public API (Context context, String appID) {
    this.context = context.getApplicationContext();
    this.appID = appID;
    this.logger = new RemoteLogger(context, appID);
  }

  /**
   * Fields mirror the user JSON returned by the users endpoints, and Gson fills them by name.
   */
  public static class User {
    public int active;
    public int balance;
    public int bot;
    public String created;
    public String email;
    public int emailVerified;
    public String id;
    public String image;
    public String iosDeviceID;
    public String name;
    public String nameSource;

    public String getUserID () {
      return this.id;
    }

    /**
     * Builds the updateUser body. The device ID and normalized number come from the device, while
     * email, name and iosDeviceID are copied from this User, so edits must be set here before
     * calling updateUser. Fields such as balance or image are not sent.
     */
    public UpdateFields getUpdateFields (String deviceID, String normalizedNumber) {
      return new UpdateFields(deviceID, normalizedNumber, this.email, this.name, this.iosDeviceID);
    }

    /**
     * Gson reads fields by reflection, so these private names become the keys of the request JSON.
     */
    public class UpdateFields {
      private String device;
      private String phone;
      private String email;
      private String name;
      private String iosDeviceID;

      public UpdateFields (String device, String phone, String email, String name, String iosDeviceID) {
        this.device = device;
        this.phone = phone;
        this.email = email;
        this.name = name;
        this.iosDeviceID = iosDeviceID;
      }
    }
  }

  /**
   * Entry of the friends list. Its nested User type holds only the id and name that the list
   * carries, and it is separate from API.User.
   */
  public static class Friend {
    public boolean favorite;
    public User user;

    public class User {
      public String id;
      public String name;
    }
  }

  public static class Follower {
    public boolean favorite;
    public User user;

    public class User {
      public String id;
      public String name;
    }
  }

  public static class Event {
    public String type;
    public String created;
    public User user;

    public class User {
      public String id;
      public String name;
    }
  }

  public static class UserScore {
    public long score;
    public String data;
    public User user;
    public App app;

    public class User {
      public String id;
      public String name;
    }

    public class App {
      public String id;
      public String name;
    }
  }

  public static class InviteRequest {
    public User user;
    public String code;
    public boolean push;
    public String url;

    public class User {
      public String id;
      public String name;
    }
  }

  public static class InviteResponse {
    public User user;
    public Invite invite;

    public class User {
      public String id;
      public String name;
    }

    public class Invite {
      public String id;
      public String data;
      public User user;
    }
  }

  public static class Achievement {
    public String id;
    public String name;
    public String description;
    public String created;
    public String image;
    public long weight;
  }

  public static class AchievementReward {
    public String created;
    public Achievement achievement;

    public class Achievement {
      public String id;
      public String name;
    }
  }

  public static class PushItem {
    public String message;
    public String title;
    public String created;
  }

  public static class Message {
    public User source;
    public User target;
    public String created;
    public String text;

    public class User {
      public String id;
      public String name;
    }
  }

  public static class Conversation {
    public User user;
    public Message[] items;
    public String updated;

    public class User {
      public String id;
      public String name;
    }
  }

  // User API

  // Get Information
  // GET /users/{id}
  public User getUser () {
    // The literal "me" takes the place of an ID in the path, as in the other no-argument
    // overloads.
    return getUser("me");
  }

  /**
   * The reply is mapped directly, without fromContainer, so this endpoint returns a bare user
   * object. Any network, parse or mapping failure is logged and yields null.
   */
  public User getUser (String id) {
    User user;

    try {
      URI requestURI = resolve("/users/%s", id);

      IHTTP http = HTTPFactory.get();
      String result = http.get(requestURI);

      user = gson.fromJson(result, User.class);
    } catch (Exception e) {
      this.logger.log(e);
      user = null;
    }

    return user;
  }

  // Update Information
  // POST /users/me
  public User updateUser (User user) {
    // Sends a POST with application/json and maps the reply as a full User. A null user throws
    // inside the try and is reported as a null result.
    User result;

    try {
      URI requestURI = resolve("/users/me");

      String deviceID = Device.getDeviceID(this.context);
      String normalizedNumber = Device.getNormalizedNumber(this.context);

      // Only the five UpdateFields values are serialized, not the whole User.
      JsonElement requestJson = gson.toJsonTree(user.getUpdateFields(deviceID, normalizedNumber));
      String requestBody = requestJson.toString();
      String requestType = "application/json";

      IHTTP http = HTTPFactory.get();
      String responseJson = http.post(requestURI, requestBody, requestType);

      result = gson.fromJson(responseJson, User.class);
    } catch (Exception e) {
      this.logger.log(e);
      result = null;
    }

    return result;
  }

  // Upload user image
  // POST /users/me/image
  public String updateUserImage (Bitmap bitmap) {
    // Encodes the bitmap as PNG, for which Android ignores the quality argument, and passes the
    // Base64 text to the string overload. This part runs outside any try, so a failure here
    // reaches the caller instead of the logger.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteStream);
    byte[] bytes = byteStream.toByteArray();
    // Base64.DEFAULT breaks the output into lines, and those line breaks travel inside the data
    // string of the JSON body.
    String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);

    return updateUserImage(base64);
  }

  /**
   * Posts {"mimetype":"image/png","data":...} and returns the url field of the reply. On any
   * failure it returns an empty string rather than null, so callers must test for an empty result.
   */
  public String updateUserImage (String base64) {
    String result;

    try {
      URI requestURI = resolve("/users/me/image");
      String requestData = JSON.Build()
        .add("mimetype", "image/png")
        .add("data", base64)
        .toString();

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.post(requestURI, requestData);

      JSONObject container = new JSONObject(resultJSON);
      result = container.getString("url");
    } catch (Exception e) {
        this.logger.log(e);    	
        result = "";
    }

      return result;
  }

  // {Social API}

  public Friend[] getFriends () {
    return getFriends("me");
  }

  public Friend[] getFriends (String id) {
    return getFriendListInternal(id);
  }

  public Follower[] getFollowers () {
    return getFollowers("me");
  }

  public Follower[] getFollowers (String id) {
    return getFollowerListInternal(id);
  }

  /**
   * The friends reply is wrapped, so fromContainer reduces it to the items array before it is
   * mapped to Friend[]. An empty items array gives an empty array, while any failure gives null.
   */
  private Friend[] getFriendListInternal (String id) {
    Friend[] friends;

    try {
      URI requestURI = resolve("/users/%s/friends", id);

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.get(requestURI);
      String result = fromContainer(resultJSON);

      friends = gson.fromJson(result, Friend[].class);
    } catch (Exception e) {
      this.logger.log(e);
      friends = null;
    }

    return friends;
  }

  /**
   * Same flow as the friends list, with the followers route and Follower[] as the target type.
   */
  private Follower[] getFollowerListInternal (String id) {
    Follower[] followers;

    try {
      URI requestURI = resolve("/users/%s/followers", id);

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.get(requestURI);
      String result = fromContainer(resultJSON);

      followers = gson.fromJson(result, Follower[].class);
    } catch (Exception e) {
      this.logger.log(e);
      followers = null;
    }

    return followers;
  }

  /**
   * The body is the plain text true or false from Boolean.toString. Nothing is returned, so a
   * failure shows only through the logger.
   */
  public void markUserAsFavorite (String id, boolean favorite) {
    try {
      URI requestURI = resolve("/users/me/friends/%s/favorite", id);
      String content = Boolean.toString(favorite);

      IHTTP http = HTTPFactory.get();
      http.put(requestURI, content);
    } catch (Exception e) {
      this.logger.log(e);
    }
  }

  // {Events API}

  public Event[] getUserActivity () {
    return getUserActivity("me");
  }

  public Event[] getUserActivity (String id) {
    return getUserDetailsInternal(id, "activity");
  }

  public Event[] getUserFeed () {
    return getUserFeed("me");
  }

  private Event[] getUserFeed (String id) {
    return getUserDetailsInternal(id, "feed");
  }

  /**
   * Shared by activity and feed, with route filling the second path slot. For example, id "me" and
   * route "feed" resolve to /users/me/feed/, and the items array is unwrapped before it is mapped
   * to Event[].
   */
  private Event[] getUserDetailsInternal (String id, String route) {
    Event[] events;

    try {
      URI requestURI = resolve("/users/%s/%s", id, route);

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.get(requestURI);
      String result = fromContainer(resultJSON);

      events = gson.fromJson(result, Event[].class);
    } catch (Exception e) {
      this.logger.log(e);
      events = null;
    }

    return events;
  }

  /**
   * Posts {"text":...} to the activity route and maps the reply as a single, unwrapped Event.
   */
  public Event updateFeed (String text) {
    Event result;

    try {
      URI requestURI = resolve("/users/me/activity");
      String requestData = JSON.Build()
        .add("text", text)
        .toString();

      IHTTP http = HTTPFactory.get();
      String responseJSON = http.post(requestURI, requestData);

      result = gson.fromJson(responseJSON, Event.class);
    } catch (Exception e) {
      this.logger.log(e);
      result = null;
    }

    return result;
  }

  // {Scores API}

  public void updateScore (long score) {
    updateScore(score, this.appID, null);
  }

  public void updateScore (long score, HashMap<String, String> data) {
    updateScore(score, this.appID, data);
  }

  /**
   * The body is built before the try. Data entries are added first and score last, so a data key
   * named score is overwritten by the numeric value. For example, score 120 with {"level":"3"}
   * sends {"level":"3","score":120}, and null data sends {"score":120}.
   */
  private void updateScore (long score, String appID, HashMap<String, String> data) {
    String requestData;
      
    if ( data != null) {
      JSON requestDataJSON = JSON.Build();
      for(String key : data.keySet()) {
        requestDataJSON.add(key, data.get(key));
      }
      requestData = requestDataJSON.add("score", score)
              .toString();
    } else {
      requestData = JSON.Build()
          .add("score", score)
          .toString();
    }

    try {
      // Always targets the default leaderboard and the current user. Since nothing is returned,
      // failures are only logged.
      URI requestURI = resolve("/apps/%s/leaderboards/default/scores/me",
        appID);
      String requestType = "application/json";

      IHTTP http = HTTPFactory.get();
      http.post(requestURI, requestData, requestType);
    } catch (Exception e) {
      this.logger.log(e);
    }
  }

  public UserScore[] getScores () {
    return getScores(this.appID);
  }

  /**
   * The reply is mapped straight to UserScore[] without fromContainer, so it must be a bare JSON
   * array. A wrapped object fails mapping and the method returns null.
   */
  public UserScore[] getScores (String appID) {
    UserScore[] scores;

    try {
      URI requestURI = resolve("/apps/%s/leaderboards/%s/scores",
        appID, "default");

      IHTTP http = HTTPFactory.get();
      String result = http.get(requestURI);

      scores = gson.fromJson(result, UserScore[].class);
    } catch (Exception e) {
      this.logger.log(e);
      scores = null;
    }

    return scores;
  }

  public UserScore[] getFriendsScores () {
    return getFriendsScores(this.appID);
  }

  /**
   * Same as getScores, but the path narrows the default leaderboard to the current user's friends.
   */
  public UserScore[] getFriendsScores (String appID) {
    UserScore[] scores;

    try {
      URI requestURI = resolve("/apps/%s/leaderboards/%s/scores/me/friends",
        appID, "default");

      IHTTP http = HTTPFactory.get();
      String result = http.get(requestURI);

      scores = gson.fromJson(result, UserScore[].class);
    } catch (Exception e) {
      this.logger.log(e);
      scores = null;
    }

    return scores;
  }

  public UserScore getFriendScore (String id) {
    return getFriendScore(this.appID, id);
  }

  /**
   * Maps a single UserScore for the given user on the default leaderboard, with no items
   * unwrapping.
   */
  public UserScore getFriendScore (String appID, String id) {
    UserScore score;

    try {
      URI requestURI = resolve("/apps/%s/leaderboards/%s/scores/%s",
        appID, "default", id);

      IHTTP http = HTTPFactory.get();
      String result = http.get(requestURI);

      score = gson.fromJson(result, UserScore.class);
    } catch (Exception e) {
      this.logger.log(e);
      score = null;
    }

    return score;
  }

  // {Notifications API}

  public PushItem[] getPushNotifications () {
    // Fetches notifications with a POST that carries an empty text/plain body, not a GET, then
    // unwraps items into PushItem[].
    PushItem[] result;

    try {
      URI requestURI = resolve("/users/me/notifications");
      String requestData = "";
      String requestType = "text/plain";

      IHTTP http = HTTPFactory.get();
      String responseJSON = http.post(requestURI, requestData, requestType);
      String resultJSON = fromContainer(responseJSON);

      result = gson.fromJson(resultJSON, PushItem[].class);
    } catch (Exception e) {
      this.logger.log(e);
      result = null;
    }

    return result;
  }

  // {Invite API}

  // POST /apps/{appID}/invites
  public InviteRequest inviteUser (String targetNumber, String data, String type) {
    return inviteUser(this.appID, targetNumber, data, type);
  }

  /**
   * Sends {"user":{"phone":targetNumber},"data":data,"service":type}. The nested user object comes
   * from add(String, JSON), and the reply is mapped to InviteRequest.
   */
  private InviteRequest inviteUser (String appID, String targetNumber, String data, String type) {
    InviteRequest invite;

    try {
      URI requestURI = resolve("/apps/%s/invites", appID);
      String requestData = JSON.Build()
        .add("user", JSON.Build().add("phone", targetNumber))
        .add("data", data)
        .add("service", type)
        .toString();
      String requestType = "application/json";

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.post(requestURI, requestData, requestType);
      invite = gson.fromJson(resultJSON, InviteRequest.class);
    } catch (Exception e) {
      this.logger.log(e);
      invite = null;
    }

    return invite;
  }

  // POST /apps/{appID}/invites/{code}
  public InviteResponse acceptInvite (String code) {
    return acceptInvite(this.appID, code);
  }

  /**
   * Accepting is a POST with an empty body to the code's path. It uses the post overload without a
   * content type, and the reply maps to InviteResponse.
   */
  private InviteResponse acceptInvite (String appID, String code) {
    InviteResponse invite;

    try {
      URI requestURI = resolve("/apps/%s/invites/%s", appID, code);
      String requestData = "";

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.post(requestURI, requestData);
      invite = gson.fromJson(resultJSON, InviteResponse.class);
    } catch (Exception e) {
      this.logger.log(e);
      invite = null;
    }

    return invite;
  }

      // {Achievements API}

  // Get Achievements
  // GET /apps/{appID}/achievements
  
  public Achievement[] getAchievements () {
    return getAchievements(this.appID);
  }

  /**
   * The achievements list arrives wrapped in items and is unwrapped before it is mapped to
   * Achievement[].
   */
  public Achievement[] getAchievements (String appID) {
    Achievement[] result;

    try {
      URI requestURI = resolve("/apps/%s/achievements", appID);

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.get(requestURI);
      resultJSON = fromContainer(resultJSON);

      result = gson.fromJson(resultJSON, Achievement[].class);
    } catch (Exception e) {
      this.logger.log(e);
      result = null;
    }

    return result;
  }

  // Get Rewarded Achievements
  // GET /apps/{appID}/achievements/users/{id}
  public AchievementReward[] getRewardedAchievements () {
    return getRewardedAchievements(this.appID, "me");
  }

  public AchievementReward[] getRewardedAchievements (String id) {
    return getRewardedAchievements(this.appID, id);
  }

  /**
   * Both shorter overloads end here, and "me" or the given id fills the user slot of the path.
   */
  public AchievementReward[] getRewardedAchievements (String appID, String id) {
    AchievementReward[] result;

    try {
      URI requestURI = resolve("/apps/%s/achievements/users/%s", appID, id);

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.get(requestURI);
      resultJSON = fromContainer(resultJSON);

      result = gson.fromJson(resultJSON, AchievementReward[].class);
    } catch (Exception e) {
      this.logger.log(e);
      result = null;
    }

    return result;
  }

    // Award Achievement
  // PUT /apps/{appID}/achievements/{achievementID}/users/me
  
  public void awardAchievement (String achievementID) {
    awardAchievement(this.appID, achievementID);
  }

  /**
   * Awarding is a PUT with an empty text/plain body. removeAchievement sends a DELETE to the same
   * path, so the two differ only by HTTP method.
   */
  private void awardAchievement (String appID, String achievementID) {
    try {
      URI requestURI = resolve("/apps/%s/achievements/%s/users/me",
        appID, achievementID);
      String requestData = "";
      String requestType = "text/plain";

      IHTTP http = HTTPFactory.get();
      http.put(requestURI, requestData, requestType);
    } catch (Exception e) {
      this.logger.log(e);
    }
  }

  // Remove Achievement
  // DELETE /apps/{appID}/achievements/{achievementID}/users/me
  
  public void removeAchievement (String achievementID) {
    removeAchievement(this.appID, achievementID);
  }

  private void removeAchievement (String appID, String achievementID) {
    try {
      URI requestURI = resolve("/apps/%s/achievements/%s/users/me",
        appID, achievementID);

      IHTTP http = HTTPFactory.get();      
      http.delete(requestURI);
    } catch (Exception e) {
      this.logger.log(e);
    }
  }
  
  /**
   * Posts an empty text/plain body to /users/me/apps/{appID} using the constructor's appID.
   * Nothing is returned.
   */
  public void startedPlaying() {
    try {
      URI requestURI = resolve("/users/me/apps/%s", appID);
      String requestData = "";
      String requestType = "text/plain";
      
      IHTTP http = HTTPFactory.get();
      http.post(requestURI, requestData, requestType);
    } catch (Exception e) {
      this.logger.log(e);
    }
  }

  // {Message API}

  // Get Messages
  // GET /users/me/conversations

  public Conversation[] getMessages () {
    // Conversations arrive wrapped in items. Each Conversation carries its own Message array,
    // mapped in the same pass.
    Conversation[] result;

    try {
      URI requestURI = resolve("/users/me/conversations");

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.get(requestURI);
      resultJSON = fromContainer(resultJSON);

      result = gson.fromJson(resultJSON, Conversation[].class);
    } catch (Exception e) {
      this.logger.log(e);
      result = null;
    }

    return result;
  }

  // Get Messages w/ Target
  // GET /users/me/conversations/{targetID}

  public Message[] getMessages (String targetID) {
    // Shares the path with sendMessage; here a GET returns that conversation's messages wrapped in
    // items.
    Message[] result;

    try {
      URI requestURI = resolve("/users/me/conversations/%s", targetID);

      IHTTP http = HTTPFactory.get();
      String resultJSON = http.get(requestURI);
      resultJSON = fromContainer(resultJSON);

      result = gson.fromJson(resultJSON, Message[].class);
    } catch (Exception e) {
      this.logger.log(e);
      result = null;
    }

    return result;
  }

  // Send Message w/ target
  // POST /users/me/conversations/{targetID}

  public void sendMessage (String targetID, String message) {
    // Posts {"text":message} as application/json. Failures are only logged.
    try {
      URI requestURI = resolve("/users/me/conversations/%s", targetID);
      String requestData = JSON.Build()
        .add("text", message)
        .toString();
      String requestType = "application/json";

      IHTTP http = HTTPFactory.get();
      http.post(requestURI, requestData, requestType);
    } catch (Exception e) {
      this.logger.log(e);
    }
  }

  /**
   * Puts Device.getNormalizedNumber into the path as the phone segment, so only this device's own
   * number is verified. A failure in that lookup lands in the same catch as network errors.
   */
  public void verify () {
    try {
      URI requestURI = resolve("/users/me/phones/%s/verify",
        Device.getNormalizedNumber(this.context));
      String requestData = "";
      String requestType = "text/plain";

      IHTTP http = HTTPFactory.get();
      http.post(requestURI, requestData, requestType);
    } catch (Exception e) {
      this.logger.log(e);
    }
  }
}

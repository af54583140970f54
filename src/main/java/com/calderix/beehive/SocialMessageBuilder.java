/*
 * Collects update-message fields into one JSON object through chained setters, and serializes it
 * on build.
 */
package com.calderix.beehive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text of a CLIENT_MESSAGE broadcast's "MESSAGE" extra.
 */
public class SocialMessageBuilder {
	/**
	 * Each setter puts into this object; setting the same key again replaces its value.
	 */
	private final JSONObject message = new JSONObject();

	public static SocialMessageBuilder New() {
		// Gives a fresh builder, so fields never leak between messages.
		return new SocialMessageBuilder();
	}

	public SocialMessageBuilder setType(String type) throws JSONException {
		message.put("type", type);
		return this;
	}

	public SocialMessageBuilder setVersion(String version) throws JSONException {
		message.put("version", version);
		return this;
	}

	public SocialMessageBuilder setReason(String reason) throws JSONException {
		message.put("reason", reason);
		return this;
	}

	public SocialMessageBuilder setTarget(String target) throws JSONException {
		message.put("target", target);
		return this;
	}

	public SocialMessageBuilder setGameVersion(String gameVersion) throws JSONException {
		message.put("gameVersion", gameVersion);
		return this;
	}

	public String build() {
		// build does not reset the object, so further setters after build add to the same message.
		return message.toString();
	}
}

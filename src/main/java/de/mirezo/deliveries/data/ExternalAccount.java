/*
 * Base for a remote shop account, identified by type, host and user, whose subclasses fetch
 * deliveries page by page. setPassword stores an encrypted password, and getCachedKey decrypts it
 * once and caches the result until the password changes. toJson writes the shared fields under
 * short keys and lets subclasses append their own.
 */
package de.mirezo.deliveries.data;

import de.mirezo.deliveries.db.Delivery;

import helpers.SecretUtils;

import java.util.List;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExternalAccount
{

	public enum Type { AMAZON, EBAY }

	public abstract Type getType();

	public final String host;
	public String user;
	public String password;

	public String cachedKey;

	public Provider session;

	public ExternalAccount(String h, String u, String p)
	{
		host = h;
		user = u;
		password = p;
	}

	@Override
	public final boolean equals(Object o)
	{
		if(!(o instanceof ExternalAccount)) return false;
		
		final ExternalAccount account = (ExternalAccount)o;
		// hashCode uses the same fields, so equal accounts land in the same hash bucket.
		return (getType() == account.getType() && host.equals(account.host) && user.equals(account.user));
	}

	@Override
	public final int hashCode()
	{
		// Combines type, host and user with multiplier 31; the password is left out, so changing
		// it keeps the hash.
		return 31 * (31 * getType().hashCode() + host.hashCode()) + user.hashCode();
	}

	public final String identifier()
	{
		// normalizeSpace trims and collapses runs of whitespace, so host " shop  x " and user
		// "bob" give "shop x_bob".
		return StringUtils.normalizeSpace(host) + '_' + StringUtils.normalizeSpace(user);
	}

	public abstract List<Delivery> getRemoteDeliveries(OkHttpClient httpClient, int page, int pageLimit, Runnable removeCallback) throws GetRemoteDeliveriesException;

	public abstract int getFlags();

	public final String getCachedKey()
	{
		if(cachedKey == null)
		{
			cachedKey = SecretUtils.decrypt(password, password);
		}

		return cachedKey;
	}

	// A password that is not yet encrypted gets encrypted before it is stored
	public final void setPassword(String p, boolean encrypted, boolean bouncerEncrypted)
	{
		password = encrypted ? p : SecretUtils.encrypt(p, bouncerEncrypted ? null : p);
		// Clearing the cache makes the next getCachedKey call decrypt the new password.
		cachedKey = null;
	}

	public JSONObject toJson() throws JSONException
	{
		final JSONObject jData = new JSONObject();

		// The type is stored by its name.
		jData.put("t", getType().name());

		jData.put("p", host);

		jData.put("u", user);

		jData.put("e", password);

		// cachedKey and session are not written.
		addToJson(jData);

		return jData;
	}

	public void addToJson(JSONObject jData) throws JSONException
	{
	}

	/**
	 * Because it is a non-static inner class, creating one needs an enclosing account instance.
	 */
	public class GetRemoteDeliveriesException extends Exception
	{
		private static final long serialVersionUID = -930799382976168255L;

		public GetRemoteDeliveriesException(String logMessage)
		{
			super(logMessage);
		}
	}
}

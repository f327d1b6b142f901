package de.mirezo.deliveries.data;

import androidx.camera.core.impl.g2_2;

import util.SecretUtils;
import util.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import http.HttpClient;

import compat.Ordinals;

/**
 * Account on a remote host; two accounts are equal when type, host and user match, so password and
 * session are ignored.
 */
public abstract class ExternalAccount
{

	public abstract int getType();

	public final String host;
	public String user;
	public String password;

	public String cachedKey;

	public DeliveryProvider session;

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
		// equals is overridden without hashCode, so equal accounts may still land in different
		// hash buckets.
		return (Ordinals.equal(getType(), account.getType()) && host.equals(account.host) && user.equals(account.user));
	}

	public final String identifier()
	{
		return TextUtils.normalize(host) + '_' + TextUtils.normalize(user);
	}

	public abstract ArrayList<Delivery> getRemoteDeliveries(HttpClient httpClient, int page, int pageLimit, Runnable removeCallback) throws GetRemoteDeliveriesException;

	public abstract int getFlags();

	public final String getCachedKey()
	{
		// The decrypted key is computed once and reused until setPassword clears it.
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
		// Dropped so the next getCachedKey decrypts the new password instead of returning the old
		// key.
		cachedKey = null;
	}

	public JSONObject toJson() throws JSONException
	{
		final JSONObject jData = new JSONObject();

		// The type goes through g2_2.d rather than being stored as the raw int.
		jData.put("t", g2_2.d(getType()));

		jData.put("p", host);

		jData.put("u", user);

		jData.put("e", password);

		// Subclasses append their own fields after the shared ones.
		addToJson(jData);

		return jData;
	}

	public void addToJson(JSONObject jData) throws JSONException
	{
	}

	public class GetRemoteDeliveriesException extends Exception
	{
		private static final long serialVersionUID = -930799382976168255L;

		public GetRemoteDeliveriesException(String logMessage)
		{
			super(logMessage);
		}
	}
}

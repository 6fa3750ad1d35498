/*
 * Runs a batch of actions in order on one shared HTTP client. Each response body is stored at the
 * same index as its action, so callers can match results by position.
 */
package se.zalravia.sonos.api.action;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import se.zalravia.sonos.io.HttpEntityReader;

public class ActionTask extends AsyncTask<Action, Void, String[]> {

	private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;
	private static final int DEFAULT_SO_TIMEOUT = 20 * 1000;

	@Override
	protected String[] doInBackground(Action... params) {
		ActionStringBuilder builder = new ActionStringBuilder();
		String[] retval = new String[params.length];
		HttpEntityReader reader = new HttpEntityReader();
		HttpClient client = new DefaultHttpClient();
		setHttpParams(client);
		for (int i=0; i<params.length; i++) {
			Action action = params[i];
			try {
				HttpPost httpPost = buildPost(builder, action);
				HttpResponse posted = client.execute(httpPost);
				retval[i] = reader.readEntity(posted.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		client.getConnectionManager().shutdown();
		return retval;
	}

	/**
	 * Builds the same request as ActionService.execute: port 1400, the "serviceType#action"
	 * SOAPAction header, and a UTF-8 body from the builder.
	 */
	protected HttpPost buildPost(ActionStringBuilder builder, Action action)
			throws UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost("http://" + action.getAdress() + ":1400"
				+ action.getControlUrl());
		httpPost.setHeader("SOAPAction", action.getServiceType() + "#"
				+ action.getAction());
		httpPost.setEntity(new StringEntity(builder.buildAction(action), "UTF-8"));
		return httpPost;
	}

	/**
	 * Protected so subclasses can change the 20-second connect and read timeouts.
	 */
	protected void setHttpParams(HttpClient client) {
		HttpParams httpParameters = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SO_TIMEOUT);
	}

}

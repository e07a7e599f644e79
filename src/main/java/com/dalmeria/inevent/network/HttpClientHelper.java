/*
 * Gathers query, form and file parameters for one API call, then builds the URL and body and sends
 * them with a new Apache client. Callers add parameters first and then call executeGet or
 * executePost. Both build the URL through getURI, so GET parameters always form the query string,
 * even on a POST. A POST carries a URL-encoded form when no file parts were added, otherwise a
 * multipart body that holds the form fields as text parts followed by the files.
 */
package com.dalmeria.inevent.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds and sends one request to the API server: http://host/api/?action=...&amp;get params,
 * with the POST parameters form-encoded, or as a multipart body when files are added.
 * The host is DefAPI.HOST unless the system property "inevent.host" names another.
 */
public class HttpClientHelper
{
	public static final String HOST_PROPERTY = "inevent.host";
	/**
	 * In milliseconds, used both for connecting and for each wait on the socket.
	 */
	private static final int TIMEOUT = 15000;

	private final List<NameValuePair> getParams = new ArrayList<NameValuePair>();
	private final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	/**
	 * Insertion-ordered, so parts are sent in the order they were added; adding a key again
	 * replaces its part but keeps its first position.
	 */
	private final Map<String, Object> multipart = new LinkedHashMap<String, Object>();

	/**
	 * @param service the name of the service the caller talks to; every service is reached on
	 * the one API host.
	 */
	public HttpClientHelper(String service)
	{
	}

	public void addParamForGet(String key, String value)
	{
		getParams.add(new BasicNameValuePair(key, value));
	}

	public void addParamForPost(String key, String value)
	{
		postParams.add(new BasicNameValuePair(key, value));
	}

	public void addParamForMultipart(String key, File file)
	{
		multipart.put(key, file);
	}

	public void addParamForMultipart(String key, ByteArrayOutputStream stream)
	{
		multipart.put(key, stream);
	}

	public List<NameValuePair> getParams()
	{
		return getParams;
	}

	public List<NameValuePair> postParams()
	{
		return postParams;
	}

	public String getURI()
	{
		String host = System.getProperty(HOST_PROPERTY, DefAPI.HOST);
		// The host property is read on every call, so setting it takes effect from the next
		// request on. Example: GET pairs action=x and id=5 give a URL ending in ?action=x&id=5;
		// with no pairs it ends in a bare ?.
		return "http://" + host + "/" + DefAPI.PATH + "?" + URLEncodedUtils.format(getParams, "UTF-8");
	}

	public HttpResponse executeGet() throws IOException
	{
		return execute(new HttpGet(getURI()));
	}

	public HttpResponse executePost() throws IOException
	{
		HttpPost post = new HttpPost(getURI());
		if (multipart.isEmpty())
		{
			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
		} else
		{
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			for (NameValuePair pair : postParams)
				builder.addTextBody(pair.getName(), pair.getValue());
			for (Map.Entry<String, Object> part : multipart.entrySet())
			{
				// A File is sent from disk; any other part is a ByteArrayOutputStream, sent as
				// image/png and named after its key, so key photo becomes photo.png.
				if (part.getValue() instanceof File)
					builder.addBinaryBody(part.getKey(), (File) part.getValue());
				else
					builder.addBinaryBody(part.getKey(), ((ByteArrayOutputStream) part.getValue()).toByteArray(),
							org.apache.http.entity.ContentType.create("image/png"), part.getKey() + ".png");
			}
			post.setEntity(builder.build());
		}
		return execute(post);
	}

	private HttpResponse execute(HttpUriRequest request) throws IOException
	{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpResponse response = client.execute(request);
		// The body is read after the connection is left, so it is buffered here.
		if (response.getEntity() != null)
			response.setEntity(new org.apache.http.entity.BufferedHttpEntity(response.getEntity()));
		return response;
	}
}

/*
 * Downloads text over HTTP or HTTPS and returns it as a String, turning any failure into an empty
 * result. getHttpSource and postHttpSource use HttpURLConnection with one-minute connect and read
 * timeouts, extra headers through addRequestProperties, and a socket factory from
 * setIgnoreSSLException on HTTPS; they read the whole body into memory before decoding it with the
 * given charset. The getHttpSource1_1 and TLS variants build a fresh OkHttp client per call
 * instead. convertRequestBody prepares a form-encoded body for postHttpSource.
 */
package net.velrotor.koreabusappcore.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class RequestHelper {

	private static final int DEFAULT_CONNECTION_TIMEOUT = 60 * 1000;
	private static final int DEFAULT_READ_TIMEOUT = 60 * 1000;

	// 사용하고 싶은 UserAgent 값을 넣으세요
	private static final String CUSTOM_USER_AGENT = "";

	public static String getHttpSource(String path) {
        // Defaults to UTF-8 decoding and, through the next overload, to no extra headers.
        return getHttpSource(path, "utf-8");
	}

    public static String getHttpSource(String path, String charsetName) {
        return getHttpSource(path, charsetName, null);
    }

	public static String getHttpSource(String path, String charsetName, Map<String, String> headers) {	
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection)url.openConnection(); 
			setIgnoreSSLException(conn);
			conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
			addRequestProperties(conn, headers);
			// setRequestProperty replaces any User-Agent already added from headers, but only when
			// the constant is non-empty.
			if (StringUtils.isNotEmpty(CUSTOM_USER_AGENT)) {
				conn.setRequestProperty("User-Agent", CUSTOM_USER_AGENT);
			}

			in = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			byte[] tempBuffer = new byte[4096];
			int j = -1;
			while ((j = bis.read(tempBuffer)) > 0) {
				bStream.write(tempBuffer, 0, j);
			}
			// Decoding once, after all bytes are collected, keeps a multi-byte character from
			// being split at a 4096-byte buffer boundary.
			return new String(bStream.toByteArray(), charsetName);
		} catch (Exception e) {
		} finally {
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Reached only after an exception, including an HTTP error status that makes
		// getInputStream throw, so callers cannot tell failure from an empty body.
		return "";
	}

	public static String getHttpSource1_1(String url) {
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.protocols(Arrays.asList(Protocol.HTTP_1_1))
				.connectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
				.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
				.build();
		// Unlike the HttpURLConnection path, this always adds the User-Agent header.
		Request request = new Request.Builder().url(url).addHeader("User-Agent", CUSTOM_USER_AGENT).build();
		try {
			Response response = okHttpClient.newCall(request).execute();
			return response.body().string();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getHttpsSourceTLS1_RSA_AES_128_CBC_SHA(String url) {
		// Starts from OkHttp's MODERN_TLS spec but limits the handshake to TLS 1.0 and the single
		// RSA AES-128-CBC-SHA cipher suite.
		ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_0)
				.cipherSuites(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA)
				.build();
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.connectionSpecs(Collections.singletonList(spec))
				.connectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
				.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
				.build();
		Request request = new Request.Builder().url(url).addHeader("User-Agent", CUSTOM_USER_AGENT).build();
		try {
			Response response = okHttpClient.newCall(request).execute();
			return response.body().string();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String postHttpSource(String path, String charsetName, String requestBody) {
		return postHttpSource(path, charsetName, requestBody, null);
	}

	public static String postHttpSource(String path, String charsetName, String requestBody, Map<String, String> headers) {	
		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection)url.openConnection(); 
			setIgnoreSSLException(conn);
			conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
			conn.setRequestMethod("POST");
			addRequestProperties(conn, headers);
			if (StringUtils.isNotEmpty(CUSTOM_USER_AGENT)) {
				conn.setRequestProperty("User-Agent", CUSTOM_USER_AGENT);
			}

			// The body is sent only when non-empty, encoded with the same charset later used to
			// decode the response.
			if (StringUtils.isNotEmpty(requestBody)) {
				conn.setDoOutput(true);
				out = conn.getOutputStream();
				out.write(requestBody.getBytes(charsetName));
				out.flush();
				out.close();
			}
			
			in = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			byte[] tempBuffer = new byte[4096];
			int j = -1;
			while ((j = bis.read(tempBuffer)) > 0) {
				bStream.write(tempBuffer, 0, j);
			}
			return new String(bStream.toByteArray(), charsetName);
		} catch (Exception e) {
		} finally {
			// closeQuietly copes with a stream already closed after writing, and with the null
			// left when no body was sent.
			closeQuietly(out);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return "";
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * For HTTPS connections only, installs a socket factory from a new SSLContext initialised with
	 * createTrustManagers; on failure the stack trace is printed and the connection keeps its
	 * default factory.
	 */
	private static void setIgnoreSSLException(URLConnection conn) {
		if (!(conn instanceof HttpsURLConnection)) return;
		try {
			HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
			SSLContext sc = SSLContext.getInstance("SSL"); 
			sc.init(null, createTrustManagers(), new SecureRandom());
			httpsConn.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addRequestProperties(HttpURLConnection conn, Map<String, String> headers) {
		if (ValueUtil.isEmpty(headers)) return;
		for (String key : headers.keySet()) {
			conn.addRequestProperty(key, headers.get(key));
		}
	}

	/**
	 * Builds a form body of URL-encoded key=value pairs joined by &, so q="a b" and n="1" give
	 * "q=a+b&n=1" in the map's iteration order; a pair whose charset is unsupported is dropped.
	 */
	public static String convertRequestBody(Map<String, String> requestParams, String charsetName) {
		List<String> list = new ArrayList<String>();
		for (String key : requestParams.keySet()) {
			try {
				String value = requestParams.get(key);
				String param = URLEncoder.encode(key, charsetName) + "=";
				param += URLEncoder.encode(value, charsetName);
				list.add(param);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return StringUtils.join(list, "&");
	}

	public static TrustManager[] createTrustManagers() {
		try {
			// A null KeyStore makes the factory use the platform's default trust store; a
			// GeneralSecurityException is rethrown unchecked.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Collects everything needed for one HTTP call and turns it into an OkHttp Request. The method and
 * the parsed URL are fixed in the constructor. Headers, query pairs, form fields, multipart parts,
 * a raw body, timeouts, a retry count, listeners and tags are added through chained setters, into
 * fields created only on first use. toRequest appends the query pairs to the URL, copies the
 * headers, asks createBody for a body and stores this object as the Request's tag under
 * NileRequest.class. createBody prefers a raw body, then parts together with forms, then forms
 * alone, and falls back to an empty body for methods that carry one.
 */
package com.teltatra.nile;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.nile.utils.NileStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.ByteString;

/**
 * NileHttpClient request, converted into an OkHttp Request when it is executed.
 */
public class NileRequest {

	public static final String TAG_CONNECT_DNS_DATA = "tag_connect_dns_data";
	public static final String TAG_DNS_DATA_LIST = "tag_dns_data_list";
	private final NileHttpMethod method;
	private final HttpUrl httpUrl;
	/**
	 * Holds one value per header name; adding the same key again replaces the earlier value.
	 */
	private Map<String, String> headers;
	private HashMap<String, Object> tags;
	/**
	 * Kept as a list, so repeated keys and their insertion order reach the URL unchanged.
	 */
	private List<NileKeyValue> queries;
	private List<NileKeyValue> forms;
	private List<NileBodyPart> parts;
	private byte[] body;
	/**
	 * Timeouts are held in milliseconds, and the with* setters convert from their TimeUnit. This
	 * class only stores them and the retry count for readers of the getters.
	 */
	private int connectTimeout = 30000;// ms
	private int readTimeout = 30000;// ms
	private int writeTimeout = 30000;// ms
	private int retryTimes = 0;

	private NileProgressListener progressListener;
	private NileEventListener eventListener;

	public static NileRequest head(String url) {
		return new NileRequest(NileHttpMethod.HEAD, url);
	}

	public static NileRequest get(String url) {
		return new NileRequest(NileHttpMethod.GET, url);
	}

	public static NileRequest delete(String url) {
		return new NileRequest(NileHttpMethod.DELETE, url);
	}

	public static NileRequest post(String url) {
		return new NileRequest(NileHttpMethod.POST, url);
	}

	public static NileRequest put(String url) {
		return new NileRequest(NileHttpMethod.PUT, url);
	}

	public NileRequest(NileHttpMethod method, String url) {
		AssertUtils.notNull(method, "http method can not be null");
		AssertUtils.notEmpty(url, "http url can not be null or empty");
		this.method = method;
		// HttpUrl.parse returns null rather than throwing for a string it cannot parse, so httpUrl
		// may be null; host() checks for that.
		this.httpUrl = HttpUrl.parse(url);
	}


	public NileRequest progressListener(NileProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	public NileRequest withConnectTimeout(int timeout, TimeUnit timeUnit) {
		// Util.checkDuration converts the amount to milliseconds and throws
		// IllegalArgumentException for a negative amount or one too large for an int; for example,
		// 5 SECONDS is stored as 5000.
		connectTimeout = Util.checkDuration("timeout", timeout, timeUnit);
		return this;
	}


	public int connectTimeout() {
		return connectTimeout;
	}


	public NileRequest withReadTimeout(int timeout, TimeUnit timeUnit) {
		readTimeout = Util.checkDuration("timeout", timeout, timeUnit);
		return this;
	}

	public int readTimeout() {
		return readTimeout;
	}

	/**
	 * 设置写数据超时
	 */
	public NileRequest withWriteTimeout(int timeout, TimeUnit timeUnit) {
		writeTimeout = Util.checkDuration("timeout", timeout, timeUnit);
		return this;
	}

	public int writeTimeout() {
		return writeTimeout;
	}

	/**
	 * 设置重试次数
	 *
	 * @param times 重试的次数
	 */
	public NileRequest withRetryTimes(int times) {
		// Stored without any range check; a negative value is kept as given.
		this.retryTimes = times;
		return this;
	}

	public int retryTimes() {
		return retryTimes;
	}

	/**
	 * add http header parameter.
	 *
	 * @param key   must not be null or empty.
	 * @param value if value is null, it will be ignore.
	 */
	public NileRequest header(String key, String value) {
		AssertUtils.notEmpty(key, "key must not be null or empty.");
		// The map is created even when value is null, so after such a call headers() returns an
		// empty map rather than null.
		if (headers == null) {
			headers = new HashMap<>();
		}
		if (value != null) {
			headers.put(key, value);
		}
		return this;
	}

	/**
	 * add all headers. if headers is null, it will be ignore.
	 */
	public NileRequest headers(Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				header(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}

	public Map<String, String> headers() {
		return headers;
	}

	public NileRequest query(String key, String value) {
		AssertUtils.notEmpty(key, "key must not be null or empty.");
		// Created even when value is null, so toRequest still rebuilds the URL, adding nothing.
		if (queries == null) {
			queries = new ArrayList<>();
		}
		if (value != null) {
			queries.add(NileKeyValue.of(key, value));
		}
		return this;
	}

	public NileRequest queries(List<NileKeyValue> queries) {
		if (queries != null) {
			for (NileKeyValue entry : queries) {
				// Each pair goes through query, so a null value is dropped and an empty key
				// throws.
				query(entry.first, entry.second);
			}
		}
		return this;
	}

	/**
	 * set http form parameter,
	 * <p>
	 * if value is null, it will be ignore,
	 * <p>
	 * key must not be null or empty.
	 *
	 * @param key   http form key.
	 * @param value http form value string.
	 */
	public NileRequest form(String key, String value) {
		AssertUtils.notEmpty(key, "key must not be null or empty.");
		if (forms == null) {
			forms = new ArrayList<>();
		}
		if (value != null) {
			forms.add(NileKeyValue.of(key, value));
		}
		return this;
	}

	/**
	 * set all http form parameters.
	 * <p>
	 * <p>
	 * if value is null, it will be ignore,
	 * <p>
	 * key must not be null or empty.
	 */
	public NileRequest forms(List<NileKeyValue> forms) {
		if (forms != null) {
			for (NileKeyValue entry : forms) {
				form(entry.first, entry.second);
			}
		}
		return this;
	}

	/**
	 * add file for http multipart request.
	 * <p>
	 *
	 * @param name key, must not be null or empty.
	 * @param file file, must not be null.
	 */
	public NileRequest file(String name, File file) {
		// file.getName() is evaluated before the four-argument overload's null check, so a null
		// file fails here with NullPointerException instead of the assertion message.
		return file(name, file, "application/octet-stream", file.getName());
	}

	public NileRequest file(String name, File file, String contentType) {
		return file(name, file, contentType, file.getName());
	}


	public NileRequest file(String name, File file, String contentType, String fileName) {
		AssertUtils.notEmpty(name, "key must not be null or empty.");
		AssertUtils.notNull(file, "file must not be null.");
		return part(NileBodyPart.create(name, file, contentType, fileName));
	}


	public NileRequest file(String name, byte[] bytes) {
		return file(name, bytes, "application/octet-stream");
	}

	public NileRequest file(String name, byte[] bytes, String contentType) {
		// Passes a null file name on to NileBodyPart.create.
		return file(name, bytes, contentType, null);
	}

	public NileRequest file(String name, byte[] bytes, String contentType, String fileName) {
		AssertUtils.notEmpty(name, "key must not be null or empty.");
		AssertUtils.notNull(bytes, "bytes must not be null.");
		return part(NileBodyPart.create(name, bytes, contentType, fileName));
	}

	/**
	 * add http body part, used in multipart request
	 */
	public NileRequest part(NileBodyPart part) {
		AssertUtils.notNull(part, "part must not be null.");
		if (parts == null) {
			parts = new ArrayList<>();
		}
		parts.add(part);
		return this;
	}

	/**
	 * add request body, see {@code POST} request. or it will be ignore...
	 */
	public NileRequest body(byte[] body) {
		// For a method that carries no body, the bytes are dropped without error. Each accepted
		// call replaces the previous body. A non-null body makes createBody ignore forms and
		// parts.
		if (supportsBody()) {
			this.body = body;
		}
		return this;
	}

	/**
	 * add body, see {@code POST} request. or it will be ignore...
	 */
	public NileRequest body(String body, Charset charset) {
		if (supportsBody()) {
			// A null string throws NullPointerException here, but only for methods that carry a
			// body.
			this.body = body.getBytes(charset);
		}
		return this;
	}


	public NileRequest body(File body) throws IOException {
		if (supportsBody()) {
			// The whole source is read into memory now, not when the request is sent.
			this.body = NileStreamUtils.readBytes(body);
		}
		return this;
	}

	public NileRequest body(Reader body) throws IOException {
		if (supportsBody()) {
			this.body = NileStreamUtils.readBytes(body);
		}
		return this;
	}

	public NileRequest body(InputStream body) throws IOException {
		if (supportsBody()) {
			this.body = NileStreamUtils.readBytes(body);
		}
		return this;
	}

	public NileRequest eventListener(NileEventListener eventListener) {
		AssertUtils.notNull(eventListener, "listener must not be null.");
		this.eventListener = eventListener;
		return this;
	}

	/**
	 * Tags are guarded by this object's monitor, so they can be set and read from different
	 * threads; the other fields have no such locking.
	 */
	public synchronized void tag(String tag, Object obj){
		if(tags == null){
			tags = new HashMap<>();
		}
		tags.put(tag, obj);
	}

	public synchronized Object tag(String tag){
		if(tags == null){
			return null;
		}
		return tags.get(tag);
	}

	public NileEventListener eventListener() {
		return eventListener;
	}

	public String host() {
		return this.httpUrl != null ? this.httpUrl.host() : null;
	}

	Request toRequest() throws IOException {
		Request.Builder request = new Request.Builder();
		// Any queries list, even an empty one, causes the URL to be rebuilt. addQueryParameter
		// encodes each key and value and keeps the query parameters already in the original URL.
		if (queries != null) {
			HttpUrl.Builder builder = this.httpUrl.newBuilder();
			for (NileKeyValue query : queries) {
				builder.addQueryParameter(query.first, query.second);
			}
			request.url(builder.build());
		} else {
			request.url(this.httpUrl);
		}
		if (headers != null) {
			// Headers.of copies the map and throws IllegalArgumentException for characters not
			// allowed in header names or values.
			request.headers(Headers.of(headers));
		}
		// OkHttp rejects a null body for methods such as POST and PUT, which is why createBody
		// returns an empty body rather than null for methods that carry one.
		request.method(method.name(), createBody());
		// Lets code that holds only the OkHttp Request get this object back with
		// tag(NileRequest.class).
		request.tag(NileRequest.class, this);
		return request.build();
	}

	protected boolean supportsBody() {
		return NileHttpMethod.supportBody(method);
	}

	protected boolean hasParts() {
		return parts != null && parts.size() > 0;
	}

	protected boolean hasForms() {
		return forms != null && forms.size() > 0;
	}

	protected RequestBody createBody() throws IOException {
		if (!supportsBody()) {
			return null;
		}

		RequestBody body = null;

		// Example: a POST with body("x", UTF_8) plus form("a", "1") sends only the bytes of "x";
		// the forms and parts are left out.
		if (this.body != null) {
			body = RequestBody.create(NileConsts.BODY_MEDIA_TYPE, this.body);
		} else if (hasParts()) {
			MultipartBody.Builder multiPartBodyBuilder = new MultipartBody.Builder();
			for (NileBodyPart part : parts) {
				if (part.getBody() != null) {
					// Parts whose getBody() is null are skipped.
					multiPartBodyBuilder.addFormDataPart(part.getName(), part.getFileName(), part.getBody());
				}
			}

			// Form fields are appended after all file parts, as plain parts of the same
			// multipart/form-data body.
			if (hasForms()) {
				for (NileKeyValue pair : forms) {
					multiPartBodyBuilder.addFormDataPart(pair.first, pair.second != null ? pair.second : "");
				}
			}
			body = multiPartBodyBuilder.setType(MultipartBody.FORM).build();

		} else if (hasForms()) {
			FormBody.Builder formbuilder = new FormBody.Builder();
			for (NileKeyValue pair : forms) {
				formbuilder.add(pair.first, pair.second != null ? pair.second : "");
			}
			body = formbuilder.build();
		}

		// Reached when nothing was set. The empty body is returned before the progress wrapper, so
		// the listener never sees it.
		if (body == null) {
			return getEmptyBody();
		}

		if (this.progressListener != null) {
			// Any non-empty body is wrapped together with the listener.
			return new NileProgressRequestBody(body, progressListener);
		}

		return body;
	}

	private RequestBody getEmptyBody() {
		if (supportsBody()) {
			// A zero-length body with no content type.
			return RequestBody.create(null, ByteString.EMPTY);
		}
		return null;
	}
}

/*
 * Executes one HTTP request per call to process. It turns the method, URL, headers and optional
 * body writer into an Apache request, gets a client from the injected factory and runs the
 * request. An inline handler converts the response into an HTTPResponseAdapter, and the caller's
 * HTTPContentReader reads the content. Failures while reading content are kept on the adapter: an
 * HTTPException is returned with the response, other failures are rethrown, and a thrown exception
 * aborts the request.
 */
package org.n52.security.support.net.client.apache;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.n52.security.support.net.client.HTTPConnectionParameter;
import org.n52.security.support.net.client.HTTPContentReader;
import org.n52.security.support.net.client.HTTPContentWriter;
import org.n52.security.support.net.client.HTTPException;
import org.n52.security.support.net.client.HTTPHeader;
import org.n52.security.support.net.client.HTTPMethod;
import org.n52.security.support.net.client.adapter.AbstractHTTPProcessor;
import org.n52.security.support.net.client.adapter.HTTPResponseAdapter;
import org.n52.security.support.net.client.adapter.KvPCollection;

public class ApacheHTTPProcessor extends AbstractHTTPProcessor {

	/**
	 * Supplies one client per request; ApacheHTTPClientFactory implements it so that clients use
	 * its pooling.
	 */
	interface HttpClientFactory {
		HttpClient createHttpClient(HTTPConnectionParameter connectionParameter);
	}

	private final HttpClientFactory m_clientFactory;

	ApacheHTTPProcessor(ExecutorService executorService, HttpClientFactory clientFactory) {
		super(executorService);
		this.m_clientFactory = clientFactory;
	}

	@Override
	protected <T> HTTPResponseAdapter<T> process(HTTPMethod method, String endpointWithParameter, KvPCollection header, 
			HTTPContentWriter contentWriter, HTTPContentReader<T> contentReader, 
			HTTPConnectionParameter connectionParameter) throws Exception {
		
		// The chunking flag is passed on to ContentWriterEntity, which uses it to decide whether
		// to buffer the body up front.
		HttpUriRequest uriRequest = createUriRequest(method,endpointWithParameter, header,connectionParameter.isAllowChunkedRequestContent(),contentWriter);
		//connections are managed by the httpClient, so we don't need any caching here
		HttpClient client = createHttpClient(connectionParameter);
		try {
			HttpResponse result = client.execute(uriRequest);
			// The handler is called directly on the response rather than through
			// client.execute(request, handler), so the library does not consume the entity on its
			// own here.
			ResponseHandler<HTTPResponseAdapter<T>> responseHandler = createResponseHandler(endpointWithParameter,contentReader,connectionParameter);
			HTTPResponseAdapter<T> response = responseHandler.handleResponse(result);
			
			//wrapped exception that is accept as result stream
			if(response.isError()) {
				Throwable error = response.getError();
				// A reader error other than HTTPException is rethrown as Error or as Exception, so
				// callers see the real cause instead of an error response. A null error leaves the
				// response as it is.
				if(error != null && ! (error instanceof HTTPException) ) {
					if(error instanceof Error) {
						throw (Error)error;
					}
					throw (Exception)error;
				}
			}
			return response;
		} catch ( Exception e) {
			// Aborting makes the connection manager drop the connection instead of reusing one
			// whose response may be only half read.
			uriRequest.abort();
			throw e;
		}
	}

	private <T> ResponseHandler<HTTPResponseAdapter<T>> createResponseHandler(final String endpoint, 
			final HTTPContentReader<T> contentReader, final HTTPConnectionParameter connectionParameter) {
		return new ResponseHandler<HTTPResponseAdapter<T>>() {
			@Override
			public HTTPResponseAdapter<T> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int code = response.getStatusLine().getStatusCode();
				KvPCollection headers = toKvPCollection(response.headerIterator());
				// When compression is enabled the client has already decoded the body, so the
				// Content-Encoding header is overwritten with null to keep it from describing the
				// decoded content.
				if(connectionParameter.isUseContentEncoding()) {
					headers.set(HTTPHeader.CONTENT_ENCODING.getName(), null);
				}
				HTTPResponseAdapter<T> responseAdapter = createResponseAdapter(endpoint, code, headers);
				HttpEntity entity = response.getEntity();
				// A response without an entity leaves the adapter without content. Read errors are
				// stored on the adapter rather than thrown.
				if(entity != null) {
					try {
						readResponseContent(entity.getContent(), responseAdapter, contentReader);
					}catch (Exception e) {
						responseAdapter.setError(e);
					}
				}
				return responseAdapter;
			}
			private KvPCollection toKvPCollection(HeaderIterator headerIterator) {
				KvPCollection kvps = new KvPCollection();
				while(headerIterator.hasNext()) {
					Header h = headerIterator.nextHeader();
					kvps.add(h.getName(),h.getValue());
				}
				return kvps;
			}
		};
	}

	private HttpUriRequest createUriRequest(HTTPMethod method, String endpointWithParameter, KvPCollection header, boolean chunkingAllowed, HTTPContentWriter contentWriter) {
		HttpUriRequest request = toHttpUriRequest(method,endpointWithParameter);
		applyHeader(request,header);
		// Only POST and PUT carry a body, and they map to HttpPost and HttpPut, which makes the
		// cast valid. A writer given with any other method is ignored.
		if (contentWriter != null && (method == HTTPMethod.POST || method == HTTPMethod.PUT)) {
			applyContentEntity((HttpEntityEnclosingRequest)request,header,chunkingAllowed,contentWriter);
		}
		return request;
		
	}

	private void applyContentEntity(HttpEntityEnclosingRequest request, KvPCollection header, boolean chunkingAllowed, HTTPContentWriter contentWriter) {
		// ContentWriterEntity rejects a missing Content-Type, so a POST or PUT with a writer needs
		// that header.
		String contentType = header.getValue(HTTPHeader.CONTENT_TYPE.getName());
		String contentCharset = getCharsetFromContentTypeHeader(header);
		request.setEntity(new ContentWriterEntity(contentType, contentCharset, chunkingAllowed, contentWriter, header.asMap()));
	}

	private void applyHeader(HttpUriRequest request, KvPCollection header) {
		if(header.isEmpty()) {
			return;
		}
		
		// Each value is added as a separate header, so a name with two values is sent twice.
		for(String name : header.keys()) {
			Iterable<String> values = header.getValues(name);
			for(String value : values) {
				request.addHeader(name,value);
			}
		}
		
	}

	private HttpUriRequest toHttpUriRequest(HTTPMethod method,
			String endpointWithParameter) {
		switch (method) {
		case HEAD: return new HttpHead(endpointWithParameter);
		case GET: return new HttpGet(endpointWithParameter);
		case OPTIONS: return new HttpOptions(endpointWithParameter);
		case DELETE: return new HttpDelete(endpointWithParameter);
		case POST: return new HttpPost(endpointWithParameter);
		case PUT: return new HttpPut(endpointWithParameter);
		// Reached by any HTTPMethod constant not listed above.
		default:
			throw new IllegalStateException("method <"+method+"> not supported!");
		}
	}

	private HttpClient createHttpClient(HTTPConnectionParameter connectionParameter) {
		return this.m_clientFactory.createHttpClient(connectionParameter);
	}

}

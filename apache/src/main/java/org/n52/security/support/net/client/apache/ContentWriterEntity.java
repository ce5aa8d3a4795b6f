/*
 * Adapts an HTTPContentWriter to an Apache request entity in one of two modes, chosen in the
 * constructor. With chunking allowed, the writer streams straight into the connection during
 * writeTo, so the length is -1 and the entity is not repeatable. Otherwise the writer runs once in
 * the constructor into a byte array, so the length is known and the entity is repeatable. In both
 * modes the writer is disposed after its single write.
 */
package org.n52.security.support.net.client.apache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;
import org.n52.security.support.net.client.HTTPContentWriter;

public class ContentWriterEntity extends AbstractHttpEntity {
	
	private HTTPContentWriter m_contentWriter;
	private byte[] m_bufferedContent;
	private String m_contentCharset;
	private Map<String, Iterable<String>> m_header;

	public ContentWriterEntity(String contentType,String contentCharset, boolean chunkedAllowed, HTTPContentWriter contentWriter, Map<String, Iterable<String>> header) {
		
		if(contentWriter==null){
			throw new IllegalArgumentException("<contentWriter> must not null!");
		}
		
		if(contentType == null || contentType.isEmpty()) {
			throw new IllegalArgumentException("<contentType> must not be null or empty!");
		}
		
		if(header == null){
			throw new IllegalArgumentException("<header> must not null!");
		}
		
		this.m_contentWriter = contentWriter;
		this.m_contentCharset = contentCharset == null ? "" : contentCharset;
		this.m_header = header;
		setContentType(contentType);
		setChunked(chunkedAllowed);
		
		// Buffering eagerly means writer failures surface as IllegalStateException while the
		// request is being built, not while it is sent.
		if(!chunkedAllowed) {
			this.bufferContent();
		}
	}

	private void bufferContent() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(512);
			BufferedOutputStream bout = new BufferedOutputStream(out, 512);
			this.m_contentWriter.write(this.m_contentCharset, this.m_header, bout);
			bout.flush();
			// For example, a writer that emits 300 bytes gives getContentLength 300 and
			// isRepeatable true.
			this.m_bufferedContent = out.toByteArray();
		} catch (IOException ex) {
			throw new IllegalStateException("error during request buffering: "+ex,ex);
		}finally {
			this.m_contentWriter.dispose();
		}
	}

	public boolean isRepeatable() {
		return getContentLength() >= 0;
	}

	public long getContentLength() {
		// Length -1 tells the client the size is unknown, which with chunking enabled leads to
		// chunked transfer.
		return isContentBuffered() ? m_bufferedContent.length : -1;
	}

	/**
	 * Content reaches the wire only through writeTo, so any code that reads the entity through
	 * getContent gets UnsupportedOperationException.
	 */
	public InputStream getContent() throws IOException, IllegalStateException {
		throw new UnsupportedOperationException("ContentWriterEntity does not implement getContent()");
	}

	public boolean isStreaming() {
		return true;
	}

	public void writeTo(final OutputStream outstream) throws IOException {
		if(isContentBuffered()) {
			writeBufferedContent(outstream);
		} else {
			writeContent(outstream);
		}
	}

	private void writeContent(OutputStream outstream) throws IOException {
		try {
			this.m_contentWriter.write(this.m_contentCharset, this.m_header, outstream);
		}finally {
			this.m_contentWriter.dispose();
		}
	}

	private void writeBufferedContent(OutputStream outstream)throws IOException {
		outstream.write(this.m_bufferedContent);
	}

	private boolean isContentBuffered() {
		return this.m_bufferedContent != null;
	}
	
}

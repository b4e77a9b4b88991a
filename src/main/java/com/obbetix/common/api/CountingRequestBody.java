/*
 * Wraps another OkHttp RequestBody to report upload progress. writeTo routes the delegate's output
 * through CountingSink, which adds each chunk to a running total and passes that total to the
 * ProgressListener. Media type and length come from the delegate.
 */
package com.obbetix.common.api;

import com.obbetix.common.util.Logger;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class CountingRequestBody extends RequestBody {

    private ProgressListener listener;
    private CountingSink countingSink;
    private RequestBody delegate;

    public CountingRequestBody(RequestBody requestBody, ProgressListener listener) {
        this.delegate = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        // If the delegate's length fails, the error is logged and -1 is returned, which listeners
        // then receive as the total.
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            Logger.e("contentLength# %s", e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh sink on each write means a repeated writeTo starts counting from zero.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through CountingSink, so the final update fires
        // before writeTo returns.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // Bytes are counted after the write succeeds, so chunks of 8192 and 100 bytes give
            // updates of 8192 and then 8292.
            bytesWritten += byteCount;
            listener.update(bytesWritten, contentLength());
        }
    }

    public interface ProgressListener {
        void update(long totalBytesRead, long totalBytes);
    }
}

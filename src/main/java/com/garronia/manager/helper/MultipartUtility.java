/*
 * Builds and sends a multipart/form-data POST. The constructor only configures the connection; the
 * first _write opens its output stream. addFilePart streams each file between boundary lines, and
 * finish writes the closing boundary, then reads the reply. Calls must go constructor, optional
 * headers, parts, then finish exactly once.
 */
package com.garronia.manager.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST over HttpURLConnection. Headers may be added until the first part
 * is added; each part is written to the connection at once, so its file may be deleted
 * afterwards.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset, String apiKey, String token) throws IOException {
        this.charset = charset;
        // A millisecond timestamp between "===" marks; the same value goes in the Content-Type
        // header and in every delimiter line.
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // apiKey and token are sent as given, each in its own request header.
        httpConn.setRequestProperty("Authorization", apiKey);
        httpConn.setRequestProperty("Token", token);
    }

    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) contentType = "application/octet-stream";

        // The part opens with "--" plus the boundary. A blank line (two CRLFs) separates its
        // headers from the raw file bytes.
        _write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + contentType + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);

        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies in 4096-byte chunks, so a file is never held whole in memory.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // outputStream is non-null here because the _write just above opened it.
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }

        // The CRLF ends the file bytes, so the next "--boundary" starts on its own line.
        _write(LINE_FEED);
    }

    /**
     * Ends the body and returns the server's answer.
     *
     * @throws IOException on a status other than 200
     */
    public String finish() throws IOException {
        // The closing delimiter is the boundary with a trailing "--". Without it the server cannot
        // tell where the body ends.
        _write("--" + boundary + "--" + LINE_FEED);
        // The body must be complete before getResponseCode, which waits for the server's reply.
        outputStream.close();

        try {
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }

            InputStream in = httpConn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    body.write(buffer, 0, bytesRead);
                }
                return body.toString(charset);
            } finally {
                in.close();
            }
        } finally {
            // Disconnects even when a non-200 status threw above.
            httpConn.disconnect();
        }
    }

    private void _write(String text) throws IOException {
        // Opened lazily on the first write. From then on the request is under way, so headers can
        // no longer be added.
        if (outputStream == null) outputStream = httpConn.getOutputStream();
        outputStream.write(text.getBytes(charset));
    }
}

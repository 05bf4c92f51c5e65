/*
 * Fetches a URL over HTTP into a local file and reports progress through a Gradle progress logger:
 * a 200 response returns true and a 404 returns false. The download method streams the body,
 * unzips it when the server marks it as gzip, and calls human to format byte counts in each
 * progress message.
 */
package valbenia.plugin

import java.util.zip.GZIPInputStream

import org.gradle.api.InvalidUserDataException
import org.gradle.internal.logging.progress.ProgressLogger

/** Downloader. */
class Download {

    /** Downloads contents of url and write them to dest. */
    static boolean download(URL url, String artifact, File dest, ProgressLogger logger, requestProperties = null)  {
        logger.started()
        try {
            HttpURLConnection connection = url.openConnection()

            // Request properties are optional; each map entry becomes a request header, with its
            // value cast to CharSequence so GString values work too.
            if (requestProperties) {
                for (Map.Entry entry: requestProperties.entrySet()) {
                    connection.setRequestProperty((String) entry.getKey(), ((CharSequence) entry.getValue()).toString())
                }
            }

            def code = connection.getResponseCode()
            if (code == HttpURLConnection.HTTP_OK) {
                String value = connection.getHeaderField("Content-Length")
                // Without a Content-Length header the total stays -1, so progress reads like "2.00
                // MB/-1 B".
                long contentLength = value == null ? -1 : Long.parseLong(value)

                InputStream input = connection.getInputStream()
                // A gzip body is decompressed here, so the progress count is of decompressed bytes
                // and can exceed Content-Length.
                if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    input = new GZIPInputStream(input)
                }

                try {
                    OutputStream output = new FileOutputStream(dest)
                    // Set only after a full copy and flush, so the finally block can tell a
                    // partial file from a complete one.
                    boolean finished = false
                    try {
                        // The buffer is 1 MiB, and the progress message is updated after every
                        // read.
                        byte[] buffer = new byte[1024*1024]
                        int read = 0
                        long progress = 0
                        while ((read = input.read(buffer)) >= 0) {
                            output.write(buffer, 0, read)
                            progress = progress + read
                            logger.progress("downloading ${artifact} ${human(progress)}/${human(contentLength)}")
                        }
                        output.flush()
                        finished = true
                    } finally {
                        output.close()
                        if (!finished) {
                            // Delete file only if failed to download.
                            dest.delete()
                        }
                    }

                } finally {
                    input.close()
                }
                return true
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return false
            } else {
                throw new InvalidUserDataException("Error downloading, code: " + code)
            }
        } catch (Exception e) {
            // Every failure is rewrapped here, including the exception thrown above, so a 500
            // response surfaces as "Error downloading: Error downloading, code: 500".
            throw new InvalidUserDataException("Error downloading: " + e.getMessage(), e)
        } finally {
            logger.completed()
        }
    }

    /**
     * Picks the largest unit, in powers of 1024, that fits the value; for example 1536 gives "1.50
     * KB" and 5242880 gives "5.00 MB".
     */
    static String human(long length) {
        if (length < 1024) {
            return String.format("%d B", length)
        } else if (length < 1024*1024) {
            return String.format("%.2f KB", length/1024)
        } else if (length < 1024*1024*1024) {
            return String.format("%.2f MB", length/(1024.0*1024.0))
        } else {
            return String.format("%.2f GB", length/(1024.0*1024.0*1024.0))
        }
    }
}

/*
 * Downloads one URL on a daemon thread into a file in the working directory, named after the URL's
 * last path segment. Observers are told of each state change and each written chunk, so
 * notifications arrive on the download thread. The constructor starts the thread at once. pause,
 * cancel and resume act by changing state, which copyStream checks before each chunk, while stop
 * clears the volatile running flag that ends run's loop. Each connection asks, through a Range
 * header, for the bytes from downloadedBytes onward, so a resumed transfer continues where the
 * file stopped.
 */
package cynebex;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe responsável por baixar um arquivo a partir de uma URL
 */
class Download extends Observable implements Runnable {

    private static final int BUFFER_SIZE = 1024;

    /**
     * Indexed by the STATE_ constants, e.g. statusNames[STATE_PAUSED] is "Paused".
     */
    public static final String[] statusNames = {"Downloading", "Paused",
        "Complete", "Cancelled", "Error"};

    public static final int STATE_DOWNLOADING = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_ERROR = 4;

    private volatile boolean running;
    private final ReentrantLock transferLock = new ReentrantLock();
    
    private URL url;
    private int contentLength;
    private int downloadedBytes;
    private int state;

    public Download(URL url) {
        this.url = url;

        // -1 marks the total size as unknown until the first response supplies it.
        contentLength = -1;
        downloadedBytes = 0;
        state = STATE_DOWNLOADING;

        startThread();
    }

    public String getUrlText() {
        return url.toString();
    }

    public int getSize() {
        return contentLength;
    }

    /**
     * Percentage of the known size; e.g. 512 of 2048 bytes gives 25.0. While contentLength is
     * still -1 the value is not a percentage.
     */
    public float getProgress() {
        return ((float) downloadedBytes / contentLength) * 100;
    }

    public int getState() {
        return state;
    }

    public void pause() {
        state = STATE_PAUSED;

        notifyListeners();
    }

    public void resume() {
        state = STATE_DOWNLOADING;

        notifyListeners();
        // A new thread carries out the resumed transfer.
        startThread();
    }

    public void cancel() {
        state = STATE_CANCELLED;

        notifyListeners();
    }

    public void stop() {
        running = false;
    }

    private void fail() {
        state = STATE_ERROR;

        notifyListeners();
    }

    private void startThread() {
        Thread thread = new Thread(this);

        thread.setDaemon(true);
        thread.start();
    }

    private String getFileName(URL url) {
        String fileName = url.getFile();

        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    @Override
    public void run() {
        // A resumed transfer waits here until the thread of the previous one has ended.
        transferLock.lock();
        running = true;

        while (running && state == STATE_DOWNLOADING) {
            RandomAccessFile file = null;
            InputStream stream = null;

            try {
                HttpURLConnection connection =
                        (HttpURLConnection) url.openConnection();

                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) "
                        + "AppleWebKit/537.11 (KHTML, like Gecko) "
                        + "Chrome/23.0.1271.95 Safari/537.11");

                connection.setRequestProperty("Range",
                        "bytes=" + downloadedBytes + "-");
                connection.connect();

                // Integer division groups response codes by their first digit: 200 and 206 give 2
                // and pass, while 404 gives 4 and marks the download as failed.
                if (connection.getResponseCode() / 100 != 2) {
                    fail();
                }

                int contentLength = connection.getContentLength();
                if (contentLength < 1) {
                    fail();
                }

                // Only the first response sets the total size. Later ranged responses report just
                // the remaining bytes, which would otherwise shrink it.
                if (this.contentLength == -1) {
                    this.contentLength = contentLength;

                    notifyListeners();
                }

                file = new RandomAccessFile(getFileName(url), "rw");
                // Seeking to downloadedBytes places the new bytes after those already saved.
                file.seek(downloadedBytes);

                stream = connection.getInputStream();
                copyStream(stream, file);

                // A connection that ends before the whole size has arrived is a failed download.
                if (state == STATE_DOWNLOADING && downloadedBytes < this.contentLength) {
                    fail();
                }
                if (state == STATE_DOWNLOADING) {
                    state = STATE_COMPLETE;

                    notifyListeners();
                }
            } catch (Exception e) {
                Logger.getLogger(Download.class.getName()).log(Level.SEVERE, null, e);
                fail();
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (Exception e) {
                        Logger.getLogger(Download.class.getName()).
                            log(Level.SEVERE, null, e);
                    }
                }

                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        Logger.getLogger(Download.class.getName()).
                            log(Level.SEVERE, null, e);
                    }
                }
            }
        }
        transferLock.unlock();
    }

    private void copyStream(InputStream stream, RandomAccessFile file)
            throws IOException {
        while (state == STATE_DOWNLOADING) {
            byte[] buffer;
            // Each buffer holds at most BUFFER_SIZE bytes and never more than what remains; e.g.
            // with 2500 total and 2048 done, the last buffer is 452 bytes.
            if (contentLength - downloadedBytes > BUFFER_SIZE) {
                buffer = new byte[BUFFER_SIZE];
            } else {
                buffer = new byte[contentLength - downloadedBytes];
            }

            int read = stream.read(buffer);

            // Once nothing remains the buffer is empty, and reading into it gives 0, not -1.
            if (read < 1) {
                break;
            }

            file.write(buffer, 0, read);
            downloadedBytes += read;

            notifyListeners();
        }
    }

    private void notifyListeners() {
        setChanged();
        notifyObservers();
    }
}

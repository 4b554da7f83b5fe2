/*
 * Watches a directory of images and keeps zoomed crops of the newest one ready for the viewer.
 * Construction authenticates, registers a directory watch, builds a base layout and loads the
 * newest .jpg, then starts a background task that waits for file events: a created file is loaded
 * and pushed to the controller's image views and name list, and a deleted one is removed from that
 * list. loadImage derives the current layout, zoom and stored center again whenever the image size
 * changes, and updateMousePosition turns a point on the zoomed view into image coordinates and an
 * angle from that center.
 */
package cynebex.gui;

import cynebex.Authenticator;
import cynebex.ViewerLayout;
import cynebex.ViewerUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.ListView;

import javax.imageio.ImageIO;

public class ImageWatcher {

    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(ImageWatcher.class.getName());

    /**
     * Position of the stored center inside the zoomed region image, in zoomed pixels; loadImage
     * recomputes it on every successful load.
     */
    protected float offsetX = 0;
    protected float offsetY = 0; 
    protected float mouseX = 0;
    protected float mouseY = 0;
    /**
     * Size in pixels of the zoomed angle area, used by drawGrid; set from the layout in init and
     * again whenever the image size changes.
     */
    protected int width;
    protected int height;
    protected String directory;
    protected BufferedImage sourceImage;
    protected BufferedImage regionImage;
    protected BufferedImage spareImage;
    protected BufferedImage zoomImage = null;
    protected BufferedImage unusedImage;
    protected BufferedImage gridImage;
    protected BufferedImage extraImage;
    protected BufferedImage backImage;
    protected BufferedImage overlayImage;
    protected BufferedImage tempImage;
    protected BufferedImage cacheImage;
    protected AffineTransform scaleTransform;
    protected AffineTransform unusedTransform;
    protected String unusedText;
    protected Point unusedPoint;
    /**
     * Name of the last file findLatestImage reported; it must not be null because findLatestImage
     * calls equals on it.
     */
    protected String lastFileName;
    /**
     * Delay in seconds between watch runs; zero or less makes scheduleWatch start nothing.
     */
    protected Integer refreshSeconds = 5;
    /**
     * Handle to the watch task; the GUI classes cancel it on close, and scheduleWatch cancels any
     * previous one before replacing it.
     */
    protected ScheduledFuture<?> watchFuture;
    /**
     * Scale from image pixels to view pixels; replaced by the layout's zoom once an image loads.
     */
    protected float zoom = 6f;

    /**
     * X-coordinate of the angle center.
     */
    protected float centerX;

    /**
     * Y-coordinate of the angle center.
     */
    protected float centerY;

    /**
     * Width of the stored source image.
     */
    protected int imageWidth;

    /**
     * Height of the stored source image.
     */
    protected int imageHeight;

    protected int extraWidth;
    /**
     * Image size as WIDTHxHEIGHT, e.g. 1280x720, used to key the saved center properties.
     */
    protected String resolutionKey;

    /**
     * Image x-coordinate under the mouse.
     */
    protected float imageX;

    /**
     * Image y-coordinate under the mouse.
     */
    protected float imageY;

    /**
     * The angle degrees.
     */
    protected double angleDegrees;

    /**
     * Layout in use, shifted to the current image size; regions holds the unshifted base layout it
     * is derived from.
     */
    protected ViewerLayout layout;

    protected ViewerLayout[] regions;
    /**
     * The image list.
     */
    private ListView<String> imageList;
    
    WatchService watchService;
    Path watchedDir;
    
    /**
     * Instantiates a new image watcher.
     *
     * @param path the path
     * @throws java.lang.Exception
     */
    public ImageWatcher(String path) throws Exception {
        directory = path;
        // Authentication runs before any watching or loading; if it throws, nothing below runs.
        Authenticator auth = new Authenticator();
        auth.reauthenticate();
        init();
    }

    /**
     * Gets the image list.
     *
     * @return the image list
     */
    public ListView<String> getImageList() {
        return imageList;
    }

    /**
     * Sets the image list.
     *
     * @param imageList the new image list
     */
    public void setImageList(ListView<String> imageList) {
        this.imageList = imageList;
    }

    /**
     * Initializes the layout, the directory watcher and the overlays.
     */
    private void init() throws IOException {
        // The watch service must exist before scheduleWatch polls it, and lastFileName must be
        // non-null before loadLatestImage compares against it.
        startWatching();
        lastFileName = "";
        regions = new ViewerLayout[1];
        regions[0] = new ViewerLayout(590, 423, 90, 89, 549, 381, 28, 392, 61, 61, 2.0f, 8.0f, 0, 0,0,0,0);

        layout = regions[0];
        
        // Initial zoomed size from the base layout; loadImage recomputes it when an image loads.
        width = (int) (layout.getAngleWidth() * layout.getZoom());
        height = (int) (layout.getAngleHeight() * layout.getZoom());

        loadLatestImage();
        updateTransform();
        scheduleWatch();
        
        drawGrid();
        drawOverlay();
    }

    /**
     * Rebuilds the uniform zoom scale and redraws the overlay, so it belongs after any change to
     * zoom or layout.
     */
    protected void updateTransform() {
        scaleTransform = new AffineTransform();
        scaleTransform.scale(zoom, zoom);
        drawOverlay();
    }

    /**
     * Only creations and deletions are registered, so a file rewritten in place raises no event.
     */
    public void startWatching() throws IOException {
        watchService = FileSystems.getDefault().newWatchService();
        watchedDir = Paths.get(directory);
        watchedDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_DELETE);
    }
    
    protected void scheduleWatch() {
        if (watchFuture != null) {
            watchFuture.cancel(true);
        }
        if(refreshSeconds>0){
        // The watch thread is a daemon, so a cancelled watch does not keep the program alive.
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        // Each run blocks in take() until the directory reports events, handles that batch, then
        // waits refreshSeconds before the next run; cancel(true) interrupts a blocked take(),
        // which ends the run without error.
        watchFuture = ses.scheduleWithFixedDelay(() -> {
            try {
                
                WatchKey key;
                try { 
                    // wait for a key to be available
                    key = watchService.take();
                } catch (InterruptedException ex) {
                    return;
                }
                
                for (WatchEvent<?> event : key.pollEvents()) {
                    // get event type
                    switch (event.kind().name()) {
                        case "ENTRY_CREATE":
                            // The event context is the bare file name, so directory must end with
                            // a separator for this path to resolve.
                            loadImage(directory+event.context().toString());
                            ViewerUtils.updateImageView(regionImage, AngleViewController.mainImageView, zoom);
                            ViewerUtils.updateImageView(zoomImage, AngleViewController.ballImageView);
                            // The shown list and its selection must change on the JavaFX thread,
                            // hence runLater; the newest name is last, so it is selected and
                            // scrolled into view.
                            Platform.runLater(() -> {
                                AngleViewController.imageNames.add(event.context().toString());
                                int lastIndex = AngleViewController.imageNames.size() - 1;                                
                                imageList.getSelectionModel().select(lastIndex);
                                imageList.getFocusModel().focus(lastIndex);
                                imageList.scrollTo(lastIndex);
                            });
                            break;
                        case "ENTRY_DELETE":
                            // After a deletion the selection moves to whatever name is now last;
                            // with an empty list the index is -1.
                            Platform.runLater(() -> {
                                AngleViewController.imageNames.remove(event.context().toString());
                                int lastIndex = AngleViewController.imageNames.size() - 1;                                
                                imageList.getSelectionModel().select(lastIndex);
                                imageList.getFocusModel().focus(lastIndex);
                                imageList.scrollTo(lastIndex);
                            });
                            break;
                    }
                }
                
                // reset re-arms the key for further events; false means the directory can no
                // longer be watched, so the task stops itself.
                boolean valid = key.reset();
                if (!valid) {
                    watchFuture.cancel(true);
                }
                return;
            } catch (IOException ex) {
                Logger.getLogger(ImageWatcher.class.getName()).log(Level.SEVERE, null, ex);
            }
        }, 0, refreshSeconds, TimeUnit.SECONDS);
    }
    }

    /**
     * Find latest image.
     *
     * @param dir the dir
     * @return the string
     */
    protected String findLatestImage(String dir) {
        // Picks the .jpg (any case) with the greatest modification time; on a tie the first listed
        // wins because the test is strict. listFiles returns null for a missing or unreadable
        // directory, which leaves the result null.
        File[] files = new File(dir).listFiles(File::isFile);
        File latest = null;
        if (files != null) {
            long lastMod = Long.MIN_VALUE;
            for (File file : files) {
                if (file.lastModified() > lastMod && file.getName().toLowerCase().endsWith(".jpg")) {
                    latest = file;
                    lastMod = file.lastModified();
                }
            }
        }
        // Only a name different from the last one moves the list selection, so repeated calls with
        // no new file leave the list alone.
        if (latest != null && !this.lastFileName.equals(latest.getName())) {

            Platform.runLater(() -> {
                int lastIndex = AngleViewController.imageNames.indexOf(this.lastFileName);
                if (this.imageList != null) {
                    this.imageList.getSelectionModel().select(lastIndex);
                    this.imageList.getFocusModel().focus(lastIndex);
                    this.imageList.scrollTo(lastIndex);
                }
            });
            this.lastFileName = latest.getName();

        }
        return latest != null ? dir + latest.getName() : null;
    }

    /**
     * Load latest image.
     *
     * @throws IOException
     */
    protected void loadLatestImage() throws IOException {

        loadImage(findLatestImage(directory));
    }

    /**
     * Load image.
     *
     * @param filename the filename
     * @throws IOException
     */
    protected void loadImage(String filename) throws IOException {
        // Cleared first so a null name or failed read leaves no stale image; ImageIO.read also
        // yields null for an unsupported format, which skips all the work below.
        sourceImage = null;
        if (filename != null) {
            try {
                sourceImage = ImageIO.read(new File(filename));
            } catch (IOException e1) {
                logger.log(Level.INFO, "Image not found! {0}", filename);
            }
        }
        if (sourceImage != null) {            
            int ww, hh;
            ww = sourceImage.getWidth();
            hh = sourceImage.getHeight();
            // imageWidth and imageHeight start at zero, so the first image always rebuilds the
            // layout; later images do so only when their size changes.
            if (ww != imageWidth || hh != imageHeight) {
                // shift the 640x480 layout to the new resolution
                layout = new ViewerLayout(ww - 640 + regions[0].getAngleCenterX(),
                        hh - 480 + regions[0].getAngleCenterY(),
                        regions[0].getAngleWidth(),
                        regions[0].getAngleHeight(),
                        ww - 640 + regions[0].getAngleStartX(),
                        hh - 480 + regions[0].getAngleStartY(),
                        regions[0].getBallStartX(),
                        hh - 480 + regions[0].getBallStartY(),
                        regions[0].getBallWidth(),
                        regions[0].getBallHeight(),
                        regions[0].getBallZoom(),
                        regions[0].getZoom(),
                        0, 0, 0, 0, 0);

                // For a 1280x720 image every shifted value moves by 640 in x and 240 in y, while
                // ball start x, the sizes and the zooms keep their base values.
                this.resolutionKey = ww + "x" + hh;
                zoom = layout.getZoom();
                // A center saved for this resolution wins over the layout's, e.g. key
                // center_x_1280x720; a stored value that is not a number makes parseFloat throw.
                String cx = ViewerUtils.readProperty("center_x_" + resolutionKey);
                if (cx != null) {
                    this.centerX = Float.parseFloat(cx);
                } else {
                    this.centerX = layout.getAngleCenterX();
                }
                String cy = ViewerUtils.readProperty("center_y_" + resolutionKey);
                if (cy != null) {
                    this.centerY = Float.parseFloat(cy);
                } else {
                    this.centerY = layout.getAngleCenterY();
                }
                imageWidth = ww;
                imageHeight = hh;
                // The grid depends on width and height, and the overlay on the new zoom, so both
                // are redrawn only after these are set.
                width = (int) (layout.getAngleWidth() * layout.getZoom());
                
                height = (int) (layout.getAngleHeight() * layout.getZoom());
                this.drawGrid();
                this.updateTransform();
            }
            offsetX = centerX;
            offsetY = centerY;

            // The crop starts 10 pixels left of and above the angle start and is 11 wider and 20
            // taller; a 100x80 area gives a 111x100 crop, which at zoom 6 becomes 666x600.
            regionImage = ViewerUtils.cropImage(sourceImage, new Rectangle(layout.getAngleStartX() - 10, layout.getAngleStartY() - 10, layout.getAngleWidth() + 11, layout.getAngleHeight() + 20));
            zoomImage = ViewerUtils.cropImage(sourceImage, new Rectangle(layout.getBallStartX(), layout.getBallStartY(), layout.getBallWidth(), layout.getBallHeight()));
            zoomImage = ViewerUtils.roundCorners(zoomImage, layout.getBallWidth());
            
            BufferedImage newImage = new BufferedImage(
                (int) (regionImage.getWidth() * zoom), (int) (regionImage.getHeight() * zoom), BufferedImage.TYPE_INT_ARGB);
            Graphics g = newImage.createGraphics();
            g.drawImage(regionImage, 0, 0, (int) (regionImage.getWidth() * zoom), (int) (regionImage.getHeight() * zoom), null);
            g.dispose();
            regionImage = newImage;

            // The ball crop is scaled by its own ball zoom, independent of the main zoom.
            BufferedImage newImage2 = new BufferedImage(
                (int) (zoomImage.getWidth(null) * layout.getBallZoom()), 
                (int) (zoomImage.getHeight(null) * layout.getBallZoom()), 
                BufferedImage.TYPE_INT_ARGB);
            Graphics g2 = newImage2.createGraphics();
            g2.drawImage(zoomImage, 0, 0, (int) (zoomImage.getWidth() * layout.getBallZoom()), (int) (zoomImage.getHeight() * layout.getBallZoom()), null);
            g2.dispose();
            zoomImage = newImage2;

            // Turns the center into zoomed region pixels: center 120, angle start 100 and zoom 6
            // give an offset of 120.
            offsetX -= layout.getAngleStartX();
            offsetY -= layout.getAngleStartY();

            offsetX *= zoom;
            offsetY *= zoom;

            // Loads that happen while the main view is still null only store the images.
            if (AngleViewController.mainImageView != null) {
                ViewerUtils.updateImageView(regionImage, AngleViewController.mainImageView);
            }
        }
    }

    /**
     * Draws a closed white outline on a transparent image the size of the zoomed angle area. The
     * eight points end where they start, giving seven segments, each mapped by subtracting the
     * base layout's angle start and multiplying by its zoom; because regions[0] is used, the
     * outline follows the unshifted base layout, not the shifted current one.
     */
    protected void drawOverlay() {
        overlayImage = new BufferedImage((int) (layout.getAngleWidth() * layout.getZoom()), (int) (layout.getAngleHeight() * layout.getZoom()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = overlayImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Clear then Src makes the background fully transparent while the lines keep their own
        // alpha.
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, (int) (layout.getAngleWidth() * layout.getZoom()), (int) (layout.getAngleHeight() * layout.getZoom()));
        g2d.setComposite(AlphaComposite.Src);
        g2d.setColor(Color.WHITE);

        ArrayList<Point> pontos640x480 = new ArrayList<>();

        pontos640x480.add(new Point(590, 394));//top
        pontos640x480.add(new Point(566, 421));
        pontos640x480.add(new Point(578, 421));
        pontos640x480.add(new Point(575, 451));
        pontos640x480.add(new Point(605, 451));
        pontos640x480.add(new Point(602, 421));
        pontos640x480.add(new Point(614, 421));
        pontos640x480.add(new Point(590, 394));
        
        for (int i = 0; i < pontos640x480.size() - 1; i++) {

            int xstart = (int) ((pontos640x480.get(i).x - regions[0].getAngleStartX()) * regions[0].getZoom());
            int xend = (int) ((pontos640x480.get(i + 1).x - regions[0].getAngleStartX()) * regions[0].getZoom());
            int ystart = (int) ((pontos640x480.get(i).y - regions[0].getAngleStartY()) * regions[0].getZoom());
            int yend = (int) ((pontos640x480.get(i + 1).y - regions[0].getAngleStartY()) * regions[0].getZoom());

            g2d.setStroke(new BasicStroke(1.5f));
            
            g2d.setColor(Color.WHITE);
            g2d.drawLine(xstart, ystart, xend, yend);
        }
    }

    /**
     * Draws a dashed light-gray lattice with one line every zoom pixels, i.e. one per image pixel.
     * For width 600 and zoom 6 the loop runs i = 1..100, drawing vertical and horizontal lines at
     * 6, 12, ... 600; both directions share that count.
     */
    protected void drawGrid() {
        gridImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = gridImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, width, height);
        g2d.setComposite(AlphaComposite.Src);
        float dash1[] = {1.0f};
        BasicStroke dashed = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);

        g2d.setStroke(dashed);
        g2d.setColor(Color.lightGray);

        for (int i = 1; i <= width / zoom; i += 1) {
            int xstart = (int) (i * zoom);
            g2d.drawLine(xstart, 0, xstart, height);
            int ystart = (int) (i * zoom);
            g2d.drawLine(0, ystart, width, ystart);
        }
    }

    /**
     * Update mouse position.
     *
     * @param p the mouse position
     */
    public void updateMousePosition(Point p) {
        // Maps a view point back to image pixels, then measures the angle between the vertical and
        // the line from the center to that point; absolute values fold all four quadrants into
        // 0..90 degrees. Example: zoom 6, mouse at (18, 24) and a center equal to the angle start
        // give offsets 3 and 4, so atan(3/4) is about 36.87 degrees; a point level with the center
        // gives 90.
        this.mouseX = p.x;
        this.mouseY = p.y;

        this.imageX = mouseX / zoom + layout.getAngleStartX();
        this.imageY = mouseY / zoom + layout.getAngleStartY();

        double absx = Math.abs(imageX - centerX);
        double absy = Math.abs(imageY - centerY);

        double atan = absy != 0 ? Math.atan(absx / absy) : 0;

        angleDegrees = absy != 0 ? atan * 180d / Math.PI : 90d;
    }
}

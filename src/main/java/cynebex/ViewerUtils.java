/*
 * Static helpers for the viewer: settings kept in config.properties, BufferedImage edits (alpha
 * mask, rounded corners, crop), points on a circle, machine identifiers, numeric-string and
 * operating-system checks, .jpg listing, and placing images in JavaFX panes. Every setting goes
 * through one shared Properties object, so readProperty and saveProperty see each other's changes
 * within a run. getImagesPath reads the "path" key; when it is missing or names nothing on disk,
 * it asks the user through chooseImagesFolder, which stores the chosen folder with saveProperty.
 */
package cynebex;

import cynebex.gui.CyneBex;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;

/**
 * Contém funções utilitárias para a aplicação do viewer
 */
public class ViewerUtils {
    
    /**
     * Shared by readProperty and saveProperty. Each read loads the whole file into it, and each
     * save writes all of its entries back. After a save, the file holds only the keys that were
     * loaded or set earlier in this run.
     */
    private static final Properties properties = new Properties();
    private static InputStream configInput = null;
    private static OutputStream configOutput = null;
    
    /**
     * Set to false by readProperty when config.properties does not exist; nothing in this class
     * sets it back to true.
     */
    public static boolean configAvailable = true;
    private static final File configFile = new File("config.properties");
    private static final Logger logger = Logger.getLogger(ViewerUtils.class.getName());
    /**
     * Read and lowercased once when the class loads; the OS checks below match substrings against
     * it.
     */
    private static final String osName = System.getProperty("os.name").toLowerCase();

    /**
     * Returns the value for the key, or null when the file is absent, the key is missing or
     * loading fails. I/O errors are logged at INFO, not thrown. The file is loaded again on every
     * call, so values edited in it are picked up.
     */
    public static String readProperty(String property) throws IOException {
        String result = null;

        if (configFile.exists()) {
            try {
                configInput = new FileInputStream("config.properties");

                if (configInput != null) {
                    properties.load(configInput);

                    result = properties.getProperty(property);
                }
            } catch (IOException ex) {
                logger.log(Level.INFO, "IOException: config.properties!");
            } finally {
                if (configInput != null) {
                    try {
                        configInput.close();
                    } catch (IOException e) {
                        logger.log(Level.INFO, "IOException: config.properties!");
                    }
                }
            }
        } else {
            configAvailable = false;
        }
        return result;
    }

    /**
     * Sets the key and then rewrites the whole file from the shared Properties. Keys in the file
     * that were never read in this run are not in memory and so are not written back.
     * Properties.store escapes each backslash, and load undoes that on the next read.
     */
    public static void saveProperty(String property, String value) throws IOException {
        try {
            configOutput = new FileOutputStream("config.properties");

            properties.setProperty(property, value);
            properties.store(configOutput, null);
        } catch (IOException io) {
            logger.log(Level.INFO, "IOException: config.properties!");
        } finally {
            if (configOutput != null) {
                try {
                    configOutput.close();
                } catch (IOException e) {
                    logger.log(Level.INFO, "IOException: config.properties!");
                }
            }
        }
    }

    //&&&&&&&&&&&&& Aplica uma mascara alfa sobre a imagem carregada&&&&&&&&&&&&
    public static BufferedImage applyAlphaMask(BufferedImage image, BufferedImage mask) {
        // Both arrays are read at the image's size, so the mask must be at least as wide and tall
        // as the image or getRGB throws.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] imagePixels = image.getRGB(0, 0, width, height, null, 0, width);
        int[] maskPixels = mask.getRGB(0, 0, width, height, null, 0, width);

        for (int i = 0; i < imagePixels.length; i++) {
            int color = imagePixels[i] & 0x00ffffff;

            // Shifting left by 24 keeps only the mask pixel's lowest byte (its blue channel) and
            // moves it into the alpha position; e.g. mask 0xFF123400 gives 0, and mask 0xFF000001
            // gives 0x01000000.
            int alpha = maskPixels[i] << 24;

            // Only a zero low byte changes the pixel: its colour bits are kept and its alpha
            // becomes 0, so it turns fully transparent. Every other pixel keeps the ARGB value
            // read from the image.
            if (alpha == 0) {
                imagePixels[i] = color | alpha;
            }
        }

        // A new ARGB image is built because the source type may have no alpha channel, which would
        // drop the cleared alpha.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, imagePixels, 0, width);

        return image;
    }

    //&&&&&&&&&&&&&&&&&&&&& Faz o corte dos cantos da imagem &&&&&&&&&&&&&&&&&&&
    public static BufferedImage roundCorners(BufferedImage image, int cornerRadius) {
        // Fills a white rounded rectangle whose arc width and height both equal cornerRadius,
        // using Src so the shape's alpha is written exactly. It then paints the image with
        // SrcAtop, so the image lands only where that shape is opaque and the corners stay
        // transparent.
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = output.createGraphics();

        g2.setComposite(AlphaComposite.Src);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fill(new RoundRectangle2D.Float(0, 0, w, h, cornerRadius, cornerRadius));

        g2.setComposite(AlphaComposite.SrcAtop);
        g2.drawImage(image, 0, 0, null);
        g2.dispose();

        return output;
    }
    
    //&&&&&&&&&&& Obtem os valores de 'x' e 'y' da circuferencia &&&&&&&&&&&&&&&
    public static ArrayList<Point> circlePoints(int width, int height, int centerX, int centerY, int radius) {
        // Samples every 20 degrees from 0 to 340, 18 angles in all, and returns 15 points after
        // the skip below. The int cast truncates toward zero: with radius 100 and centre (50, 50),
        // angle 0 gives (150, 50) and angle 90 gives (50, 150). Angles therefore run clockwise on
        // a screen whose y axis points down.
        ArrayList<Point> xy = new ArrayList();
        
        int step = 20;
        int count = 0;

        for (int angle = 0; angle < 360; angle += step) {

            // count runs from 1 to 18, one per angle; the test keeps count 1 (0 degrees) and
            // counts 5 to 18 (80 to 340 degrees).
            count += 1;
            
            // Skips the points at 20, 40 and 60 degrees
            if (count > 4 || count < 2) {
                xy.add(new Point(
                        (int)((radius * Math.cos(angle * Math.PI / 180)) + centerX),
                        (int)((radius * Math.sin(angle * Math.PI / 180)) + centerY)));
            }

        }

        return xy;
    }

    //&&&&&&&&&&&&&&&&&&&&&&&&& Corta a imagem passada &&&&&&&&&&&&&&&&&&&&&&&&&&
    public static BufferedImage cropImage(BufferedImage src, Rectangle rect) {
        // The sub-image shares pixel data with src, so drawing on either changes both. A rectangle
        // reaching outside src makes getSubimage throw.
        return src.getSubimage(rect.x, rect.y, rect.width, rect.height);
    }

    //&&&&&&&&&&&&&&&&&&  Obtem o endereço MAC da máquina  &&&&&&&&&&&&&&&&&&&&&
    public static String getMacAddress() {
        // Finds the interface bound to the local host address and prints its hardware address as
        // hyphen-separated upper-case hex pairs. For example, bytes 0, 26, -1 become "00-1A-FF",
        // because %02X prints a negative byte as its unsigned value. The result is empty when
        // there is no such interface, it has no hardware address, or the lookup fails.
        StringBuilder sb = new StringBuilder();
        
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            byte[] mac = (network != null) ? network.getHardwareAddress() : null;
            
            if (mac != null) {
                for (int i = 0; i < mac.length; i++) {
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                }
            }
        } catch (UnknownHostException | SocketException ex) {
            logger.log(Level.INFO, "UnknownHostException | SocketException");
        }
        return sb.toString();
    }

    //&&&&&&&&&&&&&&&&&&&&  Obtem o numero serial da máquina  &&&&&&&&&&&&&&&&&&&
    public static String getSerialNumber() {
        // Writes a temporary VBScript that queries WMI for the Win32_ComputerSystemProduct
        // IdentifyingNumber, runs it with cscript, and joins the output lines with no separator
        // before trimming. Every exception is caught and logged, so the result is an empty string
        // where cscript cannot run or any step fails.
        String result = "";
        
        try {
            File file = File.createTempFile("GetMBSerial", ".vbs");
            file.deleteOnExit();
            
            try (FileWriter writer = new FileWriter(file)) {
                String vbs
                        = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                        + "Set colItems = objWMIService.ExecQuery _ \n"
                        + "   (\"Select * from Win32_ComputerSystemProduct\") \n"
                        + "For Each objItem in colItems \n"
                        + "    Wscript.Echo objItem.IdentifyingNumber \n"
                        + "Next \n";
                writer.write(vbs);
            }

            Process process = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo", file.getPath()});
            
            String line;
            
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception");
        }
        
        return result.trim();
    }

    //&&&&&&&&&&&&&&  Verifica se determinada String é um inteiro &&&&&&&&&&&&&&&&
    public static boolean isInteger(String s) {
        // Follows Integer.parseInt: "+5" and "-12" give true, while "1.0", "2147483648" (beyond
        // int range) and null give false.
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    //&&&&&&&&&&&  Verifica se determinada String é um numero decimal &&&&&&&&&&&&
    public static boolean isFloat(String s) {
        // Follows Float.parseFloat, which also accepts forms such as "1e3", "2.5f", "NaN" and
        // surrounding whitespace, so true does not mean plain decimal digits.
        try {
            Float.parseFloat(s);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }
    
    //#########################  Verificações de SO  #############################
    /**
     * Verifica se está rodando em um sistema operacional Windows
     */
    public static boolean isWindows() {
        return (osName.contains("win"));
    }

    /**
     * Verifica se está rodando em um sistema operacional Mac
     */
    public static boolean isMac() {
        return (osName.contains("mac"));
    }

    /**
     * Verifica se está rodando em um sistema operacional Unix/Linux
     */
    public static boolean isLinux() {
        return (osName.contains("nix") || osName.contains("nux")
                || osName.contains("aix"));
    }

    /**
     * Verifica se está rodando em um sistema operacional Solaris
     */
    public static boolean isSolaris() {
        return (osName.contains("sunos"));
    }

    //&&&& Lista os arquivos .jpg do diretório 'dir'.&&&&&&&&&&&&&&&&&&&&&&&&&&&&&
    public static ArrayList<String> listJpgFiles(String dir) {
        // Only regular files count, not subdirectories. The .jpg test ignores case, so "A.JPG" is
        // included but ".jpeg" is not. Bare names are returned without the directory. A missing or
        // unreadable directory gives an empty list, because listFiles then returns null.
        File[] files = new File(dir).listFiles(File::isFile);
        
        ArrayList<String> fs = new ArrayList<>();

        if (files != null) {
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".jpg")) {
                    fs.add(file.getName());
                }
            }
        }
        return fs;
    }

    //===================== Obtem o endereço das imagens ======================
    public static String getImagesPath() throws IOException {
        // The result can still be null if the user cancels the dialog and no path was stored
        // before.
        String path = ViewerUtils.readProperty("path");

        if (path == null) {
            path = ViewerUtils.chooseImagesFolder(true);
        } else {
            File file = new File(path);
            if (!file.exists()) {
                path = ViewerUtils.chooseImagesFolder(true);
            }
        }
        return path;
    }

    /**
     * Must run on the JavaFX application thread, since it opens a DirectoryChooser.
     */
    public static String chooseImagesFolder(boolean showMessage) throws IOException {
        String path;
        if (showMessage)  {            
            CyneBex.showAlert("Onde estão as imagens?", null,
                    "Por favor, selecione a pasta com as imagens!", 
                    Alert.AlertType.INFORMATION);
        }

        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Selecionar pasta das imagens");
        File selected = directoryChooser.showDialog(null);

        // The folder gets a trailing separator so that appending a file name gives a full path. On
        // Windows every backslash is then doubled: C:\fotos becomes C:\fotos\ and then
        // C:\\fotos\\, which is the form readProperty later returns.
        if (selected != null) {
            path = selected.getAbsolutePath();

            if(ViewerUtils.isWindows())  {
                if (!path.endsWith("\\")) {
                    path = path+ "\\";
                }
                // Duplica as barras invertidas
                path = path.replace("\\", "\\\\");
            } else {
                if (!path.endsWith("/")) {
                    path = path+ "/";
                }
            }

            ViewerUtils.saveProperty("path", path);  
        } else {
            path = ViewerUtils.readProperty("path");
        }
        return path;
    }

    /**
     * Adiciona uma imagem no pane passado sem zoom/escala
     * 
     * @param bf Imagem a ser adicionada
     * @param pn Pane onde será adicionada a imagem
     * @return Componente visual
     */    
    public static ImageView addImageToPane(BufferedImage bf, Pane pn)  {
        return addImageToPane(bf, pn, 0);
    }
    
    /**
     * Adiciona uma imagem no pane passado. Se 'zoom' for informado, então ele
     * será aplicado.
     * 
     * @param bf Imagem a ser adicionada
     * @param pn Pane onde será adicionada a imagem
     * @param zoom Zoon/escala a ser aplicado. Passar 0 para nâo utilizar.
     * @return Componente visual
     */
    public static ImageView addImageToPane(BufferedImage bf, Pane pn, float zoom)  {
        // Every call adds a new ImageView to the pane; updateImageView changes an existing view
        // instead. Width and height are both multiplied by zoom, so a 200x100 image at zoom 1.5 is
        // shown at 300x150 and keeps its proportions.
        Image wr = SwingFXUtils.toFXImage(bf, null);
        ImageView image = new ImageView();
        
        if (zoom != 0) {
            image.setFitWidth(wr.getWidth()*zoom);
            image.setFitHeight(wr.getHeight()*zoom);
        } else {
            image.setFitWidth(wr.getWidth());
            image.setFitHeight(wr.getHeight());
        }
        
        image.setImage(wr);        
        pn.getChildren().add(image);
        
        return image;
    }
    
    /**
     * Atualiza os dados da imagem passada
     * 
     * @param bf Imagem a ser atualizada
     * @param img Componente visual onde a imagem será atualizada
     * @return Componente visual atualizado
     */    
    public static ImageView updateImageView(BufferedImage bf, ImageView img)  {
        return updateImageView(bf, img, 0);
    }
    
    /**
     * Atualiza os dados da imagem passada. Se 'zoom' for informado, então ele
     * será aplicado.
     * 
     * @param bf Imagem a ser atualizada
     * @param img Componente visual onde a imagem será atualizada
     * @param zoom Zoon/escala a ser aplicado. Passar 0 para nâo utilizar.
     * @return Componente visual atualizado
     */
    public static ImageView updateImageView(BufferedImage bf, ImageView img, float zoom)  {
        // Sizes the view the same way as addImageToPane, but reuses the given view and leaves
        // every pane's children unchanged.
        Image wr = SwingFXUtils.toFXImage(bf, null);
        
        if (zoom != 0) {
            img.setFitWidth(wr.getWidth()*zoom);
            img.setFitHeight(wr.getHeight()*zoom);
        } else {
            img.setFitWidth(wr.getWidth());
            img.setFitHeight(wr.getHeight());
        }
        
        img.setImage(wr);        
        
        return img;
    }    
}

/*
 * Shows images from a folder in a JavaFX view, with a grid, calibration overlays and a zoomed
 * inset, and measures the angle of a line from a fixed reference point to the point the user
 * presses or drags on. initialize wires the listeners, then loadModel builds a stack of nodes over
 * the image pane, and the ImageWatcher model holds the shared state: centre, zoom, reference
 * offsets, mouse position and images. Handlers write into that model and then read derived values
 * back from it. Checkbox states, centre values, the refresh period and pixel nudges are saved as
 * properties through ViewerUtils and restored when the view loads.
 */
package cynebex.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Affine;
import cynebex.Authenticator;
import cynebex.ViewerUtils;

public class AngleViewController extends AnchorPane implements Initializable {

    @FXML
    private StackPane ballPane;
    @FXML
    private javafx.scene.layout.Pane pane;
    @FXML
    private javafx.scene.control.Label angulo;
    @FXML
    private javafx.scene.control.Label sin;
    @FXML
    private javafx.scene.control.Label cos;
    @FXML
    private javafx.scene.control.TextField centroX;
    @FXML
    private javafx.scene.control.TextField centroY;
    @FXML
    private javafx.scene.control.ComboBox refresh;
    @FXML
    private javafx.scene.control.CheckBox mostrarGrade;
    @FXML
    private javafx.scene.control.CheckBox linhasAuxiliares;
    @FXML
    private javafx.scene.control.CheckBox linhasConfiguracao;
    @FXML
    private javafx.scene.control.CheckBox anguloLivre;
    @FXML
    private javafx.scene.control.ListView<String> imagens;
 
    /**
     * Holds the shared state that every handler reads and writes. Only loadModel assigns it during
     * startup, so nearly every other method depends on it being set first.
     */
    private ImageWatcher model;
    /**
     * Static, so other classes can reach the main image view and the zoomed inset without holding
     * this controller; each is replaced when loadModel runs.
     */
    public static ImageView mainImageView;
    public static ImageView ballImageView;
    private ImageView gridView;
    private ImageView auxLinesView;
    private Rectangle clipRect;
    private Circle configCircle;
    private ImageView crossLinesView;
    
    /**
     * Resolution key of the last image whose centre fields were loaded; it is null until the first
     * selection, so the first image always reloads them.
     */
    private String lastKey;
    
    /**
     * These flags mirror the checkboxes; auxLinesEnabled decides whether mouse movement also
     * rotates the auxiliary overlay.
     */
    private boolean auxLinesEnabled;
    private boolean pendingFlag;
    private boolean configLinesEnabled;
    private boolean gridEnabled;
    
    private ArrayList<String> imageList;
    /**
     * Static list backing the image ListView, shared across instances of this controller.
     */
    protected static ObservableList imageNames = FXCollections.observableArrayList();
    private Scene scene;
    private Application application;
    
    private Authenticator authenticator;

    public void setScene(Scene s){
        this.scene = s;
    }
    
    public void setApplication(Application app){
        this.application = app;
    }
    
    public ImageWatcher getModel(){
        return model;
    }
    
    public void setModel(ImageWatcher model){
        this.model = model;
    }
    
    /**
     * Asks the model to pick up the newest image, then selects its list entry. That selection
     * fires the listener set up in initialize, which actually loads and displays the file.
     */
    @FXML
    public void refreshAction() throws IOException{
        model.loadLatestImage();
        int lastIndex = imageNames.indexOf(model.lastFileName);
        imagens.getSelectionModel().select(lastIndex);
        imagens.getFocusModel().focus(lastIndex);
        imagens.scrollTo(lastIndex);
    }
    
    @FXML
    public void refreshKeyPressed(KeyEvent evt)throws IOException{
        if(evt.getCode() == KeyCode.F5){
            model.loadLatestImage();
            int lastIndex = imageNames.indexOf(model.lastFileName);
            imagens.getSelectionModel().select(lastIndex);
            imagens.getFocusModel().focus(lastIndex);
            imagens.scrollTo(lastIndex);
        }
    }
    
    /**
     * The new viewer watches the chosen folder, so this one's watch stops and its watch service
     * closes.
     */
    @FXML
    public void pathAction() throws IOException {
        ViewerUtils.chooseImagesFolder(false);
        ((CyneBex)application).showViewer();
        if (model.watchFuture != null) {
            model.watchFuture.cancel(true);
        }
        model.watchService.close();
    }

    @FXML
    public void mostrarGradeOnChange() {
        gridEnabled = mostrarGrade.isSelected();
        if (gridEnabled == false) {
            gridView.setVisible(false);
        } else {
            gridView.setVisible(true);
        }
        try {
            ViewerUtils.saveProperty("check_box_grid", gridEnabled ? "true" : "false");
        } catch (IOException ex) {
        }
    }

    @FXML
    public void linhasAuxiliaresOnChange() {
        auxLinesEnabled = linhasAuxiliares.isSelected();
        if (auxLinesEnabled == false) {
            auxLinesView.setVisible(false);
        } else {
            auxLinesView.setVisible(true);
        }
        try {
            ViewerUtils.saveProperty("check_box_aux_lines", auxLinesEnabled ? "true" : "false");
        } catch (IOException ex) {
        }
    }

    @FXML
    public void linhasConfiguracaoOnChange() {
        configLinesEnabled = linhasConfiguracao.isSelected();
        if (configLinesEnabled == false) {
            crossLinesView.setVisible(false);
            configCircle.setVisible(false);
        } else {
            crossLinesView.setVisible(true);
            configCircle.setVisible(true);
        }
        try {
            ViewerUtils.saveProperty("check_box_conf", configLinesEnabled ? "true" : "false");
        } catch (IOException ex) {
        }
    }
    
    /**
     * Validation runs only when a field loses focus. Text that is not a number raises an error
     * alert and leaves the model's centre unchanged, while the bad text stays in the field.
     */
    private void bindFocusListeners() {
        centroX.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == false) {
                if (ViewerUtils.isFloat(centroX.getText())) {
                    applyCenterX();
                } else {
                    CyneBex.showAlert("Erro", null, "Apenas números são aceitos!", Alert.AlertType.ERROR);
                }
            }
        });
        centroY.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == false) {
                if (ViewerUtils.isFloat(centroY.getText())) {
                    applyCenterY();
                } else {
                    CyneBex.showAlert("Erro", null, "Apenas números são aceitos!", Alert.AlertType.ERROR);
                }
            }
        });

    }

    /**
     * Parses the field into the model, stores it under a key that includes the current resolution
     * key, so each image resolution keeps its own centre. It then recomputes the angle from the
     * last pressed point so the labels follow the new centre without another click. It throws
     * NumberFormatException on bad text, which is why the focus listener checks isFloat first.
     */
    private void applyCenterY() throws NumberFormatException {
        model.centerY = Float.parseFloat(centroY.getText());
        model.offsetY = (model.centerY - model.layout.getAngleStartY()) * model.zoom;
        try {
            ViewerUtils.saveProperty("center_y_" + model.resolutionKey, model.centerY + "");
        } catch (IOException ex) {
        }
        // lastPoint is null until the first accepted mouse event, and updateAngleLabels needs it,
        // so nothing is recomputed before then.
        if (lastPoint != null) {
            model.updateMousePosition(lastPoint);
            updateAngleLabels();
        }
    }

    private void applyCenterX() throws NumberFormatException {
        model.centerX = Float.parseFloat(centroX.getText());
        model.offsetX = (model.centerX - model.layout.getAngleStartX()) * model.zoom;
        try {
            ViewerUtils.saveProperty("center_x_" + model.resolutionKey, model.centerX + "");
        } catch (IOException ex) {
        }
        if (lastPoint != null) {
            model.updateMousePosition(lastPoint);
            updateAngleLabels();
        }
    }
    
    @FXML
    public void arrowUpAction() throws IOException {
        mainImageView.setY(mainImageView.getY() - 1);
        gridView.setY(gridView.getY() - 1);
        offsetY--;
        ViewerUtils.saveProperty("fixY", offsetY + "");
    }

    @FXML
    public void arrowDownAction() throws IOException {
        mainImageView.setY(mainImageView.getY() + 1);
        gridView.setY(gridView.getY() + 1);
        offsetY++;
        ViewerUtils.saveProperty("fixY", offsetY + "");
    }

    @FXML
    public void arrowLeftAction() throws IOException {
        mainImageView.setX(mainImageView.getX() - 1);
        gridView.setX(gridView.getX() - 1);
        offsetX--;
        ViewerUtils.saveProperty("fixX", offsetX + "");
    }

    @FXML
    public void arrowRightAction() throws IOException {
        mainImageView.setX(mainImageView.getX() + 1);
        gridView.setX(gridView.getX() + 1);
        offsetX++;
        ViewerUtils.saveProperty("fixX", offsetX + "");
    }
    
    @FXML
    public void resetConfiguracoes() throws IOException {
        centroX.setText(model.layout.getAngleCenterX() + "");
        applyCenterX();
        centroY.setText(model.layout.getAngleCenterY() + "");
        applyCenterY();
        refresh.getSelectionModel().select(Integer.valueOf(10));
        mostrarGrade.setSelected(true);
        mostrarGradeOnChange();
        linhasAuxiliares.setSelected(true);
        linhasAuxiliaresOnChange();
        linhasConfiguracao.setSelected(true);
        linhasConfiguracaoOnChange();
        offsetX = 0;
        offsetY = 0;
        // The main image sits at -10 * zoom plus the nudge; for example zoom 2 and no nudge gives
        // -20. The grid carries only the nudge.
        mainImageView.setX((-10) * model.zoom + offsetX);
        mainImageView.setY((-10) * model.zoom + offsetY);
        gridView.setX(offsetX);
        gridView.setY(offsetY);
        ViewerUtils.saveProperty("fixX", offsetX + "");
        ViewerUtils.saveProperty("fixY", offsetY + "");
    }
    
    private void setupRefreshChoices() {
        // The choices go into model.refreshSeconds, so they appear to be refresh periods in
        // seconds.
        ObservableList<Integer> options
                = FXCollections.observableArrayList(
                        0,
                        1,
                        3,
                        5,
                        10,
                        15,
                        30,
                        60,
                        120
                );
        refresh.setItems(options);
        // Whenever the selection changes, the model's refresh period is updated, the watch is
        // rescheduled and the choice is saved. This includes the selection made by loadSettings,
        // because this listener is added before loadModel runs.
        refresh.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<Integer>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends Integer> observable,
                            Integer oldValue,
                            Integer newValue) {
                        model.refreshSeconds = newValue;
                        model.scheduleWatch();
                        try {
                            ViewerUtils.saveProperty("refresh_time", newValue + "");
                        } catch (IOException ex) {
                            System.out.println("Erro 1");
                        }
                    }
                });
    }
    
    /**
     * Order matters here. loadSettings needs the model for the resolution key and calibration and
     * sets the nudge offsets before any view is placed. Pane children are stacked in the order
     * added: image, grid, config circle, auxiliary overlay, cross lines, then the angle line on
     * top. The checkbox handlers at the end touch every overlay view, so they must run last.
     */
    private void loadModel(String path) throws Exception {
        model = new ImageWatcher(path);
        model.setImageList(imagens);
        loadSettings();
        mainImageView = ViewerUtils.addImageToPane(model.regionImage, pane);
        // The grid and the main image each get a 674 x 667 clip, so anything drawn beyond that
        // area is hidden.
        Rectangle gridClip = new Rectangle(674, 667);
        gridView = ViewerUtils.addImageToPane(model.gridImage, pane);
        gridView.setX(offsetX);
        gridView.setY(offsetY);
        gridView.setClip(gridClip);
        clipRect = new Rectangle(674, 667);
        mainImageView.setX((-10) * model.zoom + offsetX);
        mainImageView.setY((-10) * model.zoom + offsetY);
        mainImageView.setClip(clipRect);
        createConfigCircle();
        applyRotation();
        ballImageView = (ViewerUtils.addImageToPane(model.zoomImage, ballPane));
        createCrossLines();
        try {
            // A missing property makes equals return false, so that box starts unchecked and its
            // overlay hidden.
            mostrarGrade.setSelected("true".equals(ViewerUtils.readProperty("check_box_grid")));
            mostrarGradeOnChange();
        } catch (IOException ex) {
            Logger.getLogger(AngleViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            linhasAuxiliares.setSelected("true".equals(ViewerUtils.readProperty("check_box_aux_lines")));
            linhasAuxiliaresOnChange();
        } catch (IOException ex) {
            Logger.getLogger(AngleViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            linhasConfiguracao.setSelected("true".equals(ViewerUtils.readProperty("check_box_conf")));
            linhasConfiguracaoOnChange();
        } catch (IOException ex) {
            Logger.getLogger(AngleViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void createConfigCircle() {
        configCircle = new Circle();
        // The circle sits half a zoom step right of and above the model's reference point. Its
        // radius scales with zoom; for example zoom 2 gives a radius of 65.
        configCircle.setCenterX(model.offsetX + (0.5 * model.zoom));
        configCircle.setCenterY(model.offsetY - (0.5 * model.zoom));
        configCircle.setStroke(Color.DARKGREY);
        configCircle.setFill(null);
        configCircle.setRadius(model.zoom * 32.5);
        configCircle.isSmooth();
        pane.getChildren().add(configCircle);
    }

    /**
     * A missing refresh_time defaults to 10, and missing fixX or fixY default to 0. A stored value
     * that is not an integer throws NumberFormatException out of loadModel.
     */
    private void loadSettings() throws NumberFormatException, IOException {
        loadCenterFields();
        String rt = null;
        try {
            rt = ViewerUtils.readProperty("refresh_time");
        } catch (IOException ex) {
        }
        Integer refreshTime = 10;
        if (rt != null) {
            refreshTime = Integer.parseInt(rt);
        }
        model.refreshSeconds = refreshTime;
        // selects the item with this value, not the index
        refresh.getSelectionModel().select(refreshTime);
        String fixX = ViewerUtils.readProperty("fixX");
        if (fixX != null) {
            offsetX = Integer.parseInt(fixX);
        } else {
            offsetX = 0;
        }
        String fixY = ViewerUtils.readProperty("fixY");
        if (fixY != null) {
            offsetY = Integer.parseInt(fixY);
        } else {
            offsetY = 0;
        }
    }

    /**
     * A stored centre for the current resolution wins over the calibration default. It is parsed
     * and written back, so the field shows the float's own text form. The model's centre is then
     * set from the field text, so the field and the model agree.
     */
    private void loadCenterFields() throws IOException, NumberFormatException {
        String cx = ViewerUtils.readProperty("center_x_" + model.resolutionKey);
        if (cx != null) {
            centroX.setText(Float.parseFloat(cx) + "");
        } else {
            centroX.setText(model.layout.getAngleCenterX() + "");
        }
        String cy = ViewerUtils.readProperty("center_y_" + model.resolutionKey);
        if (cy != null) {
            centroY.setText(Float.parseFloat(cy) + "");
        } else {
            centroY.setText(model.layout.getAngleCenterY() + "");
        }
        model.centerX = Float.parseFloat(centroX.getText());
        model.centerY = Float.parseFloat(centroY.getText());
    }

    /**
     * Builds the auxiliary overlay's resting transform from calibration: a rotation about the
     * scaled centre-minus-pivot point, plus a scaled translation. An appended transform is applied
     * to points first, so the overlay is translated and then rotated. Clearing first keeps exactly
     * one transform on the node.
     */
    private void applyRotation() {
        auxLinesView = ViewerUtils.addImageToPane(model.overlayImage, pane);
        Affine at = new Affine();
        at.appendRotation(model.layout.getArrowFixAngle(),
                (model.layout.getAngleCenterX() - model.layout.getAngleStartX()) * model.zoom,
                (model.layout.getAngleCenterY() - model.layout.getAngleStartY()) * model.zoom);
        at.appendTranslation(model.layout.getArrowFixX() * model.zoom,
                model.layout.getArrowFixY() * model.zoom);
        auxLinesView.getTransforms().clear();
        auxLinesView.getTransforms().add(at);
    }

    private void createCrossLines() {
        // The mouse bounds are taken once here from the main image's fit size, so handleMouse
        // keeps these values even if the view is resized later.
        double maxX = mainImageView.getFitWidth();
        double maxY = mainImageView.getFitHeight();
        angleLine.setStroke(Color.RED);
        angleLine.setStrokeWidth(0.5);
        angleLine.isSmooth();
        BufferedImage bi = new BufferedImage(
                (int) (model.layout.getAngleWidth() * model.layout.getZoom()),
                (int) (model.layout.getAngleHeight() * model.layout.getZoom()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The Clear composite fills the whole image with transparent pixels. Src then writes the
        // line colour directly, so only the lines are opaque.
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0,
                (int) (model.layout.getAngleWidth() * model.layout.getZoom()),
                (int) (model.layout.getAngleHeight() * model.layout.getZoom()));
        g2d.setComposite(AlphaComposite.Src);
        // A single dash length of 1 gives a pattern of 1 unit drawn and 1 unit blank, in white,
        // 0.5 wide.
        float[] dash1 = {1f};
        BasicStroke dashed = new BasicStroke(0.5f,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                5f,
                dash1,
                0.0f);
        g2d.setStroke(dashed);
        g2d.setColor(java.awt.Color.WHITE);
        // One full-height vertical line and one full-width horizontal line cross at the model's
        // reference point.
        g2d.drawLine((int) model.offsetX, 0,
                (int) model.offsetX,
                (int) (model.layout.getAngleHeight() * model.layout.getZoom()));
        g2d.drawLine(0, (int) model.offsetY,
                (int) (model.layout.getAngleWidth() * model.layout.getZoom()),
                (int) model.offsetY);
        Image wr = SwingFXUtils.toFXImage(bi, null);
        crossLinesView = new ImageView();
        crossLinesView.setFitWidth(wr.getWidth());
        crossLinesView.setFitHeight(wr.getHeight());
        crossLinesView.setImage(wr);
        pane.getChildren().add(crossLinesView);
        // Adding angleLine after the cross lines puts it above them. Press and drag both go to the
        // same handler.
        pane.getChildren().add(angleLine);
        pane.setOnMouseDragged((MouseEvent me) -> handleMouse(me, maxX, maxY));
        pane.setOnMousePressed((MouseEvent me) -> handleMouse(me, maxX, maxY));
    }

    private void handleMouse(MouseEvent me, double maxX, double maxY) {
        // Events outside the main image's fit area are ignored, so lastPoint and the labels keep
        // their previous values.
        if (me.getX() >= 0 && me.getX() < maxX && me.getY() >= 0 && me.getY() < maxY) {
            // The point is cut to whole pixels and kept, so later centre edits can recompute the
            // angle without a new click.
            lastPoint = new Point((int) me.getX(), (int) me.getY());
            model.updateMousePosition(lastPoint);
            angleLine.setStartX(model.offsetX);
            angleLine.setStartY(model.offsetY);
            angleLine.setEndX(model.mouseX);
            angleLine.setEndY(model.mouseY);
            updateAngleLabels();
        }
    }

    /**
     * The angle is measured from the vertical through the reference point, using absolute offsets,
     * so it always lies between 0 and 90 degrees. For example, a point 30 across and 40 up or down
     * gives atan(30/40) = 36.87 degrees, with sin 0.600 and cos 0.800. When the vertical offset is
     * 0 the angle is set to 90, including when the point is on the reference point itself.
     */
    private void updateAngleLabels() {
        double absx = Math.abs(model.mouseX - model.offsetX);
        double absy = Math.abs(model.mouseY - model.offsetY);
        double atan = (absy != 0) ? Math.atan(absx / absy) : 0;
        double angle = (absy != 0) ? (atan * 180 / Math.PI)
                : 90;
        // The decimal point is swapped for a comma in all three labels.
        angulo.setText(String.format("%.2f", angle).replace(".", ",")
                + "º");
        sin.setText(String.format("%.3f",
                Math.sin(Math.toRadians(angle))).replace(".", ","));
        cos.setText(String.format("%.3f",
                Math.cos(Math.toRadians(angle))).replace(".", ","));
        if (auxLinesEnabled) {
            rotateAuxLines(new Point2D(lastPoint.getX(), lastPoint.getY()));
        }
    }

    /**
     * Turns the auxiliary overlay to point at the mouse about the scaled pivot (centre + pivot
     * offset - rotation pivot) * zoom. The value -atan2(dx, dy) in degrees + 180 gives 0 for a
     * point straight above the pivot (dx 0, dy -50) and 90 for a point straight to its right (dx
     * 50, dy 0). The calibration rotation and translation from applyRotation follow, so the
     * resting transform is applied first and the mouse rotation last. The whole transform is
     * rebuilt and replaced on every call.
     */
    private void rotateAuxLines(Point2D point) {
        float deltaX = (int) point.getX() - (model.layout.getAngleCenterX()
                + model.layout.getArrowFixCenterX()
                - model.layout.getAngleStartX())
                * model.zoom;
        float deltaY = (int) point.getY() - (model.layout.getAngleCenterY()
                + model.layout.getArrowFixCenterY()
                - model.layout.getAngleStartY())
                * model.zoom;
        double rotation = -Math.atan2(deltaX, deltaY);
        rotation = Math.toDegrees(rotation) + 180.0;
        lineTransform = new Affine();
        lineTransform.appendRotation(rotation,
                (model.layout.getAngleCenterX()
                + model.layout.getArrowFixCenterX()
                - model.layout.getAngleStartX())
                * model.zoom,
                (model.layout.getAngleCenterY()
                + model.layout.getArrowFixCenterY()
                - model.layout.getAngleStartY())
                * model.zoom);
        lineTransform.appendRotation(model.layout.getArrowFixAngle(),
                (model.layout.getAngleCenterX()
                - model.layout.getAngleStartX())
                * model.zoom,
                (model.layout.getAngleCenterY()
                - model.layout.getAngleStartY())
                * model.zoom);
        lineTransform.appendTranslation((model.layout.getArrowFixX())
                * model.zoom,
                (model.layout.getArrowFixY())
                * model.zoom);
        auxLinesView.getTransforms().clear();
        auxLinesView.getTransforms().add(lineTransform);
    }
    
    /**
     * Red line drawn from the model's reference point to the model's mouse position; its ends are
     * set only in handleMouse.
     */
    final Line angleLine = new Line();
    /**
     * Manual pixel nudge of the main image and grid, saved as fixX and fixY; this is separate from
     * model.offsetX and model.offsetY.
     */
    int offsetX, offsetY;
    private Point lastPoint;
    Affine lineTransform;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The listeners for the centre fields and the refresh choice are bound before loadModel so
        // that the settings it restores reach them. An exception from loading, such as no folder
        // chosen, is logged and shown, and the program ends, since the viewer cannot work without
        // its model.
        offsetX = 0;
        offsetY = 0;
        auxLinesEnabled = true;
        gridEnabled = true;
        authenticator = new Authenticator();
        authenticator.startRefresh();
        bindFocusListeners();
        setupRefreshChoices();
        try {
            String path = ViewerUtils.getImagesPath();
            loadModel(path);
        } catch (Exception ex) {
            Logger.getLogger(AngleViewController.class.getName()).log(Level.SEVERE, null, ex);
            CyneBex.showAlert("Erro", null, "Não foi possível carregar as imagens da pasta!", Alert.AlertType.ERROR);
            System.exit(0);
        }
        imageList = new ArrayList<>();
        // The list is filled from the JPG files in the model's directory after loading.
        imageList.addAll(ViewerUtils.listJpgFiles(model.directory));
        imageNames.setAll(imageList);
        imagens.setItems(imageNames);
        
        // The selected name is appended directly to the directory, so the directory string has to
        // end with a separator. The centre fields are reloaded only when the resolution key
        // differs from the last one; the comparison handles null, so a first non-null key always
        // triggers a reload.
        imagens.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                model.loadImage(model.directory + newValue);
                ViewerUtils.updateImageView(model.regionImage, mainImageView);
                ViewerUtils.updateImageView( model.zoomImage, ballImageView);
                if (lastKey == null ? model.resolutionKey != null : !lastKey.equals(model.resolutionKey)) {
                    loadCenterFields();
                    lastKey = model.resolutionKey;
                }
            } catch (IOException ex) {
                Logger.getLogger(AngleViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

}

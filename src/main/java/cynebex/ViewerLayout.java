/*
 * Holds a fixed set of layout values, grouped by name into an "angle" area, a ball, two zoom
 * factors and an arrow correction, with one getter and one setter per value and no other logic.
 * Start positions, widths and heights are ints, while centres, zooms and the arrow values are
 * floats, so only the latter keep fractions. No value is checked or tied to another; each setter
 * changes one field in place.
 */
package cynebex;

public class ViewerLayout {
    private float angleCenterX;
    private float angleCenterY;
    private int angleWidth;
    private int angleHeight;
    
    private int angleStartX;
    private int angleStartY;
    
    // Bola
    private int ballStartX;
    private int ballStartY;
    
    private int ballWidth;
    private int ballHeight;
    
    /**
     * ballZoom and zoom are separate fields; setting one leaves the other unchanged.
     */
    private float ballZoom;
    private float zoom;    

        
    //Seta
    private float arrowFixX;
    private float arrowFixY;
    private float arrowFixAngle;
    private float arrowFixCenterX;
    private float arrowFixCenterY;    

    /**
     * Takes all seventeen values in the order the fields are declared. Several neighbouring
     * parameters share a type, such as ballStartX and ballStartY or ballWidth and ballHeight, so
     * swapped arguments compile without error.
     */
    public ViewerLayout(float angleCenterX, float angleCenterY, int angleWidth, int angleHeight, int angleStartX, int angleStartY, int ballStartX, int ballStartY, int ballWidth, int ballHeight, float ballZoom, float zoom, float arrowFixX, float arrowFixY, float arrowFixAngle, float arrowFixCenterX, float arrowFixCenterY) {
        this.angleCenterX = angleCenterX;
        this.angleCenterY = angleCenterY;
        this.angleWidth = angleWidth;
        this.angleHeight = angleHeight;
        this.angleStartX = angleStartX;
        this.angleStartY = angleStartY;
        this.ballStartX = ballStartX;
        this.ballStartY = ballStartY;
        this.ballWidth = ballWidth;
        this.ballHeight = ballHeight;
        this.ballZoom = ballZoom;
        this.zoom = zoom;
        this.arrowFixX = arrowFixX;
        this.arrowFixY = arrowFixY;
        this.arrowFixAngle = arrowFixAngle;
        this.arrowFixCenterX = arrowFixCenterX;
        this.arrowFixCenterY = arrowFixCenterY;
    }

    public float getAngleCenterX() {
        return angleCenterX;
    }

    public void setAngleCenterX(float angleCenterX) {
        this.angleCenterX = angleCenterX;
    }

    public float getAngleCenterY() {
        return angleCenterY;
    }

    public void setAngleCenterY(float angleCenterY) {
        this.angleCenterY = angleCenterY;
    }

    public int getAngleWidth() {
        return angleWidth;
    }

    public void setAngleWidth(int angleWidth) {
        this.angleWidth = angleWidth;
    }

    public int getAngleHeight() {
        return angleHeight;
    }

    public void setAngleHeight(int angleHeight) {
        this.angleHeight = angleHeight;
    }

    public int getAngleStartX() {
        return angleStartX;
    }

    public void setAngleStartX(int angleStartX) {
        this.angleStartX = angleStartX;
    }

    public int getAngleStartY() {
        return angleStartY;
    }

    public void setAngleStartY(int angleStartY) {
        this.angleStartY = angleStartY;
    }

    public int getBallStartX() {
        return ballStartX;
    }

    public void setBallStartX(int ballStartX) {
        this.ballStartX = ballStartX;
    }

    public int getBallStartY() {
        return ballStartY;
    }

    public void setBallStartY(int ballStartY) {
        this.ballStartY = ballStartY;
    }

    public int getBallWidth() {
        return ballWidth;
    }

    public void setBallWidth(int ballWidth) {
        this.ballWidth = ballWidth;
    }

    public int getBallHeight() {
        return ballHeight;
    }

    public void setBallHeight(int ballHeight) {
        this.ballHeight = ballHeight;
    }

    public float getBallZoom() {
        return ballZoom;
    }

    public void setBallZoom(float ballZoom) {
        this.ballZoom = ballZoom;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getArrowFixX() {
        return arrowFixX;
    }

    public void setArrowFixX(float arrowFixX) {
        this.arrowFixX = arrowFixX;
    }

    public float getArrowFixY() {
        return arrowFixY;
    }

    public void setArrowFixY(float arrowFixY) {
        this.arrowFixY = arrowFixY;
    }

    public float getArrowFixAngle() {
        return arrowFixAngle;
    }

    public void setArrowFixAngle(float arrowFixAngle) {
        this.arrowFixAngle = arrowFixAngle;
    }

    public float getArrowFixCenterX() {
        return arrowFixCenterX;
    }

    public void setArrowFixCenterX(float arrowFixCenterX) {
        this.arrowFixCenterX = arrowFixCenterX;
    }

    public float getArrowFixCenterY() {
        return arrowFixCenterY;
    }

    public void setArrowFixCenterY(float arrowFixCenterY) {
        this.arrowFixCenterY = arrowFixCenterY;
    }      
}

/*
 * Renders a pie chart as a ring by laying a white circle over the centre of the slices once the
 * chart has laid them out. Each layout pass first places the slices through the superclass. It
 * then adds the circle to the Pane that holds the slice nodes, restyles every slice by its data
 * name, and recentres and resizes the circle from the slices' combined bounds. Callers can pin the
 * chart size, set a divisor for the hole size, swap the data, or force a restyle after a theme
 * change.
 */
package com.valleRen.metaData;

import com.valleRen.localization.Localization;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * Adds the centred inner circle, fixed per-name slice colours and hover tooltips to a standard
 * PieChart.
 */
public class DoughnutChart extends PieChart {

    /**
     * Created once and reused across layouts, so only one circle ever exists per chart; its centre
     * and radius are rewritten on each layout pass.
     */
    public final Circle innerCircle;
    /**
     * Used as a divisor of the slice diameter, not as a pixel radius, with 0 selecting the default
     * divisor of 2.3.
     */
    public double circleRadius;

    /**
     * Labels and legend are hidden and animation is off, so slice bounds are final when the circle
     * is positioned in the same layout pass.
     */
    public DoughnutChart(final ObservableList<PieChart.Data> pieData) {
        super(pieData);
        getStyleClass().add("donut_chart");
        setLabelsVisible(false);
        setLegendVisible(false);
        setAnimated(false);
        setClockwise(true);
        // With a start angle of 90 and clockwise order, the first data item starts at the top and
        // runs to the right.
        setStartAngle(90);
        setRotate(0);

        circleRadius = 0;

        // The circle stays out of the scene graph until the first layout finds a slice node whose
        // parent is a Pane.
        innerCircle = new Circle();
        innerCircle.setFill(Color.WHITE);
        innerCircle.setStroke(Color.WHITE);
        innerCircle.setStrokeWidth(0);
    }

    /**
     * Setting pref, min and max to the same value pins the width; the pinned pref width is also
     * the fallback size for the circle when no slice has measurable bounds.
     */
    public void setChartWidth(final double width){
        setPrefWidth(width);
        setMinWidth(width);
        setMaxWidth(width);
    }

    public void setChartHeight(final double height){
        setPrefHeight(height);
        setMinHeight(height);
        setMaxHeight(height);
    }

    /**
     * The value is read on the next layout or refreshThemeColors call, not applied immediately.
     * For example, 4 gives a radius of 50 on a 200-wide ring.
     */
    public void setInnerCircleRadius(final double radius){
        circleRadius = radius;
    }

    /**
     * Replacing the data creates new slice nodes; toFront keeps an already-added circle above them
     * so the hole is not painted over.
     */
    public void updateData(final ObservableList<PieChart.Data> pieData){
        setData(pieData);
        innerCircle.toFront();
    }

    /**
     * Runs on every chart layout pass, so restyling and circle placement follow each resize or
     * data change.
     */
    @Override
    protected void layoutChartChildren(double top, double left, double contentWidth, double contentHeight) {
        // The superclass must lay out the slices first, because the circle is sized from their
        // resulting bounds.
        super.layoutChartChildren(top, left, contentWidth, contentHeight);
        addInnerCircleIfNotPresent();
        updateInnerCircleLayout();
    }

    /**
     * Puts the circle in the same parent as the slices so its centre shares their coordinate
     * space.
     */
    private void addInnerCircleIfNotPresent(){
        for (final Data d:getData()) {
            final Node pie = d.getNode();
            if (pie == null) continue;
            // Slices without a Pane parent are skipped, and the search continues with the next
            // slice.
            if (pie.getParent() instanceof Pane) {
                final Pane parent = (Pane) pie.getParent();
                // JavaFX rejects duplicate children, and layout runs repeatedly, so the circle is
                // added only once.
                if(!parent.getChildren().contains(innerCircle)){
                    parent.getChildren().add(innerCircle);
                }
                // The first Pane parent found is the one used; later slices are not examined.
                break;
            }
        }
    }

    /**
     * Restyles each slice and widens a bounding box over all visible slices, then centres and
     * sizes the circle from that box.
     */
    private void updateInnerCircleLayout() {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double maxY = Double.MIN_VALUE;
        // Styling happens before measuring, so slices with zero-size bounds are still coloured.
        for (Data data : getData()) {
            Node node = data.getNode();
            if (node == null) continue;

            String name = data.getName();

            // Fixed names are matched case-insensitively, while the prefix cases below use
            // case-sensitive startsWith. The first matching branch wins.
            if (name.equalsIgnoreCase("Remaining Break")) {
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#e9e9f2; -fx-background-color:#e9e9f2;");
            }
            else if (name.equalsIgnoreCase("Lapsed Break")) {
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#e0b33a; -fx-background-color:#e0b33a;");
            }
            else if (name.equalsIgnoreCase("Remaining Break-future")) {
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#8fe6be; -fx-background-color:#8fe6be;");
            }else if (name.equalsIgnoreCase("Timesheet Lapsed Break")) {
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#e0b33a; -fx-background-color:#e0b33a;");
            }else if (name.equalsIgnoreCase("Timesheet Remaining Break")) {
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#e9e9f2; -fx-background-color:#e9e9f2;");
            }else if (name.equalsIgnoreCase("Activity")) {
                // In the offline theme the activity slice is grey regardless of the theme's third
                // colour.
                if(ThemeHandler.IS_OFFLINE_THEME_ACTIVE){
                    node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#7E7E7E; -fx-background-color:#7E7E7E;");
                } else {
                    // Use the theme's third color, fall back to blue
                    String color = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.trim().isEmpty())
                            ? ThemeHandler.THIRD_COLOR.trim() : "#2892FD";
                    node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:" + color + "; -fx-background-color:" + color + ";");
                }
            } else if (name.equalsIgnoreCase("Remaining Active")) {
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#e6e6f0; -fx-background-color:#e6e6f0;");
            }
            else if (name.equalsIgnoreCase("T_A Project")) {
                setToolTip(data, Localization.getValue("Projects"), "#FB9D53");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#FB9D53; -fx-background-color:#FB9D53;");
            }
            else if (name.equalsIgnoreCase("T_A Task")) {
                setToolTip(data, Localization.getValue("Tasks"), "#33B2C3");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#33B2C3; -fx-background-color:#33B2C3;");
            }
            else if (name.equalsIgnoreCase("T_A Courses")) {
                setToolTip(data, Localization.getValue("Courses"), "#2F7A8E");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#2F7A8E; -fx-background-color:#2F7A8E;");
            }
            else if (name.startsWith("Active Project: ")) {
                setToolTip(data, Localization.getValue("Projects"), "#00A9D7");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#00A9D7; -fx-background-color:#00A9D7;");
            }
            else if (name.startsWith("Active Task: ")) {
                setToolTip(data, Localization.getValue("Tasks"), "#084594");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#084594; -fx-background-color:#084594;");
            }
            else if (name.startsWith("Active Courses: ")) {
                setToolTip(data, Localization.getValue("Courses"), "#7B5CD6");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#7B5CD6; -fx-background-color:#7B5CD6;");
            }
            else if (name.startsWith("Attendance Off Shift")) {
                setToolTip(data, data.getNode()!=null?data.getNode().getAccessibleHelp():"", "#9DCEFF33");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:rgba(157, 206, 255, 0.2); -fx-background-color:rgba(157, 206, 255, 0.2);");
            } else if (name.startsWith("Attendance Short Time")) {
                setToolTip(data, data.getNode()!=null?data.getNode().getAccessibleHelp():"", "#FFFFFF");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#FFFFFF; -fx-background-color:#FFFFFF;");
            } else if (name.startsWith("Attendance On Shift")) {
                setToolTip(data, data.getNode()!=null?data.getNode().getAccessibleHelp():"", "#2892FD");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#2892FD; -fx-background-color:#2892FD;");
            } else if (name.startsWith("Clocked Attendance Off Shift")) {
                setToolTip(data, data.getNode()!=null?data.getNode().getAccessibleHelp():"", "#1AB6E1");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#1AB6E1; -fx-background-color:#1AB6E1;");
            } else if (name.equalsIgnoreCase("Pending")) {
                setToolTip(data, "Pending", "#d8d8e6");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#d8d8e6; -fx-background-color:#d8d8e6;");
            }else if (name.equalsIgnoreCase("In-Progress")) {
                setToolTip(data, "In progress", "#e0b33a");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#e0b33a; -fx-background-color:#e0b33a;");
            }else if (name.equalsIgnoreCase("Overdue")) {
                setToolTip(data, "Overdue", "#e1392b");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#e1392b; -fx-background-color:#e1392b;");
            }else if (name.equalsIgnoreCase("On Time")) {
                setToolTip(data, "On time", "#209d55");
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#209d55; -fx-background-color:#209d55;");
            } else {
                node.setStyle("-fx-stroke-width:0; -fx-stroke: Transparent; -fx-pie-color:#E8E8E8; -fx-background-color:#E8E8E8;");
            }

            // Bounds in the parent are in the same space as the circle, which sits in that same
            // parent.
            Bounds bounds = node.getBoundsInParent();

            if (bounds == null) continue;
            // Empty slices, such as zero-value data, would otherwise pull the box toward their
            // position.
            if (bounds.getWidth() <= 0 || bounds.getHeight() <=0) continue;

            if (bounds.getMinX() < minX) {
                minX = bounds.getMinX();
            }
            if (bounds.getMinY() < minY) {
                minY = bounds.getMinY();
            }
            if (bounds.getMaxX() > maxX) {
                maxX = bounds.getMaxX();
            }
            if (bounds.getMaxY() > maxY) {
                maxY = bounds.getMaxY();
            }
        }
        // Used only when no slice contributed bounds and no positive pref size was set.
        final double _sizeForAllDataNull = 134;
        // If no slice was measured, maxX stays below minX, so width becomes the pref width or 134.
        // With setChartWidth(200) the width is 200.
        double width = maxX > minX ? maxX - minX : getPrefWidth() > 0 ? getPrefWidth() : _sizeForAllDataNull;
        double height = maxY > minY ? maxY - minY : getPrefHeight() > 0 ? getPrefHeight() : _sizeForAllDataNull;
        double diameter = Math.min(width, height);

        // Without measured bounds the centre is half the fallback size from the parent origin. For
        // example, a 200 fallback gives cx = 100.
        double cx = maxX > minX ? minX + (width / 2) : (width / 2);

        double cy = maxY > minY ? minY + (height / 2) : (height / 2);

        innerCircle.setCenterX(cx);
        innerCircle.setCenterY(cy);
        // A 230-pixel diameter with the default divisor gives a radius of 100. With a divisor of 4
        // the same diameter gives a radius of 57.5.
        if(this.circleRadius == 0) innerCircle.setRadius((diameter / 2.3));
        else innerCircle.setRadius((diameter / this.circleRadius));
    }

    /**
     * Reruns the full restyle and placement so the activity slice picks up current ThemeHandler
     * values without waiting for a layout pass.
     */
    public void refreshThemeColors() {
        updateInnerCircleLayout();
    }

    /**
     * Called on every layout pass, so each call builds a fresh Tooltip and replaces the node's
     * previous enter and exit handlers.
     */
    private void setToolTip(final PieChart.Data data, final String toolTipText, final String colorCode){
        final javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip(toolTipText);
        tooltip.setStyle("-fx-background-color: "+colorCode+"; -fx-text-fill: #1b1a3d; -fx-font-family: 'Poppins Medium'; -fx-font-size: 11px;");
        // The 200 ms show delay keeps tooltips from flashing while the pointer sweeps across the
        // ring.
        tooltip.setShowDelay(Duration.millis(200));
        // Installing on mouse enter, rather than once, binds the newest tooltip built for this
        // slice.
        data.getNode().setOnMouseEntered(event->{
            Tooltip.install(data.getNode(), tooltip);
        });
        // Uninstalling on exit detaches the tooltip, so an older one is not left installed when
        // the next layout builds a replacement.
        data.getNode().setOnMouseExited(event -> Tooltip.uninstall(data.getNode(), tooltip));
    }
}

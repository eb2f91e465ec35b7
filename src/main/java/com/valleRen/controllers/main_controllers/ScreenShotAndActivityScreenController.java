/*
 * Shows the latest screenshot next to an activity percentage drawn as a doughnut chart. initialize
 * registers this controller and its pane in AppControllers, sizes the image to its viewport and
 * picks the activity title. When screen capture is not allowed, it also swaps in a placeholder
 * image. It then builds the chart and starts spinning it as a loading indicator. Callers push
 * images, capture times and percentages through the public setters, which queue their UI changes
 * with Platform.runLater. Image and time updates are ignored while capture is disabled, and
 * passing false to DouhnutChartButtonAnimate stops the spin.
 */
package com.valleRen.controllers.main_controllers;

import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.DoughnutChart;
import com.valleRen.models.CompanySettings;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class ScreenShotAndActivityScreenController implements Initializable {

    @FXML private HBox hBoxDougnutChart;
    private DoughnutChart chart;
    @FXML private AnchorPane pane;

    @FXML public ImageView ivScreenShot;
    @FXML public VBox vBoxScreenshotViewport;
    @FXML public VBox vBoxScreenshotCard;
    @FXML public HBox hBoxActivityCard;
    @FXML public Label lbActivityPercentage;
    @FXML public Label lbActivityLavelTitle;
    @FXML public Label lbLastCapText;
    @FXML private Label lbLastUpdatedAt;
    @FXML private VBox vBoxTotalBreakTime;

    /**
     * Set once in initialize from CompanySettings; when true, setScreenShotImage and
     * setLastCapturedAt do nothing, so the placeholder image stays visible.
     */
    public boolean isScreenShotDisable;

    private ObservableList<PieChart.Data> pieChartData;

    private RotateTransition rotateTransition;
    /**
     * True from the moment a spin is started until DouhnutChartButtonAnimate(false) is called.
     */
    public boolean isDonutChartRotating=false;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The setters test this global reference, so updates sent before initialize has run are
        // dropped.
        AppControllers.ScreeShotScreenController = this;
        AppControllers.ScreeShotScreen = pane;

        if (vBoxScreenshotViewport != null) {
            // Subtracting 12 and 6 leaves a small margin so the image never overflows the
            // viewport; without a viewport the image keeps its own size.
            ivScreenShot.fitWidthProperty().bind(vBoxScreenshotViewport.widthProperty().subtract(12));
            ivScreenShot.fitHeightProperty().bind(vBoxScreenshotViewport.heightProperty().subtract(6));
        }

        if (AppData.runningActivityModel.isCourse()) {
            lbActivityLavelTitle.setText(Localization.getValue("Course's Activity"));
        } else {
            lbActivityLavelTitle.setText(Localization.getValue("Task's Activity"));
        }

        if(!CompanySettings.allowScreenCapture()){
            isScreenShotDisable=true;
            // The placeholder is set through the FX event queue rather than immediately.
            Platform.runLater(()->{
                ivScreenShot.setImage(new Image("/images/images/capturing_disable_image.png"));
            });
        }else {
            isScreenShotDisable=false;
        }

        setDouhnutChart();
        DouhnutChartButtonAnimate(true);

    }

    /**
     * Passing true builds a new transition that turns the chart a full 360 degrees every 0.8
     * seconds, without end. Passing false stops the most recent transition, if one was ever
     * created.
     */
    public void DouhnutChartButtonAnimate(boolean isLoading){
        if(isLoading){
            isDonutChartRotating=true;
            rotateTransition = new RotateTransition(Duration.seconds(0.8), chart);
            rotateTransition.setByAngle(360);
            rotateTransition.setCycleCount(RotateTransition.INDEFINITE);
            rotateTransition.play();
        }else {
            isDonutChartRotating=false;
            if (rotateTransition != null) {
                // Stopping a transition leaves the node at whatever angle it reached, so the
                // rotation is first reset to upright.
                chart.setRotate(0);
                rotateTransition.stop();
            }
        }

    }

    public void setScreenShotImage(Image image) {
        if (AppControllers.ScreeShotScreenController != null && !isScreenShotDisable) {
            Platform.runLater(() -> AppControllers.ScreeShotScreenController.ivScreenShot.setImage(image));
        }
    }

    public void setLastCapturedAt(String lastUpdatedAt) {
        if (AppControllers.ScreeShotScreenController != null && !isScreenShotDisable) {
            Platform.runLater(() -> AppControllers.ScreeShotScreenController.lbLastUpdatedAt.setText(lastUpdatedAt));
        }
    }

    public void setActivityProgress(double percentage) {
        Platform.runLater(() -> {
            // The null checks run inside the queued task, so they reflect the state at the moment
            // the task executes.
            if (AppControllers.ScreeShotScreenController != null && lbActivityPercentage != null) {
                // Negative input is displayed as "0%", but the raw value still goes to
                // updateChart, where -1 has its own handling.
                if (percentage < 0) {
                    lbActivityPercentage.setText("0%");
                } else {
                    // English symbols force a dot as the decimal separator in any locale; "#.##"
                    // keeps at most two decimals, so 45.678 becomes " 45.68%" with a leading
                    // space.
                    DecimalFormat DF2 = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                    lbActivityPercentage.setText(" " + DF2.format(percentage) + "%");
                }
                updateChart(percentage);
            }
        });
    }

    private void updateChart(double percentage) {
        // For -1 the slices are a fixed 15 (Activity) and 100 (Remaining); otherwise they are
        // percentage and 100 minus it, so 30 gives 30 and 70.
        PieChart.Data remainingBreakData = new PieChart.Data("Remaining Active", (percentage == -1) ? 100 : (100-percentage));
        PieChart.Data lapsedChartData = new PieChart.Data("Activity",(percentage == -1) ? 15 :percentage);
        chart.updateData(FXCollections.observableArrayList(lapsedChartData, remainingBreakData));
    }

    private void setDouhnutChart(){
        pieChartData = this.createData();
        chart = new DoughnutChart(pieChartData);

        // The inner circle is white with no visible stroke.
        chart.innerCircle.setFill(Color.valueOf("#ffffff"));
        chart.innerCircle.setStroke(Color.valueOf("#ffffff"));
        chart.innerCircle.setStrokeWidth(0);

        // A start angle of 90 with clockwise drawing begins the first slice at the top.
        chart.setStartAngle(90);
        chart.setRotate(0);
        chart.setClockwise(true);
        chart.setChartWidth(96);
        chart.setChartHeight(96);
        chart.setInnerCircleRadius(2.48);

        // Clearing first ensures the box holds only this chart, even if setDouhnutChart runs
        // again.
        Platform.runLater(()->{
            hBoxDougnutChart.getChildren().clear();
            hBoxDougnutChart.getChildren().add(chart);
        });
    }

    /**
     * The chart starts with a single zero-valued slice until the first setActivityProgress call
     * replaces the data.
     */
    private ObservableList<PieChart.Data> createData() {
        PieChart.Data taskActivityData = new PieChart.Data("Activity", 0);
        return FXCollections.observableArrayList(taskActivityData);
    }
}

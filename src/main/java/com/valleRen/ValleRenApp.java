package com.valleRen;

import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ThemeHandler;

import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Logger;

/**
 * The JavaFX application: a transparent, undecorated window showing the splash; StarterController does the rest.
 */
public class ValleRenApp extends Application {
    private static final Logger LGR = Logger.getLogger(ValleRenApp.class);

    @Override
    public void start(Stage stage) throws Exception {
        LGR.info("[STARTUP-TIMING] ValleRenApp.start() at +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms");
        AppData.primaryStage = stage;
        stage.initStyle(StageStyle.TRANSPARENT);
        // the tray hides the only window: the program must live on without it
        Platform.setImplicitExit(false);
        stage.setTitle("ValleRen");
        stage.getIcons().add(new Image(Objects.requireNonNull(
                ValleRenApp.class.getResourceAsStream("/images/login_Icons/ic_log_16x16.png"))));

        FXMLLoader loader = new FXMLLoader(ValleRenApp.class.getResource("/views/main_fxml/starter.fxml"),
                Localization.getInstance().getSelectedResourceBundle());
        Parent root = loader.load();
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        ThemeHandler.setLoginScreenTheme(scene);
        stage.setScene(scene);
        stage.show();
    }
}

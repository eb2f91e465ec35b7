/*
 * Builds and manages modal JFoenix popups that sit over the app's primary stage. Static factories
 * queue work on the FX thread: each loads an FXML view, fills its labels and icons, wraps the root
 * in a ValleRenPop, shows it and hands the instance or a controller back through a
 * CompletableFuture. The Node constructor creates the JFXAlert and styles it transparent. Once the
 * dialog is shown, listeners keep its window on the primary stage's bounds, always-on-top state,
 * iconified state and focus order. Shared state lives in ALL_POPUPS, AppData.activePopUp and
 * AppData.loadingPopUp: show registers a popup, and hide or close unregisters it and makes the
 * most recently added remaining popup active.
 */
package com.valleRen.metaData;

import com.jfoenix.controls.JFXAlert;
import com.valleRen.appUpdate.AppVersionHandler;
import com.valleRen.controllers.main_controllers.MainScreenController;
import com.valleRen.controllers.popup_controllers.TaskCompleteController;
import com.valleRen.localization.Localization;
import com.valleRen.models.ActivityModel;
import com.valleRen.os_level_utils.OS;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;

public class ValleRenPop {

    private static final Logger LGR = Logger.getLogger(ValleRenPop.class);
    /**
     * The JFoenix dialog this popup owns; only the Node constructor assigns it, and show, hide,
     * close and isShowing all go through it.
     */
    JFXAlert alert;
    /**
     * Popups in the order show registered them; the last entry is treated as topmost when the
     * active popup closes, and closeAll closes from the end.
     */
    public static final List<ValleRenPop> ALL_POPUPS = new ArrayList<>();
    /**
     * Assigned only by the Types constructor, on the instance that constructor returns.
     */
    Types popUpType;
    /**
     * Public so that a caller who receives the popup through a factory's future can attach its own
     * action to the confirm button.
     */
    public Button btnYes;
    /**
     * When true, both the primary stage and the dialog window are kept always-on-top while this
     * popup shows. It is read when the dialog is shown, by the sync listeners and when another
     * popup closes, so it should be set before show.
     */
    public boolean forceAlwaysOnTop = false;
    /**
     * One-shot callback run from updateActivePopUpOnClose; it is cleared before it runs, so the
     * second pass through that method (hide, then the alert's onHidden) does not fire it again.
     */
    private Runnable onClosed;
    /**
     * Set by preventWindowClose. It makes hideAlert clear the close-request handler and hide
     * without animation, and on Linux it makes the shown handler add a stage-level close filter.
     */
    private boolean windowCloseBlocked;
    /**
     * The Linux WINDOW_CLOSE_REQUEST filter added at shown time, kept so onHidden can remove
     * exactly that instance.
     */
    private EventHandler<WindowEvent> stageCloseBlocker;
    /**
     * The content root, searched for #ivClose or #btnClose before showing to decide whether window
     * closing must be blocked on Linux.
     */
    private Node contentNode;

    /**
     * The callback runs when the popup closes through hide or close, or when the alert reports
     * itself hidden.
     */
    public void setOnClosed(Runnable callback) {
        this.onClosed = callback;
    }

    /**
     * Consumes the alert's close request so window-level close gestures cannot dismiss the popup.
     * The Linux stage filter is added only in the shown handler, so this must run before show for
     * that filter to apply.
     */
    public void preventWindowClose(){
        this.windowCloseBlocked = true;
        this.alert.setOnCloseRequest(Event::consume);
    }

    /**
     * Same as the four-argument form with no cancel callback, so cancelling only hides the popup
     * and completes the future with null.
     */
    public static CompletableFuture<ValleRenPop> conformationPopUp(String titleKey, String msgBodyKey,Image icon) {
        return conformationPopUp(titleKey, msgBodyKey, icon, null);
    }

    /**
     * Header and body are set from the arguments as given, while both button captions go through
     * Localization.getValue. Nothing runs synchronously, so the method can be called from any
     * thread and the future is the only way to reach the popup.
     */
    public static CompletableFuture<ValleRenPop> conformationPopUp(String titleKey, String msgBodyKey,Image icon, Runnable onCancel) {
        CompletableFuture<ValleRenPop> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            FXMLLoader fxml = new FXMLLoader(ValleRenPop.class.getResource("/views/popups/conformation_popup.fxml"),Localization.getInstance().getSelectedResourceBundle());
            Parent root = null;
            try {
                root = fxml.load();
            } catch (IOException e) {
                // A load failure is rethrown inside the queued task, so in that case the future is
                // never completed.
                throw new RuntimeException(e);
            }
            // With no icon supplied, a built-in SVG is rendered at 24x24 in
            // ThemeHandler.THIRD_COLOR on a transparent background.
            if(icon==null){
                ((ImageView)root.lookup("#ivIcon")).
                        setImage(new SvgCreator("M8.74113 14.2728L15.6749 7.33895L14.9078 6.57176L8.74113 12.7384L5.65155 9.64881L4.88436 10.416L8.74113 14.2728ZM10.3041 19.7931C8.95496 19.7931 7.68652 19.5371 6.4988 19.0251C5.31109 18.5131 4.27793 17.8182 3.39934 16.9404C2.52076 16.0626 1.82522 15.0305 1.31271 13.8439C0.800199 12.6572 0.543945 11.3894 0.543945 10.0402C0.543945 8.69104 0.799956 7.4226 1.31198 6.23489C1.82401 5.04717 2.51892 4.01401 3.39668 3.13542C4.27444 2.25684 5.30662 1.5613 6.49322 1.04879C7.67983 0.536284 8.94771 0.280029 10.2969 0.280029C11.646 0.280029 12.9145 0.536039 14.1022 1.04806C15.2899 1.5601 16.3231 2.255 17.2017 3.13276C18.0802 4.01053 18.7758 5.04271 19.2883 6.2293C19.8008 7.41592 20.057 8.6838 20.057 10.0329C20.057 11.3821 19.801 12.6506 19.289 13.8383C18.777 15.026 18.0821 16.0591 17.2043 16.9377C16.3265 17.8163 15.2944 18.5119 14.1078 19.0244C12.9212 19.5369 11.6533 19.7931 10.3041 19.7931ZM10.3005 18.7091C12.7216 18.7091 14.7722 17.8689 16.4525 16.1886C18.1328 14.5083 18.973 12.4576 18.973 10.0366C18.973 7.61551 18.1328 5.56483 16.4525 3.88453C14.7722 2.20424 12.7216 1.36409 10.3005 1.36409C7.87943 1.36409 5.82874 2.20424 4.14845 3.88453C2.46815 5.56483 1.62801 7.61551 1.62801 10.0366C1.62801 12.4576 2.46815 14.5083 4.14845 16.1886C5.82874 17.8689 7.87943 18.7091 10.3005 18.7091Z",
                                Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT,
                                24, 24, FillRule.NON_ZERO)
                                .getImage()
                );
            }else {
                ((ImageView)root.lookup("#ivIcon")).setImage(icon);
            }

            // The FXML uses the id "bntNo" for the cancel button; the lookup must match it exactly
            // or btnNo is null.
            Button btnNo = (Button)root.lookup("#bntNo");
            Button btnYes = (Button)root.lookup("#btnYes");
            ((Label)root.lookup("#msgHeader")).setText(titleKey);
            ((Label)root.lookup("#msgBody")).setText(msgBodyKey);
            btnNo.setText(Localization.getValue("No, cancel"));
            btnYes.setText(Localization.getValue("Yes, confirm"));
            // Mirrors the whole popup for right-to-left locales before it is wrapped and shown.
            root.setNodeOrientation(Localization.getOrientation());
            ValleRenPop pop = new ValleRenPop(root,false);


            // Stored on the instance so the caller receiving it from the future can reach the
            // confirm button.
            pop.btnYes = btnYes;
            HBox closeBox = (HBox)root.lookup("#ivClose");
            // The close box hides the popup, then runs onCancel if one was given, then completes
            // the future with null.
            setupCloseButton(closeBox, () -> {
                pop.hide();
                if (onCancel != null) {
                    onCancel.run();
                }
                future.complete(null);
            });
            // With a cancel callback the No button uses an action handler, which fires for
            // keyboard activation as well as clicks; without one only mouse clicks are handled.
            if (onCancel != null) {
                btnNo.setOnAction(event -> {
                    pop.hide();
                    onCancel.run();
                    future.complete(null);
                });
            } 
            else {
                btnNo.setOnMouseClicked(event -> {
                    pop.hide();
                    future.complete(null);
                });
            }

            // The Yes handler does not hide the popup; whoever holds the returned instance is
            // expected to hide or close it.
            pop.btnYes.setOnAction(event -> {
                future.complete(pop);
            });
            // The future is completed with the popup as soon as it is built and before it is
            // visible, so callers get the instance right away and can add their own logic.
            future.complete(pop);
            AppData.activePopUp = pop;
            // show sets AppData.activePopUp again and registers the popup in ALL_POPUPS.
            pop.show();
        });

        return future;
    }

    /**
     * The controller is configured with the given activity, and the future completes with that
     * controller only when Yes is pressed and its validation passes. If validation fails the popup
     * stays open and the future stays pending.
     */
    public static CompletableFuture<TaskCompleteController> taskCompletePopUp(ActivityModel item) {
        CompletableFuture<TaskCompleteController> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            FXMLLoader fxml = new FXMLLoader(ValleRenPop.class.getResource("/views/popups/task_complete_popup.fxml"),Localization.getInstance().getSelectedResourceBundle());
            Parent root = null;
            try {
                root = fxml.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The controller exists only after load, so it is fetched here and not before.
            TaskCompleteController controller = fxml.getController();
            controller.setCompletionConfig(item);
            ValleRenPop pop = new ValleRenPop(root,false);

            controller.btnYes.setOnAction(event -> {
                // The popup is hidden before the future completes, so code chained on the future
                // runs with the dialog already closing.
                if(controller.validate()){
                    pop.hide();
                    future.complete(controller);
                }
            });
            AppData.activePopUp = pop;
            pop.show();
        });

        return future;
    }

    /**
     * A value of -1 leaves the loading popup open until closeLoadingPopUP is called. Any other
     * value schedules a java.util.Timer task; for example, 3000 closes it about three seconds
     * after it appears, if it is still showing.
     */
    public static void showLoading(long closeAfterMiliSec) {

        Platform.runLater(()->{
            // Unlike the other factories, the loading view is loaded without a localization
            // bundle.
            FXMLLoader fxml = new FXMLLoader(ValleRenPop.class.getResource("/views/popups/loading.fxml"));
            Parent root = null;
            try {
                root = fxml.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ValleRenPop pop = new ValleRenPop(root,false);
            // Only one loading popup is tracked; a second call replaces the reference, and the
            // earlier popup is no longer reachable through AppData.loadingPopUp.
            AppData.loadingPopUp = pop;
            pop.show();
            System.out.println("Popup is showing");
            if(closeAfterMiliSec != -1){
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        System.out.println("Close Pop run");
                        // The Timer task runs on the timer's own thread. The check skips the close
                        // when closeLoadingPopUP already nulled the field, and the close itself is
                        // handed back to the FX thread.
                        if(AppData.loadingPopUp != null && AppData.loadingPopUp.isShowing()){
                            ValleRenPop.closeLoadingPopUP();
                        }
                    }
                }, closeAfterMiliSec);
            }
        });
    }

    /**
     * Queued on the FX thread. It does nothing when no loading popup is recorded, and it clears
     * the field after closing so repeated calls are no-ops.
     */
    public static void closeLoadingPopUP(){
        Platform.runLater(()-> {
            if (AppData.loadingPopUp != null) {
                AppData.loadingPopUp.close();
                AppData.loadingPopUp = null;
            }
        });
    }

    /**
     * A single-button notice. Title, body and button text are localization keys resolved here. The
     * close box and the No button are hidden, so the only control left is btnYes, whose action the
     * caller sets through the returned popup.
     */
    public static CompletableFuture<ValleRenPop> missingDependenciesPopup(String title, String msgBody, Image icon, String btnText) {
        CompletableFuture<ValleRenPop> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            FXMLLoader fxml = new FXMLLoader(ValleRenPop.class.getResource("/views/popups/missing_dependencies_popup.fxml"),Localization.getInstance().getSelectedResourceBundle());
            Parent root = null;
            try {
                root = fxml.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // All three distribution icons load inside one try, so any failure aborts the whole
            // task and the future is never completed.
            try {
                ((ImageView)root.lookup("#ivIconDebian")).setImage(SvgLoader.loadSvgAsImage("images/svg/Ubuntu.svg",18,18));
                ((ImageView)root.lookup("#ivIconFedora")).setImage(SvgLoader.loadSvgAsImage("images/svg/Fedora.svg",18,18));
                ((ImageView)root.lookup("#ivIconArch")).setImage(SvgLoader.loadSvgAsImage("images/svg/Arch Linux.svg",18,18));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }  

            if(icon==null){
                ((ImageView)root.lookup("#ivIcon")).
                        setImage(new SvgCreator("M8.74113 14.2728L15.6749 7.33895L14.9078 6.57176L8.74113 12.7384L5.65155 9.64881L4.88436 10.416L8.74113 14.2728ZM10.3041 19.7931C8.95496 19.7931 7.68652 19.5371 6.4988 19.0251C5.31109 18.5131 4.27793 17.8182 3.39934 16.9404C2.52076 16.0626 1.82522 15.0305 1.31271 13.8439C0.800199 12.6572 0.543945 11.3894 0.543945 10.0402C0.543945 8.69104 0.799956 7.4226 1.31198 6.23489C1.82401 5.04717 2.51892 4.01401 3.39668 3.13542C4.27444 2.25684 5.30662 1.5613 6.49322 1.04879C7.67983 0.536284 8.94771 0.280029 10.2969 0.280029C11.646 0.280029 12.9145 0.536039 14.1022 1.04806C15.2899 1.5601 16.3231 2.255 17.2017 3.13276C18.0802 4.01053 18.7758 5.04271 19.2883 6.2293C19.8008 7.41592 20.057 8.6838 20.057 10.0329C20.057 11.3821 19.801 12.6506 19.289 13.8383C18.777 15.026 18.0821 16.0591 17.2043 16.9377C16.3265 17.8163 15.2944 18.5119 14.1078 19.0244C12.9212 19.5369 11.6533 19.7931 10.3041 19.7931ZM10.3005 18.7091C12.7216 18.7091 14.7722 17.8689 16.4525 16.1886C18.1328 14.5083 18.973 12.4576 18.973 10.0366C18.973 7.61551 18.1328 5.56483 16.4525 3.88453C14.7722 2.20424 12.7216 1.36409 10.3005 1.36409C7.87943 1.36409 5.82874 2.20424 4.14845 3.88453C2.46815 5.56483 1.62801 7.61551 1.62801 10.0366C1.62801 12.4576 2.46815 14.5083 4.14845 16.1886C5.82874 17.8689 7.87943 18.7091 10.3005 18.7091Z",
                                Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT,
                                24, 24, FillRule.NON_ZERO)
                                .getImage()
                );
            }else {
                ((ImageView)root.lookup("#ivIcon")).setImage(icon);
            }
            ((Label)root.lookup("#msgHeader")).setText(Localization.getValue(title));
            ((Label)root.lookup("#msgBody")).setText(Localization.getValue(msgBody));
            ValleRenPop pop = new ValleRenPop(root,false);
            pop.btnYes = (Button)root.lookup("#btnYes");
            pop.btnYes.setText(Localization.getValue(btnText));
            root.setNodeOrientation(Localization.getOrientation());
            HBox ivClose = (HBox) root.lookup("#ivClose");
            // The close box is wired and then hidden. Because no visible close control remains,
            // show on Linux will also block window closing for this popup.
            setupCloseButton(ivClose, pop::hide);
            if (ivClose != null) {
                ivClose.setVisible(false);
            }
            Button btnNo = (Button) root.lookup("#bntNo");
            if (btnNo != null) {
                btnNo.setVisible(false);
                // Making the button unmanaged as well as invisible removes it from layout, so it
                // leaves no empty gap next to the remaining button.
                btnNo.setManaged(false);
                Parent btnNoParent = btnNo.getParent();
                if (btnNoParent instanceof HBox actionRow) {
                    actionRow.setAlignment(Pos.CENTER);
                    actionRow.setStyle("-fx-padding: 4px 24px 24px 24px; -fx-alignment: center;");
                    // Button extends Region, so the check below has to exclude buttons or btnYes
                    // would be hidden along with the spacers.
                    for (Node child : actionRow.getChildren()) {
                        // Hide spacer regions so the single remaining button is centered.
                        if (child instanceof Region && !(child instanceof Button)) {
                            child.setVisible(false);
                            child.setManaged(false);
                        }
                    }
                }
            }
            AppData.activePopUp = pop;
            // As with the confirmation popup, the future completes before show, so the caller can
            // set btnYes's action right away.
            future.complete(pop);
            pop.show();
        });
        return future;
    }

    /**
     * Same single-button layout as missingDependenciesPopup, built on the confirmation view and
     * without the distribution icons; title, body and button text are localization keys.
     */
    public static CompletableFuture<ValleRenPop> conformationPopUpWithSingleButton(String title, String msgBody, Image icon, String btnText) {
        CompletableFuture<ValleRenPop> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            FXMLLoader fxml = new FXMLLoader(ValleRenPop.class.getResource("/views/popups/conformation_popup.fxml"), Localization.getInstance().getSelectedResourceBundle());
            Parent root = null;
            try {
                root = fxml.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (icon == null) {
                ((ImageView) root.lookup("#ivIcon")).
                        setImage(new SvgCreator("M8.74113 14.2728L15.6749 7.33895L14.9078 6.57176L8.74113 12.7384L5.65155 9.64881L4.88436 10.416L8.74113 14.2728ZM10.3041 19.7931C8.95496 19.7931 7.68652 19.5371 6.4988 19.0251C5.31109 18.5131 4.27793 17.8182 3.39934 16.9404C2.52076 16.0626 1.82522 15.0305 1.31271 13.8439C0.800199 12.6572 0.543945 11.3894 0.543945 10.0402C0.543945 8.69104 0.799956 7.4226 1.31198 6.23489C1.82401 5.04717 2.51892 4.01401 3.39668 3.13542C4.27444 2.25684 5.30662 1.5613 6.49322 1.04879C7.67983 0.536284 8.94771 0.280029 10.2969 0.280029C11.646 0.280029 12.9145 0.536039 14.1022 1.04806C15.2899 1.5601 16.3231 2.255 17.2017 3.13276C18.0802 4.01053 18.7758 5.04271 19.2883 6.2293C19.8008 7.41592 20.057 8.6838 20.057 10.0329C20.057 11.3821 19.801 12.6506 19.289 13.8383C18.777 15.026 18.0821 16.0591 17.2043 16.9377C16.3265 17.8163 15.2944 18.5119 14.1078 19.0244C12.9212 19.5369 11.6533 19.7931 10.3041 19.7931ZM10.3005 18.7091C12.7216 18.7091 14.7722 17.8689 16.4525 16.1886C18.1328 14.5083 18.973 12.4576 18.973 10.0366C18.973 7.61551 18.1328 5.56483 16.4525 3.88453C14.7722 2.20424 12.7216 1.36409 10.3005 1.36409C7.87943 1.36409 5.82874 2.20424 4.14845 3.88453C2.46815 5.56483 1.62801 7.61551 1.62801 10.0366C1.62801 12.4576 2.46815 14.5083 4.14845 16.1886C5.82874 17.8689 7.87943 18.7091 10.3005 18.7091Z",
                                Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT,
                                24, 24, FillRule.NON_ZERO)
                                .getImage()
                );
            } else {
                ((ImageView) root.lookup("#ivIcon")).setImage(icon);
            }
            ((Label) root.lookup("#msgHeader")).setText(Localization.getValue(title));
            ((Label) root.lookup("#msgBody")).setText(Localization.getValue(msgBody));
            ValleRenPop pop = new ValleRenPop(root, false);
            pop.btnYes = (Button) root.lookup("#btnYes");
            pop.btnYes.setText(Localization.getValue(btnText));
            root.setNodeOrientation(Localization.getOrientation());
            HBox ivClose = (HBox) root.lookup("#ivClose");
            // Wired for consistency with the other popups, then hidden below, which leaves btnYes
            // as the only way out.
            setupCloseButton(ivClose, pop::hide);
            if (ivClose != null) {
                ivClose.setVisible(false);
            }
            Button btnNo = (Button) root.lookup("#bntNo");
            if (btnNo != null) {
                btnNo.setVisible(false);
                btnNo.setManaged(false);
                Parent btnNoParent = btnNo.getParent();
                if (btnNoParent instanceof HBox actionRow) {
                    actionRow.setAlignment(Pos.CENTER);
                    actionRow.setStyle("-fx-padding: 4px 24px 24px 24px; -fx-alignment: center;");
                    for (Node child : actionRow.getChildren()) {
                        if (child instanceof Region && !(child instanceof Button)) {
                            child.setVisible(false);
                            child.setManaged(false);
                        }
                    }
                }
            }
            AppData.activePopUp = pop;
            future.complete(pop);
            pop.show();
        });
        return future;
    }


    /**
     * Delegates to the alert, so it needs an instance built by the Node constructor.
     */
    public boolean isShowing(){
        return alert.isShowing();
    }

    /**
     * Selects which buttons the info popup keeps and what its OK button does in the Types
     * constructor.
     */
    public enum Types{
        INFO,
        INFO_WITH_OK,
        USER_BLOCK_WITH_LOGOUT,
        RE_CONNECT_INTERNET
    }
    /**
     * The instance this constructor returns only records the type. The dialog the user sees is a
     * separate ValleRenPop created from the FXML root inside the queued task. svgPath is SVG path
     * data handed to SvgCreator, not a file path.
     */
    public ValleRenPop(Types type,String title,String msgBody,String svgPath){
        popUpType = type;
        Platform.runLater(()->{
            FXMLLoader fxml = new FXMLLoader(getClass().getResource("/views/popups/info_popup.fxml"),Localization.getInstance().getSelectedResourceBundle());
            Parent root = null;
            try {
                root = fxml.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            root.setNodeOrientation(Localization.getOrientation());
            // With no path given, a built-in info glyph is drawn in ThemeHandler.THIRD_COLOR at
            // 24x24.
            if(svgPath==null){
                ((ImageView)root.lookup("#ivIcon")).
                        setImage(new SvgCreator("M7.01727 11.8375H8.20261V7.29356H7.01727V11.8375ZM7.60994 5.94102C7.79079 5.94102 7.94238 5.87986 8.06471 5.75753C8.18705 5.63519 8.24821 5.4836 8.24821 5.30275C8.24821 5.12192 8.18705 4.97033 8.06471 4.84798C7.94238 4.72565 7.79079 4.66448 7.60994 4.66448C7.42909 4.66448 7.2775 4.72565 7.15517 4.84798C7.03284 4.97033 6.97167 5.12192 6.97167 5.30275C6.97167 5.4836 7.03284 5.63519 7.15517 5.75753C7.2775 5.87986 7.42909 5.94102 7.60994 5.94102ZM7.61127 15.5912C6.57292 15.5912 5.59693 15.3942 4.68329 15.0001C3.76964 14.606 2.97489 14.0712 2.29905 13.3957C1.6232 12.7201 1.08815 11.9257 0.693907 11.0125C0.299662 10.0993 0.102539 9.12348 0.102539 8.08514C0.102539 7.0468 0.299576 6.07081 0.69365 5.15717C1.08772 4.24352 1.62253 3.44877 2.29807 2.77293C2.97361 2.09708 3.76801 1.56203 4.68126 1.16778C5.59449 0.773539 6.57028 0.576416 7.60862 0.576416C8.64696 0.576416 9.62295 0.773454 10.5366 1.16753C11.4502 1.5616 12.245 2.09641 12.9208 2.77194C13.5967 3.44749 14.1317 4.24189 14.526 5.15513C14.9202 6.06837 15.1173 7.04415 15.1173 8.0825C15.1173 9.12084 14.9203 10.0968 14.5262 11.0105C14.1322 11.9241 13.5974 12.7189 12.9218 13.3947C12.2463 14.0706 11.4519 14.6056 10.5386 14.9999C9.62539 15.3941 8.64961 15.5912 7.61127 15.5912ZM7.60994 14.4059C9.37484 14.4059 10.8697 13.7934 12.0946 12.5685C13.3195 11.3436 13.932 9.84872 13.932 8.08382C13.932 6.31892 13.3195 4.82402 12.0946 3.59912C10.8697 2.37423 9.37484 1.76178 7.60994 1.76178C5.84504 1.76178 4.35014 2.37423 3.12524 3.59912C1.90035 4.82402 1.2879 6.31892 1.2879 8.08382C1.2879 9.84872 1.90035 11.3436 3.12524 12.5685C4.35014 13.7934 5.84504 14.4059 7.60994 14.4059Z",
                                Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT,
                                24, 24, FillRule.NON_ZERO)
                                .getImage()
                );
            }else {
                ((ImageView)root.lookup("#ivIcon")).setImage(new SvgCreator(
                        svgPath,
                        Color.valueOf(ThemeHandler.THIRD_COLOR), Color.TRANSPARENT,
                        24, 24, FillRule.NON_ZERO)
                        .getImage());
            }

            VBox vBoxOkay = (VBox)root.lookup("#centerVBox");
            Button buttonOkay = (Button)root.lookup("#btnOk");

            // Only types outside the three listed lose the OK box. In the shown enum that is INFO
            // alone, so INFO has no OK button and can be closed only by its close box.
            if(!(type==Types.INFO_WITH_OK || type==Types.USER_BLOCK_WITH_LOGOUT || type==Types.RE_CONNECT_INTERNET)){
                Node okBox = root.lookup("#BxOkyBtn");

                // The OK box is removed from whatever Pane actually contains it; the centerVBox
                // lookup is used only when that parent is not a Pane.
                if (okBox != null && okBox.getParent() instanceof Pane parentPane) {
                    parentPane.getChildren().remove(okBox);
                } else if(vBoxOkay!=null) {
                    vBoxOkay.getChildren().remove((VBox)root.lookup("#BxOkyBtn"));

                }


            }
            ((Label)root.lookup("#msgHeader")).setText(title);
            ((Label)root.lookup("#msgBody")).setText(msgBody);

            // Wrapping the root applies the shared styling and window sync, and adds the Linux
            // close blocking at show time.
            ValleRenPop pop = new ValleRenPop(root,false);
            LGR.info("[POPUP DISPLAY REQUEST] Attempting to show popup - Title: '" + title + "', Type: '" + type + "'");

            // INFO_WITH_OK only hides; the close box below does the same.
            if(type==Types.INFO_WITH_OK){
                buttonOkay.setOnMouseClicked(event -> {
                    pop.hide();
                });
            }
            HBox closeBox = (HBox)root.lookup("#ivClose");
            setupCloseButton(closeBox, pop::hide);

            // The OK button hides the popup and then signs out through MainScreenController. The
            // close box is hidden, so OK is the only exit, and on Linux show will also block
            // window closing.
            if(type ==Types.USER_BLOCK_WITH_LOGOUT) {
                buttonOkay.setOnMouseClicked(event -> {
                    pop.hide();
                    MainScreenController.lblSignOutMouseClicked(false);
                });
                ((HBox) root.lookup("#ivClose")).setVisible(false);
            }

            // OK hides the popup and then starts an update check; like the logout type, this popup
            // has no visible close box.
            if(type ==Types.RE_CONNECT_INTERNET) {
                buttonOkay.setOnMouseClicked(event -> {
                    pop.hide();
                    AppVersionHandler.checkUpdateAvailable();
                });
                ((HBox) root.lookup("#ivClose")).setVisible(false);
            }

            pop.show();
        });
    }

    /**
     * Creates an application-modal JFXAlert owned by the primary stage. Clicking the dimmed
     * overlay does not dismiss it. Everything that needs a real window is deferred to the shown
     * handler.
     */
    public ValleRenPop(Node node,boolean autoClose){
        this.contentNode = node;
        alert = new JFXAlert((Stage)AppData.primaryStage);
        alert.setOverlayClose(false);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setContent(node);
        // Load main.css first, then the theme-specific stylesheet if it exists.
        try {
            // main.css always comes first. The theme sheet is named after ThemeHandler.THEME_NAME,
            // or is theme-two.css when that name is null or empty, and it is added only if the
            // resource exists.
            alert.getDialogPane().getStylesheets().add(ValleRenPop.class.getResource("/css_themes/main.css").toExternalForm());
            String themeCssPath = (com.valleRen.metaData.ThemeHandler.THEME_NAME != null && !com.valleRen.metaData.ThemeHandler.THEME_NAME.isEmpty())
                    ? "/css_themes/" + com.valleRen.metaData.ThemeHandler.THEME_NAME + ".css" 
                    : "/css_themes/theme-two.css";
            URL themeRes = ValleRenPop.class.getResource(themeCssPath);
            if (themeRes != null) {
                alert.getDialogPane().getStylesheets().add(themeRes.toExternalForm());
            }
        } catch (Exception e) {
            // Stylesheets are optional; inline styles still apply.
        }
        // The dialog pane itself paints nothing, so only the overlay styled by
        // updateOverlayGeometry and the content are visible.
        alert.getDialogPane().setStyle("-fx-background-color: transparent !important; -fx-background-insets: 0 !important; -fx-padding: 0 !important;");
        // Run once before showing; the shown handler runs it again on a later pulse. Each lookup
        // it makes is null-checked, so missing overlay or container nodes are skipped.
        applyOverlayAndTransparency(node);
        bringCloseButtonToFront(node);
        // Lets the user drag the whole app by the dialog pane; setupPopupDrag returns immediately
        // on Linux.
        setupPopupDrag(alert.getDialogPane());
        alert.setOnShown(e -> {
            // The dialog window exists only once shown, so the transparent fill, the dialogStage
            // reference and the stage sync listeners are set up here and not in the constructor.
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            if (stage != null) {
                if (stage.getScene() != null) {
                    stage.getScene().setFill(javafx.scene.paint.Color.TRANSPARENT);
                }
                dialogStage = stage;
                setupStageSync();
                bringCloseButtonToFront(node);
                // On Linux, a popup marked by preventWindowClose also gets a stage-level filter
                // that swallows window close requests; onHidden removes it.
                if (OS.isLinux() && windowCloseBlocked) {
                    stageCloseBlocker = Event::consume;
                    stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, stageCloseBlocker);
                }
                // If this popup forces it, or the primary stage is already always-on-top, both
                // windows become always-on-top so the dialog cannot fall behind the app.
                if (forceAlwaysOnTop || (AppData.primaryStage != null && AppData.primaryStage.isAlwaysOnTop())) {
                    stage.setAlwaysOnTop(true);
                    if (AppData.primaryStage != null) {
                        AppData.primaryStage.setAlwaysOnTop(true);
                    }
                }
                // Deferred to a later pulse so the new window has its final bounds before it is
                // snapped to the primary stage and raised. Linux simply raises and focuses.
                // Otherwise an unforced popup is raised once, and a forced one keeps both windows
                // on top.
                Platform.runLater(() -> {
                    syncToPrimaryStage();
                    // Re-apply transparency once the dialog is shown
                    applyOverlayAndTransparency(node);
                    if (OS.isLinux()) {
                        stage.toFront();
                        stage.requestFocus();
                    } else if (!forceAlwaysOnTop
                            && (AppData.primaryStage == null || !AppData.primaryStage.isAlwaysOnTop())) {
                        // The dialog is made always-on-top only around the raise and then restored
                        // to its earlier state, so it ends up above the primary stage without
                        // staying above other windows.
                        boolean wasAlwaysOnTop = stage.isAlwaysOnTop();
                        if (!wasAlwaysOnTop) {
                            stage.setAlwaysOnTop(true);
                        }
                        if (AppData.primaryStage != null) {
                            AppData.primaryStage.toFront();
                        }
                        stage.toFront();
                        stage.requestFocus();
                        if (!wasAlwaysOnTop) {
                            stage.setAlwaysOnTop(false);
                        }
                    } else {
                        if (AppData.primaryStage != null) {
                            AppData.primaryStage.setAlwaysOnTop(true);
                            AppData.primaryStage.toFront();
                        }
                        stage.setAlwaysOnTop(true);
                        stage.toFront();
                        stage.requestFocus();
                    }
                });
            }
            javafx.scene.Scene scene = alert.getDialogPane().getScene();
            if (scene != null) {
                // A scene-level filter consumes Escape before the dialog sees it, so Escape cannot
                // dismiss any popup.
                scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, keyEvent -> {
                    if (keyEvent.getCode() == KeyCode.ESCAPE) {
                        keyEvent.consume();
                    }
                });
            }
        });
        // The stage filter is removed first, then the close bookkeeping runs. When hide or close
        // started the hiding, the bookkeeping runs a second time; onClosed has already been
        // cleared, so the callback does not fire twice.
        alert.setOnHidden(e -> {
            if (dialogStage != null && stageCloseBlocker != null) {
                dialogStage.removeEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, stageCloseBlocker);
                stageCloseBlocker = null;
            }
            updateActivePopUpOnClose();
        });
    }

    /**
     * The dialog's window, known only after it is shown; the sync listeners and the drag handlers
     * move it together with the primary stage.
     */
    private Stage dialogStage;
    /**
     * Each listener is kept in a field so cleanupStageSync can remove exactly that instance from
     * the primary stage; otherwise every closed popup would leave listeners behind.
     */
    private javafx.beans.value.ChangeListener<Number> xSyncListener;
    private javafx.beans.value.ChangeListener<Number> ySyncListener;
    private javafx.beans.value.ChangeListener<Number> wSyncListener;
    private javafx.beans.value.ChangeListener<Number> hSyncListener;
    private javafx.beans.value.ChangeListener<javafx.geometry.Bounds> rootBoundsListener;
    private javafx.beans.value.ChangeListener<javafx.scene.Parent> rootChangeListener;
    private javafx.beans.value.ChangeListener<javafx.scene.Scene> sceneChangeListener;
    private javafx.beans.value.ChangeListener<Boolean> alwaysOnTopSyncListener;
    private javafx.beans.value.ChangeListener<Boolean> iconifiedSyncListener;
    private javafx.beans.value.ChangeListener<Boolean> dialogFocusedListener;
    private javafx.beans.value.ChangeListener<Boolean> primaryFocusedListener;

    /**
     * Returns early if the dialog has no window yet or there is no primary stage. Earlier
     * listeners are removed before new ones are added, so calling it again does not stack
     * duplicates. Linux returns before the focus-ordering listeners are added.
     */
    private void setupStageSync() {
        if (alert == null || alert.getDialogPane() == null || alert.getDialogPane().getScene() == null) return;
        javafx.stage.Window win = alert.getDialogPane().getScene().getWindow();
        if (win instanceof Stage dlgStage) {
            this.dialogStage = dlgStage;
            if (AppData.primaryStage == null) return;

            // Clean up any previous listeners before attaching new ones
            cleanupStageSync();

            syncToPrimaryStage();

            // Position is not mirrored while AppFunctions.isWindowDragging is set, because the
            // drag handlers move both windows themselves and the mirrored moves would conflict
            // with them.
            xSyncListener = (obs, oldVal, newVal) -> {
                if (this.dialogStage != null && !AppFunctions.isWindowDragging) {
                    this.dialogStage.setX(newVal.doubleValue());
                }
            };
            ySyncListener = (obs, oldVal, newVal) -> {
                if (this.dialogStage != null && !AppFunctions.isWindowDragging) {
                    this.dialogStage.setY(newVal.doubleValue());
                }
            };
            wSyncListener = (obs, oldVal, newVal) -> {
                // A size change also recomputes the overlay insets on the next pulse, because the
                // card's position inside the scene depends on the window size.
                if (this.dialogStage != null) { this.dialogStage.setWidth(newVal.doubleValue()); Platform.runLater(this::updateOverlayGeometry); }
            };
            hSyncListener = (obs, oldVal, newVal) -> {
                if (this.dialogStage != null) { this.dialogStage.setHeight(newVal.doubleValue()); Platform.runLater(this::updateOverlayGeometry); }
            };

            AppData.primaryStage.xProperty().addListener(xSyncListener);
            AppData.primaryStage.yProperty().addListener(ySyncListener);
            AppData.primaryStage.widthProperty().addListener(wSyncListener);
            AppData.primaryStage.heightProperty().addListener(hSyncListener);

            attachRootBoundsListener();

            // When the primary stage gets a new scene, the root listeners must move to that scene
            // and the dialog is resynced.
            sceneChangeListener = (obs, oldSc, newSc) -> {
                attachRootBoundsListener();
                Platform.runLater(this::syncToPrimaryStage);
            };
            AppData.primaryStage.sceneProperty().addListener(sceneChangeListener);

            // If this popup forces always-on-top and the primary stage loses that state while the
            // popup is showing, the state is put back on the next pulse. In every other case the
            // dialog simply copies the primary stage's value.
            alwaysOnTopSyncListener = (obs, oldVal, newVal) -> {
                if (forceAlwaysOnTop && !newVal && isShowing()) {
                    Platform.runLater(() -> {
                        if (AppData.primaryStage != null && isShowing()) {
                            AppData.primaryStage.setAlwaysOnTop(true);
                        }
                    });
                } else if (this.dialogStage != null) {
                    this.dialogStage.setAlwaysOnTop(newVal);
                }
            };
            AppData.primaryStage.alwaysOnTopProperty().addListener(alwaysOnTopSyncListener);
            
            // Minimizing the app minimizes the dialog too; on restore, the bounds are resynced on
            // the next pulse because the window may have moved while iconified.
            iconifiedSyncListener = (obs, oldVal, isIconified) -> {
                if (this.dialogStage != null) {
                     if (isIconified) {
                         this.dialogStage.setIconified(true);
                     } else {
                         this.dialogStage.setIconified(false);
                         Platform.runLater(this::syncToPrimaryStage);
                     }
                }
            };
            AppData.primaryStage.iconifiedProperty().addListener(iconifiedSyncListener);
            // On Linux the only focus handling is for forced popups: whenever the primary stage
            // gains focus, the dialog is raised and focused again.
            if (OS.isLinux()) {
                if (forceAlwaysOnTop) {
                    primaryFocusedListener = (obs, oldVal, isFocused) -> {
                        if (isFocused) {
                            Platform.runLater(() -> {
                                if (dialogStage != null && dialogStage.isShowing() && isShowing()) {
                                    dialogStage.toFront();
                                    dialogStage.requestFocus();
                                }
                            });
                        }
                    };
                    AppData.primaryStage.focusedProperty().addListener(primaryFocusedListener);
                }
                return;
            }
            
            // Whichever window gains focus, the primary stage is raised first and the dialog
            // second, so the dialog always ends up directly above the app.
            dialogFocusedListener = (obs, oldVal, isFocused) -> {
                if (isFocused && AppData.primaryStage != null) {
                    if ((forceAlwaysOnTop || AppData.primaryStage.isAlwaysOnTop())) {
                        if (!AppData.primaryStage.isAlwaysOnTop()) {
                            AppData.primaryStage.setAlwaysOnTop(true);
                        }
                        if (dialogStage != null && !dialogStage.isAlwaysOnTop()) {
                            dialogStage.setAlwaysOnTop(true);
                        }
                    }
                    AppData.primaryStage.toFront();
                    if(dialogStage != null) dialogStage.toFront();
                }
            };
            dialogStage.focusedProperty().addListener(dialogFocusedListener);

            primaryFocusedListener = (obs, oldVal, isFocused) -> {
                if (isFocused && dialogStage != null) {
                    if (forceAlwaysOnTop || AppData.primaryStage.isAlwaysOnTop()) {
                        if (!AppData.primaryStage.isAlwaysOnTop()) {
                            AppData.primaryStage.setAlwaysOnTop(true);
                        }
                        dialogStage.setAlwaysOnTop(true);
                    }
                    AppData.primaryStage.toFront();
                    dialogStage.toFront();
                }
            };
            AppData.primaryStage.focusedProperty().addListener(primaryFocusedListener);
        }
    }

    /**
     * Watches the primary scene root's layout bounds so the overlay insets follow layout changes,
     * and moves that bounds listener whenever the scene's root is swapped. Any previous
     * root-change listener on the current scene is removed first; a new bounds listener is created
     * on each call.
     */
    private void attachRootBoundsListener() {
        if (AppData.primaryStage == null || AppData.primaryStage.getScene() == null) return;
        javafx.scene.Scene sc = AppData.primaryStage.getScene();
        if (rootChangeListener != null) {
            sc.rootProperty().removeListener(rootChangeListener);
        }
        rootBoundsListener = (obs, oldVal, newVal) -> Platform.runLater(this::updateOverlayGeometry);
        javafx.scene.Parent r = sc.getRoot();
        if (r != null) r.layoutBoundsProperty().addListener(rootBoundsListener);
        rootChangeListener = (obs, oldRoot, newRoot) -> {
            if (oldRoot != null && rootBoundsListener != null) oldRoot.layoutBoundsProperty().removeListener(rootBoundsListener);
            if (newRoot != null && rootBoundsListener != null) newRoot.layoutBoundsProperty().addListener(rootBoundsListener);
            Platform.runLater(this::updateOverlayGeometry);
        };
        sc.rootProperty().addListener(rootChangeListener);
    }

    /**
     * Removes every listener field that is set. The fields are not cleared, so a second call only
     * asks the properties to remove listeners they no longer hold, which has no effect.
     */
    private void cleanupStageSync() {
        if (AppData.primaryStage != null) {
            if (xSyncListener != null) AppData.primaryStage.xProperty().removeListener(xSyncListener);
            if (ySyncListener != null) AppData.primaryStage.yProperty().removeListener(ySyncListener);
            if (wSyncListener != null) AppData.primaryStage.widthProperty().removeListener(wSyncListener);
            if (hSyncListener != null) AppData.primaryStage.heightProperty().removeListener(hSyncListener);
            if (sceneChangeListener != null) AppData.primaryStage.sceneProperty().removeListener(sceneChangeListener);
            if (alwaysOnTopSyncListener != null) AppData.primaryStage.alwaysOnTopProperty().removeListener(alwaysOnTopSyncListener);
            if (iconifiedSyncListener != null) AppData.primaryStage.iconifiedProperty().removeListener(iconifiedSyncListener);
            if (primaryFocusedListener != null) AppData.primaryStage.focusedProperty().removeListener(primaryFocusedListener);
            if (AppData.primaryStage.getScene() != null) {
                if (rootChangeListener != null) AppData.primaryStage.getScene().rootProperty().removeListener(rootChangeListener);
                if (AppData.primaryStage.getScene().getRoot() != null && rootBoundsListener != null) {
                    AppData.primaryStage.getScene().getRoot().layoutBoundsProperty().removeListener(rootBoundsListener);
                }
            }
        }
        if (dialogStage != null && dialogFocusedListener != null) {
            dialogStage.focusedProperty().removeListener(dialogFocusedListener);
        }
    }

    /** Returns true when the primary stage is large enough to count as a large (non-compact) window. */
    public static boolean isLargeScreen() {
        // Clearly small windows are decided first and clearly large ones next. For example,
        // 1100x900 gives false because the width is at most 1150, and 1280x800 gives true. A size
        // between those, such as 1180x760, or a window with zero width or height, is decided by
        // the shadow padding: below 25 means not large. With no primary stage the answer is false.
        if (AppData.primaryStage != null) {
            double w = AppData.primaryStage.getWidth();
            double h = AppData.primaryStage.getHeight();
            // Known small dimensions: not a large screen. Zero dimensions fall through.
            if ((w <= 1150.0 || h <= 750.0) && w > 0 && h > 0) return false;
            
            if (w >= 1200.0 && h >= 780.0) {
                return true;
            }
            
            // Otherwise decide by the shadow padding of the scene root
            if (AppData.primaryStage.getScene() != null && AppData.primaryStage.getScene().getRoot() != null) {
                double pad = AppFunctions.getShadowPadding(AppData.primaryStage.getScene().getRoot());
                if (pad < 25.0) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the insets of the app's visible card within the primary scene,
     * adjusted by popup-specific offsets.
     */
    public static javafx.geometry.Insets getVisibleCardInsets() {
        // Insets are measured in the sources tried in order below, and a fixed offset is added at
        // the end. For example, a 1000x700 scene with the card spanning (20,20) to (980,680) gives
        // 20 on every side; on a large screen that becomes top 35, right 42, bottom 48, left 42.
        double top = 0, right = 0, bottom = 0, left = 0;
        boolean foundCard = false;

        if (AppData.primaryStage != null && AppData.primaryStage.getScene() != null) {
            javafx.scene.Scene scene = AppData.primaryStage.getScene();
            javafx.scene.Parent sceneRoot = scene.getRoot();

            if (sceneRoot != null && scene.getWidth() > 0 && scene.getHeight() > 0) {
                // 1. Try measuring the actual card node bounds
                // Look for main card body, then auth card container, then the root panes
                javafx.scene.Node card = sceneRoot.lookup(".main_win");
                if (card == null) card = sceneRoot.lookup(".auth_win");
                if (card == null) card = sceneRoot.lookup("#borderPane");
                if (card == null) card = sceneRoot.lookup("#mainPane");

                if (card != null) {
                    try {
                        javafx.geometry.Bounds b = card.localToScene(card.getBoundsInLocal());
                        // Bounds of 50 pixels or less in either direction are ignored, so a card
                        // not yet laid out does not produce insets close to the whole scene.
                        if (b != null && b.getWidth() > 50 && b.getHeight() > 50) {
                            top = Math.max(0, b.getMinY());
                            left = Math.max(0, b.getMinX());
                            bottom = Math.max(0, scene.getHeight() - b.getMaxY());
                            right = Math.max(0, scene.getWidth() - b.getMaxX());
                            foundCard = true;
                        }
                    } catch (Exception ignored) {}
                }

                // 2. If card lookup failed, use the scene root's padding
                if (!foundCard && sceneRoot instanceof javafx.scene.layout.Region reg && reg.getPadding() != null) {
                    javafx.geometry.Insets p = reg.getPadding();
                    // Root padding counts only if its top or left is positive; padding of zero
                    // falls through to the shadow-padding fallback.
                    if (p.getTop() > 0 || p.getLeft() > 0) {
                        top    = p.getTop();
                        right  = p.getRight();
                        bottom = p.getBottom();
                        left   = p.getLeft();
                        foundCard = true;
                    }
                }
            }
        }

        if (!foundCard) {
            // 3. Fallback to the shadow padding
            double pad = AppFunctions.getShadowPadding(
                    (AppData.primaryStage != null && AppData.primaryStage.getScene() != null) ? AppData.primaryStage.getScene().getRoot() : null);
            top = pad; right = pad; bottom = pad; left = pad;
        }

        // 4. Apply fixed offsets depending on the window state.
        if (isLargeScreen()) {
            left   = Math.max(0, left + 22.0);
            right  = Math.max(0, right + 22.0);
            top    = Math.max(0, top + 15.0);
            bottom = Math.max(0, bottom + 28.0);
        } else if (isAuthScreen()) {
            left   = Math.max(0, left + 38.0);
            right  = Math.max(0, right + 37.0);
            top    = Math.max(0, top + 26.0);
            bottom = Math.max(0, bottom + 28.0);
        } else {
            left   = Math.max(0, left + 22.0);
            right  = Math.max(0, right + 22.0);
            top    = Math.max(0, top + 16.0);
            bottom = Math.max(0, bottom + 28.0);
        }

        return new javafx.geometry.Insets(top, right, bottom, left);
    }

    /** Updates the overlay's background insets to match the visible card */
    public void updateOverlayGeometry() {
        // Recomputes the overlay on every call, and is called again by size, root, scene and sync
        // changes, so it always reflects the current layout.
        if (alert == null || alert.getDialogPane() == null) return;

        alert.getDialogPane().setStyle(
                "-fx-background-color: transparent !important; " +
                "-fx-background-insets: 0 !important; " +
                "-fx-padding: 0 !important;"
        );

        javafx.geometry.Insets insets = getVisibleCardInsets();

        javafx.scene.Node overlay = alert.getDialogPane().lookup(".jfx-alert-overlay");
        if (overlay instanceof javafx.scene.layout.Region reg) {
            // Locale.ROOT keeps a dot as the decimal separator, so the CSS reads "35.0px" even in
            // locales that would format it "35,0".
            reg.setStyle(String.format(Locale.ROOT,
                    "-fx-background-color: rgba(16, 20, 48, 0.46) !important; " +
                    "-fx-background-insets: %.1fpx %.1fpx %.1fpx %.1fpx !important; " +
                    "-fx-background-radius: 14px !important; " +
                    "-fx-border-radius: 14px !important;",
                    insets.getTop(), insets.getRight(), insets.getBottom(), insets.getLeft()));
        }
    }

    /**
     * A root containing an auth window class means true. With no such class, or with no root, the
     * answer falls back to the inverse of AppData.isLogin instead of false.
     */
    public static boolean isAuthScreen() {
        if (AppData.primaryStage != null && AppData.primaryStage.getScene() != null) {
            javafx.scene.Parent root = AppData.primaryStage.getScene().getRoot();
            if (root == null) return !AppData.isLogin;
            if (root.lookup(".auth_win") != null || root.lookup(".auth_window_container") != null) {
                return true;
            }
        }
        return !AppData.isLogin;
    }

    private void applyOverlayAndTransparency(Node contentNode) {
        if (contentNode == null) return;
        updateOverlayGeometry();

        // On auth screens the content is held to a width of 390 to 405 and its message and error
        // labels are capped at 285, to fit the narrower auth card.
        if (isAuthScreen() && contentNode instanceof javafx.scene.layout.Region reg) {
            reg.setMinWidth(390);
            reg.setPrefWidth(400);
            reg.setMaxWidth(405);
            
            javafx.scene.Node header = contentNode.lookup("#msgHeader");
            if (header instanceof javafx.scene.control.Label lbl) {
                lbl.setMaxWidth(285);
                lbl.setPrefWidth(-1); // Use computed size
            }
            javafx.scene.Node body = contentNode.lookup("#msgBody");
            if (body instanceof javafx.scene.control.Label lbl) {
                lbl.setMaxWidth(285);
                lbl.setPrefWidth(-1);
            }
            javafx.scene.Node err1 = contentNode.lookup("#errorMsg");
            if (err1 instanceof javafx.scene.control.Label lbl) {
                lbl.setMaxWidth(285);
            }
            javafx.scene.Node err2 = contentNode.lookup("#lblError");
            if (err2 instanceof javafx.scene.control.Label lbl) {
                lbl.setMaxWidth(285);
            }
            javafx.scene.Node err3 = contentNode.lookup("#lbError");
            if (err3 instanceof javafx.scene.control.Label lbl) {
                lbl.setMaxWidth(285);
            }
        }
        
        // Strip backgrounds, radii, insets and effects from the content's ancestors up to the overlay.
        Node overlay = alert.getDialogPane().lookup(".jfx-alert-overlay");
        javafx.scene.Parent parent = contentNode.getParent();
        // The walk stops at the dialog pane or the overlay, so only the wrappers between them and
        // the content lose their styling, and the overlay keeps the tint set by
        // updateOverlayGeometry.
        while (parent != null && parent != alert.getDialogPane() && parent != overlay) {
            if (parent instanceof javafx.scene.layout.Region reg) {
                reg.setStyle("-fx-background-color: transparent !important; -fx-background-radius: 0; -fx-border-radius: 0; -fx-background-insets: 0; -fx-padding: 0; -fx-effect: null;");
            }
            parent = parent.getParent();
        }

        Node container = alert.getDialogPane().lookup(".jfx-alert-content-container");
        if (container instanceof javafx.scene.layout.Region reg) {
            reg.setStyle("-fx-background-color: transparent !important; -fx-background-radius: 0; -fx-border-radius: 0; -fx-background-insets: 0; -fx-padding: 0; -fx-effect: null;");
        }
    }

    /**
     * Snaps this popup's dialog window to the primary stage bounds
     * and re-applies the overlay geometry.
     */
    public void syncToPrimaryStage() {
        // The dialog window takes the primary stage's exact position and size so the overlay
        // covers the whole app; the overlay insets are then recomputed for the new size.
        if (AppData.primaryStage == null || alert == null || alert.getDialogPane() == null) return;
        javafx.scene.Scene scene = alert.getDialogPane().getScene();
        if (scene != null && scene.getWindow() instanceof Stage dlgStage) {
            dlgStage.setX(AppData.primaryStage.getX());
            dlgStage.setY(AppData.primaryStage.getY());
            dlgStage.setWidth(AppData.primaryStage.getWidth());
            dlgStage.setHeight(AppData.primaryStage.getHeight());
        }
        updateOverlayGeometry();
    }

    /**
     * Syncs all currently visible popups to the primary stage bounds.
     */
    public static void syncAllPopups() {
        Platform.runLater(() -> {
            // Iterates over a copy, so the list may change while the loop runs; only popups that
            // are currently showing are synced.
            for (ValleRenPop pop : new java.util.ArrayList<>(ALL_POPUPS)) {
                if (pop != null && pop.isShowing()) {
                    pop.syncToPrimaryStage();
                }
            }
        });
    }

    /**
     * Brings the close button node in front of its siblings.
     */
    private void bringCloseButtonToFront(Node contentNode) {
        // #ivClose is preferred over #btnClose. Raising it within its parent makes it paint above
        // its siblings and receive clicks before any node laid over it.
        if (contentNode == null) return;
        javafx.scene.Node closeBtn = contentNode.lookup("#ivClose");
        if (closeBtn == null) closeBtn = contentNode.lookup("#btnClose");
        if (closeBtn != null) {
            closeBtn.toFront();
        }
    }

    public void show() {
        // The Linux close check runs before alert.show because the shown handler reads
        // windowCloseBlocked when it decides whether to add the stage filter. Off the FX thread
        // the call is re-queued, so it returns before the popup appears.
        if (Platform.isFxApplicationThread()) {
            blockLinuxWindowCloseWithoutCloseButton();
            // The contains check keeps a popup from being listed twice when show is called again
            // on an instance already showing.
            if (!ALL_POPUPS.contains(this)) {
                ALL_POPUPS.add(this);
            }
            AppData.activePopUp = this;
            AppFunctions.showAppOnFront();
            alert.show();
        } else {
            Platform.runLater(this::show);
        }
    }

    /**
     * Same steps as show. When called off the FX thread it is only queued, so the caller returns
     * at once instead of waiting for the dialog to close.
     */
    public void showAndWait() {
        if (Platform.isFxApplicationThread()) {
            blockLinuxWindowCloseWithoutCloseButton();
            if (!ALL_POPUPS.contains(this)) {
                ALL_POPUPS.add(this);
            }
            AppData.activePopUp = this;
            AppFunctions.showAppOnFront();
            alert.showAndWait();
        } else {
            Platform.runLater(this::showAndWait);
        }
    }

    /**
     * The loop ends only because each close removes its popup from ALL_POPUPS through
     * updateActivePopUpOnClose; popups close last-shown first.
     */
    public static void closeAll() {
        if (Platform.isFxApplicationThread()) {
            while (!ALL_POPUPS.isEmpty()) {
                ALL_POPUPS.get(ALL_POPUPS.size() - 1).close();
            }
        } else {
            Platform.runLater(ValleRenPop::closeAll);
        }
    }

    private void updateActivePopUpOnClose() {
        // The primary-stage listeners are removed first, so a closed popup stops following the app
        // window.
        cleanupStageSync();
        if (onClosed != null) {
            // The field is cleared before the callback runs, so a repeated pass through this
            // method, or a callback that closes this popup again, does not run it twice.
            Runnable callback = onClosed;
            onClosed = null;
            callback.run();
        }
        ALL_POPUPS.remove(this);
        // Only when the closing popup was the active one does another become active. The most
        // recently registered remaining popup takes over and, if it forces always-on-top, the
        // primary stage stays on top. With none left, the primary stage's always-on-top state is
        // cleared.
        if (AppData.activePopUp == this) {
            if (!ALL_POPUPS.isEmpty()) {
                ValleRenPop nextPop = ALL_POPUPS.get(ALL_POPUPS.size() - 1);
                AppData.activePopUp = nextPop;
                // Keep the primary stage on top if the remaining popup requires it
                if (nextPop != null && nextPop.forceAlwaysOnTop) {
                    if (AppData.primaryStage != null) {
                        AppData.primaryStage.setAlwaysOnTop(true);
                    }
                }
            } else {
                AppData.activePopUp = null;
                if (AppData.primaryStage != null) {
                    AppData.primaryStage.setAlwaysOnTop(false);
                }
            }
        }
    }

    /**
     * Bookkeeping runs before the dialog starts hiding, so ALL_POPUPS and AppData.activePopUp are
     * already updated when this returns on the FX thread.
     */
    public void hide() {
        if (Platform.isFxApplicationThread()) {
            updateActivePopUpOnClose();
            hideAlert();
        } else {
            Platform.runLater(this::hide);
        }
    }

    /**
     * Performs exactly the same steps as hide.
     */
    public void close() {
        if (Platform.isFxApplicationThread()) {
            updateActivePopUpOnClose();
            hideAlert();
        } else {
            Platform.runLater(this::close);
        }
    }

    private void hideAlert() {
        // For a popup that blocks window closing, the consuming handler is removed and the flag
        // reset before an immediate hide, without animation; all other popups use the animated
        // hide.
        if (windowCloseBlocked) {
            this.alert.setOnCloseRequest(null);
            windowCloseBlocked = false;
            this.alert.hide();
        } else {
            this.alert.hideWithAnimation();
        }
    }

    private void blockLinuxWindowCloseWithoutCloseButton() {
        // Applies only on Linux, only once per popup and only when the content is known. A popup
        // whose close control is missing, or hidden through itself or any ancestor, gets its
        // window close blocked, so it cannot be dismissed other than through its own buttons.
        if (!OS.isLinux() || windowCloseBlocked || contentNode == null) {
            return;
        }

        Node closeButton = contentNode.lookup("#ivClose");
        if (closeButton == null) {
            closeButton = contentNode.lookup("#btnClose");
        }
        if (closeButton == null || !isVisibleWithParents(closeButton)) {
            preventWindowClose();
        }
    }

    private static boolean isVisibleWithParents(Node node) {
        // Walks up to the root and returns false at the first ancestor that is not visible, so a
        // close box inside a hidden container counts as hidden.
        for (Node current = node; current != null; current = current.getParent()) {
            if (!current.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null box is ignored. The mouse press is consumed so it never reaches the drag handler on
     * the dialog pane, and a click on the close box does not start a window drag.
     */
    public static void setupCloseButton(HBox closeBox, Runnable onClose) {
        if (closeBox == null) return;
        closeBox.setOnMousePressed(Event::consume);
        closeBox.toFront();
        closeBox.setPickOnBounds(true);
        closeBox.setCursor(Cursor.HAND);
        // Fix the close box to 30x30
        closeBox.setPrefWidth(30);
        closeBox.setPrefHeight(30);
        closeBox.setMinWidth(30);
        closeBox.setMinHeight(30);
        closeBox.setMaxWidth(30);
        closeBox.setMaxHeight(30);
        // The icon becomes the black close glyph at 13x13 and ignores the mouse, so every click
        // lands on the 30x30 box and its handler.
        if (!closeBox.getChildren().isEmpty() && closeBox.getChildren().get(0) instanceof ImageView) {
            ImageView closeIv = (ImageView) closeBox.getChildren().get(0);
            closeIv.setImage(getBlackCloseIcon());
            closeIv.setFitWidth(13);
            closeIv.setFitHeight(13);
            closeIv.setPickOnBounds(true);
            closeIv.setMouseTransparent(true);
        }
        // Hover colour: THIRD_LIGHT_COLOR if set. Otherwise THIRD_COLOR, with "1A" appended when
        // it is a hex colour to add an alpha byte, so "#336699" becomes "#3366991A". Otherwise a
        // fixed translucent blue.
        String hoverBg = (ThemeHandler.THIRD_LIGHT_COLOR != null && !ThemeHandler.THIRD_LIGHT_COLOR.isEmpty())
                ? ThemeHandler.THIRD_LIGHT_COLOR
                : (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty())
                        ? (ThemeHandler.THIRD_COLOR.startsWith("#") ? ThemeHandler.THIRD_COLOR + "1A" : ThemeHandler.THIRD_COLOR)
                        : "rgba(40, 146, 253, 0.12)";
        closeBox.setOnMouseEntered(event -> {
            closeBox.setStyle("-fx-background-color: " + hoverBg + "; -fx-background-radius: 9px; -fx-border-radius: 9px; -fx-cursor: hand;");
        });
        closeBox.setOnMouseExited(event -> {
            closeBox.setStyle("-fx-background-color: transparent; -fx-background-radius: 9px; -fx-border-radius: 9px; -fx-cursor: hand;");
        });
        if (onClose != null) {
            // The click is consumed so it does not also reach handlers further up the dialog.
            closeBox.setOnMouseClicked(event -> {
                event.consume();
                onClose.run();
            });
        }
    }

    private void setupPopupDrag(javafx.scene.Node dragNode) {
        if (OS.isLinux()) return;
        if (dragNode == null) return;
        // Holds the pointer's offset from the primary stage's top-left corner, recorded on press,
        // so the stage moves with the pointer and does not jump to it.
        final double[] dragDelta = new double[2];
        
        dragNode.setOnMousePressed(e -> {
            if (AppData.primaryStage == null) return;
            // Set so the x/y sync listeners ignore the moves made here; it is cleared again on
            // release.
            AppFunctions.isWindowDragging = true;
            dragDelta[0] = e.getScreenX() - AppData.primaryStage.getX();
            dragDelta[1] = e.getScreenY() - AppData.primaryStage.getY();
        });
        
        dragNode.setOnMouseDragged(e -> {
            if (AppData.primaryStage == null) return;
            double newX = e.getScreenX() - dragDelta[0];
            double newY = e.getScreenY() - dragDelta[1];
            
            // Constrain against the screen under the cursor
            Stage stage = AppData.primaryStage;
            // The screen under the pointer is used when one is found; otherwise the primary
            // screen.
            javafx.stage.Screen currentScreen = javafx.stage.Screen.getPrimary();
            try {                
                javafx.collections.ObservableList<javafx.stage.Screen> screens = javafx.stage.Screen.getScreensForRectangle(e.getScreenX(), e.getScreenY(), 1, 1);
                if (screens != null && !screens.isEmpty()) currentScreen = screens.get(0);
            } catch (Exception ignored) {}

            javafx.geometry.Rectangle2D bounds = currentScreen.getVisualBounds();
            double pad = AppFunctions.getShadowPadding(stage.getScene() != null ? stage.getScene().getRoot() : null);
            
            // The stage may rise only until its shadow padding sits above the screen's usable top.
            // For example, with a visual top of 0 and padding 20, newY never goes below -20.
            double minY = bounds.getMinY() - pad;
            if (newY < minY) newY = minY;
            
            AppData.primaryStage.setX(newX);
            AppData.primaryStage.setY(newY);
            if (dialogStage != null) {
                dialogStage.setX(newX);
                dialogStage.setY(newY);
            }
        });
        
        dragNode.setOnMouseReleased(e -> {
            AppFunctions.isWindowDragging = false;
            if (AppData.primaryStage == null || AppData.primaryStage.getScene() == null) return;

            Stage stage = AppData.primaryStage;
            javafx.stage.Screen screen = javafx.stage.Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight())
                .stream()
                .findFirst()
                .orElse(javafx.stage.Screen.getPrimary());
            javafx.geometry.Rectangle2D bounds = screen.getVisualBounds();
            double pad = AppFunctions.getShadowPadding(stage.getScene().getRoot());
            
            // Despite its name, yCenter is the top edge of the visible card: the stage's y plus
            // the shadow padding.
            double yCenter = stage.getY() + pad;
            if (yCenter < bounds.getMinY()) stage.setY(bounds.getMinY() - pad);
            // The card's top must stay at least 50 pixels above the usable bottom edge.
            if (stage.getY() + pad > bounds.getMaxY() - 50) stage.setY(bounds.getMaxY() - 50 - pad);
            // At least 100 pixels of the card stay on screen horizontally. For example, with maxX
            // 1920 and padding 20, a stage at x 1850 gives 1870, which is over 1820, so x becomes
            // 1800. With a width of 1000 and minX 0, any x below -880 is set to -880.
            if (stage.getX() + stage.getWidth() - pad < bounds.getMinX() + 100) {
                stage.setX(bounds.getMinX() + 100 - stage.getWidth() + pad);
            } else if (stage.getX() + pad > bounds.getMaxX() - 100) stage.setX(bounds.getMaxX() - 100 - pad);
            if (dialogStage != null) {
                dialogStage.setX(stage.getX());
                dialogStage.setY(stage.getY());
            }
            // The dialog is snapped to the clamped position and the overlay is recomputed.
            syncToPrimaryStage();
        });
    }

    /**
     * Builds a new black 28x28 image from the SVG path on every call, so popups never share one
     * Image instance.
     */
    public static Image getBlackCloseIcon() {
        return new SvgCreator(
            "M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z",
            Color.BLACK, Color.TRANSPARENT,
            28.0, 28.0, FillRule.NON_ZERO
        ).getImage();
    }


}

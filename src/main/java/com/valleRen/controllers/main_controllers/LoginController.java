/*
 * Drives the JavaFX sign-in window from credential entry through company choice to the hand-off
 * into the signed-in screens. initialize wires every FXML control; the login button starts a
 * background Task that validates locally or online, stores remembered credentials, then
 * fetchCompanies either auto-selects a single company or reveals the company picker. Both paths
 * end in checkMacAddress, which compares the account's stored device identifier with this
 * machine's serial number and either loads the signed-in screen or raises the multiple-login
 * warning handled by confirmMultiLoginAction. Work runs off the FX thread and reaches the UI only
 * through Platform.runLater, while errors travel through lbError, whose text listener shows or
 * hides the alert banner, and through the static LAST_ERROR and AppData flags.
 */
package com.valleRen.controllers.main_controllers;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.valleRen.apis.DataModel;
import com.valleRen.apis.TTHApi;
import com.valleRen.listViewCell.CompanyCell;
import com.valleRen.localDB.DBCache;
import com.valleRen.localization.LanguageOption;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.AppProperties;
import com.valleRen.metaData.SvgCreator;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.Company;
import com.valleRen.models.CompanyModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.UserModel;
import com.valleRen.notification.NotificationHandlers;
import com.valleRen.os_level_utils.OS;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.FillRule;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * initialize publishes each instance through AppControllers.LoginController, and a language change
 * swaps in a freshly loaded instance, so code outside this class that holds the old reference
 * keeps using the old one until the new initialize runs.
 */
public class LoginController implements Initializable {

    private static final Logger LGR = Logger.getLogger(LoginController.class);
    @FXML
    private Button btnLogin, btnProceed, btnCancelMultiLogin, btnConfirmMultiLogin;
    @FXML
    private CheckBox chkKeepMeLogin, chkRememberMe;
    @FXML
    private JFXComboBox<String> cmbEnvironmentSelection;
    @FXML
    private JFXComboBox<LanguageOption> cmbLang;
    @FXML
    private Label lbForgetPassword, lbBack, lblMultiLoginTitle, lblMultiLoginSubtitle;
    @FXML
    private ImageView imgShowPass, ivBack, ivSearch, ivErrorWarn, imgMinimize, imgClose, imgErrorClose, imgBrandLogo,
            ivMultiLoginWarn;
    @FXML
    private HBox hbMacWindowControls, hbWindowsControls;
    @FXML
    private StackPane macBtnClose, macBtnMinimize;
    @FXML
    private Circle circleMacClose, circleMacMinimize;
    @FXML
    private ImageView ivMacCloseHover, ivMacMinimizeHover;
    @FXML
    private HBox ivClose, ivMinimize, hbError, ivErrorClose, boxOptions, boxForgot, boxMultiLoginActions,
            cardMultiLoginWarning;

    @FXML
    private VBox boxEmail, boxPassword, boxFooter;
    @FXML
    private StackPane cardContainer;
    @FXML
    private StackPane boxCompanyButtons;
    @FXML
    private StackPane btnShowPassword;
    @FXML
    private Label lblLoginTitle;
    @FXML
    private Region regErrorSep;
    @FXML
    private Label lblActivityMonitorVersion, lblCompanyVersion, lbError, lbCompanySelectionError;

    @FXML
    private PasswordField pfPassword;
    /**
     * tfPassword is the plaintext twin of pfPassword; the two share one bound text value, and only
     * the visibility of tfPassword changes when the eye toggle is used.
     */
    @FXML
    private TextField tfEmail, tfPassword, txtCompanySearch;
    /**
     * Holds Company rows built by fillCompanyList, shown either as the full list or as a
     * FilteredList while the search box has text.
     */
    @FXML
    private JFXListView<Company> lvCompanies;

    /**
     * paneLoading is the busy overlay; its visibility also gates the login button, so it must be
     * hidden again on every exit path of a background task.
     */
    @FXML
    private AnchorPane paneLoading;

    @FXML
    private ProgressIndicator progressBar;

    /**
     * Chooses the banner style class, icon and close-glyph colour in showAlertBanner; a null type
     * is treated like DANGER.
     */
    public enum BannerType {
        DANGER, WARNING, INFO
    }

    // Last error message to show on the login screen
    public static String LAST_ERROR = "";

    /**
     * Captured from the checkbox on the FX thread when login starts, so the background task uses
     * the value the user saw at click time.
     */
    private boolean isKeepMeLoginSelected = false;
    /**
     * Set immediately on the calling thread by setMultiLoginWarning, ahead of the UI change that
     * is queued to the FX thread.
     */
    private boolean showMultiLoginWarning = false;
    private List<CompanyModel> companyList;
    public AnchorPane multipleLoginPopAncherPane;
    /**
     * mainPane is dereferenced in initialize without a null check, so the FXML must always supply
     * it; the other panes are optional.
     */
    public AnchorPane mainPane;
    public Pane paneLogin, paneCompanies;

    /**
     * The four eye images are built once by initEyeIcons; the open-eye pair is used while the
     * password is masked and the crossed-out pair while it is plain.
     */
    private Image imgEyeNorm;
    private Image imgEyeHover;
    private Image imgEyeOffNorm;
    private Image imgEyeOffHover;
    /**
     * Tracks whether the pointer is over the eye control, so setEyeIcon picks the hover variant of
     * whichever icon the masking state calls for.
     */
    private boolean isEyeHovered = false;
    /**
     * Created on the first setEyeIcon call and installed once on the eye control; later calls only
     * change its text.
     */
    private Tooltip tooltipShowPass;

    /**
     * Runs during FXML loading, after injection and before the root is shown, so every handler and
     * style it sets is in place before the first user input.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Startup timings are logged as offsets from AppData.APP_LAUNCH_TIME, so each step's log
        // line reads as milliseconds since launch.
        long initStart = System.currentTimeMillis();
        LGR.info("[STARTUP-TIMING] LoginController.initialize() started at +" + (initStart - AppData.APP_LAUNCH_TIME)
                + "ms");
        AppControllers.LoginController = this;

        // Apply layout orientation of the active language
        NodeOrientation orientation = Localization.getOrientation();
        // The orientation comes from the active language and is applied to the root and to each
        // optional pane, so right-to-left languages mirror the whole form.
        mainPane.setNodeOrientation(orientation);
        if (paneLogin != null) {
            paneLogin.setNodeOrientation(orientation);
        }
        if (paneCompanies != null) {
            paneCompanies.setNodeOrientation(orientation);
        }
        if (paneLoading != null) {
            paneLoading.setNodeOrientation(orientation);
        }

        // The same version string goes to both the login and the company-picker footers; the
        // environment listener rebuilds it after reloading properties.
        String versionText = "ValleRen " + AppPropertiesModel.getInstance().APP_VERSION;
        if (lblActivityMonitorVersion != null) {
            lblActivityMonitorVersion.setText(versionText);
        }
        if (lblCompanyVersion != null) {
            lblCompanyVersion.setText(versionText);
        }

        if (paneCompanies != null) {
            paneCompanies.setVisible(false);
            // Binding managed to visible makes a hidden pane take no layout space, which lets
            // paneLogin and paneCompanies swap places just by toggling visibility.
            paneCompanies.managedProperty().bind(paneCompanies.visibleProperty());
            paneCompanies.setFocusTraversable(true);
            // Clicking empty space on the picker gives the pane focus, which pulls focus out of
            // the search field.
            paneCompanies.setOnMousePressed(event -> paneCompanies.requestFocus());
        }
        if (txtCompanySearch != null) {
            // The search field is left out of focus traversal until clicked, so opening the picker
            // does not auto-focus it; the focus listener takes it out again as soon as it loses
            // focus.
            txtCompanySearch.setFocusTraversable(false);
            txtCompanySearch.setOnMousePressed(event -> {
                txtCompanySearch.setFocusTraversable(true);
                txtCompanySearch.requestFocus();
            });
            txtCompanySearch.focusedProperty().addListener((obs, oldVal, isFocused) -> {
                if (!isFocused) {
                    txtCompanySearch.setFocusTraversable(false);
                }
            });
        }
        if (paneLogin != null) {
            paneLogin.managedProperty().bind(paneLogin.visibleProperty());
        }
        if (paneLoading != null) {
            paneLoading.setVisible(false);
            paneLoading.managedProperty().bind(paneLoading.visibleProperty());
            // Negative top and bottom margins let the loading overlay reach 10 px past its
            // StackPane slot in each direction.
            StackPane.setMargin(paneLoading, new Insets(-10, 0, -10, 0));
        }
        // Deferred to a later pulse, so always-on-top is cleared after the current layout work
        // rather than during loading.
        Platform.runLater(() -> AppData.primaryStage.setAlwaysOnTop(false));

        if (cmbLang != null) {
            // The language selector starts hidden, although its items and listener are still
            // configured further down.
            cmbLang.setVisible(false);
        }

        if (tfPassword != null) {
            // The plaintext password field starts hidden, so the password is masked until the eye
            // control is clicked.
            tfPassword.setVisible(false);
        }

        // Enable window dragging by clicking anywhere on the background
        AppFunctions.setWindowMoveableEvent(mainPane);

        long tIcons = System.currentTimeMillis();
        initWindowIcons();
        // Passing true selects the masked state, which also creates and installs the eye tooltip
        // with its Show Password text.
        setEyeIcon(true); // Default to hidden/closed eye
        setBackIcon();
        LGR.info("[STARTUP-TIMING] Login SVG Icons initialization took " + (System.currentTimeMillis() - tIcons) + "ms");

        // Setup alert banner error dismissal and spacing adjustment
        if (ivErrorClose != null) {
            ivErrorClose.setOnMouseClicked(event -> hideAlertBanner());
        }
        if (lbError != null) {
            // A negative line spacing pulls wrapped lines of the error text 2.5 px closer
            // together.
            lbError.setLineSpacing(-2.5); // Tighten line spacing of the error text
            lbError.textProperty().addListener((obs, oldVal, newVal) -> {
                // Whitespace-only text counts as empty, so setting a blank string hides the banner
                // and restores the roomier spacing.
                boolean hasText = newVal != null && !newVal.trim().isEmpty();
                if (hbError != null) {
                    hbError.setVisible(hasText);
                    hbError.setManaged(hasText);
                }
                adjustFormSpacing(hasText);
            });
        }

        long tEnv = System.currentTimeMillis();
        EnvironmentControlEvents();
        LGR.info("[STARTUP-TIMING] EnvironmentControlEvents took " + (System.currentTimeMillis() - tEnv) + "ms");

        long tPref = System.currentTimeMillis();
        // Runs after EnvironmentControlEvents, so remembered credentials are read for whichever
        // properties are active at startup.
        getRememberMeData();
        LGR.info("[STARTUP-TIMING] getRememberMeData (Preferences read) took " + (System.currentTimeMillis() - tPref)
                + "ms");

        if (cmbLang != null) {
            cmbLang.setMaxWidth(110);
            cmbLang.setPrefWidth(110);
            cmbLang.getStyleClass().add("language-combo-box");
            cmbLang.getStylesheets().add(getClass().getResource("/css_themes/language_selector.css").toExternalForm());

            long tLang = System.currentTimeMillis();
            Localization.getInstance().loadLanguagesToCombobox(cmbLang);
            LGR.info("[STARTUP-TIMING] Login language selector loading took " + (System.currentTimeMillis() - tLang)
                    + "ms");

            // A language change rebuilds the whole login scene from FXML with the new resource
            // bundle, so every localised text resolves again, then copies the user's entries into
            // the new controller.
            cmbLang.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null) {
                    // Save current state
                    String email = tfEmail.getText();
                    String password = pfPassword.getText();
                    boolean rememberMe = chkRememberMe.isSelected();
                    boolean keepMeLogin = chkKeepMeLogin.isSelected();
                    String selectedEnvironment = cmbEnvironmentSelection != null
                            ? cmbEnvironmentSelection.getValue()
                            : null;
                    LanguageOption selectedLanguage = cmbLang.getValue();

                    // Change language
                    Localization.getInstance().changeLanguage(selectedLanguage.getCode());

                    Platform.runLater(() -> {
                        try {
                            // The stage is reached through the combo's scene, which is still
                            // attached at this point because the new root has not yet been set.
                            Stage stage = (Stage) cmbLang.getScene().getWindow();
                            FXMLLoader loader = new FXMLLoader(
                                    getClass().getResource("/views/main_fxml/Login_new_design.fxml"),
                                    Localization.getInstance().getSelectedResourceBundle());
                            Parent root = loader.load();
                            root.setNodeOrientation(Localization.getOrientation());
                            // loader.load has already run the new controller's initialize, which
                            // fills remembered credentials and unchecks keep-me-login, so the
                            // values restored below overwrite those defaults.
                            stage.getScene().setRoot(root);

                            // Restore state
                            LoginController controller = loader.getController();
                            controller.tfEmail.setText(email);
                            controller.pfPassword.setText(password);
                            controller.chkRememberMe.setSelected(rememberMe);
                            controller.chkKeepMeLogin.setSelected(keepMeLogin);
                            if (selectedEnvironment != null && controller.cmbEnvironmentSelection != null) {
                                controller.cmbEnvironmentSelection.setValue(selectedEnvironment);
                            }

                            if (controller.cmbLang != null) {
                                controller.cmbLang.setValue(selectedLanguage);
                            }

                            // Only the language code "ar" gets the right-to-left padding and
                            // orientation on the text fields; every other code gets the
                            // left-to-right style, which strips that padding again.
                            if (selectedLanguage.getCode().equals("ar")) {
                                applyRTLStyles(controller);
                            } else {
                                applyLTRStyles(controller);
                            }
                        } catch (IOException e) {
                            LGR.error("Error reloading login screen after language change", e);
                        }
                    });
                }
            });
        }
        if (chkKeepMeLogin != null) {
            // Keep-me-login always starts unchecked on a fresh screen; the language reload sets it
            // back from the captured value afterwards.
            chkKeepMeLogin.setSelected(false);
        }

        // Synchronize plaintext and masked password fields
        if (pfPassword != null && tfPassword != null) {
            // With the two fields bound, pfPassword always holds the current password whichever
            // field is visible, which is why login and validation read only pfPassword.
            pfPassword.textProperty().bindBidirectional(tfPassword.textProperty());
        }

        // Action handlers
        if (btnLogin != null) {
            btnLogin.setOnAction(event -> {
                // Clicks are ignored while the overlay or company picker is visible, so a second
                // login Task cannot start on top of a running one.
                if ((paneLoading == null || !paneLoading.isVisible()) &&
                (paneCompanies == null || !paneCompanies.isVisible())) {
                    loginButtonClicked();
                }
            });
        }
        if (btnProceed != null) {
            btnProceed.setOnAction(this::proceedAction);
        }

        if (ivClose != null) {
            // Closing ends the whole JVM with status 0 and no further shutdown steps in this
            // class; the event is logged at error level.
            ivClose.setOnMouseClicked(mouseEvent -> {
                LGR.error("User close application");
                System.exit(0);
            });
        }
        if (ivMinimize != null) {
            ivMinimize.setOnMouseClicked(event -> {
                ((javafx.stage.Stage) ivMinimize.getScene().getWindow()).setIconified(true);
            });
        }

        // Setup window controls based on host OS
        setupWindowControlsOrientation();

        // The wrapper pane is preferred as the click and hover target because it is larger than
        // the bare image; the image is the fallback when no wrapper exists.
        Node eyeClickTarget = btnShowPassword != null ? btnShowPassword : imgShowPass;
        if (eyeClickTarget != null) {
            eyeClickTarget.setOnMouseClicked(this::showAndHidePassword);
            eyeClickTarget.setOnMouseEntered(e -> {
                isEyeHovered = true;
                // The password counts as hidden when the plaintext field is missing or invisible;
                // hover only changes the colour variant, never the masking state.
                boolean isHide = (tfPassword == null || !tfPassword.isVisible());
                setEyeIcon(isHide);
            });
            eyeClickTarget.setOnMouseExited(e -> {
                isEyeHovered = false;
                boolean isHide = (tfPassword == null || !tfPassword.isVisible());
                setEyeIcon(isHide);
            });
        }
        // A second click handler goes on the image itself unless it is mouse-transparent;
        // showAndHidePassword consumes each event, so one click is not passed further up the scene
        // graph.
        if (btnShowPassword != null && imgShowPass != null && !imgShowPass.isMouseTransparent()) {
            imgShowPass.setOnMouseClicked(this::showAndHidePassword);
        }
        if (lbForgetPassword != null) {
            lbForgetPassword.setOnMouseClicked(event -> forgetPassword());
        }
        if (lbBack != null) {
            // Back returns from the company picker to the login form, clearing the search text and
            // any multiple-login warning so the picker opens clean next time.
            lbBack.setOnMouseClicked(mouseEvent -> {
                setMultiLoginWarning(false);
                if (txtCompanySearch != null) {
                    txtCompanySearch.clear();
                    txtCompanySearch.setFocusTraversable(false);
                }
                if (paneCompanies != null)
                    paneCompanies.setVisible(false);
                if (paneLogin != null) {
                    paneLogin.setVisible(true);
                }
            });
        }
        if (btnConfirmMultiLogin != null) {
            btnConfirmMultiLogin.setOnAction(this::confirmMultiLoginAction);
        }
        if (btnCancelMultiLogin != null) {
            // Cancelling hides the warning and re-checks whether a company is still selected, so
            // btnProceed comes back enabled or disabled to match.
            btnCancelMultiLogin.setOnAction(event -> {
                setMultiLoginWarning(false);
                proceedButtonDisableAndEnable();
            });
        }

        // Profiling event filter to catch the first UI input event and prove
        // responsiveness
        if (mainPane != null) {
            // An event filter sees input during the capture phase, before any child handles it;
            // this one logs the first event only and then removes itself.
            mainPane.addEventFilter(InputEvent.ANY, new EventHandler<InputEvent>() {
                private boolean logged = false;

                @Override
                public void handle(InputEvent event) {
                    if (!logged) {
                        logged = true;
                        LGR.info("[STARTUP-TIMING] FIRST USER INPUT EVENT RECEIVED ON LOGIN SCREEN: "
                                + event.getEventType() + " at +"
                                + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME)
                                + "ms since launch. UI is fully responsive!");
                        mainPane.removeEventFilter(InputEvent.ANY, this);
                    }
                }
            });
        }

        LGR.info("[STARTUP-TIMING] LoginController.initialize() completed in " + (System.currentTimeMillis() - initStart)
                + "ms (total since launch: +" + (System.currentTimeMillis() - AppData.APP_LAUNCH_TIME) + "ms)");
    }

    /**
     * Each icon is an inline SVG rasterised by SvgCreator at a fixed pixel size; each block is
     * skipped when its ImageView is absent from the loaded FXML.
     */
    private void initWindowIcons() {
        // Minimize Icon
        if (imgMinimize != null) {
            String svgMin = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"14\" height=\"14\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M5 12h14\" stroke=\"#5d6a78\" stroke-width=\"2.2\" stroke-linecap=\"round\"/></svg>";
            Image minImg = new com.valleRen.metaData.SvgCreator(svgMin, Color.TRANSPARENT, Color.TRANSPARENT, 14, 14,
                    FillRule.NON_ZERO).getImage();
            imgMinimize.setImage(minImg);
        }

        // Close Icon
        if (imgClose != null) {
            String svgCloseNorm = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"14\" height=\"14\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M6 6l12 12M18 6L6 18\" stroke=\"#5d6a78\" stroke-width=\"2.2\" stroke-linecap=\"round\"/></svg>";
            Image closeImgNorm = new com.valleRen.metaData.SvgCreator(svgCloseNorm, Color.TRANSPARENT,
                    Color.TRANSPARENT, 14, 14, FillRule.NON_ZERO).getImage();

            String svgCloseHover = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"14\" height=\"14\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M6 6l12 12M18 6L6 18\" stroke=\"#ffffff\" stroke-width=\"2.2\" stroke-linecap=\"round\"/></svg>";
            Image closeImgHover = new com.valleRen.metaData.SvgCreator(svgCloseHover, Color.TRANSPARENT,
                    Color.TRANSPARENT, 14, 14, FillRule.NON_ZERO).getImage();

            imgClose.setImage(closeImgNorm);

            // Add hover effect to switch icon color (skip hover effect entirely on Linux)
            if (ivClose != null && !OS.isLinux()) {
                ivClose.setOnMouseEntered(e -> imgClose.setImage(closeImgHover));
                ivClose.setOnMouseExited(e -> imgClose.setImage(closeImgNorm));
            }
        }

        // Search Icon
        if (ivSearch != null) {
            String svgSearch = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"14\" height=\"14\" viewBox=\"0 0 24 24\" fill=\"none\"><circle cx=\"11\" cy=\"11\" r=\"6.5\" stroke=\"#9a9bb4\" stroke-width=\"2\"/><path d=\"M16 16l4 4\" stroke=\"#9a9bb4\" stroke-width=\"2\" stroke-linecap=\"round\"/></svg>";
            ivSearch.setImage(new com.valleRen.metaData.SvgCreator(svgSearch, Color.TRANSPARENT, Color.TRANSPARENT,
                    14, 14, FillRule.NON_ZERO)
                    .getImage());
        }

        // Error Banner warnings
        if (ivErrorWarn != null) {
            // The banner icon starts as the DANGER variant; showAlertBanner replaces it each time
            // a banner of another type is shown.
            setAlertIcon(BannerType.DANGER);
        }
        if (imgErrorClose != null) {
            String svgClose = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"11\" height=\"11\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M6 6l12 12M18 6L6 18\" stroke=\"#b02a37\" stroke-width=\"2.4\" stroke-linecap=\"round\"/></svg>";
            Image closeImg = new com.valleRen.metaData.SvgCreator(svgClose, Color.TRANSPARENT, Color.TRANSPARENT, 11, 11,
                    FillRule.NON_ZERO).getImage();
            imgErrorClose.setImage(closeImg);
        }

        initMultiLoginIcon();
    }

    /**
     * renderWithBatik is tried first, and SvgCreator is used when it returns null;
     * setMultiLoginWarning calls this again every time the warning is shown.
     */
    private void initMultiLoginIcon() {
        if (ivMultiLoginWarn != null) {
            String svgTriangle = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M10.29 3.86L1.82 18a2 2 0 0 0 1.71 3h16.94a2 2 0 0 0 1.71-3L13.71 3.86a2 2 0 0 0-3.42 0z\" stroke=\"#7A4A05\" stroke-width=\"2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/><line x1=\"12\" y1=\"9\" x2=\"12\" y2=\"13\" stroke=\"#7A4A05\" stroke-width=\"2\" stroke-linecap=\"round\"/><circle cx=\"12\" cy=\"17\" r=\"1\" fill=\"#7A4A05\" stroke=\"#7A4A05\" stroke-width=\"0.5\"/></svg>";
            Image warnImg = com.valleRen.metaData.SvgCreator.renderWithBatik(svgTriangle, 18, 18);
            if (warnImg == null) {
                warnImg = new com.valleRen.metaData.SvgCreator(svgTriangle, Color.TRANSPARENT, Color.TRANSPARENT, 18,
                        18, javafx.scene.shape.FillRule.NON_ZERO).getImage();
            }
            ivMultiLoginWarn.setImage(warnImg);
        }
    }

    /**
     * macOS gets the circular controls, and every other system gets the Windows-style pair;
     * visible and managed change together so the hidden group takes no space.
     */
    private void setupWindowControlsOrientation() {
        boolean isMac = OS.isMac();

        if (isMac) {
            // Show Mac controls, hide Windows controls
            if (hbMacWindowControls != null) {
                hbMacWindowControls.setVisible(true);
                hbMacWindowControls.setManaged(true);
            }
            if (hbWindowsControls != null) {
                hbWindowsControls.setVisible(false);
                hbWindowsControls.setManaged(false);
            }
            initMacWindowControls();
        } else {
            // Show Windows controls, hide Mac controls
            if (hbMacWindowControls != null) {
                hbMacWindowControls.setVisible(false);
                hbMacWindowControls.setManaged(false);
            }
            if (hbWindowsControls != null) {
                hbWindowsControls.setVisible(true);
                hbWindowsControls.setManaged(true);
            }

            // Apply the Linux style class to the window controls
            if (OS.isLinux()) {
                if (ivMinimize != null) {
                    // setAll replaces every style class from the FXML with the single Linux class,
                    // rather than adding to them.
                    ivMinimize.getStyleClass().setAll("linux_login_window_control");
                }
                if (ivClose != null) {
                    ivClose.getStyleClass().setAll("linux_login_window_control");
                }
            }
        }
    }

    /**
     * The hover glyphs are rendered at 15 px and shown together when the pointer enters the
     * control group, not per button.
     */
    private void initMacWindowControls() {
        String svgMacCloseHover = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 14 14\" fill=\"none\" stroke=\"#4c0000\" stroke-width=\"1.8\" stroke-linecap=\"round\"><path d=\"M 4.2,4.2 L 9.8,9.8 M 9.8,4.2 L 4.2,9.8\"/></svg>";
        String svgMacMinimizeHover = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 14 14\" fill=\"none\"><line x1=\"3.8\" y1=\"7.0\" x2=\"10.2\" y2=\"7.0\" stroke=\"#7a4200\" stroke-width=\"1.8\" stroke-linecap=\"round\"/></svg>";

        if (ivMacCloseHover != null) {
            ivMacCloseHover.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(svgMacCloseHover, 15, 15));
        }

        if (ivMacMinimizeHover != null) {
            ivMacMinimizeHover.setImage(com.valleRen.metaData.SvgCreator.renderWithBatik(svgMacMinimizeHover, 15, 15));
        }

        if (macBtnClose != null) {
            // Consuming the press keeps it from bubbling to handlers on ancestors such as
            // mainPane, so pressing a control does not also start a drag.
            macBtnClose.setOnMousePressed(Event::consume);
            macBtnClose.setOnMouseClicked(mouseEvent -> {
                LGR.error("User close application");
                System.exit(0);
            });
        }
        if (macBtnMinimize != null) {
            macBtnMinimize.setOnMousePressed(Event::consume);
            macBtnMinimize.setOnMouseClicked(event -> {
                javafx.stage.Stage stage = (javafx.stage.Stage) macBtnMinimize.getScene().getWindow();
                if (stage != null) {
                    stage.setIconified(true);
                }
            });
        }
        if (hbMacWindowControls != null) {
            hbMacWindowControls.setOnMouseEntered(e -> {
                if (ivMacCloseHover != null)
                    ivMacCloseHover.setVisible(true);
                if (ivMacMinimizeHover != null)
                    ivMacMinimizeHover.setVisible(true);
            });
            hbMacWindowControls.setOnMouseExited(e -> {
                if (ivMacCloseHover != null)
                    ivMacCloseHover.setVisible(false);
                if (ivMacMinimizeHover != null)
                    ivMacMinimizeHover.setVisible(false);
            });
        }
    }

    /**
     * Callable from any thread because all work is queued to the FX thread; a null or blank
     * message hides the banner instead of showing an empty one.
     */
    public void showAlertBanner(String message, BannerType type) {
        Platform.runLater(() -> {
            if (message == null || message.trim().isEmpty()) {
                hideAlertBanner();
                return;
            }
            if (lbError != null) {
                // The trimmed message is written to lbError, whose listener from initialize also
                // toggles banner visibility and spacing.
                lbError.setText(message.trim());
            }
            if (hbError != null) {
                // All three type classes are removed before one is added, so the banner carries
                // exactly one alert style even when the type changes between calls.
                hbError.getStyleClass().removeAll("auth_alert_danger", "auth_alert_warning", "auth_alert_info");

                // The close glyph's stroke colour follows the type; for example WARNING adds
                // auth_alert_warning, shows the warning icon and re-renders the close glyph with
                // the warning stroke, while a null type takes the DANGER branch.
                String strokeColor = "#b02a37";
                if (type == BannerType.WARNING) {
                    hbError.getStyleClass().add("auth_alert_warning");
                    strokeColor = "#92400e";
                    setAlertIcon(BannerType.WARNING);
                } else if (type == BannerType.INFO) {
                    hbError.getStyleClass().add("auth_alert_info");
                    strokeColor = "#1e40af";
                    setAlertIcon(BannerType.INFO);
                } else {
                    hbError.getStyleClass().add("auth_alert_danger");
                    setAlertIcon(BannerType.DANGER);
                }

                // Dynamically update close icon color to match alert text stroke color
                if (imgErrorClose != null) {
                    String svgClose = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"11\" height=\"11\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M6 6l12 12M18 6L6 18\" stroke=\""
                            + strokeColor + "\" stroke-width=\"2.4\" stroke-linecap=\"round\"/></svg>";
                    Image closeImg = new com.valleRen.metaData.SvgCreator(svgClose, Color.TRANSPARENT,
                            Color.TRANSPARENT, 11, 11, FillRule.NON_ZERO).getImage();
                    imgErrorClose.setImage(closeImg);
                }

                hbError.setVisible(true);
                hbError.setManaged(true);
            }
            // Adjust layout paddings/margins for the shown banner
            adjustFormSpacing(true);
        });
    }

    /**
     * Clearing lbError also triggers its listener, so visibility is set both here and there with
     * the same result.
     */
    public void hideAlertBanner() {
        Platform.runLater(() -> {
            if (lbError != null) {
                lbError.setText("");
            }
            if (hbError != null) {
                hbError.setVisible(false);
                hbError.setManaged(false);
            }
            adjustFormSpacing(false);
        });
    }

    /**
     * Layout is switched between two fixed sets of margins; with the banner shown the card's top
     * padding drops from 30 to 24, the title gap from 24 to 13, email from 20 to 14, password from
     * 16 to 12, options from 24 to 14, login button from 16 to 11 and the forgot row from 11 to 8.
     */
    private void adjustFormSpacing(boolean isBannerShowing) {
        Platform.runLater(() -> {
            if (isBannerShowing) {
                // Compact layout while the alert banner is shown
                if (hbError != null) {
                    // The banner's negative margins pull it 8 px up and widen it by 12 px on each
                    // side, with 12 px kept below it.
                    VBox.setMargin(hbError, new Insets(-8, -12, 12, -12));
                }
                if (cardContainer != null) {
                    cardContainer.setPadding(new Insets(24, 28, 18, 28));
                }
                if (imgBrandLogo != null) {
                    VBox.setMargin(imgBrandLogo, new Insets(0, 0, 24, 0));
                }
                if (lblLoginTitle != null) {
                    VBox.setMargin(lblLoginTitle, new Insets(0, 0, 13, 0));
                }
                if (boxEmail != null) {
                    boxEmail.setSpacing(7);
                    VBox.setMargin(boxEmail, new Insets(0, 0, 14, 0));
                }
                if (boxPassword != null) {
                    boxPassword.setSpacing(7);
                    VBox.setMargin(boxPassword, new Insets(0, 0, 12, 0));
                }
                if (boxOptions != null) {
                    VBox.setMargin(boxOptions, new Insets(0, 0, 14, 0));
                }
                if (btnLogin != null) {
                    VBox.setMargin(btnLogin, new Insets(0, 0, 11, 0));
                }
                if (boxForgot != null) {
                    VBox.setMargin(boxForgot, new Insets(0, 0, 8, 0));
                }
                if (boxFooter != null) {
                    boxFooter.setSpacing(11);
                }
            } else {
                if (hbError != null) {
                    VBox.setMargin(hbError, new Insets(0, 0, 0, 0));
                }
                if (cardContainer != null) {
                    cardContainer.setPadding(new Insets(30, 28, 18, 28));
                }
                if (imgBrandLogo != null) {
                    VBox.setMargin(imgBrandLogo, new Insets(0, 0, 24, 0));
                }
                if (lblLoginTitle != null) {
                    VBox.setMargin(lblLoginTitle, new Insets(0, 0, 24, 0));
                }
                if (boxEmail != null) {
                    boxEmail.setSpacing(7);
                    VBox.setMargin(boxEmail, new Insets(0, 0, 20, 0));
                }
                if (boxPassword != null) {
                    boxPassword.setSpacing(7);
                    VBox.setMargin(boxPassword, new Insets(0, 0, 16, 0));
                }
                if (boxOptions != null) {
                    VBox.setMargin(boxOptions, new Insets(0, 0, 24, 0));
                }
                if (btnLogin != null) {
                    VBox.setMargin(btnLogin, new Insets(0, 0, 16, 0));
                }
                if (boxForgot != null) {
                    VBox.setMargin(boxForgot, new Insets(0, 0, 11, 0));
                }
                if (boxFooter != null) {
                    boxFooter.setSpacing(11);
                }
            }
        });
    }

    /**
     * Any type other than WARNING or INFO, null included, gets the DANGER icon; with no banner
     * ImageView the method does nothing.
     */
    private void setAlertIcon(BannerType type) {
        if (ivErrorWarn == null)
            return;
        if (type == BannerType.WARNING) {
            String svgWarn = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M12 2.5l9.5 17.5H2.5L12 2.5z\" fill=\"#f59e0b\" stroke=\"#f59e0b\" stroke-width=\"1\" stroke-linejoin=\"round\"/><path d=\"M12 8.5v5M12 16.5h.01\" stroke=\"#ffffff\" stroke-width=\"2.2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
            ivErrorWarn.setImage(new com.valleRen.metaData.SvgCreator(svgWarn, Color.TRANSPARENT, Color.TRANSPARENT,
                    20, 20, FillRule.NON_ZERO).getImage());
        } else if (type == BannerType.INFO) {
            String svgInfo = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" viewBox=\"0 0 24 24\" fill=\"none\"><circle cx=\"12\" cy=\"12\" r=\"10\" fill=\"#3b82f6\"/><path d=\"M12 11v6M12 7h.01\" stroke=\"#ffffff\" stroke-width=\"2.4\" stroke-linecap=\"round\"/></svg>";
            ivErrorWarn.setImage(new com.valleRen.metaData.SvgCreator(svgInfo, Color.TRANSPARENT, Color.TRANSPARENT,
                    20, 20, FillRule.NON_ZERO).getImage());
        } else {
            String svgDanger = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"20\" viewBox=\"0 0 24 24\" fill=\"none\"><circle cx=\"12\" cy=\"12\" r=\"10\" fill=\"#e1392b\"/><path d=\"M12 7v6M12 16.5h.01\" stroke=\"#ffffff\" stroke-width=\"2.4\" stroke-linecap=\"round\"/></svg>";
            ivErrorWarn.setImage(new com.valleRen.metaData.SvgCreator(svgDanger, Color.TRANSPARENT, Color.TRANSPARENT,
                    20, 20, FillRule.NON_ZERO).getImage());
        }
    }

    /**
     * The fit size is pinned to 14 px to match the size the SVG was rendered at.
     */
    private void setBackIcon() {
        if (ivBack != null) {
            String svgBack = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"14\" height=\"14\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M11 6l-5 6 5 6M6 12h12\" stroke=\"#2892FD\" stroke-width=\"2.2\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
            Image backIcon = new com.valleRen.metaData.SvgCreator(svgBack, Color.TRANSPARENT, Color.TRANSPARENT, 14, 14,
                    FillRule.NON_ZERO).getImage();
            ivBack.setImage(backIcon);
            ivBack.setFitWidth(14);
            ivBack.setFitHeight(14);
        }
    }

    private void fireLogin(KeyEvent keyEvent) {
        if (keyEvent.getCode() == KeyCode.ENTER) {
            Platform.runLater(() -> {
                if (btnLogin != null)
                    btnLogin.fire();
            });
        }
    }

    /**
     * Public interface to poll for and show any pending alerts after AppData
     * populates.
     */
    public void checkPendingAlerts() {
        // Each flag is checked on its own and cleared after its banner is queued; because each
        // showAlertBanner call is queued in order, the last queued message wins, so if both
        // isDeviceChanged and isPasswordChanged are set, the password message is the one left
        // showing.
        long alertStart = System.currentTimeMillis();

        if (AppData.isDeviceChanged) {
            AppFunctions.showAppOnFront();
            showAlertBanner(Localization.getValue("Login detected from new device"), BannerType.DANGER);
            AppData.isDeviceChanged = false;
        }

        if (AppData.isPasswordChanged) {
            AppFunctions.showAppOnFront();
            showAlertBanner(Localization.getValue("Login credentials changed"), BannerType.DANGER);
            AppData.isPasswordChanged = false;
        }

        if (AppData.isLogoutDetected) {
            AppFunctions.showAppOnFront();
            // A pending LAST_ERROR from a failed login takes precedence over the generic
            // blocked-or-logged-out text, and it is consumed here.
            String errorMsg = (LAST_ERROR != null && !LAST_ERROR.isBlank()) ? LAST_ERROR
                    : Localization.getValue("Your account has been blocked or logged out.");
            showAlertBanner(errorMsg, BannerType.DANGER);
            LAST_ERROR = null;
            AppData.isLogoutDetected = false;
        }

        if (AppData.isIdleLimitExceedOnScreenOn) {
            LGR.info("Session Expired banner show..");
            AppFunctions.showAppOnFront();
            // The unit word follows the configured limit; for example a limit of 1 gives "… 1 hour
            // …" and a limit of 3 gives "… 3 hours …", with each fragment looked up through
            // Localization.
            String hourUnit = (CompanySettings.idleTimeLimitHours == 1) ? Localization.getValue("hour")
                    : Localization.getValue("hours");
            String expiredMsg = String.format(Localization.getValue("Session expired due to") + " %d %s "
                    + Localization.getValue("of inactivity."), CompanySettings.idleTimeLimitHours, hourUnit);
            showAlertBanner(expiredMsg, BannerType.DANGER);
            AppData.isIdleLimitExceedOnScreenOn = false;
            LGR.info("Session Expired AppData.isIdleLimitExceedOnScreenOn = " + AppData.isIdleLimitExceedOnScreenOn + " after banner show");
        }

        LGR.info("[STARTUP-TIMING] checkPendingAlerts() completed in " + (System.currentTimeMillis() - alertStart) + "ms");
    }

    private void loadDeviceChangeAlert() {
        showAlertBanner(Localization.getValue("Login detected from new device"), BannerType.DANGER);
    }

    public void forgetPassword() {
        // Opens the configured forgot-password address in the system browser; nothing on the form
        // changes.
        AppFunctions.openBrowser(AppPropertiesModel.getInstance().FORGET_PASSWORD_URL);
    }

    private void initEyeIcons() {
        // The first image doubles as the guard, so the four SVG renders happen once per controller
        // instance.
        if (imgEyeNorm != null)
            return;

        String svgEyeNorm = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M2.5 12S6 5.8 12 5.8 21.5 12 21.5 12 18 18.2 12 18.2 2.5 12 2.5 12Z\" stroke=\"#9a9bb4\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/><circle cx=\"12\" cy=\"12\" r=\"3\" stroke=\"#9a9bb4\" stroke-width=\"1.8\"/></svg>";
        String svgEyeHover = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M2.5 12S6 5.8 12 5.8 21.5 12 21.5 12 18 18.2 12 18.2 2.5 12 2.5 12Z\" stroke=\"#2892FD\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/><circle cx=\"12\" cy=\"12\" r=\"3\" stroke=\"#2892FD\" stroke-width=\"1.8\"/></svg>";
        String svgEyeOffNorm = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M4 4l16 16\" stroke=\"#9a9bb4\" stroke-width=\"1.8\" stroke-linecap=\"round\"/><path d=\"M9.9 5.9A9.6 9.6 0 0 1 12 5.8c6 0 9.5 6.2 9.5 6.2a17 17 0 0 1-3.5 4.1M6.4 7.7A17.3 17.3 0 0 0 2.5 12S6 18.2 12 18.2a9.4 9.4 0 0 0 3.6-.7\" stroke=\"#9a9bb4\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";
        String svgEyeOffHover = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"18\" height=\"18\" viewBox=\"0 0 24 24\" fill=\"none\"><path d=\"M4 4l16 16\" stroke=\"#2892FD\" stroke-width=\"1.8\" stroke-linecap=\"round\"/><path d=\"M9.9 5.9A9.6 9.6 0 0 1 12 5.8c6 0 9.5 6.2 9.5 6.2a17 17 0 0 1-3.5 4.1M6.4 7.7A17.3 17.3 0 0 0 2.5 12S6 18.2 12 18.2a9.4 9.4 0 0 0 3.6-.7\" stroke=\"#2892FD\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"/></svg>";

        imgEyeNorm = new com.valleRen.metaData.SvgCreator(svgEyeNorm, Color.TRANSPARENT, Color.TRANSPARENT, 18, 18,
                FillRule.NON_ZERO).getImage();
        imgEyeHover = new com.valleRen.metaData.SvgCreator(svgEyeHover, Color.TRANSPARENT, Color.TRANSPARENT, 18, 18,
                FillRule.NON_ZERO).getImage();
        imgEyeOffNorm = new com.valleRen.metaData.SvgCreator(svgEyeOffNorm, Color.TRANSPARENT, Color.TRANSPARENT, 18,
                18,
                FillRule.NON_ZERO).getImage();
        imgEyeOffHover = new com.valleRen.metaData.SvgCreator(svgEyeOffHover, Color.TRANSPARENT, Color.TRANSPARENT, 18,
                18,
                FillRule.NON_ZERO).getImage();
    }

    /**
     * The tooltip is created and installed once; its onShown handler then places it each time it
     * appears, aligned to the right edge of the eye control and 6 px below it.
     */
    private void updatePasswordTooltip(String text) {
        if (tooltipShowPass == null) {
            tooltipShowPass = new Tooltip(text);
            tooltipShowPass.setShowDelay(Duration.millis(200));
            tooltipShowPass.setStyle(
                    "-fx-background-color: #ffffff; " +
                            "-fx-text-fill: #1b1a3d; " +
                            "-fx-border-color: #e4e4ef; " +
                            "-fx-border-width: 1px; " +
                            "-fx-border-radius: 6px; " +
                            "-fx-background-radius: 6px; " +
                            "-fx-font-family: 'Mulish', 'Segoe UI', sans-serif; " +
                            "-fx-font-size: 11px; " +
                            "-fx-padding: 4 8 4 8; " +
                            "-fx-effect: dropshadow(gaussian, rgba(30, 28, 72, 0.15), 8, 0.0, 0, 2);");

            Node target = btnShowPassword != null ? btnShowPassword : imgShowPass;
            if (target != null) {
                tooltipShowPass.setOnShown(e -> {
                    try {
                        Bounds targetBounds = target.localToScreen(target.getBoundsInLocal());
                        // Before layout the tooltip may report zero width, so the preferred width
                        // is used instead; when both are zero the default position is kept.
                        double tooltipWidth = tooltipShowPass.getWidth() > 0 ? tooltipShowPass.getWidth()
                                : tooltipShowPass.prefWidth(-1);

                        if (targetBounds != null && tooltipWidth > 0) {
                            // Position tooltip right-aligned with a 4px right margin
                            double targetX = targetBounds.getMaxX() - tooltipWidth - 4;

                            // Keep within mainPane boundaries if main pane exists
                            if (mainPane != null) {
                                Bounds mainBounds = mainPane.localToScreen(mainPane.getBoundsInLocal());
                                if (mainBounds != null) {
                                    // Inside mainPane the tooltip keeps 14 px from each edge; the
                                    // window fallback below uses 16 px instead.
                                    double maxXAllowed = mainBounds.getMaxX() - 14;
                                    double minXAllowed = mainBounds.getMinX() + 14;

                                    if (targetX + tooltipWidth > maxXAllowed) {
                                        targetX = maxXAllowed - tooltipWidth;
                                    }
                                    if (targetX < minXAllowed) {
                                        targetX = minXAllowed;
                                    }
                                }
                            } else if (target.getScene() != null && target.getScene().getWindow() != null) {
                                // Fallback to window bounds check if mainPane is null
                                Window window = target.getScene().getWindow();
                                double windowMaxX = window.getX() + window.getWidth() - 16;
                                double windowMinX = window.getX() + 16;
                                if (targetX + tooltipWidth > windowMaxX) {
                                    targetX = windowMaxX - tooltipWidth;
                                }
                                if (targetX < windowMinX) {
                                    targetX = windowMinX;
                                }
                            }

                            tooltipShowPass.setX(targetX);
                            tooltipShowPass.setY(targetBounds.getMaxY() + 6); // 6px below eye icon bounds
                        }
                    } catch (Exception ex) {
                        // Ignore coordinate layout sync errors
                    }
                });
                Tooltip.install(target, tooltipShowPass);
            }
        } else {
            tooltipShowPass.setText(text);
        }
    }

    /**
     * isHide true means the password is masked, so the open-eye icon and the Show Password tooltip
     * are offered; false gives the crossed-out eye and Hide Password, each in its hover variant
     * when isEyeHovered is set.
     */
    private void setEyeIcon(boolean isHide) {
        if (imgShowPass == null)
            return;
        initEyeIcons();

        Image icon;
        if (isHide) {
            icon = isEyeHovered ? imgEyeHover : imgEyeNorm;
            updatePasswordTooltip(Localization.getValue("Show Password"));
        } else {
            icon = isEyeHovered ? imgEyeOffHover : imgEyeOffNorm;
            updatePasswordTooltip(Localization.getValue("Hide Password"));
        }
        imgShowPass.setImage(icon);
        imgShowPass.setFitWidth(18);
        imgShowPass.setFitHeight(18);
    }

    /**
     * Loads remembered credentials from preferences
     */
    private void getRememberMeData() {
        // Remember-me is ticked exactly when a stored email exists; the check calls equals on the
        // stored value, so getDataFormPreferences must return a non-null string here.
        if (chkRememberMe != null) {
            chkRememberMe.setSelected(!AppFunctions.getDataFormPreferences(AppFunctions.Pre_Type.EMAIL).equals(""));
        }
        if (tfEmail != null) {
            tfEmail.setText(AppFunctions.getDataFormPreferences(AppFunctions.Pre_Type.EMAIL));
        }
        if (pfPassword != null) {
            pfPassword.setText(AppFunctions.getDataFormPreferences(AppFunctions.Pre_Type.PASSWORD));
        }
        if (tfPassword != null) {
            tfPassword.setText(AppFunctions.getDataFormPreferences(AppFunctions.Pre_Type.PASSWORD));
        }
    }

    /**
     * Allow server selector via combo-box if not in LIVE env
     */
    private void EnvironmentControlEvents() {
        // The environment selector appears only when CLIENT_ENVIRONMENT is not "LIVE"; in LIVE it
        // stays as the FXML defines it and no listener is added.
        if (cmbEnvironmentSelection == null)
            return;
        if (!AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT.equals("LIVE")) {
            cmbEnvironmentSelection.setVisible(true);
            ObservableList<String> options = FXCollections.observableArrayList(
                    "LOCAL", "DEV", "QA", "STAGING", "Performance STAGING", "BLUE ENV");
            cmbEnvironmentSelection.setItems(options);
            // The current environment name is preselected, so the listener fires only when the
            // user picks a different entry.
            cmbEnvironmentSelection.getSelectionModel().select(AppPropertiesModel.getInstance().CLIENT_ENVIRONMENT);
            cmbEnvironmentSelection.valueProperty().addListener((observableValue, oldValue, newValue) -> {
                String fileName = null;
                // Each option name maps to one properties file, which AppProperties.loadProperties
                // reloads, replacing the values read through AppPropertiesModel from then on.
                if (newValue.equals("DEV"))
                    fileName = "settings_dev.properties";
                else if (newValue.equals("LOCAL"))
                    fileName = "settings_local.properties";
                else if (newValue.equals("QA"))
                    fileName = "settings_QA_local_ip.properties";
                else if (newValue.equals("STAGING"))
                    fileName = "settings_Stage.properties";
                else if (newValue.equals("Performance STAGING"))
                    fileName = "settings_performance_staging.properties";
                else if (newValue.equals("BLUE ENV"))
                    fileName = "settings_blue_env.properties";

                AppProperties.loadProperties(fileName);

                String version = "ValleRen " + AppPropertiesModel.getInstance().APP_VERSION;
                if (lblActivityMonitorVersion != null) {
                    lblActivityMonitorVersion.setText(version);
                }
                if (lblCompanyVersion != null) {
                    lblCompanyVersion.setText(version);
                }

                // The cache folder name can differ per environment, so it is created under the
                // user's home if absent before DBCache.updateInstance, and remembered credentials
                // are then read again.
                String userDir = System.getProperty("user.home");
                File crecenTechDir = new File(
                        userDir + File.separator + AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME);
                if (!crecenTechDir.exists()) {
                    crecenTechDir.mkdirs();
                }
                DBCache.updateInstance();
                getRememberMeData();
            });
        }
    }

    /**
     * Handles regular login button click
     * - Runs the time check and login on a background task
     */
    private void loginButtonClicked() {
        // Clearing lbError hides any earlier banner before validation, which may set a new
        // message.
        if (lbError != null) {
            lbError.setText("");
        }
        if (isTextFieldValidate()) {
            // Both values are trimmed and captured as finals on the FX thread, because the
            // background task must not read the controls itself.
            final String _username = tfEmail.getText().trim();
            final String _password = pfPassword.getText().trim();
            isKeepMeLoginSelected = chkKeepMeLogin != null && chkKeepMeLogin.isSelected();
            if (paneLoading != null)
                paneLoading.setVisible(true);

            // The checks run on a plain background thread so network and database work does not
            // freeze the window; every UI change inside goes back through Platform.runLater.
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    try {
                        boolean timeDiff = DataModel.getInstance().checkTimeDifference();
                        // When checkTimeDifference reports a difference, login is skipped and only
                        // the overlay is hidden; this class shows no message for that case.
                        if (!timeDiff) {
                            login(_username, _password, isKeepMeLoginSelected);
                        } else {
                            Platform.runLater(() -> {
                                if (paneLoading != null)
                                    paneLoading.setVisible(false);
                            });
                        }
                    } catch (Exception e) {
                        Platform.runLater(() -> {
                            if (paneLoading != null)
                                paneLoading.setVisible(false);
                            if (lbError != null) {
                                lbError.setText(e.getMessage());
                            }
                            if (btnLogin != null)
                                btnLogin.setDisable(false);
                        });
                    }
                    return null;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * Validates that email and password are filled in
     */
    private boolean isTextFieldValidate() {
        // Email is checked before password, so when both are blank only the email message shows
        // and focus moves to the email field; the message reaches the banner through the lbError
        // listener.
        if (tfEmail.getText().isBlank()) {
            if (lbError != null) {
                lbError.setText(Localization.getValue("Email must be required"));
            }
            tfEmail.requestFocus();
            return false;
        } else if (pfPassword.getText().isBlank()) {
            if (lbError != null) {
                lbError.setText(Localization.getValue("Password must be required"));
            }
            pfPassword.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Authenticates the user against the local db, or online if not found there
     */
    private void login(String _username, String _password, boolean isKeepMeLoginSelected) {
        // Runs on the login Task's thread; the lowercased username is tried against the local
        // database first, and the server is asked only when that fails and pingInternet succeeds.
        _username = _username.trim();
        _password = _password.trim();
        try {
            if (!UserModel.isUserValidate(_username.toLowerCase(), _password)) {
                LGR.info("User details not available in local db");
                if (TTHApi.pingInternet()) {
                    LGR.info("internet is connected now finding it on server");
                    UserModel.onlineLogin(_username, _password, isKeepMeLoginSelected);
                } else {
                    LGR.info("internet is not connected");
                    LAST_ERROR = Localization.getValue("Please connect your internet and try again.");
                }
            } else {
                LGR.info("User details found in local db");
            }
        } catch (Exception e) {
            LGR.error(e);
            if (e.getMessage() == null) {
                LAST_ERROR = Localization.getValue("Unknown error occurs ");
            } else {
                LAST_ERROR = e.getMessage();
                // A message containing "Invalid credentials" becomes the friendly invalid-login
                // text; any other message is itself used as a Localization key.
                if (LAST_ERROR.contains("Invalid credentials")) {
                    LAST_ERROR = Localization.getValue("Invalid username or password!");
                } else {
                    LAST_ERROR = Localization.getValue(LAST_ERROR);
                }
            }
        }

        // Success is judged from the global AppData.isLogin flag, not from a return value, so an
        // earlier true value still counts here.
        if (AppData.isLogin) {
            LGR.info("User is login Successfully");

            Platform.runLater(() -> {
                if (paneLoading != null)
                    paneLoading.setVisible(false);
            });

            // Remembered credentials are written only after a successful login, using the trimmed
            // values.
            setRemember(_username, _password);

            try {
                System.out.println("fetch the companies detail");
                // A failure while fetching companies is wrapped in a RuntimeException, which the
                // Task's catch in loginButtonClicked turns into a banner message.
                fetchCompanies(isKeepMeLoginSelected);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            Platform.runLater(() -> {
                if (paneLoading != null)
                    paneLoading.setVisible(false);
            });
        }

        // LAST_ERROR is shown and cleared on the FX thread; checkPendingAlerts also reads this
        // field, so whichever runs first consumes it.
        if (LAST_ERROR != null && !LAST_ERROR.equals("")) {
            Platform.runLater(() -> {
                if (lbError != null) {
                    lbError.setText(LAST_ERROR);
                }
                LAST_ERROR = "";
            });
        }
    }

    /**
     * Load companies - for selection if multiple - if single load it automatically
     */
    public void fetchCompanies(boolean isKeepMeLoginSelected) throws Exception {
        // Branches on the number of companies: none shows the deactivated message, one is selected
        // automatically and goes straight to the device check, and more than one opens the picker.
        JSONArray companiesArr = UserModel.getInstance().getUserCompanies();
        if (companiesArr.size() == 0) {
            Platform.runLater(() -> {
                if (paneLoading != null)
                    paneLoading.setVisible(false);
                if (lbError != null) {
                    lbError.setText(Localization.getValue("Your account has been deactivated. Please contact your system admin."));
                }
            });
        } else {
            if (companiesArr.size() == 1) { // if one company found
                JSONObject company = (JSONObject) companiesArr.get(0);
                Long companyId = (Long) company.get("id"); // Auto select company
                System.out.println(companyId);

                UserModel.getInstance().setSelectedUserCompany(company);

                // The list is filled even for a single company, so the picker already shows it if
                // checkMacAddress switches to the multiple-login warning.
                fillCompanyList(UserModel.getInstance().getUserCompanies());

                checkMacAddress(isKeepMeLoginSelected);
            } else {
                fillCompanyList(UserModel.getInstance().getUserCompanies());
                Platform.runLater(() -> {
                    if (txtCompanySearch != null) {
                        txtCompanySearch.clear();
                        txtCompanySearch.setFocusTraversable(false);
                    }
                    if (paneLoading != null)
                        paneLoading.setVisible(false);
                    if (paneLogin != null) {
                        paneLogin.setVisible(false);
                    }
                    if (paneCompanies != null) {
                        paneCompanies.setVisible(true);
                        paneCompanies.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Called from background threads after a company has been set through setSelectedUserCompany;
     * it ends either in the signed-in screen, the multiple-login warning, or an offline error with
     * AppData.isLogin cleared.
     */
    public void checkMacAddress(boolean isKeepMeLoginSelected) throws Exception {
        JSONObject userResponse = UserModel.getInstance().getMasterUserDetail();
        // A missing or blank stored identifier means no device is registered yet, so this
        // machine's serial is recorded when online; a different non-blank value means another
        // device holds the session.
        if (userResponse.get("macAddress") != null &&
                !userResponse.get("macAddress").toString().trim().equalsIgnoreCase("")) {
            if (!userResponse.get("macAddress").toString().equals(AppFunctions.getSerialNumber())) {
                // Logged in on another machine: show the multiple login warning
                UserModel.getInstance().setKeepLoginSelected(isKeepMeLoginSelected);
                Platform.runLater(() -> {
                    if (txtCompanySearch != null) {
                        txtCompanySearch.clear();
                        txtCompanySearch.setFocusTraversable(false);
                    }
                    if (paneLoading != null)
                        paneLoading.setVisible(false);
                    if (paneLogin != null) {
                        paneLogin.setVisible(false);
                    }
                    if (paneCompanies != null) {
                        paneCompanies.setVisible(true);
                        paneCompanies.requestFocus();
                    }
                    setMultiLoginWarning(true);
                });
                // Returning here leaves the sign-in unfinished; it resumes only if the user
                // confirms the warning.
                return;
            }
        } else {
            try {
                if (TTHApi.pingInternet()) {
                    DataModel.getInstance().updateMacAddress(AppFunctions.getSerialNumber());
                    LGR.info("## ADDED NEW MAC ADDRESS  ##");
                }
            } catch (IOException | InterruptedException | ParseException e) {
                throw new RuntimeException(e);
            }
        }

        UserModel.getInstance().setKeepLoginSelected(isKeepMeLoginSelected);
        UserModel.getInstance().updateKeepMeLogin(isKeepMeLoginSelected);

        // Details for the selected company come from the local database when present; otherwise
        // they are fetched from the server and stored locally, which requires a connection.
        if (!UserModel.getInstance().isSelectUserCompanyDetailAvailableInLocalDB()) {
            LGR.info("Selected Company User Detail not found in local db, getting from server");
            if (!TTHApi.pingInternet()) {
                LGR.info("Please connect your internet");
                Platform.runLater(() -> {
                    if (lbCompanySelectionError != null) {
                        lbCompanySelectionError.setText(Localization.getValue("Please connect your internet to proceed"));
                        lbCompanySelectionError.setVisible(true);
                    }
                    if (lbError != null) {
                        lbError.setText(Localization.getValue("Please connect your internet to proceed"));
                    }
                    if (paneLoading != null) {
                        paneLoading.setVisible(false);
                    }
                });
                // The flag is cleared so the rest of the app does not treat this attempt as signed
                // in.
                AppData.isLogin = false;
                return;
            } else {
                UserModel.getInstance().setSelectedCompanyUserDetails(
                        TTHApi.getInstance()
                                .getSelectedCompanyUserDetails(
                                        String.valueOf(UserModel.getInstance().getSelectedCompanyId()))
                );
                UserModel.getInstance().insertOrUpdateSelectUserCompanyDetailTable();
            }
        } else {
            LGR.info("Selected Company User Detail found in local db");
            UserModel.getInstance().setSelectedCompanyUserDetails(
                    UserModel.getInstance().getSelectUserCompanyDetailAvailableInLocalDB()
            );
        }

        // The screen change is posted to the FX thread because this method runs on a background
        // thread.
        Platform.runLater(AppFunctions::loadScreenAfterSuccessfullySignIn);
    }

    /**
     * JSON fields map onto Company objects; ids arrive as long and are narrowed to int, and
     * is_terminated counts as true only when its string form is "1", so 1 or "1" gives true while
     * null gives false.
     */
    private void fillCompanyList(JSONArray arrCompanies) {
        ObservableList<Company> companyObservableList = FXCollections.observableArrayList();
        Object[] companyArray = arrCompanies.toArray();
        for (Object obj : companyArray) {
            JSONObject jsonObject = (JSONObject) obj;
            Company company = new Company();
            long id = (long) jsonObject.get("id");
            company.setId((int) id);
            company.setTitle((String) jsonObject.get("title"));
            company.setLogoPath((String) jsonObject.get("logo"));
            company.setCacheImageLogo((String) jsonObject.get("cache_logo_path"));
            company.setDesignation((String) jsonObject.get("user_role"));
            company.setStatus((String) jsonObject.get("status"));
            company.setTerminated(String.valueOf(jsonObject.get("is_terminated")).equals("1"));
            // Set the full JSON object - this contains all company details
            company.setData(jsonObject);
            try {
                company.getCacheImageLogo();
            } catch (Exception e1) {
            }
            companyObservableList.add(company);
        }

        // List controls are only touched on the FX thread; btnProceed starts disabled and is
        // enabled only when the single-company case preselects the row.
        Platform.runLater(() -> {
            if (btnProceed != null)
                btnProceed.setDisable(true);
            if (lvCompanies != null) {
                lvCompanies.setCellFactory(companyListView -> new CompanyCell());
                lvCompanies.setItems(companyObservableList);

                if (companyObservableList.size() == 1) {
                    lvCompanies.getSelectionModel().select(0);
                    if (btnProceed != null)
                        btnProceed.setDisable(false);
                }

                // The FilteredList wraps the full list; the search listener switches the list view
                // between the two instead of replacing the items.
                FilteredList<Company> companyFilteredList = new FilteredList<>(companyObservableList);
                if (txtCompanySearch != null) {
                    txtCompanySearch.setFocusTraversable(false);
                    txtCompanySearch.textProperty().addListener((ob, oldValue, newValue) -> {
                        setMultiLoginWarning(false);
                        // A non-blank query filters by case-insensitive substring of the title, so
                        // "acm" keeps "ACME Ltd"; a blank query restores the full list.
                        if (newValue != null && !newValue.trim().isBlank()) {
                            companyFilteredList.setPredicate(data -> {
                                if (newValue.isEmpty()) {
                                    return true;
                                }
                                return data.getTitle().toLowerCase().contains(newValue.toLowerCase());
                            });
                            lvCompanies.setItems(companyFilteredList);
                        } else {
                            companyFilteredList.setPredicate(p -> true);
                            lvCompanies.setItems(companyObservableList);
                        }
                        // Filtering can remove the selected row, so the proceed button is
                        // re-evaluated after every change to the query.
                        proceedButtonDisableAndEnable();
                    });
                }

                // Any change of selection or click in the list dismisses the multiple-login
                // warning, bringing btnProceed back.
                lvCompanies.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    setMultiLoginWarning(false);
                    proceedButtonDisableAndEnable();
                });
                lvCompanies.setOnMouseClicked(event -> {
                    setMultiLoginWarning(false);
                    proceedButtonDisableAndEnable();
                });
            }
        });
    }

    public boolean isShowMultiLoginWarning() {
        return showMultiLoginWarning;
    }

    /**
     * The flag is stored at once, while the controls change on the FX thread; showing the warning
     * re-enables confirm and cancel and clears any company error left from an earlier attempt.
     */
    public void setMultiLoginWarning(boolean show) {
        showMultiLoginWarning = show;
        Platform.runLater(() -> {
            if (cardMultiLoginWarning != null) {
                cardMultiLoginWarning.setVisible(show);
                if (show) {
                    cardMultiLoginWarning.toFront();
                }
            }
            if (btnProceed != null) {
                btnProceed.setVisible(!show);
                btnProceed.setManaged(!show);
            }
            if (boxMultiLoginActions != null) {
                boxMultiLoginActions.setVisible(show);
                boxMultiLoginActions.setManaged(show);
            }
            if (show) {
                initMultiLoginIcon();
                if (btnConfirmMultiLogin != null) {
                    btnConfirmMultiLogin.setDisable(false);
                }
                if (btnCancelMultiLogin != null) {
                    btnCancelMultiLogin.setDisable(false);
                }
                if (lbCompanySelectionError != null) {
                    lbCompanySelectionError.setVisible(false);
                    lbCompanySelectionError.setText("");
                }
            }
        });
    }

    /**
     * Both buttons are disabled and the overlay shown before the background thread starts, so a
     * double click cannot run the takeover twice; every exit path re-enables them.
     */
    private void confirmMultiLoginAction(ActionEvent event) {
        if (btnConfirmMultiLogin != null) {
            btnConfirmMultiLogin.setDisable(true);
        }
        if (btnCancelMultiLogin != null) {
            btnCancelMultiLogin.setDisable(true);
        }
        if (paneLoading != null) {
            paneLoading.setVisible(true);
        }

        new Thread(() -> {
            try {
                // The flag is set before the company details are loaded, and the stored
                // keep-me-login choice from checkMacAddress is saved now.
                AppData.isLogin = true;
                UserModel.getInstance().updateKeepMeLogin(UserModel.getInstance().isKeepLoginSelected());

                if (!UserModel.getInstance().isSelectUserCompanyDetailAvailableInLocalDB()) {
                    LGR.info("Selected Company User Detail not found in local db, getting from server");
                    if (!TTHApi.pingInternet()) {
                        LGR.info("Please connect your internet");
                        Platform.runLater(() -> {
                            if (paneLoading != null) {
                                paneLoading.setVisible(false);
                            }
                            showCompanySelectionErrorMsg(Localization.getValue("Please connect your internet to proceed"));
                            if (btnConfirmMultiLogin != null)
                                btnConfirmMultiLogin.setDisable(false);
                            if (btnCancelMultiLogin != null)
                                btnCancelMultiLogin.setDisable(false);
                        });
                        return;
                    } else {
                        JSONObject response = TTHApi.getInstance()
                                .getSelectedCompanyUserDetails(
                                        String.valueOf(UserModel.getInstance().getSelectedCompanyId()));
                        // A null reply removes the stored user details and sets
                        // AppData.isDeviceChanged, which checkPendingAlerts later reports as a
                        // login from a new device; the warning is hidden and the overlay removed.
                        if (response == null) {
                            UserModel.getInstance().deleteUserDetails();
                            AppData.isDeviceChanged = true;
                            Platform.runLater(() -> {
                                if (paneLoading != null) {
                                    paneLoading.setVisible(false);
                                }
                                setMultiLoginWarning(false);
                                if (btnConfirmMultiLogin != null)
                                    btnConfirmMultiLogin.setDisable(false);
                                if (btnCancelMultiLogin != null)
                                    btnCancelMultiLogin.setDisable(false);
                            });
                            return;
                        } else {
                            UserModel.getInstance().setSelectedCompanyUserDetails(response);
                            UserModel.getInstance().insertOrUpdateSelectUserCompanyDetailTable();
                        }
                    }
                } else {
                    LGR.info("Selected Company User Detail found in local db");
                    UserModel.getInstance().setSelectedCompanyUserDetails(
                            UserModel.getInstance().getSelectUserCompanyDetailAvailableInLocalDB()
                    );
                }

                LGR.error("## LOGGED OUT FROM LAST MAC ADDRESS ##");
                // The kick-out notification goes out first, then the identifier read from the
                // master user detail is logged out, and only after that is this machine's serial
                // registered.
                sendKickoutNotification();
                DataModel.getInstance()
                        .logoutMacAddress((String) UserModel.getInstance().getMasterUserDetail().get("macAddress"));
                DataModel.getInstance().updateMacAddress(AppFunctions.getSerialNumber());
                LGR.error("## UPDATED LAST MAC ADDRESS TO NEW MAC ADDRESS ##");

                Platform.runLater(() -> {
                    try {
                        setMultiLoginWarning(false);
                        AppFunctions.loadScreenAfterSuccessfullySignIn();
                    } catch (Exception ex) {
                        LGR.error("Error loading screen after sign in", ex);
                    }
                });
            } catch (Exception e) {
                LGR.error("Error in confirmMultiLoginAction", e);
                Platform.runLater(() -> {
                    if (paneLoading != null) {
                        paneLoading.setVisible(false);
                    }
                    if (btnConfirmMultiLogin != null)
                        btnConfirmMultiLogin.setDisable(false);
                    if (btnCancelMultiLogin != null)
                        btnCancelMultiLogin.setDisable(false);
                    showCompanySelectionErrorMsg(Localization.getValue("Something went wrong"));
                });
            }
        }).start();
    }

    /**
     * The payload carries the kick_out event code, fixed zero ids, a local timestamp with nine
     * fractional-second digits and this machine's serial as mac_address; the only recipient is the
     * current user's id.
     */
    private void sendKickoutNotification() {
        JSONObject messageObj = new JSONObject();
        messageObj.put("event_code", "kick_out");
        messageObj.put("id", 0);
        messageObj.put("title", "Multiple Login Detected");
        messageObj.put("push_notification_id", 0);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS");
        LocalDateTime now = LocalDateTime.now();
        String formattedDateTime = now.format(formatter);
        messageObj.put("notification_date_time", formattedDateTime);

        JSONObject descriptionObj = new JSONObject();
        descriptionObj.put("mac_address", AppFunctions.getSerialNumber());
        messageObj.put("description", descriptionObj);

        JSONArray usersIdsObj = new JSONArray();
        usersIdsObj.add(UserModel.getInstance().getUserId());

        NotificationHandlers.sendNotification(messageObj, usersIdsObj);
    }

    /**
     * btnProceed is enabled exactly when a company row is selected; any company-selection error is
     * cleared at the same time.
     */
    private void proceedButtonDisableAndEnable() {
        if (btnProceed != null) {
            if (lvCompanies != null && lvCompanies.getSelectionModel() != null
                    && lvCompanies.getSelectionModel().getSelectedItem() != null) {
                btnProceed.setDisable(false);
            } else {
                btnProceed.setDisable(true);
            }
        }
        if (lbCompanySelectionError != null) {
            lbCompanySelectionError.setVisible(false);
            lbCompanySelectionError.setText("");
        }
    }

    private void proceedAction(ActionEvent event) {
        // Nothing happens without a selection; terminated and inactive companies are refused with
        // a message before any background work starts.
        if (lvCompanies != null && !lvCompanies.getSelectionModel().isEmpty()) {
            Company selectedCompany = lvCompanies.getSelectionModel().getSelectedItem();
            if (selectedCompany == null) {
                showCompanySelectionErrorMsg(Localization.getValue("Something went wrong"));
                return;
            }
            if (selectedCompany.isTerminated()) {
                showCompanySelectionErrorMsg(Localization.getValue("You are terminated"));
                return;
            }
            if (!selectedCompany.isStatusActive()) {
                showCompanySelectionErrorMsg(Localization.getValue("You are deactivated"));
                return;
            }

            setMultiLoginWarning(false);
            if (paneLoading != null)
                paneLoading.setVisible(true);

            // The checkbox is read here on the FX thread, because the task below must not touch
            // controls.
            boolean isKeepMeLoginSelected = chkKeepMeLogin != null && chkKeepMeLogin.isSelected();

            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    LGR.info("## COMPANY SELECTED ##");
                    try {
                        JSONObject company = selectedCompany.getData(); // JSON Object of selected company

                        UserModel.getInstance().setSelectedUserCompany(company);

                        // checkMacAddress runs on the task's thread and finishes with the
                        // signed-in screen, the multiple-login warning or an offline message; an
                        // exception is shown as the generic company error.
                        checkMacAddress(isKeepMeLoginSelected);
                    } catch (Exception ex) {
                        LGR.error("Error in checkMacAddress: " + ex.getMessage(), ex);
                        Platform.runLater(() -> {
                            if (paneLoading != null) {
                                paneLoading.setVisible(false);
                            }
                            showCompanySelectionErrorMsg(Localization.getValue("Something went wrong"));
                        });
                    }
                    return null;
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * Showing a company error also hides the overlay, so callers do not need to do that first.
     */
    private void showCompanySelectionErrorMsg(String msg) {
        Platform.runLater(() -> {
            if (paneLoading != null) {
                paneLoading.setVisible(false);
            }
            if (lbCompanySelectionError != null) {
                lbCompanySelectionError.setText(msg);
                lbCompanySelectionError.setVisible(true);
            }
        });
    }

    /**
     * With remember-me unticked, both stored values are overwritten with empty strings, which
     * getRememberMeData then reads as nothing remembered.
     */
    private void setRemember(String usernameText, String passwordText) {
        if (chkRememberMe != null && chkRememberMe.isSelected()) {
            AppFunctions.setDataToPreferences(AppFunctions.Pre_Type.EMAIL, usernameText);
            AppFunctions.setDataToPreferences(AppFunctions.Pre_Type.PASSWORD, passwordText);
        } else {
            AppFunctions.setDataToPreferences(AppFunctions.Pre_Type.EMAIL, "");
            AppFunctions.setDataToPreferences(AppFunctions.Pre_Type.PASSWORD, "");
        }
    }

    /**
     * The masked field holds the same text through the binding, so toggling only changes the
     * plaintext field's visibility and moves focus and the caret to the end of whichever field
     * becomes active.
     */
    public void showAndHidePassword(MouseEvent event) {
        if (event != null)
            event.consume();
        if (tfPassword != null && tfPassword.isVisible()) {
            tfPassword.setVisible(false);
            setEyeIcon(true);
            if (pfPassword != null) {
                pfPassword.requestFocus();
                if (pfPassword.getText() != null)
                    pfPassword.positionCaret(pfPassword.getText().length());
            }
        } else if (tfPassword != null) {
            tfPassword.setVisible(true);
            setEyeIcon(false);
            tfPassword.requestFocus();
            if (tfPassword.getText() != null)
                tfPassword.positionCaret(tfPassword.getText().length());
        }
    }

    /**
     * Applied to the freshly loaded controller after a language change; each text field gets a
     * right-to-left orientation and a padding suffix that applyLTRStyles removes by exact string
     * match.
     */
    private void applyRTLStyles(LoginController controller) {
        if (controller.tfEmail != null) {
            controller.tfEmail.setStyle(controller.tfEmail.getStyle() +
                    "; -fx-padding: 0 10 0 0;");
            controller.tfEmail.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }
        if (controller.pfPassword != null) {
            controller.pfPassword.setStyle(controller.pfPassword.getStyle() +
                    "; -fx-padding: 0 10 0 0;");
            controller.pfPassword.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }
        if (controller.tfPassword != null) {
            controller.tfPassword.setStyle(controller.tfPassword.getStyle() +
                    "; -fx-padding: 0 10 0 0;");
            controller.tfPassword.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }
        if (controller.txtCompanySearch != null) {
            controller.txtCompanySearch.setStyle(controller.txtCompanySearch.getStyle() +
                    "; -fx-padding: 0 10 0 0;");
            controller.txtCompanySearch.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }
    }

    /**
     * Removes exactly the suffix added by applyRTLStyles, so a style string such as "-fx-a: b;
     * -fx-padding: 0 10 0 0;" returns to "-fx-a: b", and each text field is set back to
     * left-to-right.
     */
    private void applyLTRStyles(LoginController controller) {
        if (controller.tfEmail != null) {
            controller.tfEmail.setStyle(controller.tfEmail.getStyle()
                    .replace("; -fx-padding: 0 10 0 0;", ""));
            controller.tfEmail.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        }
        if (controller.pfPassword != null) {
            controller.pfPassword.setStyle(controller.pfPassword.getStyle()
                    .replace("; -fx-padding: 0 10 0 0;", ""));
            controller.pfPassword.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        }
        if (controller.tfPassword != null) {
            controller.tfPassword.setStyle(controller.tfPassword.getStyle()
                    .replace("; -fx-padding: 0 10 0 0;", ""));
            controller.tfPassword.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        }
        if (controller.txtCompanySearch != null) {
            controller.txtCompanySearch.setStyle(controller.txtCompanySearch.getStyle()
                    .replace("; -fx-padding: 0 10 0 0;", ""));
            controller.txtCompanySearch.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        }
    }

}

package com.valleRen.controllers.main_controllers;

import com.valleRen.Handlers.BreakHandler;
import com.valleRen.localization.Localization;
import com.valleRen.metaData.AppControllers;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.ThemeHandler;
import com.valleRen.models.NotificationCell;
import com.valleRen.models.PushNotificationModel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.apache.log4j.Logger;

public class NotificationMainScreenController implements Initializable {

    private final Logger LGR = Logger.getLogger(NotificationMainScreenController.class);

    @FXML
    private AnchorPane anpNotifications;
    @FXML
    private VBox vBoxCenter;
    @FXML
    private VBox vBoxMainContent;
    @FXML
    private Label lbNotificationsTitle;
    @FXML
    private Button btnMarkAllRead;
    @FXML
    private HBox hBoxTabs;
    @FXML
    private VBox vboxNavAll, vboxNavRead, vboxNavUnread;

    @FXML
    private Label lbAllNotification, lbReadNotification, lbUnreadNotification;
    @FXML
    private AnchorPane allAnchorPane, readAnchorPane, unReadAnchorPane;
    @FXML
    private StackPane paneCard;

    @FXML
    private ListView<PushNotificationModel> lvNotification;

    @FXML
    private VBox vboxEmptyState;
    @FXML
    private Label lbEmptyTitle;
    @FXML
    private Label lbEmptySubtitle;

    private ObservableList<PushNotificationModel> notificationList;
    private FilteredList<PushNotificationModel> filteredList;

    private enum TabState { ALL, READ, UNREAD }
    private TabState currentTab = TabState.ALL;
    private boolean isLoading = false;
    private boolean isScrollListenerAdded = false;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        notificationList = FXCollections.observableArrayList();
        filteredList = new FilteredList<>(notificationList, p -> Boolean.TRUE.equals(p.getIs_show()));
        lvNotification.setItems(filteredList);
        lvNotification.setCellFactory(param -> new NotificationCell());

        if (allAnchorPane != null && vboxNavAll != null) allAnchorPane.prefWidthProperty().bind(vboxNavAll.widthProperty());
        if (readAnchorPane != null && vboxNavRead != null) readAnchorPane.prefWidthProperty().bind(vboxNavRead.widthProperty());
        if (unReadAnchorPane != null && vboxNavUnread != null) unReadAnchorPane.prefWidthProperty().bind(vboxNavUnread.widthProperty());

        setupNotificationTabHover(lbAllNotification, vboxNavAll, TabState.ALL);
        setupNotificationTabHover(lbReadNotification, vboxNavRead, TabState.READ);
        setupNotificationTabHover(lbUnreadNotification, vboxNavUnread, TabState.UNREAD);

        if (btnMarkAllRead != null) {
            btnMarkAllRead.setOnAction(event -> handleMarkAllAsRead());
        }

        filteredList.addListener((ListChangeListener<Object>) c -> updateEmptyState());

        if (paneCard != null) {
            Rectangle cardClip = new Rectangle();
            cardClip.setArcWidth(40.0);
            cardClip.setArcHeight(40.0);
            cardClip.widthProperty().bind(paneCard.widthProperty());
            cardClip.heightProperty().bind(paneCard.heightProperty());
            paneCard.setClip(cardClip);
        }

        if (lvNotification != null) {
            Rectangle listClip = new Rectangle();
            listClip.setArcWidth(40.0);
            listClip.setArcHeight(40.0);
            listClip.widthProperty().bind(lvNotification.widthProperty());
            listClip.heightProperty().bind(lvNotification.heightProperty());
            lvNotification.setClip(listClip);
        }

        setSelectedTab(lbAllNotification, allAnchorPane);
        loadNotificationsToListview();

        AppControllers.NotificationController = this;
    }

    private void switchTab(TabState state) {
        currentTab = state;
        switch (state) {
            case ALL:
                setSelectedTab(lbAllNotification, allAnchorPane);
                filteredList.setPredicate(p -> Boolean.TRUE.equals(p.getIs_show()));
                break;
            case READ:
                setSelectedTab(lbReadNotification, readAnchorPane);
                filteredList.setPredicate(p -> Boolean.TRUE.equals(p.getIs_show()) && Boolean.TRUE.equals(p.getIs_read()));
                break;
            case UNREAD:
                setSelectedTab(lbUnreadNotification, unReadAnchorPane);
                filteredList.setPredicate(p -> Boolean.TRUE.equals(p.getIs_show()) && !Boolean.TRUE.equals(p.getIs_read()));
                break;
        }
        updateEmptyState();
    }

    private void setSelectedTab(Label lbSelected, AnchorPane paneSelected) {

        lbAllNotification.setStyle(null);
        lbReadNotification.setStyle(null);
        lbUnreadNotification.setStyle(null);

        lbAllNotification.getStyleClass().removeAll("nf_tab_btn_active");
        lbReadNotification.getStyleClass().removeAll("nf_tab_btn_active");
        lbUnreadNotification.getStyleClass().removeAll("nf_tab_btn_active");

        if (allAnchorPane != null) allAnchorPane.getStyleClass().setAll("nf_tab_underline_inactive");
        if (readAnchorPane != null) readAnchorPane.getStyleClass().setAll("nf_tab_underline_inactive");
        if (unReadAnchorPane != null) unReadAnchorPane.getStyleClass().setAll("nf_tab_underline_inactive");

        if (lbSelected != null) {
            if (!lbSelected.getStyleClass().contains("nf_tab_btn_active")) {
                lbSelected.getStyleClass().add("nf_tab_btn_active");
            }
            String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()) ? ThemeHandler.THIRD_COLOR : "#2892FD";
            lbSelected.setStyle("-fx-text-fill: " + thirdColor + ";");
        }

        if (paneSelected != null) {
            paneSelected.getStyleClass().setAll("nf_tab_underline_active");
        }
    }

    private void setupNotificationTabHover(Label label, VBox container, TabState state) {
        if (label == null) return;

        Runnable onEnter = () -> {
            if (currentTab != state) {
                String thirdColor = (ThemeHandler.THIRD_COLOR != null && !ThemeHandler.THIRD_COLOR.isEmpty()) ? ThemeHandler.THIRD_COLOR : "#2892FD";
                label.setStyle("-fx-text-fill: " + thirdColor + ";");
            }
        };

        Runnable onExit = () -> {
            if (currentTab != state) {
                label.setStyle(null);
            }
        };

        label.setCursor(Cursor.HAND);
        label.setOnMouseEntered(e -> onEnter.run());
        label.setOnMouseExited(e -> onExit.run());
        label.setOnMouseClicked(e -> {
            switchTab(state);
            e.consume();
        });

        if (container != null) {
            container.setCursor(Cursor.HAND);
            container.setOnMouseEntered(e -> onEnter.run());
            container.setOnMouseExited(e -> onExit.run());
            container.setOnMouseClicked(e -> {
                switchTab(state);
                e.consume();
            });
        }
    }

    private void handleMarkAllAsRead() {
        LGR.info("User clicked Mark All Read");
        new Thread(() -> {
            PushNotificationModel.markAllNotificationsAsRead();
            Platform.runLater(() -> {
                for (PushNotificationModel model : notificationList) {
                    model.setIs_read(true);
                }
                refreshFilter();
                updateUnreadState();
                if (AppControllers.MainScreenController != null) {
                    AppControllers.MainScreenController.notificationBelliconCount();
                }
                if (lvNotification != null) lvNotification.refresh();
            });
        }).start();
    }

    public void updateUnreadState() {
        Platform.runLater(() -> {
            boolean hasUnread = false;
            for (PushNotificationModel model : notificationList) {
                if (!Boolean.TRUE.equals(model.getIs_read()) && Boolean.TRUE.equals(model.getIs_show())) {
                    hasUnread = true;
                    break;
                }
            }
            if (btnMarkAllRead != null) {
                btnMarkAllRead.setVisible(hasUnread);
                btnMarkAllRead.setManaged(hasUnread);
            }
            updateEmptyState();
        });
    }

    private void updateEmptyState() {
        if (vboxEmptyState == null) return;

        boolean isEmpty = filteredList == null || filteredList.isEmpty();

        if (isEmpty) {
            vboxEmptyState.setVisible(true);
            vboxEmptyState.setManaged(true);

            if (currentTab == TabState.UNREAD) {
                lbEmptyTitle.setText(Localization.getValue("Nothing here"));
                lbEmptySubtitle.setText(Localization.getValue("You have read everything."));
            } else {
                lbEmptyTitle.setText(Localization.getValue("Nothing here"));
                lbEmptySubtitle.setText(Localization.getValue("No notifications to show."));
            }
        } else {
            vboxEmptyState.setVisible(false);
            vboxEmptyState.setManaged(false);
        }
    }

    public void refreshTheme() {
        Platform.runLater(() -> {
            if (lvNotification != null) lvNotification.refresh();
        });
    }

    public void loadNotificationsToListview() {
        new Thread(() -> {
            ObservableList<PushNotificationModel> data = PushNotificationModel.getNotificationsFromLocalDB(50);

            Platform.runLater(() -> {
                notificationList.setAll(data);
                updateUnreadState();
                setupScrollListener();
            });
        }).start();
    }

    // Loads the next page from the local database when the vertical scroll bar reaches the bottom.
    private void setupScrollListener() {
        if (isScrollListenerAdded) return;

        lvNotification.lookupAll(".scroll-bar").forEach(node -> {
            if (node instanceof ScrollBar scrollBar) {
                if (scrollBar.getOrientation() == Orientation.VERTICAL) {
                    isScrollListenerAdded = true;

                    scrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                        if (newVal.doubleValue() >= scrollBar.getMax() - 0.1 && !isLoading) {

                            int lastIndex = notificationList.size();
                            if (lastIndex == 0) return;

                            LGR.info("Bottom of list reached. Current count: " + lastIndex +
                                    ", Scroll Value: " + newVal.doubleValue() + "/" + scrollBar.getMax());
                            isLoading = true;

                            new Thread(() -> {
                                try {
                                    int limit = 50;
                                    LGR.info("Loading next " + limit + " notifications from DB at offset: " + lastIndex);

                                    ObservableList<PushNotificationModel> data = PushNotificationModel.getNotificationsFromLocalDB(lastIndex, limit);

                                    if (data != null && !data.isEmpty()) {
                                        Platform.runLater(() -> {

                                            int addedCount = 0;
                                            for (PushNotificationModel model : data) {
                                                boolean exists = false;
                                                for (PushNotificationModel existing : notificationList) {
                                                    if (existing.getId() == model.getId()) { exists = true; break; }
                                                }
                                                if (!exists) { notificationList.add(model); addedCount++; }
                                            }

                                            LGR.info("Batch added. New items: " + addedCount + ", Total in list: " + notificationList.size());
                                            updateUnreadState();

                                            new Thread(() -> {
                                                try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                                                isLoading = false;
                                            }).start();
                                        });
                                    } else {
                                        LGR.info("No more notifications in database.");
                                        isLoading = false;
                                    }
                                } catch (Exception e) {
                                    LGR.error("Failed to load more notifications", e);
                                    isLoading = false;
                                }
                            }).start();
                        }
                    });
                }
            }
        });
    }

    public void refreshFilter() {
        if (filteredList != null) {
            // Re-applying the same predicate forces the filtered list to re-evaluate its items.
            Predicate<? super PushNotificationModel> currentPredicate = filteredList.getPredicate();
            filteredList.setPredicate(null);
            filteredList.setPredicate(currentPredicate);
        }
        updateEmptyState();
    }

    /**
     * Attach running tracker and break top modules to the notification panel.
     */
    public void attachRunningModulesIfActive() {
        if (vBoxCenter == null) return;

        if (AppData.isTrackerOnRunning) {
            if (AppControllers.RunningTrackerModuleScreen != null
                    && !vBoxCenter.getChildren().contains(AppControllers.RunningTrackerModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.RunningTrackerModuleScreen);
            }
        }

        if (BreakHandler.isBreakOnRunning) {
            if (AppControllers.BreakTopModuleScreen != null
                    && !vBoxCenter.getChildren().contains(AppControllers.BreakTopModuleScreen)) {
                vBoxCenter.getChildren().add(0, AppControllers.BreakTopModuleScreen);
            }
        }
    }

    /**
     * Remove running tracker and break modules from the notification panel.
     */
    public void removeTrackingFxml() {
        Runnable task = () -> {
            if (vBoxCenter == null) return;

            if (AppControllers.RunningTrackerModuleScreen != null) {
                vBoxCenter.getChildren().remove(AppControllers.RunningTrackerModuleScreen);
            }
            if (AppControllers.BreakTopModuleScreen != null) {
                vBoxCenter.getChildren().remove(AppControllers.BreakTopModuleScreen);
            }
            if (AppControllers.RunningBottomBreakModuleScreen != null) {
                vBoxCenter.getChildren().remove(AppControllers.RunningBottomBreakModuleScreen);
            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}

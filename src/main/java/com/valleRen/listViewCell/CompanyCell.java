package com.valleRen.listViewCell;

import com.valleRen.localization.Localization;
import com.valleRen.models.Company;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.log4j.Logger;

/**
 * A company row of the sign-in screen's list: logo (or initials), title, the user's designation and,
 * for a company the user can't enter, its state.
 */
public class CompanyCell extends ListCell<Company> {
    private final Logger LGR = Logger.getLogger(CompanyCell.class);

    @FXML
    private HBox pane;
    @FXML
    private ImageView ivLogo;
    @FXML
    private Label lbInitials;
    @FXML
    private Label lbTitle;
    @FXML
    private Label lbDesignation;
    @FXML
    private Label lbStatus;

    @Override
    protected void updateItem(Company item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            return;
        }
        if (pane == null) {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/list_view_cells/company_cell.fxml"),
                    Localization.getInstance().getSelectedResourceBundle());
            fxmlLoader.setController(this);
            try {
                fxmlLoader.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        lbTitle.setText(item.getTitle());
        lbDesignation.setText(item.getDesignation() != null ? item.getDesignation() : "");

        Image logo = loadLogo(item.getCacheImageLogo());
        ivLogo.setImage(logo);
        ivLogo.setVisible(logo != null);
        lbInitials.setVisible(logo == null);
        lbInitials.setText(initialsOf(item));

        String state = item.isTerminated() ? "Terminated" : (!item.isStatusActive() ? "Inactive" : null);
        lbStatus.setVisible(state != null);
        lbStatus.setManaged(state != null);
        lbStatus.setText(state != null ? Localization.getValue(state) : "");

        setText(null);
        setGraphic(pane);
    }

    private Image loadLogo(String cachedLogoPath) {
        if (cachedLogoPath == null || cachedLogoPath.isBlank() || !new File(cachedLogoPath).isFile()) {
            return null;
        }
        Image image = new Image(new File(cachedLogoPath).toURI().toString(), 36, 36, true, true);
        if (image.isError()) {
            LGR.warn("Could not read company logo " + cachedLogoPath);
            return null;
        }
        return image;
    }

    private static String initialsOf(Company item) {
        Object initial = item.getData() != null ? item.getData().get("company_initial") : null;
        if (initial != null && !initial.toString().isBlank()) {
            return initial.toString();
        }
        String title = item.getTitle() != null ? item.getTitle().trim() : "";
        return title.isEmpty() ? "" : title.substring(0, 1).toUpperCase(Locale.ROOT);
    }
}

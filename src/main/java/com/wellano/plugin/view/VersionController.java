/*
 * Update-prompt controller: it shows the new version number in a label that follows the UI
 * language. It opens the installer download in the system browser, and on "later" it hands control
 * back to the main application. The main application must call setMainApp and setVersionNum after
 * the FXML is loaded; hideLaterButton removes the option to postpone.
 */
package com.wellano.plugin.view;

import com.wellano.plugin.MainApp;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.view.BaseController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class VersionController extends BaseController implements Initializable {
    private MainApp mainApp;
    private String versionNum;
    @FXML
    private Label versionLabel;
    @FXML
    private Button downloadButton;
    @FXML
    private Button laterButton;

    @FXML
    public void download(ActionEvent event){
        try {
            // Opens the installer link in the default browser; a failure is only logged and
            // nothing is shown to the user.
            Desktop.getDesktop().browse(new URI("https://downloads.vendor.example/print/plugin/java/printer_setup.exe"));
        } catch (URISyntaxException | IOException e) {
            logger.error("打开插件下载地址失败", e);
        }
    }

    @FXML
    private void continueToApp(ActionEvent event) {
        // If setMainApp was never called, the button does nothing.
        if (mainApp != null) {
            mainApp.continueToApplication();
        }
    }

    public void hideLaterButton() {
        if (laterButton != null) {
            laterButton.setVisible(false);
            // Marking the button unmanaged also removes the space it took up in the layout, not
            // just its visibility.
            laterButton.setManaged(false);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {}

    public void setMainApp(MainApp mainApp) {
        this.mainApp = mainApp;
    }

    public String getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
        // Binding rather than setting the text re-formats the label whenever the language changes;
        // this needs the injected label, so it must be called after FXML loading.
        versionLabel.textProperty().bind(I18n.binding("update.version", versionNum));
    }

}

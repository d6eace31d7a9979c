/*
 * Main window controller: it fills the print-settings labels from config.properties and opens the
 * print-setup, video-setup and barcode dialogs as modal child windows. It switches the UI language
 * and routes service messages into the shared log text area. Each dialog is loaded through UiI18n
 * and made by createDialog, so its title follows the selected language. Reloading data goes
 * through initData, which runs at initialize and again whenever the print dialog reports a save.
 * startServices must be called after FXML injection, because both background threads write to
 * txtLogging.
 */
package com.wellano.plugin.view;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;
import com.wellano.plugin.common.model.PluginInfo;
import com.wellano.plugin.common.view.BaseController;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.common.view.UiLogUtils;
import com.wellano.plugin.print.service.PrintServer;
import com.wellano.plugin.print.service.ServerThread;
import com.wellano.plugin.print.view.BarCodeController;
import com.wellano.plugin.print.view.PrintSetController;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.service.VideoService;
import com.wellano.plugin.video.view.VideoSetController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class MainController extends BaseController implements Initializable {

    /**
     * Owner of every dialog; if setPrimaryStage was never called, initOwner gets null and the
     * dialogs open without an owner window.
     */
    private Stage primaryStage;
    /**
     * Set only while a failed language change resets the choice box, so the value listener's call
     * to changeLanguage returns at once instead of acting on the reset.
     */
    private boolean changingLanguage;

    @FXML
    private ChoiceBox<String> languageChoice;

    @FXML
    private Label languageIcon;

    @FXML
    private Node logUploadTarget;

    @FXML
    private Button setButton;

    @FXML
    private Button videoSetButton;

    @FXML
    private Button openBarCodeButton;

    @FXML
    private TextArea txtLogging;

    @FXML
    private Label printer;

    @FXML
    private Label width;

    @FXML
    private Label height;

    @FXML
    private Label left;

    @FXML
    private Label right;

    @FXML
    private Label top;

    @FXML
    private Label bottom;

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    @FXML
    public void appendText(String key, Object... arguments) {
        // Entries written here are tagged "app", while video messages use the "video" tag.
        UiLogUtils.append(txtLogging, "app", key, arguments);
    }

    @FXML
    public void printSet(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getClassLoader().getResource("fxml/printSet.fxml"));
            Parent root = UiI18n.load(loader);
            PrintSetController controller = loader.getController();
            // Passing initData as the save callback refreshes the printer and margin labels once
            // the user saves in the dialog.
            controller.setOnSaved(this::initData);
            Stage dialog = createDialog("print.title", root, false);
            controller.setStage(dialog);
            dialog.showAndWait();
        } catch (IOException e) {
            // A load failure is logged in full, and the user only sees a generic localized error
            // line.
            logger.error("打开打印设置失败", e);
            appendText("error.operation");
        }
    }

    @FXML
    public void videoSet(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getClassLoader().getResource("fxml/videoSet.fxml"));
            Parent root = UiI18n.load(loader);
            VideoSetController controller = loader.getController();
            // Connection messages from the video dialog go to the main log area instead of the
            // dialog itself.
            controller.setConnectionLogger(key -> UiLogUtils.append(txtLogging, "video", key));
            Stage dialog = createDialog("video.title", root, true);
            controller.setStage(dialog);
            controller.fitLayout(root);
            // Window decoration size is only known once the stage is shown, so the minimum is
            // computed then as the content's minimum plus the stage-minus-scene difference. For
            // example, a 600 px root minimum in a 616 px stage with a 600 px scene gives 616.
            dialog.setOnShown(e -> {
                dialog.setMinWidth(root.minWidth(-1) + dialog.getWidth() - dialog.getScene().getWidth());
                dialog.setMinHeight(root.minHeight(-1) + dialog.getHeight() - dialog.getScene().getHeight());
            });
            dialog.showAndWait();
        } catch (IOException e) {
            logger.error("打开视频设置失败", e);
            appendText("error.operation");
        }
    }

    @FXML
    public void openBarCode(ActionEvent event) throws FileNotFoundException {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getClassLoader().getResource("fxml/barCode.fxml"));
            Parent root = UiI18n.load(loader);
            BarCodeController controller = loader.getController();
            Stage dialog = createDialog("barcode.title", root, false);
            controller.setStage(dialog);
            dialog.showAndWait();
        } catch (IOException e) {
            logger.error("打开设备绑定窗口失败", e);
            appendText("error.operation");
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Registered before anything else so that video service messages reach the log area from
        // the start.
        VideoService.setUiLogger((key, arguments) -> UiLogUtils.append(txtLogging, "video", key, arguments));
        languageChoice.getItems().setAll(I18n.LANGUAGES);
        languageChoice.setConverter(new StringConverter<String>() {
            @Override
            public String toString(String language) {
                // A null value shows an empty string rather than calling nativeName.
                return language == null ? "" : I18n.nativeName(language);
            }

            @Override
            public String fromString(String label) {
                // Maps a displayed native name back to its language code; text that matches no
                // language falls back to "zh-CN".
                return I18n.LANGUAGES.stream()
                        .filter(language -> I18n.nativeName(language).equals(label))
                        .findFirst()
                        .orElse("zh-CN");
            }
        });
        // The value is set before the listener is added, so showing the current language does not
        // start a language change.
        languageChoice.setValue(I18n.language());
        languageChoice.setTooltip(UiI18n.tooltip("hint.app.language"));
        languageIcon.setTooltip(UiI18n.tooltip("hint.app.language"));
        Tooltip.install(logUploadTarget, UiI18n.tooltip("hint.app.log.upload"));
        languageIcon.setLabelFor(languageChoice);
        languageIcon.setOnMouseClicked(event -> languageChoice.show());
        languageChoice.valueProperty().addListener((observable, before, after) -> changeLanguage(after));
        Tooltip printerName = UiI18n.tooltip("hint.print.printer");
        // The printer tooltip mirrors the label text, which helps when a long printer name is cut
        // off.
        printerName.textProperty().bind(printer.textProperty());
        printer.setTooltip(printerName);
        width.setTooltip(UiI18n.tooltip("hint.common.width"));
        height.setTooltip(UiI18n.tooltip("hint.common.height"));
        left.setTooltip(UiI18n.tooltip("hint.print.left"));
        right.setTooltip(UiI18n.tooltip("hint.print.right"));
        top.setTooltip(UiI18n.tooltip("hint.print.top"));
        bottom.setTooltip(UiI18n.tooltip("hint.print.bottom"));
        initData();
    }

    public void initData() {
        Properties configProp = readPropertiesByFileName("config.properties");
        String defaultPrint = configProp.getProperty("print.n");
        // "null" in the config falls back to the system default printer
        if ("null".equals(defaultPrint)) {
            defaultPrint = new PrintServer().getDefaultPrintServices();
            logger.info("使用系统默认打印机: {}", defaultPrint);
        }
        // A bound text property cannot be set directly, so any earlier "none" binding is removed
        // before setText runs.
        printer.textProperty().unbind();
        if (defaultPrint != null && !defaultPrint.isEmpty()) {
            printer.setText(defaultPrint);
        } else {
            printer.textProperty().bind(I18n.binding("common.none"));
        }
        width.setText(configProp.getProperty("print.w"));
        height.setText(configProp.getProperty("print.h"));
        left.setText(configProp.getProperty("print.l"));
        right.setText(configProp.getProperty("print.r"));
        top.setText(configProp.getProperty("print.t"));
        bottom.setText(configProp.getProperty("print.b"));
    }

    public void startServices() {
        // The print server runs on its own named thread and writes to the same log area.
        new Thread(new ServerThread(txtLogging),"print-server").start();
        new Thread(() -> {
            // Video startup is skipped when no video configuration exists on disk.
            if (!VideoConfig.configuredOnDisk()) {
                return;
            }
            VideoService service = VideoService.get();
            // A "checking" line is written first, and later replaced in place by the ok or failed
            // line, so the log shows one final outcome.
            UiLogUtils.append(txtLogging, "video", "video.start.checking");
            String failureKey = service.startWithCheck();
            if (failureKey == null) {
                UiLogUtils.replaceLast(txtLogging, "video", "video.start.checking", "video.start.ok");
            } else {
                UiLogUtils.replaceLast(txtLogging, "video", "video.start.checking",
                        "video.start.failed", new I18nException(failureKey));
            }
        }, "video-start").start();
        // This runs on the calling thread at once, so the log path line may appear before the
        // video thread's lines.
        appendText("app.log.path", logFile().getAbsolutePath());
    }

    private File logFile() {
        // Resolved against the process working directory, so the path shown depends on where the
        // application was started.
        return new File(System.getProperty("user.dir"), "logs/print.log");
    }

    private Stage createDialog(String title, Parent root, boolean resizable) {
        Stage dialog = new Stage();
        dialog.titleProperty().bind(I18n.binding(title));
        dialog.setResizable(resizable);
        dialog.initOwner(primaryStage);
        // Application-modal dialogs block input to every window, and showAndWait in the callers
        // returns only once the dialog closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.getIcons().add(new Image(getClass().getClassLoader().getResource(PluginInfo.LOGO_PATH).toExternalForm()));
        dialog.setScene(new Scene(root));
        return dialog;
    }

    private void changeLanguage(String language) {
        // Null values and reselecting the current language are ignored.
        if (changingLanguage || language == null || language.equals(I18n.language())) {
            return;
        }
        try {
            I18n.select(language);
        } catch (IOException e) {
            logger.error("保存界面语言失败", e);
            changingLanguage = true;
            // Resets the choice box to the language that is still active, so the UI does not show
            // a language that failed to save.
            languageChoice.setValue(I18n.language());
            changingLanguage = false;
            appendText("app.language.error");
        }
    }
}

/*
 * Printer settings dialog backed by config.properties: initialize fills the printer list, where
 * the literal "null" means the system default, and six size and margin fields from print.* keys.
 * save reads the file again, keeps every other key, overwrites the seven print.* keys, writes the
 * file, runs the onSaved callback and then closes the window.
 */
package com.wellano.plugin.print.view;

import com.wellano.plugin.common.view.BaseController;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.print.service.PrintServer;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * 描述：打印设置窗口，选择打印机并设置纸张尺寸与页边距，保存到 config.properties。
 */
public class PrintSetController extends BaseController implements Initializable {

    private static final String CONFIG = "config.properties";

    private Stage stage;
    private Runnable onSaved;

    @FXML
    private ChoiceBox<String> printerChoice;

    @FXML
    private TextField widthField;

    @FXML
    private TextField heightField;

    @FXML
    private TextField leftField;

    @FXML
    private TextField rightField;

    @FXML
    private TextField topField;

    @FXML
    private TextField bottomField;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Properties properties = readPropertiesByFileName(CONFIG);
        // "null" 表示系统默认打印机
        printerChoice.setConverter(UiI18n.converter(Collections.singletonMap("null", "print.defaultPrinter")));
        printerChoice.getItems().add("null");
        printerChoice.getItems().addAll(new PrintServer().getPrintServices());
        // Without a stored print.n, the default-printer entry is selected.
        printerChoice.setValue(properties.getProperty("print.n", "null"));
        widthField.setText(properties.getProperty("print.w"));
        heightField.setText(properties.getProperty("print.h"));
        leftField.setText(properties.getProperty("print.l"));
        rightField.setText(properties.getProperty("print.r"));
        topField.setText(properties.getProperty("print.t"));
        bottomField.setText(properties.getProperty("print.b"));
    }

    @FXML
    public void save(ActionEvent event) {
        // Reads the file again instead of reusing the copy from initialize, so keys written
        // elsewhere while the dialog was open survive the save.
        Properties properties = readPropertiesByFileName(CONFIG);
        // 保留配置文件中的其他键
        Map<String, String> dataMap = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            dataMap.put(name, properties.getProperty(name));
        }
        // A cleared choice is stored as "null", the same marker the default-printer entry uses.
        dataMap.put("print.n", printerChoice.getValue() == null ? "null" : printerChoice.getValue());
        // Each numeric field passes through checkNumberInputValue along with the file's current
        // properties and its key, so the value written is whatever that helper returns, not
        // necessarily the typed text.
        dataMap.put("print.w", checkNumberInputValue(properties, "print.w", widthField.getText()));
        dataMap.put("print.h", checkNumberInputValue(properties, "print.h", heightField.getText()));
        dataMap.put("print.l", checkNumberInputValue(properties, "print.l", leftField.getText()));
        dataMap.put("print.r", checkNumberInputValue(properties, "print.r", rightField.getText()));
        dataMap.put("print.t", checkNumberInputValue(properties, "print.t", topField.getText()));
        dataMap.put("print.b", checkNumberInputValue(properties, "print.b", bottomField.getText()));
        // Writes the merged map, so untouched keys are rewritten with the values just read;
        // onSaved runs only after this and before the window closes.
        writePropertiesByFileName(CONFIG, dataMap);
        logger.info("打印设置已保存: {}", dataMap);
        if (onSaved != null) {
            onSaved.run();
        }
        close(event);
    }

    @FXML
    public void close(ActionEvent event) {
        // Does nothing if setStage was never called, in which case Save leaves the window open.
        if (stage != null) {
            stage.close();
        }
    }
}

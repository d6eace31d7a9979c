/*
 * Loads the main window and the version-update window from FXML through UiI18n and checks their
 * texts. The tests also expect that switching language re-renders controls and log lines that are
 * already shown, and that the choice is written to app.properties in the working directory. Every
 * UI step runs inside onFx.
 */
package com.wellano.plugin.view;

import static com.wellano.plugin.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.FxTestSupport;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.view.UiI18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainWindowTest {

    /**
     * Runs once for the class, before any onFx call in the tests.
     */
    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @Test
    void switchingLanguageReRendersMainWindowAndPersists() throws Exception {
        File appProperties = new File(System.getProperty("user.dir"), "app.properties");
        // Keeps the user's app.properties bytes so that the finally block can put them back. Null
        // records that the file did not exist, in which case the file is deleted afterwards.
        byte[] saved = appProperties.isFile() ? Files.readAllBytes(appProperties.toPath()) : null;
        try {
            onFx(() -> {
                // Starting from zh-CN makes the first assertions independent of whatever language
                // an earlier run left selected.
                I18n.select("zh-CN");
                FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/RootLayout.fxml"));
                Parent root = UiI18n.load(loader);
                MainController controller = loader.getController();
                Button printSet = (Button) root.lookup("#setButton");
                TextArea log = (TextArea) root.lookup("#txtLogging");
                // The log line is added before the switch, so the later assertion proves that
                // existing log entries are re-translated, not only new ones.
                controller.appendText("app.log.path", "logs/print.log");
                assertEquals("打印设置", printSet.getText());
                assertTrue(log.getText().endsWith("[应用] 日志文件：logs/print.log\n"), log.getText());

                // Nothing is reloaded here: the same Button and TextArea nodes must change text in
                // place.
                I18n.select("en");
                assertEquals("Print settings", printSet.getText());
                assertTrue(log.getText().endsWith("[App] Log file: logs/print.log\n"), log.getText());
                return null;
            });
            // The file is read only after onFx has returned, so the language switch has already
            // finished.
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(appProperties)) {
                properties.load(in);
            }
            assertEquals("en", properties.getProperty("ui.language"));
        } finally {
            // Restores zh-CN and the saved file even when an assertion fails, so that later tests
            // start from the same state.
            onFx(() -> {
                I18n.select("zh-CN");
                return null;
            });
            if (saved == null) {
                Files.deleteIfExists(appProperties.toPath());
            } else {
                Files.write(appProperties.toPath(), saved);
            }
        }
    }

    @Test
    void updateWindowShowsNewVersionAndHidesLaterBelowLowestVersion() throws Exception {
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/versionUpdate.fxml"));
            Parent root = UiI18n.load(loader);
            VersionController controller = loader.getController();
            controller.setVersionNum("2.0.0");
            assertEquals("最新版本：2.0.0", ((Label) root.lookup("#versionLabel")).getText());
            controller.hideLaterButton();
            assertFalse(root.lookup("#laterButton").isVisible());
            return null;
        });
    }
}

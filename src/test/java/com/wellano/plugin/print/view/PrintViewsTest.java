package com.wellano.plugin.print.view;

import static com.wellano.plugin.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.wellano.plugin.FxTestSupport;
import com.wellano.plugin.common.util.NetUtils;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.UiI18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintViewsTest {


    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    static Parent load(String fxml, FXMLLoader loader) throws Exception {
        loader.setLocation(PrintViewsTest.class.getClassLoader().getResource(fxml));
        return UiI18n.load(loader);
    }

    @Test
    void printSettingsSaveKeepsOtherKeysAndOldValueForNonNumber() throws Exception {
        File config = new File(PropertiesUtils.applicationDirectory(), "config.properties");
        byte[] saved = config.isFile() ? Files.readAllBytes(config.toPath()) : null;
        Properties before = PropertiesUtils.readPropertiesFromClassPath("config.properties");
        before.setProperty("print.p", "P1");
        try (OutputStream out = new FileOutputStream(config)) {
            before.store(out, null);
        }
        AtomicBoolean savedCallback = new AtomicBoolean();
        String[] chosen = new String[1];
        try {
            onFx(() -> {
                FXMLLoader loader = new FXMLLoader();
                Parent root = load("fxml/printSet.fxml", loader);
                PrintSetController controller = loader.getController();
                Stage stage = new Stage();
                stage.setScene(new Scene(root));
                stage.show();
                controller.setStage(stage);
                controller.setOnSaved(() -> savedCallback.set(true));
                @SuppressWarnings("unchecked")
                ChoiceBox<String> printers = (ChoiceBox<String>) root.lookup("#printerChoice");
                assertEquals("null", printers.getValue());
                chosen[0] = printers.getItems().get(printers.getItems().size() - 1);
                printers.setValue(chosen[0]);
                ((TextField) root.lookup("#widthField")).setText("120");
                ((TextField) root.lookup("#heightField")).setText("abc");
                ((TextField) root.lookup("#leftField")).setText("3");
                ((TextField) root.lookup("#rightField")).setText(" ");
                ((Button) root.lookup("#saveButton")).fire();
                assertFalse(stage.isShowing());
                return null;
            });
            Properties after = new Properties();
            try (InputStream in = new FileInputStream(config)) {
                after.load(in);
            }
            assertTrue(savedCallback.get());
            assertEquals(chosen[0], after.getProperty("print.n"));
            assertEquals("120", after.getProperty("print.w"));
            assertEquals(before.getProperty("print.h"), after.getProperty("print.h"));
            assertEquals("3", after.getProperty("print.l"));
            assertEquals(before.getProperty("print.r"), after.getProperty("print.r"));
            assertEquals("P1", after.getProperty("print.p"));
            assertEquals(before.getProperty("print.v"), after.getProperty("print.v"));
        } finally {
            if (saved == null) {
                Files.deleteIfExists(config.toPath());
            } else {
                Files.write(config.toPath(), saved);
            }
        }
    }

    @Test
    void barCodeDecodesToPrintServiceAddress() throws Exception {
        String address = "ws://" + NetUtils.getIpv4HostIP() + ":8936";
        onFx(() -> {
            Parent root = load("fxml/barCode.fxml", new FXMLLoader());
            assertEquals(address, ((Label) root.lookup("#addressLabel")).getText());
            Image image = ((ImageView) root.lookup("#barCodeImage")).getImage();
            int width = (int) image.getWidth();
            int height = (int) image.getHeight();
            int[] pixels = new int[width * height];
            image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            assertEquals(address, new MultiFormatReader().decode(bitmap).getText());
            return null;
        });
    }
}

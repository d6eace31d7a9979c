/*
 * Loads the video settings window from fxml/videoSet.fxml against the live VideoService
 * configuration, pointed at the ffmpeg under stubs/ffmpeg. It waits for the camera scan to report
 * two cameras, then checks the device choices, that each invalid field shows its own error in the
 * status label, and that restoreDefaults refills the form. The bytes of video.properties must be
 * the same before and after, and the live config is put back from a snapshot. Every control is
 * touched on the FX thread through onFx.
 */
package com.wellano.plugin.video.view;

import static com.wellano.plugin.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wellano.plugin.FxTestSupport;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.service.VideoService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 视频设置窗口：扫描替身摄像头，错误输入只在状态栏提示、不保存，恢复默认值重填表单。 */
class VideoSetControllerTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @Test
    @SuppressWarnings("unchecked")
    void scansAndRejectsWrongInputWithoutSaving() throws Exception {
        File file = new File(PropertiesUtils.applicationDirectory(), "video.properties");
        // The file's bytes, or null when there is none, to prove later that nothing was saved.
        byte[] before = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        VideoConfig live = VideoService.get().config();
        // The live config is changed in place below, so a snapshot is taken to restore it in the
        // finally block.
        VideoConfig original = live.snapshot();
        live.ffmpegPath(System.getProperty("user.dir") + "/stubs/ffmpeg/ffmpeg");
        live.storagePath(dir.toString());
        // With both devices cleared and no saved selection, the scan is expected to fill the first
        // choice with the first camera found.
        live.localDevice(0, "");
        live.localDevice(1, "");
        live.localSelectionSaved(false);
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/videoSet.fxml"));
            Parent root = onFx(() -> UiI18n.load(loader));
            VideoSetController controller = loader.getController();
            Label status = (Label) root.lookup("#previewStatus");
            String found = I18n.text("status.camerasFound", 2);
            // Reads the label through onFx every 100 ms for up to 20 s, until the scan reports two
            // cameras.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end
                    && !found.equals(onFx(status::getText)); ) {
                Thread.sleep(100);
            }
            onFx(() -> {
                assertEquals(found, status.getText());
                ChoiceBox<String> first = (ChoiceBox<String>) root.lookup("#localDevice");
                ChoiceBox<String> second = (ChoiceBox<String>) root.lookup("#localDevice2");
                assertEquals("Integrated Camera", first.getValue());
                // The second choice offers a blank entry plus the remaining camera. The camera
                // already chosen first is not listed.
                assertArrayEquals(new Object[]{"", "USB2.0 HD UVC WebCam"}, second.getItems().toArray());
                assertArrayEquals(new Object[]{"", "Microphone (Realtek(R) Audio)"},
                        ((ChoiceBox<String>) root.lookup("#localAudio")).getItems().toArray());

                ((CheckBox) root.lookup("#multiCamera")).setSelected(true);
                second.setValue("USB2.0 HD UVC WebCam");
                // Once the second choice takes the USB camera, the first no longer lists it, so
                // one camera cannot be picked twice.
                assertFalse(first.getItems().contains("USB2.0 HD UVC WebCam"));
                // Rows of field id, wrong value and expected message key. Each save(null) must
                // stop with that field's message.
                String[][] wrong = {
                        {"#previewFps", "3", "error.fps"},
                        {"#composeWidth", "641", "error.dimensions"},
                        {"#storagePath", "video", "error.folder"},
                        {"#uploadDomain", "http://127.0.0.1:8080/wms", "error.domain"},
                        {"#maxStorageDays", "x", "error.integer"}};
                for (String[] row : wrong) {
                    TextField field = (TextField) root.lookup(row[0]);
                    String good = field.getText();
                    field.setText(row[1]);
                    controller.save(null);
                    assertEquals(I18n.text(row[2]), status.getText(), row[0]);
                    // Putting the good value back makes each next row fail only on its own field.
                    field.setText(good);
                }
                ((TextField) root.lookup("#previewFps")).setText("12");
                controller.restoreDefaults(null);
                assertEquals(String.valueOf(VideoConfig.loadDefaults().previewFps()),
                        ((TextField) root.lookup("#previewFps")).getText());
                assertEquals(VideoConfig.loadDefaults().storagePath(), ((TextField) root.lookup("#storagePath")).getText());
                assertEquals(I18n.text("status.defaults"), status.getText());
                return null;
            });
            // Identical bytes show no save happened. Two nulls, when the file never existed, also
            // pass.
            byte[] after = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            assertArrayEquals(before, after, "错误输入不应写入 video.properties");
        } finally {
            // Copies the snapshot's values back into the live config, even when an assertion
            // failed.
            live.apply(original);
        }
    }
}

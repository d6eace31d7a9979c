/*
 * Shows live preview frames in a non-modal JavaFX window owned by the caller's stage, with a
 * centered status label that hides once frames arrive. The title is rebuilt from window size,
 * source and output resolution, measured frame rate, audio device and status, and is set only when
 * its text changes. The first show or first frame fits the window into 90% of the owner's screen.
 * Pane resizes are debounced for 500 ms and turned into a requested preview resolution for the
 * size listener, and minimizing pauses display through the pause listener.
 */
package com.wellano.plugin.video.view;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.model.PluginInfo;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * 录制预览窗：显示预览画面，并在标题中显示窗口、源与输出分辨率、帧率和音频设备。
 */
public class VideoPreviewWindow {

    /**
     * The Stage is created in a field initializer, so this window must be constructed on the
     * JavaFX application thread, like every call on it.
     */
    private final Stage stage = new Stage();
    private final ImageView imageView = new ImageView();
    private final StackPane pane = new StackPane();
    private final Label message = new Label(I18n.text("status.connecting"));
    /**
     * Set by whichever of show() or showFrame() runs first; after that the window size is left to
     * the user.
     */
    private boolean sized;
    private String sourceResolution = "";
    /**
     * Holds an i18n key, not display text; setSourceSize switches it between the capture and
     * composed captions.
     */
    private String sourceCaption = "preview.capture";
    private String outputResolution = "";
    private String status = I18n.text("status.connecting");
    private String audioDevice = "";
    private boolean audioAvailable = true;
    /**
     * frameCount and windowStart form a one-second counting window; a windowStart of 0 means no
     * window has begun, and fps keeps the last completed window's rate.
     */
    private int frameCount;
    private long windowStart;
    private int fps;
    /**
     * Restarted by every pane size change, so requestPreviewSize runs only after 500 ms without a
     * further resize.
     */
    private final PauseTransition resizeDelay =
            new PauseTransition(Duration.millis(500));
    private BiConsumer<Integer, Integer> onSizeChanged;
    private Consumer<Boolean> onDisplayPaused;
    /**
     * Last resolution sent to onSizeChanged; both start at 0, so the first computed size is always
     * reported.
     */
    private int requestedWidth;
    private int requestedHeight;
    // 标题只在内容变化时设置；nextTitleNanos 把帧回调里的标题刷新限制为每秒一次
    private String lastTitle = "";
    private long nextTitleNanos;

    public VideoPreviewWindow(Stage owner) {
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        // 图片随 pane 尺寸保持比例缩放
        imageView.fitWidthProperty().bind(pane.widthProperty());
        imageView.fitHeightProperty().bind(pane.heightProperty());
        // 最小尺寸设为 0，避免 pane 被 ImageView 的内容尺寸撑住
        pane.setMinSize(0, 0);
        message.setWrapText(true);
        message.setAlignment(Pos.CENTER);
        message.setTextAlignment(TextAlignment.CENTER);
        StackPane.setAlignment(message, Pos.CENTER);
        message.setMaxWidth(560);
        message.setStyle("-fx-font-family: '" + I18n.fontFamily()
                + "'; -fx-text-fill: #d4d4d4; -fx-font-size: 14px; -fx-padding: 24;");
        message.setMouseTransparent(true);
        pane.getChildren().addAll(imageView, message);
        pane.setStyle("-fx-background-color: #1b1b1b;");
        stage.initOwner(owner);
        stage.initModality(Modality.NONE);
        stage.getIcons().add(new Image(getClass().getClassLoader().getResourceAsStream(PluginInfo.LOGO_PATH)));
        stage.setScene(new Scene(pane));
        // 窗口尺寸变化只刷新标题；画面区域尺寸变化经防抖后重新请求预览分辨率
        stage.widthProperty().addListener((obs, before, after) -> updateTitle());
        stage.heightProperty().addListener((obs, before, after) -> updateTitle());
        pane.widthProperty().addListener((obs, before, after) -> resizeDelay.playFromStart());
        pane.heightProperty().addListener((obs, before, after) -> resizeDelay.playFromStart());
        resizeDelay.setOnFinished(e -> requestPreviewSize());
        stage.iconifiedProperty().addListener((obs, wasIconified, iconified) -> onIconifiedChanged(iconified));
        updateTitle();
    }

    // 最小化时停止显示并清空帧率统计；恢复后重新上报预览尺寸
    private void onIconifiedChanged(boolean iconified) {
        // Stopping the debounce keeps a pending resize from firing while minimized; resetting the
        // counters makes the first frame after restore start a fresh fps window.
        resizeDelay.stop();
        imageView.setImage(null);
        fps = 0;
        frameCount = 0;
        windowStart = 0;
        if (onDisplayPaused != null) onDisplayPaused.accept(iconified);
        // On restore the current size is reported at once instead of after the debounce, and only
        // if it differs from the last request.
        if (!iconified) requestPreviewSize();
    }

    public void show() {
        if (!sized) {
            // With no frame yet, the window gets a 16:9 default of 960 × 540 before being fitted
            // to the screen.
            sizeTo(960, 540, stage.getOwner());
            sized = true;
        }
        stage.show();
        stage.toFront();
    }

    public void close() {
        resizeDelay.stop();
        stage.close();
    }

    public void setOnHidden(Runnable action) {
        // Each call replaces the previous hidden handler.
        stage.setOnHidden(e -> action.run());
    }

    public void setAudioDevice(String device) {
        audioDevice = device == null ? "" : device.trim();
        updateTitle();
    }

    public void setStatus(String text) {
        String next = text == null ? "" : text;
        // Identical text returns early so repeated updates do not rebuild the title; an empty
        // string hides the overlay label.
        if (next.equals(status)) {
            return;
        }
        status = next;
        message.setText(status);
        message.setVisible(!status.isEmpty());
        updateTitle();
    }

    /** 宽高均为正时记录源分辨率，否则保留原值。 */
    public void setSourceSize(int width, int height, boolean composed) {
        // The title is not refreshed here; the new value shows on the next updateTitle, such as
        // the next frame's throttled refresh.
        if (width > 0 && height > 0) {
            sourceResolution = width + " × " + height;
            sourceCaption = composed ? "preview.composed" : "preview.capture";
        }
    }

    public void showFrame(Image image) {
        imageView.setImage(image);
        // Status is dropped as soon as a frame arrives, while the label keeps its old text;
        // showedStatus forces an immediate title refresh so the status suffix disappears.
        boolean showedStatus = !status.isEmpty();
        status = "";
        if (message.isVisible()) {
            message.setVisible(false);
        }
        countFrame();
        if (!sized) {
            // The first frame sizes the window to the image's pixel size when show() has not
            // already done so.
            sizeTo(image.getWidth(), image.getHeight(), stage.getOwner());
            sized = true;
        }
        // 标题每秒最多刷新一次；刚从状态提示切到画面时立即刷新
        long now = System.nanoTime();
        if (showedStatus || now >= nextTitleNanos) {
            nextTitleNanos = now + 1_000_000_000L;
            updateTitle();
        }
    }

    private void countFrame() {
        long now = System.nanoTime();
        // The first frame only starts the window and is not counted. Example: 31 frames counted
        // 1.05 s later give round(31e9 / 1.05e9) = round(29.52) = 30 fps, and counting restarts
        // from that moment.
        if (windowStart == 0) {
            windowStart = now;
            frameCount = 0;
            return;
        }
        frameCount++;
        long elapsed = now - windowStart;
        if (elapsed >= 1_000_000_000L) {
            fps = (int) Math.round(frameCount * 1_000_000_000d / elapsed);
            frameCount = 0;
            windowStart = now;
        }
    }

    private void updateTitle() {
        StringBuilder title = new StringBuilder(I18n.text("preview.title"));
        // The unavailable marker appears only when a device is named, right after the base title;
        // when audio works the device name goes near the end instead.
        if (!audioDevice.isEmpty() && !audioAvailable) {
            title.append("  ").append(I18n.text("preview.audioUnavailable"));
        }
        // Stage width and height are NaN until first shown, and NaN comparisons are false, so the
        // window size is left out until then.
        if (stage.getWidth() > 0 && stage.getHeight() > 0) {
            title.append("  ").append(I18n.text("preview.window")).append(' ')
                    .append(Math.round(stage.getWidth()))
                    .append(" × ")
                    .append(Math.round(stage.getHeight()));
        }
        if (!sourceResolution.isEmpty()) {
            title.append("  ").append(I18n.text(sourceCaption)).append(' ').append(sourceResolution);
        }
        if (!outputResolution.isEmpty()) {
            title.append("  ").append(I18n.text("preview.output")).append(' ').append(outputResolution);
        }
        if (fps > 0) title.append("  ").append(I18n.text("preview.fps", fps));
        if (!audioDevice.isEmpty() && audioAvailable) {
            title.append("  ").append(I18n.text("video.audio")).append(": ").append(audioDevice);
        }
        if (!status.isEmpty()) {
            title.append("  -  ").append(status);
        }
        String value = title.toString();
        // Skipping unchanged text keeps per-frame and per-resize calls from resetting the stage
        // title each time.
        if (!value.equals(lastTitle)) {
            lastTitle = value;
            stage.setTitle(value);
        }
    }

    /**
     * The first pass sizes the pane without knowing the decorations; after show() the
     * stage-minus-scene size gives the border and title bar, and the second pass fits content plus
     * that frame into 90% of the visible screen. Scale never exceeds 1, so small images are not
     * enlarged. Example: a 2560 × 1440 image on 1920 × 1080 bounds with a 16 × 39 frame gives
     * limits 1728 × 972 and scale min(1712/2560, 933/1440) ≈ 0.648, so the stage becomes about
     * 1675 × 972.
     */
    private void sizeTo(double width, double height, Window owner) {
        Rectangle2D bounds = screenBounds(owner);
        double maxWidth = bounds.getWidth() * 0.90;
        double maxHeight = bounds.getHeight() * 0.90;
        double scale = Math.min(1, Math.min(maxWidth / width, maxHeight / height));
        pane.setPrefSize(width * scale, height * scale);
        stage.setX(bounds.getMinX() + (bounds.getWidth() - width * scale) / 2);
        stage.setY(bounds.getMinY() + (bounds.getHeight() - height * scale) / 2);
        stage.show();
        // 显示后量出窗口装饰尺寸，再按扣除装饰后的可用区域重算缩放
        double frameWidth = Math.max(0, stage.getWidth() - stage.getScene().getWidth());
        double frameHeight = Math.max(0, stage.getHeight() - stage.getScene().getHeight());
        scale = Math.min(1, Math.min((maxWidth - frameWidth) / width,
                (maxHeight - frameHeight) / height));
        stage.setWidth(Math.ceil(width * scale) + frameWidth);
        stage.setHeight(Math.ceil(height * scale) + frameHeight);
        // Minimum size is 480 × 270 unless the fitted window is smaller, so a small window is not
        // forced to grow.
        stage.setMinWidth(Math.min(480, stage.getWidth()));
        stage.setMinHeight(Math.min(270, stage.getHeight()));
        // 按最终窗口尺寸重新居中
        stage.setX(bounds.getMinX() + (bounds.getWidth() - stage.getWidth()) / 2);
        stage.setY(bounds.getMinY() + (bounds.getHeight() - stage.getHeight()) / 2);
        stage.toFront();
    }

    /**
     * Unlike setSourceSize, the values are not checked, so zero or negative sizes are shown as
     * given.
     */
    public void setOutputSize(int width, int height) {
        outputResolution = width + " × " + height;
        updateTitle();
    }

    /**
     * Only an actual change refreshes the title.
     */
    public void setAudioAvailable(boolean available) {
        if (audioAvailable != available) {
            audioAvailable = available;
            updateTitle();
        }
    }

    private Rectangle2D screenBounds(Window owner) {
        // With no owner the primary screen is used; otherwise the screen holding the owner's
        // center point, falling back to primary if that point lies on no screen.
        if (owner == null) {
            return Screen.getPrimary().getVisualBounds();
        }
        double centerX = owner.getX() + owner.getWidth() / 2d;
        double centerY = owner.getY() + owner.getHeight() / 2d;
        return Screen.getScreensForRectangle(centerX, centerY, 1, 1).stream().findFirst()
                .map(Screen::getVisualBounds)
                .orElse(Screen.getPrimary().getVisualBounds());
    }

    /**
     * 按画面区域尺寸与所在屏幕 DPI 计算预览分辨率（宽取 160 的倍数、高取 90 的倍数，
     * 限制在 320×180 到 1920×1080 之间），仅在结果变化时通知监听者。
     * 窗口未显示、已最小化或无监听者时不处理。
     */
    private void requestPreviewSize() {
        if (!stage.isShowing() || stage.isIconified() || onSizeChanged == null) {
            return;
        }
        // The screen is chosen from the stage's whole rectangle, unlike screenBounds, which uses
        // the owner's center.
        Screen screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(), stage.getWidth(),
                stage.getHeight()).stream().findFirst().orElse(Screen.getPrimary());
        // DPI below 96 counts as scale 1, so the request is never below the pane's logical size.
        // Width and height round up independently, so the ratio can differ from the pane's.
        // Example: a 1000 × 560 pane at 144 DPI gives scale 1.5, width ceil(1500 / 160) × 160 =
        // 1600 and height ceil(840 / 90) × 90 = 900.
        double scale = Math.max(1, screen.getDpi() / 96);
        int width = Math.max(320, Math.min(1920, (int) Math.ceil(pane.getWidth() * scale / 160) * 160));
        int height = Math.max(180, Math.min(1080, (int) Math.ceil(pane.getHeight() * scale / 90) * 90));
        // 只在分辨率变化时通知外层
        if (width != requestedWidth || height != requestedHeight) {
            requestedWidth = width;
            requestedHeight = height;
            onSizeChanged.accept(width, height);
        }
    }

    /**
     * Only one listener is kept. If the window is not showing when the timer fires, nothing is
     * reported until the next pane resize or restore from minimized.
     */
    public void setOnSizeChanged(BiConsumer<Integer, Integer> listener) {
        onSizeChanged = listener;
        // 不等用户"第一次改尺寸"：注册后即按当前尺寸上报一次
        resizeDelay.playFromStart();
    }

    /**
     * 最小化时以 true 通知，恢复时以 false 通知。
     */
    public void setOnDisplayPaused(Consumer<Boolean> listener) {
        // Only one listener is kept; on restore onIconifiedChanged calls it before the size is
        // reported again.
        onDisplayPaused = listener;
    }
}

/*
 * Drives the video settings dialog. It fills the form from the current VideoConfig, scans local
 * cameras and audio devices in the background, and validates and applies edits; it also runs a
 * live preview and tests the upload connection. Every action starts from collectFormConfig or a
 * config snapshot, which overlays the form fields on a copy of the live config. Slow work runs on
 * the settingsWorker and connectionWorker single threads, and UI updates come back through
 * Platform.runLater. Generation counters for the preview and the connection test let late
 * asynchronous results be dropped once the user has moved on. Hiding the stage stops the preview
 * and shuts both workers down for good.
 */
package com.wellano.plugin.video.view;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;
import com.wellano.plugin.common.view.BaseController;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.ffmpeg.LocalCameraFinder;
import com.wellano.plugin.video.service.VideoPreview;
import com.wellano.plugin.video.service.VideoRecordService;
import com.wellano.plugin.video.service.VideoService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import okhttp3.HttpUrl;

public class VideoSetController extends BaseController implements Initializable {

    private Stage stage;
    // 独立预览实例；复用录制会话预览时为空。
    private volatile VideoPreview preview;
    /**
     * Incremented on every preview start and every release. Preview callbacks capture the value
     * when they are created and do nothing once it has moved on. It is written on the FX thread
     * but volatile, because worker and decoder threads compare against it.
     */
    private volatile long previewGeneration;
    /**
     * True while applyConfig runs on settingsWorker. Together with scanning it blocks save,
     * refresh and preview, and disables their buttons through updateCameraCount.
     */
    private boolean saving;

    /**
     * A single thread, so camera scans, config application, preview start and stop, and resize and
     * pause requests run strictly in submission order. For example, the releasePreview queued by
     * stopPreviewProcess always runs before a preview start queued after it.
     */
    private final ExecutorService settingsWorker = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-settings"));
    /**
     * A separate thread, so a slow connection test does not delay scans, saves or preview work
     * queued on settingsWorker.
     */
    private final ExecutorService connectionWorker = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-connection"));
    /**
     * Created per preview in startPreview and shut down in releasePreviewResources. Null means no
     * preview is active, and offerPreviewFrame then drops the frame.
     */
    private volatile ExecutorService previewFrameExecutor;
    /**
     * Latest undecoded frame bytes. Each new frame overwrites it, so older frames are dropped
     * instead of queuing up behind a slow decoder.
     */
    private final AtomicReference<byte[]> pendingFrame = new AtomicReference<>();
    /**
     * Latest decoded image waiting for the FX thread, also overwritten so only the newest image is
     * shown.
     */
    private final AtomicReference<Image> pendingImage = new AtomicReference<>();
    /**
     * True while a decode task is queued or running, so at most one decode task exists at a time.
     */
    private final AtomicBoolean frameDecoding = new AtomicBoolean();
    /**
     * True while a display task is pending in Platform.runLater, so the FX queue holds at most one
     * display task.
     */
    private final AtomicBoolean frameDisplayScheduled = new AtomicBoolean();
    /**
     * Set by the first displayed frame. It switches the watchdog from the open timeout to the
     * stall timeout and sets the previewing status once.
     */
    private final AtomicBoolean previewReceived = new AtomicBoolean();
    /**
     * System.nanoTime of the latest frame arrival, or of the preview start or pause toggle. The
     * one-second watchdog measures silence from this value.
     */
    private final AtomicLong previewLastFrame = new AtomicLong();
    /**
     * Whether the draft being previewed has more than one input. It is passed to setSourceSize
     * with each displayed frame.
     */
    private volatile boolean previewComposed;
    /**
     * Bound into the disabled state of the domain, code and token fields and the test button, so
     * they stay locked while a test runs.
     */
    private final BooleanProperty testingConnection = new SimpleBooleanProperty();
    /**
     * Bumped by each test and each edit of the domain, code or token. A finished test only colours
     * the button when the value still matches the one it captured.
     */
    private long connectionGeneration;
    /**
     * The icon's SVG content as loaded from FXML, read once at startup and restored whenever the
     * status returns to idle.
     */
    private String connectionIdlePath;
    /**
     * No-op until setConnectionLogger replaces it. It receives the i18n keys of save outcomes and
     * connection test progress.
     */
    private Consumer<String> connectionLogger = key -> {
    };
    /**
     * One-second watchdog for the current preview, created in startPreview and stopped in
     * releasePreviewResources.
     */
    private Timeline previewTimer;
    private VideoPreviewWindow previewWindow;
    /**
     * Set from the preview window's pause control. While true, frames are dropped before decoding
     * and the watchdog stays silent.
     */
    private volatile boolean previewPaused;
    /**
     * Tells the window's hidden callback that stopPreviewProcess is closing it, so resources are
     * not released twice.
     */
    private boolean closingPreviewWindow;
    /**
     * True from the start of a camera scan until its result reaches the FX thread. It locks the
     * device boxes and the buttons.
     */
    private boolean scanning;
    private static final String NOT_RECORD = "";
    /**
     * Set once the stage is hidden. Late scan and connection results check it and leave the form
     * untouched.
     */
    private boolean settingsClosed;
    /**
     * Re-entrancy guard: replacing items or values in the device boxes fires their value
     * listeners, which must not rerun applyLocalOptions part-way through a rebuild.
     */
    private boolean updatingLocalOptions;
    /**
     * Suppresses the value listeners while fillForm writes the whole form at once.
     */
    private boolean fillingForm;
    /**
     * When true, the next scan result puts the first camera found into the primary box. It is
     * cleared once applied, or as soon as the user picks a device.
     */
    private boolean autoSelectPrimary;
    /**
     * Camera names from the last scan, in scan order. The item lists of the device boxes are built
     * from it.
     */
    private final List<String> availableCameras = new ArrayList<>();
    @FXML
    private Label previewStatus;
    @FXML
    private Button refreshButton;
    @FXML
    private Button previewButton;
    @FXML
    private Button saveButton;
    @FXML
    private ChoiceBox<String> localDevice;
    @FXML
    private ChoiceBox<String> localDevice2;
    @FXML
    private ChoiceBox<String> localAudio;
    @FXML
    private TextField storagePath;
    @FXML
    private TextField maxRecordSeconds;
    @FXML
    private TextField ffmpegRestartMillis;
    @FXML
    private TextField previewFps;
    @FXML
    private TextField sliceSeconds;
    @FXML
    private TextField minSegmentSeconds;
    @FXML
    private TextField watermarkSample;
    @FXML
    private TextField maxStorageDays;
    @FXML
    private CheckBox autoRecord;
    @FXML
    private CheckBox multiCamera;
    @FXML
    private Label cameraCount;
    @FXML
    private ChoiceBox<String> composeMode;
    @FXML
    private TextField composeWidth;
    @FXML
    private TextField composeHeight;
    @FXML
    private TextField pipWidth;
    @FXML
    private TextField pipHeight;
    @FXML
    private TextField composeTimeout;
    @FXML
    private CheckBox hardwareEncode;
    @FXML
    private TextField uploadDomain;
    @FXML
    private TextField deviceCode;
    @FXML
    private TextField deviceToken;
    @FXML
    private Button connectionTestButton;
    @FXML
    private SVGPath connectionIcon;
    @FXML
    private ProgressIndicator connectionProgress;
    @FXML
    private TextField uploadTimeout;
    @FXML
    private TextField retrySeconds;
    @FXML
    private TextField bitrate;
    @FXML
    private TextField minBitrate;
    @FXML
    private TextField maxBitrate;
    @FXML
    private CheckBox autoUpload;
    @FXML
    private CheckBox deleteAfterUpload;
    @FXML
    private CheckBox compress;
    @FXML
    private TextField diskThreshold;
    @FXML
    private TextField diskCheckMinutes;

    /** 注入所属的 Stage，显示时取回焦点，隐藏时停止预览和后台任务。 */
    public void setStage(Stage stage) {
        this.stage = stage;
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event ->
                Platform.runLater(() -> stage.getScene().getRoot().requestFocus()));
        // Hiding counts as closing for good: the preview is stopped first so its release job is
        // queued before shutdown. After shutdown, already queued jobs still run but new
        // submissions are rejected.
        stage.setOnHidden(event -> {
            settingsClosed = true;
            stopPreviewProcess();
            settingsWorker.shutdown();
            connectionWorker.shutdown();
        });
    }

    /**
     * The order matters. Disable bindings are set up before fillForm, so their states are correct
     * when collectFormConfig reads them. Listeners are added before fillForm but skip it through
     * fillingForm. The scan runs last because its result replaces the device lists that fillForm
     * built from saved values.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // These raw values are what the config stores, and what validateForm and the
        // picture-in-picture binding compare against. The converter only changes how they are
        // displayed.
        composeMode.setItems(FXCollections.observableArrayList("Grid", "PictureInPicture"));
        Map<String,String> values=new LinkedHashMap<>();
        values.put("Grid", "video.layout.grid");
        values.put("PictureInPicture","video.layout.pip");
        composeMode.setConverter(UiI18n.converter(values));
        localAudio.setConverter(UiI18n.converter(Collections.singletonMap("", "video.audio.none")));
        initializeDependencies();
        VideoConfig config = VideoService.get().config();
        refreshButton.accessibleTextProperty().bind(I18n.binding("video.refresh"));
        multiCamera.selectedProperty().addListener((observable, before, after) -> {
            if (!fillingForm) updateCameraCount();
        });
        // A user change in either device box clears autoSelectPrimary and rebuilds both boxes, so
        // a camera chosen in one box disappears from the other.
        for(ChoiceBox<String> box:localBoxes()) box.valueProperty().addListener((observable,oldValue,newValue)->{
            if(!fillingForm){
                if(updatingLocalOptions) return;
                autoSelectPrimary=false;
                applyLocalOptions();
                updateCameraCount();
            }
        });
        fillForm(config);
        initializeHelp();
        initializeConnectionTest();
        scanCamerasAsync();
    }

    /** Enables device and composition controls according to the multi-camera and busy state. */
    private void applyMultiState() {
        boolean multi = multiCamera.isSelected();
        localDevice.setDisable(scanning || saving);
        localDevice2.setDisable(!multi || scanning || saving);
        localAudio.setDisable(scanning || saving);
        // Composition settings only apply when two boxes are actually filled. For example,
        // multi-camera on with only the primary chosen gives a count of 1 and keeps them disabled.
        // The picture-in-picture sizes follow through their binding to composeMode's disabled
        // state.
        boolean composing = multi && configuredCameraCount() > 1;
        composeMode.setDisable(!composing);
        composeWidth.setDisable(!composing);
        composeHeight.setDisable(!composing);
    }

    /**
     * Fills both boxes from the saved config before any scan has finished. Each list holds the
     * blank entry, the cameras known so far, and the saved device even if it was not found, so a
     * saved choice is shown rather than lost.
     */
    private void initLocalDeviceBoxes(VideoConfig config){
        List<ChoiceBox<String>> boxes=localBoxes();
        for(int i=0;i<boxes.size();i++){
            String device=config.localDevice(i);
            List<String> options=new ArrayList<>();
            options.add("");
            options.addAll(availableCameras);
            if(!device.isEmpty()&&!options.contains(device)) options.add(device);
            boxes.get(i).setItems(FXCollections.observableArrayList(options));
            // The converter shows a blank value as the translated empty-camera text and maps that
            // text back to blank when converting from a string.
            boxes.get(i).setConverter(new StringConverter<String>() {
                @Override
                public String toString(String value) {
                    return blank(value) ? I18n.text("video.emptyCamera") : value;
                }
                @Override
                public String fromString(String value) {
                    return I18n.text("video.emptyCamera").equals(value) ? "" : value;
                }
            });
            boxes.get(i).setValue(device);
        }
        // Auto-selection is only armed for a config that never saved a selection and has both
        // slots blank. If cameras are already known it is applied here at once; otherwise
        // refreshLocalDeviceUI applies it after the scan.
        autoSelectPrimary=!config.localSelectionSaved()&&blank(config.localDevice(0))&&blank(config.localDevice(1));
        if(autoSelectPrimary&&!availableCameras.isEmpty()){
            localDevice.setValue(availableCameras.get(0));
            autoSelectPrimary=false;
        }
        if(!availableCameras.isEmpty()) applyLocalOptions();
    }

    /**
     * Keeps the current audio choice if the new scan still lists it; otherwise falls back to the
     * blank entry.
     */
    private void refreshAudioDevices(List<String> names){
        List<String> devices=new ArrayList<>();
        devices.add("");
        devices.addAll(names);
        String current=localAudio.getValue();
        localAudio.getItems().setAll(devices);
        localAudio.setValue(devices.contains(current)?current:"");
    }

    private List<ChoiceBox<String>> localBoxes(){ return Arrays.asList(localDevice,localDevice2); }

    /**
     * Applies a scan result. A box keeps its value only if the value is non-blank, present in the
     * scan and not already claimed by an earlier box. For example, with both boxes on camera A and
     * a scan of [A, B], the primary keeps A and the secondary is reset to blank.
     */
    private void refreshLocalDeviceUI(List<String> names){
        availableCameras.clear();
        availableCameras.addAll(names);
        List<ChoiceBox<String>> boxes=localBoxes();
        List<String> assigned=new ArrayList<>();
        for(ChoiceBox<String> box:boxes){
            String current=box.getValue();
            if(!blank(current)&&names.contains(current)&&!assigned.contains(current)) assigned.add(current);
            else assigned.add("");
        }
        if(autoSelectPrimary&&!names.isEmpty()){
            assigned.set(0,names.get(0));
            autoSelectPrimary=false;
        }
        updatingLocalOptions=true;
        try{
            for(int i=0;i<boxes.size();i++){
                List<String> options=new ArrayList<>();
                options.add("");
                // Each box offers the blank entry, its own assignment and any camera not assigned
                // elsewhere. For assignments [A, blank] and names [A, B, C], box 0 gets blank, A,
                // B, C and box 1 gets blank, B, C.
                for(String name:names) if(name.equals(assigned.get(i))||!assigned.contains(name)) options.add(name);
                boxes.get(i).setItems(FXCollections.observableArrayList(options));
                boxes.get(i).setValue(assigned.get(i));
            }
        }finally{
            updatingLocalOptions=false;
        }
        updateCameraCount();
    }

    /**
     * Rebuilds each box's items from availableCameras minus the other box's non-blank value. A
     * current value missing from the scan, such as a saved device that is not connected, is kept
     * as an extra item unless the other box uses it; in that case this box is reset to blank. Box
     * 0 is processed first, so box 1 is filtered against box 0's updated value.
     */
    private void applyLocalOptions(){
        if(updatingLocalOptions) return;
        updatingLocalOptions=true;
        try{
            List<ChoiceBox<String>> boxes=localBoxes();
            for(int i=0;i<boxes.size();i++){
                ChoiceBox<String> box=boxes.get(i);
                String current=box.getValue();
                List<String> used=new ArrayList<>();
                for(int j=0;j<boxes.size();j++) if(j!=i){
                    String other=boxes.get(j).getValue();
                    if(!blank(other)) used.add(other);
                }
                List<String> options=new ArrayList<>();
                options.add("");
                for(String camera:availableCameras) if(!used.contains(camera)) options.add(camera);
                if(!blank(current)&&!used.contains(current)&&!options.contains(current)) options.add(current);
                box.setItems(FXCollections.observableArrayList(options));
                if(options.contains(current)) box.setValue(current); else box.setValue("");
            }
        }finally{
            updatingLocalOptions=false;
        }
    }

    /**
     * Writes slot by slot and blanks any slot that repeats a device already saved by an earlier
     * slot. It also marks the selection as saved, so a later fillForm with this config will not
     * auto-select a camera.
     */
    private void saveLocalDevices(VideoConfig config){
        config.localSelectionSaved(true);
        List<String> saved=new ArrayList<>();
        List<ChoiceBox<String>> boxes=localBoxes();
        for(int i=0;i<boxes.size();i++){
            String device=boxes.get(i).getValue();
            if(!blank(device)&&!saved.contains(device)){
                saved.add(device);
                config.localDevice(i,device);
            }else config.localDevice(i,"");
        }
    }

    private boolean blank(String value){
        return value==null||value.trim().isEmpty();
    }

    /**
     * Counts the non-blank boxes among the first one, or the first two when multi-camera is on. A
     * filled secondary box is therefore ignored while multi-camera is off.
     */
    private int configuredCameraCount() {
        return (int) localBoxes().subList(0, multiCamera.isSelected() ? 2 : 1).stream()
                .filter(box -> !blank(box.getValue())).count();
    }

    private void updateCameraCount() {
        int configured = configuredCameraCount();
        int used = multiCamera.isSelected() ? configured : (configured > 0 ? 1 : 0);
        cameraCount.setText(I18n.text("video.count.value", used));
        applyMultiState();
        refreshButton.setDisable(scanning || saving);
        // Preview needs at least one configured camera; all three buttons are locked during a scan
        // or a save.
        previewButton.setDisable(scanning || saving || used == 0);
        saveButton.setDisable(scanning || saving);
    }

    /**
     * Validates on the FX thread, then applies the draft on settingsWorker. A null failure key
     * from applyConfig means success and hides the dialog. A non-null key keeps the dialog open
     * with that reason, and an exception resets the busy state and shows the error.
     */
    @FXML
    public void save(ActionEvent event) {
        if (saving || scanning) {
            return;
        }
        VideoConfig draft;
        try {
            draft = collectFormConfig();
        } catch (IllegalArgumentException e) {
            previewStatus.setText(I18n.error(e));
            return;
        }
        saving = true;
        updateCameraCount();
        // The preview is stopped before applying. Its release job is queued on settingsWorker
        // ahead of applyConfig, so the two never overlap.
        stopPreviewProcess();
        previewStatus.setText(I18n.text("status.saving"));
        settingsWorker.execute(() -> {
            try {
                String failureKey = VideoService.get().applyConfig(draft);
                // Runs on the worker thread, so connectionLogger is called off the FX thread here.
                connectionLogger.accept(failureKey == null ? "video.saved.ready" : failureKey);
                Platform.runLater(() -> {
                    saving = false;
                    updateCameraCount();
                    if (failureKey == null) {
                        stage.hide();
                    } else {
                        previewStatus.setText(I18n.text("video.saved.notReady", I18n.text(failureKey)));
                    }
                });
            } catch (Exception e) {
                logger.error("保存视频设置失败", e);
                Platform.runLater(() -> {
                    saving = false;
                    updateCameraCount();
                    previewStatus.setText(I18n.text("error.save", I18n.error(e)));
                });
            }
        });
    }

    /**
     * Starts from a snapshot, so settings that are not on the form keep their live values. number
     * and decimal throw I18nException on text they cannot parse. Fields whose controls are off
     * keep the snapshot value instead of their text: composition size, picture-in-picture size,
     * upload timings and bitrates. validateForm then checks the combined result.
     */
    private VideoConfig collectFormConfig() {
        VideoConfig config = VideoService.get().config().snapshot();
        config.audioDevice(NOT_RECORD.equals(localAudio.getValue()) ? "" : localAudio.getValue());
        saveLocalDevices(config);
        config.storagePath(storagePath.getText());
        config.maxRecordSeconds(number(maxRecordSeconds.getText(), config.maxRecordSeconds()));
        config.ffmpegRestartMillis(number(ffmpegRestartMillis.getText(), config.ffmpegRestartMillis()));
        config.previewFps(number(previewFps.getText(), config.previewFps()));
        config.sliceSeconds(number(sliceSeconds.getText(), config.sliceSeconds()));
        config.minSegmentSeconds(decimal(minSegmentSeconds.getText(), config.minSegmentSeconds()));
        config.watermarkSample(watermarkSample.getText());
        config.autoRecord(autoRecord.isSelected());
        config.multiCamera(multiCamera.isSelected());
        config.composeMode(composeMode.getValue());
        // composeWidth is enabled only when multi-camera is on with two configured cameras, as set
        // by applyMultiState.
        if (!composeWidth.isDisabled()) {
            config.composeWidth(number(composeWidth.getText(), config.composeWidth()));
            config.composeHeight(number(composeHeight.getText(), config.composeHeight()));
        }
        if (!pipWidth.isDisabled()) {
            config.pipWidth(number(pipWidth.getText(), config.pipWidth()));
            config.pipHeight(number(pipHeight.getText(), config.pipHeight()));
        }
        config.composeTimeoutSeconds(number(composeTimeout.getText(), config.composeTimeoutSeconds()));
        config.hardwareEncode(hardwareEncode.isSelected());
        config.uploadDomain(uploadDomain.getText());
        config.deviceCode(deviceCode.getText());
        config.deviceToken(deviceToken.getText());
        if (autoUpload.isSelected()) {
            config.uploadTimeoutSeconds(number(uploadTimeout.getText(), config.uploadTimeoutSeconds()));
            config.retrySeconds(number(retrySeconds.getText(), config.retrySeconds()));
        }
        if (compress.isSelected()) {
            config.bitrateKbps(number(bitrate.getText(), config.bitrateKbps()));
            config.minBitrateKbps(number(minBitrate.getText(), config.minBitrateKbps()));
            config.maxBitrateKbps(number(maxBitrate.getText(), config.maxBitrateKbps()));
        }
        config.autoUpload(autoUpload.isSelected());
        config.deleteAfterUpload(deleteAfterUpload.isSelected());
        config.compress(compress.isSelected());
        config.diskThresholdGb(number(diskThreshold.getText(), config.diskThresholdGb()));
        config.diskCheckMinutes(number(diskCheckMinutes.getText(), config.diskCheckMinutes()));
        config.maxStorageDays(number(maxStorageDays.getText(), config.maxStorageDays()));
        validateForm(config);
        return config;
    }

    @FXML
    public void refreshCameras(ActionEvent event) {
        if (scanning || saving) {
            return;
        }
        stage.getScene().getRoot().requestFocus();
        stopPreviewProcess();
        updatingLocalOptions=true;
        try{
            availableCameras.clear();
            for(ChoiceBox<String> box:localBoxes()){
                box.setItems(FXCollections.observableArrayList(""));
                box.setValue("");
            }
            autoSelectPrimary=true;
        }finally{
            updatingLocalOptions=false;
        }
        scanCamerasAsync();
    }

    /**
     * Reads ffmpegPath on the FX thread, then lists video and audio devices on settingsWorker, so
     * a scan never overlaps a save or a preview start. The scanning flag is set before the job is
     * queued, so a second call is ignored until the result arrives.
     */
    private void scanCamerasAsync() {
        if (scanning) {
            return;
        }
        scanning = true;
        updateCameraCount();
        previewStatus.setText(I18n.text("status.scanning"));
        String exe = VideoService.get().config().ffmpegPath();
        settingsWorker.execute(() -> {
            List<String> names = LocalCameraFinder.list(exe);
            List<String> audio = LocalCameraFinder.listAudio(exe);
            Platform.runLater(() -> {
                scanning = false;
                updateCameraCount();
                // scanning is cleared before this check, so the flag never stays set; a dialog
                // that closed meanwhile just keeps its device lists.
                if (settingsClosed) {
                    return;
                }
                refreshLocalDeviceUI(names);
                refreshAudioDevices(audio);
                if (names.isEmpty()) {
                    previewStatus.setText(I18n.text("status.noCamera"));
                } else {
                    updateCameraCount();
                    if (previewWindow == null) {
                        previewStatus.setText(I18n.text(names.size() == 1 ? "status.cameraFound" : "status.camerasFound", names.size()));
                    }
                }
            });
        });
    }

    /**
     * Builds and validates a draft as save does, then opens the preview window and starts frames
     * on settingsWorker. If the record service can reserve its running session for preview, that
     * session's frames feed the listener; otherwise a standalone VideoPreview is started. Every
     * asynchronous step checks the generation taken here, so a later start or a stop turns it into
     * a no-op.
     */
    @FXML
    public void startPreview(ActionEvent event) {
        if (scanning || saving) {
            return;
        }
        VideoConfig draft;
        try {
            draft = collectFormConfig();
            if (draft.inputs().isEmpty()) {
                previewStatus.setText(I18n.text("status.connectLocal"));
                return;
            }
        } catch (IllegalArgumentException exception) {
            previewStatus.setText(I18n.error(exception));
            return;
        }
        stopPreviewProcess();
        // 每次启动新预览都换代，以便丢弃停止过程中仍可能到达的陈旧异步结果。
        long generation = ++previewGeneration;
        previewPaused = false;
        ensurePreviewWindow();
        previewWindow.setAudioDevice(draft.audioDevice());
        // The window size follows the draft: the composed size when more than one input is
        // configured, otherwise the single output size.
        boolean composed = draft.inputs().size() > 1;
        previewWindow.setOutputSize(composed ? draft.composeWidth() : draft.outputWidth(),
                composed ? draft.composeHeight() : draft.outputHeight());
        String opening = I18n.text("status.openingLocal");
        previewWindow.setStatus(opening);
        previewStatus.setText(opening);
        // Local to this start, so the watchdog for this generation goes quiet after a start error
        // instead of overwriting the error text.
        AtomicBoolean failed = new AtomicBoolean();
        previewComposed = composed;
        previewReceived.set(false);
        // The frame pipeline state is reset so nothing from an earlier preview carries over, and
        // the timestamp starts the open-timeout clock now.
        previewLastFrame.set(System.nanoTime());
        pendingFrame.set(null);
        pendingImage.set(null);
        frameDecoding.set(false);
        frameDisplayScheduled.set(false);
        // A fresh decoder thread per preview; stopPreviewProcess above has already shut down the
        // previous one.
        previewFrameExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("preview-frames"));
        VideoRecordService.FrameListener listener = frame -> offerPreviewFrame(generation, frame);
        settingsWorker.execute(() -> {
            // A stop or a newer start queued before this job ran makes it skip.
            if (generation != previewGeneration) {
                return;
            }
            try {
                VideoRecordService record = VideoService.get().recordService();
                // 录制会话可接入预览时直接复用其画面，否则启动独立预览。
                if (record.reservePreview(draft)) {
                    record.frameListener(listener);
                    VideoConfig live = VideoService.get().config();
                    // When the live session captures differently from the form, the window takes
                    // the live session's output size and the status says the live session is
                    // shown.
                    if (!live.sameCapture(draft)) {
                        boolean liveComposed = live.multiCamera() && live.inputs().size() > 1;
                        Platform.runLater(() -> {
                            if (generation == previewGeneration && previewWindow != null) {
                                previewWindow.setOutputSize(liveComposed ? live.composeWidth() : live.outputWidth(),
                                        liveComposed ? live.composeHeight() : live.outputHeight());
                                previewWindow.setStatus(I18n.text("status.previewLiveSession"));
                                previewStatus.setText(I18n.text("status.previewLiveSession"));
                            }
                        });
                    }
                } else {
                    VideoPreview created = new VideoPreview(draft);
                    // Published before start, so display code on the FX thread already uses this
                    // instance's source size and audio state for the first frames.
                    preview = created;
                    if (!created.start(listener)) {
                        throw new I18nException("error.preview");
                    }
                }
            } catch (Exception e) {
                logger.error("启动视频预览失败", e);
                failed.set(true);
                // Any failure, whichever branch raised it, also releases the preview reservation
                // on the record service.
                VideoService.get().recordService().releasePreview();
                Platform.runLater(() -> {
                    if (generation == previewGeneration && previewWindow != null) {
                        previewWindow.setStatus(I18n.error(e));
                        previewStatus.setText(I18n.error(e));
                    }
                });
            }
        });
        // 每秒检查一次：首帧到达前按打开超时、之后按卡顿超时判断是否长时间无画面。
        previewTimer = new Timeline(new KeyFrame(Duration.seconds(1), timerEvent -> {
            // For example, with previewOpenTimeoutSeconds at 10 and no frame yet, the first tick
            // more than 10 seconds after start shows the message. Once a frame has arrived, the
            // stall limit applies, measured from the latest frame.
            long timeoutSeconds = previewReceived.get()
                    ? VideoService.get().config().previewStallSeconds()
                    : VideoService.get().config().previewOpenTimeoutSeconds();
            if (!previewPaused && !failed.get() && generation == previewGeneration && previewWindow != null
                    && System.nanoTime() - previewLastFrame.get() > TimeUnit.SECONDS.toNanos(timeoutSeconds)) {
                // 复用的录制会话已结束时单独提示。
                String message = preview == null && !VideoService.get().recordService().sessionActive()
                        ? I18n.text("status.previewSessionEnded")
                        : previewReceived.get() ? I18n.text("status.previewInterrupted") : I18n.text("status.noLocalFrames");
                previewWindow.setStatus(message);
                previewStatus.setText(message);
            }
        }));
        previewTimer.setCycleCount(Timeline.INDEFINITE);
        previewTimer.play();
    }

    @FXML
    public void close(ActionEvent event) {
        stage.hide();
    }

    /**
     * Parses a decimal from trimmed text. A negative value falls back to current, and null or
     * unparsable text throws I18nException with error.number.
     */
    private double decimal(String value, double current) {
        try {
            double parsed = Double.parseDouble(value.trim());
            return parsed < 0 ? current : parsed;
        } catch (Exception e) {
            throw new I18nException("error.number");
        }
    }

    /**
     * Parses an integer from trimmed text. Null, empty or non-integer text throws I18nException
     * with error.integer. Negative values are returned as they are, for validateForm to reject.
     */
    private int number(String value, int current) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            throw new I18nException("error.integer");
        }
    }

    /**
     * Creates the window once and wires its callbacks, so pause, resize and the user closing the
     * window all come back through this controller.
     */
    private void ensurePreviewWindow() {
        if (previewWindow == null) {
            previewWindow = new VideoPreviewWindow(stage);
            previewWindow.setOnDisplayPaused(this::pausePreviewDisplay);
            previewWindow.setOnSizeChanged((width, height) -> {
                // Resize requests capture the current generation and are forwarded on
                // settingsWorker to the active source: the standalone preview when present,
                // otherwise the record service.
                long generation = previewGeneration;
                settingsWorker.execute(() -> {
                    if (generation != previewGeneration) {
                        return;
                    }
                    VideoPreview current = preview;
                    if (current != null) {
                        current.previewSize(width, height);
                    } else {
                        VideoService.get().recordService().previewSize(width, height);
                    }
                });
            });
            // 用户自行关闭预览窗口时释放预览资源。
            previewWindow.setOnHidden(() -> {
                if (!closingPreviewWindow) {
                    releasePreviewResources();
                }
            });
        }
        previewWindow.show();
    }

    /**
     * Closes the window with closingPreviewWindow set, so its hidden callback skips the release,
     * then releases once directly. The finally clears the flag even if close throws.
     */
    private void stopPreviewProcess() {
        closingPreviewWindow = true;
        try {
            if (previewWindow != null) {
                previewWindow.close();
                previewWindow = null;
            }
        } finally {
            closingPreviewWindow = false;
        }
        releasePreviewResources();
    }

    /**
     * Bumps the generation to invalidate every in-flight callback, clears the frame pipeline,
     * interrupts the decoder and stops the watchdog, all on the FX thread. It then queues the stop
     * of the standalone preview and the record service release on settingsWorker, behind any
     * preview work already queued.
     */
    private void releasePreviewResources() {
        previewGeneration++;
        pendingFrame.set(null);
        pendingImage.set(null);
        frameDecoding.set(false);
        frameDisplayScheduled.set(false);
        // The field is read and nulled before shutdown, so offerPreviewFrame sees null and stops
        // submitting.
        ExecutorService decoder = previewFrameExecutor;
        previewFrameExecutor = null;
        if (decoder != null) {
            decoder.shutdownNow();
        }
        if (previewTimer != null) {
            previewTimer.stop();
            previewTimer = null;
        }
        settingsWorker.execute(() -> {
            VideoPreview current = preview;
            preview = null;
            if (current != null) {
                current.stop();
            }
            VideoService.get().recordService().releasePreview();
        });
        previewWindow = null;
        previewStatus.setText(I18n.text("status.previewStopped"));
    }

    /**
     * Called for every frame with the generation captured when the listener was made. The bytes
     * always replace pendingFrame. A decode task is submitted only if none is active, and
     * frameDecoding is reset if the executor is gone or rejects the task, so later frames can try
     * again.
     */
    private void offerPreviewFrame(long generation, byte[] bytes) {
        if (previewPaused || generation != previewGeneration) {
            return;
        }
        previewLastFrame.set(System.nanoTime());
        // 只保留最新一帧，同一时刻最多一个解码任务。
        pendingFrame.set(bytes);
        if (!frameDecoding.compareAndSet(false, true)) {
            return;
        }
        ExecutorService executor = previewFrameExecutor;
        if (executor == null) {
            frameDecoding.set(false);
            return;
        }
        try {
            executor.execute(() -> decodePreviewFrames(generation));
        } catch (RejectedExecutionException e) {
            frameDecoding.set(false);
        }
    }

    /**
     * Drains pendingFrame on the decoder thread: each pass takes the newest bytes, decodes them
     * and hands the image to the FX thread. Undecodable or error images are skipped and the loop
     * moves on to whatever arrived meanwhile. For example, frames 1, 2 and 3 arriving while frame
     * 1 decodes leave only frame 3 to decode next.
     */
    private void decodePreviewFrames(long generation) {
        try {
            while (!previewPaused && generation == previewGeneration) {
                byte[] bytes = pendingFrame.getAndSet(null);
                if (bytes == null) {
                    return;
                }
                Image image;
                try {
                    image = new Image(new ByteArrayInputStream(bytes));
                } catch (Exception e) {
                    continue;
                }
                if (image.isError()) {
                    continue;
                }
                if (previewPaused) {
                    return;
                }
                pendingImage.set(image);
                schedulePreviewDisplay(generation);
            }
        } finally {
            // The reset must come before the re-check. A frame that arrived after the loop's last
            // empty read still saw frameDecoding true and did not submit a task, so it is offered
            // again here.
            frameDecoding.set(false);
            // 解码任务结束前刚到达的帧需要重新排队。
            byte[] left = pendingFrame.getAndSet(null);
            if (left != null && generation == previewGeneration) {
                offerPreviewFrame(generation, left);
            }
        }
    }

    /**
     * Posts at most one display task at a time, and that task shows only the newest pendingImage.
     * Before each frame it refreshes the source size, composition and audio availability from the
     * active source. The first frame shown switches the status to previewing. Clearing the flag
     * and rescheduling in finally catches an image published while the task ran.
     */
    private void schedulePreviewDisplay(long generation) {
        if (!frameDisplayScheduled.compareAndSet(false, true)) {
            return;
        }
        Platform.runLater(() -> {
            try {
                Image image = pendingImage.getAndSet(null);
                if (!previewPaused && generation == previewGeneration && previewWindow != null && image != null) {
                    VideoPreview current = preview;
                    int[] size = current == null ? VideoService.get().recordService().previewSourceSize()
                            : current.sourceSize();
                    previewWindow.setSourceSize(size[0], size[1], previewComposed);
                    previewWindow.setAudioAvailable(current == null
                            ? VideoService.get().recordService().audioAvailable() : current.audioAvailable());
                    previewWindow.showFrame(image);
                    if (!previewReceived.getAndSet(true)) {
                        previewStatus.setText(I18n.text("status.previewing"));
                    }
                }
            } finally {
                frameDisplayScheduled.set(false);
                if (pendingImage.get() != null && generation == previewGeneration) {
                    schedulePreviewDisplay(generation);
                }
            }
        });
    }

    /**
     * Drops queued frames and restarts the watchdog clock, so resuming does not at once report a
     * stall. On settingsWorker, a standalone preview is told to pause. For a reused session the
     * frame listener is removed while paused and reattached on resume with the same generation.
     */
    private void pausePreviewDisplay(boolean paused) {
        previewPaused = paused;
        pendingFrame.set(null);
        pendingImage.set(null);
        previewLastFrame.set(System.nanoTime());
        long generation = previewGeneration;
        settingsWorker.execute(() -> {
            if (generation != previewGeneration) {
                return;
            }
            VideoPreview current = preview;
            if (current != null) {
                current.pauseDisplay(paused);
            } else {
                VideoService.get().recordService()
                        .frameListener(paused ? null : frame -> offerPreviewFrame(generation, frame));
            }
        });
    }

    /**
     * Attaches translated tooltips to each field, then to any group title or button whose userData
     * names a hint key present in the bundle.
     */
    private void initializeHelp() {
        help("hint.video.local1", localDevice);
        help("hint.video.local2", localDevice2);
        help("hint.video.audio", localAudio);
        help("hint.video.multi", multiCamera);
        help("hint.video.domain", uploadDomain);
        help("hint.video.device", deviceCode);
        help("hint.video.token", deviceToken);
        help("hint.video.uploadTimeout", uploadTimeout);
        help("hint.video.retry", retrySeconds);
        help("hint.video.bitrate", bitrate);
        help("hint.video.bitrateRange", minBitrate, maxBitrate);
        help("hint.video.autoUpload", autoUpload);
        help("hint.video.deleteUploaded", deleteAfterUpload);
        help("hint.video.compress", compress);
        help("hint.video.count", cameraCount);
        help("hint.video.layout", composeMode);
        help("hint.video.size", composeWidth, composeHeight);
        help("hint.video.pipSize", pipWidth, pipHeight);
        help("hint.video.composeTimeout", composeTimeout);
        help("hint.video.hardware", hardwareEncode);
        help("hint.video.freeSpace", diskThreshold);
        help("hint.video.diskInterval", diskCheckMinutes);
        help("hint.video.retention", maxStorageDays);
        help("hint.video.folder", storagePath);
        help("hint.video.maxDuration", maxRecordSeconds);
        help("hint.video.reconnect", ffmpegRestartMillis);
        help("hint.video.fps", previewFps);
        help("hint.video.sliceSeconds", sliceSeconds);
        help("hint.video.minSegment", minSegmentSeconds);
        help("hint.video.watermark", watermarkSample);
        help("hint.video.autoRecord", autoRecord);
        help("status.details", previewStatus);
        // 状态提示显示当前完整状态文本，并随语言切换更新。
        previewStatus.getTooltip().textProperty().unbind();
        previewStatus.getTooltip().textProperty().bind(Bindings.createStringBinding(
                () -> I18n.text("status.details", previewStatus.getText()),
                I18n.languageProperty(), previewStatus.textProperty()));
        // Walks up from localDevice to the top node, so the lookups cover the whole form.
        Node root = localDevice;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // A set avoids installing a hint twice on a node that matches both selectors.
        Set<Node> nodes = new HashSet<>(root.lookupAll(".group-title"));
        nodes.addAll(root.lookupAll(".button"));
        // 分组标题和按钮的 userData 指向可选的 "hint." 提示键。
        for (Node node : nodes) {
            Object key = node.getUserData();
            if (node instanceof Control && key instanceof String && I18n.bundle().containsKey("hint." + key)) {
                help("hint." + key, (Control) node);
            }
        }
    }

    /**
     * One Tooltip is shared by every control passed and by the related labels found around them,
     * so a single key drives all of them.
     */
    private void help(String key, Control... controls) {
        Tooltip tooltip = UiI18n.tooltip(key);
        for (Control control : controls) {
            // 父容器带 help-target 样式时同样安装提示。
            control.setTooltip(tooltip);
            Parent parent = control.getParent();
            if (parent != null && parent.getStyleClass().contains("help-target")) {
                Tooltip.install(parent, tooltip);
            }
            if (control instanceof TextField || control instanceof ChoiceBox<?>) {
                // 同一容器中的 ×/– 分隔标签共用提示，并随控件禁用变淡。
                if (parent != null) {
                    for (Node sibling : parent.getChildrenUnmodifiable()) {
                        if (sibling instanceof Label && ("\u00D7".equals(((Label) sibling).getText())
                                || "\u2013".equals(((Label) sibling).getText()))) {
                            ((Label) sibling).setTooltip(tooltip);
                            sibling.opacityProperty().bind(Bindings.when(control.disabledProperty()).then(0.5).otherwise(1));
                        }
                    }
                }
                // GridPane 中同一行左侧一列的标签共用提示，并随控件禁用变淡。
                Node field = control;
                // Climbs from the control to the ancestor that is a direct child of a GridPane, so
                // the row and column come from the cell the control sits in even when it is
                // wrapped in another pane.
                while (field.getParent() != null && !(field.getParent() instanceof GridPane)) {
                    field = field.getParent();
                }
                if (field.getParent() instanceof GridPane) {
                    // Missing indexes count as 0, as in GridPane's default placement. The label
                    // one column to the left in the same row is taken as the field's caption; for
                    // example, a field at row 3, column 1 pairs with the label at row 3, column 0.
                    int row = Optional.ofNullable(GridPane.getRowIndex(field)).orElse(0);
                    int column = Optional.ofNullable(GridPane.getColumnIndex(field)).orElse(0);
                    for (Node sibling : field.getParent().getChildrenUnmodifiable()) {
                        if (sibling instanceof Label
                                && Optional.ofNullable(GridPane.getRowIndex(sibling)).orElse(0) == row
                                && Optional.ofNullable(GridPane.getColumnIndex(sibling)).orElse(0) == column - 1) {
                            ((Label) sibling).setTooltip(tooltip);
                            sibling.opacityProperty().bind(Bindings.when(control.disabledProperty()).then(0.5).otherwise(1));
                        }
                    }
                }
            }
        }
    }

    /** 停止正在运行的预览后以默认值重新填充表单。 */
    @FXML
    public void restoreDefaults(ActionEvent event) {
        if (previewWindow != null || preview != null) stopPreviewProcess();
        // The defaults only fill the form here; save is still needed to apply them.
        fillForm(VideoConfig.loadDefaults());
        previewStatus.setText(I18n.text("status.defaults"));
    }

    /**
     * Writes every control from config with fillingForm set, so the value listeners neither clear
     * autoSelectPrimary nor rebuild options midway. The camera count and button states are
     * recomputed once afterwards.
     */
    private void fillForm(VideoConfig config) {
        fillingForm = true;
        try {
        initLocalDeviceBoxes(config);
        String audio=config.audioDevice();
        // The blank audio entry stays first, and a saved device missing from the current list is
        // appended so the saved choice still shows.
        if(!localAudio.getItems().contains("")) localAudio.getItems().add(0,"");
        if(!blank(audio)&&!localAudio.getItems().contains(audio)) localAudio.getItems().add(audio);
        localAudio.setValue(audio);
        storagePath.setText(config.storagePath());
        maxRecordSeconds.setText(String.valueOf(config.maxRecordSeconds()));
        ffmpegRestartMillis.setText(String.valueOf(config.ffmpegRestartMillis()));
        previewFps.setText(String.valueOf(config.previewFps()));
        sliceSeconds.setText(String.valueOf(config.sliceSeconds()));
        minSegmentSeconds.setText(String.valueOf(config.minSegmentSeconds()));
        maxStorageDays.setText(String.valueOf(config.maxStorageDays()));
        watermarkSample.setText(config.watermarkSample());
        autoRecord.setSelected(config.autoRecord());
        multiCamera.setSelected(config.multiCamera());
        composeMode.setValue(config.composeMode());
        composeWidth.setText(String.valueOf(config.composeWidth()));
        composeHeight.setText(String.valueOf(config.composeHeight()));
        pipWidth.setText(String.valueOf(config.pipWidth()));
        pipHeight.setText(String.valueOf(config.pipHeight()));
        composeTimeout.setText(String.valueOf(config.composeTimeoutSeconds()));
        hardwareEncode.setSelected(config.hardwareEncode());
        uploadDomain.setText(config.uploadDomain());
        deviceCode.setText(config.deviceCode());
        deviceToken.setText(config.deviceToken());
        uploadTimeout.setText(String.valueOf(config.uploadTimeoutSeconds()));
        retrySeconds.setText(String.valueOf(config.retrySeconds()));
        bitrate.setText(String.valueOf(config.bitrateKbps()));
        minBitrate.setText(String.valueOf(config.minBitrateKbps()));
        maxBitrate.setText(String.valueOf(config.maxBitrateKbps()));
        autoUpload.setSelected(config.autoUpload());
        deleteAfterUpload.setSelected(config.deleteAfterUpload());
        compress.setSelected(config.compress());
        diskThreshold.setText(String.valueOf(config.diskThresholdGb()));
        diskCheckMinutes.setText(String.valueOf(config.diskCheckMinutes()));
        } finally {
            fillingForm = false;
        }
        updateCameraCount();
        previewStatus.setText(I18n.text("status.chooseLocal"));
    }

    /**
     * Checks the whole draft and throws I18nException with the key of the first rule broken. The
     * order of the checks decides which message the user sees when several fields are wrong.
     */
    private void validateForm(VideoConfig cfg) {
        if (!new File(cfg.ffmpegPath()).isFile()) {
            throw new I18nException("error.component");
        }
        if (blank(storagePath.getText()) || !new File(storagePath.getText().trim()).isAbsolute()) {
            throw new I18nException("error.folder");
        }
        if(cfg.maxRecordSeconds()<0||cfg.maxStorageDays()<0||cfg.diskThresholdGb()<0){
            throw new I18nException("error.nonnegative");
        }
        // previewFps is parsed again from the text and must lie between 5 and 30 inclusive.
        if(number(previewFps.getText(),30)<5||number(previewFps.getText(),30)>30){
            throw new I18nException("error.fps");
        }
        if(cfg.ffmpegRestartMillis()<1||cfg.composeTimeoutSeconds()<1||cfg.diskCheckMinutes()<1||(cfg.autoUpload()&&(cfg.uploadTimeoutSeconds()<1||cfg.retrySeconds()<1))){
            throw new I18nException("error.positiveInterval");
        }
        if(cfg.compress()&&(cfg.minBitrateKbps()<1||cfg.minBitrateKbps()>cfg.maxBitrateKbps()||cfg.bitrateKbps()<1)){
            throw new I18nException("error.bitrate");
        }
        // Sizes are checked only when more than one input is configured, and picture-in-picture
        // sizes only in that mode. Each must be even and between 16 and 8192. The same sizes are
        // then capped at 1920 by 1080, so 1921 fails as odd and 1922 fails the cap.
        List<Integer> sizes=new ArrayList<>();
        if(cfg.inputs().size()>1){
            sizes.addAll(Arrays.asList(cfg.composeWidth(),cfg.composeHeight()));
            if("PictureInPicture".equals(cfg.composeMode())) sizes.addAll(Arrays.asList(cfg.pipWidth(),cfg.pipHeight()));
        }
        for(int size:sizes)
            if(size<16||size>8192||size%2!=0)
                throw new I18nException("error.dimensions");
        if(cfg.inputs().size()>1&&(cfg.composeWidth()>1920||cfg.composeHeight()>1080||
                "PictureInPicture".equals(cfg.composeMode())&&(cfg.pipWidth()>1920||cfg.pipHeight()>1080))){
            throw new I18nException("error.maxDimensions");
        }
        // A non-empty upload domain must parse as an http or https URL with no user name,
        // password, query or fragment, and with a bare root path. A URL whose path is /api is
        // rejected.
        if (cfg.autoUpload() && !cfg.uploadDomain().isEmpty()) {
            HttpUrl url = HttpUrl.parse(cfg.uploadDomain());
            if (url == null || !url.username().isEmpty() || !url.password().isEmpty()
                    || url.query() != null || url.fragment() != null
                    || !"/".equals(url.encodedPath())) throw new I18nException("error.domain");
        }
    }

    /**
     * Binds the disabled states once. Picture-in-picture sizes are off when composeMode is
     * disabled or not set to picture-in-picture; bitrates follow compress; upload settings follow
     * autoUpload, with domain, code, token and the test button also locked during a test.
     * collectFormConfig relies on these states to decide which fields to read.
     */
    private void initializeDependencies() {
        BooleanBinding pipDisabled = composeMode.disableProperty().or(composeMode.valueProperty().isNotEqualTo("PictureInPicture"));
        pipWidth.disableProperty().bind(pipDisabled);
        pipHeight.disableProperty().bind(pipDisabled);
        for (TextField field : Arrays.asList(bitrate, minBitrate, maxBitrate)) {
            field.disableProperty().bind(compress.selectedProperty().not());
        }
        for (Control control : Arrays.asList(uploadDomain, deviceCode, deviceToken, connectionTestButton)) {
            control.disableProperty().bind(autoUpload.selectedProperty().not().or(testingConnection));
        }
        for (Control control : Arrays.asList(uploadTimeout, retrySeconds, deleteAfterUpload)) {
            control.disableProperty().bind(autoUpload.selectedProperty().not());
        }
    }


    /**
     * Widens the form to fit translated text. Label columns grow to the widest label measured at
     * font size 12 plus 2, and field columns grow to the widest check box text plus 28; field
     * width is then rounded up to a multiple of 4. For example, a widest check box text of 130
     * gives 158, rounded to 160. Column 0 and column 2 labels feed labelWidths[0] and
     * labelWidths[1].
     */
    public void fitLayout(Parent root) {
        double[] labelWidths = {76, 88};
        double fieldWidth = 128;
        for (Node node : root.lookupAll(".form-grid")) {
            for (Node child : ((GridPane) node).getChildren()) {
                if (child instanceof Label && child.getStyleClass().contains("field-label")) {
                    int column = Optional.ofNullable(GridPane.getColumnIndex(child)).orElse(0);
                    if (column == 0 || column == 2) {
                        Text text = new Text(((Label) child).getText());
                        text.setFont(Font.font(I18n.fontFamily(), 12));
                        labelWidths[column / 2] = Math.max(labelWidths[column / 2], text.getLayoutBounds().getWidth() + 2);
                    }
                }
            }
            for (Node option : node.lookupAll(".check-box")) {
                Text text = new Text(((CheckBox) option).getText());
                text.setFont(Font.font(I18n.fontFamily(), 12));
                fieldWidth = Math.max(fieldWidth, text.getLayoutBounds().getWidth() + 28);
            }
        }
        fieldWidth = Math.ceil(fieldWidth / 4) * 4;
        for (Node node : root.lookupAll(".form-grid")) {
            GridPane grid = (GridPane) node;
            // Even columns take the label widths; the field widths are set only on four-column
            // grids, in columns 1 and 3.
            for (int column = 0; column < grid.getColumnConstraints().size(); column += 2) {
                ColumnConstraints constraint = grid.getColumnConstraints().get(column);
                constraint.setMinWidth(labelWidths[column / 2]);
                constraint.setPrefWidth(labelWidths[column / 2]);
            }
            if (grid.getColumnConstraints().size() == 4) {
                for (int column : Arrays.asList(1, 3)) {
                    grid.getColumnConstraints().get(column).setMinWidth(fieldWidth);
                    grid.getColumnConstraints().get(column).setPrefWidth(fieldWidth);
                }
            }
        }
        for (Node node : root.lookupAll(".group-options")) {
            // Option rows are indented by the first label column plus 6, so they start where the
            // fields do.
            node.setStyle("-fx-padding: 0 0 0 " + (labelWidths[0] + 6) + ";");
        }
        Region page = (Region) root;
        // Twice the sum of both label columns, two field columns and 36, plus 32, at least 1000.
        // With the starting 76, 88 and 128 this gives (76+88+256+36)*2+32 = 944, so the 1000
        // minimum applies.
        double width = Math.max(1000, (labelWidths[0] + labelWidths[1] + fieldWidth * 2 + 18 + 18) * 2 + 32);
        width = Math.ceil(width / 4) * 4;
        page.setPrefWidth(width);
        page.setMinWidth(width);
    }

    /**
     * The consumer is called from settingsWorker and connectionWorker as well as the FX thread.
     */
    public void setConnectionLogger(Consumer<String> connectionLogger) {
        this.connectionLogger = connectionLogger;
    }

    /**
     * Any edit of the upload domain, code or token invalidates a running or finished test: the
     * generation moves on and, unless a test is running, the button returns to idle.
     */
    private void initializeConnectionTest() {
        connectionIdlePath = connectionIcon.getContent();
        help("hint.video.connectionTest", connectionTestButton);
        for (TextField field : Arrays.asList(uploadDomain, deviceCode, deviceToken)) {
            field.textProperty().addListener((observable, before, after) -> {
                connectionGeneration++;
                if (!testingConnection.get()) {
                    showConnectionStatus("idle", "hint.video.connectionTest");
                }
            });
        }
        showConnectionStatus("idle", "hint.video.connectionTest");
    }

    /**
     * Tests only the domain, code and token as currently typed, laid over a config snapshot, on
     * connectionWorker. A thrown exception becomes the failure code failed, and the result key is
     * video.connection. plus that code, so an exception gives video.connection.failed.
     */
    @FXML
    public void testConnection(ActionEvent event) {
        if (testingConnection.get() || settingsClosed || !autoUpload.isSelected()) {
            return;
        }
        VideoConfig draft = VideoService.get().config().snapshot();
        draft.uploadDomain(uploadDomain.getText());
        draft.deviceCode(deviceCode.getText());
        draft.deviceToken(deviceToken.getText());
        long generation = ++connectionGeneration;
        if (stage != null) {
            stage.getScene().getRoot().requestFocus();
        }
        testingConnection.set(true);
        showConnectionStatus("testing", "video.connection.testing");
        logConnection("video.connection.testing");
        connectionWorker.execute(() -> {
            String failure;
            try {
                failure = VideoService.get().checkConnection(draft);
            } catch (Exception exception) {
                // 只记录异常类型。
                logger.warn("连通性测试执行异常: {}", exception.getClass().getSimpleName());
                failure = "failed";
            }
            // A null failure means success; any other value names the failure within the
            // video.connection. keys.
            String key = failure == null ? "video.connection.success" : "video.connection." + failure;
            logConnection(key);
            Platform.runLater(() -> {
                if (settingsClosed) {
                    return;
                }
                testingConnection.set(false);
                // A mismatch means the fields were edited during the test, so the stale result is
                // not shown.
                if (generation != connectionGeneration) {
                    showConnectionStatus("idle", "hint.video.connectionTest");
                } else {
                    showConnectionStatus("video.connection.success".equals(key) ? "success" : "failure", key);
                }
            });
        });
    }

    /**
     * Maps a state name to the button's success and failure pseudo-classes and shows the spinner
     * instead of the icon while testing. It also picks the icon path; any state other than success
     * or failure shows the idle path.
     */
    private void showConnectionStatus(String state, String key) {
        connectionTestButton.pseudoClassStateChanged(PseudoClass.getPseudoClass("success"), "success".equals(state));
        connectionTestButton.pseudoClassStateChanged(PseudoClass.getPseudoClass("failure"), "failure".equals(state));
        boolean testing = "testing".equals(state);
        connectionProgress.setVisible(testing);
        connectionProgress.setManaged(testing);
        connectionIcon.setVisible(!testing);
        connectionIcon.setManaged(!testing);
        connectionIcon.setContent("success".equals(state) ? "M7 1 A6 6 0 1 0 7 13 A6 6 0 1 0 7 1 M4 7 L6 9 L10 5"
                : "failure".equals(state) ? "M7 1 A6 6 0 1 0 7 13 A6 6 0 1 0 7 1 M5 5 L9 9 M9 5 L5 9" : connectionIdlePath);
        // 工具提示和无障碍文本都绑定到同一键，随界面语言切换更新。
        connectionTestButton.getTooltip().textProperty().bind(I18n.binding(key));
        connectionTestButton.accessibleTextProperty().bind(I18n.binding(key));
    }

    /**
     * Success and in-progress keys are logged at info level and every other key at warn level; the
     * key itself is then passed on to connectionLogger.
     */
    private void logConnection(String key) {
        // 日志固定使用中文，与当前界面语言无关。
        String message = I18n.textIn("zh-CN", key);
        if ("video.connection.success".equals(key) || "video.connection.testing".equals(key)) {
            logger.info(message);
        } else {
            logger.warn(message);
        }
        connectionLogger.accept(key);
    }
}

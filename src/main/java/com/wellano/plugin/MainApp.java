/*
 * Runs the desktop window lifecycle. start installs a PDF font mapper and a localized, versioned
 * title, then checks a remote version document. If a newer version exists, an application-modal
 * update window is shown and main initialization is left to continueToApplication; otherwise
 * initApplication runs at once. initApplication puts an icon in the system tray so closing the
 * window hides it, then loads the main layout, whose controller starts the services. Quitting goes
 * through the tray menu, which stops the video service before ending the JavaFX runtime.
 */
package com.wellano.plugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.model.PluginInfo;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.common.util.LogUtils;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.TrayMenu;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.model.VersionVo;
import com.wellano.plugin.print.util.CjkFontMapper;
import com.wellano.plugin.print.util.FileUtils;
import com.wellano.plugin.video.service.VideoService;
import com.wellano.plugin.view.MainController;
import com.wellano.plugin.view.VersionController;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp extends Application {
    private final static Logger logger = LoggerFactory.getLogger(MainApp.class);

    private Stage primaryStage;

    /**
     * 更新窗口
     */
    private Stage updateStage;

    /**
     * 托盘图标
     */
    private TrayIcon trayIcon;

    /**
     * Set in initApplication and cleared on the first hide to tray, so the minimized balloon
     * appears only once.
     */
    private boolean firstTime;
    public static void main(String[] args) {
        // Goes through Launch so that System.exit follows the end of the JavaFX runtime, whichever
        // class is used as the entry point.
        Launch.main(args);
    }

    private String currentVersion() {
        // A missing print.v key gives an empty string, so the title then ends in a single trailing
        // space.
        String v = PropertiesUtils.readPropertiesFromClassPath("config.properties").getProperty("print.v");
        return v == null ? "" : v.trim();
    }

    @Override
    public void start(Stage primaryStage) {
        //解决中文显示问题
        FontMappers.set(new CjkFontMapper());

        this.primaryStage = primaryStage;
        // The localized part follows the language property and is re-rendered when the language
        // changes, while the version part is fixed at startup.
        this.primaryStage.titleProperty().bind(Bindings.concat(I18n.binding("app.title"), " ", currentVersion()));
        this.primaryStage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream(PluginInfo.LOGO_PATH)));

        // When checkVersion shows the update window it returns true, and building the main window
        // is left to continueToApplication.
        boolean isUpdate = checkVersion();
        if (!isUpdate) {
            initApplication();
        }
    }

    /**
     * 初始化根布局和布局的后续
     */
    public void initRootLayout() {
        try {
            // 加载主窗口
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getClassLoader().getResource("fxml/RootLayout.fxml"));
            Parent rootLayout = UiI18n.load(loader);

            MainController controller = loader.getController();
            // 把 primaryStage 的引用传给 controller
            controller.setPrimaryStage(primaryStage);
            controller.startServices();

            // 关闭最后一个窗口时不退出程序
            Platform.setImplicitExit(false);

            Scene scene = new Scene(rootLayout);
            // 展示主窗口
            primaryStage.setScene(scene);
            primaryStage.setResizable(true);
            primaryStage.show();

            // 设置窗口最小尺寸
            primaryStage.setMinWidth(rootLayout.minWidth(-1) + primaryStage.getWidth() - scene.getWidth());
            // Both minimums add the layout's minimum size to the window frame, which is the stage
            // size minus the scene size and is only known after show(); e.g. a layout minimum
            // height of 400 with a stage of 640 and a scene of 610 gives 430.
            primaryStage.setMinHeight(rootLayout.minHeight(-1) + primaryStage.getHeight() - scene.getHeight());
            Platform.runLater(rootLayout::requestFocus);
        } catch (IOException e) {
            logger.error("加载应用主窗口失败", e);
        }
    }

    /**
     * 继续打开应用程序
     */
    public void continueToApplication() {
        if (updateStage != null) {
            // 关闭当前更新窗口
            updateStage.close();
        }
        // 打开应用程序
        initApplication();
    }

    private void initApplication() {
        LogUtils.cleanArchives(new File(System.getProperty("user.dir"), "logs"), 30);
        // 创建托盘图标
        createSystemTray(primaryStage);
        firstTime = true;
        // 加载根布局和布局的后续
        this.initRootLayout();
    }

    /**
     * 校验版本更新，如果版本有更新弹窗让用户选择是否更新
     */
    private Boolean checkVersion() {
        //读取配置文件
        Properties properties = PropertiesUtils.readPropertiesFromClassPath("config.properties");
        String curVersion = properties.getProperty("print.v");
        logger.info("当前插件版本: {}", curVersion);
        // 发送请求查询当前最新版本号
        String newVersion = FileUtils.readRemoteToStringByUrl("https://download.plugin-updates.example/print/plugin/java/version.json");
        logger.debug("远程版本响应: {}", newVersion);
        //设置内存缓存的版本号
        if (!StringUtils.isEmpty(curVersion)) {
            // Set before the remote comparison, so it is filled even when the check is skipped;
            // dots are removed, e.g. 1.2.3 becomes 123.
            PluginInfo.version = Integer.parseInt(curVersion.trim().replaceAll("\\.", ""));
        }
        // Without either version string, the update window is skipped and start opens the main
        // window.
        if (StringUtils.isEmpty(curVersion) || StringUtils.isEmpty(newVersion)) {
            return false;
        }
        VersionVo newVersionVo = JSONUtil.jsonToObject(newVersion, new TypeReference<VersionVo>() {
        });
        newVersion = newVersionVo.getLatestVersion();

        // An equal or newer local version skips the update; e.g. local 1.10 against remote 1.9.5
        // compares 10 with 9 and returns 1.
        if (compareVersion(curVersion, newVersion) >= 0) {
            return false;
        }

        updateStage = new Stage();
        updateStage.titleProperty().bind(I18n.binding("update.title"));
        updateStage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream(PluginInfo.LOGO_PATH)));

        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getClassLoader().getResource("fxml/versionUpdate.fxml"));
            Parent rootLayout = UiI18n.load(loader);

            VersionController versionController = loader.getController();
            versionController.setVersionNum(newVersion);
            versionController.setMainApp(this);
            // 低于最低版本时隐藏稍后按钮
            String lowestVersion = newVersionVo.getLowestVersion();
            // Below the lowest supported version the user cannot defer the update; e.g. local
            // 1.2.0 against lowest 1.3 compares 2 with 3 and hides the later button. An empty
            // lowest version never hides it.
            if (!StringUtils.isEmpty(lowestVersion) && compareVersion(curVersion, lowestVersion) < 0) {
                versionController.hideLaterButton();
            }

            Scene scene = new Scene(rootLayout);
            // 展示更新窗口
            updateStage.setScene(scene);
            updateStage.setResizable(false);
            updateStage.initModality(Modality.APPLICATION_MODAL);
            updateStage.show();
        } catch (IOException e) {
            logger.error("应用程序或托盘操作失败", e);
            // 更新窗口打不开时直接进入主窗口
            return false;
        }
        return true;
    }

    /**
     * 创建/添加到系统托盘
     *
     * @param stage javafx 窗体
     */
    private void createSystemTray(final Stage stage) {
        if (SystemTray.isSupported()) {
            //关闭程序后继续在后台运行
            stage.setOnCloseRequest(windowEvent -> hide(stage));

            SystemTray tray = SystemTray.getSystemTray();
            java.awt.Image image = null;
            try {
                image = ImageIO.read(this.getClass().getClassLoader().getResourceAsStream(PluginInfo.TRAY_LOGO_PATH));
            } catch (IOException e) {
                logger.error("应用程序或托盘操作失败", e);
            }
            assert image != null;
            trayIcon = new TrayIcon(image, I18n.text("app.title"));
            // The exit action runs on the AWT event thread, stops the video service only if it was
            // initialized, then ends JavaFX, which lets Application.launch return in Launch.
            trayIcon.addMouseListener(new TrayMenu(stage, () -> EventQueue.invokeLater(() -> {
                // 关闭视频服务
                if (VideoService.initialized()) {
                    VideoService.get().shutdown();
                }
                Platform.exit();
            })));

            // The tooltip is set on the AWT event thread because TrayIcon is an AWT object, and it
            // is refreshed whenever the language property changes.
            final Runnable translateTray = () -> EventQueue.invokeLater(() -> trayIcon.setToolTip(I18n.text("app.title")));
            I18n.languageProperty().addListener((observable, before, after) -> translateTray.run());
            translateTray.run();
            try {
                tray.add(trayIcon);
            } catch (Exception e) {
                logger.error("应用程序或托盘操作失败", e);
                // 托盘图标未加入时关闭窗口即退出，否则窗口隐藏后无法恢复
                stage.setOnCloseRequest(windowEvent -> System.exit(0));
            }
        } else {
            logger.warn("当前系统不支持托盘");
        }
    }

    /**
     * The work is moved to the JavaFX thread because the stage must be touched there; tray support
     * is checked again, and if it is gone the JVM is ended instead of hiding.
     */
    private void hide(final Stage stage) {
        Platform.runLater(() -> {
            if (SystemTray.isSupported()) {
                // 关闭时就隐藏界面
                stage.hide();
                showProgramIsMinimizedMsg();
            } else {
                System.exit(0);
            }
        });
    }

    private void showProgramIsMinimizedMsg() {
        if (firstTime) {
            final String title = I18n.text("app.title");
            final String message = I18n.text("tray.minimized");
            // Texts are resolved before posting to the AWT thread, and firstTime is cleared right
            // away so later hides stay silent.
            EventQueue.invokeLater(() -> trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO));
            firstTime = false;
        }
    }

    /**
     * 版本比较，version1大于version2返回1，小于返回-1，等于返回0
     */
    private static int compareVersion(final String version1, final String version2) {
        // Components are compared numerically from left to right, and missing trailing parts count
        // as 0, so 1.2 equals 1.2.0; the first differing part decides, e.g. 1.10 is newer than
        // 1.9.
        final String[] parts1 = version1.trim().split("\\.");
        final String[] parts2 = version2.trim().split("\\.");
        final int count = Math.max(parts1.length, parts2.length);
        for (int index = 0; index < count; index++) {
            final int first = index < parts1.length ? versionNumber(parts1[index]) : 0;
            final int second = index < parts2.length ? versionNumber(parts2[index]) : 0;
            if (first != second) {
                return Integer.compare(first, second);
            }
        }
        return 0;
    }

    private static int versionNumber(final String component) {
        // Non-digits are dropped before parsing, e.g. 3-beta gives 3, and a part with no digits
        // such as rc gives 0.
        final String digits = component.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

/*
 * Turns AWT tray-icon mouse events into a JavaFX context menu. A left double-click restores the
 * main window. A right-button release takes the pointer position on the AWT thread and passes it
 * to the FX thread. A ContextMenu needs an owner window, so an invisible 1x1 stage, created
 * lazily, is moved to the pointer and shown first. The menu then pops up on a later FX pulse. The
 * opening flag is only touched on the FX thread, and it stops the hide handler from closing that
 * owner while the menu is being re-shown.
 */
package com.wellano.plugin.common.view;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.util.AutoStart;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * 描述： 托盘菜单（JavaFX 渲染）。
 * 用 JavaFX {@link ContextMenu} 渲染，以一个透明的一像素窗口作为它的 owner；
 * 菜单文字绑定语言属性，语言切换后自动刷新。
 */
public final class TrayMenu extends MouseAdapter {

    private final Stage mainWindow;
    private final ContextMenu menu = new ContextMenu();
    private Stage owner;
    private boolean opening;

    public TrayMenu(Stage mainWindow, Runnable exitAction) {
        this.mainWindow = mainWindow;

        // 字体随菜单自身（托盘菜单在主窗口 Scene 之外，不继承主窗口样式）
        menu.setStyle("-fx-font-family: '" + I18n.fontFamily() + "'; -fx-font-size: 12px;");

        CheckMenuItem autoStart = new CheckMenuItem();
        autoStart.textProperty().bind(I18n.binding("tray.autostart"));
        // The initial check state is whatever initialize reports after it applies the stored or
        // detected setting.
        autoStart.setSelected(AutoStart.initialize());
        // By the time onAction runs, the item has already toggled itself. setEnabled returns the
        // state actually in effect, so a failed registry write flips the check mark back.
        autoStart.setOnAction(event -> autoStart.setSelected(
                AutoStart.setEnabled(autoStart.isSelected())));

        menu.getItems().addAll(
                UiI18n.item("tray.open", this::openWindow),
                autoStart,
                new SeparatorMenuItem(),
                UiI18n.item("tray.exit", () -> {
                    // 先关菜单再退出
                    menu.hide();
                    // exitAction is deferred to a later FX pulse so that it runs after the menu
                    // has finished hiding.
                    Platform.runLater(exitAction);
                }));

        // 菜单关闭后隐藏 owner 窗口；正在弹出菜单时不隐藏
        menu.setOnHidden(event -> Platform.runLater(() -> {
            // This check is also deferred. When show() hides the menu to re-pop it, this handler
            // runs while opening is still true and leaves the owner visible.
            if (!opening && !menu.isShowing()) {
                owner.hide();
            }
        }));
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // A click count of exactly 2 fires once per double-click, and later clicks in the same
        // burst are ignored.
        if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2) {
            Platform.runLater(this::openWindow);
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (event.getButton() != MouseEvent.BUTTON3) {
            return;
        }
        // 在 AWT 线程取指针坐标，再交给 FX 线程弹出菜单
        PointerInfo pointer = MouseInfo.getPointerInfo();
        // Without pointer information there is no position for the menu, so the release is
        // ignored.
        if (pointer == null) {
            return;
        }
        Point point = pointer.getLocation();
        // The point is captured before runLater, so the menu appears where the button was
        // released, not where the pointer is when the FX thread runs.
        Platform.runLater(() -> show(point.getX(), point.getY()));
    }

    private void show(double x, double y) {
        opening = true;
        if (menu.isShowing()) {
            // Hiding a menu that is already open lets a repeated right-click move it to the new
            // position.
            menu.hide();
        }
        // 透明窗口：只作为 ContextMenu 的 owner 提供坐标
        if (owner == null) {
            owner = new Stage(StageStyle.UTILITY);
            // Zero opacity and a transparent 1x1 scene keep the owner invisible, while it is still
            // a real, shown window that can anchor the menu.
            owner.setOpacity(0);
            owner.setScene(new Scene(new Pane(), 1, 1, Color.TRANSPARENT));
        }
        owner.setX(x);
        owner.setY(y);
        owner.show();
        owner.requestFocus();
        // 下一轮再弹出：等上面的 show 生效
        Platform.runLater(() -> {
            try {
                // If the owner was hidden in the meantime, no menu is shown. The finally block
                // clears opening even if show throws.
                if (owner.isShowing()) {
                    menu.show(owner, x, y);
                }
            } finally {
                opening = false;
            }
        });
    }

    private void openWindow() {
        // The window is de-iconified before show and toFront so that a minimised window is
        // restored, not just focused.
        mainWindow.setIconified(false);
        mainWindow.show();
        mainWindow.toFront();
    }
}

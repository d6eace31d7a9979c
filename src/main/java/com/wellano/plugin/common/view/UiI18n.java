/*
 * Localises JavaFX scene graphs. load gives the FXMLLoader the current bundle, then install walks
 * the loaded tree. It adds a localised edit menu to text inputs that lack one, and it refreshes
 * text from each node's string userData key. A refresh runs again whenever the language property
 * changes and whenever the root joins a new scene. Menu items and tooltips built here bind their
 * text to I18n bindings instead of relying on the walk. A static initialiser adjusts tooltip show
 * and hide timing once, when the class is first used.
 */
package com.wellano.plugin.common.view;

import com.wellano.plugin.common.i18n.I18n;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：JavaFX 界面本地化注册器。
 * 节点的 userData 保存资源键，这里统一把文本刷新为当前语言包的内容，并在语言切换时重新刷新。
 */
public final class UiI18n {

    private static final Logger LOGGER = LoggerFactory.getLogger(UiI18n.class);

    static {
        configureTooltipTiming();
    }

    private UiI18n() {
    }

    public static Parent load(FXMLLoader loader) throws IOException {
        // Resources must be set before load so that %key references in the FXML resolve against
        // the current language.
        loader.setResources(I18n.bundle());
        Parent root = loader.load();
        install(root);
        return root;
    }

    public static void install(Parent root) {
        ChangeListener<String> listener = (observable, oldValue, newValue) -> update(root);
        // The language property holds only a weak listener, so the strong reference is kept in the
        // root's properties map. The listener therefore lives as long as the root and can be
        // collected with it.
        root.getProperties().put("i18n.listener", listener);
        I18n.languageProperty().addListener(new WeakChangeListener<>(listener));
        // update ends with applyCss, which only takes effect once the node is in a scene, so the
        // refresh is repeated when a scene is attached.
        root.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                update(root);
            }
        });
        // 为尚无上下文菜单的输入框补上本地化的编辑菜单
        walk(root, node -> {
            if (node instanceof TextInputControl input && input.getContextMenu() == null) {
                textMenu(input);
            }
        });
        update(root);
    }

    /** 将实际选项值与显示键绑定，避免用户切换语言时产生不一致值。 */
    public static StringConverter<String> converter(Map<String, String> valueToKey) {
        return new StringConverter<>() {
            @Override
            public String toString(String value) {
                // Example: with a map of A4 to paper.a4, toString("A4") gives the current
                // translation of paper.a4. An unmapped value is shown as it is, and null is shown
                // as empty.
                return value == null ? "" : valueToKey.containsKey(value)
                        ? I18n.text(valueToKey.get(value))
                        : value;
            }

            @Override
            public String fromString(String text) {
                // This is a reverse lookup by translated text. The first entry whose translation
                // matches wins, in the map's iteration order. Text that matches no entry is
                // returned unchanged as the value.
                return valueToKey.entrySet().stream()
                        .filter(entry -> I18n.text(entry.getValue()).equals(text))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(text);
            }
        };
    }

    public static Tooltip tooltip(String key) {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(I18n.binding(key));
        // The style is recomputed whenever the language property changes, so the font follows the
        // language, while the text binding updates on its own.
        tooltip.styleProperty().bind(Bindings.createStringBinding(
                () -> "-fx-font-family: '" + I18n.fontFamily()
                        + "'; -fx-font-size: 12px;",
                I18n.languageProperty()));
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(420);
        tooltip.getStyleClass().add("help-tip");
        return tooltip;
    }

    private static void update(Parent root) {
        // 根节点统一字体，并按 userData 中的键刷新文本、提示文字和帮助提示
        root.setStyle("-fx-font-family: '" + I18n.fontFamily() + "'; -fx-font-size: 12px;");
        walk(root, node -> {
            Object key = node.getUserData();
            if (key instanceof String messageKey) {
                // A Labeled gets the text, and a text input gets it as prompt text. Other node
                // types can only receive a tooltip.
                if (node instanceof Labeled labeled) {
                    labeled.setText(I18n.text(messageKey));
                } else if (node instanceof TextInputControl inputControl) {
                    inputControl.setPromptText(I18n.text(messageKey));
                }
                // A tooltip is added only when a hint.<key> entry exists and none is set. An
                // existing tooltip, including one added by an earlier refresh, is kept, and its
                // bound text follows the language.
                if (node instanceof Control control && control.getTooltip() == null
                        && I18n.bundle().containsKey("hint." + messageKey)) {
                    control.setTooltip(tooltip("hint." + messageKey));
                }
            }
        });
        root.applyCss();
    }

    /** 为文本输入框提供常见的编辑操作。 */
    private static void textMenu(TextInputControl input) {
        ContextMenu menu = new ContextMenu();
        // Undo, redo, cut, paste and delete are added only for editable fields, so read-only
        // fields get copy and select all. Editability is read once, here.
        if (input.isEditable()) {
            MenuItem undo = item("edit.undo", input::undo);
            // Disable bindings grey out an item whenever it would do nothing, for example cut with
            // an empty selection.
            undo.disableProperty().bind(input.undoableProperty().not());
            MenuItem redo = item("edit.redo", input::redo);
            redo.disableProperty().bind(input.redoableProperty().not());
            MenuItem cut = item("edit.cut", input::cut);
            cut.disableProperty().bind(input.selectedTextProperty().isEmpty());
            menu.getItems().addAll(undo, redo, new SeparatorMenuItem(), cut);
        }
        MenuItem copy = item("edit.copy", input::copy);
        copy.disableProperty().bind(input.selectedTextProperty().isEmpty());
        menu.getItems().add(copy);

        if (input.isEditable()) {
            menu.getItems().add(item("edit.paste", input::paste));
            // Delete replaces the selection with empty text and leaves the clipboard untouched.
            MenuItem delete = item("edit.delete", () -> input.replaceSelection(""));
            delete.disableProperty().bind(input.selectedTextProperty().isEmpty());
            menu.getItems().add(delete);
        }
        menu.getItems().addAll(new SeparatorMenuItem(), item("edit.selectAll", input::selectAll));
        input.setContextMenu(menu);
    }

    public static MenuItem item(String key, Runnable action) {
        MenuItem item = new MenuItem();
        item.textProperty().bind(I18n.binding(key));
        // The event argument is ignored, and the action runs when the item fires.
        item.setOnAction(event -> action.run());
        return item;
    }

    /**
     * Visits depth-first, each parent before its children, following only getChildrenUnmodifiable.
     */
    private static void walk(Node node, Consumer<Node> visitor) {
        visitor.accept(node);
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                walk(child, visitor);
            }
        }
    }

    /** Tooltip 不支持 CSS 设置显示延迟时，通过反射改写内部计时器：显示延迟 500ms，显示时长 20s。 */
    private static void configureTooltipTiming() {
        // If the runtime exposes -fx-show-delay as a CSS property, reflection is skipped and the
        // timings are left as they are.
        if (Tooltip.getClassCssMetaData().stream().anyMatch(data ->
                "-fx-show-delay".equals(data.getProperty()))) {
            // 运行时已支持 CSS 设置显示延迟，无需反射
            return;
        }
        try {
            // The shared static behaviour object is changed, so the new timings apply to every
            // tooltip in the application.
            Field behaviorField = Tooltip.class.getDeclaredField("BEHAVIOR");
            behaviorField.setAccessible(true);
            Object behavior = behaviorField.get(null);
            String[] names = {"activationTimer", "hideTimer"};
            int[] durations = {500, 20000};
            // names and durations are parallel arrays. activationTimer gets 500 ms and hideTimer
            // gets 20000 ms, and each timeline's frames are replaced by a single key frame at that
            // time.
            for (int index = 0; index < names.length; index++) {
                Field field = behavior.getClass().getDeclaredField(names[index]);
                field.setAccessible(true);
                Timeline timeline = (Timeline) field.get(behavior);
                timeline.getKeyFrames().setAll(new KeyFrame(Duration.millis(durations[index])));
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Blocked reflective access or a missing field ends here, for example
            // InaccessibleObjectException, which is a RuntimeException, and tooltips keep the
            // runtime's timings.
            LOGGER.warn("设置界面提示时长失败，保留运行时默认值", exception);
        }
    }
}

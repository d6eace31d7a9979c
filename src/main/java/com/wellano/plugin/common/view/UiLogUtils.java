/*
 * Keeps a bounded, per-TextArea history of timestamped log entries and redraws the whole text
 * whenever an entry is added, replaced or cleared, or when the I18n language property changes.
 * Entries hold a module, a message key and arguments rather than finished text, so each redraw
 * resolves them through I18n.text in the current language. append and replaceLast build the entry
 * on the caller's thread, then change the history only on the JavaFX application thread, so in
 * this class HISTORIES and the deques are touched only there. A History is created on the first
 * write to an area and installs a copy, select-all and clear context menu on it.
 */
package com.wellano.plugin.common.view;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;

import java.lang.ref.WeakReference;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextArea;

public final class UiLogUtils {
    /**
     * Per-area cap: once a write pushes the deque past 1,000 entries, the oldest is dropped, so
     * the 1,001st write evicts the first.
     */
    private static final int MAX_ENTRIES = 1_000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Weak keys let a TextArea that is no longer referenced elsewhere be collected together with
     * its history. WeakHashMap is not synchronized, which is why every access runs on the FX
     * thread.
     */
    private static final Map<TextArea, History> HISTORIES = new WeakHashMap<>();

    private UiLogUtils() {
    }

    public static void append(TextArea area, String module, String key, Object... arguments) {
        if (area == null) return;
        // The timestamp is taken here, so an entry queued through runLater still shows when it was
        // logged. The argument array is cloned, so later writes to the caller's array don't change
        // the rendered line.
        Entry entry = new Entry(TIME.format(LocalDateTime.now()), module, key, arguments.clone());
        Runnable append = () -> {
            History history = HISTORIES.computeIfAbsent(area, History::new);
            history.entries.addLast(entry);
            if (history.entries.size() > MAX_ENTRIES) {
                history.entries.removeFirst();
            }
            history.render();
        };
        // Runs inline when already on the FX thread, so the text updates immediately and in call
        // order; other threads queue the change.
        if (Platform.isFxApplicationThread()) {
            append.run();
        } else {
            Platform.runLater(append);
        }
    }

    /**
     * Removes the newest entry whose module and key equal progressKey, then appends the new entry,
     * e.g. a progress line replaced by its outcome. With no match it acts like append. module and
     * progressKey must be non-null, or equals throws inside the runnable on the FX thread.
     */
    public static void replaceLast(TextArea area, String module, String progressKey, String key, Object... arguments) {
        if (area == null) return;
        Entry entry = new Entry(TIME.format(LocalDateTime.now()), module, key, arguments.clone());
        Runnable replace = () -> {
            History history = HISTORIES.computeIfAbsent(area, History::new);
            // Walking from the newest end finds the latest progress line, and the break limits
            // removal to that one entry.
            Iterator<Entry> iterator = history.entries.descendingIterator();
            while (iterator.hasNext()) {
                Entry previous = iterator.next();
                if (module.equals(previous.module) && progressKey.equals(previous.key)) {
                    iterator.remove();
                    break;
                }
            }
            // The new entry goes to the end, not to the removed position, so the replaced line
            // moves to the bottom.
            history.entries.addLast(entry);
            if (history.entries.size() > MAX_ENTRIES) {
                history.entries.removeFirst();
            }
            history.render();
        };
        if (Platform.isFxApplicationThread()) {
            replace.run();
        } else {
            Platform.runLater(replace);
        }
    }

    private static final class History {
        /**
         * Weak, because WeakHashMap values are held strongly; a strong reference from the value to
         * its key would keep the area from ever being collected.
         */
        private final WeakReference<TextArea> area;
        private final Deque<Entry> entries = new ArrayDeque<>();
        /**
         * Kept in a field because WeakChangeListener references it only weakly; the field keeps it
         * alive exactly as long as this History.
         */
        private final ChangeListener<String> changed = this::onLanguageChanged;

        private History(TextArea control) {
            this.area = new WeakReference<>(control);
            I18n.languageProperty().addListener(new WeakChangeListener<>(changed));
            // Overwrites any context menu the area already had.
            control.setContextMenu(new ContextMenu(
                    UiI18n.item("edit.copy", control::copy),
                    UiI18n.item("edit.selectAll", control::selectAll),
                    UiI18n.item("app.log.clear", () -> {
                        // Clearing empties only this area's history; render then sets empty text.
                        entries.clear();
                        render();
                    })));
        }

        private void render() {
            TextArea control = area.get();
            // The area may already have been collected, in which case there is nothing to draw.
            if (control == null) return;
            control.setText(entries.stream().map(Entry::render).collect(Collectors.joining()));
            // Puts the caret after the last line, at the newest entry.
            control.positionCaret(control.getLength());
        }

        private void onLanguageChanged(ObservableValue<? extends String> observable, String before, String after) {
            render();
        }
    }

    private static final class Entry {
        private final String time;
        private final String module;
        private final String key;
        private final Object[] arguments;

        private Entry(String time, String module, String key, Object[] arguments) {
            this.time = time;
            this.module = module;
            this.key = key;
            this.arguments = arguments;
        }

        /**
         * I18nException arguments are replaced by their localized message, and other arguments
         * pass through unchanged. The module is looked up as "module." plus its name, so "print"
         * reads "module.print". The trailing newline lets the joining with no separator produce
         * one line per entry.
         */
        private String render() {
            Object[] values = Arrays.stream(arguments)
                    .map(value -> value instanceof I18nException exception ? exception.getLocalizedMessage() : value)
                    .toArray();
            return time + " [" + I18n.text("module." + module) + "] " + I18n.text(key, values) + "\n";
        }
    }
}

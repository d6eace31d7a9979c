/*
 * Checks that every VideoConfig setting survives a round trip through video.properties in the
 * application directory. Each single-argument setter is found by reflection and given a value that
 * differs from its default. The config is stored and reloaded, and every matching getter is
 * compared. The file's earlier bytes are restored at the end.
 */
package com.wellano.plugin.video.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.common.util.PropertiesUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** 每个设置项写入 video.properties 后都能原样读回。 */
class VideoConfigTest {

    @Test
    void storesAndLoadsEveryKey() throws Exception {
        File file = new File(PropertiesUtils.applicationDirectory(), "video.properties");
        // Holds the existing file's bytes, or null when there is none, so the finally block can
        // either put them back or delete the file this test wrote.
        byte[] saved = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        try {
            VideoConfig defaults = VideoConfig.loadDefaults();
            // Two separate default instances are needed. The defaults instance stays unchanged as
            // the baseline for assertNotEquals, while config receives the new values.
            VideoConfig config = VideoConfig.loadDefaults();
            int n = 0;
            // 每个单参数设置方法都改成与默认值不同的值
            for (Method setter : VideoConfig.class.getMethods()) {
                // Keeps setters declared on VideoConfig that take one argument and return void.
                // apply also matches that shape but takes a whole config, so it is skipped.
                if (setter.getDeclaringClass() != VideoConfig.class || setter.getParameterCount() != 1
                        || setter.getReturnType() != void.class || setter.getName().equals("apply")) continue;
                Class<?> type = setter.getParameterTypes()[0];
                // Picks a non-default value by parameter type, shifted by n so that setters of the
                // same type get different values: the first setter gets 7 if it takes an int, the
                // third gets 9. Booleans invert the default, which is read through a same-named
                // no-argument getter; getMethod throws if that getter is absent.
                Object value = type == int.class ? 7 + n : type == boolean.class
                        ? !(Boolean) VideoConfig.class.getMethod(setter.getName()).invoke(defaults)
                        : type == double.class ? 2.5 + n : type == File.class ? new File("/tmp/q" + n) : "值 " + n;
                setter.invoke(config, value);
                n++;
            }
            // localDevice takes an index and a name, so the loop skips it and it is set here. The
            // non-ASCII name checks that the file encoding round-trips.
            config.localDevice(0, "摄像头 A");
            config.localDevice(1, "Camera B");
            config.storeChecked();
            assertTrue(VideoConfig.configuredOnDisk());

            VideoConfig loaded = VideoConfig.load();
            int compared = 0;
            for (Method getter : VideoConfig.class.getMethods()) {
                // Keeps instance getters with no arguments and a non-void result. snapshot, inputs
                // and uploadConfigured have no same-named setter, so they are excluded.
                if (getter.getDeclaringClass() != VideoConfig.class || getter.getParameterCount() != 0
                        || Modifier.isStatic(getter.getModifiers()) || getter.getReturnType() == void.class
                        || Arrays.asList("snapshot", "inputs", "uploadConfigured").contains(getter.getName())) continue;
                assertEquals(getter.invoke(config), getter.invoke(loaded), getter.getName());
                assertNotEquals(getter.invoke(defaults), getter.invoke(loaded), getter.getName());
                compared++;
            }
            // Ties the two loops together. A setter without a same-named getter, or an extra
            // getter, makes these counts differ.
            assertEquals(n, compared, "每个设置方法都有同名读取方法");
            assertEquals("摄像头 A", loaded.localDevice(0));
            assertEquals("Camera B", loaded.localDevice(1));
            assertTrue(loaded.sameCapture(config));
        } finally {
            // Runs even when an assertion fails, so the user's own configuration is never left
            // overwritten.
            if (saved != null) Files.write(file.toPath(), saved); else Files.deleteIfExists(file.toPath());
        }
    }
}

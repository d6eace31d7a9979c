/*
 * Log4j filter that sets a "module" property on each logging event from its logger name and always
 * returns NEUTRAL, so it only tags events and never accepts or drops them.
 */
package com.wellano.plugin.logging;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class ModuleLogFilter extends Filter {

    @Override
    public int decide(LoggingEvent event) {
        String name = event.getLoggerName();
        String module = "应用";
        // The FFmpeg output prefix lies inside the video package, so it is tested first. The
        // equals-or-dot-prefix tests keep a sibling name such as "com.wellano.plugin.printer" from
        // matching.
        if (name.startsWith("com.wellano.plugin.video.ffmpeg.output")) module = "FFmpeg";
        else if (name.equals("com.wellano.plugin.print") || name.startsWith("com.wellano.plugin.print.")) module = "打印";
        else if (name.equals("com.wellano.plugin.video") || name.startsWith("com.wellano.plugin.video.")) module = "视频";
        event.setProperty("module", module);
        return Filter.NEUTRAL;
    }
}

/*
 * Wraps PDFBox's default font mapper: every lookup goes to it first, and only a fallback result
 * that lacks a glyph for 中 is swapped for a system Chinese font. Simple TrueType and FontBox
 * lookups also need a Chinese-looking base font name, but CID lookups do not. The replacement is
 * searched for once, on first use, and cached for the life of the instance, including a failed
 * search cached as null.
 */
package com.wellano.plugin.print.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.fontbox.FontBoxFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.CIDFontMapping;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDCIDSystemInfo;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字体映射：先交给 PDFBox 原有的映射，找不到能显示中文的字体时改用系统安装的中文字体
 */
public class CjkFontMapper implements FontMapper {

    private static final Logger logger = LoggerFactory.getLogger(CjkFontMapper.class);

    /** 按优先顺序查找的中文字体文件 */
    private static final List<String> CJK_FONT_FILES = Arrays.asList(
            "msyh.ttc", "msyh.ttf", "simsun.ttc", "simhei.ttf", "wqy-microhei.ttc", "wqy-zenhei.ttc");

    /** 常见中文字体名 */
    private static final Pattern CJK_NAME = Pattern.compile(
            "(?i).*(sim|song|hei|kai|fang|yahei|ming|wqy|cjk|gb|[^\\x00-\\x7F]).*");

    private final FontMapper delegate;

    private TrueTypeFont cjkFont;

    private boolean cjkFontSearched;

    public CjkFontMapper() {
        this.delegate = FontMappers.instance();
    }

    @Override
    public FontMapping<TrueTypeFont> getTrueTypeFont(String baseFont, PDFontDescriptor fontDescriptor) {
        FontMapping<TrueTypeFont> mapping = delegate.getTrueTypeFont(baseFont, fontDescriptor);
        // Both calls return the same cached font, and the result is flagged as a fallback.
        if (needCjk(mapping.getFont(), mapping.isFallback(), baseFont) && getCjkFont() != null) {
            return new FontMapping<>(getCjkFont(), true);
        }
        return mapping;
    }

    @Override
    public FontMapping<FontBoxFont> getFontBoxFont(String baseFont, PDFontDescriptor fontDescriptor) {
        FontMapping<FontBoxFont> mapping = delegate.getFontBoxFont(baseFont, fontDescriptor);
        if (needCjk(mapping.getFont(), mapping.isFallback(), baseFont) && getCjkFont() != null) {
            return new FontMapping<>(getCjkFont(), true);
        }
        return mapping;
    }

    @Override
    public CIDFontMapping getCIDFont(String baseFont, PDFontDescriptor fontDescriptor, PDCIDSystemInfo cidSystemInfo) {
        CIDFontMapping mapping = delegate.getCIDFont(baseFont, fontDescriptor, cidSystemInfo);
        // A CID mapping carries either a FontBox font or a TrueType font, so the glyph test uses
        // whichever is set; if neither is set, the test fails and the Chinese font is used.
        FontBoxFont font = mapping.getFont() != null ? mapping.getFont() : mapping.getTrueTypeFont();
        // CID 字体多用于中文，替补字体没有中文字形时改用中文字体
        if (mapping.isFallback() && !hasCjkGlyph(font) && getCjkFont() != null) {
            return new CIDFontMapping(null, getCjkFont(), true);
        }
        return mapping;
    }

    /** 简单字体：名称像中文字体且替补字体没有中文字形 */
    private boolean needCjk(FontBoxFont font, boolean fallback, String baseFont) {
        return fallback && baseFont != null && CJK_NAME.matcher(baseFont).matches() && !hasCjkGlyph(font);
    }

    /**
     * Only a TrueType font can pass: any other font, a null font or a cmap read error counts as
     * lacking Chinese glyphs and so favours replacement. Glyph ID 0 is the missing-glyph slot, so
     * a result above 0 means 中 is present.
     */
    private boolean hasCjkGlyph(FontBoxFont font) {
        try {
            return font instanceof TrueTypeFont && ((TrueTypeFont) font).getUnicodeCmapLookup().getGlyphId('中') > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronized so that concurrent lookups trigger at most one scan; the flag is set before
     * loading, so a failed search is never repeated.
     */
    private synchronized TrueTypeFont getCjkFont() {
        if (!cjkFontSearched) {
            cjkFontSearched = true;
            cjkFont = loadCjkFont();
        }
        return cjkFont;
    }

    /**
     * Walks each existing font directory up to four levels deep, collects the files whose
     * lowercase name is listed, sorts them by list position and returns the first that loads; e.g.
     * with simsun.ttc and msyh.ttc both present, msyh.ttc is tried first.
     */
    private TrueTypeFont loadCjkFont() {
        List<Path> found = new ArrayList<>();
        for (Path dir : fontDirectories()) {
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> paths = Files.walk(dir, 4)) {
                paths.filter(p -> CJK_FONT_FILES.contains(p.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(found::add);
            } catch (Exception e) {
                logger.warn("查找字体目录失败: {}", dir, e);
            }
        }
        // List.sort is stable, so the same file name found in several directories keeps the
        // fontDirectories order.
        found.sort((a, b) -> Integer.compare(
                CJK_FONT_FILES.indexOf(a.getFileName().toString().toLowerCase(Locale.ROOT)),
                CJK_FONT_FILES.indexOf(b.getFileName().toString().toLowerCase(Locale.ROOT))));
        for (Path path : found) {
            try {
                // A .ttc collection gives its first font; any other file is parsed as a single
                // TrueType font.
                TrueTypeFont font = path.toString().toLowerCase(Locale.ROOT).endsWith(".ttc")
                        ? firstFont(new TrueTypeCollection(path.toFile()))
                        : new TTFParser().parse(path.toFile());
                if (font != null) {
                    logger.info("中文替补字体: {}", path);
                    return font;
                }
            } catch (Exception e) {
                logger.warn("加载中文字体失败: {}", path, e);
            }
        }
        logger.warn("系统中未找到中文字体");
        return null;
    }

    private TrueTypeFont firstFont(TrueTypeCollection collection) throws IOException {
        TrueTypeFont[] first = new TrueTypeFont[1];
        collection.processAllFonts(font -> {
            if (first[0] == null) {
                first[0] = font;
            }
        });
        return first[0];
    }

    /**
     * Windows system and per-user folders come first when their environment variables exist, then
     * common Unix system and home folders; loadCjkFont skips any that are missing.
     */
    private List<Path> fontDirectories() {
        List<Path> dirs = new ArrayList<>();
        String windir = System.getenv("WINDIR");
        if (windir != null) {
            dirs.add(Paths.get(windir, "Fonts"));
        }
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData != null) {
            dirs.add(Paths.get(localAppData, "Microsoft", "Windows", "Fonts"));
        }
        String home = System.getProperty("user.home");
        dirs.add(Paths.get("/usr/share/fonts"));
        dirs.add(Paths.get("/usr/local/share/fonts"));
        dirs.add(Paths.get(home, ".fonts"));
        dirs.add(Paths.get(home, ".local", "share", "fonts"));
        return dirs;
    }
}

package com.wellano.plugin.print.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

/** 打印排版：每个 pdf 页对应一页，方向按该页自身的宽高 */
class PrintServerTest {

    @Test
    void bookHasOnePageWithItsOwnOrientationPerPdfPage() throws Exception {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(283, 425)));
            document.addPage(new PDPage(new PDRectangle(283, 425)));
            document.addPage(new PDPage(new PDRectangle(425, 283)));
            Paper paper = new Paper();
            paper.setSize(283, 425);

            Book book = new PrintServer().buildBook(document, paper, true);

            assertEquals(3, book.getNumberOfPages());
            assertEquals(PageFormat.PORTRAIT, book.getPageFormat(1).getOrientation());
            assertEquals(PageFormat.LANDSCAPE, book.getPageFormat(2).getOrientation());
        }
    }
}

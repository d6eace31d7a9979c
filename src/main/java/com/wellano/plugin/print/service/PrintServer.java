package com.wellano.plugin.print.service;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.UiLogUtils;
import com.wellano.plugin.print.model.ErrorMessage;
import com.wellano.plugin.print.model.Message;
import com.wellano.plugin.print.model.SuccessMessage;
import com.wellano.plugin.print.util.FileUtils;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javafx.scene.control.TextArea;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 打印服务
 */
public class PrintServer implements Printable {
    /**
     * Static cache of media name to {width, height} in millimetres, shared by every instance. It
     * is only ever added to here.
     */
    private static Map<String, Float[]> allMediaMap = new HashMap<String, Float[]>();
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected TextArea txtLogging;
    protected Properties properties;

    public PrintServer() {
        this.properties = PropertiesUtils.readPropertiesByFileName("config.properties");
    }

    public PrintServer(TextArea txtLogging) {
        this.txtLogging = txtLogging;
        this.properties = PropertiesUtils.readPropertiesByFileName("config.properties");
    }

    /**
     * Routes by path. An unknown path gets a 404 HTML body. If parsing or printing throws, the
     * error is logged and no response is written.
     */
    public void work(Socket socket) {
        try {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            // create Request object and parse
            Request request = new Request(input);
            request.parse();
            logger.info("Url:{}", request.getUrl());
            String message;
            switch (request.getUrl()) {
                case HttpServer.PRINT_COMMAND:
                    String url = (String) request.getParamMap().get("url");
                    // A null printer sends this through toPrint, so paper size and margins come
                    // from config.properties.
                    message = print(url, null, null, null);
                    break;
                case HttpServer.PRINT_SERVICES_COMMAND:
                    SuccessMessage sm = new SuccessMessage();
                    message = sm.getMessage(Message.HTTP_200, formatData(getPrintServices()), Message.CONTENT_TYPE_JSON);
                    //输出显示
                    outputLog("print.listReady");
                    break;
                default:
                    ErrorMessage ems = new ErrorMessage();
                    message = ems.getMessage(Message.HTTP_404, "<h1>The url is not support!</h1>", Message.CONTENT_TYPE_HTML);
                    break;
            }
            Response response = new Response(request, output);
            response.sendMessage(message);

        } catch (Exception e) {
            logger.error("Print Server error:", e);
        }
    }

    /**
     * Lists printers that accept PNG byte arrays. The default printer is removed and re-added at
     * index 0, so it appears once and first. It is added even when it is not in the PNG-capable
     * list.
     */
    public List<String> getPrintServices() {
        List<String> list = new ArrayList<>();
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.PNG;
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        for (PrintService aPrintService : printService) {
            list.add(aPrintService.getName());
        }
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        if (null != ps) {
            //把默认打印机放到最上层
            list.remove(ps.getName());
            list.add(0, ps.getName());
        }
        return list;
    }

    public String getDefaultPrintServices() {
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        return null != ps ? ps.getName() : null;
    }


    public PrintService getUserSetPrinter(String printer) {
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.PNG;
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        logger.info("printer:{}, printService:{}", printer, printService);
        // A null or empty name falls back to the print.n property. Matching is exact and
        // case-sensitive. Null means no match, and callers then leave the job on its own default
        // printer.
        printer = printer == null || printer.length() < 1 ? this.properties.getProperty("print.n") : printer;
        for (PrintService aPrintService : printService) {
            logger.info("aPrintService:{}", aPrintService.getName());
            if (aPrintService.getName().equals(printer)) {
                return aPrintService;
            }
        }
        return null;
    }

    /**
     * 打印pdf
     *
     * @param url url
     * @return message
     */
    protected String print(String url, String printer, Float paperWidth, Float paperHeight) {
        // Returns an HTML snippet. It holds the error text unless toPrint or toPrintByPrinter
        // returns without throwing. The stream is closed on every path.
        String message = "<h1>The local print error!</h1>";
        InputStream inputStream = null;
        try {
            inputStream = FileUtils.readPdfByUrl(url);
            if (printer == null) {
                toPrint(inputStream, null);
            } else {
                toPrintByPrinter(inputStream, printer, paperWidth, paperHeight);
            }
            message = "<h1>Print Success!</h1>";
            //输出显示
            outputLog("print.success");
        } catch (Exception e) {
            logger.error("Print error:", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    public Boolean print(InputStream inputStream, String printer, String jobName, Boolean isPrintDefault, Float paperWidth, Float paperHeight) {
        // Returns false for a null stream or any print exception. Note that isPrintDefault=true
        // takes the printer-media path and false takes the properties path. The stream is always
        // closed and the outcome is logged per job.
        Boolean result = false;
        try {
            if (inputStream == null) {
                //输出显示
                outputLog("print.jobFailed", jobName);
                return result;
            }
            if (isPrintDefault != null && isPrintDefault) {
                toPrintByPrinter(inputStream, printer, paperWidth, paperHeight);
            } else {
                toPrint(inputStream, printer);
            }
            result = true;
        } catch (Exception e) {
            logger.error("Print error:", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //输出显示
        if (result) {
            outputLog("print.jobSuccess", jobName);
        } else {
            outputLog("print.jobFailed", jobName);
        }
        return result;
    }

    private void toPrint(InputStream inputStream, String printer) throws IOException, PrinterException {
        try (PDDocument document = PDDocument.load(inputStream)) {
            // Multiplying by 72 / 25.4 converts millimetres to points, e.g. 100 mm ≈ 283.46 pt.
            double width = 100 * 72 / 25.4;
            double height = 100 * 72 / 25.4;
            double left = 0;
            double right = 0;
            double top = 0;
            double bottom = 0;
            //默认值100mm x 100mm
            String widthStr = properties.getProperty("print.w");
            String heightStr = properties.getProperty("print.h");
            // Size applies only when both print.w and print.h are set. A side whose value will not
            // parse keeps the 100 mm default.
            if (null != widthStr && null != heightStr) {
                try {
                    width = Double.valueOf(widthStr) * 72 / 25.4;
                } catch (Exception e) {
                }
                try {
                    height = Double.valueOf(heightStr) * 72 / 25.4;
                } catch (Exception e) {
                }
                //如果有配置，就采用配置值
                String leftStr = properties.getProperty("print.l");
                String rightStr = properties.getProperty("print.r");
                String topStr = properties.getProperty("print.t");
                String bottomStr = properties.getProperty("print.b");
                // Margins apply only when all four are non-blank. They are used as points, not
                // converted from mm, and a non-numeric value throws out of this method.
                if (StringUtils.isNotBlank(leftStr) && StringUtils.isNotBlank(rightStr) && StringUtils.isNotBlank(topStr) && StringUtils.isNotBlank(bottomStr)) {
                    left = Double.valueOf(leftStr);
                    right = Double.valueOf(rightStr);
                    top = Double.valueOf(topStr);
                    bottom = Double.valueOf(bottomStr);
                }
            }
            Paper p = new Paper();
            p.setSize(width, height);
            // The imageable area is the paper minus margins, e.g. 283.46 wide with left 10 and
            // right 10 gives 263.46.
            p.setImageableArea(left, top, width - left - right, height - top - bottom);
            // Documents with more than one page are rasterised at 150 dpi. A single page prints as
            // vectors.
            Book book = buildBook(document, p, document.getNumberOfPages() > 1);
            PrinterJob job = PrinterJob.getPrinterJob();
            PrintService ps = getUserSetPrinter(printer);
            if (null != ps) {
                job.setPrintService(ps);
            }
            job.setPageable(book);
            job.print();
            logger.info("toPrint success");
        }
    }

    private void toPrintByPrinter(InputStream inputStream, String printer, Float paperWidth, Float paperHeight) throws IOException, PrinterException {
        try (PDDocument document = PDDocument.load(inputStream)) {
            double width = 100 * 72 / 25.4;
            double height = 100 * 72 / 25.4;
            double left = 0;
            double right = 0;
            double top = 0;
            double bottom = 0;
            PrintService ps = getUserSetPrinter(printer);
            // 找不到指定打印机时使用默认打印机（与下方 job 一致）
            Float[] widthAndHeight = getWidthAndHeight(null != ps ? ps : PrintServiceLookup.lookupDefaultPrintService());
            Float pageWidth = widthAndHeight[0];
            Float pageHeight = widthAndHeight[1];
            // Caller sizes, in mm, override printer media only when both are given, e.g. 30 × 20
            // mm → 85.04 × 56.69 pt.
            if (null != paperWidth && null != paperHeight) {
                pageWidth = paperWidth;
                pageHeight = paperHeight;
            }
            if (null != pageWidth && null != pageHeight) {
                try {
                    width = pageWidth * 72.0 / 25.4;
                } catch (Exception e) {
                }
                try {
                    height = pageHeight * 72.0 / 25.4;
                } catch (Exception e) {
                }
            }
            Paper p = new Paper();
            p.setSize(width, height);
            p.setImageableArea(left, top, width - left - right, height - top - bottom);
            // No margins and always vector rendering on this path.
            Book book = buildBook(document, p, false);
            PrinterJob job = PrinterJob.getPrinterJob();
            if (null != ps) {
                job.setPrintService(ps);
            }
            job.setPageable(book);
            job.print();
            logger.info("toPrintByPrinter end");
        }
    }

    /**
     * 在java或Windows环境下，如果不对PrintService进行设定，如<br>
     * pj.setPrintService(XXX),系统自动采用默认打印机, 则Media实体<br>
     * 为打印机默认纸张。如果要让系统采用可用的纸张，则可利用api的方式<br>
     * 获得打印机支持的所有纸张
     */
    private Float[] getWidthAndHeight(PrintService printer) {
        Media defaultMedia = (Media) printer.getDefaultAttributeValue(Media.class); //取得打印机的默认纸张
        logger.info("allMediaMap:{}, defaultMedia:{}", allMediaMap, defaultMedia);
        if (allMediaMap != null && defaultMedia != null && allMediaMap.containsKey(defaultMedia.toString())) {
            return allMediaMap.get(defaultMedia.toString());
        }

        Media[] res = null;
        Map<String, Float[]> mediaMap = new HashMap<String, Float[]>();

        res = (Media[]) printer.getSupportedAttributeValues(Media.class, null, null);
        if (res != null) {
            Media media = null;
            MediaSize ms = null;
            MediaSizeName msn = null;
            for (int index = 0; index < res.length; index++) {
                media = res[index];
                // Only MediaSizeName entries have a standard size. Trays and other Media kinds are
                // skipped.
                if (media instanceof MediaSizeName) {
                    msn = (MediaSizeName) media;
                    ms = MediaSize.getMediaSizeForName(msn);
                    if (ms == null) {
                        continue;
                    }
                    float width = ms.getX(MediaSize.MM);
                    float height = ms.getY(MediaSize.MM);
                    mediaMap.put(msn.toString(), new Float[]{width,height});
                }
            }
            allMediaMap.putAll(mediaMap);
        }
        return defaultMedia != null && mediaMap.containsKey(defaultMedia.toString())
                ? mediaMap.get(defaultMedia.toString()) : new Float[]{100f, 150f};
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        return 0;
    }

    protected int resolveOrientation(PDDocument document, double paperWidth, double paperHeight) {
        if (document == null || document.getNumberOfPages() < 1) {
            return PageFormat.PORTRAIT;
        }
        return resolveOrientation(getPdfPageSize(document.getPage(0)), paperWidth, paperHeight);
    }

    private int resolveOrientation(double[] pdfSize, double paperWidth, double paperHeight) {
        // Non-positive sizes give portrait, which also keeps calculateFitScale from dividing by
        // zero.
        if (pdfSize[0] <= 0 || pdfSize[1] <= 0 || paperWidth <= 0 || paperHeight <= 0) {
            return PageFormat.PORTRAIT;
        }

        // Picks the orientation that lets the page print larger. E.g. a 100×50 page on 50×100
        // paper gives portrait min(0.5, 2)=0.5 and landscape min(1, 1)=1, so landscape wins.
        double portraitScale = calculateFitScale(pdfSize[0], pdfSize[1], paperWidth, paperHeight);
        double landscapeScale = calculateFitScale(pdfSize[0], pdfSize[1], paperHeight, paperWidth);
        return landscapeScale > portraitScale ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT;
    }

    private double[] getPdfPageSize(PDPage page) {
        if (page == null) {
            return new double[]{0, 0};
        }
        // Prefers trim, then crop, then media box, so the printed content size drives orientation.
        PDRectangle box = page.getTrimBox();
        if (box == null) {
            box = page.getCropBox();
        }
        if (box == null) {
            box = page.getMediaBox();
        }
        if (box == null) {
            return new double[]{0, 0};
        }

        double width = box.getWidth();
        double height = box.getHeight();
        int rotation = page.getRotation();
        // Width and height are swapped for 90 and 270 degree rotation, so the comparison uses the
        // displayed shape.
        boolean rotated = rotation == 90 || rotation == 270;
        return rotated ? new double[]{height, width} : new double[]{width, height};
    }

    private double calculateFitScale(double sourceWidth, double sourceHeight, double targetWidth, double targetHeight) {
        // The largest scale that fits the source inside the target while keeping its aspect ratio.
        return Math.min(targetWidth / sourceWidth, targetHeight / sourceHeight);
    }

    protected Book buildBook(PDDocument document, Paper paper, boolean renderAsImage) {
        Book book = new Book();
        int pageCount = document.getNumberOfPages();
        // All pages share one Paper, but orientation is chosen per page. Book passes each global
        // page index to its PDFPrintable, so entry i renders document page i.
        for (int i = 0; i < pageCount; i++) {
            PageFormat pageFormat = new PageFormat();
            pageFormat.setPaper(paper);
            double[] pdfSize = getPdfPageSize(document.getPage(i));
            pageFormat.setOrientation(resolveOrientation(pdfSize, paper.getWidth(), paper.getHeight()));
            if (renderAsImage) {
                book.append(new PDFPrintable(document, Scaling.SCALE_TO_FIT, false, 150), pageFormat, 1);
            } else {
                book.append(new PDFPrintable(document, Scaling.SCALE_TO_FIT), pageFormat, 1);
            }
        }
        return book;
    }

    private String formatData(Object object) {
        // Response JSON shape: {"code":0,"data":…}.
        Map<String, Object> map = new HashMap<>();
        map.put("code", 0);
        map.put("data", object);
        return objectToJson(map);
    }

    protected String objectToJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    protected <T> T jsonToObject(String json, Class<T> cls) {
        Gson gson = new Gson();
        return gson.fromJson(json, cls);
    }

    /**
     * 判断字符串是否是json结构
     */
    protected boolean isJson(String value) {
        // Null or blank input is not JSON. On a parse failure the whole value is logged at error
        // level.
        if (value == null || value.trim().length() == 0) {
            return false;
        }
        try {
            new JsonParser().parse(value);
            return true;
        } catch (JsonParseException e) {
            logger.error("bad json: " + value);
            return false;
        }
    }

    /**
     * 输出日志到信息窗口
     */
    private void outputLog(String key, Object... arguments) {
        // Messages go to the "print" category by key. txtLogging is null when the no-arg
        // constructor was used.
        UiLogUtils.append(txtLogging, "print", key, arguments);
    }

    public static void main(String[] args) {
        // The no-arg constructor leaves txtLogging null, so the outputLog calls receive a null
        // TextArea.
        PrintServer ps = new PrintServer();
        ps.print("https://files.example/product/label/api/file/827/20260528065244/80d6ef90bcd445d1a99ecd50e1aa78f1.pdf", null, 30f, 20f);
    }

}
